/*
 * Reads an asset's tags in the background and hands the result to a TrackInfoCallback. The task is
 * executed with one open AssetFileDescriptor. The retriever reads the descriptor's byte range, and
 * the callback gets null when anything fails.
 */
package com.mivorio.dev27966.app214596;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; the try-with-resources closes it on every path.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The retriever is handed to RemoteMetadataTask.release whether reading succeeded or
            // not.
            RemoteMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
