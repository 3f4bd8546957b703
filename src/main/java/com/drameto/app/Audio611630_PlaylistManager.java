/*
 * Runs playlist loading, expansion and saving on the IntentService's single worker thread,
 * handling one queued intent at a time. A load reads a playlist file and can reject it by age. An
 * expand builds a new playlist from the currently held one plus four string-array resources, and
 * can then save it. A save writes the held playlist to a file. The held playlist lives in a static
 * field that load and expand set and that expand and save read. Each status change is written to
 * SharedPreferences so static helpers elsewhere can query progress. Outcomes go out as local
 * broadcasts, and a cancel intent is intercepted in onStartCommand on the main thread so it can
 * reach work already in progress.
 */
package com.drameto.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611630_PlaylistManager extends IntentService {
    /**
     * Only exposed through getKeyPrefix; the status preference key is stored without this prefix.
     */
    private static final String KEY_PREFIX = "com.drameto.app.Audio611630.PlaylistManager.";
    /**
     * Preferences file shared by saveStatusPref, which writes the status, and readStatus, which
     * reads it.
     */
    private static final String PREFERENCES_FILENAME = "com.drameto.app.Audio611630.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.drameto.app.Audio611630.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.drameto.app.Audio611630.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.drameto.app.Audio611630.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.drameto.app.Audio611630.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.drameto.app.Audio611630.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.drameto.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.drameto.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.drameto.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.drameto.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.drameto.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Maximum playlist age used when the load intent carries none (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives a single service instance within the process; a load or
     * expand must set it before an expand or save can use it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel in-flight work.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel intent and never cleared, so every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public Audio611630_PlaylistManager() {
        super("Audio611630_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist. An intent built elsewhere without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio611630_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);

        // By default, allow playlists of any age to be loaded
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return result;
    }

    /**
     * Returns null whenever the playlist is stale, missing, failed or cancelled, and records the
     * reason in status, except on cancellation, which the caller reports. Example: maxAgeMillis
     * 86400000 and a file timestamp 90000000 ms before now give age 90000000, which is more than
     * the limit, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            playlistStore = new Playlist.PlaylistFile();
            if (playlistStore != null) {
                // Taken before the load, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;

                    // A negative age means the stored timestamp is in the future; with a limit in
                    // force, that is treated as stale as well.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Notify AudioService of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the error
     * broadcast carries that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the persisted copy, so readStatus in other components sees every
     * transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the worker moves to
                // the next step; its boolean result is ignored.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must set the specific failure status
     * before calling this method.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted value. Nothing here resets it when the service starts,
     * so a status written before the process ended, such as EXPANDING, is still returned.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled; every broadcast method depends on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so an in-progress write is not marked cancelled;
        // reading or writing under any other status is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if ((playlistStore.isReading()) || (playlistStore.isWriting())) {
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time, so a load, an expand and a save never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Don't report or process the result if cancellation has been requested
                    // or if the store or the expander has been cancelled
                    if (cancelRequested ||
                            ((playlistStore != null) && (playlistStore.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // The reply includes the status, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        if (playlist == null) {
                            Intent replyIntent = new Intent();
                            replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            replyIntent.putExtra(EXTRA_STATUS, status.name());

                            replyIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(replyIntent);

                        } else {
                            // Broadcast the loaded playlist back
                            if (playlist != null) {
                                Intent replyIntent = new Intent();
                                replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist in response gets this playlist.
                                Audio611630_PlaylistManager.setCurrentPlaylist(playlist);

                                replyIntent.putExtra(EXTRA_FILENAME, filename);
                                replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(replyIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever a previous load or expand left in the static
                // field; if nothing is there, it fails with ERROR_EXPANDING and no playlist id.
                Playlist matchingPlaylist = Audio611630_PlaylistManager.getCurrentPlaylist();

                if (matchingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist result = null;

                // Extract expander parameters
                String playlistId = matchingPlaylist.id;
                // A missing resource extra yields 0, which is not a valid resource ID, so
                // getStringArray throws Resources.NotFoundException.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. With a null filename and the flag set,
                // savePlaylist runs and ends with ERROR_SAVING.
                final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                // Checked before the expander is created, so a cancel that arrived earlier skips
                // the resource reads entirely.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, matchingPlaylist.id);
                    return;

                } else if (matchingPlaylist != null) {
                    // Construct an expander and execute the playlist expansion
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(matchingPlaylist.id, matchingPlaylist.title);
                        if (playlistExpander != null) {
                            String[] filesArray = resources.getStringArray(filesResourceId);
                            String[] titlesArray = resources.getStringArray(titlesResourceId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);

                            playlistExpander.description = matchingPlaylist.description;
                            playlistExpander.image = matchingPlaylist.image;
                            playlistExpander.author = matchingPlaylist.author;
                            playlistExpander.category = matchingPlaylist.category;

                            // expand fills the expander from the four parallel arrays, and build
                            // returns the new playlist.
                            result = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // Cancellation takes precedence over the result
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (result == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    // If a save follows, savePlaylist moves the status on to SAVING and then SAVED
                    // or ERROR_SAVING, so EXPANDED is not the final persisted value.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify AudioService of the expanded playlist
                    AudioService.onPlaylistExpanded(result);

                    // Broadcast the updated playlist back to any waiting parties
                    if (result != null) {
                        Intent replyIntent = new Intent();
                        replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the held playlist before broadcasting, so a following save or
                        // expand works on the expanded version.
                        Audio611630_PlaylistManager.setCurrentPlaylist(result);

                        replyIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(replyIntent);
                    }

                    // If requested, save the expanded playlist
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist when its inputs are valid. If no playlist
                // is held, the save ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(Audio611630_PlaylistManager.getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the store and expander are cancelled, so the worker's
                // checks after loadPlaylist or expand see the cancellation even if neither object
                // existed yet.
                cancelRequested = true;

                // Cancel the store & expander, if active
                if (playlistStore != null) {
                    // Unlike onDestroy, this marks the store cancelled whatever it is doing,
                    // including while saving.
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The superclass queues every intent, including the cancel, for the worker thread, where
        // onHandleIntent does nothing with the cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
