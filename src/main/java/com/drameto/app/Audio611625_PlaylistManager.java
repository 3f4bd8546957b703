/*
 * Runs playlist work on the IntentService worker thread. A LOAD reads a playlist file and keeps it
 * only if the file is young enough. An EXPAND rebuilds the current playlist from four string array
 * resources, and a SAVE writes the current playlist to a file. Each step records its progress both
 * in the status field and under the private SharedPreferences key STATUS, so other components can
 * query it through getStatus and the is... helpers without binding to the service. Results go out
 * as local broadcasts, and the loaded or expanded playlist becomes the static currentPlaylist that
 * later EXPAND and SAVE intents read.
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

public class Audio611625_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus, kept in memory so broadcasts can report it; volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared afterwards, so for the rest of this instance's life a
     * LOAD ends as CANCELLED_LOADING and an EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Reader or writer of the current operation, held so a cancel arriving on the main thread can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the current EXPAND, held so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static so the playlist outlives service instances, which stop once their queue is empty; set
     * by LOAD, EXPAND and setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio611625_PlaylistManager() {
        super("Audio611625_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp, whereas a LOAD
     * intent lacking this extra gets the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.drameto.app.Audio611625.PlaylistManager.action.LOAD", null, context, Audio611625_PlaylistManager.class);
        loadIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and the file is
     * young enough; otherwise returns null with the reason left in status. A cancelled read sets
     * no status here, leaving onHandleIntent to record the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long timestamp = playlistFile.timestamp;
                    long deltaMillis = now - timestamp;

                    // A maxAgeMillis of 0 or less disables the age check. With the default
                    // 86400000, a file saved 3600000 ms ago gives a delta of 3600000 and is FRESH,
                    // while one saved 90000000 ms ago is STALE; a negative delta, from a timestamp
                    // in the future, is also STALE.
                    if (maxAgeMillis <= 0 || (deltaMillis >= 0 && deltaMillis <= maxAgeMillis)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored copy rather than the instance field, so it works from any context and after
     * the service has stopped; it returns UNKNOWN if nothing was stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    @SuppressWarnings("WeakerAccess")
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.drameto.app.Audio611625.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Common start of this service's action and broadcast names, for example the prefix followed
     * by action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.drameto.app.Audio611625.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException instead sets ERROR_SAVING and broadcasts ERROR with the
     * filename. Used by SAVE and, when requested, after EXPAND.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // success stays false both when the inputs are rejected and when save throws, so both
        // paths report the same error.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy read by getStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String playlistLocation) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", playlistLocation);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made after this
     * returns sees the new value.
     */
    @SuppressWarnings("ConstantConditions")
    private void saveStatus(String preferenceName, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences("com.drameto.app.Audio611625.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(preferenceName, newValue.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the status first; the filename and playlist
     * id extras are added only when not null.
     */
    private void broadcastError(String playlistFile, String sourceLocation) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null) {
            broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", playlistFile);
        }
        if (sourceLocation != null) {
            broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", sourceLocation);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, so a value such as LOADING stays reported until
     * another status is written, even if the service stopped in between.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this; onCreate runs before onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished read or write cancelled unless the status is SAVING, so a write started
     * by a save is not cut off, and cancels an expander that is running or pending.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.drameto.app.Audio611625.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the filename is checked, so a caller polling isLoadingOrExpanding
                // sees the load at once.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");
                // One day by default: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAgeMillis = intent.getLongExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
                    // The result is dropped if a cancel arrived during the load, as shown by the
                    // flag, the file's state or the expander. Otherwise a null playlist carries
                    // its reason (NOT_FOUND, STALE or ERROR_LOADING) in PLAYLIST_NOT_LOADED.
                    if (!cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", playlistFile);
                                broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Here status holds the reason loadPlaylist set.
                            broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", playlistFile);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                } else {
                    // A missing or empty filename ends the load without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if ("com.drameto.app.Audio611625.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist last loaded or expanded; with none, the intent ends as
                // ERROR_EXPANDING with no ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist newPlaylist = null;
                    String sourceLocation = playlist.id;
                    // The resource IDs are string array resources.
                    int filesResourceId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");

                    boolean updateFile = false;
                    // An empty filename leaves updateFile false whatever SAVE_AFTER_EXPANDING
                    // says.
                    if (!"".equals(filename)) {
                        updateFile = intent.getBooleanExtra("com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so an earlier cancel skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no array, such as the default 0.
                                String[] fileResources = resources.getStringArray(filesResourceId);
                                String[] titleResources = resources.getStringArray(titlesResourceId);
                                String[] descriptionResources = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypeResources = resources.getStringArray(trackTypesResourceId);
                                // Copying these, along with the id and title given to the
                                // constructor, keeps the expanded playlist's metadata equal to the
                                // current one's.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.image = playlist.image;
                                newPlaylist = playlistBuilder.expand(fileResources, titleResources, descriptionResources, trackTypeResources)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over a built result.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceLocation);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the new playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Fire off an intent to notify that the playlist is expanded:
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after EXPANDED is stored, so its SAVING and then SAVED or
                        // ERROR_SAVING replace EXPANDED in the stored status.
                        if (updateFile) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceLocation);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.drameto.app.Audio611625.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String playlistFilename = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, playlistFilename);
            } else if ("com.drameto.app.Audio611625.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
     * work already running in onHandleIntent; the CANCEL intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.drameto.app.Audio611625.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still
                // reading, writing or expanding.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
