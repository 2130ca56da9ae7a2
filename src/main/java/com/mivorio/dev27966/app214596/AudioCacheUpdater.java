package com.mivorio.dev27966.app214596;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY, PATH) as cached in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME), saves that file and answers SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        // A registered map is updated in place, so entries already in memory are kept.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = true;
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // A missing file starts an empty map; any other read error skips the update and
            // answers ERROR.
            try (InputStream in = openFileInput(filename)) {
                map.load(in);
            } catch (FileNotFoundException e) {
                // a new cache file
            } catch (IOException e) {
                saved = false;
            }
            // Registered whether or not the read worked, so the next request for this file does
            // not read it again.
            AudioCacheService.putCacheMap(filename, map);
        }
        if (saved) {
            map.setHasItem(key, true);
            map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = save(filename);
        }
        Intent result = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        if (saved) {
            // On SAVED the reply echoes every extra of the request, PATH and the cache filename
            // included.
            result.putExtras(intent);
        }
        // KEY is set on both outcomes, so the listener always knows which download the answer is
        // for.
        result.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
