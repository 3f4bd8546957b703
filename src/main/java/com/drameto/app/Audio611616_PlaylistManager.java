/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that LOAD and EXPAND replace and EXPAND and
 * SAVE read. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through readStatus and the is helpers without
 * binding to the service. Outcomes go out as local broadcasts carrying the file name, the playlist
 * id or the status name. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * flags the active loader and expander so the running request reports cancellation.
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

public class Audio611616_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing here resets it, so once set, later LOAD and EXPAND requests handled by the same
	 * instance end as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The in-flight worker objects stay in fields so that onStartCommand and onDestroy, which run
	 * on the main thread, can cancel them while onHandleIntent is busy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name to
	 * report why a request ended.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Process-wide current playlist: replaced after a successful load or expand, read by EXPAND
	 * and SAVE, and also set from outside through setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * The string given to super names the worker thread; the status stays UNKNOWN until the first
	 * request sets it.
	 */
	public Audio611616_PlaylistManager()
	{
		super("Audio611616_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, which turns off the
	 * staleness check in loadPlaylist, so the file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.drameto.app.Audio611616.PlaylistManager.action.LOAD", null, context, Audio611616_PlaylistManager.class);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read finished without cancel or failure and the file is
	 * fresh enough; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the
	 * status, or the caller's LOADING when the loader was cancelled. Example: maxAge 1000 and a
	 * timestamp 5000 ms before now give age 5000 > 1000, so STALE; a timestamp later than now
	 * gives a negative age, also STALE; maxAge 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMAx)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null)
			try
			{
				// The time is taken before the read, so the read's own duration does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTimeMillis - loader.timestamp;
					if(maxAgeMAx > 0L && (age < 0L || age > maxAgeMAx))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Only the fresh path converts the file and notifies AudioService, and it does
					// so before the caller stores the playlist and broadcasts it.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// A missing file gets its own status, which the not-loaded broadcast carries, so
				// receivers can tell it apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads the status last persisted by any instance of this service, and returns UNKNOWN when
	 * nothing has been stored yet; valueOf throws IllegalArgumentException if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.drameto.app.Audio611616.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences == null || !sharedPreferences.contains("STATUS"))
			return status;
		return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	public static String getPrefix()
	{
		return "com.drameto.app.Audio611616.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
	 * or empty name, or an IOException while writing sets ERROR_SAVING and sends the ERROR
	 * broadcast instead. While the write runs the status is SAVING, and onDestroy leaves the
	 * loader running in that state.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if(loader == null)
			return;
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Each change is stored with commit, which writes synchronously, so a readStatus call on
	 * another thread right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The enum is stored by name, the form readStatus parses back with valueOf.
	 */
	private void persistStatus(String preferenceName, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.drameto.app.Audio611616.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(preferenceName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the generic ERROR broadcast with the current status name, so setStatus must run first
	 * for receivers to see the right cause; the file name and the playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.drameto.app.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null)
			intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null)
			intent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * These helpers answer from the persisted status rather than an instance field, so any
	 * component can call them with just a context.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any onHandleIntent call, since every outcome path sends its broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// On shutdown an active read or write is marked cancelled, except while the status is
		// SAVING so that a file write can finish; a pending or running expansion is always
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isReading() || loader.isWriting())
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action. LOAD, EXPAND and SAVE each set a progress status first and report
	 * their outcome by local broadcast. A CANCEL intent that reaches this method changes nothing,
	 * because its work is done in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		if("com.drameto.app.Audio611616.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");
			// An intent without this extra gets a fixed nonzero default, which keeps the staleness
			// check in loadPlaylist on; createLoadIntent always supplies 0 instead.
			long maxAgeMAx = intent.getLongExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if(fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMAx);
			// Checked after the load returns, so a cancel that arrived mid-read reports
			// CANCELLED_LOADING and discards any playlist the load produced.
			if(cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// The playlist becomes the shared one before the broadcast goes out, so
					// receivers can fetch it with getSharedPlaylist.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else
			{
				// A null result that was not cancelled is reported together with the status name,
				// so receivers can tell a stale, missing or unreadable file apart.
				Intent nlIntent = new Intent();
				nlIntent.setAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				nlIntent.addCategory("android.intent.category.DEFAULT");
				nlIntent.putExtra("com.drameto.app.PlaylistManager.extra.STATUS", status.name());
				nlIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(nlIntent);
			}
		} else
		{
			if("com.drameto.app.Audio611616.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current shared playlist; when there is none, it ends
				// with ERROR_EXPANDING and an ERROR broadcast that carries no id.
				Playlist playlist = sharedPlaylist;
				if(playlist != null)
				{
					String oldId = playlist.id;
					// Each extra names a string-array resource; a missing extra yields 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int filesResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a name other than the empty string; a null name
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedMplaylist = null;
					if(cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedMplaylist = null;
						return;
					} else if(playlist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The expander is stored in the field before it runs, so a CANCEL
							// handled on the main thread can reach it during expand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null)
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expMgr = expander;
								expMgr.description = playlist.description;
								expMgr.image = playlist.image;
								expMgr.author = playlist.author;
								expMgr.category = playlist.category;
								expandedMplaylist = expMgr.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported with the original id, and the result
					// is dropped without replacing the shared playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					if(expandedMplaylist != null)
					{
						// On success AudioService is notified and the result replaces the shared
						// playlist before PLAYLIST_EXPANDED is sent; only after that does the
						// optional save run, so the saved file holds the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedMplaylist);
						if(expandedMplaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							sharedPlaylist = expandedMplaylist;
							broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", expandedMplaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding)
							savePlaylist(expandedMplaylist, fileName);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			{
				if("com.drameto.app.Audio611616.PlaylistManager.action.SAVE".equals(action))
				{
					// Saves whatever playlist is shared at that moment; when none is set,
					// savePlaylist reports ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(sharedPlaylist, intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME"));
					return;
				}
				if("com.drameto.app.Audio611616.PlaylistManager.action.CANCEL".equals(action));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a CANCEL can act while the worker is
		// busy: it sets the flag, marks the loader and expander cancelled and calls stopSelf.
		// Every intent, CANCEL included, is then passed to the base class, which queues it for
		// onHandleIntent.
		if(intent == null || !"com.drameto.app.Audio611616.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			return super.onStartCommand(intent, flags, startId);
		cancelRequested = true;
		if(loader != null)
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if(expander != null)
			expander.cancel();
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
}
