/*
 * Reads an audio file's tags from a URL in doInBackground and passes them, or null when reading
 * fails, to the callback given at construction, by way of onPostExecute.
 */
package com.mivorio.dev27966.app214596;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class RemoteMetadataTask extends InfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, and the request goes out with an empty header map.
            retriever.setDataSource(urls[0], new HashMap<>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Any IOException or RuntimeException from release is swallowed, so the cleanup in
     * doInBackground's finally block can never replace the value it returns.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
