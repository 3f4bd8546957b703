package com.drameto.app;

/**
 * Receives, on the UI thread, the tags a LocalTrackInfoTask or StreamTrackInfoTask read.
 */
public interface TrackInfoListener {
    /** @param info the tags, or null when the track has none or cannot be read */
    void onTrackInfo(TrackInfo info);
}
