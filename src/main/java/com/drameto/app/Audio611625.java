/*
 * Runs a single-playlist audio screen. It builds or loads the playlist, lists it in a
 * RecyclerView, and plays it through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies of tracks. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of that. Playlist data comes either at once from resource
 * arrays or later from Audio611625_PlaylistManager broadcasts, and both paths end in
 * refreshPlaylistView, which may auto-start a track once the service is connected. Player events
 * return through AudioServiceReceiver, which drives the seek bar, time labels, title and
 * play/pause buttons. Setting a track as ringtone, notification or alarm sound first passes
 * through write-settings and storage permission steps, and pendingRequestCode and pendingItemId
 * carry the user's choice across them.
 */
package com.drameto.app;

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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so taps on list rows and taps on player buttons both come back into
 * the methods below.
 */
public class Audio611625 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * -1 means the default color is not resolved yet; onCreate fills it from ThemeColors, and the
     * share actions pass it to ThemeColors.getLabel when there is no track text.
     */
    int defaultColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo fields hold what the track-info dialog (id 2) shows. onSaveInstanceState
     * writes them and onCreate reads them back, so an open dialog keeps its text and scroll offset
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu request until
     * showTrackInfo or a cancel clears it, and onCreate uses it to choose a zero max age when
     * reloading.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch started in onPrepareDialog for dialog 3. The progress dialog's cancel
     * listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isChangedSinceLast compares stream URIs against this value. It is saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastFailedHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK button and its cancel listener both clear
     * it.
     */
    boolean showingTrackInfo;
    private static boolean defaultEnabled = true;
    /**
     * True when the playlist is managed by Audio611625_PlaylistManager (loaded, expanded and saved
     * as a file) rather than built directly from resource arrays. This decides whether onStop
     * saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and reset on the next onPause.
     */
    private boolean configChanging;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu removes
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private PendingRequest pendingRequest;
    private int toolbarColor;
    /**
     * -1 means nothing is pending. Otherwise this holds the sound type code (1 ringtone, 2
     * notification, 3 alarm) and the list position while the permission dialogs and system screens
     * run.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls. They start at a fixed value and are replaced by
     * applyThemeColors whenever it finds a color in the theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind twice before
     * onServiceConnected arrives. onStop uses it to decide whether to unbind.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate which context-menu entries populateContextMenu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick. The tick shows the label when this flag is true and hides it
     * when false, so the first tick after a start hides the current time.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite the title, and it is saved and restored across recreation.
     */
    private String statusText;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is cleared
     * once it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection callbacks for the playback service. This is where a playlist loaded before
     * binding finally reaches the service, and where pending auto-play is carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read through the binder's reference, so audioService can still
            // be null after this line. That is why the playlist handover below is guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The UI is refreshed first so the seek bar and buttons match whatever the service is
            // already doing before any playlist is handed over.
            updatePlayerUi();

            if (audioService != null) {
                // If the service is paused on this same playlist, the time label starts blinking
                // again, just as the Paused broadcast would make it.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // If the service has no tracks, it gets this playlist. If it holds the
                        // same playlist, the activity adopts the service's instance so the list
                        // shows the service's current index and states. A service playing a
                        // different playlist is left untouched here.
                        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        } else if (playlist.isSameAs(servicePlaylist)) {
                            // From here on the activity and the service share one Playlist object,
                            // so later changes to shuffle or repeat on either side are seen by
                            // both.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit track index takes precedence over the generic auto-play flag.
                    // Both flags are cleared so refreshPlaylistView cannot start playback a second
                    // time.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);

                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are drawn from the saved modes, which getShuffleMode and
            // getRepeatMode prefer over the service's own values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference, and the null checks
        // elsewhere do not catch a disconnected service.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected it selects the shared cache file, merges
     * this screen's own cache file, and then starts a cache sync so the list rows reflect what is
     * on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // selectFile runs before mergeCache, and syncCache comes last because CacheSyncTask
            // does nothing while audioCacheService is null.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio611625_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            pendingRequest = null;
        }
    };

    private boolean serviceBound = false;
    /**
     * Blinks the current-time label while playback is paused. Each tick sets the visibility from
     * timeBlinkVisible and then flips it, and stopTimeBlink leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if ((currentTimeView != null)) {
                int visibility = View.INVISIBLE;

                if (timeBlinkVisible) {
                    visibility = View.VISIBLE;
                }

                currentTimeView.setVisibility(visibility);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second to move the seek bar and the time label. It reposts itself
     * only while the service reports playing, so pausing or stopping ends the loop, and
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentTime = audioService.getCurrentPosition();

                // A position of -1 means the service has no position, so the label falls back to
                // "0:00".
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item and wraps it in the listening_to format string. Example:
     * title "Song", album "A", artist "", year "1999" and a non-remote item give "Song (A, 1999)".
     * A remote item also gets " " and its URI appended.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;

            // With no title, the text is just the URI, or empty when the URI is null or empty. The
            // album, artist and year are then skipped entirely.
            if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                trackTitle = item.uri;

                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = nowPlayingText;
                }

                nowPlayingText = trackTitle;
            } else {
                String albumTitle = item.album;
                String artistName = item.artist;
                String trackDate = item.year;
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasDate = (trackDate != null) && (trackDate.length() > 0);

                // The parenthesis is opened only if at least one of album, artist or year is
                // non-empty. Present parts are joined with ", " in album, artist, year order.
                if ((hasAlbum) || (hasArtist) || (hasDate)) {
                    trackTitle = trackTitle + " (";

                    if (hasAlbum) {
                        trackTitle = trackTitle + albumTitle;

                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artistName;
                        }

                        if (hasDate) {
                            trackTitle = trackTitle + ", " + trackDate;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artistName;

                        if (hasDate) {
                            trackTitle = trackTitle + ", " + trackDate;
                        }
                    } else if (hasDate) {
                        trackTitle = trackTitle + trackDate;
                    }

                    trackTitle = trackTitle + ")";
                }

                // Remote items have their URI appended so the shared text points at the source.
                // The space is added only when some text is already there.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }

                nowPlayingText = trackTitle;
            }
        }

        // Even an empty nowPlayingText passes through the format string, so the result is not
        // empty just because the item had no text.
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Second step of setting a sound: it needs write access to external storage. Without that
     * permission it shows a rationale dialog or asks the system directly, and the answer comes
     * back in onRequestPermissionsResult under the same request code. With the permission it
     * starts the ringtone service at once.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        // The choice is stored before any dialog appears, because the dialog and permission
        // callbacks receive only a request code and no list position.
        pendingRequestCode = requestCode;
        pendingItemId = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The default case falls through into the negative case, so any
                                // button other than OK cancels the pending choice.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;

                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode (1, 2 or 3) serves as the permission
                                        // request code, which lets onRequestPermissionsResult map
                                        // it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio611625.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any
            // other code starts nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * along as an extra. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.drameto.app.Audio611625.PlaylistManager.action.LOAD", null, this, Audio611625_PlaylistManager.class);
        intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611625_playlist.json");
        intent.putExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Turns a fetch result into the track-info dialog. It clears the fetch bookkeeping at once,
     * then on the handler's thread closes the progress dialog (id 3), fills the trackInfo fields
     * and opens dialog 2. Posting matters because the fetch callbacks can call this from off the
     * UI thread.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String trackInfoMessage;

                    // FetchResult.none() is compared by reference and means no metadata. In that
                    // case only the item title and description are shown.
                    if ((result != null) && (result != FetchResult.none())) {
                        String separatorText = System.getProperty("line.separator");

                        // A song title from the stream goes under the station title, two line
                        // separators apart. Example: "Radio" and "Tune" become "Radio", a blank
                        // line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separatorText + separatorText + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder metadataText = new StringBuilder();

                        // A non-zero status selects the online text. The listener counts and
                        // bitrate then follow, one per line, each through its own format string.
                        if (result.status != 0) {
                            metadataText.append(getString(com.drameto.app.R.string.metadata_status_online));
                        } else {
                            metadataText.append(getString(com.drameto.app.R.string.metadata_status_offline));
                        }

                        metadataText.append(separatorText)
                                .append(getString(com.drameto.app.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(separatorText)
                                .append(getString(com.drameto.app.R.string.metadata_peak_listeners, result.peakListeners))
                                .append(separatorText)
                                .append(getString(com.drameto.app.R.string.metadata_max_listeners, result.maxListeners))
                                .append(separatorText)
                                .append(getString(com.drameto.app.R.string.metadata_bitrate, result.bitrate));

                        trackInfoMessage = metadataText.toString();

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoMessage = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and shows only the stream metadata and the description.
                    trackInfoShoutcast = trackInfoMessage;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens scrolled to the top. The saved scroll offset only matters
                    // when an already open dialog is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isChangedSinceLast(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE
     * keeps the current icon and uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(com.drameto.app.R.id.indicator_shuffle);

        if (indicatorView != null) {
            int iconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.drameto.app.R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case SHUFFLE:
                    iconColor = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.drameto.app.R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode and shows an optional toast. The saved value is what
     * getShuffleMode returns on every later read.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            // The service's list is reshuffled only when hasSameOrder reports it differs from the
            // activity's list, which may just have been shuffled. With no local playlist it is
            // always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerateList = true;

                if (playlist != null) {
                    regenerateList = !serviceList.hasSameOrder(playlist);
                }

                if (regenerateList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
                // Saved under "PLAYLIST_MODE" as the enum name, which loadSavedShuffleMode turns
                // back into the enum with valueOf. commit writes synchronously, before the toast.
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints and swaps the repeat icon. OFF shows the plain icon in the secondary color, ONE_TRACK
     * shows the repeat-one icon in the primary color, and ALL_TRACKS shows the plain icon in the
     * primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(com.drameto.app.R.id.indicator_repeat);

        if (indicatorView != null) {
            int iconColor;

            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.drameto.app.R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.drameto.app.R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.drameto.app.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeAttributes.resolveColor(this,
                            com.drameto.app.R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(com.drameto.app.R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, updates the indicator,
     * saves it under "REPEAT_MODE" and shows the toast if one is given. A null or empty message
     * shows no toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives. Cancelling with back or an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible when both are found. Pause shows only
     * when the caller says playing and the service's playlist is this one, so playback of another
     * playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseIcon = (playing) && (isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.drameto.app.R.id.play);
        }

        int visibility = View.GONE;

        if (playButton != null) {
            if (showPauseIcon) {
                playButton.setVisibility(visibility);
            } else {
                visibility = View.VISIBLE;

                playButton.setVisibility(visibility);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.drameto.app.R.id.pause);
        }

        if (pauseButton != null) {
            visibility = View.GONE;

            if (showPauseIcon) {
                visibility = View.VISIBLE;

                pauseButton.setVisibility(visibility);
            } else {
                pauseButton.setVisibility(visibility);
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastFailedHtml. Example: with
     * lastFailedHtml null, any non-null URI gives true, and a null URI gives false.
     */
    private boolean isChangedSinceLast(String html) {
        if (html != null) {
            if (!html.equals(lastFailedHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * First step of setting a sound on Android 6.0 and later: it explains the request, then opens
     * the system write-settings screen for this package. The result returns to onActivityResult
     * under request code 50, which continues with applySoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemId = position;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.drameto.app"));

                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(getString(com.drameto.app.R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then
     * reused for every later message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. A colorFromTheme of -1 means the caller has no color, so the
     * toolbar theme's text color is used when a toolbar theme exists; otherwise primaryColor keeps
     * its value. The secondary color comes from the theme's secondary text color, with the primary
     * color as fallback.
     */
    private void applyThemeColors(int colorFromTheme) {
        if (colorFromTheme == -1) {
            int toolbarThemeId = ThemeAttributes.getResourceId(this,
                    com.drameto.app.R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                colorFromTheme = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarThemeId));
                primaryColor = colorFromTheme;
            }

        } else {
            primaryColor = colorFromTheme;
        }

        // The secondary color starts equal to the primary so it has a value even when no toolbar
        // theme exists.
        secondaryColor = primaryColor;

        // Secondary color follows the toolbar theme
        int toolbarThemeId = ThemeAttributes.getResourceId(this,
                com.drameto.app.R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.obtainTheme(this, toolbarThemeId), primaryColor);
        }

        // Play, pause, previous, next, title and both time labels use the primary color. The
        // shuffle and repeat indicators get the secondary color here, though their update methods
        // later re-tint them by mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorImage != null) {
            indicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorImage != null) {
            indicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of setting a sound. It checks external storage, the playlist, the position and
     * the item, and refuses live streams and ringtones on devices without telephony. Otherwise it
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Each refusal shows a long toast naming the sound type.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.drameto.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}),
                    Toast.LENGTH_LONG);

            toast.show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.drameto.app.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the track at index. It moves the playlist cursor, hands the whole
     * playlist to the service and sends a play intent carrying the index. recyclerView must
     * already exist, and when audioService is null only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            // The item is looked up through the adapter, which holds the same playlist the adapter
            // was given; a null item stops the method before the service is touched.
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.drameto.app.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind.
            // onServiceConnected then refreshes the UI; otherwise it is refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.drameto.app.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.drameto.app.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The Playlist built here is published through the manager's static current
     * playlist before the intent is sent, so the service finds it when it runs. Refresh progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.drameto.app.Audio611625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611625_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio611625/playlist_5";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Playlist currentPlaylist = playlistExpander.build();

        Audio611625_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.drameto.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611625_track_files);
        intent.putExtra("com.drameto.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611625_track_titles);
        intent.putExtra("com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611625_track_descriptions);
        intent.putExtra("com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611625_track_types);
        intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611625_playlist.json");
        intent.putExtra("com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Shows the current playlist: it creates the adapter once and then only swaps its playlist,
     * re-syncs cache state and restores the saved scroll position. It then carries out pending
     * auto-play if the service is connected; if not, the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.drameto.app.R.layout.audio_list_row_audio611625));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        syncCache();
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // A requested track is played only if the service is stopped, or paused on a
                // different playlist, so playback of this playlist is never interrupted.
                // autoPlayTrack is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!trackIsPlaying))) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if ((audioService.isPaused()) && (!trackIsPlaying)) {
                        playTrackAt(0);
                    }
                } else
                    return;
                // Reached only from the two auto-play branches, so autoPlayPending is kept when
                // neither was pending. This also clears it after an autoPlayTrack run.
                autoPlayPending = false;
            }
        }
    }

    /**
     * At most one sync runs at a time. A new request cancels the previous task, whose loop then
     * stops at its next isCancelled check.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. List position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.drameto.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadSavedRepeatMode defaults to OFF, the playlist and service fallbacks are used
     * only when no preferences object is returned. In practice the saved value decides the mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule for shuffle, with SEQUENTIAL as the saved default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string is the enum name that setRepeatMode wrote. valueOf throws
     * IllegalArgumentException for any string that is not a constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the item saved under "listIndex", or to the top when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int topIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Saves the index of the first fully visible row, plus the playlist's player state and current
     * index. When no row is fully visible, the finder returns -1 and 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    settingsEditor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        settingsEditor.putString("playerState", playlist.playerState.name());
                        settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    settingsEditor.commit();
                }
            }
        }
    }

    /**
     * "Playing" here means only that the service holds a playlist isSameAs this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below Android 6.0 (API 23) the write-settings permission is granted at install, so true is
     * returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
     * none, as on Wi-Fi-only devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Progress is shown by expanding the refresh item's action view. If the menu is not built yet,
     * progressPending asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Syncs every player control with the service. When the service is missing or holds another
     * playlist, the controls reset to an idle "no track" state. Otherwise it sets range, position,
     * times and title, restarts the progress poll if playing, and installs the seek listener. The
     * seek bar is looked up again each call because onStop drops it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(com.drameto.app.R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.drameto.app.R.string.no_track));
                stopTimeBlink();

                // The list is redrawn in the idle case too, so rows lose any playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasActiveTrack()) {
                int duration = audioService.getDuration();

                seekBar.setMax(duration);

                // The title is replaced only when nothing is shown yet or "no track" is shown, so
                // live text that the NOW_PLAYING broadcast set earlier is kept.
                if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(com.drameto.app.R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getCurrentPosition();

                String formattedTime;

                // -1 from the service means no position; the bar and label then show zero.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    formattedTime = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                    formattedTime = "0:00";
                }

                setCurrentTime(formattedTime);

                duration = audioService.getDuration();

                if (duration != -1) {
                    formattedTime = TimeFormatter.format(duration);
                } else {
                    formattedTime = "0:00";
                }

                setTotalTime(formattedTime);

                if (audioService.isPlaying()) {
                    // The poll loop continues on its own only while playing; this call restarts it
                    // after a pause, a stop or recreation.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on this playlist. The time label
                    // follows the thumb even when no seek happens.
                    if ((fromUser) && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state
    private void updateServicePlaylist(Playlist newPlaylist) {
        // The comparison is against the playlist field, which both callers set to the new playlist
        // beforehand. If the service holds a different playlist that is not the same as the new
        // one, it is left alone. Otherwise the new list gets the service's current track and
        // player state before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.resetComparison();

                if (!oldPlaylist.contentEquals(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The old index is kept only while it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by item and
                    // then by URI. Example: a track that moved from index 3 to 5 is found at 5.
                    int currentTrack = oldPlaylist.getCurrentIndex();

                    if ((currentTrack == -1) ||
                            (!AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {

                        AudioItem targetItem = audioService.getCurrentItem();

                        if (targetItem != null) {
                            currentTrack = newPlaylist.indexOf(targetItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(targetItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index the new list does not have, including -1, leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.drameto.app.Audio611625.PlaylistManager.action.SAVE", null, this, Audio611625_PlaylistManager.class);

        playlistManagerIntent.putExtra(
                "com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611625_playlist.json");

        Audio611625_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistManagerIntent);
    }

    /**
     * The label is forced visible after stopping, so blinking never ends on the hidden phase.
     */
    private void stopTimeBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's id is the list position and its group id
     * is the action, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        com.drameto.app.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.drameto.app.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the refusal in
            // startSetRingtoneService.
            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0,
                        com.drameto.app.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        com.drameto.app.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        com.drameto.app.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        com.drameto.app.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.drameto.app.R.string.Audio611625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.drameto.app.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed through to NavigationHelper as it stands.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a choice is pending,
     * the flow continues to the storage-permission step; otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;

            case 50:

                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                        applySoundWithPermission(pendingRequestCode, pendingItemId);
                    }

                    break;
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;

                    break;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop talk to the service only when it is bound.
     * Previous and next control the service only when it holds this playlist; otherwise they just
     * move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == com.drameto.app.R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so play always
                    // starts this screen's list at its current index, or at 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentTrack = 0;

                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.drameto.app.extra.TRACK_INDEX", currentTrack);
                    serviceIntent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.drameto.app.R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (viewId == com.drameto.app.R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (viewId == com.drameto.app.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Without a matching service, previous and next only move the highlighted
                    // track; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.drameto.app.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.drameto.app.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.drameto.app.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.drameto.app.R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes. The current mode comes from
                // getShuffleMode, so in effect the saved preference decides.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.drameto.app.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.drameto.app.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.drameto.app.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.drameto.app.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.drameto.app.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.drameto.app.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Carries out the context-menu actions. The item id is the list position and the group id
     * selects the action, as set in populateContextMenu. Unknown groups go to the base class, and
     * handled groups return true even when their guards skip the action.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int positionInList = menuItem.getItemId();

        if (positionInList == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            // Group 6 stores the item and opens the progress dialog. onPrepareDialog for id 3 then
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(positionInList);
                    if (item != null) {
                        trackInfoItem = item;

                        showDialog(3);
                    }
                }

                break;
            case 1:
                // Ringtone, notification and alarm share one path: write-settings permission
                // first, then storage permission, then startSetRingtoneService.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, positionInList);
                    } else {
                        requestWriteSettingsPermission(1, positionInList);
                    }
                }

                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, positionInList);
                    } else {
                        requestWriteSettingsPermission(2, positionInList);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, positionInList);
                    } else {
                        requestWriteSettingsPermission(3, positionInList);
                    }
                }

                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(positionInList);

                        if (item != null) {
                            // Share text comes from getNowPlayingText. Since that text passes
                            // through a format string, the empty-text fallback below applies only
                            // if the format itself yields "".
                            String nowPlayingText = getNowPlayingText(item);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(com.drameto.app.R.string.listening_to,
                                        new Object[]{ThemeColors.getLabel(this, defaultColor)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, com.drameto.app.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.drameto.app.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Group 19 deletes the item's cached file, either directly or by an intent to the
            // cache service when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(positionInList);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.drameto.app.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.drameto.app.extra.FROM_URI", item.uri);

                            startService(cacheIntent);
                        }
                    }
                }

                break;
            // Group 13 cancels a download, but only through a bound cache service; with no binding
            // nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(positionInList);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;
            // Group 11 downloads a cacheable, non-live item and then plays it. A PendingIntent for
            // the play action, carrying track index, playlist id, manager prefix, title and a
            // reload intent, is given to the cache service to fire when the download ends.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(positionInList);

                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from UniqueIds.next().
                        // PendingIntents with equal intents and the same request code would
                        // otherwise be matched to one existing PendingIntent, mixing up downloads.
                        int requestCode = UniqueIds.next();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;

                        Intent intent = new Intent("com.drameto.app.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.drameto.app.extra.TRACK_INDEX", positionInList);
                        intent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.drameto.app.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.drameto.app.extra.PLAYLIST_MANAGER_PREFIX", Audio611625_PlaylistManager.getActionPrefix());

                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            intent.putExtra("com.drameto.app.extra.TITLE", itemTitle);
                        }

                        Intent reloadIntent = Audio611625_PlaylistManager.createLoadIntent(this, "Audio611625_playlist.json");
                        intent.putExtra("com.drameto.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), reloadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent(
                                        "com.drameto.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.drameto.app.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.drameto.app.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.drameto.app.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(startIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.drameto.app.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Group 12 downloads without playing. The bound path calls the service and leaves the
            // switch through the inner break, so startService is skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(positionInList);

                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        Intent cacheIntent;

                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.drameto.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.drameto.app.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.drameto.app.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(item.uri);

                            break;
                        }

                        startService(cacheIntent);
                    }
                }

                break;
            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15:
                playTrackAt(positionInList);

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            // Group 16 pauses only when the service holds this playlist and the row is its current
            // track; startPlaying is just the guard for that.
            case 16:
                if (audioService != null) {
                    boolean startPlaying = false;

                    if (playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (isPlaying) {
                            startPlaying = playlist.isCurrentIndex(positionInList);
                        }
                    }

                    if (startPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                }

                break;
            // Group 17 stops under the same rule as pause.
            case 17:
                if (audioService != null) {
                    boolean startStopping = false;

                    if (playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (isPlaying) {
                            startStopping = playlist.isCurrentIndex(positionInList);
                        }
                    }

                    if (startStopping) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                }

                break;
            // Group 18 restarts a track. For the current track of the playing list it seeks to 0;
            // for any row it resets the cache service's stored progress when that service is
            // bound. The list is then redrawn so the rows show the reset.
            case 18:
                if (audioService != null) {
                    boolean updateList = false;

                    if (playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (isPlaying) {
                            updateList = playlist.isCurrentIndex(positionInList);
                        }

                        if (updateList) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String fileName = playlist.getFileName(positionInList);

                                audioCacheService.setItemProgress(fileName, 0);
                            }

                            updateList = true;
                        } else if (audioCacheService != null) {
                            String fileName = playlist.getFileName(positionInList);

                            audioCacheService.setItemProgress(fileName, 0);

                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: inflate the music controls, wire the buttons, create
     * the list, restore saved state, decide on auto-play, obtain the playlist, then volume stream,
     * ad, display rotation and colors. The buttons must exist before listeners attach, which is
     * why the view stub is inflated first.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio611625_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(com.drameto.app.R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(com.drameto.app.R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own ids, so the buttons inside can be found
            // by their ids right after inflation.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();

            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.drameto.app.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.drameto.app.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(com.drameto.app.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.drameto.app.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.drameto.app.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.drameto.app.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check here and in later methods, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(com.drameto.app.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeColors.getDefaultColor(this);
        }

        boolean autoPlay = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isStartedFromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh start that did not come from the notification. A
        // recreated activity has saved state and so never restarts playback.
        autoPlay = (savedInstanceState == null) && (!isStartedFromNotification);

        autoPlayPending = autoPlay;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and the
        // result arrives by broadcast. A fixed playlist is built at once from the four resource
        // arrays and shown immediately.
        if (!Audio611625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio611625_track_types, R.array.Audio611625_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;

                // The max age is 0 when track info is showing or pending, otherwise 86,400,000 ms
                // (24 hours).
                if ((showingTrackInfo) || (trackInfoItem != null)) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio611625/playlist_5";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio611625_track_files, R.array.Audio611625_track_titles, R.array.Audio611625_track_descriptions, R.array.Audio611625_track_types);

                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, its broadcast will deliver the playlist. Only a
            // fresh start recomputes the expandable flags, since saved state already restored
            // them, and an expansion in progress shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio611625_track_types, R.array.Audio611625_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio611625_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.drameto.app.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, inflated once per creation and filled in onPrepareDialog.
     * Dialog 3 is an indeterminate progress dialog; cancelling it also cancels the running fetch
     * and removes the dialog so it is built fresh next time.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog1 = new ProgressDialog(this);
                progressDialog1.setMessage(getString(com.drameto.app.R.string.getting_track_info));
                progressDialog1.setIndeterminate(true);
                progressDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog1;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar or removed, depending on showShareAction. The refresh item
     * is kept only for expandable playlists, and any progress requested before the menu existed is
     * shown now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(com.drameto.app.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.drameto.app.R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.drameto.app.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.drameto.app.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.drameto.app.R.id.refresh);

            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(com.drameto.app.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback cannot open a dialog on a destroyed activity.
     * Unbinding is not done here because onStop already did it.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. handled stays false for items not listed and for the shuffle
     * items, which are then also passed to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case com.drameto.app.R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;
            case com.drameto.app.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            case com.drameto.app.R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it once the new list arrives.
                saveListPosition();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            case com.drameto.app.R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise handled stays false and
                // the base class sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case com.drameto.app.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case com.drameto.app.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case com.drameto.app.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case com.drameto.app.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            case com.drameto.app.R.id.share:
                String nowPlayingText = "";

                // With an active track, the share text uses the service's now-playing text,
                // skipped when it is the "no track" string, and appends the URI for remote items.
                // Otherwise it uses the playlist's current item, and as a last resort the default
                // label.
                if ((audioService != null) && (audioService.hasActiveTrack())) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(com.drameto.app.R.string.no_track)))) {
                        nowPlayingText = getString(com.drameto.app.R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        if (item.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }

                            nowPlayingText = nowPlayingText + item.uri;
                        }
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.drameto.app.R.string.listening_to,
                            new Object[]{ThemeColors.getLabel(this, defaultColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);

                handled = true;

                break;
        }

        return ((handled) || (super.onOptionsItemSelected(menuItem)));
    }

    public void onPause() {
        super.onPause();

        // The position is saved on every pause, so returning to the screen reopens the list near
        // the same row.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For dialog 2 it fills the title and
     * shows each section (artist, album, year, stream metadata, description) only when its text is
     * non-empty. For dialog 3 it starts the fetch that will later call showTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(com.drameto.app.R.id.title_text);

                    // An empty or missing title shows the track_has_no_title string instead.
                    String trackTitle = "";

                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(com.drameto.app.R.string.track_has_no_title);
                        }

                        textView.setText(trackTitle);
                    }

                    View categoryView = trackInfoView.findViewById(com.drameto.app.R.id.artist_heading);

                    View lineView = trackInfoView.findViewById(com.drameto.app.R.id.artist_line);
                    TextView infoView = (TextView) trackInfoView.findViewById(com.drameto.app.R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    categoryView = trackInfoView.findViewById(com.drameto.app.R.id.album_heading);

                    lineView = trackInfoView.findViewById(com.drameto.app.R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(com.drameto.app.R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    categoryView = trackInfoView.findViewById(com.drameto.app.R.id.year_heading);

                    lineView = trackInfoView.findViewById(com.drameto.app.R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(com.drameto.app.R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    categoryView = trackInfoView.findViewById(com.drameto.app.R.id.shoutcast_heading);

                    lineView = trackInfoView.findViewById(com.drameto.app.R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(com.drameto.app.R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    categoryView = trackInfoView.findViewById(com.drameto.app.R.id.description_heading);

                    lineView = trackInfoView.findViewById(com.drameto.app.R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(com.drameto.app.R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.drameto.app.R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would have no content height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (categoryView != null) {
                            categoryView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:

                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;

                    // A live stream is fetched with ItemFetcher only when its URI passes
                    // isChangedSinceLast; otherwise the dialog shows the item with no metadata.
                    if (item.type.isLiveStream()) {
                        if (isChangedSinceLast(item.uri)) {
                            trackInfoItem = item;

                            Audio611625TrackLoadCallback fetchCallback = new Audio611625TrackLoadCallback(this, item);

                            ItemFetcher fetcher = new ItemFetcher(fetchCallback);
                            trackInfoTask = fetcher;

                            fetcher.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, FetchResult.none());
                        }
                    } else {
                        trackInfoItem = item;

                        Audio611625TrackInfoReadyCallback infoCallback = new Audio611625TrackInfoReadyCallback(this, item);

                        // Asset tracks are read from the APK's asset folder through a file
                        // descriptor; other tracks go to StreamTrackInfoTask with their URI.
                        if (item.isAsset()) {
                            LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(infoCallback);

                            trackInfoTask = localTrackInfoTask;
                            try {
                                String trackFileName = item.uri;

                                // The playlist folder is prefixed when present. Example: folder
                                // "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    trackFileName = folder + "/" + trackFileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(trackFileName);

                                localTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exception) {
                                exception.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio611625TrackInfoApplyTask(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(infoCallback);

                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio611625TrackInfoFailureTask(this));
                }

                break;
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the current modes. Any shuffle
     * mode other than SEQUENTIAL counts as on, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.drameto.app.R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleMenuId = com.drameto.app.R.id.shuffle_mode_off;

                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = com.drameto.app.R.id.shuffle_mode_on;
                }

                MenuItem selected = subMenu.findItem(shuffleMenuId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.drameto.app.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = com.drameto.app.R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = com.drameto.app.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = com.drameto.app.R.id.repeat_mode_all;
                        break;
                }

                MenuItem selected = subMenu.findItem(repeatMenuId);

                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from applySoundWithPermission and reuse the stored list position.
     * The pending choice is cleared afterwards for every code, whether granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Returning to an expandable playlist re-expands it when the manager reports EXPANDED, or
     * reloads the saved file with a 24-hour age when it reports SAVED.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio611625_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track-info scroll offset is taken from the
     * live dialog only while it is showing; otherwise the last stored offset is saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View schrollView = trackInfoView.findViewById(com.drameto.app.R.id.scrollview);

            if (schrollView != null) {
                trackInfoScrollY = schrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind is already done or requested,
     * and binds the cache service. Each receiver is registered only when its field is null, and
     * onStop unregisters and nulls them, so registrations stay one per start. The UI is then
     * refreshed from whatever the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent intent = new Intent(
                        "com.drameto.app.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);

                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.drameto.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.drameto.app.broadcast.STATE_CHANGED");

            filter.addAction("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drameto.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.drameto.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.drameto.app.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.drameto.app.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.drameto.app.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drameto.app.Audio611625.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers. The cached
     * title view and seek bar are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio611625_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Unbinding is done whenever a bind was requested, even if onServiceConnected never
        // arrived, and both flags are reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A color of -1 means no swatch color, so the controls' background stays as it is. The text
     * color is always passed on, and there -1 again means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(com.drameto.app.R.layout.audio_main);
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the field, keeps
     * the saved shuffle and repeat modes, and is handed to the service when the service was on the
     * old one. A failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one that is the same as the old list.
                boolean trackWasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio611625_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The saved modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load, the playlist is saved again right away, since the modes above
                    // may have changed it.
                    savePlaylist();

                    if (trackWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // As in onServiceConnected, a paused service on this playlist resumes the time
                    // blink.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is rebuilt from resources, which also saves
                // it.
                expandPlaylist();
            } else if ("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean trackWasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio611625_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the loaded case, no save is requested here, because the expand intent
                    // already asked for saving after expanding.
                    if (trackWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }


                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.drameto.app.Audio611625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.drameto.app.Audio611625.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra is an enum name; valueOf throws IllegalArgumentException
                    // for any other string. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();

                            break;
                        default:
                            break;
                    }


                }

            }
        }
    }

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
     * Mirrors playback broadcasts into the controls. Broadcasts are ignored whenever the service's
     * playlist is not this one, so another screen's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            AudioService.PlayerState state;


            if ("com.drameto.app.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlayerState constant, because valueOf throws for
                // anything else, including null.
                String playerState = intent.getStringExtra("com.drameto.app.extra.STATE");

                intent.getIntExtra("com.drameto.app.extra.PLAYER_TYPE", 0);

                state = AudioService.PlayerState.valueOf(playerState);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position,
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and shows play. The title is blanked unless it
                    // already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(com.drameto.app.R.id.seekbar));
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null) && (!statusText.equals(getString(com.drameto.app.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Playing runs the full UI sync, which also restarts the one-second progress
                    // poll.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                }


                // The list is redrawn after every state change so rows show the right playing
                // marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drameto.app.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar reference is null, between
                // onStop and the next updatePlayerUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.drameto.app.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.drameto.app.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track". Non-empty text arriving while the service is
                // stopped and something other than "no track" is shown becomes "", so a stopped
                // player shows a blank title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(com.drameto.app.R.string.no_track);
                } else if ((statusText != null)
                        && (audioService != null)
                        && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                    if ((!statusText
                            .equals(getString(com.drameto.app.R.string.no_track)))) {
                        nowPlayingText = "";
                    }

                setTrackTitle(nowPlayingText);
            } else if (!"com.drameto.app.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.drameto.app.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.drameto.app.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * with the player's state. It returns whether any record changed, so onPostExecute redraws the
     * list only when needed. It reads the activity's fields directly and stops early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio611625 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            int trackCount = 0;
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean allowCache = CachePreferences.isCacheEnabled();
                boolean allowQueue = CachePreferences.isAutoDownloadEnabled();
                AudioItem item;
                CacheItem cacheItem;
                // With the playback service connected, a full pass runs that also updates play
                // states. Without it, only the file checks below run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item, and isItemCurrent is false for every track in that case, since
                    // isCurrentPlaylist is also checked.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = playlist.size();

                    for (int track = 0; (track < trackCount) && (!isCancelled()); track++) {
                        item = playlist.getItem(track);

                        if (item != null) {
                            String fileName = item.uri;

                            boolean isItemCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(fileName)) {
                                cacheItem = activity.audioCacheService.getItem(fileName);

                                // A record marked as cached loses the flag when its file is gone.
                                // It also loses the flag when caching is disabled, since
                                // fileExists then stays false.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if ((allowCache) && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if ((allowCache) && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when auto-download is
                                // enabled and the item is cacheable and not live.
                                if ((allowQueue) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(fileName);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrentPlaylist) || (!isItemCurrent)) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on the source, and PAUSED while paused.
                            if ((isCurrentPlaylist) && (isItemCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    trackCount = playlist.size();

                    for (int track = 0; (track < trackCount) && (!isCancelled()); track++) {
                        item = playlist.getItem(track);

                        if (item != null) {
                            String fileName = item.uri;

                            if (activity.audioCacheService.isTracked(fileName)) {
                                cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if ((allowCache) && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                    } else {
                                        // The continue statements skip the changed flag for
                                        // records that needed no update.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if ((allowCache) && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        protected final void onPostExecute(Object result) {
            Boolean tracksChanged = (Boolean) result;

            if ((!isCancelled()) && (tracksChanged.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
