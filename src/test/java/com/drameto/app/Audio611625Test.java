/*
 * Robolectric tests for the Audio611625 screen, each driven through its own ScreenDriver. serve
 * starts a loopback HttpServer only for tests that need network tracks. savedPlaylist writes the
 * playlist file that the screen then loads in place of its built-in tracks. The Before method
 * clears the shared cache and the current playlist so neither carries over from an earlier test.
 * Tests cover row playback, the track-info dialog for remote files, streams and missing assets,
 * sharing, the repeat button, and downloads through the bound cache service.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The third screen's own paths: its manager, its closures, its mended calls to the services. */
@RunWith(RobolectricTestRunner.class)
public class Audio611625Test {
    private final ScreenDriver<Audio611625> screen = new ScreenDriver<>(Audio611625.class);
    private HttpServer server;
    /**
     * Counts fetches of /7.html, so a test can show that statistics were asked for only once.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Ends the trickling /slow.mp3 response; stopServer counts it down so no handler keeps writing
     * after the test.
     */
    private final CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void forgetTheSharedState() {
        AudioCacheService.registerCache(PlaylistAdapter.SHARED_CACHE, null);
        // The current playlist is held statically, so without this reset a playlist from an
        // earlier test would be reused.
        Audio611625_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            slow.countDown();
            server.stop(0);
        }
    }

    /** Serves /7.html with the given body, /slow.mp3 as a file that trickles in, and any other path as a small file. */
    private String serve(final String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path other than /7.html gets 2048 zero bytes.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html") ? page.getBytes("UTF-8") : new byte[2048];
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                pageRequests.incrementAndGet();
            }
            if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                // Declares 1 MiB (1 << 20 = 1048576 bytes) and writes 2048 bytes every 20 ms, so
                // the whole file needs 512 rounds, over ten seconds, which keeps the download in
                // progress while a test cancels it.
                exchange.sendResponseHeaders(200, 1 << 20);
                try {
                    // The loop ends when slow is counted down; a failed write, as when the client
                    // drops the connection, ends it through the catch.
                    while (!slow.await(20, TimeUnit.MILLISECONDS)) {
                        exchange.getResponseBody().write(body);
                        exchange.getResponseBody().flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // the download was given up
                }
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves the screen's playlist file, as a former visit leaves it, so that the screen loads it. */
    private void savedPlaylist(String file, String type) throws IOException {
        // The expander builds the playlist from parallel arrays; here that is one track titled
        // "Station", described as "About it", of the given type name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio611625/playlist_5", "Tracks");
        expander.ownerClassName = Audio611625.class.getName();
        Playlist playlist = expander.expand(new String[]{file}, new String[]{"Station"},
                new String[]{"About it"}, new String[]{type}).build();
        // Saved under the file name the first test finds after opening, so the next open loads
        // this track instead of the screen's own.
        new Playlist.PlaylistFile(playlist).save(screen.app, "Audio611625_playlist.json");
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was dismissed or never shown; a hidden field reads
        // as null.
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void expandsItsTracksThroughItsManagerAndPlaysATappedRow() {
        screen.open();
        // The built-in list has three rows and is saved to its file on first open.
        assertEquals(3, screen.list().getChildCount());
        assertEquals("Tone F", ((TextView) screen.row(1).findViewById(R.id.title)).getText().toString());
        assertTrue(screen.app.getFileStreamPath("Audio611625_playlist.json").exists());

        screen.tapRow(1);
        AudioService service = screen.running(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone F", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws IOException {
        String uri = serve("") + "/track.mp3";
        // The shadow retriever matches only this exact data source, the uri plus an empty header
        // map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        savedPlaylist(uri, "REMOTE_FILE");
        screen.open();
        screen.chooseInRowMenu(0, 6);
        assertEquals("Station", dialogText(R.id.title_text));
        assertEquals("The Artist", dialogText(R.id.artist_text));
        assertEquals("The Album", dialogText(R.id.album_text));
        // Year and statistics were never given, so their fields stay hidden.
        assertEquals(null, dialogText(R.id.year_text));
        assertEquals("About it", dialogText(R.id.description_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void shoutcastTrackInfoShowsTheStationsStatusListenersAndBitrate() throws IOException {
        savedPlaylist(serve("<html><body>12,1,40,100,9,128,Some &amp; Song</body></html>") + "/stream", "LIVE_STREAM");
        screen.open();
        screen.chooseInRowMenu(0, 6);
        // The statistics come from the server, so the test waits for the dialog's title view
        // before reading it.
        screen.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        String nl = System.getProperty("line.separator");
        // The page's fields appear as 12 listeners with 9 unique, peak 40, maximum 100 and bitrate
        // 128, and its "&amp;" is shown as "&".
        assertEquals("Station" + nl + nl + "Some & Song", dialogText(R.id.title_text));
        assertEquals("Station is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStationWithoutStatisticsIsShownWithoutThemAndNotAskedAgain() throws IOException {
        // A page without statistics still gives a dialog with the title, but without the
        // statistics field.
        savedPlaylist(serve("no statistics here") + "/stream", "LIVE_STREAM");
        screen.open();
        screen.chooseInRowMenu(0, 6);
        assertEquals("Station", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        screen.chooseInRowMenu(0, 6);
        assertEquals("Station", dialogText(R.id.title_text));
        // The second dialog does not ask again, so the page was fetched only once.
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsWhatThePlaylistKnows() throws IOException {
        // An asset that cannot be opened still shows the title and description from the playlist.
        savedPlaylist("missing.wav", "ASSET_FILE");
        screen.open();
        screen.chooseInRowMenu(0, 6);
        assertEquals("Station", dialogText(R.id.title_text));
        assertEquals("About it", dialogText(R.id.description_text));
    }

    @Test
    public void shareAfterStopNamesTheSelectedTrack() {
        screen.open();
        // After stopping, share names the selected track, Tone D, and not the player's now-playing
        // text.
        screen.chooseOption(R.id.stop);
        screen.chooseOption(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatButtonSetsThePlayingPlaylistsMode() {
        screen.open();
        View repeat = screen.view(R.id.indicator_repeat);
        int[] at = new int[2];
        // The button must lie within the root view's width before it is clicked.
        repeat.getLocationOnScreen(at);
        assertTrue(repeat.getWidth() > 0 && at[0] >= 0);
        assertTrue(at[0] + repeat.getWidth() <= repeat.getRootView().getWidth());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.running(AudioService.class).getRepeatMode());
    }

    @Test
    public void downloadAndPlayThenDeleteGoThroughTheBoundCacheService() throws IOException {
        final String uri = serve("") + "/track.mp3";
        savedPlaylist(uri, "REMOTE_FILE");
        screen.open();
        final AudioService player = screen.running(AudioService.class);
        final AudioCacheService cache = screen.running(AudioCacheService.class);
        // Stopping first means that the later playing state was started by the row-menu choice.
        screen.chooseOption(R.id.stop);
        assertTrue(player.isStopped());

        screen.chooseInRowMenu(0, 11);
        screen.await(() -> cache.isCached(uri) && player.isPlaying());

        screen.chooseInRowMenu(0, 19);
        screen.await(() -> !cache.isCached(uri));
    }

    @Test
    public void aDownloadIsCancelledThroughTheBoundCacheService() throws IOException {
        final String uri = serve("") + "/slow.mp3";
        savedPlaylist(uri, "REMOTE_FILE");
        screen.open();
        final AudioCacheService cache = screen.running(AudioCacheService.class);
        screen.chooseInRowMenu(0, 12);
        // Waits until the trickling download is under way before cancelling it.
        screen.await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        screen.chooseInRowMenu(0, 13);
        screen.await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void comingBackToTheScreenForgetsADownloadWhoseFileIsGone() throws IOException {
        final String uri = serve("") + "/track.mp3";
        savedPlaylist(uri, "REMOTE_FILE");
        screen.open();
        final AudioCacheService cache = screen.running(AudioCacheService.class);
        screen.chooseInRowMenu(0, 12);
        screen.await(() -> cache.isCached(uri));
        // Deleting the file and returning to the screen makes it rebind the cache, which then
        // stops reporting the uri as cached.
        assertTrue(new File(cache.getFilePath(uri)).delete());

        screen.controller.pause().stop().restart().start().resume();
        screen.settle();
        assertFalse(cache.isCached(uri));
    }
}
