/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar. Playback runs in AudioService and download tracking in
 * AudioCacheService. Both are bound in onStart and unbound in onStop, and their local broadcasts
 * are handled by inner receivers that exist only in that window. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio611616_PlaylistManager. The manager
 * hands it back through a static shared slot and a broadcast, and it is then passed on to the
 * adapter and, when the service is idle or playing the same list, to the service. Shuffle and
 * repeat modes persist in shared preferences, and context-menu actions cover track info dialogs,
 * sharing, cache downloads and setting a track as a system sound after permission round trips.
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

import com.drameto.app.AudioService.PlayerState;
import com.drameto.app.Playlist.RepeatMode;
import com.drameto.app.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener, so every control and
 * playlist row reports back here. The shared playlist and service references below tie those
 * callbacks together.
 */
public class Audio611616 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;

	/**
	 * Keys in the activity's private preferences. saveListPosition writes all three and
	 * restoreListPosition reads back the scroll index.
	 */
	private static final String LISTINDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Keys in the saved instance state bundle, written by onSaveInstanceState and read back in
	 * onCreate so that track info dialogs and refresh progress survive recreation.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * The same file name is passed to the playlist manager for load, expand-and-save and save
	 * requests, and inside the deferred reload intent of the download-and-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Audio611616_playlist.json";

	/**
	 * Type values sent to SetRingtoneService as the RINGTONE_TYPE extra. They differ from the 1, 2
	 * and 3 request codes used by the context menu and permission flow, so setAsSound and
	 * onRequestPermissionsResult translate between the two.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 4;

	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog use.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * -1 means no theme colour yet, and onCreate then replaces it with ThemeColors' default. The
	 * value later picks the fallback label for share text.
	 */
	int themeColor = -1;

	private int toolbarColor;

	/**
	 * Starting tints only. applyThemeColors overwrites both during onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Gates for the context-menu entries and their handlers. A disabled flag hides the entry and
	 * also makes a matching selection do nothing.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra and stays -1 when none is given.
	 * Both values are consumed once, by whichever of onServiceConnected or updateAdapter first has
	 * a service and a playlist.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private boolean retainingInstance;

	/**
	 * Vertical scroll of the track info dialog, saved across recreation and reapplied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * pendingRingtoneType (1 to 3) and pendingItemPosition hold a set-as-sound request while the
	 * app waits for a permission or the write-settings screen. -1 in both means nothing is
	 * pending.
	 */
	private int displayRotation = -1;
	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;

	/**
	 * needRefreshAction keeps the refresh menu item. startProgressWhenReady records that refresh
	 * progress was asked for before the menu existed, so onCreateOptionsMenu can expand it later.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * At most one sync task runs at a time, because syncCache cancels the previous one before
	 * starting another.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * This is often the very object the adapter and AudioService hold, so index or mode changes
	 * made here can show up in both.
	 */
	private Playlist playlist;
	private PendingRequest pendingRequest;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private View trackInfoView;

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so each is non-null only while the activity is started.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last text put in the track title. It is kept even while the view is missing and saved in the
	 * instance state so the title can be restored.
	 */
	private String statusText;
	/**
	 * One toast is reused, so quick toggles of shuffle or repeat replace its text instead of
	 * stacking new toasts.
	 */
	private Toast toast = null;

	/**
	 * Lowercases the type name, which gives audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static, so every instance shares one helper for the parent-reachability check.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity. Track info results are posted through it so
	 * dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * playerBinding is true from bindService until unbind, so onStart does not bind twice while a
	 * connection is still pending. playerBound turns true only once the connection arrives.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean playerBound = false;
	private boolean playerBinding = false;

	/**
	 * Content shown by the track info dialog. showTrackInfo fills these, onPrepareDialog reads
	 * them, and they are saved across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * infoTask is the running metadata fetch, and onDestroy and the progress dialog's cancel stop
	 * it. lastBadHtml is compared with a stream URI in isNewHtml and is volatile because other
	 * threads may touch it.
	 */
	TrackInfoTask infoTask;
	volatile String lastBadHtml;

	/**
	 * The item whose info is being fetched. While it is non-null it is saved in the bundle, and
	 * onCreate then treats track info as pending.
	 */
	AudioItem gettingTrackItem;

	/**
	 * Once the player connects, the UI is refreshed, blinking resumes if our list is paused, and
	 * the activity's playlist and the service's playlist are reconciled. Pending auto-play is then
	 * run and the mode indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder only carries a reference to the service, and it may yield null. The null
			// checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingOurPlaylist()) {
				PlayerState state = audioService.getPlayerState();
				if (state == PlayerState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			// If the service has no tracks it adopts ours. If it already holds the same list, we
			// take the service's instance, which keeps one shared object for current index and
			// state, and the adapter is pointed at it. Any other list stays as it is in the
			// service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track index from the launching intent wins over the plain
				// start-of-list auto-play. Both flags are cleared so this runs only once per
				// launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its last value until onDestroy
			// nulls it.
			playerBound = false;
		}
	};

	/**
	 * Selects the shared cache file before merging this screen's own cache file into it. The sync
	 * then brings every row's cache state up to date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio611616_cache.dat");
			syncCache();
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
		}
	};

	// Toggles the current time label to make it blink while paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each run flips the time label's visibility, so two runs make one on-off blink cycle.
		// showBlinkingTitle stops it and leaves the label visible.
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the player once a second. It reschedules itself only while isPlaying is true, so a
	 * pause or stop ends the loop, and refreshPlayerUi starts it again. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio611616_activity_title);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the fixed layout key material.
	 */
	protected boolean isParentReachable() {
		return parentChecker.canReachParent(this, "material");
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A toolbarColor of -1 means no swatch was extracted, and then the controls' background is
	 * left alone. The theme tints are applied either way.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int defaultColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(defaultColor);
	}

	/**
	 * Overrides without calling super, so nothing happens here when the user leaves the screen.
	 */
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the controls and list, restores dialog and refresh state from the bundle, decides on
	 * auto-play and then gets a playlist. Expandable playlists go through the manager service, and
	 * others are built from resources straight away.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio611616_activity_title);

		// The controls live in a ViewStub. Inflating it with NO_ID as the inflated id leaves the
		// inflated layout with its own root id, and the stub is hidden if inflation returns
		// nothing.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeColors.getDefaultColor(this);
		}

		// trackInfoPending is true when a track info dialog was showing or a fetch was in
		// progress, and either case skips the one-day cache limit when loading below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (gettingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			// The restored status text is written back into the title so it appears before the
			// service reconnects.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh launch and not when opened from the player notification.
		// Rotation and notification taps never restart playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from PLAYLIST_FILENAME with a
		// maximum age of 86400000 ms, which is one day, or with 0 when a track info dialog is
		// being restored. A non-expandable list is built at once from the four resource arrays,
		// under the same id that expandPlaylist uses.
		if (!Audio611616_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio611616_track_types, R.array.Audio611616_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio611616/playlist_3";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio611616_track_files, R.array.Audio611616_track_titles, R.array.Audio611616_track_descriptions, R.array.Audio611616_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = currentRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		} else {
			// The manager is already loading or expanding, so its broadcast will supply the
			// playlist. Only on a fresh start is the expandability recomputed here, because a
			// restored bundle already holds it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio611616_track_types, R.array.Audio611616_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio611616_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the accent from the toolbar theme rather than
		// from a swatch.
		applyThemeColors(-1);
	}

	/**
	 * The accent comes from a given colour, or from the toolbar theme's text colour when the
	 * argument is -1. The secondary colour comes from the theme's secondary text colour, falling
	 * back to the accent. Transport buttons and time labels get the accent, and the shuffle and
	 * repeat indicators get the secondary colour until their update methods retint them for the
	 * active mode.
	 */
	private void applyThemeColors(int colorFromTheme) {
		if (colorFromTheme != -1) {
			accentColor = colorFromTheme;
		} else {
			int toolbarTheme = ThemeAttributes.getResourceId(Audio611616.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(Audio611616.this, toolbarTheme));
			}
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeAttributes.getResourceId(Audio611616.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarColorFromTheme = ThemeAttributes.obtainTheme(Audio611616.this, toolbarTheme);
			secondaryColor = ThemeAttributes.getSecondaryTextColor(toolbarColorFromTheme, accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * The scroll position and player state are saved here, because this is the last callback sure
	 * to run before the screen may be killed.
	 */
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The running metadata fetch is cancelled and the service reference is dropped, so later
	 * callbacks that check audioService do nothing.
	 */
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * TRACK_INFO_DIALOG inflates a view that is kept in trackInfoView for onPrepareDialog and for
	 * saving the scroll, and OK or cancel clears showingTrackInfo. GETTING_TRACK_INFO_DIALOG is a
	 * spinner whose cancel stops the fetch.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackItem = null;
							// Removing the managed dialog discards it, so a later showDialog
							// builds a new one and its onPrepareDialog starts a fresh fetch.
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs before every showDialog. For TRACK_INFO_DIALOG it fills the view, and for
	 * GETTING_TRACK_INFO_DIALOG it starts the fetch for gettingTrackItem, so showing the spinner
	 * is what launches the work.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// A null or empty title falls back to the track_has_no_title string.
						String someTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						title.setText(someTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The artist, album, year, shoutcast and description sections follow one rule:
					// with non-empty text the heading, divider and text are visible, and otherwise
					// all three are GONE, so empty fields leave no gaps.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted so the scroll runs after the new text has been laid out.
								// An immediate scrollTo could be clamped against the old content
								// height.
								scrollview.post(new Runnable() {
									public final void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				AudioItem item = gettingTrackItem;
				if (item != null) {
					// Live streams are fetched only when their URI is not the one stored in
					// lastBadHtml. A matching URI goes straight to the dialog with
					// FetchResult.none(), which shows just the item title and description.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							gettingTrackItem = item;
							TrackLoadCallback callback = new TrackLoadCallback(Audio611616.this, item);
							ItemFetcher itemFetcher = new ItemFetcher(callback);
							infoTask = itemFetcher;
							itemFetcher.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, FetchResult.none());
						}
					} else {
						gettingTrackItem = item;
						TrackInfoReadyCallback callback = new TrackInfoReadyCallback(Audio611616.this, item);
						// Asset tracks are opened from the APK under the playlist folder, when one
						// is set. Folder audio and URI a.mp3 give audio/a.mp3. Other tracks are
						// read from their URI.
						if (item.isAsset()) {
							LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(callback);
							infoTask = localTrackInfoTask;
							try {
								String mediaPath = item.uri;
								String audioFolder = playlist.folder;
								if (audioFolder != null && !"".equals(audioFolder)) {
									mediaPath = audioFolder + "/" + mediaPath;
								}
								localTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(mediaPath) });
							} catch (IOException exception) {
								exception.printStackTrace();
								infoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new TrackInfoApplyTask(Audio611616.this, item));
								}
							}
						} else {
							StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
							infoTask = streamTrackInfoTask;
							streamTrackInfoTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item to fetch, TrackInfoFailureTask is posted.
					if (handler != null) {
						handler.post(new TrackInfoFailureTask(Audio611616.this));
					}
				}
				break;
			}
		}
	}

	/**
	 * With shareInActionBar the share item is always shown in the action bar with its share icon,
	 * and otherwise it is removed. The refresh item is kept only when needRefreshAction is set,
	 * and a refresh requested before the menu existed is shown now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Checks the submenu entries for the current modes. Any shuffle mode other than SEQUENTIAL
	 * checks on, and a repeat mode that is neither ONE_TRACK nor ALL_TRACKS checks off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				mi = subMenu.findItem(currentShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = currentRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat, refresh, stop, share and the current-track item report handled. Shuffle items return
	 * false here, so the superclass also sees them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The scroll position is saved first so that updateAdapter can restore it when the
			// expanded list arrives.
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share: {
				handled = true;
				// Share text prefers the service's now-playing text, skipped when empty or equal
				// to no_track, and appends the item URI after a space for remote items. Without an
				// active track it falls back to the playlist's current item, and then to the theme
				// label.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasActiveTrack()) {
					String mainText = audioService.getNowPlayingText();
					if (mainText != null && mainText.length() > 0 && !mainText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, mainText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item2.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = nowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds listening_to text for an item. Title T with album A, artist R and year Y gives T (A,
	 * R, Y), and with only artist and year it gives T (R, Y). Remote items add a space and the
	 * URI. An item without a title uses its URI, and null gives an empty name, with the result
	 * always wrapped in listening_to.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String fullTitle = "";
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					fullTitle = title + " (";
					if (hasAlbum) {
						fullTitle += album;
						if (hasArtist) {
							fullTitle += ", " + artist;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasArtist) {
						fullTitle += artist;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
					title = fullTitle;
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Play hands our playlist to the service and starts playback at its current index, or 0 when
	 * there is no playlist. Previous and next go to the service only while it plays our list, and
	 * otherwise just move the local index and redraw the rows.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.drameto.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, with a toast naming the new mode.
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = currentRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The player type is read from preferences, both services are bound, and the local receivers
	 * are registered. refreshPlayerUi then shows an idle state until the player connection
	 * arrives.
	 */
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !playerBinding) {
			playerBinding = true;

			Intent intent = new Intent("com.drameto.app.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.drameto.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.drameto.app.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.drameto.app.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.drameto.app.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.drameto.app.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.drameto.app.SetRingtoneService.RINGTONE_SET");
			audioServiceFilter.addAction("com.drameto.app.SetRingtoneService.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, audioServiceFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.drameto.app.Audio611616.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. Both
	 * services are unbound and the receivers dropped. The cached title and seek bar views are
	 * cleared so they are looked up again after a restart.
	 */
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio611616_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound || playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The dialog's scroll offset is read only while track info is showing. Otherwise the key is
	 * absent and onCreate falls back to 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	public void onResume() {
		super.onResume();
	}

	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	/**
	 * Request codes 1, 2 and 3 come from setAsSound and map to RINGTONE, NOTIFICATION_SOUND and
	 * ALARM_SOUND. The pending request is cleared whether the permission was granted, denied or
	 * unrelated.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemPosition, RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemPosition, NOTIFICATION_SOUND);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemPosition, ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * For expandable lists the manager status is checked again on return. EXPANDED runs the
	 * expansion again, and SAVED reloads the file with the one-day maximum age.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus checkStatus = Audio611616_PlaylistManager.readStatus(this);
			if (checkStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (checkStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the system write-settings screen opened by
		// requestWriteSettings. The permission is checked again, and the pending request continues
		// only if it is now granted.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
					setAsSound(pendingRingtoneType, pendingItemPosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Android M there is no runtime write-settings check, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				hasPermission = false;
			}
		}
		return hasPermission;
	}

	/**
	 * Also true when no TelephonyManager is available, so only a device reporting PHONE_TYPE_NONE
	 * counts as having no phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A menu item's id is the playlist position and its group picks the action. An id of -1 and
	 * unknown groups go to the superclass, and every handled group returns true.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();
			switch (group) {
				case 6: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							gettingTrackItem = item1;
							// showDialog triggers onPrepareDialog, which starts the fetch for
							// gettingTrackItem.
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				}
				break;
				case 1: {
					if (ringtoneEnabled) {
						// Write-settings access is obtained first, and setAsSound then checks the
						// storage permission. Groups 1, 2 and 3 carry through as the pending type.
						if (canWriteSettings())
							setAsSound(1, id);
						else
							requestWriteSettings(1, id);
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings())
							setAsSound(2, id);
						else
							requestWriteSettings(2, id);
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings())
							setAsSound(3, id);
						else
							requestWriteSettings(3, id);
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						String nowPlayingText = "";
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(id);
							if (playlistItem != null) {
								nowPlayingText = nowPlayingText(playlistItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Group 16 pauses and group 17 stops, and each acts only when the service plays
				// our list and the chosen position is its current track.
				case 16: {
					boolean started = false;
					if (audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								started = true;
							}
						}
					}
					if (started) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case 17: {
					boolean started = false;
					if (audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								started = true;
							}
						}
					}
					if (started) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				// Rewinding the current track seeks the player to 0 and resets its stored
				// progress. Any other track only has its progress reset, and only while the cache
				// service is bound.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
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
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 12: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null && item1.isCacheable()) {
							if (!item1.type.isLiveStream()) {
								// While the cache service is unbound, the download goes out as a
								// service intent, and otherwise straight to the bound service.
								// AUTOPLAY false means playback does not start afterwards.
								if (audioCacheService == null) {
									Intent intent = new Intent("com.drameto.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.drameto.app.extra.FROM_URI", item1.uri);
									intent.putExtra("com.drameto.app.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.downloadFile(item1.uri);
								}
							}
						}
					}
				}
				break;
				// Download then play: a PendingIntent that plays this index, carrying the playlist
				// id and manager prefix, is handed to the cache service. It carries a second
				// PendingIntent that reloads the playlist file. Fresh request codes from UniqueIds
				// keep these intents from matching earlier ones.
				case 11: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null && item1.isCacheable()) {
							if (!item1.type.isLiveStream()) {
								int requestCode = UniqueIds.next();
								Playlist listForService = playlist;
								String titleForService = item1.title;
								Intent autoPlayIntent = new Intent("com.drameto.app.audio.action.PLAY", null, this, AudioService.class);
								autoPlayIntent.putExtra("com.drameto.app.extra.TRACK_INDEX", id);
								autoPlayIntent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
								if (listForService != null) {
									autoPlayIntent.putExtra("com.drameto.app.extra.PLAYLIST_ID", listForService.id);
								}
								autoPlayIntent.putExtra("com.drameto.app.extra.PLAYLIST_MANAGER_PREFIX", Audio611616_PlaylistManager.getPrefix());
								if (titleForService != null && !titleForService.isEmpty()) {
									autoPlayIntent.putExtra("com.drameto.app.extra.TITLE", titleForService);
								}
								Intent playlistLoadService = Audio611616_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								PendingIntent playlistLoadIntent = PendingIntent.getService(this, UniqueIds.next(), playlistLoadService, 0);
								autoPlayIntent.putExtra("com.drameto.app.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
								PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
								if (autoPlayPendingIntent != null) {
									if (audioCacheService == null) {
										Intent intent = new Intent("com.drameto.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.drameto.app.extra.FROM_URI", item1.uri);
										intent.putExtra("com.drameto.app.extra.AUTOPLAY", true);
										intent.putExtra("com.drameto.app.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
										startService(intent);
									} else {
										audioCacheService.download(item1.uri, false, true, autoPlayPendingIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 19: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.drameto.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.drameto.app.extra.FROM_URI", item1.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFile(item1.uri);
							}
						}
					}
				}
				break;
				// Cancelling needs the bound service, and without it the selection is ignored.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the context menu only for valid positions. The header shows the track title, with a
	 * generic title when there is no item, and a track info entry is added only when the item
	 * exists. The ringtone entry also requires phone service.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// requestCode is 1 (ringtone), 2 (notification sound) or 3 (alarm sound).
	private void setAsSound(int requestCode, int position) {
		pendingRingtoneType = requestCode;
		pendingItemPosition = position;
		// Without storage permission, a rationale dialog is shown first when Android asks for one,
		// and the permission is then requested with the pending type 1 to 3 as its request code.
		// With permission, the type is mapped to its sound constant at once and the pending
		// request is cleared.
		if (ContextCompat.checkSelfPermission(Audio611616.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio611616.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio611616.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRingtoneType = -1;
								pendingItemPosition = -1;
								break;
							}
							default: {
								pendingRingtoneType = -1;
								pendingItemPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio611616.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setRingtoneOrSound(position, RINGTONE);
					break;
				}
				case 2: {
					setRingtoneOrSound(position, NOTIFICATION_SOUND);
					break;
				}
				case 3: {
					setRingtoneOrSound(position, ALARM_SOUND);
					break;
				}
			}
			pendingRingtoneType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * After confirmation, the system screen for granting write-settings to this package opens with
	 * request code 50. onActivityResult continues with the pending values, and cancelling or
	 * declining clears them.
	 */
	private void requestWriteSettings(int rintoneType, int position) {
		pendingRingtoneType = rintoneType;
		pendingItemPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.drameto.app"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
						break;
					}
					default: {
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		});
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by which, while the cancel
	 * listener covers back presses.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream and, for ringtones, that phone service exists. Only then are the item,
	 * folder and type sent to SetRingtoneService, and each failure shows its own toast.
	 */
	private void setRingtoneOrSound(int id, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem playlistItem = null;
				if (playlist.isValidIndex(id)) {
					playlistItem = playlist.getItem(id);
				}
				if (playlistItem != null) {
					if (!playlistItem.type.isLiveStream()) {
						if (!hasPhoneService() && type == RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_ITEM", playlistItem);
							intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.drameto.app.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						String error = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String error = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND (1, 2 and 4) have labels. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelRes;
		switch (ringtoneType) {
			case RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case NOTIFICATION_SOUND:
				labelRes = R.string.notification_sound;
				break;
			case ALARM_SOUND:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelRes);
	}

	/**
	 * The mode is applied to our playlist, which is reshuffled on SHUFFLE. The service's list
	 * takes the mode too and is reshuffled only when its order differs from ours. The choice
	 * persists under PLAYLIST_MODE, and a null or empty toast text shows nothing.
	 */
	private void setShuffleMode(ShuffleMode mode, String showToast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	/**
	 * The mode goes to the service, the playlist and the indicator, and persists under
	 * REPEAT_MODE. currentRepeatMode then returns it on later calls.
	 */
	private void setRepeatMode(RepeatMode mode, String showToast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	private void showToast(String msg) {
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

	/**
	 * The text is stored before the view lookup, so it survives for onSaveInstanceState even when
	 * the view is not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The manager's answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.drameto.app.Audio611616.PlaylistManager.action.LOAD", null, Audio611616.this, Audio611616_PlaylistManager.class);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Sets the current index and then takes the item from the adapter, so nothing plays if no
	 * adapter has been set. titleView is cleared so the title is looked up again. If the player is
	 * not bound, the play intent also binds it, and otherwise the UI is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem playlistItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			playlistItem = adapter.getItem(index);
		}
		if (playlistItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.drameto.app.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				if (!playerBound) {
					playerBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Turns manager broadcasts into UI updates. LOADED and EXPANDED both adopt the shared
	 * playlist, keep the current modes, sync it to the service and redraw, and only LOADED also
	 * saves it and refreshes the player UI. NOT_LOADED starts an expansion, and only an
	 * ERROR_EXPANDING error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. The service takes the new list only
				// when it was idle or playing the old one.
				boolean playingOurPlaylist = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if (current == null || current.isSameAs(playlist)) {
						playingOurPlaylist = true;
					}
				}
				// The modes are read before the replacement. Stored preferences take precedence,
				// so the loaded list inherits the user's choice rather than its own saved modes.
				RepeatMode repeatModeToRestore = currentRepeatMode();
				ShuffleMode shuffleModeToRestore = currentShuffleMode();
				Playlist loadedPlaylist = Audio611616_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModeToRestore;
					playlist.shuffleMode = shuffleModeToRestore;
					syncPlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					savePlaylist();
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingOurPlaylist()) {
						PlayerState state = audioService.getPlayerState();
						if (state == PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingOurPlaylist = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if (current == null || current.isSameAs(playlist)) {
						playingOurPlaylist = true;
					}
				}
				RepeatMode repeatModeToRestore = currentRepeatMode();
				ShuffleMode shuffleModeToRestore = currentShuffleMode();
				Playlist loadedPlaylist = Audio611616_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModeToRestore;
					playlist.shuffleMode = shuffleModeToRestore;
					syncPlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.drameto.app.Audio611616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drameto.app.Audio611616.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone-set and error actions, though neither branch does anything yet.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drameto.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.drameto.app.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays our playlist, so another list's events never
	 * touch this screen. A state change also redraws every row so per-row play indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOurPlaylist()) {
				return;
			}
			if ("com.drameto.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.drameto.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.drameto.app.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.drameto.app.extra.STATE");
				intent.getIntExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
				PlayerState state = PlayerState.valueOf(playerState);
				switch (state) {
					// Preparing shows the new title, the pause button and a steady 0:00. Playing
					// does a full refresh, which restarts the once-a-second poll. Paused starts
					// the blink. Stopped resets the bar and clears the title unless it already
					// shows no_track.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showBlinkingTitle();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						showBlinkingTitle();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showBlinkingTitle();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While stopped, a title that is not no_track is
				// blanked rather than replaced.
				String nowPlayingText = intent.getStringExtra("com.drameto.app.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					PlayerState state = audioService.getPlayerState();
					if (state == PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.drameto.app.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.drameto.app.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.drameto.app.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The seek bar is looked up again on each call. While the service plays our list, the bar is
	 * enabled and its maximum set to the duration, the title is filled only when none or no_track
	 * is shown, and the poll runs during playback. Otherwise everything resets to an idle,
	 * disabled state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String value = audioService.getNowPlayingText();
						setTrackTitle(value);
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormatter.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while our list is playing. The time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showBlinkingTitle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service plays our list, and otherwise Play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean shouldShowPlayButton = false;
		if (playing) {
			if (isPlayingOurPlaylist()) {
				shouldShowPlayButton = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShowPlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShowPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the blink and leaves the time label visible. It does nothing while the time view has
	 * not been looked up yet.
	 */
	private void showBlinkingTitle() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * SHUFFLE keeps the current icon tinted with the accent. Every other mode restores the shuffle
	 * icon with the secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent tint and
	 * OFF uses the secondary tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * With the menu item present, its action view is expanded at once. Otherwise
	 * startProgressWhenReady defers that to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItem refreshItem = refreshMenuItem;
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not show stale progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Seeds the manager's shared slot with a playlist that carries only the id, origin, modes and
	 * owner. The resource array ids go to the manager in the intent, with saving after expansion,
	 * the result arrives as PLAYLIST_EXPANDED, and the refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.drameto.app.Audio611616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611616_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio611616.this);
		expander.id = "Audio611616/playlist_3";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio611616_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611616_track_files);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611616_track_titles);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611616_track_descriptions);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611616_track_types);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The playlist reaches the manager service through its static shared slot rather than the
	 * intent, so the slot must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.drameto.app.Audio611616.PlaylistManager.action.SAVE", null, Audio611616.this, Audio611616_PlaylistManager.class);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Playlist playlistToSave = playlist;
		Audio611616_PlaylistManager.setSharedPlaylist(playlistToSave);
		startService(intent);
	}

	/**
	 * Creates the adapter or points the existing one at the playlist, syncs cache state and
	 * restores the scroll. It then runs pending auto-play when the service is stopped, or paused
	 * on a different list. Without a bound service the auto-play flags are kept for
	 * onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611616);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && differentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && differentPlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * A new task is made each time, because an AsyncTask can be executed only once. Cancelling the
	 * old one stops its loop at the next item.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt(LISTINDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * No fully visible row, whether the list is empty or only partly shown, gives -1, which is
	 * stored as 0. The player state name and current index are saved alongside.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LISTINDEX_KEY, position);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, kept apart from the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.drameto.app.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored value is used whenever preferences exist, because storedRepeatMode then defaults
	 * to OFF. The playlist, service and OFF fallbacks apply only when no preferences are
	 * available.
	 */
	private RepeatMode currentRepeatMode() {
		RepeatMode repeatModeToUse = storedRepeatMode();
		if (repeatModeToUse == null) {
			if (playlist != null) {
				repeatModeToUse = playlist.repeatMode;
			} else if (audioService != null) {
				repeatModeToUse = audioService.getRepeatMode();
			} else {
				repeatModeToUse = RepeatMode.OFF;
			}
		}
		return repeatModeToUse;
	}

	/**
	 * Same order as currentRepeatMode: stored choice, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleModeToUse = storedShuffleMode();
		if (shuffleModeToUse == null) {
			if (playlist != null) {
				shuffleModeToUse = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleModeToUse = audioService.getShuffleMode();
			} else {
				shuffleModeToUse = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleModeToUse;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private RepeatMode storedRepeatMode() {
		RepeatMode repeatModeToUse = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String defaultMode = RepeatMode.OFF.name();
			String mode = preferences.getString("REPEAT_MODE", defaultMode);
			repeatModeToUse = RepeatMode.valueOf(mode);
		}
		return repeatModeToUse;
	}

	private ShuffleMode storedShuffleMode() {
		ShuffleMode shuffleModeToUse = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String defaultMode = ShuffleMode.SEQUENTIAL.name();
			String mode = preferences.getString("PLAYLIST_MODE", defaultMode);
			shuffleModeToUse = ShuffleMode.valueOf(mode);
		}
		return shuffleModeToUse;
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist is the same
	 * list as ours.
	 */
	private boolean isPlayingOurPlaylist() {
		boolean playingOurPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					playingOurPlaylist = true;
				}
			}
		}
		return playingOurPlaylist;
	}

	/**
	 * Clears the fetch state at once and does the dialog work through the handler. A real result
	 * puts the song title under the item title after two line separators, so Radio and Tune give
	 * Radio, a blank line, then Tune. It also builds status, listener, peak, maximum and bitrate
	 * lines. Artist, album and year are blanked, and the scroll starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult result) {
		infoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String metadata = "";
					if (result != null && result != FetchResult.none()) {
						String lineSep = System.getProperty("line.separator");
						String text = result.getSongTitle();
						trackInfoTitle = (text.length() > 0) ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
						// status 0 reads as offline and any other value as online.
						metadata = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSep + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml. A null URI gives false.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	// Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.resetComparison();
				// When the contents match, the current index is left as it is. When they differ
				// and the service plays some other list, nothing is handed over.
				if (!current.contentEquals(this.playlist)) {
					if (!current.isSameAs(playlist)) {
						return;
					}
					// The service list's own index is trusted only if its item matches the
					// service's current item. Otherwise the current item is looked for in the new
					// list by item and then by URI, and an index that stays invalid leaves the
					// list's own index unchanged.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The cache service turns the stored name into a path. A null or empty name, or no bound
	 * service, counts as absent.
	 */
	private boolean isCachedFilePresent(String localPath) {
		return audioCacheService != null && localPath != null && localPath.length() > 0 && new File(audioCacheService.getFilePath(localPath)).exists();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the player's state on a
	 * background thread. doInBackground returns whether anything changed, and onPostExecute
	 * redraws the list only then. owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio611616 owner;

		protected final Boolean doInBackground(Void[] noParams) {
			Playlist ownerPlaylist = owner.playlist;
			int updatesNeeded = 0;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean playDownloadedAutomatically = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean inCurrentPlaylist = ownerPlaylist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = inCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = ownerPlaylist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = ownerPlaylist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean isCurrentStatus = item.isSameAs(currentItem);
							if (owner.audioCacheService.isTracked(source)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(source);
								// A cached flag survives only if caching is enabled and the file
								// exists. A DOWNLOADED item becomes cached when its file exists
								// and is reset to NONE otherwise, and each change adds one update.
								if (cacheItem.cached) {
									if (!(keepCached && owner.isCachedFilePresent(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(source, false);
										++updatesNeeded;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(source, true);
									} else {
										owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
									++updatesNeeded;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, QUEUED cacheable non-live items start
								// downloading. PLAYING or STREAMING marks left on items other than
								// the current one become STOPPED.
								if (playDownloadedAutomatically && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!inCurrentPlaylist || !isCurrentStatus) {
										owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
										++updatesNeeded;
									}
								}
							}
							// The current item of our list is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (inCurrentPlaylist) {
								if (isCurrentStatus) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
											++updatesNeeded;
										} else {
											owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
											++updatesNeeded;
										}
									} else if (owner.audioService.isPaused()) {
										owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
										++updatesNeeded;
									}
								}
							}
						}
					}
				} else {
					// Without a player, only the file reconciliation runs. Items already correct
					// are skipped with continue, so they add no update.
					int count = ownerPlaylist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = ownerPlaylist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (owner.audioCacheService.isTracked(source)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(source);
								if (cacheItem.cached) {
									if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(source, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(source, true);
									} else {
										owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
								}
								++updatesNeeded;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return updatesNeeded > 0;
		}

		protected final void onCancelled() {
		}

		/**
		 * A cancelled task leaves the list alone, and the rows are redrawn only when something
		 * changed.
		 */
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
