/*
 * Declares calls only, with no behaviour of its own. Most calls name a track by its source string,
 * the key under which a CacheItem's state, cached flag and progress are set and read. A
 * CacheStatusListener gets a source together with its CacheItem.CacheState.
 */
package com.drameto.app;

/**
 * The cache calls a client can make on the bound AudioCacheService.
 */
interface PendingRequest {

    interface CacheStatusListener {
        void onStatusChanged(String source, CacheItem.CacheState status);
    }

    void setItemProgress(String source, int progress);

    void setItemProgressStatus(String source, int progress, CacheItem.CacheState status);

    void setItemStatus(String source, CacheItem.CacheState status);

    void setItemFlag(String source, boolean cached);

    CacheItem getItem(String source);

    boolean isTracked(String source);

    boolean isCached(String source);

    String getFilePath(String source);

    String getTempPath(String source);

    String getCacheDirectory();

    /**
     * These two calls take a file name rather than a source.
     */
    void selectFile(String filename);

    void mergeCache(String filename);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);
}
