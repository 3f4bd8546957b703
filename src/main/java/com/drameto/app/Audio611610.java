/*
 * Shows a playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio611610_PlaylistManager to load or expand it;
 * the result comes back as a local broadcast that PlaylistManagerReceiver handles. onStart binds
 * both services and registers the receivers, and onStop undoes this. The two ServiceConnection
 * callbacks reconcile the activity's playlist with the service's and run any pending auto-play.
 * Player broadcasts update the seek bar, title and buttons, while CacheSyncTask reconciles cache
 * records off the main thread and the context menu offers track info, sharing, downloads and
 * setting a track as a system sound.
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
 * Serves as the click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu callback. List rows and controls therefore all route back into playTrack,
 * onClick and onContextItemSelected here.
 */
public class Audio611610 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. It stays non-null
     * after onServiceDisconnected, so callers test it for null rather than relying on
     * serviceConnected.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance out of the binder the service returned, so the activity
            // calls AudioService methods directly on the main thread instead of going through IPC.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // Runs before the playlist reconciliation below, so the seek bar and title first show
            // what the service is already doing. A later playTrack call refreshes them again if
            // auto-play starts a track.
            refreshPlaybackUi();
            // A service paused on this playlist makes the current-time label blink, as
            // AudioServiceReceiver does on a Paused broadcast, since that broadcast may have gone
            // out while the activity was unbound.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            // There are three cases. If the service has no tracks, it takes ours. If it holds the
            // same playlist by identity, the activity adopts the service's instance so both share
            // one current index and shuffle order. If it holds another playlist, that playlist is
            // left alone. Resetting startPosition and auto-resume stops the service from resuming
            // an old offset when it is handed this playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter must be repointed at the adopted instance, or the list would
                    // keep drawing the activity's old copy with a stale current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit AutoPlayTrack index from the launch intent wins over the plain
                // auto-play flag. Both are cleared after use so a later reconnection does not
                // start the track again. Example: launched with AutoPlayTrack 3, this plays index
                // 3 and then sets autoPlayTrack to -1 and autoPlayOnStart to false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The icons come from the saved modes through getDefaultShuffle and getDefaultRepeat,
            // which may differ from the modes the service holds.
            updateShuffleIcon(getDefaultShuffle());
            updateRepeatIcon(getDefaultRepeat());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. onStart reads it together with serviceBinding to decide
            // whether to bind again.
            serviceConnected = false;
        }
    };
    /**
     * Once bound, the cache service is pointed at the shared cache file and merges in this
     * activity's own cache file. Then a CacheSyncTask starts, and it does work only while
     * audioCacheService is non-null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio611610_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistSource = null;
        }
    };
    /**
     * Playlist index to play once the service and playlist are both ready; -1 means none. It is
     * read from the AutoPlayTrack extra in onCreate and consumed by whichever of
     * onServiceConnected or refreshList runs first with both present.
     */
    private int autoPlayTrack;
    /**
     * Drives the blinking of the current-time label while paused. It is started on Paused and
     * stopped through stopBlinking.
     */
    private BlinkController blinkTimer;
    /**
     * Visibility to apply on the next blink tick. It flips after each tick so the label
     * alternates.
     */
    private boolean blinkVisible;
    private TextView currentTimeView;
    private PlayerType playerType;
    private ImageButton playButton;
    /**
     * The playlist shown in the list. It is replaced by the service's instance when both are the
     * same playlist, and by each playlist the manager loads or expands.
     */
    private Playlist playlist;
    private PendingRequest playlistSource;
    private ImageButton pauseButton;
    private TextView titleView;
    private Toast toast;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means no color has been chosen yet. onCreate replaces it with
     * ThemeColors.getDefaultColor, and the value feeds the fallback share label.
     */
    int themeColor = -1;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open. It is saved across recreation, so
     * onPrepareDialog refills the dialog from the trackInfo fields below instead of fetching
     * again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3); non-null means a
     * fetch is pending. It is parcelled into saved state so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    private int swatchColor;
    private int primaryColor;
    private int accentColor;
    /**
     * A live-stream URI that differsFromLastBadHtml compares against. When the pending item's URI
     * equals it, onPrepareDialog skips the fetch and shows the info with an empty result. It is
     * kept in instance state.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists.
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether to
     * overwrite the title.
     */
    private String statusText;
    /**
     * Set when the refresh progress must start before the options menu exists. onCreateOptionsMenu
     * starts the progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceConnected;
    /**
     * True from a bindService call until onStop. Together with serviceConnected it prevents a
     * second bind while the first is pending, and it tells onStop that unbindService is needed.
     */
    private boolean serviceBinding;
    /**
     * Whether the playlist comes through the manager's load and expand path, decided from the
     * track type and file resources. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It makes track 0 start
     * once the service and playlist are ready, unless AutoPlayTrack is set.
     */
    private boolean autoPlayOnStart;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, which is the
     * main thread. showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler;
    /**
     * Together with pendingSoundType, remembers which set-as-sound request is waiting on a
     * permission step (1 ringtone, 2 notification, 3 alarm) and for which playlist position. Both
     * return to -1 when the request finishes or is refused.
     */
    private int pendingRequestCode;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and their handlers; all start true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean optionsShareEnabled;
    /**
     * Self-rescheduling seek bar updater, built in the constructor.
     */
    private Runnable progressUpdater;
    private boolean retainingInstance;
    private int pendingSoundType;
    private static boolean firstLaunch = true;
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Fields get their defaults here. primaryColor and accentColor hold a fixed color until
     * applyThemeColors replaces them, and the -1 values mean that nothing is pending.
     */
    public Audio611610() {
        toast = null;
        primaryColor = -536870913;
        accentColor = -536870913;
        serviceConnected = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        optionsShareEnabled = true;
        pendingRequestCode = -1;
        pendingSoundType = -1;
        playerType = PlayerType.STREAM;
        autoPlayTrack = -1;
        displayRotation = -1;
        handler = new Handler();
        // Toggles the current time label while playback is paused
        blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // blinkVisible starts false, so the first tick hides the label, the next shows
                    // it, and so on. stopBlinking forces the label visible afterwards.
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = (!blinkVisible);
                }
            }
        });
        blinkVisible = false;
        // Sets the seek bar and current-time label from the service's position. It reposts itself
        // one second later on the seek bar's queue only while the service reports playing, so the
        // loop ends by itself on pause or stop and refreshPlaybackUi restarts it. It does nothing
        // without a service or seek bar.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means the service has none, so the label shows 0:00
                        // instead of formatting -1.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one track: the title, then the non-empty artist, album and year in
     * parentheses, then the URI if the item is remote. Example: title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)", and a remote item adds a space and its URI. Without a
     * title the bare URI is used, and without an item or URI the text is empty. The result always
     * passes through the listening_to format string.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    String separator = " ";
                    if (title.length() <= 0)
                        separator = "";
                    title = title + separator + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a sound; callers have already secured write-settings access.
     * requestCode selects ringtone 1, notification 2 or alarm 3, and position is the playlist
     * index. If storage permission is already held the sound is set at once. Otherwise the request
     * is parked in the pending fields so onRequestPermissionsResult, or the rationale dialog's OK
     * button, can finish it.
     */
    private void requestSoundPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The dialog passes this one listener to both buttons, so which tells them
                        // apart. OK asks the system for the permission using the parked code, and
                        // any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio611610.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog appears directly. Its answer
                // arrives in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held. Codes 1 to 3 map to RingtoneManager types, and any
            // other code does nothing before the pending values are cleared.
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON and accept it only if it
     * is no older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.drameto.app.Audio611610.PlaylistManager.action.LOAD", null, this, Audio611610_PlaylistManager.class);
        loadIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611610_playlist.json");
        loadIntent.putExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Result path of a track info fetch. The task and pending item are cleared first, so the
     * progress dialog's cancel handler and onSaveInstanceState no longer see a fetch in progress.
     * The dialog work is then posted to the handler so it runs on the main thread whatever thread
     * delivers the result.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // FetchResult.none() is the empty result used when no fetch ran, and it is
                    // compared by reference. For a real result, the title gets the current song on
                    // its own line after a blank line. The stats block lists online state, current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if ((result != null) && (result != FetchResult.none())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = (item.title + lineSeparator + lineSeparator + result.getSongTitle());
                        else
                            trackInfoTitle = item.title;
                        String status;
                        if (result.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo = status + lineSeparator;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    // Only the title, stats and description are filled on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Removing dialog 3 and then showing dialog 2 swaps the progress dialog for
                    // the info dialog. Because showingTrackInfo is now true, onPrepareDialog fills
                    // dialog 2 from the fields set above.
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
    }

    /**
     * With shuffle on, the icon is tinted with primaryColor. Sequential, or any other mode,
     * restores the shuffle drawable and tints it with accentColor. Nothing happens before the
     * controls are inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, then saves it under
     * PLAYLIST_MODE for getSavedShuffle. The activity's playlist is shuffled first, and the
     * service's is shuffled only if its order now differs. When both fields point at one instance
     * it is therefore not shuffled twice, and when they are separate the service's copy still gets
     * a new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF, and any other mode, uses the plain repeat drawable tinted with accentColor. ONE_TRACK
     * switches to the repeat-one drawable and ALL_TRACKS keeps the plain one, both tinted with
     * primaryColor so an active mode stands out.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Unlike shuffle, the service takes the mode through setRepeatMode rather than through a field
     * on its playlist. The mode is also set on the activity's playlist and saved under REPEAT_MODE
     * for getSavedRepeat. A null or empty message shows no toast, which is how the options menu
     * calls this.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so it must switch on the button id.
     * Dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this activity's
     * playlist. In every other case the play button shows, so a different playlist playing in the
     * service still leaves a play button on this screen. The button views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null URI, so a live stream without a URI is treated like the last bad
     * one and gets no fetch.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound where write-settings access is missing: opens the system
     * screen for this package with request code 50. The parked request code and position survive
     * the trip, and onActivityResult resumes with requestSoundPermission once access is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.drameto.app"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Reuses one Toast so a new message replaces the text of a visible one instead of queueing
     * behind it. Null or empty messages are ignored.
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
     * Sets primaryColor and accentColor and tints the player controls. A color of -1 means take
     * the toolbar theme's text color; if that theme attribute is missing, primaryColor keeps its
     * previous value. The accent is the theme's secondary text color derived with primaryColor, or
     * primaryColor itself when there is no toolbar theme. Play, pause, previous, next, the title
     * and both times get the primary color, and the shuffle and repeat indicators get the accent.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themedColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarTheme));
                color = themedColor;
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.obtainTheme(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(primaryColor);
    }

    /**
     * Validates, then hands the work to SetRingtoneService. External storage must be mounted, the
     * playlist and position must yield an item, live streams are refused, and a ringtone needs a
     * device with a phone radio. Each failure shows a long toast naming the sound type. The
     * service receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if ((!isCellularNetwork()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.drameto.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily and caches it; onStop does not clear this one.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays one playlist position. The item is looked up through the adapter, so nothing happens
     * before refreshList has installed the adapter or while no service is bound. The service gets
     * this playlist and a play intent carrying the track index. Clearing titleView makes
     * refreshPlaybackUi fetch the view again and rewrite the title with the service's now-playing
     * text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.drameto.app.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;
            // audioService can still be set after onServiceDisconnected. In that case the activity
            // binds again with the same intent and leaves the UI refresh to onServiceConnected.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. TYPE_NOTIFICATION drops out of the switch to the
     * last return, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
        }
        return getString(R.string.notification_sound);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into saved
     * state and onCreate restores it.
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

    /**
     * Rebuilds the playlist from resources inside the manager service. An empty playlist with the
     * id, default modes and owner class is handed over through the manager's static
     * setLoadedPlaylist. The intent names the resource arrays for files, titles, descriptions and
     * types, and SAVE_AFTER_EXPANDING makes the manager write the JSON itself. The refresh
     * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.drameto.app.Audio611610.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611610_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio611610/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffle();
        builder.repeatMode = getDefaultRepeat();
        builder.ownerClassName = getClass().getName();
        Audio611610_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611610_track_files);
        expandIntent.putExtra("com.drameto.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611610_track_titles);
        expandIntent.putExtra("com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611610_track_descriptions);
        expandIntent.putExtra("com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611610_track_types);
        expandIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611610_playlist.json");
        expandIntent.putExtra("com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: creates the adapter the first time and otherwise swaps the
     * playlist into it, then starts a cache sync and restores the scroll position. Pending
     * auto-play runs only when the service is stopped, or paused on another playlist, so an
     * activity recreated over a track of this playlist does not restart it. It returns early when
     * neither AutoPlayTrack nor autoPlayOnStart is pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611610));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Keeps one CacheSyncTask at a time: the previous one is cancelled before a new one starts.
     * The task reads the activity's fields directly through its activity reference.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shuffle and repeat modes live in this fixed-name preferences file, while the list position
     * uses the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drameto.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeat returns OFF when nothing is stored. The playlist, service and OFF fallbacks
     * here are therefore reached only when getPrefs returns null, so the saved value, or OFF,
     * decides.
     */
    private Playlist.RepeatMode getDefaultRepeat() {
        Playlist.RepeatMode repeatMode = getSavedRepeat();
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Follows the same pattern as getDefaultRepeat: the saved mode, which defaults to SEQUENTIAL,
     * takes precedence over the playlist's and the service's.
     */
    private Playlist.ShuffleMode getDefaultShuffle() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffle();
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
     * The stored string is the enum name that setRepeatMode wrote; Enum.valueOf throws
     * IllegalArgumentException for any other text.
     */
    private Playlist.RepeatMode getSavedRepeat() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffle() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index written by saveListPosition, or to 0 when none is stored. refreshList
     * calls this after the adapter is set.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 (for example on an empty list). It also stores the playlist's player state and
     * current index. This runs on pause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as the
     * activity's. It gates UI updates, seeking, previous/next delegation and everything
     * AudioServiceReceiver does.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if ((audioService != null) && (playlist != null)) {
            playingThis = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingThis;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as present.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks the phone type rather than any network. It returns false only when a TelephonyManager
     * exists and reports PHONE_TYPE_NONE, and true otherwise, including when the service is
     * missing. The result hides and blocks the ringtone option on devices without a phone radio.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }
        return true;
    }

    /**
     * Compares with the string value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, it sets startProgressWhenReady so onCreateOptionsMenu shows the indicator once the item
     * exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service; the seek bar is looked up on
     * every call because onStop clears it. When the service is on this playlist, the bar is
     * enabled and, if a track is active, takes the duration as max and the current position. The
     * title is replaced only when no title view is cached or the shown text is empty or no_track.
     * Otherwise everything resets to 0:00 and no_track, blinking stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown and is shown as
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    time = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    // Restarts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist's playback; the label follows
                // the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setLoadedPlaylist before asking
     * it to write the JSON file, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.drameto.app.Audio611610.PlaylistManager.action.SAVE", null, this, Audio611610_PlaylistManager.class);
        saveIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", "Audio611610_playlist.json");
        Audio611610_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Acts only once the label has been looked up, and leaves the label visible so a stop
     * mid-blink does not hide the time.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position.
     * onContextItemSelected switches on the group and uses the item id as the playlist index.
     * Track info is offered only when the row has an item, and the ringtone entry only when
     * ringtones are enabled and the device has a phone radio.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (isCellularNetwork())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611610_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static NavigationHelper whether a parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
     * Access is checked directly rather than through resultCode. If it is granted and a request is
     * parked, the storage permission step follows; otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * the playlist's current index, or 0 without a playlist; pause and stop send the matching
     * service actions. Previous and next go to the service only when it is on this playlist;
     * otherwise they just move the playlist's cursor and redraw the list without starting
     * playback. Play, pause and stop do nothing while no service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.drameto.app.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the saved one and shows a toast naming
                // the new state.
                if (getDefaultShuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                switch (repeatMode) {
                    default:
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist position. Groups 1 to 3 first
     * get write-settings access, then storage permission, before setting a ringtone, notification
     * or alarm sound. Group 4 shares the track text, 6 opens the track info progress dialog, 11
     * downloads then plays, 12 only downloads, 13 cancels a download, 14 and 15 play, 16 and 17
     * pause or stop, 18 resets saved progress and 19 deletes the cached file. Each listed group
     * returns true; other groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean changed = false;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuItem);
                case 1:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, itemId);
                        } else {
                            requestSoundPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemId);
                        } else {
                            requestSoundPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemId);
                        } else {
                            requestSoundPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = buildTrackText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeColors.getLabel(this, this.themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Resetting the track the service is on also seeks playback to 0; for any other
                // track only the cache service's stored progress is cleared. The list redraws only
                // when something changed, and nothing happens without a bound player service.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getFileName(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getFileName(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch
                            // for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play, for cacheable items that are not live streams. The play
                // intent carries the track index, playlist id, the manager's action prefix, the
                // title, and a second PendingIntent that reloads the saved playlist. The play
                // intent is wrapped in a PendingIntent and passed with the download request.
                // UniqueIds.next gives each PendingIntent its own request code, because
                // PendingIntents that differ only in extras count as the same one. Without a bound
                // cache service the download goes by intent with AUTOPLAY true.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if ((selectedItem == null) || (!selectedItem.isCacheable()) || (selectedItem.type.isLiveStream())) {
                            break;
                        }
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.drameto.app.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.drameto.app.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.drameto.app.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.drameto.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio611610_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.drameto.app.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio611610_PlaylistManager.createLoadIntent(this, "Audio611610_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent
                                .getService(this, UniqueIds.next(), loadIntent, 0);
                        playIntent.putExtra("com.drameto.app.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.drameto.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.drameto.app.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.drameto.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.drameto.app.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only. It goes through the bound cache service when there is one,
                // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if ((selectedItem == null) || (!selectedItem.isCacheable()) || (selectedItem.type.isLiveStream())) {
                            break;
                        }
                        Intent downloadIntent = null;
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.drameto.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.drameto.app.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.drameto.app.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                        if (downloadIntent != null) {
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the service's
                // playlist, and they reset startPosition and auto-resume first.
                case 16:
                    if ((audioService != null) && (playlist != null))
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null))
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or by a DELETE intent
                    // when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.drameto.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.drameto.app.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen, restores saved state, then decides where the playlist comes from. An
     * expandable playlist is loaded from the manager's saved JSON, up to a day old (86,400,000
     * ms), and arrives later by broadcast. A plain one is built at once from the resource arrays
     * and shown by refreshList. If the manager is already loading, no second load starts, and the
     * refresh indicator is restored only when it is expanding. The services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio611610_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks in many places, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeColors.getDefaultColor(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes, including the exact
            // spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            boolean hasPendingItem = false;
            if (pendingItem != null) {
                hasPendingItem = true;
            }
            gettingTrackInfo = hasPendingItem;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch that did not come from a notification, so a
        // recreation or a notification tap leaves whatever the service is doing.
        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
        if (!Audio611610_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio611610_track_types, R.array.Audio611610_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                // While the info dialog is open or its fetch is pending, the saved playlist is
                // requested with a maximum age of 0 ms.
                if ((showingTrackInfo) || (gettingTrackInfo)) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio611610/playlist_0";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio611610_track_files, R.array.Audio611610_track_titles,
                        R.array.Audio611610_track_descriptions, R.array.Audio611610_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultShuffle();
                resourceBuilder.repeatMode = getDefaultRepeat();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A recreated activity already restored playlistExpandable from saved state, so it is
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio611610_track_types, R.array.Audio611610_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio611610_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog; its view is inflated here once
     * and kept in trackInfoView for onPrepareDialog, and its OK and cancel handlers clear
     * showingTrackInfo so it is not reshown after recreation. Id 3 falls through to an
     * indeterminate progress dialog. Cancelling that dialog cancels the running fetch and removes
     * the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingItem = null;
                    removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Shows share as an always-visible icon when it is enabled. The refresh item is kept and
     * remembered only when needRefreshAction is set, and any progress start that showRefreshAction
     * deferred is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch so its callback does not show dialogs on a destroyed activity;
     * the services were already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text prefers what the service is playing, with a remote item's URI appended. Without
     * an active track it is built from the playlist's current item, and when everything is empty
     * it falls back to listening_to with the theme label. Refresh saves the list position before
     * expanding so refreshList can restore it. The repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default:
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.hasActiveTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildTrackText(currentItem);
                }
                String shareText = text;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return (handled) || (super.onOptionsItemSelected(menuItem));
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground, so refreshList can
     * restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For id 2, each section (artist, album,
     * year, statistics, description) shows its heading, divider and text only when its field is
     * non-empty. The description's scroll offset is applied in a posted runnable so it runs after
     * layout. For id 3 it starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo)
                return;
            if (this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                if ((title == null) || (title.length() <= 0)) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(trackInfoArtist);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(trackInfoAlbum);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(trackInfoYear);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(trackInfoShoutcast);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
        } else {
            if (id != 3) {
                return;
            }
            // The dialog changes are posted rather than done inline because this runs while the
            // dialog is being shown. A missing item ends with a toast.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio611610.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else if (pendingItem.type.isLiveStream()) {
                // Live streams are fetched with ItemFetcher unless the URI matches lastBadHtml. In
                // that case the info dialog opens at once with the empty result.
                if (differsFromLastBadHtml(pendingItem.uri)) {
                    final AudioItem item = pendingItem;
                    ItemFetcher fetcher = new ItemFetcher(new Audio611610TrackLoadCallback(this, item));
                    trackInfoTask = fetcher;
                    fetcher.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(pendingItem, FetchResult.none());
                }
            } else {
                final AudioItem item = pendingItem;
                Audio611610TrackInfoReadyCallback infoCallback = new Audio611610TrackInfoReadyCallback(this, item);
                TrackInfoTask task;
                // Bundled assets are read through an AssetFileDescriptor, with the playlist's
                // folder prefixed when it has one. For example, folder "music" and URI "a.mp3"
                // open "music/a.mp3". Other items are fetched by URI with StreamTrackInfoTask.
                if (item.isAsset()) {
                    task = new LocalTrackInfoTask(infoCallback);
                    trackInfoTask = task;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist.folder;
                        if ((folder != null) && (!"".equals(folder))) {
                            assetPath = folder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // Opening the asset failed, so the pending state is cleared and the
                        // progress dialog is swapped for a toast, as when there is no item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio611610.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    task = new StreamTrackInfoTask(infoCallback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus to match the saved modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
                int shuffleMenuIndex = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuIndex = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = subMenu.findItem(shuffleMenuIndex);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                int repeatModeMenuIndex = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuIndex = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuIndex = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatModeMenuIndex);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSoundPermission, and pendingSoundType holds the playlist
     * position to use. An empty grantResults array, which the platform delivers when the request
     * is interrupted, counts as refused. The parked values are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * stored status. EXPANDED re-expands from resources, SAVED reloads the JSON if it is no older
     * than a day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio611610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read from the live view only while the info dialog is
     * showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is connected or pending, binds the
     * cache service unless it is bound, and registers each of the three local receivers once. The
     * final refreshPlaybackUi usually runs before the service connects and so shows the idle
     * state; onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceConnected) && (!serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.drameto.app.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.drameto.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.drameto.app.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.drameto.app.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.drameto.app.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.drameto.app.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.drameto.app.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drameto.app.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.drameto.app.Audio611610.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * sync, unbinds both services and unregisters the receivers, so no broadcasts reach a stopped
     * screen. Clearing titleView and seekBar makes the next refresh look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio611610_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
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
     * A swatch of -1 means none was found, and the controls keep their background. The text color
     * goes to applyThemeColors either way, where -1 again means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service is on this playlist. On STATE_CHANGED,
     * Preparing shows the new title and the pause button, Stopped resets the bar and time and
     * blanks the title, Playing does a full refresh, and Paused shows play and starts blinking;
     * the list then redraws. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the
     * title, and ERROR shows the message in the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.drameto.app.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it is not a PlayerState name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(intent.getStringExtra("com.drameto.app.extra.STATE"));
                intent.getIntExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title already showing no_track is left alone; any other text is
                        // cleared.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drameto.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.drameto.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.drameto.app.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, the new text is replaced by an empty one.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.drameto.app.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.drameto.app.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.drameto.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlists the manager produces. useService is decided against the old playlist
     * before the field is replaced. A loaded or expanded playlist takes the saved modes. When the
     * service holds the same playlist with different contents, the service's current track is
     * carried over so playback and the list highlight agree. PLAYLIST_NOT_LOADED falls back to
     * expanding, and expansion errors hide the refresh indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        useService = true;
                    } else {
                        useService = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
                Playlist loadedPlaylist = Audio611610_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carry the service's current track over to the reloaded playlist
                    if ((audioService != null) && (loadedPlaylist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean replaceServicePlaylist = true;
                        if (servicePlaylist != null) {
                            // resetComparison is called before each contentEquals check.
                            Playlist.resetComparison();
                            if (!servicePlaylist.contentEquals(playlist)) {
                                // A different playlist in the service is left untouched, and the
                                // same playlist with changed contents keeps its current track. If
                                // the service's index is -1, or points at an item other than the
                                // one playing, the playing item is looked up in the new playlist
                                // by item, then by URI. Example: the playing track moved from
                                // index 2 to 4 after a reload, so indexOf finds 4 and the new
                                // playlist's current index becomes 4.
                                if (servicePlaylist.isSameAs(loadedPlaylist)) {
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            currentIndex = loadedPlaylist.indexOf(playingItem);
                                            if (currentIndex == -1) {
                                                currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                                        loadedPlaylist.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    replaceServicePlaylist = false;
                                }
                            }
                            if (replaceServicePlaylist) {
                                // The new playlist inherits the service's player state, so the
                                // list shows the same play or pause state.
                                loadedPlaylist.playerState = audioService.getPlayerState();
                            }
                        }
                        if (replaceServicePlaylist) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(getDefaultShuffle());
                    updateRepeatIcon(getDefaultRepeat());
                    // A loaded playlist is saved back right away. The expanded path skips this
                    // because the manager already saved it.
                    savePlaylist();
                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        useService = true;
                    } else {
                        useService = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeat();
                Playlist.ShuffleMode shuffleMode = getDefaultShuffle();
                Playlist loadedPlaylist = Audio611610_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carry the service's current track over to the expanded playlist
                    if ((audioService != null) && (loadedPlaylist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean replaceServicePlaylist = true;
                        if (servicePlaylist != null) {
                            Playlist.resetComparison();
                            if (!servicePlaylist.contentEquals(playlist)) {
                                if (servicePlaylist.isSameAs(loadedPlaylist)) {
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        if (playingItem != null) {
                                            currentIndex = loadedPlaylist.indexOf(playingItem);
                                            if (currentIndex == -1) {
                                                currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                                        loadedPlaylist.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    replaceServicePlaylist = false;
                                }
                            }
                            if (replaceServicePlaylist) {
                                loadedPlaylist.playerState = audioService.getPlayerState();
                            }
                        }
                        if (replaceServicePlaylist) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(getDefaultShuffle());
                    updateRepeatIcon(getDefaultRepeat());
                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs for PLAYLIST_EXPANDED even when the manager produced no playlist, so the
                // indicator never stays stuck.
                hideRefreshAction();
            } else if ("com.drameto.app.Audio611610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.drameto.app.Audio611610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Reconciles the cache service's records with the playlist and the files on a background
     * thread, and returns whether any record changed so onPostExecute can redraw the list. For
     * each tracked item, a cached flag whose file is missing is cleared. A DOWNLOADED item gets
     * its flag set when its file exists and is reset to NONE otherwise. With a player service,
     * queued items download when auto-download is on, stale PLAYING or STREAMING states become
     * STOPPED, and the playing item gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio611610 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThis = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() and playingThis is false, so no item is treated as
                    // current.
                    AudioItem playingItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                boolean fileExists;
                                // Example: with caching disabled, fileExists stays false, so every
                                // item with the cached flag loses it and every DOWNLOADED item is
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    fileExists = false;
                                    if (cachingEnabled) {
                                        if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cachedFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (cachingEnabled) {
                                        if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cachedFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not live. A PLAYING or STREAMING
                                // record on anything other than the current item of this playlist
                                // is marked STOPPED.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && ((!playingThis) || (!isPlayingItem))) {
                                    this.activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if ((playingThis) && (isPlayingItem)) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused, for
                                    // example a stopped one, keeps its record unchanged.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, and the playback states
                    // are left as they are.
                    int count = playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                boolean fileExists;
                                if (cacheItem.cached) {
                                    fileExists = false;
                                    if (cachingEnabled) {
                                        if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cachedFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (cachingEnabled) {
                                        if ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File cachedFile = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when a record changed, the task was not cancelled, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.drameto.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.drameto.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
