package com.mivorio.dev27966.app214596;

/**
 * The rules the screens follow when they bring cache entries in line with the files.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** Files stay cached only while the storage that holds them can be used. */
    public static boolean isCachingEnabled() {
        // Checked on every call, so the answer follows the storage as it comes and goes.
        return StorageHelper.isAvailable();
    }

    /** Queued downloads are always started. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
