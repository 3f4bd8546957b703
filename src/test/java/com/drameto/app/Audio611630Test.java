/*
 * Drives the Audio611630 screen through a ScreenDriver against a loopback HTTP server, checking
 * what a user sees and what the running AudioService and AudioCacheService report. Before each
 * test the shared cache index and the current playlist are reset and the server is started;
 * openSaved then writes a four-track playlist file and opens the screen on it. Row numbers passed
 * to the driver are positions in that playlist: 0 the asset, 1 the lost asset, 2 the remote file,
 * 3 the live stream. The volatile hold latch, when set, lets a test stall every response part-way
 * so a download stays in progress.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Audio611630's jobs, as a user reaches them, where its code differs from the first screen's. */
@RunWith(RobolectricTestRunner.class)
public class Audio611630Test {
    /**
     * Playlist id that openSaved expands under; the ringtone test expects it back as the service's
     * audio folder extra.
     */
    private static final String ID = "Audio611630/playlist_7";
    private HttpServer server;
    /**
     * Read on the server's handler threads and set or cleared on the test thread, hence volatile;
     * null means responses are sent without pausing.
     */
    private volatile CountDownLatch hold;
    private String base;
    /**
     * Driver of the screen opened last; openSaved settles it before replacing it, and player()
     * reads its running service.
     */
    private ScreenDriver<Audio611630> screen;

