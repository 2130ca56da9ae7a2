package com.mivorio.dev27966.app214596;

/**
 * Receives the tags a tag task read, or null when it could read none.
 */
public interface TrackInfoCallback {
    /**
     * info is null when the task failed, so implementations must check it.
     */
    void onTrackInfo(TrackInfo info);
}
