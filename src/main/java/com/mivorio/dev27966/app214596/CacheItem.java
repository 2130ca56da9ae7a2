package com.mivorio.dev27966.app214596;

/**
 * What the offline cache knows of one URL: its state, whether its file is kept, where the file
 * is and how far its download got. Read from worker threads, so the fields are volatile.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every unknown URL gets this same object, so its fields must never be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean cached;
    /** The full path of the cached file. */
    public volatile String fileName = "";
    public volatile int progress;

    /** The shared item for a URL the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
