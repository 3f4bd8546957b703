/*
 * Saves the index that AudioCacheService has registered under a file name to that file in the
 * app's private files, while running as a foreground service. The result, SAVED or ERROR, is sent
 * as a local broadcast that carries the file name. showUpdatingNotification is shared with
 * AudioCacheUpdater, which passes its own notification id.
 */
package com.drameto.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache index to its file in the background (a foreground service)
 * and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground before the intent is queued for the worker thread, so
        // the notification is showing for as long as the save may run.
        showUpdatingNotification(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Runs the cache service's helper in the foreground, with its "updating cache" notification. */
    static void showUpdatingNotification(Service service, int id) {
        // The notification is posted on the "audio_cache" channel and is ongoing, so the user
        // cannot swipe it away while the service runs.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is registered under the name, nothing is written and ERROR is reported.
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.drameto.app.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
