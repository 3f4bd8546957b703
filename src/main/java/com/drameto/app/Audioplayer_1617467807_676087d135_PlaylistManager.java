/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status both in a field and
 * in private SharedPreferences, so the static helpers can report progress to other components
 * through any ContextWrapper, even after the service has stopped. The current playlist lives in a
 * static field: a successful load or expand stores it there, and expand and save read it back, so
 * an expand needs an earlier load or setPlaylist call. A cancel request is handled in
 * onStartCommand on the main thread, so it can flag work already running on the worker thread;
 * onHandleIntent checks that flag after loading, before expanding and after expanding.
 */
package com.drameto.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617467807_676087d135_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it to
     * receivers; extras use the separate, shorter EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.drameto.app.Audioplayer_1617467807_676087d135.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.drameto.app.PlaylistManager.";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * setStatus stores the status under this key as the enum constant's name, and readStatus
     * parses it back with valueOf.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Static so that the playlist outlives the service instance, which IntentService stops once
     * its queue is empty; the expand and save actions read it, and the loaded and expanded
     * broadcasts set it.
     */
    private static Playlist playlist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; the
     * broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * The current file reader or writer; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread to stop it.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1617467807_676087d135_PlaylistManager() {
        super("Audioplayer_1617467807_676087d135_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file is accepted however
     * old its timestamp is; the one-day default in onHandleIntent applies only when the extra is
     * missing.
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent =
                new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1617467807_676087d135_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reads the same preferences file that saveStatusToPrefs writes and returns UNKNOWN when the
     * key was never written; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.drameto.app.Audioplayer_1617467807_676087d135.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            playlistStatus =
                    PlaylistStatus.valueOf(
                            prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @SuppressWarnings("WeakerAccess")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        Audioplayer_1617467807_676087d135_PlaylistManager.playlist = playlist;
    }

    /**
     * Returns the loaded playlist, or null on failure, cancel or staleness, after setting the
     * status that tells which one happened; on a cancel it leaves the status at LOADING, and
     * onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // A negative elapsed time means the saved timestamp lies in the future, and that
            // counts as stale too; with maxMillisecs 86400000 and a file written 90000000 ms ago,
            // elapsed exceeds the limit, so the status becomes STALE and null is returned.
            long elapsed = now - loader.timestamp;
            if (maxMillisecs > 0 && (elapsed < 0 || elapsed > maxMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // The static field is not set here; broadcastPlaylistLoaded stores the playlist just
            // before it announces it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
     * the SAVING status it sets next also makes onDestroy leave the loader running, so a write in
     * progress is not cancelled.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFilename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees the
            // final status.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * This helper and the two below read the persisted status, so they report the last status
     * written even when no instance of the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The field feeds the broadcasts and onDestroy; the preference copy feeds the static readers,
     * and commit writes it synchronously so a reader right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREFS_KEY_STATUS, status);
    }

    private void saveStatusToPrefs(String prefsKey, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.drameto.app.Audioplayer_1617467807_676087d135.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the file write can finish; otherwise a read or
        // write in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86400000 ms) only when the extra is absent.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                // Checked after loading, so a cancel that arrives during the load turns the result
                // into an error broadcast with CANCELLED_LOADING even if a playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status (STALE, NOT_FOUND or ERROR_LOADING) travels in this broadcast and
                    // tells receivers why nothing was loaded.
                    broadcastPlaylistNotLoaded(filename);
                }
                return;

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding builds on the playlist already held in the static field; when there is
                // none, it fails at once.
                final Playlist existingPlaylist = Audioplayer_1617467807_676087d135_PlaylistManager.playlist;

                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String oldPlaylistId = existingPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Saving after the expand happens only when the intent asks for it and the
                // filename is not empty; savePlaylist still rejects a null name.
                boolean saveAfterExpanding = false;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else {
                    if (existingPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistExpander(existingPlaylist.id,
                                            existingPlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Carries the existing playlist's metadata over to the expanded
                                // one; its id and title go in through the constructor.
                                expander.description = existingPlaylist.description;
                                expander.image = existingPlaylist.image;
                                expander.author = existingPlaylist.author;
                                expander.category = existingPlaylist.category;

                                playlist =
                                        expander.expand(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during the expand, from onStartCommand or onDestroy, reports
                // CANCELLED_EXPANDING together with the old playlist id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the broadcast stores the new playlist
                        // in the static field, and only then is that same playlist saved when
                        // requested.
                        AudioService.onPlaylistExpanded(playlist);

                       broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist the static field holds; a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1617467807_676087d135_PlaylistManager.playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Receivers learn from the status name which step failed; the filename and playlist id extras
     * are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Audioplayer_1617467807_676087d135_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is set before the broadcast is sent, so a receiver that calls
        // getPlaylist gets this playlist.
        Audioplayer_1617467807_676087d135_PlaylistManager.setPlaylist(playlist);
        intent.putExtra(Audioplayer_1617467807_676087d135_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1617467807_676087d135_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1617467807_676087d135_PlaylistManager.setPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1617467807_676087d135_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(Audioplayer_1617467807_676087d135_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1617467807_676087d135_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
