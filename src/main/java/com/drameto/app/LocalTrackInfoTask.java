/*
 * Reads the tags of one packed asset track and passes them to the listener, or null when reading
 * fails; the retriever is released and the asset descriptor closed on both outcomes.
 */
package com.drameto.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track among the app's assets (execute with its AssetFileDescriptor, which the
 * task closes).
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this track's bytes out of the packed asset file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read throws unchecked, and the listener then gets
            // null.
            return null;
        } finally {
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
