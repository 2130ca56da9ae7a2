/*
 * Declares the offline cache operations its clients call, each keyed by the track's source URL
 * except selectFile and mergeAndDelete, which take a cache file name. It covers downloading and
 * deleting files, per-URL state and progress, and the file and temporary paths for a URL.
 */
package com.mivorio.dev27966.app214596;

/**
 * The offline cache as its clients use it, by the URL of each track.
 */
public interface CacheHelper {
    void selectFile(String cacheFilename);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    void mergeAndDelete(String cacheFilename);

    boolean deleteCachedFile(String fromUri);

    void setItem(String fromUri, boolean cached);

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    void setProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemStatusAndProgress(String fromUri, int progress, CacheItem.CacheState status);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);
}
