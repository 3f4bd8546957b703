/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can answer from any context. A load or expand
 * that succeeds stores its result in the static currentPlaylist, which later expand and save
 * requests read as their input. A cancel intent is acted on at once in onStartCommand on the main
 * thread, flagging the service and cancelling the loader and expander the worker is using.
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

public class Audioplayer_1597704840_b6b7d090ab_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; setStatus also persists it for the static helpers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; the main thread marks it CANCELLED to stop it, so it has to
     * be the same object the worker is using.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand and checked by load after its work and by expand
     * before it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance; set when a loaded or expanded broadcast is
     * sent or through setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1597704840_b6b7d090ab_PlaylistManager() {
        super("Audioplayer_1597704840_b6b7d090ab_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the loader is not stopped while a save operation takes place
        //
        if (status != PlaylistStatus.SAVING) {
            // Only a loader still reading or writing is marked cancelled.
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel has to act here to reach a request already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1597704840_b6b7d090ab_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // terminate active loader
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                // terminate active expander
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // bring down service
                stopSelf();
            }
        }
        // super queues every intent, the cancel one included, for onHandleIntent, where a cancel
        // action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1597704840_b6b7d090ab_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME);
                // With no extra the maximum age is 86400000 ms, one day; createLoadIntent sends 0,
                // which turns the age check off.
                final long max_age_millisecs = intent.getLongExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status that the NOT_LOADED broadcast below reports as
                    // the reason.
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // the request has been cancelled while loading
                    //
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation wins over the result: even a playlist that loaded is
                        // reported as an error with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // broadcast normal response
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {    // invalid filename
                    // Reached for a null or empty filename; no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (Audioplayer_1597704840_b6b7d090ab_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a change to the static field during expansion cannot
                // affect this request.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = playlist.id;
                final Playlist expanded;

                // The four resource ids name string arrays that are passed to the expander
                // together; 0 is the default when an extra is missing.
                final int files_res_id = intent.getIntExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME);
                // Saving is skipped for an empty filename; a null filename still passes through,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean save_after = "".equals(filename) ? false : intent.getBooleanExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel flagged before this request was handled skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;

                } else if (playlist != null) {

                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so onStartCommand and onDestroy
                        // can cancel it mid-expansion.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            // extract arrays from resources
                            final String[] relativeFilenames = resources.getStringArray(files_res_id);
                            final String[] titles = resources.getStringArray(titles_res_id);
                            final String[] artists = resources.getStringArray(descriptions_res_id);
                            final String[] trackTypeVals = resources.getStringArray(track_types_res_id);

                            // assign arrays and expand playlist
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            // The current playlist's metadata is copied onto the expander before
                            // expand, so the built playlist carries it.
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expanded = expander.expand(relativeFilenames, titles, artists, trackTypeVals).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // check for cancel request during expansion
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast; the broadcast helper then makes
                    // the expanded playlist current.
                    AudioService.onPlaylistExpanded(expanded);

                    // broadcast result
                    if (expanded != null) {
                        broadcastPlaylistExpanded(expanded, null);
                    }

                    // save the expanded playlist if requested
                    if (save_after) {
                        // Runs on the same worker thread, so receivers get the EXPANDED broadcast
                        // before SAVED or the save error.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (Audioplayer_1597704840_b6b7d090ab_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a null playlist or an empty filename ends in
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (Audioplayer_1597704840_b6b7d090ab_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancel is processed by onStartCommand()
            }
        }
    }

    /**
     * Load intent with a maximum age of 0, so loads started this way are never rejected as stale.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                Audioplayer_1597704840_b6b7d090ab_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1597704840_b6b7d090ab_PlaylistManager.class);
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                final long now_date = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader that has not failed leaves the status at LOADING and returns
                // null; onHandleIntent then sees the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now_date - playlistLoader.timestamp;
                    // Example with the one-day default: a file stamped 25 hours ago has age
                    // 90000000, above 86400000, and is STALE; a future timestamp gives a negative
                    // age and is STALE too.
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    final Playlist playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The field now points at the writer, so a cancel intent during the save reaches it.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path out of the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes first to the field and then to SharedPreferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.STATUS_PROP, status);
    }

    private void saveStatus(final String property, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                // commit writes synchronously on the calling thread, here the IntentService
                // worker, so the value is stored before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored name must match a PlaylistStatus constant,
     * as valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.STATUS_PROP)) {
            final String status_name = preferences.getString(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.STATUS_PROP, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_name);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it needs no running service instance, and counts an expansion
     * as loading too.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1597704840_b6b7d090ab_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1597704840_b6b7d090ab_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1597704840_b6b7d090ab_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist sees it.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers learn the reason from the current status name.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename argument is not put into the intent; receivers get only the playlist id.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present; filename and playlist id are added only when non-null,
     * so an expand error never carries a filename.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.drameto.app.Audioplayer_1597704840_b6b7d090ab.PlaylistManager.";
    }

    /**
     * Example: the prefix ending in "PlaylistManager." becomes a preferences file name ending in
     * "PlaylistManager".
     */
    static final String PREFS_FILE = getActionPrefix().substring(0, getActionPrefix().length() - 1);                        // remove trailing dot
    static final String STATUS_PROP = "STATUS";

    /**
     * Actions are built from getActionPrefix, while the EXTRA keys below use their own fixed
     * prefix.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.drameto.app.PlaylistManager.extra.FILENAME";                  // used by intent to store filename
    static final String EXTRA_MAX_AGE_MILLISECS = "com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS";  // specifies the maximum age of a playlist in order to be considered 'fresh' otherwise it is stale
    static final String EXTRA_FILES_RES_ID = "com.drameto.app.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.drameto.app.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.drameto.app.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.drameto.app.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
