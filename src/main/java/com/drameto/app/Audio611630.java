/*
 * Runs an audio player screen that shows one playlist in a RecyclerView and mirrors the bound
 * AudioService in the seek bar, time labels, title and play/pause buttons, sending user actions to
 * that service as started intents. onStart binds the audio and cache services and registers three
 * local broadcast receivers, and onStop undoes all of it, so service fields and broadcast handling
 * are live only between those two callbacks. The playlist is either built directly from resource
 * arrays in onCreate or loaded or expanded by Audio611630_PlaylistManager, which replies by
 * broadcast; the receiver then aligns the list with the service's list, saves it and rebinds the
 * adapter. CacheSyncTask works off the UI thread to reconcile each track's cache record with the
 * files on disk and with the current playback state. Context-menu actions and the
 * runtime-permission chain set a track as a ringtone, notification or alarm sound, share it,
 * download or cache-then-play it, and fill the track info dialogs.
 */
package com.drameto.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu callbacks and View.OnClickListener, so taps
 * on rows and on the player controls all arrive in this activity.
 */
public class Audio611630 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance shares it; isParentReachable uses it only to ask whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	// Action bar status
	private boolean needRefreshAction;
	/**
	 * Set by showRefreshItem when the refresh menu item does not exist yet, so onCreateOptionsMenu
	 * can expand its action view later; needRefreshAction decides whether that item is kept at
	 * all. Both values survive recreation through the saved bundle.
	 */
	private boolean progressWhenReady;

	// Dynamic options menu items
	private MenuItem refreshMenuItem;

	// Customization
	int themeColor = -1;
	/** The accent color used in multiple places of interface. Can be different from base color. */
	private int accentColor = 0xDFFFFFFF;
	/** The background color of the music controls, taken from the toolbar swatch. */
	private int toolbarColor;
	/** The color of the shuffle and repeat indicators when they are off. */
	private int activeColor = 0xDFFFFFFF;

	// Context menu and share options
	private boolean showRingtone = true;
	/**
	 * Each show* flag gates its own context-menu entry in populateContextMenu and is checked again
	 * in onContextItemSelected before the action runs.
	 */
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	/**
	 * Controls only the share action in the options menu; the per-track share entry in the context
	 * menu depends on showShare instead.
	 */
	private boolean showShareOption = true;

	// Lifecycle
	private static boolean firstLaunch = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * True only on a fresh launch that did not come from the notification (see onCreate). It asks
	 * for track 0 to start once both the service and the playlist exist; onServiceConnected or
	 * refreshTrackList, whichever sees both first, uses it and clears it.
	 */
	private boolean autoPlayPending;

	// Playlist handling
	protected RecyclerView trackList;
	/**
	 * Created in onCreate and read by saveListPosition and restoreListPosition to keep the scroll
	 * position across stops.
	 */
	protected LinearLayoutManager listLayoutManager;
	/**
	 * The list this screen shows, null until onCreate builds it or the manager broadcasts one.
	 * onServiceConnected can swap it for the service's own instance when isSameAs matches, so both
	 * sides then share one current index.
	 */
	private Playlist playlist;

	/**
	 * True when the track arrays must be expanded by the playlist manager. In that case the list
	 * is loaded through the service, saved in onStop, and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	// Player screen and controls
	private String statusText;
	/**
	 * View references are looked up lazily by the setters below. onStop clears titleView and
	 * seekBar, and playTrack clears titleView, which forces a fresh findViewById on the next use.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;  // WARNING: seekBar will be null if onStart() not called or onStop() invoked
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;
	/**
	 * Constructed with no Looper argument while the activity is created on the main thread, so
	 * runnables posted here (track info results) run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Toast toast = null;  // a single toast reused for all messages

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * a null field means the receiver is not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts stay inside the app process and are delivered on the main thread, so the
	 * receivers can touch views directly.
	 */
	private LocalBroadcastManager broadcastManager;

	// Permission requests
	private int pendingTrack = -1;
	/**
	 * While a permission dialog or the write-settings screen is open, pendingTrack holds the
	 * request code (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track
	 * index. A value of -1 in both means nothing is pending, and every exit from that flow resets
	 * both to -1.
	 */
	private int pendingRingtoneType = -1;

	// Service info
	private boolean serviceBound;
	/**
	 * Set at the moment bindService is called, before onServiceConnected arrives. This keeps
	 * onStart from binding twice and lets onStop unbind a connection that was requested but is not
	 * yet established.
	 */
	private boolean bindRequested;
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1. It is used once by
	 * onServiceConnected or refreshTrackList and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	// UI update
	/** Makes the current time blink while playback is paused. */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so the label alternates between shown and hidden while
			// BlinkController keeps calling it. Because blinkVisible starts false, the first tick
			// hides the label.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second during playback. Each run copies the position into the
	 * seek bar and label, then re-posts itself on the seek bar only while the service still plays,
	 * so it stops by itself after a pause or stop. Once onStop nulls seekBar, a pending run does
	 * nothing.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					if (audioService != null && seekBar != null) {
						int currentPosition = audioService.getCurrentPosition();
						// -1 means the service reports no position; the label then falls back to
						// 0:00.
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.format(currentPosition));
						} else {
							seekBar.setProgress(currentPosition);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			};


	/**
	 * A receiver for the audio service's state, position, now playing text,
	 * track change and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped whenever another playlist (or none) is loaded in the service,
			// so this screen keeps its idle display while the service plays something else.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.drameto.app.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.drameto.app.extra.STATE");
				intent.getIntExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
				// valueOf throws if STATE is absent or is not a PlayerState name, so the service
				// must always send a valid state name with this action.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// A new play state can bring a new duration and needs progressUpdater running,
					// so the whole UI is rebuilt before the buttons switch to pause and any pause
					// blink stops.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					// While paused, the current time blinks until a Playing, Preparing or Stopped
					// broadcast calls stopProgressBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// A track is loading: its now-playing text replaces the title, the pause
					// button shows so the user can abort, and progress resets to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The field may be null after onStop or before the first lookup, so the
						// view is fetched again before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopProgressBlink();
						// The title is blanked only when it shows something other than the
						// no_track placeholder, so the placeholder survives a stop. The
						// NOW_PLAYING_TEXT branch below uses the same test.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn so they can show the new state.
				// trackList is set in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drameto.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when absent, which moves the bar to the start.
					int currentPosition = intent.getIntExtra("com.drameto.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} else if ("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.drameto.app.extra.NOW_PLAYING_TEXT");
				// Empty or absent text shows the placeholder. Non-empty text that arrives while
				// the service is stopped and a real title is shown blanks the title instead,
				// matching the Stopped case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.drameto.app.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing for now
			} else if ("com.drameto.app.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.drameto.app.extra.ERROR_MESSAGE");
				// The error text replaces the title; a broadcast without a message leaves the
				// title as it was.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	/**
	 * Runs doInBackground on a worker thread and onPostExecute on the UI thread, redrawing the
	 * list only if a cache record changed. The activity field must be set before execute, as
	 * syncCache does. isCancelled is checked before each track so syncCache and onStop can end a
	 * run early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio611630 activity;

		@Override
	    protected final void onPostExecute(Object result) {
			// The result is the boolean returned by doInBackground, boxed, so unboxing it here
			// cannot meet null.
			Boolean modified = (Boolean) result;
			if (!isCancelled()) {
	            // A cancelled run skips the redraw even if it changed records before it stopped.
	            if (modified && activity.trackList != null) {
			        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
			        if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			    }
	        }
	    }

	    @Override
	    protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			Playlist playlist = activity.playlist;

			// Nothing is done until both the playlist and the bound cache service exist.
			// cacheConnection calls syncCache again once the cache service connects, so an earlier
			// sync that found no cache service is repeated then.
			if (playlist != null && activity.audioCacheService != null) {
				// Both preferences are read once per run, so a change made during a run takes
				// effect only on the next sync.
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean allowQueued = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When another list is playing, currentItem is AudioItem.empty() and
					// playingThisList is false. Every status change below tests playingThisList
					// together with isCurrent, so the outcome does not depend on how that empty
					// item compares.
					boolean playingThisList = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i=0; i < size && !this.isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Case 1, the record is marked cached: the mark is cleared unless
								// caching is enabled and a non-empty file name points at an
								// existing file. Example: with caching turned off in preferences,
								// hasCacheFile is false and the mark is cleared even if the file
								// is still there.
								if (cacheItem.cached) {
									boolean hasCacheFile = cachingEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!hasCacheFile) {
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCacheFile = cachingEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (hasCacheFile) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start here only when auto-download is allowed
								// and the track is cacheable and not a live stream.
								if (allowQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									if (!playingThisList || !isCurrent) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track of the playing list gets STREAMING or PLAYING
							// while the service plays and PAUSED while it is paused; a stopped
							// service leaves its status alone. This step runs even for URLs the
							// cache service does not track.
							if (playingThisList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached-mark and file checks run; no
					// playback statuses are written.
					int size = playlist.size();
					for (int i=0; i < size && !this.isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean hasCacheFile = cachingEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!hasCacheFile) {
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCacheFile = cachingEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (hasCacheFile) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			return modified;
		}

		@Override
	    protected final void onCancelled() {
	    }

	}

	/**
	 * At most one sync is kept: syncCache cancels the previous task before starting a new one, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	PendingRequest cacheAdapter;

	// Track info
	View trackInfoView;
	/**
	 * Content of the track info dialog (id 2). It is kept in fields and written to the saved
	 * bundle so onPrepareDialog can rebuild the dialog, including its scroll offset, after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel, and restored in onCreate.
	 */
	boolean showingTrackInfo;

	// Current track analysis
	AudioItem pendingTrackItem;
	/**
	 * pendingTrackItem is the track whose info dialog 3 is fetching, and infoTask is that fetch.
	 * Both are cleared when showTrackInfo runs, when the progress dialog is cancelled, or in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml compares a live stream's URI with this value; when they are equal, dialog 3 shows
	 * the info without fetching. The value survives recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	// Streaming
	private PlayerType playerType = PlayerType.STREAM;

	// Service
	private AudioService audioService;
	/**
	 * audioService and audioCacheService are set by their ServiceConnection callbacks and stay
	 * null until then; most uses test them first.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;


	/**
	 * A receiver for the broadcasts sent by SetRingtoneService when the selected
	 * track was set as a ringtone or an error occurred.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.drameto.app.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.drameto.app.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * A receiver for the broadcasts of the playlist manager after loading,
	 * expanding or saving the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			// The `playing` flag and both modes are captured before the playlist field is
			// replaced. `playing` is true when the service has no list or holds one matching the
			// old list, and in that case the service is given the new object below.
			if ("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the list through a static accessor, not through the intent;
				// null means there is nothing to apply.
				Playlist loadedPlaylist = Audio611630_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// alignPlaylist runs after the field is replaced, so its contentEquals test
					// compares the service's list with the loaded one. It carries the current
					// track over and hands the list to a bound service before the adapter and
					// indicators refresh.
					alignPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after the load writes back the repeat and shuffle modes that
					// were just applied.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					// Restarts the pause blink, as onServiceConnected does, so a paused track
					// keeps blinking after a reload.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused &&
							progressBlinker != null) {
						progressBlinker.start();
					}
				}
			} else if ("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is expanded from resources instead;
				// the manager answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that nothing is saved here (expandPlaylist
				// asks the manager to save after expanding) and the refresh spinner stops.
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio611630_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					alignPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drameto.app.Audio611630.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a STATUS string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING needs handling: it stops the spinner that expandPlaylist
					// started.
					status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Returns text with title, artist, album, and year if applicable. */
	private String buildListeningText(AudioItem audioItem) {
		String artist;
		String album;
		String year;

		String textToShare = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				// With only album "B" the result is "Song (B)", and with none of the three the
				// title stays bare.
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle += " (";
					if (haveArtist) {
						trackTitle += artist;
						if (haveAlbum) {
							trackTitle += ", " + album;
						}
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveAlbum) {
						trackTitle += album;
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// Remote items also get their URI after a space, so the shared text carries a link
				// to the stream or file.
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
				textToShare = trackTitle;
			} else {
				// With no title, the URI alone is shared, or an empty string if the URI is empty
				// too.
				String audioUri = audioItem.uri;
				if (audioUri != null && audioUri.length() > 0) {
					textToShare = audioItem.uri;
				}
			}
		}
		// Whatever was built is formatted into the listening_to string resource.
		return getString(R.string.listening_to, textToShare);
	}


	/**
	 * Asks for permission to write to external storage if needed, then sets the track
	 * at trackIndex as ringtone (1), notification sound (2) or alarm sound (3).
	 */
	private void requestStoragePermission(int requestCode, final int trackIndex) {
		// The request code goes to pendingTrack and the track index to pendingRingtoneType.
		// onRequestPermissionsResult and onActivityResult read them back in that order.
		pendingTrack = requestCode;
		pendingRingtoneType = trackIndex;

		// If storage permission is already granted, the action runs at once and the pending values
		// are cleared. Otherwise the user either sees an explanation first or is asked directly,
		// and the answer comes back to onRequestPermissionsResult with the same request code, 1 to
		// 3.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:  // Yes
										// pendingTrack still holds the request code here, so the
										// system's answer is routed to the matching case in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio611630.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingTrack);
										break;
									case Dialog.BUTTON_NEGATIVE:  // No
									default:
										pendingTrack = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingTrack = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {  // permission was granted
			// Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
			// any other code does nothing.
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingTrack = -1;
			pendingRingtoneType = -1;
		}
	}

	/** Loads the playlist file through PlaylistManager */
	private void loadPlaylistService(long maxAgeMillisecs) {
		// Starts the manager service with a LOAD action for the saved JSON file and passes
		// maxAgeMillisecs along unchanged. The manager answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.drameto.app.Audio611630.PlaylistManager.action.LOAD", null, this,
				Audio611630_PlaylistManager.class);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611630_playlist.json");

		intent.putExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	void showTrackInfo(final AudioItem audioItem, final FetchResult fetchResult) {
		// Called when a track info fetch ends. It clears the fetch state, then on the handler's
		// thread closes progress dialog 3, fills the info fields and shows dialog 2.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String prefix = "";
					String shoutcastText = "";
					String lineSeparator = System.getProperty("line.separator");
					// The comparison with FetchResult.none() is by reference, so only that exact
					// object counts as "no metadata".
					if (fetchResult != null && fetchResult != FetchResult.none()) {
						prefix = fetchResult.getSongTitle();
						// Example: item title "Radio X" with song title "Tune" gives "Radio X",
						// two line separators, then "Tune". An empty song title leaves just the
						// item title.
						if (prefix.length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + prefix;
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status of 0 picks the offline text and any other value the online
						// text. Current and unique listeners, peak listeners, max listeners and
						// bitrate follow, one per line.
						shoutcastText = getString(fetchResult.status == 0 ?
								(R.string.metadata_status_offline) : R.string.metadata_status_online) +
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										fetchResult.currentListeners, fetchResult.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners,
										fetchResult.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, fetchResult.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, fetchResult.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String uri) {
		// Returns true for a non-null URI that differs from lastBadHtml; a null URI is never new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/** Keeps the current track of the service's playlist when the given playlist replaces it. */
	private void alignPlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service and a new list. When the service's list matches
		// neither the field nor the new list, the method returns early and leaves the service
		// alone.
		if (audioService != null && newPlaylist != null) {
			Playlist openPlaylist = audioService.getPlaylist();
			if (openPlaylist != null) {
				Playlist.resetComparison();
				// When the service's list already has the same content as the playlist field, the
				// new list's current index is left as it is. Otherwise the service's current track
				// is looked up in the new list.
				if (!openPlaylist.contentEquals(playlist)) {
					if (!openPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when the item at that index is the
					// item the service reports as current. Otherwise the index is searched in the
					// new list, first by item and then by URI.
					int index = openPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(openPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A result of -1 or an index outside the list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state, so rows and saved state
				// report the same state as before the swap.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached when the service had no list or a matching one. The new list becomes the
			// service's list and the start position resets to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private ServiceConnection audioConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// The binder carries a reference whose get() can return null; the code below
					// and later uses check audioService before use.
					audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
					serviceBound = true;
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused &&
							progressBlinker != null) {
						progressBlinker.start();
					}
					// A service with no list or an empty one adopts this screen's list. A service
					// holding the same playlist keeps its instance, and this screen and its
					// adapter switch to that instance so both share one current index.
					if (playlist != null && audioService != null) {
						Playlist openPlaylist = audioService.getPlaylist();
						if (openPlaylist == null || openPlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
						} else if (playlist.isSameAs(openPlaylist)) {
							playlist = openPlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(openPlaylist);
							}
						}
						// Auto-play waits until the service is bound. An explicit track from the
						// launching intent wins over the plain first-launch play of track 0, and
						// both requests are cleared once used.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Only the bound flag drops; audioService keeps its last reference.
					serviceBound = false;
				}
			};

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// The cache service is pointed at the shared cache file, and this screen's own
					// cache file is merged into it before the first sync runs.
					audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
					cacheBound = true;
					audioCacheService.selectFile("audio_cache.dat");
					audioCacheService.mergeCache("Audio611630_cache.dat");
					syncCache();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					cacheAdapter = null;
				}
			};

	/**
	 * A primary of -1 means no color was supplied: the accent then comes from the toolbar theme's
	 * text color, or keeps its default if the theme attribute is absent. activeColor, the color of
	 * inactive indicators, starts equal to the accent and is replaced by the toolbar theme's
	 * secondary text color when a theme exists. Called from onCreate with -1 and from
	 * onToolbarSwatchReady.
	 */
	private void applyThemeColors(int primary) {
		int accent = primary;
		if (accent == -1) {
			int themeRef = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				Context style = ThemeAttributes.obtainTheme(this, themeRef);
				accent = ThemeAttributes.getTextColor(style);
				accentColor = accent;
			}
		} else {
			accentColor = accent;
		}
		activeColor = accentColor;  // may be overridden below

		int themeRef = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			Context style = ThemeAttributes.obtainTheme(this, themeRef);
			activeColor = ThemeAttributes.getSecondaryTextColor(style, accentColor);  // overwrite only if
			// there's a toolbar theme present
		}

		// Recolor dynamic icons
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		playButton = (ImageView) findViewById(R.id.pause);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView trackSource = (TextView) findViewById(R.id.time_current);
		if (trackSource != null) {
			trackSource.setTextColor(accentColor);
		}

		ImageView prevBranch = (ImageView) findViewById(R.id.prev);
		if (prevBranch != null) {
			prevBranch.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextBranch = (ImageView) findViewById(R.id.next);
		if (nextBranch != null) {
			nextBranch.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackDuration = (TextView) findViewById(R.id.time_total);
		if (trackDuration != null) {
			trackDuration.setTextColor(accentColor);
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) apps do not need a runtime grant to write system settings,
		// so the method returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		// Sends the user to the system screen that grants this app permission to modify system
		// settings. The return is caught in onActivityResult under request code 50, which
		// continues with the storage permission step if the grant is now present.
		pendingTrack = requestCode;
		pendingRingtoneType = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case Dialog.BUTTON_POSITIVE:  // Yes
								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the settings screen on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.drameto.app"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:  // No
							default:
								pendingTrack = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingTrack = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/** Sets the given track as ringtone, notification or alarm sound via SetRingtoneService. */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and, for TYPE_RINGTONE only, a device with telephony. Each failed check shows a
		// long toast instead of continuing.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio611630.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService does the actual work; it receives the item, the
						// playlist's folder and the ringtone type.
						Intent intent = new Intent(Audio611630.this, SetRingtoneService.class);
						intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.drameto.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(Audio611630.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio611630.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio611630.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio611630.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/** Shows the display string for the current playback position. */
	private void setCurrentTime(String timeString) {
		// The time labels are inside the controls inflated from the ViewStub, so they are looked
		// up on first use instead of in onCreate.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/** Shows the display string for the duration of the track. */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/** Returns the corresponding localized ringtone type name. */
	private String getRingtoneTypeName(int ringtoneType) {
		int strId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			default:
				// Only the three RingtoneManager types used on this screen are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(strId);
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored. Otherwise the one lazily created Toast gets the new
		// text and is shown again.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	) {
		// The same listener serves OK and Cancel, and callers tell them apart by the which
		// argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch
		// goes to cancelListener instead.
		AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create();

		dialog.show();
	}

	/** Returns true if this activity's playlist is the one loaded in the player. */
	private boolean isCurrentPlaylistPlaying() {
		// This is true whenever the lists match, even while the service is paused or stopped.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, reports no phone, which hides the ringtone entry and refuses
		// TYPE_RINGTONE.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns true if external storage is mounted and available for reading and writing.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean available = Environment.MEDIA_MOUNTED.equals(state);
		return available;
	}

	/** Stops the blinking of the current time and shows it. */
	private void stopProgressBlink() {
		// Does nothing until setCurrentTime has looked up currentTimeView. After stopping, the
		// label is forced visible in case the blink left it hidden.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Shows the pause button while this playlist is playing, the play button otherwise. */
	private void updatePlayPauseButtons(boolean playing) {
		// A true from the caller is overridden when another playlist is loaded in the service, so
		// this screen never shows pause for a track it does not own.
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.drameto.app.Audio611630.PlaylistManager.action.SAVE", null, this,
				Audio611630_PlaylistManager.class);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611630_playlist.json");
		// The list goes to the manager through its static slot before the SAVE intent starts,
		// because the intent carries only the file name.
		Audio611630_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void syncCache() {
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the old task's thread, and the old task also stops at its
			// next isCancelled check between tracks.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private SharedPreferences getPrefs() {
		// Repeat and shuffle modes are kept in this named preferences file, separate from the
		// activity's own preferences used for the list position.
		SharedPreferences prefs = getSharedPreferences("com.drameto.app.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// readSavedRepeatMode returns null only when getPrefs does, so the stored preference
		// (default OFF) normally decides. The playlist, the service and then OFF are used only in
		// that null case.
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored string is not a RepeatMode name. An absent key yields OFF.
		Playlist.RepeatMode mode = prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The same priority order as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Stored under PLAYLIST_MODE; valueOf throws for a string that is not a ShuffleMode name.
		Playlist.ShuffleMode mode = prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Both this list and the service's list get the new mode. Switching to SHUFFLE reshuffles
		// this list, while the service's list is reshuffled only when this list is absent or its
		// order differs from the service's, so a list already in step is not shuffled again.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist shuffler = null;
		if (audioService != null) {
			shuffler = audioService.getPlaylist();
		}
		if (shuffler != null) {
			shuffler.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = playlist != null ? !shuffler.hasSameOrder(playlist) : true;
				if (needsShuffle) {
					shuffler.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value back
				// immediately.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Unlike shuffle, the service takes the repeat mode through its own setter, while the list
		// field is set directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null) {
			int accent = activeColor;
			// SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL and any
			// other value restore the shuffle icon tinted with activeColor, the inactive color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					accent = activeColor;
					break;
				case SHUFFLE:
					accent = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					accent = activeColor;
					shuffleIndicator.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null) {
			int accent = activeColor;
			// ONE_TRACK shows the repeat-one icon, while ALL_TRACKS and OFF show the plain repeat
			// icon. Both active modes end tinted with accentColor, and OFF with activeColor.
			switch (mode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					accent = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					accent = accentColor;
					repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					accent = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					accent = activeColor;
					repeatIndicator.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		// The intent uses the application context. The playlist handed over through the manager's
		// static slot carries id, origin, modes and owner; the manager fills it from the four
		// resource arrays and saves it because of SAVE_AFTER_EXPANDING. The spinner started at the
		// end runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.drameto.app.Audio611630.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio611630_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio611630/playlist_7";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio611630_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611630_track_files);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611630_track_titles);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611630_track_descriptions);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio611630_track_types);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611630_playlist.json");
		intent.putExtra("com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	private void showRefreshItem() {
		// With the menu item present, its action view expands now and progressWhenReady stays
		// false. Without it, the flag records the request so onCreateOptionsMenu can expand it
		// later.
		boolean ready = true;
		MenuItem item = refreshMenuItem;
		if (item != null) {
			MenuItemCompat.expandActionView(item);
			ready = false;
		}
		progressWhenReady = ready;
	}

	private void hideRefreshItem() {
		// Collapses the action view if the item exists and always drops any deferred request.
		MenuItem item = refreshMenuItem;
		if (item != null) {
			MenuItemCompat.collapseActionView(item);
		}
		progressWhenReady = false;
	}

	/** Updates the data displayed in the player based on current playlist. */
	private void updatePlaybackUi() {
		// Looked up on every call, because onStop nulls the field and the controls may have been
		// inflated after the last lookup.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Idle case, when there is no service or the service plays another list: the bar is
			// disabled, the play button shows, both times read 0:00, the title shows no_track and
			// the rows redraw.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// The bar's maximum is set to the service's duration, so positions reported by the
				// service map directly onto progress.
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when none is shown yet or the
					// placeholder is shown, so an error message or blanked title set by the
					// receiver is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime;
					// A duration of -1 is shown as 0:00.
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					// progressUpdater is started only while playing; it keeps re-posting itself
					// from then on.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every call. Only user drags seek,
				// and only for this screen's list, but the time label follows the thumb whenever
				// the service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// No action
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// No action
					}
				});
				// Finally the play and pause buttons match the service's play state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/** Sets the displayed track title and remembers it as the status text. */
	private void setTrackTitle(String status) {
		// statusText keeps the shown title so the receivers can compare against the placeholder
		// and onSaveInstanceState can restore it.
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void playTrack(int itemIndex) {
		// The list's current index changes first, and the row's item is read through the adapter;
		// no item means the index is not in the list and nothing starts.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(itemIndex);
		}
		if (item != null) {
			if (audioService != null) {
				// The service always receives this list before the play intent, so tapping a row
				// switches the service over to this screen's playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.drameto.app.extra.TRACK_INDEX", itemIndex);
				startService(intent);
				// Cleared so that the next setTrackTitle looks the view up again.
				titleView = null;
				// While not bound, the same intent is used to bind, and onServiceConnected
				// refreshes the UI once the binding is up; while bound, the UI refreshes at once.
				if (!serviceBound) {
					// Make sure we are bound to service
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}


	// Context menu and track selection handling

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		// Each item's id is the track position and its group id is the action: 6 track info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group.
		// Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem playingItem = playlist.getItem(position);
			if (playingItem != null) {
				menu.setHeaderTitle(playingItem.title);
				menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony; notification and alarm
			// need no phone.
			if (showRingtone && hasTelephony()) {
				menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {
				menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShare) {
				menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consumed = false;
		int id = menuItem.getItemId();
		// Ids are positions, so -1 is skipped. Every group handled below returns true even when it
		// did nothing, for example when there is no playlist.
		if (id != -1) {
			int type = menuItem.getGroupId();
			switch (type) {
				// Only records the item and shows progress dialog 3; onPrepareDialog starts the
				// actual fetch.
				case 6: {  // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					consumed = true;
					break;
				}
				case 4: {  // share
					if (showShare) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String textToShare = buildListeningText(audioItem);
								// An empty share text falls back to a listening_to text built from
								// ThemeColors.getLabel.
								if (textToShare.length() == 0) {
									textToShare = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					consumed = true;
					break;
				}
				// Ringtone, alarm and notification follow the same chain: on Android 6.0 and
				// later, the write-settings grant comes first, and onActivityResult then moves on
				// to the storage permission and finally setAsRingtone.
				case 1: {  // ringtone
					if (showRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					consumed = true;
					break;
				}
				case 3: {  // alarm sound
					if (showAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					consumed = true;
					break;
				}
				case 2: {  // notification sound
					if (showNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					consumed = true;
					break;
				}
				// Groups 14 and 15 both play the row's track.
				case 14:
				case 15: {  // play
					playTrack(id);
					getEventKey();
					getActivityTitleForAnalytics();
					consumed = true;
					break;
				}
				// Download: if the cache service is not bound, it is started with a DOWNLOAD
				// intent that does not autoplay; otherwise the bound service downloads directly.
				// Live streams and non-cacheable items are skipped.
				case 12: {  // download
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								Intent intent;
								boolean external = audioCacheService == null;
								if (external) {
									intent = new Intent("com.drameto.app.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.drameto.app.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.drameto.app.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.downloadFile(audioItem.uri);
								}
							}
						}
					}
					consumed = true;
					break;
				}
				case 13: {  // cancel download
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					consumed = true;
					break;
				}
				case 19: {  // delete cached file
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Delete works like download: a DELETE intent when the service is not
							// bound, a direct call when it is.
							boolean external = audioCacheService == null;
							if (external) {
								Intent intent = new Intent("com.drameto.app.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.drameto.app.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFile(audioItem.uri);
							}
						}
					}
					consumed = true;
					break;
				}
				case 16:  // pause
					// Pause and stop act only when this list is the service's list and the chosen
					// row is its current track.
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					consumed = true;
					break;
				case 17:  // stop
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					consumed = true;
					break;
				case 18:  // rewind
					// For the current track of the playing list, rewind seeks to 0 and resets the
					// stored progress. For any other row only the stored progress resets, and only
					// when the cache service is bound. The rows redraw only if something changed.
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getFileName(id), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getFileName(id), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					consumed = true;
					break;
				case 11: {  // download to cache, then play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						// Cache-then-play: the PLAY intent for AudioService carries the track
						// index, playlist id, manager key prefix, optional title and a
						// PendingIntent that reloads the playlist file. It is wrapped in a
						// PendingIntent and passed to the cache service as the autoplay action.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Fresh request codes make PendingIntent.getService return new
							// PendingIntents instead of reusing an earlier one with an equal
							// intent.
							int requestCode = UniqueIds.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.drameto.app.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.drameto.app.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.drameto.app.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.drameto.app.extra.PLAYLIST_MANAGER_PREFIX",
									Audio611630_PlaylistManager.getKeyPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.drameto.app.extra.TITLE", title);
							}
							Intent loadIntent = Audio611630_PlaylistManager.createLoadIntent(this,
									"Audio611630_playlist.json");
							playIntent.putExtra("com.drameto.app.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, service);
								} else {
									Intent intent = new Intent("com.drameto.app.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.drameto.app.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.drameto.app.extra.AUTOPLAY", true);
									intent.putExtra("com.drameto.app.extra.AUTOPLAY_INTENT", service);
									startService(intent);
								}

								getEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					consumed = true;
					break;
				}
				default:
					break;
			}
		}
		// Groups not handled here, and ids of -1, go to the superclass.
		return consumed || super.onContextItemSelected(menuItem);
	}


	// Overridden AndromoActivity methods

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;  // manage window background via onToolbarSwatchReady method
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		// A primary of -1 means no swatch color, and the controls keep their background. The
		// accent still goes to applyThemeColors, where -1 falls back to the theme.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout border = (LinearLayout) findViewById(R.id.music_controls);
			if (border != null) {
				border.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = this.getString(R.string.Audio611630_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Audio";
		return type;
	}

	private static String getEventKey() {
		String event = "Audio".toLowerCase() + "_event";
		return event;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);  // local broadcast manager

		setToolbarTitle(R.string.Audio611630_activity_title);

		// Set dynamic player controls using included layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause, previous, next, shuffle and repeat all report to onClick, which switches on
		// the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton skipButton = (ImageButton) findViewById(R.id.prev);
		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}
		skipButton = (ImageButton) findViewById(R.id.next);
		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}
		skipButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}
		skipButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}

		// trackList is used without null checks elsewhere (receivers, playTrack), so audio_main
		// must contain the recycler view.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		if (themeColor == -1) {
			themeColor = ThemeColors.getDefaultColor(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info fetch that was running when the state was saved counts as pending, and
			// that forces the playlist load below to use a max age of 0.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown at once, before the service is bound.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Track 0 auto-plays only on a fresh start that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, for example after recreation during a
		// load, no new request starts and its broadcast delivers the list later.
		if (!Audio611630_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio611630_track_types, R.array.Audio611630_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms (24 hours) normally and 0 when track info was showing
				// or pending.
				loadPlaylistService(!showingTrackInfo && !trackInfoPending ?
						86400000L : 0L);
			} else {
				// Non-expandable lists are built synchronously from the resource arrays with the
				// saved shuffle and repeat modes, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio611630/playlist_7";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio611630_track_files,
						R.array.Audio611630_track_titles,
						R.array.Audio611630_track_descriptions,
						R.array.Audio611630_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start while the manager is busy, the expandability flags are computed
			// here; after recreation they were already restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio611630_track_types,
						R.array.Audio611630_track_files);
			}
			if (Audio611630_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors are first applied from the theme; onToolbarSwatchReady may repaint them later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio611630_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when bound or merely requested, so a bind that has not connected yet is released
		// too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these view fields makes progressUpdater and the setters look the views up again
		// on the next onStart.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are saved on each pause; restoreListPosition reads
		// the index back when the list refreshes.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void saveListPosition() {
		if (listLayoutManager != null) {
			int firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is completely visible (NO_POSITION), 0 is saved.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save position
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// Save player state
						editor.putString("playerState", playlist.playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					// commit writes synchronously before the activity moves on.
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				// listIndex defaults to 0, the top of the list.
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during a configuration change, after onPause, so the flag stays true until the
		// next onPause.
		configChanging = true;
		Object retainedObject = super.onRetainCustomNonConfigurationInstance();
		return retainedObject;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// A bind is requested only when none is active or pending; the START intent asks for
		// player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.drameto.app.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.drameto.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when their field is null, which onStop
		// guarantees, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.drameto.app.broadcast.STATE_CHANGED");
			filter.addAction("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drameto.app.broadcast.POSITION_CHANGED");
			filter.addAction("com.drameto.app.broadcast.TRACK_CHANGED");
			filter.addAction("com.drameto.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.drameto.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drameto.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drameto.app.Audio611630.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The UI is refreshed right away with what is known; onServiceConnected refreshes it again
		// once the service is bound.
		updatePlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is up; otherwise the key is absent and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				int currentY = scroller.getScrollY();
				trackInfoScrollY = currentY;
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If the grant now exists
		// and a request is pending, the flow continues to the storage permission; otherwise the
		// pending values are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingTrack != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingTrack, pendingRingtoneType);
				}
			} else {
				pendingTrack = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, the manager's last recorded status decides: EXPANDED expands again
		// from resources, SAVED reloads the file with a 24-hour max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio611630_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The running info fetch is cancelled and the references to it and to the service are
		// dropped before the activity is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/** Shows the playlist in the track list and starts a pending auto-play. */
	private void refreshTrackList() {
		// The first call creates the adapter, and later calls hand the existing adapter the
		// current list.
		if (trackList == null) {
			return;
		}

		boolean ready = trackList.getAdapter() != null;
		if (!ready) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio611630);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Each refresh syncs the cache for the new list and scrolls back to the saved index.
		syncCache();
		restoreListPosition();
		boolean autoPlaying = false;
		// Auto-play here starts only when the service is stopped, or paused on a different list,
		// so a track already playing is not interrupted; the request is used up either way.
		// Example: the service is paused on this same list, so autoPlaying is false, nothing
		// starts, and autoPlayPending becomes false.
		if (playlist != null && audioService != null) {
			Playlist openPlaylist = null;
			if (autoPlayTrack >= 0) {
				openPlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(openPlaylist);
				autoPlaying = audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch);
				if (autoPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				openPlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(openPlaylist);
				autoPlaying = audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch);
				if (autoPlaying) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share action is always shown in the toolbar with its own icon;
		// otherwise it is removed.
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// The submenu entry matching the current shuffle mode is checked; any mode other
				// than SEQUENTIAL checks "on".
				shuffleItem = shuffleSubmenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatItem = repeatSubmenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Refresh saves the scroll position first, so the list can return to it after the
			// expansion broadcast refreshes it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.share: {
				String textToShare = "";
				Intent shareIntent;
				// The service's active track is preferred: its now-playing text unless empty or
				// the placeholder, plus the URI of a remote item. Otherwise this list's current
				// item is used, and an empty result falls back to the ThemeColors label.
				if (audioService != null && audioService.hasActiveTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					boolean userTitle = trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track));
					if (userTitle) {
						textToShare = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					textToShare = buildListeningText(audioItem);
				}
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to,
							ThemeColors.getLabel(this, themeColor));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are applied only when a playlist exists; without one, the item
				// goes to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			default:
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/** Handles clicks on the player controls and the shuffle and repeat indicators. */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Play hands this list to the service and starts its current index, or index 0
					// when there is no list.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("com.drameto.app.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventKey();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service plays this list, previous and next go to the service.
					// Otherwise only the list's current index moves and the rows redraw, so the
					// choice takes effect at the next play.
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
					// for the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast for each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					String message;
					switch (repeatMode) {
						case OFF:
							message = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
							break;
						case ONE_TRACK:
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
							break;
						case ALL_TRACKS:
							message = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, message);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// Request codes 1 to 3 match the three sound types, and pendingRingtoneType holds the
		// track index. A denial or an empty result array, which happens when the request is
		// cancelled, does nothing.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Let superclass try to handle it
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// For all cases
		pendingTrack = -1;
		// Pending values are cleared after every result, including codes passed on to the
		// superclass.
		pendingRingtoneType = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// onCreateDialog runs once per id until removeDialog is called, while onPrepareDialog runs
		// before every showing. Dialog 2 is therefore built once around trackInfoView and filled
		// later.
		switch (id) {
			case 2:  // track info
				trackInfoView = LayoutInflater.from(Audio611630.this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(Audio611630.this);
				AlertDialog dialogControl =
						builder.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
				dialog = dialogControl;
				break;
			case 3: {  // getting track info
				// Dialog 3 is an indeterminate progress dialog. Cancelling it aborts the fetch and
				// removes the dialog, so the next showDialog(3) builds a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							}
						} );
			} break;
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:  // track info
				// Each section (artist, album, year, shoutcast, description) is shown with its
				// heading and divider only when its text is non-empty; otherwise all three views
				// are hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The scroll is applied in a posted runnable, after the dialog's
							// layout, so the saved offset can take effect.
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:  // getting track info
				// Preparing dialog 3 starts the fetch. A live stream with a new URI is fetched by
				// ItemFetcher, while one equal to lastBadHtml shows the info without fetching.
				// Other tracks read their tags locally, from an asset file or from the stream URI.
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							Audio611630TrackLoadCallback callback = new Audio611630TrackLoadCallback(this, audioItem);
							ItemFetcher task = new ItemFetcher(callback);
							infoTask = task;
							task.execute(new String[] { audioItem.uri });
						} else {
							showTrackInfo(audioItem, FetchResult.none());
						}
					} else {
						pendingTrackItem = audioItem;
						Audio611630TrackInfoReadyCallback callback = new Audio611630TrackInfoReadyCallback(this, audioItem);
						if (audioItem.isAsset()) {
							LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
							infoTask = task;
							try {
								String filename;
								String audioFile = audioItem.uri;
								String path = playlist.folder;
								// Example: folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3"; a null or empty folder uses the uri alone.
								if (path != null && !"".equals(path)) {
									filename = path + "/" + audioFile;
								} else {
									filename = audioFile;
								}
								AssetFileDescriptor assetFile = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[] { assetFile });
							} catch (IOException ex) {
								// If the asset cannot be opened, the fetch state is cleared and an
								// apply task for the item is posted instead.
								ex.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio611630TrackInfoApplyTask(this, audioItem));
								}
							}
						} else {
							StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
							infoTask = task;
							task.execute(new String[] { audioItem.uri });
						}
					}
				} else {
					// With no pending item, such as after recreation without one, the failure task
					// is posted.
					if (handler != null) {
						handler.post(new Audio611630TrackInfoFailureTask(this));
					}
				}
				break;
			default:
				break;
		}
	}

}
