/*
 * Exercises AudioService under Robolectric the way the screens use it. Setup registers a local
 * receiver that records every player broadcast, creates the service with a START intent and
 * reaches the instance through its binder. It then gives the service a three-track playlist whose
 * sources ShadowMediaPlayer knows as 10-second streams. Each test sends actions through send,
 * which delivers a start command with a fresh start id and then runs the main looper, and checks
 * the service's getters, the playlist and the recorded broadcasts. Time moves only through idle
 * and elapse, so the shadow player's playback, preparation delays and scheduled errors happen in
 * step with the looper.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven as the screens drive it: bound with START, then started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Duration in milliseconds given to each shadowed track; elapsing LENGTH + 1 carries a playing
     * track just past its end.
     */
    private static final int LENGTH = 10000;
    /**
     * Track i of the playlist has the source URL + i, and the same strings are registered with
     * ShadowMediaPlayer, so the two must stay in step.
     */
    private static final String URL = "http://127.0.0.1/track";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the setup receiver gets, in arrival order; lastBroadcast and states read it,
     * and a test may clear it to ignore earlier ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Incremented before each start command, so every command carries a new id.
     */
    private int startId;

    @Before
    public void bindAsTheScreensDo() {
        // Registers sources 0 to 2 with a 10000 ms duration and no preparation delay, so preparing
        // finishes on the next looper idle after a play.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.drameto.app.broadcast." + name);
        }
        // An intent only matches a filter that lists every category the intent carries, so DEFAULT
        // is added for broadcasts sent with it.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The same START intent with player type 0 serves as the creation intent and as the bind
        // intent.
        Intent start = new Intent("com.drameto.app.audio.action.START", null, app, AudioService.class);
        start.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The test works on the instance held by the binder that onBind returns, as a bound screen
        // would.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        playlist = playlist("Audio611625/playlist_0");
        service.setPlaylist(playlist);
        // Position 0 with auto-resume off makes the first PLAY in each test start its track from
        // the beginning.
        service.startPosition = 0;
        service.setAutoResume(false);
    }

    /**
     * Builds a three-track remote playlist with the given id whose owner is the Audio611625
     * screen; the notification test expects that class as the target of the content intent.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tracks");
        expander.ownerClassName = "com.drameto.app.Audio611625";
        return expander.expand(new String[]{URL + 0, URL + 1, URL + 2}, new String[]{"One", "Two", "Three"},
                new String[]{"", "", ""}, new String[]{"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
    }

    /** startService(new Intent(action, null, this, audioService.getClass())), as the screens send it. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // -2 marks an action sent without a track index or player type, as NEXT, PREVIOUS, PAUSE
        // and STOP are; play passes real indices, including -1 and 3 in the error test.
        if (trackIndex != -2) {
            intent.putExtra("com.drameto.app.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
        }
        // startCommand runs onStartCommand at once; the following idle lets posted work such as
        // prepare completion and broadcasts run before the test asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int playingIndex() {
        // Position of the current item in the playlist, so tests check which track the service
        // actually holds.
        return playlist.indexOf(service.getCurrentItem());
    }

    /**
     * Keeps overwriting found, so the result is the last broadcast with that action, or null when
     * none arrived.
     */
    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.drameto.app.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast in order, for example [Preparing, Playing]
     * for a play that succeeds.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.drameto.app.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTheTrackTappedWithANotificationThatOpensItsScreen() {
        play(1);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.hasActiveTrack() && service.isPlaying() && service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        // The source has no preparation delay, so exactly two state changes are recorded by the
        // time play returns.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Two", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.drameto.app.extra.NOW_PLAYING_TEXT"));
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(lastBroadcast("TRACK_CHANGED") != null);

        // The content intent of the last foreground notification must open the playlist's owner
        // screen with fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.drameto.app.Audio611625", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesButAPlayWithResumeOffStartsAgain() {
        play(0);
        // After 3000 ms of playback the pause should hold the position between 3000 and 4000 even
        // though 2000 more ms then pass.
        elapse(3000);
        send(service.getPauseAction(), -2);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(service.isPaused() && service.hasActiveTrack());
        // Pausing leaves the foreground while the track stays loaded.
        assertTrue(shadowOf(service).isForegroundStopped());
        elapse(2000);
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 3000 && pausedAt < 4000);

        // The play button: startPosition 0, resume left as it is, PLAY of the current index
        service.startPosition = 0;
        play(playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // The position is at least where the pause left it, so this PLAY of the paused current
        // index resumed.
        assertTrue(service.getCurrentPosition() >= pausedAt);

        // A row tap on the same track: startPosition 0 and resume off first
        service.startPosition = 0;
        service.setAutoResume(false);
        play(0);
        // A position under 1000 shows the track was started over rather than resumed.
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        play(0);
        send(service.getNextAction(), -2);
        assertEquals(1, playingIndex());
        // From index 1 the first PREVIOUS reaches 0 and the second finds nothing before it.
        send(service.getPreviousAction(), -2);
        send(service.getPreviousAction(), -2);
        assertEquals("the first track stays first", 0, playingIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction(), -2);
        assertEquals("a manual next moves on even when repeating one", 1, playingIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // With ALL_TRACKS two NEXT go from 1 to 2 and then wrap to 0, and a PREVIOUS from 0 wraps
        // back to 2.
        send(service.getNextAction(), -2);
        send(service.getNextAction(), -2);
        assertEquals(0, playingIndex());
        send(service.getPreviousAction(), -2);
        assertEquals(2, playingIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // From the last track with repeat off, NEXT has nowhere to go, so the service stops and
        // drops its current item.
        send(service.getNextAction(), -2);
        assertEquals("past the last track it stops", AudioService.PlayerState.Stopped, service.getPlayerState());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void nextInShuffleModePlaysEveryTrackOnceBeforeGoingRound() {
        // Shuffle is set on the playlist itself and the order is shuffled before the first play;
        // the next assertion checks the service reports that mode.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        play(1);
        Set<Integer> played = new HashSet<>();
        played.add(playingIndex());
        send(service.getNextAction(), -2);
        played.add(playingIndex());
        send(service.getNextAction(), -2);
        int third = playingIndex();
        played.add(third);
        // Three distinct indices from three plays show that no track came twice within one round.
        assertEquals(3, played.size());
        // The fourth NEXT starts the next round, which the test expects to begin at the tapped
        // track 1; a PREVIOUS from there goes back to the last track of the round.
        send(service.getNextAction(), -2);
        assertEquals(1, playingIndex());
        send(service.getPreviousAction(), -2);
        assertEquals(third, playingIndex());
    }

    @Test
    public void seekMovesInThePlayingTrackOrWhereAPreparingOneStarts() {
        play(0);
        // A seek on a playing track takes effect at once and is broadcast with the new
        // SEEK_POSITION.
        service.seekTo(4000);
        idle();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals(4000, lastBroadcast("POSITION_CHANGED").getIntExtra("com.drameto.app.extra.SEEK_POSITION", -1));

        // Re-registering track 1 with a 500 ms preparation delay keeps it Preparing after NEXT,
        // while the position reads -1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 1), new ShadowMediaPlayer.MediaInfo(LENGTH, 500));
        send(service.getNextAction(), -2);
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        assertEquals(-1, service.getCurrentPosition());
        // The seek made while preparing is kept and applied once preparation ends 500 ms later, so
        // playback begins at 6000.
        service.seekTo(6000);
        elapse(500);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(6000, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        play(1);
        // Track 1 runs past its end and the service moves on to track 2 under the playlist's
        // initial repeat mode.
        elapse(LENGTH + 1);
        assertEquals(2, playingIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        // With ONE_TRACK the end of track 2 starts track 2 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        elapse(LENGTH + 1);
        assertEquals(2, playingIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        // With ALL_TRACKS the end of the last track wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        elapse(LENGTH + 1);
        assertEquals(0, playingIndex());

        send(service.getPreviousAction(), -2);
        assertEquals(2, playingIndex());
        // Back on the last track with repeat off, its end stops playback and the service stops
        // itself.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        elapse(LENGTH + 1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopLetsGoOfTheTrack() {
        play(0);
        // After STOP the position and duration read -1, the foreground is left, and the playlist
        // records the Stopped state as well.
        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertFalse(service.hasActiveTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void anIndexOutsideThePlaylistIsAnError() {
        // Index 3 is one past the last of three tracks; both it and -1 give the same error and
        // leave the service stopped.
        play(3);
        assertTrue(service.isStopped());
        assertEquals("No track to play", lastBroadcast("ERROR").getStringExtra("com.drameto.app.extra.ERROR_MESSAGE"));
        // Clearing first means the next assertion can only pass on an error from the -1 play.
        broadcasts.clear();
        play(-1);
        assertEquals("No track to play", lastBroadcast("ERROR").getStringExtra("com.drameto.app.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aDataSourceThatFailsAtOnceOrWhilePlayingIsAnError() {
        // addException makes setting track 1's source throw, so the play fails before preparing
        // and Stopped is the only state broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 1), new IOException("gone"));
        play(1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Two", lastBroadcast("ERROR").getStringExtra("com.drameto.app.extra.ERROR_MESSAGE"));
        assertEquals("[Stopped]", states().toString());

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // The error is scheduled 2000 ms into playback with what 1 and extra -1004; elapsing 3000
        // ms passes it, and the service must stop with an error naming the track.
        broken.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 2), broken);
        play(2);
        elapse(3000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Three", lastBroadcast("ERROR").getStringExtra("com.drameto.app.extra.ERROR_MESSAGE"));
    }

    /** A PLAY from a finished download (AUTOPLAY_INTENT) for a playlist the service does not hold. */
    private void playFromDownload(String playlistId, int trackIndex) {
        // Uses the Audio611630 manager's action prefix and LOAD action for the waiting play.
        playFromDownload(playlistId, trackIndex, "com.drameto.app.Audio611630.PlaylistManager.",
                new Intent("com.drameto.app.Audio611630.PlaylistManager.action.LOAD", null, app, AudioService.class));
    }

    /**
     * Sends a PLAY that names a playlist id, the manager's action prefix, a title and a
     * PendingIntent that starts the manager's LOAD; UniqueIds.next supplies the request code.
     */
    private void playFromDownload(String playlistId, int trackIndex, String managerPrefix, Intent load) {
        Intent play = new Intent("com.drameto.app.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.drameto.app.extra.TRACK_INDEX", trackIndex);
        play.putExtra("com.drameto.app.extra.PLAYER_TYPE", 0);
        play.putExtra("com.drameto.app.extra.PLAYLIST_ID", playlistId);
        play.putExtra("com.drameto.app.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
        play.putExtra("com.drameto.app.extra.TITLE", "Three");
        play.putExtra("com.drameto.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, UniqueIds.next(), load, 0));
        controller.withIntent(play).startCommand(0, ++startId);
        idle();
    }

    @Test
    public void aPlayForAnotherPlaylistHasItLoadedThenPlaysTheTrack() {
        play(0);
        playFromDownload("Audio611630/playlist_0", 2);
        // Until a playlist arrives the service is Preparing, shows the given title, holds no
        // playlist and has started the LOAD intent carried by the PendingIntent.
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        assertEquals("Three", service.getNowPlayingText());
        assertNull(service.getPlaylist());
        assertEquals("com.drameto.app.Audio611630.PlaylistManager.action.LOAD",
                shadowOf(app).getNextStartedService().getAction());

        Playlist loaded = playlist("Audio611630/playlist_0");
        // The loaded playlist is handed over through a static call; the waiting service takes it
        // and plays the requested index 2.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Three", service.getCurrentItem().title);

        // A second wait, for another playlist id, is answered by PLAYLIST_NOT_LOADED under the
        // Audio611630 prefix, which must stop the play with a load error.
        playFromDownload("Audio611616/playlist_0", 0);
        Intent notLoaded = new Intent("com.drameto.app.Audio611630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to load the playlist", lastBroadcast("ERROR").getStringExtra("com.drameto.app.extra.ERROR_MESSAGE"));
        // A playlist that arrives after the failure must not start playback.
        AudioService.onPlaylistLoaded(playlist("Audio611616/playlist_0"));
        idle();
        assertNotEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void aLoadErrorFromManager893StopsThePlayThatWaitsForIt() {
        // The load request is the manager's own createLoadIntent with an empty filename.
        playFromDownload("Audioplayer_1595893669_97ca3e0335/playlist_0", 0,
                "com.drameto.app.Audioplayer_1595893669_97ca3e0335.PlaylistManager.",
                Audioplayer_1595893669_97ca3e0335_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());

        // Runs that manager's job on the LOAD intent the PendingIntent started; its failure must
        // reach the waiting service as the same load error.
        Robolectric.buildService(Audioplayer_1595893669_97ca3e0335_PlaylistManager.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to load the playlist", lastBroadcast("ERROR").getStringExtra("com.drameto.app.extra.ERROR_MESSAGE"));
    }
}