    /**
     * Runs before each test, so every test starts with the shared cache re-registered, no current
     * playlist and a fresh server.
     */
    @Before
    public void serve() throws Exception {
        AudioCacheService.registerCache(PlaylistAdapter.SHARED_CACHE, null);
        Audio611630_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The live-stream info is read from this page: the track-info test expects its last
            // field in the title and 128 in the station text.
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (stats ? "<html><body>12,1,30,500,9,128,Live Song</body></html>" : "RIFF....WAVEdata").getBytes("UTF-8");
            // The full length is declared up front, so a client waiting on the latch sees a
            // response that is known to be incomplete.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only the first 4 bytes go out before the optional wait, so a download has begun
                // but cannot finish while hold is held.
                out.write(body, 0, 4);
                out.flush();
                // Copied to a local so a test clearing hold after this read cannot leave a null to
                // await on.
                CountDownLatch held = hold;
                if (held != null) {
                    // The 10-second cap keeps a forgotten latch from blocking a handler thread
                    // forever.
                    held.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 4, body.length - 4);
            } catch (InterruptedException ignored) {
            }
        });
        // A cached pool lets a stalled response and later requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Counting the latch down first releases any handler still waiting, so stop(0) does not
        // leave it blocked.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }

    /** Opens the screen on a playlist it saved before: an asset, a lost asset, a remote file, a live stream. */
    private Audio611630 openSaved(Intent launch) throws Exception {
        // Lets work of the screen opened before finish before the playlist file is overwritten.
        if (screen != null) {
            screen.settle();
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Saved");
        // The four arrays are parallel: sources, titles, descriptions and types share an index,
        // and that index is the row number the tests use.
        new Playlist.PlaylistFile(expander.expand(
                new String[]{"tone_c.wav", "lost.wav", base + "/file.mp3", base + "/stream;stream.mp3"},
                new String[]{"Asset", "Lost", "Remote", "Live"}, new String[]{"An asset", "", "", "A station"},
                new String[]{"ASSET_FILE", "ASSET_FILE", "REMOTE_FILE", "LIVE_STREAM"}).build())
                .save(RuntimeEnvironment.getApplication(), "Audio611630_playlist.json");
        screen = new ScreenDriver<>(Audio611630.class, launch);
        return screen.open();
    }

    private AudioService player() {
        return screen.running(AudioService.class);
    }

    @Test
    public void opensBuiltFromItsArraysAndSavedThenFromTheSavedFileWithAutoPlay() throws Exception {
        // Opened with no saved playlist file, so the screen builds its list from its own arrays.
        screen = new ScreenDriver<>(Audio611630.class);
        screen.open();
        assertEquals(2, screen.list().getChildCount());
        // The first track is played on launch without any extra in the intent.
        assertEquals("auto-play on launch", "Tone C (low)", screen.text(R.id.track_title));
        assertTrue(screen.app.getFileStreamPath("Audio611630_playlist.json").exists());
        // Tears the first screen down fully before the saved playlist is opened on a new one.
        screen.controller.pause().stop().destroy();

        // AutoPlayTrack is a zero-based index: 2 picks "Remote", the third saved track.
        openSaved(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertEquals(4, screen.list().getChildCount());
        assertEquals("Remote", player().getCurrentItem().title);
    }

    @Test
    public void playsFromARowAndThePlayerBar() throws Exception {
        // fromNotification suppresses the auto-play that a plain launch does, so playback starts
        // only from the row tap.
        openSaved(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        assertFalse("no auto-play from a notification", player().isPlaying());
        screen.tapRow(2);
        assertTrue(player().isPlaying());
        assertEquals("Remote", screen.text(R.id.track_title));
        assertEquals("0:03", screen.text(R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.view(R.id.seekbar);
        // Called with fromUser true, as a drag would; the player should land near 1000 ms, allowed
        // 100 ms either way.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        screen.settle();
        assertEquals(1000, player().getCurrentPosition(), 100);

        screen.click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        // While paused, the current time's visibility is expected to change between two reads
        // taken 500 ms apart.
        screen.elapse(500);
        int blink = screen.view(R.id.time_current).getVisibility();
        screen.elapse(500);
        assertFalse("the time blinks", blink == screen.view(R.id.time_current).getVisibility());
        screen.click(R.id.play);
        assertTrue(player().isPlaying());

        // From "Remote" at index 2, next reaches "Live" at index 3 and prev comes back.
        screen.click(R.id.next);
        assertEquals("Live", player().getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Remote", player().getCurrentItem().title);
        screen.chooseOption(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void rowMenuPausesStopsAndRestartsTheCurrentTrackOnly() throws Exception {
        openSaved(new Intent(Intent.ACTION_MAIN));
        // A plain launch auto-plays row 0; after 1.5 s the first option chosen must bring the
        // position back under 500 ms.
        screen.elapse(1500);
        screen.chooseInRowMenu(0, 18);
        assertTrue(player().getCurrentPosition() < 500);
        screen.chooseInRowMenu(0, 16);
        assertTrue(player().isPaused());
        screen.chooseInRowMenu(0, 15);
        assertTrue(player().isPlaying());
        screen.chooseInRowMenu(0, 17);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonAndSubmenuAreRemembered() throws Exception {
        openSaved(new Intent(Intent.ACTION_MAIN));
        // The indicator both switches the mode and shows a toast naming the new state.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        screen.chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // From the repeat mode the screen starts with, one tap of the indicator gives ONE_TRACK.
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        screen.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        screen.controller.pause().stop().destroy();

        // A new screen on the same saved playlist must show both modes chosen before as checked
        // menu items.
        openSaved(new Intent(Intent.ACTION_MAIN));
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistFromItsArraysAgainWithTheSpinner() throws Exception {
        openSaved(new Intent(Intent.ACTION_MAIN));
        MenuItem refresh = screen.optionsMenu().findItem(R.id.refresh);
        // While the playlist is being rebuilt the refresh item shows its action view as a spinner;
        // it is collapsed once the work settles.
        screen.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        screen.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Refresh rebuilds from the screen's arrays, so the four saved rows give way to its two
        // tracks, and the result is saved.
        assertEquals(2, screen.list().getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio611630_PlaylistManager.readStatus(screen.app));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        openSaved(new Intent(Intent.ACTION_MAIN));
        // Sharing a row puts its title and source into the text.
        screen.chooseInRowMenu(2, 4);
        assertEquals("Listening to Remote " + base + "/file.mp3",
                shadowOf(screen.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from the options menu names the track now playing (the auto-played asset)
        // without its source.
        screen.chooseOption(R.id.share);
        assertEquals("Listening to Asset",
                shadowOf(screen.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileALiveStreamAndALostAsset() throws Exception {
        // Registered before the screen opens so the retriever returns an artist for the remote
        // file's address.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/file.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        Audio611630 activity = openSaved(new Intent(Intent.ACTION_MAIN));
        screen.chooseInRowMenu(0, 6);
        assertEquals("Asset", ((TextView) activity.trackInfoView.findViewById(R.id.title_text)).getText().toString());
        assertEquals("An asset", ((TextView) activity.trackInfoView.findViewById(R.id.description_text)).getText().toString());
        // Robolectric prepares a dialog only when it creates it: the later ones are read from the fields it shows
        screen.chooseInRowMenu(2, 6);
        assertEquals("Remote An Artist", activity.trackInfoTitle + " " + activity.trackInfoArtist);
        // Once the remote file's info is shown, no info task or pending track is left behind.
        assertNull(activity.infoTask);
        assertNull(activity.pendingTrackItem);
        screen.chooseInRowMenu(3, 6);
        // The live stream's title gets the song read from the stats page, after a blank line.
        assertEquals("Live\n\nLive Song", activity.trackInfoTitle);
        assertTrue(activity.trackInfoShoutcast.contains("128"));
        screen.chooseInRowMenu(1, 6);
        // For the lost asset the station text is empty, not null, since a null would print as
        // "null" here.
        assertEquals("Lost ", activity.trackInfoTitle + " " + activity.trackInfoShoutcast);
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void setsARingtoneAfterAskingForPermissionsButNotALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        // Mounted storage and a GSM phone type are set first so the ringtone path reaches the
        // permission steps.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS starts errored, so confirming the dialog must send the user to the
        // system's write-settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        openSaved(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        screen.chooseInRowMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.settle();
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The operation is allowed before the result comes back, so the screen moves on to asking
        // for storage permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        String[] asked = shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grant result 0 is PERMISSION_GRANTED; only after it does the screen start the ringtone
        // service with the track's type and folder.
        screen.activity.onRequestPermissionsResult(1, asked, new int[]{0});
        Intent set = shadowOf(screen.app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.drameto.app.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(ID, set.getStringExtra("com.drameto.app.SetRingtoneService.AUDIO_FOLDER"));

        // A live stream is refused with a toast instead of being set as a sound.
        screen.chooseInRowMenu(3, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachesARemoteFileThroughTheBoundCacheServiceAndKeepsItsStateTrue() throws Exception {
        openSaved(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        AudioCacheService cache = screen.running(AudioCacheService.class);
        String uri = base + "/file.mp3";
        hold = new CountDownLatch(1);
        // With hold set the download stalls after 4 bytes, which keeps the item DOWNLOADING until
        // the cancel arrives.
        screen.chooseInRowMenu(2, 12);
        screen.await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        screen.chooseInRowMenu(2, 13);
        screen.await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // Released and cleared so the stalled response ends and later requests are not held back.
        hold.countDown();
        hold = null;

        screen.chooseInRowMenu(2, 12);
        // The next download completes; the following option must make the item uncached, and the
        // one after plays the track and caches it again.
        screen.await(() -> cache.getItem(uri).cached);
        screen.chooseInRowMenu(2, 19);
        screen.await(() -> !cache.getItem(uri).cached);
        screen.chooseInRowMenu(2, 11);
        screen.await(() -> player().isPlaying());
        assertEquals("Remote", player().getCurrentItem().title);
        assertTrue(cache.getItem(uri).cached);

        // The file goes; when the screen comes back, its sync with the cache finds it gone
        assertTrue(new File(cache.getFilePath(uri)).delete());
        // Stops and restarts the screen so it runs its cache sync on coming back.
        screen.controller.pause().stop().restart().start().resume();
        screen.await(() -> !cache.getItem(uri).cached);
    }

    @Test
    public void errorPathsNoPlaylistYetAndARowThatIsGone() throws Exception {
        screen = new ScreenDriver<>(Audio611630.class);
        // Set up without a saved playlist and without waiting, so the button is pressed before any
        // playlist exists.
        screen.activity = screen.controller.setup().get();
        screen.click(R.id.next);
        assertEquals("before the playlist has loaded", "There is no playlist.", ShadowToast.getTextOfLatestToast());
        screen.controller.pause().stop().destroy();

        openSaved(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
        // The row menu for row 3 is opened first and stays shown while refresh cuts the list to
        // two rows.
        screen.rowMenu(3);
        screen.chooseOption(R.id.refresh);
        assertEquals("the list has become the two tracks of the arrays", 2, screen.list().getChildCount());
        // Choosing from the menu still shown now points at a row that no longer exists, which must
        // end in a toast.
        screen.chooseInMenuShown(4);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }
}
