package com.drameto.app;

/**
 * A snapshot of one entry of the audio cache index.
 */
class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;
    // True when the file is in the cache
    boolean cached;
    // Name of the cached file inside the cache folder (or a full path outside it)
    String fileName = "";
    // Saved position or download progress
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
