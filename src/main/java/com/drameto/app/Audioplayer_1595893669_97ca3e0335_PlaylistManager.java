/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome by local broadcast carrying the filename, playlist id or status name. Every step records
 * a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so static
 * helpers such as readStatus and isLoading can report progress to other components. A successful
 * load or expand stores the playlist in a static field. Expand uses that playlist as its template
 * and save writes it, so a load or expand must happen first. ACTION_CANCEL is caught on the main
 * thread in onStartCommand and sets flags that the worker checks after loading, and before and
 * after expanding.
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

public class Audioplayer_1595893669_97ca3e0335_PlaylistManager extends IntentService
{
	private static final String PACKAGE_PREFIX = "com.drameto.app.Audioplayer_1595893669_97ca3e0335.PlaylistManager.";
	/**
	 * Extras use this shorter namespace, not PACKAGE_PREFIX, so their keys differ from the action
	 * and broadcast names.
	 */
	private static final String EXTRA_PREFIX = "com.drameto.app.PlaylistManager.extra.";

	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives each service instance. It is written after a successful load or
	 * expand and by setLoadedPlaylist, and read by expand, save and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by ACTION_CANCEL; checked after a load returns and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1595893669_97ca3e0335_PlaylistManager()
	{
		super("Audioplayer_1595893669_97ca3e0335_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent
			(
				Context context,
                String filename
			)
	{
		Intent intent = new Intent
				(
					ACTION_LOAD,
					null,
					context,
					Audioplayer_1595893669_97ca3e0335_PlaylistManager.class
				)
				.putExtra
				(
					EXTRA_FILENAME,
					filename
				)
				.putExtra
				(
					EXTRA_MAX_AGE_MILLISECS,
					0L
				);
		return intent;
	}

	/**
	 * Reads the file through a new PlaylistFile held in loader, so a cancel can reach it. Returns
	 * the playlist only when the read neither failed nor was cancelled and the age check passes;
	 * otherwise it returns null after setting a status.
	 */
	private Playlist loadPlaylist
	(
	    String filename,
	    long maxAgeMilliSecs
    )
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (null != loader)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A read that was cancelled without failing sets no status here, which leaves
				// LOADING in place until the caller reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms before
					// now is STALE. A timestamp 1,000 ms in the future gives an age of -1,000,
					// which is also STALE.
					long age = now - loader.timestamp;
					// A positive maximum age rejects files that are too old or dated in the future.
					if (maxAgeMilliSecs <= 0
						|| (age >= 0
							&& age <= maxAgeMilliSecs))
					{
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exc)
			{
				// A missing file maps to NOT_FOUND; this catch must come before IOException
				// because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns the last status that setStatus committed, or UNKNOWN if nothing was stored yet.
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus
	(
	    ContextWrapper contextWrapper
    )
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences
				(
						"com.drameto.app.Audioplayer_1595893669_97ca3e0335.PlaylistManager",
						Context.MODE_PRIVATE
				);
		if (null != sharedPreferences && sharedPreferences.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf
					(
						sharedPreferences.getString
								(
									"STATUS",
									PlaylistStatus.UNKNOWN.name()
								)
					);
		}
		return playlistStatus;
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	/**
	 * Replaces the static playlist that ACTION_EXPAND uses as its template and ACTION_SAVE writes.
	 */
	static void setLoadedPlaylist
	(
	    Playlist playlist
    )
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistFile held in loader. A null playlist or a null or
	 * empty filename skips the write and reports ERROR_SAVING in an error broadcast.
	 */
	private void savePlaylist
			(
				Playlist playlist,
				String filename
			)
	{
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			// While the status is SAVING, onDestroy leaves the writer alone instead of marking it
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (null != loader)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError
							(
									filename,
									null
							);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError
					(
							filename,
							null
					);
		}
	}

	/**
	 * Keeps the in-memory status used in broadcasts in step with the persisted one that readStatus
	 * sees. Each call writes synchronously, because saveStatus uses commit.
	 */
	private void setStatus
	(
	    PlaylistStatus playlistStatus
    )
	{
		status = playlistStatus;
		saveStatus
				(
						"STATUS",
						playlistStatus
				);
	}

	private void broadcastPlaylistSaved
	(
	    String filename
    )
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus
	(
	    String statusKey,
        PlaylistStatus playlistStatus
    )
	{
		SharedPreferences sharedPreferences = getSharedPreferences
				(
						"com.drameto.app.Audioplayer_1595893669_97ca3e0335.PlaylistManager",
						Context.MODE_PRIVATE
				);
		if (null != sharedPreferences)
		{
			SharedPreferences.Editor editor =
					sharedPreferences
							.edit();
			if (null != editor)
			{
				editor.putString
				(
						statusKey,
						playlistStatus.name()
				);
				// commit blocks until the write finishes, so readStatus called right after sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first so that this broadcast carries it; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError
	(
	    String filename,
	    String playlistId
    )
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * True only while an expansion is in progress, as recorded in preferences.
	 */
	static boolean isExpanding
			(
					ContextWrapper contextWrapper
			)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading
			(
					ContextWrapper contextWrapper
			)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving
			(
					ContextWrapper contextWrapper
			)
	{
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts, because an expand may be followed by a save.
        return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
        super.onCreate();
        // Every result path sends through this manager, so it must exist before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A read or write still in progress is marked cancelled, except during a save, and any
		// pending or running expansion is cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time. Null intents and unknown actions do
		// nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Unlike createLoadIntent, an intent without this extra gets a default of
				// 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);
				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The service flag and the loader's and expander's own states are each checked
					// after the load returns; any one of them being cancelled turns the outcome
					// into CANCELLED_LOADING.
					if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled()))
					{
						if (null != loadedPlaylist)
						{
							if (null != loadedPlaylist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored statically before the broadcast, so
								// receivers that call getLoadedPlaylist find it.
								Audioplayer_1595893669_97ca3e0335_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// With no cancellation, a null result carries whatever status
							// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError
						(
						    filename,
							null
				        );
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static playlist of an earlier load or expand; without
				// one it ends with ERROR_EXPANDING.
				final Playlist templatePlaylist = loadedPlaylist;
				if (templatePlaylist != null)
				{
					String templateId = templatePlaylist.id;
					// Four parallel string-array resources supply files, titles, descriptions and
					// track types to the expander.
					int filesResId = intent.getIntExtra
					        (
					            EXTRA_FILES_RES_ID,
								0
                            );
					int titlesResId = intent.getIntExtra
					            (
					                EXTRA_TITLES_RES_ID,
									0
                                );
					int descriptionsResId = intent.getIntExtra
					            (
					                EXTRA_DESCRIPTIONS_RES_ID,
									0
                                );
					int trackTypesResId = intent.getIntExtra
					            (
					                EXTRA_TRACK_TYPES_RES_ID,
									0
                                );
					final String filename = intent.getStringExtra
							(
									EXTRA_FILENAME
							);
					// Needs the flag and a filename that is not empty. A null filename still
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
							(
							        EXTRA_SAVE_AFTER_EXPANDING,
									false
                            );
					Playlist playlist = null;
					// A cancel that arrived before expansion starts ends the request early with
					// CANCELLED_EXPANDING.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else
					{
						if (null != templatePlaylist)
						{
							Resources resources = getResources();
							if (null != resources)
							{
								expander = new Playlist.PlaylistExpander
										(
												templatePlaylist.id,
                                                templatePlaylist.title
										);
								if (null != expander)
								{
				                    String[] files = resources.getStringArray(filesResId);
				                    String[] titles = resources.getStringArray(titlesResId);
				                    String[] descriptions = resources.getStringArray(descriptionsResId);
				                    String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The id and title go through the constructor; the remaining
									// metadata is copied so the expanded playlist keeps the
									// template's description, image, author and category.
									expander.description = templatePlaylist.description;
									expander.image = templatePlaylist.image;
									expander.author = templatePlaylist.author;
									expander.category = templatePlaylist.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the result is used, so a cancelled expansion
					// is reported even if build returned a playlist.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					}
					else
					{
						if (null != playlist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (null != playlist)
							{
								Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the template, so a later
								// ACTION_SAVE writes the expanded one.
								Audioplayer_1595893669_97ca3e0335_PlaylistManager.loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so listeners see
							// EXPANDED before SAVED or the error broadcast.
							if (saveAfterExpanding)
							{
								savePlaylist
								(
								    playlist,
									filename
                                );
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templateId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds when this intent is handled.
				savePlaylist
						(
						    loadedPlaylist,
							intent.getStringExtra
									(
											EXTRA_FILENAME
									)
						);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand
	(
	    Intent intent,
	    int flags,
	    int startId
    )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// work still active.
				stopSelf();
			}
		}
		return super.onStartCommand
                (
                    intent,
                    flags,
                    startId
                );
	}
}
