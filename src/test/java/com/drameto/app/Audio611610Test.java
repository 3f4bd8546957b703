/*
 * Drives the Audio611610 screen through a ScreenDriver under Robolectric, as a user would, against
 * a local HTTP server that each test starts in setUp. The server answers /7.html with a small HTML
 * status page and every other path with 40000 bytes labelled audio/mpeg; paths starting with /slow
 * send half the body, then wait on the release latch. Most tests first save a five-track playlist
 * or use the screen's own three tones, then act through taps, buttons, options and row context
 * menus. They pick row-menu actions by group id, the numbers PlaylistAdapter and the screen give
 * them, and check the player, the cache, toasts and dialogs.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The first screen, driven as a user drives it: from the launcher, by taps, long presses and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio611610Test {
    /**
     * The file name the playlist manager saves under: savePlaylist writes it before the screen
     * opens, and tests reload it to count what the screen saved.
     */
    private static final String FILE = "Audio611610_playlist.json";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * JUnit makes a new instance for each test, so each test gets its own driver, latches, counter
     * and server.
     */
    private final ScreenDriver<Audio611610> driver = new ScreenDriver<>(Audio611610.class);
    /**
     * Holds back the second half of every /slow response until the cancel test or tearDown counts
     * it down; a handler waits at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once the first half of a slow body is flushed, so a test knows the download has
     * really started.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Requests for /7.html. The counter rises before the 404 check, so failed asks are counted
     * too.
     */
    private final AtomicInteger statsAsked = new AtomicInteger();
    /**
     * Read on the server's pool threads, hence volatile; false makes /7.html answer 404 with no
     * body.
     */
    private volatile boolean statsUp = true;
    private HttpServer server;
    private String base;

    /**
     * Sets the shared cache index and the manager's loaded playlist to null first, so that a test
     * does not reuse what an earlier test left in these static holders.
     */
    @Before
    public void setUp() throws IOException {
        AudioCacheService.registerCache(PlaylistAdapter.SHARED_CACHE, null);
        Audio611610_PlaylistManager.setLoadedPlaylist(null);
        // Port 0 lets the system pick a free port; base reads it back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a slow response blocked on release does not hold up the other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every audio path gets the same 40000 zero bytes; only /7.html swaps in a real body.
            byte[] body = new byte[40000];
            if (path.equals("/7.html")) {
                statsAsked.incrementAndGet();
                // The tests expect 12 listeners, 9 unique, and the title with &amp; shown as &.
                body = "<html><body>12,1,30,100,9,128,Song &amp; Title</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // The request has been counted by now; -1 tells the server there is no body.
            if (path.equals("/7.html") && !statsUp) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // Slow paths get 20000 of the 40000 bytes while the header still declares 40000, so
            // the client keeps waiting for the rest.
            out.write(body, 0, path.startsWith("/slow") ? body.length / 2 : body.length);
            out.flush();
            if (path.startsWith("/slow")) {
                halfSent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                    // Sends the remaining 20000 bytes; if the client has already hung up, the
                    // IOException is ignored.
                    out.write(body, body.length / 2, body.length / 2);
                } catch (InterruptedException | IOException ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on a slow body before the server stops with no grace
        // period.
        release.countDown();
        server.stop(0);
    }

    /** The playlist file as the manager saved it before: an asset, a remote file, a live stream, a gone asset, a slow file. */
    private void savePlaylist() throws IOException {
        // The four arrays run in parallel (uri, title, description, type). base must already be
        // set, so this runs only after setUp. The fourth asset is one the app does not ship.
        Playlist playlist = new Playlist.PlaylistExpander("Audio611610/playlist_0", "Tracks").expand(
                new String[]{"tone_a.wav", base + "/track.mp3", base + "/live", "missing.wav", base + "/slow.mp3"},
                new String[]{"Tone A", "Remote", "Live", "Missing", "Slow"},
                new String[]{"asset", "remote", "live", "gone", "slow"},
                new String[]{"ASSET_FILE", "REMOTE_FILE", "LIVE_STREAM", "ASSET_FILE", "REMOTE_FILE"}).build();
        new Playlist.PlaylistFile(playlist).save(driver.app, FILE);
    }

    /**
     * Only rows that have been laid out as children are read.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < driver.list().getChildCount(); i++) {
            titles.add(((TextView) driver.row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Group ids of the row's context menu: the screen's groups and PlaylistAdapter's 11-19 player
     * and cache actions.
     */
    private List<Integer> rowGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : driver.rowMenu(position)) {
            groups.add(item.getGroupId());
        }
        return groups;
    }

    private AudioService player() {
        return driver.running(AudioService.class);
    }

    private String playing() {
        return player().getCurrentItem().title;
    }

    /**
     * Takes the next started activity, so each call consumes one share.
     */
    private String sharedText() {
        Intent sent = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog's text of the given view, or null when that line is hidden; then closes it with OK. */
    private String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden line gives null, so tests can assert that a tag is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * OK on the track info dialog. Android prepares a managed dialog at every showDialog, Robolectric
     * only when it creates it; the screen drops it so that the next showDialog(2) prepares it.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drops managed dialog 2 so the next track-info request prepares a fresh one.
        driver.activity.removeDialog(2);
        driver.settle();
    }

    /**
     * Sets the write-settings app op for this app's uid and package; false gives MODE_ERRORED.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensFromTheLauncherWithTheTracksOfItsArraysAndSavesThem() throws IOException {
        List<ResolveInfo> launchers = driver.app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(driver.app.getPackageName()), 0);
        boolean listed = false;
        for (ResolveInfo launcher : launchers) {
            listed |= launcher.activityInfo.name.equals(Audio611610.class.getName());
        }
        assertTrue(listed);
        driver.open();

        assertEquals("Audio 611610", driver.activity.getTitle().toString());
        assertEquals("[Tone A, Tone C, Tone E]", rowTitles().toString());
        assertEquals("A short tone at 440 Hz", ((TextView) driver.row(0).findViewById(R.id.description)).getText().toString());
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(driver.app, FILE);
        assertEquals(3, saved.toPlaylist(driver.app).size());
        assertEquals(PlaylistStatus.SAVED, Audio611610_PlaylistManager.readStatus(driver.activity));
    }

    @Test
    public void loadsTheSavedPlaylistAndRefreshRebuildsIt_aRowGoneMeanwhileIsReported() throws IOException {
        savePlaylist();
        driver.open();
        assertEquals("[Tone A, Remote, Live, Missing, Slow]", rowTitles().toString());

        driver.rowMenu(4);
        driver.chooseOption(R.id.refresh);
        assertEquals("[Tone A, Tone C, Tone E]", rowTitles().toString());
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(driver.app, FILE);
        assertEquals(3, saved.toPlaylist(driver.app).size());

        driver.chooseInMenuShown(4);
        // Position 4 no longer exists among the three rows, so the screen reports it and starts
        // nothing.
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(driver.app).getNextStartedActivity());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        driver.open();
        driver.tapRow(2);
        assertEquals("Tone E", playing());
        assertTrue(player().isPlaying());
        assertEquals("Tone E", driver.text(R.id.track_title));
        // The row's status text comes from PlaylistAdapter, which shows the player state only on
        // the playlist's current row.
        assertEquals("Playing", ((TextView) driver.row(2).findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void playPauseStopPreviousAndNextByButtonsRowMenuAndOptions() {
        driver.open();
        assertTrue(player().isPlaying());
        driver.click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, driver.view(R.id.play).getVisibility());
        assertEquals(View.GONE, driver.view(R.id.pause).getVisibility());
        driver.click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, driver.view(R.id.pause).getVisibility());

        driver.click(R.id.next);
        assertEquals("Tone C", playing());
        driver.click(R.id.prev);
        assertEquals("Tone A", playing());

        // Row 1 is not the current track, so PlaylistAdapter gives it Stopped and offers play (14)
        // rather than pause (16).
        assertFalse(rowGroups(1).contains(16));
        driver.chooseInRowMenu(0, 16);
        assertTrue(player().isPaused());
        driver.chooseInRowMenu(0, 15);
        assertTrue(player().isPlaying());
        // Stop (17) is offered only while the current row is not stopped; after it, row 1's play
        // (14) starts Tone C.
        driver.chooseInRowMenu(0, 17);
        assertTrue(player().isStopped());
        driver.chooseInRowMenu(1, 14);
        assertEquals("Tone C", playing());
        driver.chooseOption(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void seekBarShowsAndSetsTheTime_pausedTimeBlinks_restartGoesBackToTheStart() {
        driver.open();
        driver.elapse(1000);
        assertEquals("0:01", driver.text(R.id.time_current));
        assertEquals("0:03", driver.text(R.id.time_total));
        SeekBar seekBar = (SeekBar) driver.view(R.id.seekbar);
        assertEquals(ScreenDriver.TRACK_MILLIS, seekBar.getMax());
        // fromUser is true, as for a drag; the player's position may differ from 2000 ms by up to
        // 50.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        driver.settle();
        assertEquals(2000, player().getCurrentPosition(), 50);
        assertEquals("0:02", driver.text(R.id.time_current));

        driver.click(R.id.pause);
        View time = driver.view(R.id.time_current);
        // While paused, the time blinks in half-second steps: hidden after 500 ms, shown after the
        // next 500 ms. After play it stays visible.
        driver.elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        driver.elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        driver.click(R.id.play);
        driver.elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Restart (18) is on row 0 because its player state is not Stopped; it sets the position
        // back near 0.
        driver.chooseInRowMenu(0, 18);
        assertEquals(0, player().getCurrentPosition(), 100);
        assertEquals("Tone A", playing());
    }

    @Test
    public void shuffleAndRepeatByButtonAndSubmenuAreRemembered() {
        driver.open();
        // One indicator tap turns shuffle on. The repeat indicator needs two taps to reach
        // ALL_TRACKS.
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        driver.chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        driver.click(R.id.indicator_repeat);
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        driver.chooseOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // Recreating the activity checks that the modes chosen last (sequential, single track) are
        // remembered.
        driver.activity = driver.controller.recreate().get();
        driver.settle();
        Menu menu = driver.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        driver.open();
        // Group 4 shares the row's track. The share option names what is playing, still Tone A
        // from opening.
        driver.chooseInRowMenu(1, 4);
        assertEquals("Listening to Tone C", sharedText());
        driver.chooseOption(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws IOException {
        savePlaylist();
        // The empty header map matches StreamTrackInfoTask's setDataSource call for web addresses,
        // so the retriever finds this metadata. The album is left out to check that a missing tag
        // is hidden.
        DataSource remote = DataSource.toDataSource(base + "/track.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        driver.open();

        driver.chooseInRowMenu(0, 6);
        assertEquals("Tone A", info(R.id.title_text));
        assertEquals("asset", info(R.id.description_text));
        assertNull(info(R.id.artist_text));
        closeInfo();
        driver.chooseInRowMenu(1, 6);
        assertEquals("The Artist", info(R.id.artist_text));
        assertEquals("1999", info(R.id.year_text));
        assertNull(info(R.id.album_text));
        closeInfo();
        driver.chooseInRowMenu(2, 6);
        // The live row's title, a blank line, then the current song from the /7.html page.
        String lineBreaks = System.getProperty("line.separator") + System.getProperty("line.separator");
        assertEquals("Live" + lineBreaks + "Song & Title", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Station is online"));
        assertTrue(info(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
    }

    @Test
    public void trackInfoThatCannotBeHad() throws IOException {
        savePlaylist();
        // With the status page at 404, the live row shows only its title and no station line.
        statsUp = false;
        driver.open();
        driver.chooseInRowMenu(2, 6);
        assertEquals("Live", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        closeInfo();
        driver.chooseInRowMenu(2, 6);
        assertEquals("Live", info(R.id.title_text));
        // The second look-up does not reach the server, so the counter stays at 1.
        assertEquals("a station that failed is not asked again", 1, statsAsked.get());
        closeInfo();

        // Row 3's asset does not exist, so the look-up fails with a toast.
        driver.chooseInRowMenu(3, 6);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationSoundAfterAskingForBothPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        driver.open();
        driver.chooseInRowMenu(1, 2);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        ShadowActivity.IntentForResult settings = shadowOf(driver.activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(Uri.parse("package:com.drameto.app"), settings.intent.getData());

        allowWriteSettings(true);
        // Allowed before the result is delivered, so the screen goes on to the storage permission.
        shadowOf(driver.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(driver.activity).getLastRequestedPermission();
        assertEquals(WRITE, request.requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(WRITE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        driver.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        driver.settle();

        // Row 1 of the default playlist is Tone C; SetRingtoneService names the copy after the
        // last part of its uri.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_c.wav");
        assertTrue(copy.exists());
        // The file uri is what addToMediaStore returns when the media store insert yields no uri.
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamNoStorageOrNoPhoneCannotGiveASound() throws IOException {
        savePlaylist();
        shadowOf(driver.app).grantPermissions(WRITE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.open();
        assertTrue(rowGroups(0).contains(1));
        driver.chooseInRowMenu(2, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        driver.chooseInRowMenu(0, 3);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // With storage removed, the screen shows a toast and starts no service.
        assertNull(shadowOf(driver.app).getNextStartedService());

        shadowOf((TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone action (group 1) leaves the row menu.
        assertFalse(rowGroups(0).contains(1));
    }

    @Test
    public void downloadsDeletesDownloadsAndPlaysAndCancels() throws Exception {
        savePlaylist();
        driver.open();
        final AudioCacheService cache = driver.running(AudioCacheService.class);
        final String remote = base + "/track.mp3";
        List<Integer> offered = rowGroups(1);
        assertTrue(offered.contains(11) && offered.contains(12) && !offered.contains(13) && !offered.contains(19));
        assertFalse("no download of a live stream", rowGroups(2).contains(12));

        driver.chooseInRowMenu(1, 12);
        driver.await(() -> cache.isCached(remote));
        assertTrue(new File(cache.getFilePath(remote)).exists());
        // Once cached, the row offers delete (19) instead; deleting also removes the file.
        assertTrue(rowGroups(1).contains(19));
        driver.chooseInRowMenu(1, 19);
        driver.await(() -> !cache.isCached(remote));
        assertFalse(new File(cache.getFilePath(remote)).exists());

        driver.chooseInRowMenu(1, 11);
        driver.await(() -> cache.isCached(remote) && player().isPlaying() && "Remote".equals(playing()));

        final String slow = base + "/slow.mp3";
        driver.chooseInRowMenu(4, 12);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // halfSent alone does not prove the cache has marked the item, so the test waits for the
        // DOWNLOADING state.
        driver.await(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        driver.chooseInRowMenu(4, 13);
        // Released only after cancel (13), so the blocked handler can finish while the item ends
        // CANCELLED and not cached.
        release.countDown();
        driver.await(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void playsADownloadedTrackFromItsCacheFile_streamsOneNotInTheCache() throws Exception {
        savePlaylist();
        final List<DataSource> played = new ArrayList<>();
        // Records every data source the player opens and gives each one the same length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(ScreenDriver.TRACK_MILLIS, 0);
        });
        driver.open();
        final AudioCacheService cache = driver.running(AudioCacheService.class);
        final String remote = base + "/track.mp3";
        driver.chooseInRowMenu(1, 12);
        driver.await(() -> cache.isCached(remote));

        driver.tapRow(1);
        String path = cache.getFilePath(remote);
        // The cached copy sits in the app's cached_audio folder, and the player opens that path
        // rather than the web address.
        assertEquals(new File(driver.app.getFilesDir(), "cached_audio").getPath(), new File(path).getParent());
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
        assertTrue(player().isPlaying() && !player().isStreaming());
        // A full pause, stop, restart and resume; afterwards the cache still marks the track it
        // plays as PLAYING.
        driver.controller.pause().stop().restart().resume();
        driver.settle();
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(remote).state);

        driver.tapRow(2);
        assertEquals(DataSource.toDataSource(base + "/live"), played.get(played.size() - 1));
        assertTrue(player().isStreaming());
    }

    @Test
    public void comingBackToTheScreenSyncsTheCacheWithTheFilesThere() throws IOException {
        savePlaylist();
        // An index that claims the remote track is downloaded into gone.mp3, a file that does not
        // exist. Single quotes are swapped for double quotes at 1097 to make JSON.
        String index = "{'items':[{'uri':'" + base + "/track.mp3','state':'DOWNLOADED','cached':true,'file':'gone.mp3','progress':0}]}";
        java.nio.file.Files.write(driver.app.getFileStreamPath(PlaylistAdapter.SHARED_CACHE).toPath(), index.replace('\'', '"').getBytes("UTF-8"));
        driver.open();
        driver.controller.pause().stop().restart().resume();
        driver.settle();
        // After the screen comes back, the entry is no longer cached and the row offers download
        // (12) again.
        assertFalse(driver.running(AudioCacheService.class).isCached(base + "/track.mp3"));
        assertTrue(rowGroups(1).contains(12));
    }

    @Test
    public void theListComesBackToWhereItWasScrolled() {
        driver.open();
        driver.list().scrollTo(0, driver.row(2).getTop());
        // Destroying the screen and opening a new driver checks that the scroll position outlives
        // the activity.
        driver.controller.pause().stop().destroy();

        ScreenDriver<Audio611610> again = new ScreenDriver<>(Audio611610.class);
        again.open();
        // A top above 0 keeps the scroll check from passing at 0.
        assertTrue(again.row(2).getTop() > 0);
        assertEquals(again.row(2).getTop(), again.list().getScrollY());
    }

    @Test
    public void playsTheTrackOfItsExtraWhenOpened_notWhenOpenedFromTheNotification() {
        // The AutoPlayTrack extra names position 2, Tone E. An intent marked fromNotification
        // starts no track.
        ScreenDriver<Audio611610> byExtra = new ScreenDriver<>(Audio611610.class,
                new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        byExtra.open();
        assertEquals("Tone E", byExtra.running(AudioService.class).getCurrentItem().title);
        byExtra.controller.pause().stop().destroy();

        ScreenDriver<Audio611610> fromNotification = new ScreenDriver<>(Audio611610.class,
                new Intent().putExtra("fromNotification", true));
        fromNotification.open();
        assertNull(fromNotification.running(AudioService.class).getCurrentItem());
    }

    @Test
    public void withNoPlaylistTheButtonsSaySo() {
        // A LOADING status in the manager's preferences: the screen opens with no rows, and next
        // and prev report that there is no playlist.
        driver.app.getSharedPreferences("com.drameto.app.Audio611610.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        driver.open();
        assertEquals(0, driver.list().getChildCount());
        driver.click(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        // Reset, so the prev assertion cannot pass on the toast that next showed.
        ShadowToast.reset();
        driver.click(R.id.prev);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
