/*
 * Handles each request on the IntentService's worker thread. The FILENAME extra names a private
 * file that is read into a map of the default cache size. The map is registered only when the
 * whole read succeeds, and the outcome is broadcast locally in every case.
 */
package com.mivorio.dev27966.app214596;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev27966.app214596.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            // The map is built before reading, so a failed read registers nothing and any map
            // already registered stays.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(in);
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends with the result; for example, a read error sends
        // "...AudioCacheLoader.broadcast.ERROR". MERGE_AND_DELETE is copied from the request and
        // is false when absent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", filename)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }
}
