package com.drameto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service the screens bind to and start with play actions. It plays the tracks of its
 * playlist with a MediaPlayer: asset tracks from the playlist's asset folder, remote files and live
 * streams by their URL. It tells the screens what changed with local broadcasts, shows a foreground
 * notification while a track is prepared or played, and when a track ends it moves on as the
 * playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState also copies the state onto the playlist, so the playlist carries the state of the
     * service that plays it.
     */
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.drameto.app.audio.action.START";
    static final String ACTION_PLAY = "com.drameto.app.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.drameto.app.audio.action.PAUSE";
    static final String ACTION_STOP = "com.drameto.app.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.drameto.app.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.drameto.app.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.drameto.app.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.drameto.app.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.drameto.app.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.drameto.app.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.drameto.app.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.drameto.app.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.drameto.app.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.drameto.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.drameto.app.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.drameto.app.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.drameto.app.broadcast.ERROR";

    static final String EXTRA_STATE = "com.drameto.app.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.drameto.app.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.drameto.app.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.drameto.app.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    // The service while it runs (set in onCreate, cleared in onDestroy); read on the main thread.
    private static AudioService runningService;

    /**
     * Where (ms) the track the next PLAY starts afresh begins. Like autoResume it is for the next
     * PLAY only: the PLAY sets both back (0, on).
     */
    int startPosition;

    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private boolean autoResume = true;
    private int playerType;
    private MediaPlayer player;
    private boolean prepared;
    /**
     * Where (ms) onPrepared seeks to; 0 starts the track at its beginning.
     */
    private int positionWhenPrepared;
    private AudioItem currentItem;
    /**
     * True for a non-asset track played from its URL rather than from the cache.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    // A PLAY for a track of a playlist the service does not hold waits for the playlist's manager.
    private String awaitedPlaylistId;
    /**
     * Meaningful only while awaitedPlaylistId is set.
     */
    private int awaitedTrackIndex;
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * A PlaylistManager read this playlist from its file (called on the manager's thread).
     * A service that waits for this playlist to play one of its tracks takes it and plays the track.
     * Otherwise a running service that holds the same playlist and plays nothing takes the loaded
     * copy, so a screen that binds later gets the content just read, not the older copy the service
     * held. While a track is prepared, played or paused the service keeps its own; the screen hands
     * the loaded playlist over itself, keeping the current track.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, where runningService and the playlist fields are read and
        // changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null && service.awaitedPlaylistId != null
                        && service.awaitedPlaylistId.equals(playlist.id)) {
                    // Read before stopAwaitingPlaylist ends the wait; play then runs against the
                    // loaded playlist.
                    int index = service.awaitedTrackIndex;
                    service.stopAwaitingPlaylist();
                    service.setPlaylist(playlist);
                    service.play(index);
                } else if (service != null && playlist != null && service.getPlayerState() == PlayerState.Stopped
                        && playlist.isSameAs(service.getPlaylist())) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A PlaylistManager expanded a playlist into this one. A running service that holds the same
     * playlist and plays nothing takes the expanded playlist in place of its copy, made before the
     * expansion.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null && service.getPlayerState() == PlayerState.Stopped
                        && playlist.isSameAs(service.getPlaylist())) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have taken the slot, so it is cleared only while it is
        // still this one.
        if (runningService == this) {
            runningService = null;
        }
        // Unregisters a pending playlist receiver before the player goes.
        stopAwaitingPlaylist();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without PLAYER_TYPE keeps the type already set.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // With no playlist, PREVIOUS and NEXT do nothing. Otherwise the new current track
            // starts from 0, or playback stops if there is none.
            if (playlist != null) {
                playlist.previous();
                playCurrentTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrentTrack();
            }
        }
        // NOT_STICKY: once killed, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    /**
     * PLAY: the track at TRACK_INDEX. With PLAYLIST_ID naming a playlist the service does not hold,
     * it first has the playlist loaded through PLAYLIST_LOAD_INTENT and waits for it (preparing,
     * with TITLE as its now-playing text); the manager named by PLAYLIST_MANAGER_PREFIX tells it if
     * the load fails.
     */
    private void onPlayIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // -1 when the extra is missing.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no playlist id, or the id of the playlist already held, the track is played from
        // the current playlist without loading.
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(index);
            return;
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both the load intent and the manager prefix the playlist can never arrive, so
        // the PLAY fails at once.
        if (loadIntent == null || managerPrefix == null) {
            fail(getString(R.string.audio_player_playlist_not_loaded));
            return;
        }
        // The old track and any earlier wait are dropped before the new wait starts, so only one
        // receiver is ever registered.
        releasePlayer();
        stopAwaitingPlaylist();
        if (playlist != null) {
            // setState no longer reaches this playlist once the field is null, so it is marked
            // Stopped here.
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = null;
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String status = broadcast.getStringExtra("com.drameto.app.PlaylistManager.extra.STATUS");
                // A PLAYLIST_NOT_LOADED broadcast always fails the wait; an ERROR broadcast fails
                // it only with one of these two statuses.
                if (broadcast.getAction().endsWith("PLAYLIST_NOT_LOADED")
                        || PlaylistStatus.ERROR_LOADING.name().equals(status)
                        || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                    fail(getString(R.string.audio_player_playlist_not_loaded));
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // The manager's broadcasts are matched only if the filter lists every category they carry,
        // so CATEGORY_DEFAULT is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        String title = intent.getStringExtra(EXTRA_TITLE);
        setNowPlayingText(title == null ? "" : title);
        // Preparing with no player: the notification shows TITLE while the load runs, and pause()
        // leaves this state alone.
        setState(PlayerState.Preparing);
        try {
            // Success arrives only through onPlaylistLoaded; failure arrives through the receiver
            // or this catch.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(getString(R.string.audio_player_playlist_not_loaded));
        }
    }

    private void stopAwaitingPlaylist() {
        awaitedPlaylistId = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Plays the track at index of the playlist, which becomes its current track. A PLAY for the track
     * the service already holds goes on with it where it is (a paused track resumes), unless resume
     * was turned off: then the track starts again at startPosition. Any other track starts at
     * startPosition. The PLAY uses startPosition and resume once and sets them back to 0 and on.
     */
    private void play(int index) {
        // Both are read and reset before anything can fail, so even a failed PLAY uses them up.
        int position = startPosition;
        boolean resume = autoResume;
        startPosition = 0;
        autoResume = true;
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.audio_player_no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        // A different track, or no player at all, starts afresh at position.
        if (player == null || !AudioItem.areSame(item, currentItem)) {
            startTrack(item, position);
            return;
        }
        // With resume off on the same track, the track jumps back to position now, or does so once
        // prepared.
        if (!resume) {
            if (prepared) {
                player.seekTo(position);
            } else {
                positionWhenPrepared = position;
            }
        }
        // A Playing track is left playing. A Paused one resumes, or, if still unprepared, goes
        // back to Preparing so onPrepared starts it.
        if (playerState == PlayerState.Paused) {
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
        }
    }

    /** Plays the playlist's current track from its start; with no current track it stops. */
    private void playCurrentTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stopPlayback();
        } else {
            startTrack(item, 0);
        }
    }

    /** Prepares the item in a new player; once prepared it plays from position (ms). */
    private void startTrack(AudioItem item, int position) {
        // releasePlayer clears currentItem, so currentItem is set only after it.
        stopAwaitingPlaylist();
        releasePlayer();
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.SHARED_CACHE);
        String cachedPath = (cache != null && cache.isCached(item.uri)) ? cache.getFilePath(item.uri) : "";
        // Asset tracks never come from the cache; other tracks do only when the cached path is an
        // existing file.
        boolean fromCache = !item.isAsset() && new File(cachedPath).isFile();
        streaming = !item.isAsset() && !fromCache;
        positionWhenPrepared = position;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(getTitleOf(item));
        try {
            if (item.isAsset()) {
                String assetPath = item.uri;
                String folder = playlist.folder;
                if ((folder != null) && (!"".equals(folder))) {
                    // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; with no
                    // folder the uri alone is the path.
                    assetPath = folder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(fromCache ? cachedPath : item.uri);
            }
            // Set before prepareAsync so onPrepared finds Preparing and starts the track. A pause
            // in between makes it Paused, and the track then waits.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_player_unable_to_play, getTitleOf(item)));
        }
    }

    /** The item's title, or its uri when it has none. */
    private static String getTitleOf(AudioItem item) {
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing && player != null) {
            setState(PlayerState.Paused);
        }
    }

    /** Lets go of the track (and of a playlist awaited); the service stops once unbound. */
    private void stopPlayback() {
        stopAwaitingPlaylist();
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Stops and tells the screens why. */
    private void fail(String message) {
        // The Stopped state reaches the screens before the error message does.
        stopPlayback();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // These are reset even with no player; playlist and state stay as they are.
        prepared = false;
        currentItem = null;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // 0 needs no seek, and the stored position is not cleared.
        if (positionWhenPrepared > 0) {
            mediaPlayer.seekTo(positionWhenPrepared);
        }
        // A track paused while preparing stays prepared but silent until the next PLAY.
        if (playerState == PlayerState.Preparing) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    /** The track came to its end: the playlist moves on as its repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stopPlayback();
            return;
        }
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        playCurrentTrack();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail(getString(R.string.audio_player_unable_to_play, currentItem == null ? "" : getTitleOf(currentItem)));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent positionChanged = new Intent(BROADCAST_POSITION_CHANGED);
        positionChanged.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        broadcast(positionChanged);
    }

    /** Keeps the state (also on the playlist), the notification, and tells the screens. */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (state == PlayerState.Preparing || state == PlayerState.Playing) {
            // Foreground only while preparing or playing; when paused or stopped the notification
            // is removed.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent stateChanged = new Intent(BROADCAST_STATE_CHANGED);
        stateChanged.putExtra(EXTRA_STATE, state.name());
        stateChanged.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(stateChanged);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(textChanged);
        // Outside those states there is no notification, and none is posted for the new text.
        if (playerState == PlayerState.Preparing || playerState == PlayerState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    /** The notification shows the now-playing text; a tap opens the screen that owns the playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setTicker(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent screen = new Intent();
            screen.setClassName(this, playlist.ownerClassName);
            screen.putExtra("fromNotification", true);
            // Request code 0 with UPDATE_CURRENT: one PendingIntent is reused, and its extras are
            // replaced for every notification.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** Sends a broadcast to the screens' receivers inside the app. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether a track is prepared (playing or paused), so its position and duration are known. */
    boolean hasActiveTrack() {
        return prepared;
    }

    /** The position (ms) in the track, or -1 when no track is prepared. */
    int getCurrentPosition() {
        // player is never null while prepared, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length (ms), or -1 when no track is prepared or it has none (a live stream). */
    int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // A live stream reports no positive length, and any value of 0 or less becomes -1.
        return duration > 0 ? duration : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Whether the track is played over the network (a remote file or a live stream). */
    boolean isStreaming() {
        return streaming;
    }

    /** Moves in the prepared track; a track still preparing starts there. */
    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else if (player != null) {
            // With no player the seek is dropped.
            positionWhenPrepared = ms;
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
