package com.mivorio.dev27966.app214596;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a cache file's name into that file of the app's
 * private files and answers SAVED or ERROR. Started in the foreground, so it shows a notification
 * while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Action and extra names start with this, and AudioCacheUpdater builds its own names from it.
     */
    static final String PREFIX = "com.mivorio.dev27966.app214596.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its worker thread after itself.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, so the notification stays up until the queued intents
        // run out and the service ends.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The reply carries the filename back, so a listener can tell which file the answer is
        // about.
        Intent result = new Intent(PREFIX + "AudioCacheSaver.broadcast." + (save(filename) ? "SAVED" : "ERROR"))
                .putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Writes the map registered under filename; false when there is none or it cannot be written. */
    boolean save(String filename) {
        // Only a map already registered in memory is written; nothing is read from disk here.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            return false;
        }
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.save(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
