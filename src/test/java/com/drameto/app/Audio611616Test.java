/*
 * Robolectric tests that drive the Audio611616 screen through a ScreenDriver and check what a user
 * sees: rows, toasts, dialogs, started intents, and the state of the running AudioService and
 * AudioCacheService. Before each test, setUp starts a loopback HttpServer that serves a statistics
 * page at /7.html and a 50000-byte track at any other path; paths under /slow stall on the release
 * latch. A test either opens the screen with its built-in tones or first writes the screen's
 * playlist file with savePlaylist to give it other tracks. tearDown frees the latch before
 * stopping the server.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Audio611616's jobs, as a user reaches them, where its path is its own: its manager's names, its
 * closures (TrackLoadCallback, TrackInfoReadyCallback, TrackInfoApplyTask, TrackInfoFailureTask),
 * its receivers and its bound cache service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio611616Test {
    private static final String FILE = "Audio611616_playlist.json";
    /**
     * Zero-filled body served for every track path; its length is what the server declares for
     * each file.
     */
    private static final byte[] TRACK = new byte[50000];

    /**
     * Holds a /slow handler after its first 1000 bytes; a test counts it down to let the download
     * go on, and tearDown counts it down in every case.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When false, /7.html answers 404 with no body, so a live stream's statistics cannot be read.
     */
    private boolean statistics = true;
    private HttpServer server;
    private String base;
    /**
     * Set by open and read by every helper, so each helper acts on the screen opened most
     * recently.
     */
    private ScreenDriver<Audio611616> d;

    @Before
    public void setUp() throws IOException {
        // Both cache names are registered with null before each test, so every test starts from
        // the same cache registration.
        AudioCacheService.registerCache(PlaylistAdapter.SHARED_CACHE, null);
        AudioCacheService.registerCache("Audio611616_cache.dat", null);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The page holds comma-separated station statistics ending in a title whose "&amp;"
            // the screen shows as "&", as the live-stream test checks.
            byte[] body = path.equals("/7.html") ? "<body>12,1,30,100,9,128,Live &amp; Loud</body>".getBytes() : TRACK;
            if (path.equals("/7.html") && !statistics) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                // Paths under /slow send 1000 bytes and flush so the client sees the download
                // begin, then block until release is counted down or 10 seconds pass before
                // writing the body.
                if (path.startsWith("/slow")) {
                    exchange.getResponseBody().write(body, 0, 1000);
                    exchange.getResponseBody().flush();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // With a cached pool, a /slow handler that is blocked does not hold up other requests such
        // as the statistics page.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Counting down first frees any handler still parked on a /slow path, instead of leaving it to
     * wait out its 10 seconds.
     */
    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Keeps the driver in d so the helpers below act on this screen.
     */
    private ScreenDriver<Audio611616> open(Intent launch) {
        d = new ScreenDriver<>(Audio611616.class, launch);
        d.open();
        return d;
    }

    /** Leaves the screen, letting the save it starts run. */
    private void close() {
        // Pausing, stopping and destroying in this order runs the screen's own lifecycle
        // callbacks; settle then lets queued work finish before the next open.
        d.controller.pause().stop().destroy();
        d.settle();
    }

    private ScreenDriver<Audio611616> open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    /** Saves the screen's playlist file with these tracks (title, uri, type), as the manager saves it. */
    private void savePlaylist(String... tracks) throws IOException {
        List<AudioItem> items = new ArrayList<>();
        // tracks is read in steps of three, so its length must be a multiple of three; ("Saved G",
        // "tone_g.wav", "ASSET_FILE") builds one item described as "About Saved G", and an unknown
        // type name makes valueOf throw.
        for (int i = 0; i < tracks.length; i += 3) {
            items.add(new AudioItem(tracks[i], "About " + tracks[i], tracks[i + 1], AudioItem.TrackType.valueOf(tracks[i + 2])));
        }
        Playlist playlist = new Playlist("Audio611616/playlist_3", "Tones", items);
        playlist.folder = playlist.id;
        // Written under FILE, so the next open of the screen loads these tracks instead of
        // building its own, as the first test shows.
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), FILE);
    }

    /**
     * Returns true at the first item of the row's context menu that belongs to group, and false if
     * none does.
     */
    private boolean offers(int position, int group) {
        for (MenuItem item : d.rowMenu(position)) {
            if (item.getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    private String rowTitle(int position) {
        return ((TextView) d.row(position).findViewById(R.id.title)).getText().toString();
    }

    private AudioService player() {
        return d.running(AudioService.class);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** Asks for the row's track info. Robolectric prepares a managed dialog only when it creates it. */
    private void trackInfo(int position) {
        // Removing the managed dialog first makes the next request create it again, so it is
        // prepared for this row and does not keep the previous row's info.
        d.activity.removeDialog(2);
        d.chooseInRowMenu(position, 6);
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as "", so assertions can check that a field was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * The launcher query proves the manifest lists the screen; the first open builds two tones and
     * saves them, and after close a file written by savePlaylist replaces them on the next open.
     */
    @Test
    public void opensFromTheLauncherWithTheTracksBuiltAndSavedThenLoadsTheSavedFile() throws IOException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.drameto.app");
        boolean listed = false;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= info.activityInfo.name.equals(Audio611616.class.getName());
        }
        assertTrue(listed);

        open();
        assertEquals("Audio 611616", d.activity.getTitle().toString());
        assertEquals(2, d.list().getChildCount());
        assertEquals("Tone G", rowTitle(0));
        assertEquals("Tone B", rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio611616_PlaylistManager.readStatus(d.activity));

        close();
        savePlaylist("Saved G", "tone_g.wav", "ASSET_FILE");
        open();
        assertEquals(1, d.list().getChildCount());
        assertEquals("Saved G", rowTitle(0));
    }

    /**
     * Without extras the first row plays; the AutoPlayTrack extra picks row 1 instead, and the
     * fromNotification extra leaves the player stopped.
     */
    @Test
    public void autoPlaysTheFirstTrackOrTheOneAskedForButNotFromTheNotification() {
        open();
        assertEquals("Tone G", player().getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());

        close();
        open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone B", player().getCurrentItem().title);

        close();
        open(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
    }

    @Test
    public void playsATappedRowAndTheBarFollowsThePlayer() {
        // Opening from the notification keeps anything from playing before the tap; "0:03" is the
        // track length in minutes and seconds.
        open(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        d.tapRow(1);
        assertEquals("Tone B", player().getCurrentItem().title);
        assertEquals("Tone B", d.text(R.id.track_title));
        assertEquals("0:03", d.text(R.id.time_total));
        assertEquals(View.GONE, d.view(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) d.view(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 2000 ms, which the screen
        // passes to the player and shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        d.settle();
        assertTrue(player().getCurrentPosition() >= 2000);
        assertEquals("0:02", d.text(R.id.time_current));

        d.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertEquals(View.VISIBLE, d.view(R.id.play).getVisibility());
        // While paused, the current time blinks: its visibility has changed 500 ms later.
        int shown = d.view(R.id.time_current).getVisibility();
        d.elapse(500);
        assertFalse(shown == d.view(R.id.time_current).getVisibility());

        d.click(R.id.prev);
        assertEquals("Tone G", player().getCurrentItem().title);
        d.click(R.id.next);
        assertEquals("Tone B", player().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreRemembered() {
        // The indicator turns shuffle on with a toast, and the options menu turns it off again;
        // repeat goes the same way. The checked menu items after reopening show that both modes
        // outlive the screen.
        open();
        d.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals("Shuffle is on", toast());
        d.chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        d.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        d.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        close();
        open();
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerUntilDone() {
        open();
        MenuItem refresh = d.optionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded as a spinner until the queued work
        // settles, then collapses with the playlist saved again.
        d.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        d.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio611616_PlaylistManager.readStatus(d.activity));
        assertEquals("Tone B", rowTitle(1));
    }

    @Test
    public void sharesARowOrWhatIsPlaying() {
        open();
        // A share from the row menu names that row's title; a share from the options menu names
        // what the player reports as now playing.
        d.chooseInRowMenu(1, 4);
        Intent share = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));

        d.chooseOption(R.id.share);
        assertEquals("Listening to " + player().getNowPlayingText(), shadowOf(d.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws IOException {
        // Four tracks: a built-in asset, a file and a stream on the local server, and an asset
        // name that does not exist.
        savePlaylist("Tone G", "tone_g.wav", "ASSET_FILE", "Remote", base + "/remote.mp3", "REMOTE_FILE",
                "Radio", base + "/stream", "LIVE_STREAM", "Gone", "missing.wav", "ASSET_FILE");
        // The shadow retriever returns tags only for a data source equal to this one, so the uri
        // and the empty header map must match what the screen passes.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/remote.mp3", new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        open();

        trackInfo(0);
        assertEquals("Tone G", dialogText(R.id.title_text));
        assertEquals("About Tone G", dialogText(R.id.description_text));

        trackInfo(1);
        assertEquals("The Band", dialogText(R.id.artist_text));

        trackInfo(2);
        // The stream's title is the playlist title, a blank line, then the decoded title from the
        // statistics page.
        String lineSep = System.getProperty("line.separator");
        assertEquals("Radio" + lineSep + lineSep + "Live & Loud", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).contains("128"));

        trackInfo(3); // an asset that cannot be opened: title and description only
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAStreamWithoutStatisticsOrOfNoTrack() throws IOException {
        // With statistics off the page answers 404; the screen records the stream in lastBadHtml
        // and hides the statistics field.
        statistics = false;
        savePlaylist("Radio", base + "/stream", "LIVE_STREAM");
        open(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        trackInfo(0);
        assertEquals(base + "/stream", d.activity.lastBadHtml);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        // Showing dialog 3 with no track chosen ends in a toast instead of a dialog.
        d.activity.showDialog(3); // no track asked for
        d.settle();
        assertEquals("Unable to get the track info.", toast());
    }

    @Test
    public void setsATrackAsRingtoneAfterThePermissionsButNotALiveStream() throws IOException {
        savePlaylist("Tone G", "tone_g.wav", "ASSET_FILE", "Radio", base + "/stream", "LIVE_STREAM");
        open();
        // With write-settings denied, confirming the row's dialog sends the user to the system
        // screen for that permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) d.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        d.chooseInRowMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        Intent settings = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf((AppOpsManager) d.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the op now allowed makes the screen ask for external
        // storage with request code 1; granting it lets the ringtone be set.
        shadowOf(d.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        shadowOf(d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        d.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_RINGTONE));

        // For the live stream in row 1 the screen only toasts, and the alarm sound stays unset.
        d.chooseInRowMenu(1, 3);
        assertEquals("A live stream cannot be set as alarm sound.", toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsDeletesDownloadsAndPlaysRestartsAndCancelsThroughTheBoundCache() throws IOException {
        String remote = base + "/remote.mp3";
        savePlaylist("Remote", remote, "REMOTE_FILE", "Slow", base + "/slow.mp3", "REMOTE_FILE");
        open(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        // The cache service the screen bound; its state shows what each row-menu choice did.
        AudioCacheService cache = d.running(AudioCacheService.class);

        d.chooseInRowMenu(0, 12);
        d.await(() -> cache.isCached(remote));
        // Once the file is cached, the row menu offers group 19, and choosing it removes the file
        // again.
        assertTrue(offers(0, 19));
        d.chooseInRowMenu(0, 19);
        d.await(() -> !cache.isCached(remote));

        // After this choice the track is both cached and playing; after a seek to 2000 ms, choice
        // 18 brings the position back under 1000 ms.
        d.chooseInRowMenu(0, 11);
        d.await(() -> player().getPlayerState() == AudioService.PlayerState.Playing);
        assertEquals("Remote", player().getCurrentItem().title);
        assertTrue(cache.isCached(remote));
        player().seekTo(2000);
        d.chooseInRowMenu(0, 18);
        assertTrue(player().getCurrentPosition() < 1000);

        // The cached file is deleted without telling the service; returning to the screen makes it
        // rebind and sync the rows, so the item is no longer reported as cached.
        assertTrue(new File(cache.getFilePath(remote)).delete());
        d.controller.pause().stop().restart().start().resume(); // back to the screen: it binds the cache and syncs the rows
        d.settle();
        assertFalse(cache.isCached(remote));

        // The slow download is still running, so its row offers group 13; choosing it and then
        // freeing the server ends with the item CANCELLED and not cached.
        d.chooseInRowMenu(1, 12);
        assertTrue(offers(1, 13));
        d.chooseInRowMenu(1, 13);
        release.countDown();
        d.await(() -> cache.getItem(base + "/slow.mp3").state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(base + "/slow.mp3"));
    }

    @Test
    public void tellsWhenThePlaylistIsNotLoadedYetOrTheRowIsGone() {
        d = new ScreenDriver<>(Audio611616.class);
        // setup without settle leaves the manager unrun, so a tap on next finds no playlist.
        d.activity = d.controller.setup().get(); // the manager has not run yet
        d.view(R.id.next).performClick();
        assertEquals("There is no playlist.", toast());

        d.settle();
        // Item id 5 in group 4 points past the two rows; the screen handles it with a toast and
        // starts no activity.
        RoboMenuItem share = new RoboMenuItem(5); // a row of a longer list
        share.setGroupId(4);
        assertTrue(d.activity.onContextItemSelected(share));
        assertEquals("Could not get the selected track.", toast());
        assertNull(shadowOf(d.app).getNextStartedActivity());
    }
}
