/*
 * Runs an Android service that downloads audio files and records each one's state, path and cached
 * flag in an active AudioCacheMap, which can be saved to, loaded from or merged with named cache
 * files. A static registry maps file names to maps, so a map can be handed to the background saver
 * and loader by name. Public calls and start intents queue FileDownloader jobs and keep the
 * service in the foreground while downloads run. Local broadcast receivers for the downloader,
 * saver, loader and updater feed results back into the maps, counters and pending set. Each state
 * change marks the cache dirty, and the cache is saved once the last active download ends.
 */
package com.drameto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files and tracks them in named cache maps.
 *
 * Downloads can switch between different caches at runtime.
 */
public class AudioCacheService extends Service implements PendingRequest {
    // Named cache maps
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles delete results reported by a cache map. Success is broadcast as DELETED, and failure
     * as ERROR with a localized message naming the path. Every map this service makes active gets
     * this callback, either at creation or in switchCache and mergeAndDelete.
     */
    private AudioCacheMap.DeleteCallback mapDeleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Made when the instance is built, with the default capacity of 1024; onCreate replaces it if
     * it is null or the shared EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Source URIs of downloads this service is waiting on. addPending creates the set lazily, and
     * each handler sets it back to null once it empties, so every reader must allow for null, as
     * isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional outside listener; statusListener forwards each status change to it after sending
     * the local broadcast.
     */
    private PendingRequest.CacheStatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set whenever an item's status changes or a load or merge completes; isDirty compares it with
     * lastSavedMillis.
     */
    private long lastChangeMillis;
    /**
     * Set only when the saver reports SAVED for the file in savingFilename.
     */
    private long lastSavedMillis;
    /**
     * Number of downloads counted toward the foreground notification. download() increments it,
     * and completion, cancel and error handlers decrement it. When it reaches zero or less it is
     * clamped to 0, the cache is saved if dirty, and foreground mode ends.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    // Current cache filename
    private String currentFilename = "";
    // Filename of the cache currently being saved
    private String savingFilename;
    // Filename of the cache currently being loaded
    private String loadingFilename;
    // Filename to load after current saving completes
    private String queuedFilename = "";
    /**
     * Used by the PROGRESS handler to repost the foreground notification under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same notification and does not
     * create a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Installed on every map that becomes active. It stamps lastChangeMillis so isDirty turns
     * true, broadcasts STATUS_CHANGE with the state's enum name and the source, and then calls the
     * outside listener if one is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String source, CacheItem.CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.drameto.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.drameto.app.extra.STATUS", status.name());
            intent.putExtra("com.drameto.app.extra.FILE", source);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(source, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder that wraps this instance, so they call the PendingRequest
        // methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Register a named cache map, or remove it when the map is null
     */
    public static void registerCache(String name, AudioCacheMap map) {
        // Empty or null names are ignored, so nothing is ever stored under "". currentFilename
        // starts as "", so registerCache(currentFilename, ...) does nothing until a file has been
        // selected.
        if (name == null || name.length() <= 0) {
            return;
        }
        // Created lazily and held statically, so the registry outlives any one service instance
        // and other components can look maps up by file name.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            // A null map removes the entry, so registerCache(name, null) is the way to unregister.
            if (map != null) {
                cacheMaps.put(name, map);
            } else {
                cacheMaps.remove(name);
            }

        }
    }

    /**
     * Get a named cache map
     */
    public static AudioCacheMap getCache(String name) {

        // Returns null for an empty name, before any map has been registered, or when nothing is
        // stored under the name.
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager instance
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" channel id must match the one getNotificationBuilder uses. The
            // channel is low importance, hidden on the lock screen, and has no badge, lights or
            // vibration. Channels exist only on Android O and later, so older versions skip this
            // block.
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // Create the cache map and register
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // Attaching the listener here makes every status change on the initial map stamp
        // lastChangeMillis and send a broadcast.
        cacheMap.statusListener = statusListener;

        // Register the FileDownloader status receiver
        if (downloaderReceiver == null) {
            // Subscribes to all five downloader outcomes. FileDownloaderReceiver handles each one,
            // filtering on whether the download belongs to the current cache or to an item it
            // tracks.
            IntentFilter filter = new IntentFilter("com.drameto.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.drameto.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.drameto.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.drameto.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.drameto.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register the AudioCacheSaver status receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(("com.drameto.app.AudioCacheSaver.broadcast.SAVED"));
            filter.addAction("com.drameto.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.drameto.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with "" means the first startSaver call is never mistaken for a save
                // already in progress.
                savingFilename = "";
            }
        }

        // Register the AudioCacheLoader status receiver
        if (loaderReceiver == null) {
            // Loader results are matched against loadingFilename, so it starts as "" and no stale
            // result matches.
            IntentFilter filter = new IntentFilter(("com.drameto.app.AudioCacheLoader.broadcast.LOADED"));
            filter.addAction("com.drameto.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.drameto.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.drameto.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Register the AudioCacheUpdater status receiver
        if (updaterReceiver == null) {
            // Updater results arrive for downloads that finished for a cache other than the active
            // one.
            IntentFilter filter = new IntentFilter(("com.drameto.app.AudioCacheUpdater.broadcast.SAVED"));
            filter.addAction("com.drameto.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.drameto.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first. Results of downloads, saves and loads still running
        // are then no longer handled by this instance, including the result of the save started
        // just below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared. startSaver registers the map in the static registry
        // under currentFilename, so the saver can still reach the data after this instance lets go
        // of it.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay reachable through the static registry, so its callbacks are
            // detached to stop it calling into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        // Once this is null, the accessor methods return their empty defaults and the delete
        // callback in deleteFile skips its map update.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getAction() is called on the intent directly, so each start request must carry a
        // non-null intent with a non-null action.
        String intentAction = intent.getAction();

        // Startup is a no-op
        if (intentAction.equals("com.drameto.app.AudioCache.action.START")) {
            // START does nothing except get the service created, which runs onCreate and registers
            // the receivers.
            return START_NOT_STICKY;
        }

        // Load a cache map into memory
        else if (intentAction.equals("com.drameto.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
            // With no FILENAME extra, the current file is reloaded. If both are empty, loadFile
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        }

        // Setting an item is not handled here
        else if (intentAction.equals("com.drameto.app.AudioCache.action.SET_ITEM")) {

        }

        // Save the cache to persistent storage, using the current filename if no extra is provided
        else if (intentAction.equals("com.drameto.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Saves unless ONLY_IF_CHANGED is true and the cache is clean. For example, with the
            // flag set, lastChangeMillis 500 and lastSavedMillis 900, nothing is started. An
            // explicit FILENAME saves the active map under that name, not under currentFilename.
            if (!intent.getBooleanExtra("com.drameto.app.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }

        // Download an item
        else if (intentAction.equals("com.drameto.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.drameto.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.drameto.app.extra.AUTOPLAY", false);
            // The pending intent is passed to the downloader, and it is fired when the download
            // completes with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.drameto.app.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        // Delete the cached file of an item
        else if (intentAction.equals("com.drameto.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");

            deleteFile(fromUri);
            return START_NOT_STICKY;
        }

        // SET_ITEM and unrecognized actions end here and do nothing.
        return START_NOT_STICKY;
    }

    private boolean mergeAndDelete(String filename) {
        // Refuses empty names and the current file, because merging a cache into itself and then
        // deleting its file would destroy the active data.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }
        // Expects the loader to have registered the loaded map under this file name; if nothing is
        // registered, nothing is merged and false is returned.
        AudioCacheMap mapCache = getCache(filename);

        if (mapCache != null) {
            if (mapCache != null) {
                mapCache.deleteCallback = mapDeleteListener;
                mapCache.statusListener = statusListener;
                // Entries of the active map are merged into the loaded map, and the loaded map
                // then becomes active, so both sets of items survive under the current file.
                if (mapCache != cacheMap && cacheMap != null) {
                    // Merge the mapCache we loaded with the currently active cache
                    mapCache.merge(cacheMap);
                }
                // Make the merged cache current
                cacheMap = mapCache;

                // Re-registers the merged map under the current name so the next save sends it to
                // the saver. This does nothing while no file is selected.
                registerCache(currentFilename, cacheMap);
            }

            // Delete the loaded cache file
            File cacheFile = getFileStreamPath(filename);
            // getFileStreamPath resolves the name inside the app's private files directory, where
            // cache files are kept by name.
            String cachePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                // The merged file is deleted in the background, and the outcome is ignored,
                // because its data already lives in the active map.
                new FileDeleteTask(new FileDeleteTask.ResultCallback() {

                    @Override
                    public void onResult(boolean success) {
                    }

                }).execute(cachePath);
            }

            // Mark the merged cache as not found so it isn't merged again
            markNotFound(this, filename);
            // The merged name is dropped from the registry so a later getCache no longer returns
            // the now-active map under its old name.
            if (filename != null && filename.length() > 0) {
                if (cacheMaps != null)
                    cacheMaps.remove(filename);
            }
            // The loader receiver then stamps lastChangeMillis, so the merged result counts as
            // unsaved and is written under the current file on the next save.
            return true;
        }

        return false;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Flags are stored in the private "AudioCacheService" preferences under "notfound_"
            // plus the name. For a cache named old.cache the key is notfound_old.cache. apply()
            // writes asynchronously, but later reads through the same preferences object see the
            // value at once.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveIfChanged() {

        // Starts a save of the current file only when the cache changed after the last completed
        // save. startSaver also ignores an empty currentFilename and a save of that file already
        // running.
        if (isDirty()) {
            long now = System.currentTimeMillis();
            // Start saving the current cache file
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners that a requested item already has a file on disk, so no download was
     * started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.drameto.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameto.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.drameto.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // We want the onRebind() method to be called when a client reconnects,
        // so return true here
        return true;
    }

    /**
     * Save the active cache to persistent storage
     */
    private void persistCurrent() {
        // Registers first so the saver can find the map by name, then saves it under the current
        // file. Both steps do nothing while currentFilename is "".
        registerCache(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Compares timestamps only. For example, a change at 1000 and a completed save at 1200 give
     * false, and a new change at 1300 makes it true again.
     */
    private boolean isDirty() {
        // Return true if the cache changed since it was last saved
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Set the progress for an item in the cache map.  This is used, for example,
     * when progress updates come in during a download.
     */
    @Override
    public void setItemProgress(String source, int progress) {

        // Like every item setter here, this does nothing after onDestroy has cleared the map.
        if (cacheMap != null) {
            cacheMap.setProgress(source, progress);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. It is ongoing, so users cannot
            // swipe it away during downloads, and it alerts only once, so frequent progress
            // updates stay silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private static String getFileName(String path) {
        String fileName = "";

        // Returns the last path segment. "/music/song.mp3" gives "song.mp3", and a path with no
        // forward slash falls back to backslashes, so "dir\\a.mp3" gives "a.mp3". A path with no
        // separator is returned whole, and a trailing slash gives "".
        if (path == null) return fileName;

        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }

        if (lastSlash >= 0) {
            lastSlash++;
            fileName = path.substring(lastSlash);
        } else {
            fileName = path;
        }
        return fileName;
    }

    /**
     * Set the progress and the status of an item in the cache map
     */
    @Override
    public void setItemProgressStatus(String source, int progress, CacheItem.CacheState status) {

        if (cacheMap != null) {
            // Sets progress and status in one call on the map, and a status change there reaches
            // statusListener.
            cacheMap.setProgressStatus(source, progress, status);
        }
    }

    /**
     * Set the cache status to the passed status
     */
    @Override
    public void setItemStatus(String source, CacheItem.CacheState status) {

        if (cacheMap != null) {
            // A status change here reaches statusListener, which marks the cache dirty and
            // broadcasts STATUS_CHANGE.
            cacheMap.setStatus(source, status);
        }
    }

    static int getDefaultCapacity() {
        // Capacity given to every AudioCacheMap this service creates.
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Each download adds one to the count, but every call reuses the same notification id, so
        // all concurrent downloads share one foreground notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startUpdater(String audioCacheFilename, String key, String path, Intent downloadIntent) {
        // Does nothing unless the cache file name, key and path are all non-empty.
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.drameto.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
                // first. The three extras put next then override any values with the same keys.
                updaterIntent.putExtras(downloadIntent.getExtras());
            }
            updaterIntent.putExtra("com.drameto.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("com.drameto.app.extra.KEY", key);
            updaterIntent.putExtra("com.drameto.app.extra.PATH", path);

            // Started as a foreground service because the updater works on a cache file that is
            // not the active one, while this service may already be in the background.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    private void startSaver(String filename, AudioCacheMap mapCache) {
        // An empty name or a null map is ignored.
        if (filename != null && filename.length() > 0 && mapCache != null) {

            // Don't start a saver if we're already saving the current cache
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // Register this cache so the saver can get it
                registerCache(filename, mapCache);
                saverIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
                // Set before the saver starts, so a second request for the same file is dropped
                // until the saver's result broadcast clears it.
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    private void switchCache(String filename, boolean keepOldData) {
        // Switch to cache by filename, loading data if cache doesn't exist
        AudioCacheMap mapCache = getCache(filename);
        // When no map is registered under the name, an empty placeholder becomes active at once
        // and a background load is started. Items touched in the meantime go into the placeholder,
        // and keepOldData has no effect on this path.
        if (mapCache == null) {
            // Cache isn't registered yet: create a new empty cache
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            cacheMap.statusListener = statusListener;
            // Registering the placeholder lets the later LOADED handling find a map under this
            // name, even if the loader registers none.
            registerCache(filename, cacheMap);
            // Start loading from file in background
            loadFile(filename);
        } else {
            // Cache exists, switch to it
            mapCache.deleteCallback = mapDeleteListener;
            mapCache.statusListener = statusListener;

            // If we have old data, merge it into the new cache
            if (keepOldData && cacheMap != null && mapCache != cacheMap) {
                mapCache.merge(cacheMap);
            }

            cacheMap = mapCache;
        }
        // Set on both paths, so downloads started from now on are tagged with the new file name.
        currentFilename = filename;
    }

    /**
     * Announces the removal of an item's cached file, with its source and former path.
     */
    void broadcastDeleted(String source, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.drameto.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameto.app.extra.FROM_URI", source);
        intent.putExtra("com.drameto.app.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load into the current cache or a merge has completed.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drameto.app.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for both cancelled saves and cancelled loads; only the file name tells them apart.
     */
    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drameto.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcast naming the item or file that failed.
     */
    void broadcastErrorMessage(String file, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drameto.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drameto.app.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.drameto.app.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drameto.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error with an empty FILE, for outcomes that carry no item or message.
        broadcastIntent.putExtra("com.drameto.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void loadFile(String filename) {

        // Only perform the load if we aren't already loading the requested file
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started as a plain service, unlike the saver and the updater, which are started as
            // foreground services.
            startService(loaderIntent);
            // If we were prepared to perform this load upon completion of saving,
            // there is no need to prepare the load anymore
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Handles results for downloads that finished while their cache was not active. The downloader
     * receiver hands these to the updater, and this receiver releases the download's pending entry
     * and foreground count once the updater reports.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            // SAVED fires the autoplay intent if one was requested, and a cancelled pending intent
            // is ignored. It then broadcasts DOWNLOADED and releases the pending entry and active
            // count only if the key is still pending.
            if ("com.drameto.app.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.drameto.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.drameto.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.drameto.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.drameto.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: a download is started under cache A, and the user then switches to
                    // B, which does not track the item. The downloader receiver skips it, so the
                    // key stays pending and the count stays raised until this branch releases
                    // them.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Memory optimization
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last counted download ends, the cache is saved if dirty and
                        // foreground mode ends. Values below zero are clamped so later increments
                        // start from zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.drameto.app.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                // CANCELLED and ERROR send no broadcast here; they only release a pending key and
                // its foreground count.
                String key = intent.getStringExtra("com.drameto.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Memory optimization
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.drameto.app.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.drameto.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Memory optimization
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED result either merges a file into the active cache, or, when
     * it is the current file, makes the loaded map active. Results for other files only clear the
     * loading marker.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.drameto.app.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads come only from mergeCache, which does not set loadingFilename,
                    // so these results are told apart by the flag, not by the file name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.drameto.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = mergeAndDelete(filename);
                        if (success) {
                            // Only a successful merge marks the cache dirty and broadcasts LOADED.
                            // A failed merge, for example when nothing is registered, sends
                            // nothing.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // keepOldData is true so items recorded in the placeholder while loading
                        // are merged into the loaded data.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Marks the freshly loaded cache dirty, so the next saveIfChanged writes
                        // it back.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file than the current one: the loader has registered its map
                        loadingFilename = "";
                    }
                }
            } else if ("com.drameto.app.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
                // Results for a file other than the one being loaded are stale and ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.drameto.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
                // A missing merge file is flagged so mergeCache never requests it again. A missing
                // file for an ordinary load is reported as a generic error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.drameto.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.drameto.app.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.drameto.app.extra.MERGE_AND_DELETE", false);
                // Merge errors are ignored, and the file is not flagged, so a later mergeCache can
                // try it again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Set the cached flag on a cache item
     *
     * @param cached Value of true or false.  True sets the flag, false clears the flag
     */
    @Override
    public void setItemFlag(String source, boolean cached) {

        // true marks the item cached and false clears the flag; this does nothing after onDestroy.
        if (cacheMap != null) {
            cacheMap.setCached(source, cached);
        }
    }

    /**
     * Get the cache item for the passed source
     */
    @Override
    public CacheItem getItem(String source) {
        // After onDestroy there is no map, so callers get CacheItem.empty(), never null.
        if (cacheMap != null) {
            return cacheMap.getItem(source);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Determine if the passed source is tracked by the cache
     */
    @Override
    public boolean isTracked(String source) {

        // false once the map has been cleared in onDestroy.
        if (cacheMap != null) {
            return cacheMap.isTracked(source);
        }

        return false;
    }

    @Override
    public boolean isCached(String source) {

        // Reads the map's cached flag only; download() and deleteFile check whether the file is
        // really on disk.
        if (cacheMap != null) {
            return cacheMap.isCached(source);
        }

        return false;
    }

    /**
     * Get the file path for the passed source
     */
    @Override
    public String getFilePath(String source) {

        // "" once the map has been cleared.
        if (cacheMap != null) {
            return cacheMap.getFilePath(source);
        }

        return "";
    }

    /**
     * Get the temporary path for a file being cached
     */
    @Override
    public String getTempPath(String source) {
        // "" once the map has been cleared.
        if (cacheMap != null) {
            return cacheMap.getTempPath(source);
        }

        return "";
    }

    @Override
    public String getCacheDirectory() {
        // "" once the map has been cleared.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Select the passed filename for activation.  Existing contents are copied
     * into the new cache only if no cache file was selected before.
     */
    @Override
    public void selectFile(String filename) {
        // filename must be non-null, because length() is called on it. Selecting the current file
        // does nothing. The first selection, while currentFilename is still "", switches and keeps
        // the existing contents. Any other switch first saves the current cache under its own name
        // and then switches without merging.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Save the current cache so we have data stored on disk
                persistCurrent();
            }
            switchCache(filename, false);
        }
    }

    @Override
    public void mergeCache(String filename) {
        // Skips empty names, names flagged by markNotFound and the current file. The loader result
        // then goes through the MERGE_AND_DELETE branch of the loader receiver.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            // Load the named cache in the background
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
            loaderIntent.putExtra("com.drameto.app.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        // An empty name always returns false, because markNotFound never stores a flag for it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Plain download: no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel the download of the passed item
     */
    @Override
    public void cancelDownload(String fromUri) {
        // Only items in QUEUED or DOWNLOADING can be cancelled. The item's status changes when the
        // downloader replies with a CANCELLED broadcast, not here.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // Send a cancel intent to the file downloader
                Intent cancelIntent = new Intent("com.drameto.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.drameto.app.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.drameto.app.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.drameto.app.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Queue a download of the passed item.  Unless overwrite is set, an item whose
     * file already exists is only marked ready.  The downloader itself is always
     * told not to overwrite.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // If we're already downloading this item, return gracefully
        if (isPending(fromUri)) {
            // A download already pending is not started again, and true is returned as though it
            // had been queued.
            return true;
        }



        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item flagged cached is checked on disk. If the file exists it
            // is marked READY, ALREADY_IN_CACHE is broadcast and true is returned without starting
            // a download. If the flag is set but the file is missing, the item is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Check that the file is really there
                String filePath = cacheMap.getFilePath(fromUri);
                File fileTest = new File(filePath);
                // If the file is really there, don't try to download over it
                if (fileTest.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            // Don't queue a download if caching is not enabled
            if (CachePreferences.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Ensure the destination directory exists.
                File dirFile = new File(cacheMap.getDirectory());
                // The return value is not checked; mkdirs() also returns false when the directory
                // already exists.
                dirFile.mkdirs();
                // Create a path for this file
                String tempPath = cacheMap.newFilePath(fromUri);
                cacheMap.setFilePath(fromUri, tempPath);
                // Download the file
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.drameto.app.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.drameto.app.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloaderIntent.putExtra("com.drameto.app.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.drameto.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache file, so the receivers can tell whether
                // it still belongs to the active cache when it finishes.
                downloaderIntent.putExtra("com.drameto.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.drameto.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.drameto.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Overwrite is always false here since existing files were checked above
                downloaderIntent.putExtra("com.drameto.app.extra.OVERWRITE", false);
                // The downloader is told to reject text/html responses.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.drameto.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised and foreground mode started before the downloader runs, so
                // its completion broadcast always finds a count to release.
                startForegroundNotification(notification);
                startService(downloaderIntent);

                // The key is added after the downloader starts. The DOWNLOADING broadcast adds it
                // again, but the set keeps only one copy.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Tells listeners the file for this source is on disk at toPath.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.drameto.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameto.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.drameto.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader results. An event is applied to the active map when the download was
     * started for the current cache file, or when the active map tracks the source. The receiver
     * calls cacheMap without a null check, so onDestroy must unregister it before clearing the
     * map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // True if the download was started for the currently active cache
            String audioCacheFilename = intent.getStringExtra("com.drameto.app.extra.AUDIO_CACHE_FILENAME");
            // Compared with the file name the download was tagged with in download(). If the
            // active cache has changed since, this is false.
            boolean isCacheDownload = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.drameto.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle downloads of the current cache or of items it tracks
                    if (isCacheDownload || cacheMap.isTracked(fromUri)) {
                        String filePath = intent.getStringExtra("com.drameto.app.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.drameto.app.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.drameto.app.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.drameto.app.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.drameto.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle downloads of the current cache or of items it tracks
                    if (isCacheDownload || cacheMap.isTracked(fromUri)) {
                        String filePath = intent.getStringExtra("com.drameto.app.extra.TO_PATH");
                        // The status change reaches statusListener, which marks the cache dirty,
                        // so the save after the last download writes the new file path.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.drameto.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled autoplay intent is ignored, and the download is still
                            // recorded.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.drameto.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is an active download if it is supposed to wind up in the current cache
                        // or if it is already in the current cache's pending downloads.
                        boolean activeDownload = isCacheDownload || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Memory optimization
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filePath);
                        // Only downloads counted for this cache release the foreground count, so
                        // unrelated tracked downloads do not end it early.
                        if (activeDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // If we aren't the currently active cache, issue an update
                    if (!isCacheDownload) {

                        String filePath = intent.getStringExtra("com.drameto.app.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, filePath, intent);
                    }
                }
            } else if ("com.drameto.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheDownload || cacheMap.isTracked(fromUri)) {

                        long progress = intent.getLongExtra("com.drameto.app.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.drameto.app.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.drameto.app.extra.TO_PATH");
                        // The notification shows just the file name of the destination path.
                        String fileName = (path != null) ? getFileName(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reposts under the foreground notification's id, so the shared
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.drameto.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheDownload || cacheMap.isTracked(fromUri)) {

                        // Status changes for any matching download, but the count is released only
                        // for downloads counted for this cache.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Only worry about active downloads if we are either active
                        // or already pending in the active cache
                        if (isCacheDownload || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                // Memory optimization
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.drameto.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.drameto.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheDownload || cacheMap.isTracked(fromUri)) {

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.drameto.app.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the item as FILE;
                        // otherwise a generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.drameto.app.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.drameto.app.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.drameto.app.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        // Only worry about active downloads if we are either active
                        // or already pending in the active cache
                        if (isCacheDownload || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                // Memory optimization
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delete the cached file of the passed item
     */
    @Override
    public boolean deleteFile(final String fromUri) {
        // Returns false when caching is disabled, the URI is empty or the service has been
        // destroyed.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isCacheEnabled()) {
            if (cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File fileTest = new File(filePath);
                    // The file is deleted in the background, and true is returned before deletion
                    // finishes. The outcome arrives later as a DELETED or ERROR broadcast.
                    if (fileTest.exists()) {
                        // Delete the file
                        new FileDeleteTask(new FileDeleteTask.ResultCallback() {

                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The map is gone if the service was destroyed while the file was deleted
                                    if (cacheMap != null) {
                                        cacheMap.setCached(fromUri, false);
                                        // The item stays tracked but is no longer cached, and
                                        // READY lets it be downloaded again.
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }

                        }).execute(filePath);

                    } else {
                        // File isn't really there, reset in cache
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                // Return successfully if we have the item in the cache
                return true;
            }
            // Return false since we can't delete something we don't have
            return false;
        } else {
            // Caching not allowed
            return false;
        }
    }

    private void saveCache(String filename) {
        // Start saving the cache file
        startSaver(filename, cacheMap);
    }

    /**
     * Handles saver results. Each is matched against savingFilename, so results for other saves
     * are ignored. All three outcomes clear savingFilename, which lets the next save start, and
     * then start any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.drameto.app.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the time here makes isDirty false until the next change.
                    lastSavedMillis = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.drameto.app.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.drameto.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";

                    // If there was a request queued, go ahead and start it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile ignores the queued name if that file is already loading, and
                        // the queue is cleared either way.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.drameto.app.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // If there was a request queued, go ahead and start it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.drameto.app.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.drameto.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // If there was a request queued, go ahead and start it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private void addPending(String key) {
        // Created on first use; the handlers null it again once it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        // Null-safe: false when nothing is pending or the key is null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


}
