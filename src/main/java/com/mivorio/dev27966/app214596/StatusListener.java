package com.mivorio.dev27966.app214596;

/**
 * Told of each state change of a cache entry, by its URL.
 */
public interface StatusListener {
    /**
     * Called once per change; status is the state the entry has just entered.
     */
    void onStatusChanged(String url, CacheItem.CacheState status);
}
