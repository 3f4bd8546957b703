/*
 * Records a finished download in a named cache index and writes that index back to the app's
 * private files, running as a foreground service. It uses the map registered with
 * AudioCacheService when there is one; otherwise it reads the file or starts an empty map. SAVED
 * is broadcast with all of the request's extras, and ERROR is broadcast with just the key.
 */
package com.drameto.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache index that is not the active one, and saves it
 * (a foreground service). Reports SAVED (with the download's extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showUpdatingNotification(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if (!"com.drameto.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.drameto.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.drameto.app.extra.KEY");
        String path = intent.getStringExtra("com.drameto.app.extra.PATH");
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing index file yields a new empty map rather than an error. An unreadable
                // file raises IOException and is reported as ERROR.
                map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // The path is stored before the entry is marked cached and DOWNLOADED, so a listener
            // told of the change can already resolve the file.
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            broadcastIntent.setAction("com.drameto.app.AudioCacheUpdater.broadcast.SAVED");
            // Copying the request's extras gives the receiver the key, the path and the index file
            // name.
            broadcastIntent.putExtras(intent);
        } catch (IOException e) {
            broadcastIntent.setAction("com.drameto.app.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntent.putExtra("com.drameto.app.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
