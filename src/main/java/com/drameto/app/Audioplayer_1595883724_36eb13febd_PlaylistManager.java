/*
 * Handles LOAD, EXPAND and SAVE requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome through a local broadcast. Every phase is recorded by
 * setStatus, both in a volatile field used for broadcasts and in shared preferences read by the
 * static helpers. LOAD reads a PlaylistFile and can reject it as stale. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and can save the
 * result afterwards. CANCEL is acted on in onStartCommand on the main thread, so it can flag the
 * loader or expander that the worker is still running.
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

public class Audioplayer_1595883724_36eb13febd_PlaylistManager extends IntentService {
	/**
	 * Written by the worker and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the PlaylistFile of the latest load or save so that onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared with the static getters and survives between service instances;
	 * EXPAND reads it as its source and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1595883724_36eb13febd_PlaylistManager() {
		super("Audioplayer_1595883724_36eb13febd_PlaylistManager");
	}

	/**
	 * Intents built elsewhere that omit MAX_AGE_MILLISECS get ONE_DAY in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1595883724_36eb13febd_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L); //a max age of 0 skips the staleness check
		return intent;
	}
	
	/**
	 * Returns null on failure, cancellation or staleness, leaving the reason in status. Example:
	 * maxAge 86,400,000 and a file stamped 90,000,000 ms before now gives lastUpdated 90,000,000 >
	 * maxAge, so the status is STALE and the result is null; a timestamp in the future gives a
	 * negative value and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader == null) return playlist;
		
		try {
			// Taken before load, so time spent reading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns without changing the status, so onHandleIntent decides the
			// final CANCELLED_LOADING status.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			long lastUpdated = now - loader.timestamp;
			//a max age of zero or less skips the staleness check
			if (maxAge > 0 && (lastUpdated < 0 || lastUpdated > maxAge)) {
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.toPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent sends the
			// PLAYLIST_LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING. Status is SAVING while
	 * the write runs, which is what stops onDestroy from cancelling the loader mid-write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Receivers learn which phase failed from the status name, so setStatus must be called before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Publishes the playlist as currentPlaylist before broadcasting, so a receiver calling
	 * getCurrentPlaylist sees it; playlist must be non-null.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(FILENAME, filename);
		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, this.status.name());
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Uses commit, so the value is stored before setStatus returns.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		editor.commit();
	}
	
	/**
	 * The field serves this instance's broadcasts; the preference serves getStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPref(STATUS_PREF, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is mid-read or mid-write is marked cancelled, except while the status is
	 * SAVING, so an interrupted save is not abandoned; any pending or running expansion is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String action = intent.getAction();
		if (LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME);
			
			// Defaults to ONE_DAY when the extra is absent.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY);
			Playlist playlist;
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAge);
			// Cancellation takes precedence over the result, so a playlist that finished loading
			// after a cancel is still reported as CANCELLED_LOADING.
			if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			} else if (playlist != null) {
				this.broadcastPlaylistLoaded(playlist, filename);
			} else {
				this.broadcastPlaylistNotLoaded(filename);
			}
		} else if (EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so the rest of this branch works on one playlist even
			// if another component replaces it.
			Playlist source = currentPlaylist;
			Playlist playlist = null;
			Resources res;
			
			if (source == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			
			// Each id must name a string array; the expander receives the four arrays in this
			// order.
			int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename passes this test and
			// is then rejected by savePlaylist with ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, source.id);
				return;
			} else if (source != null) {
				res = getResources();
				if (res != null) {
					// Only id and title go to the constructor; description, image, author and
					// category are copied from the source onto the expander.
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = source.description;
						expander.image = source.image;
						expander.author = source.author;
						expander.category = source.category;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// An expander cancelled during expand wins over any playlist it returned.
			if (expander != null && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
			} else if (playlist != null) {
				// Order: status, AudioService, then the broadcast that makes this the current
				// playlist, then the optional save of this same playlist.
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				this.broadcastPlaylistExpanded(playlist);
				if (save) this.savePlaylist(playlist, filename);
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		} else if (SAVE.equals(action)) {
			// savePlaylist overwrites this with SAVED or ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME);
			this.savePlaylist(currentPlaylist, filename);
		} else if (CANCEL.equals(action)) {
			//handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
	 * already running; the CANCEL intent is still passed to super and later ignored by
	 * onHandleIntent, and stopSelf ends the service, which triggers onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status another component last persisted, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings != null && settings.contains(STATUS_PREF)
				? PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;
	}

	/**
	 * Lets other components choose the source for EXPAND and the playlist written by SAVE.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * Actions and broadcasts use PREFIX while extras use EXTRA_PREFIX, so callers should use these
	 * constants rather than build keys themselves.
	 */
	private static final String PREFIX = "com.drameto.app.Audioplayer_1595883724_36eb13febd.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.drameto.app.PlaylistManager.";
	private static final String PREFS_NAME = "com.drameto.app.Audioplayer_1595883724_36eb13febd.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	public static final String LOAD = PREFIX + "action.LOAD";
	public static final String EXPAND = PREFIX + "action.EXPAND";
	public static final String SAVE = PREFIX + "action.SAVE";
	public static final String CANCEL = PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";

	public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * 86,400,000 ms, which fits in int arithmetic before widening to long.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

}
