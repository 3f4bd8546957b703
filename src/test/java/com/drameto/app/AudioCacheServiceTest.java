/*
 * Exercises AudioCacheService bound as the screens bind it, running the services it starts by hand
 * and watching its local broadcasts. Each test gets a loopback HTTP server whose paths choose the
 * outcome: /missing answers 404, names ending .html come back as text/html, /slow sends half the
 * track and waits on a latch, and everything else sends the whole 200000-byte track. Robolectric
 * only records started services, so runNext takes the next recorded intent and run dispatches it
 * to FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, after which await
 * idles the main looper until a condition holds or ten seconds pass. Index files are written as
 * JSON with single quotes turned into double ones.
 */
package com.drameto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name of the index the service selects by default in these tests; LEGACY is the older index
     * merged into it.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String LEGACY = "Audio611616_cache.dat";
    private static final String EXTRA = "com.drameto.app.extra.";
    /**
     * Every response body; filled in setUp with (i * 31) bytes so a reordered or truncated copy
     * fails the byte comparison.
     */
    private static final byte[] TRACK = new byte[200000];

    /**
     * Counted down by the /slow handler once the first half is flushed, so a test knows a download
     * is really in progress.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the /slow handler until a test or tearDown lets it send the second half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching local broadcast, in arrival order; received() filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    private PendingIntent play;

    @Before
    public void setUp() throws IOException {
        // A byte cast keeps only the low 8 bits, so the pattern repeats every 256 bytes.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) (i * 31);
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(LEGACY, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 tells HttpServer there is no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared even for /slow, so a stalled transfer is known to be
            // incomplete, not merely short.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            int half = path.startsWith("/slow") ? TRACK.length / 2 : TRACK.length;
            out.write(TRACK, 0, half);
            out.flush();
            if (half < TRACK.length) {
                halfSent.countDown();
                try {
                    // The 10-second cap stops a handler from hanging if a test never releases it.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, half, TRACK.length - half);
                } catch (InterruptedException | IOException ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // An intent with categories matches only a filter holding all of them, so the default
        // category is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED LOADED SAVED CANCELLED ERROR".split(" ")) {
            filter.addAction("com.drameto.app.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The autoplay callback handed to downloads; the tests expect its PLAY action among the
        // started services once a download ends.
        play = PendingIntent.getService(app, 1, new Intent("com.drameto.app.audio.action.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // As the screens bind it
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Taking the instance from the binder gives the object a bound screen would use, not just
        // the controller's.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = binder.serviceRef.get();
    }

    @After
    public void tearDown() {
        // Released first so a /slow handler still waiting can finish before the server stops.
        release.countDown();
        server.stop(0);
        if (downloader != null) downloader.destroy();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling each turn delivers posted main-thread work such as broadcasts; the 5 ms sleep
            // lets the downloader and server threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast." + name)) found.add(intent);
        }
        return found;
    }

    /** Runs a service the cache started, as the system would. */
    private void run(Intent intent) {
        // Dispatches by component class: the downloader is built once and reused for every
        // command, while the other three are built per intent and run synchronously on this thread
        // through onHandleIntent.
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class, intent).create();
            downloader.withIntent(intent).startCommand(0, 1);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            // Any class besides the four fails here, so an unexpected service start cannot pass
            // unnoticed.
            assertEquals(AudioCacheUpdater.class.getName(), name);
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
        // Delivers whatever the service posted to the main thread before the caller inspects
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the preceding call started no service.
        assertNotNull(intent);
        run(intent);
    }

    private void send(String action, String uri, boolean autoplay) {
        Intent intent = new Intent("com.drameto.app.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri);
        // Autoplay adds both the flag and the PendingIntent to fire once the file is in place.
        if (autoplay) intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Downloads as a screen's menu does, and waits for the outcome. */
    private void download(final String uri, boolean autoplay) throws InterruptedException {
        // The service is expected to start exactly one service for this, the downloader run next;
        // await then stops on either end state so failures return too.
        send("DOWNLOAD", uri, autoplay);
        runNext();
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED || cache.getItem(uri).state == CacheItem.CacheState.ERROR);
    }

    private void writeIndex(String filename, String json) throws IOException {
        // Lets callers write JSON inline with single quotes, for example {'uri':'u/a'} becomes
        // {"uri":"u/a"}.
        Files.write(app.getFileStreamPath(filename).toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static String item(String uri, boolean cached, String file, int progress) {
        // Builds one index entry; cached picks DOWNLOADED as its state, otherwise NONE.
        return "{'uri':'" + uri + "','state':'" + (cached ? "DOWNLOADED" : "NONE") + "','cached':" + cached
                + ",'file':'" + file + "','progress':" + progress + "}";
    }

    @Test
    public void selectsTheSharedIndexAndMergesALegacyOneOnce() throws Exception {
        // Both indexes hold u/c and u/d with opposite cached flags, so the merge rule can be
        // checked on each side.
        writeIndex(SHARED, "{'items':[" + item("u/a", true, "a.mp3", 0) + "," + item("u/c", true, "c.mp3", 5)
                + "," + item("u/d", false, "", 0) + "]}");
        writeIndex(LEGACY, "{'items':[" + item("u/b", true, "b.mp3", 0) + "," + item("u/c", false, "", 0)
                + "," + item("u/d", true, "d.mp3", 0) + "]}");

        cache.selectFile(SHARED);
        cache.mergeCache(LEGACY);
        // Two services are run in turn, one after each call, and the legacy file's removal marks
        // the merge as done.
        runNext();
        runNext();
        await(() -> !app.getFileStreamPath(LEGACY).exists());

        assertEquals(2, received("LOADED").size());
        assertTrue(cache.isCached("u/a"));
        assertEquals(new File(cache.getCacheDirectory(), "b.mp3").getPath(), cache.getFilePath("u/b"));
        // Where both indexes hold a track, the one with a cached file wins
        assertEquals("c.mp3", cache.getItem("u/c").fileName);
        // The shared entry is kept whole, including its progress of 5, because it is the cached
        // one.
        assertEquals(5, cache.getItem("u/c").progress);
        // For u/d the legacy entry wins, as only it is cached.
        assertTrue(cache.isCached("u/d"));

        // A second merge of the same legacy name starts nothing once the first succeeded.
        cache.mergeCache(LEGACY);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anIndexThatCannotBeReadIsReportedAndNotMerged() throws Exception {
        writeIndex(SHARED, "not an index");
        writeIndex(LEGACY, "{'items':[{'uri':'u/b'}]}");

        cache.selectFile(SHARED);
        cache.mergeCache(LEGACY);
        runNext();
        runNext();

        // The unreadable shared index gives exactly one ERROR broadcast.
        assertEquals(1, received("ERROR").size());
        assertFalse(cache.isTracked("u/b"));
        // After the failure the legacy file is left in place, and a later merge starts a service
        // again.
        assertTrue(app.getFileStreamPath(LEGACY).exists());
        cache.mergeCache(LEGACY);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void savesTheIndexOnlyWhenItChanged() throws Exception {
        cache.selectFile(SHARED);
        runNext();
        // Changes an item so the index differs from what was loaded.
        cache.setItemProgress("u/a", 42);
        Intent save = new Intent("com.drameto.app.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        controller.withIntent(save).startCommand(0, 1);
        runNext();
        assertEquals(SHARED, received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Nothing changed since the last save, so this request must start no service.
        controller.withIntent(save).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        // The next start of the app reads it back
        controller.destroy();
        // Registered again before a new instance is built, as at the next start of the app, which
        // must read the saved progress of 42.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.selectFile(SHARED);
        runNext();
        assertEquals(42, next.getItem("u/a").progress);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndPlaysItOnce() throws Exception {
        // A path with an escaped space and a query, to check how the cached file is named.
        String uri = base + "/music/track%201.mp3?x=1";
        download(uri, true);

        File file = new File(cache.getFilePath(uri));
        // The query is dropped and the '%' becomes '_': "track%201.mp3?x=1" is stored as
        // "track_201.mp3".
        assertEquals(new File(cache.getCacheDirectory(), "track_201.mp3"), file);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The temporary download file is gone once the final file exists.
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(cache.isCached(uri));
        assertEquals(file.getPath(), received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("com.drameto.app.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // The PLAY intent is started exactly once after the download.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyInTheCacheIsNotDownloadedAgain() throws Exception {
        String uri = base + "/track.mp3";
        download(uri, false);

        // A second request for a cached track only broadcasts ALREADY_IN_CACHE, starts nothing and
        // stops the foreground state.
        send("DOWNLOAD", uri, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Unless its file is gone
        new File(cache.getFilePath(uri)).delete();
        // With the file deleted the item is no longer taken as cached, so downloadFile accepts it
        // and starts a service.
        assertTrue(cache.downloadFile(uri));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nothingIsDownloadedOrDeletedWhenCachingIsSwitchedOff() {
        // The preference is committed synchronously so the service sees it on the very next call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audio_cache_enabled", false).commit();
        cache.setItemFlag("u/a", true);

        assertFalse(cache.downloadFile(base + "/track.mp3"));
        assertFalse(cache.deleteFile("u/a"));
        assertNull(shadowOf(app).getNextStartedService());
        // No foreground notification was ever posted, not just one later removed.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aDownloadCancelledHalfWayLeavesNoFile() throws Exception {
        final String uri = base + "/slow.mp3";
        assertTrue(cache.downloadFile(uri));
        runNext();
        // Waits for the server to send half, then for the service to report DOWNLOADING, so the
        // cancel lands mid-transfer.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // The cancel starts a service that must run before the transfer is let go.
        runNext();
        // Lets the server thread finish; the download must still end CANCELLED, not DOWNLOADED.
        release.countDown();
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertFalse(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadReportsAnError() throws Exception {
        // Both downloads end in ERROR: the first from the 404, the second from the text/html
        // content type.
        download(base + "/missing.mp3", false);
        download(base + "/page.html", false);

        List<Intent> errors = received("ERROR");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(base + "/missing.mp3", errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // Neither failure leaves a file, final or temporary, in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFileOrReportsWhyItCannot() throws Exception {
        final String uri = base + "/track.mp3";
        download(uri, false);
        final String path = cache.getFilePath(uri);
        send("DELETE", uri, false);
        await(() -> !received("DELETED").isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After a delete the item stays tracked, with state READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);

        final String other = base + "/other.mp3";
        download(other, false);
        File file = new File(cache.getFilePath(other));
        // The cached file is swapped for a non-empty directory of the same name, so the service's
        // delete of that path fails.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        send("DELETE", other, false);
        await(() -> !received("ERROR").isEmpty());
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A delete that fails leaves the item marked cached.
        assertTrue(cache.isCached(other));
    }

    @Test
    public void aDownloadForAnIndexNoLongerActiveIsMarkedInItsFile() throws Exception {
        final String uri = base + "/track.mp3";
        cache.selectFile(SHARED);
        runNext();
        // The download intent is taken from the recorded starts before another index is selected,
        // so it runs only after the switch.
        cache.download(uri, false, true, play);
        Intent downloadIntent = shadowOf(app).getNextStartedService();
        cache.selectFile(LEGACY);
        runNext();
        // Two services run after selecting LEGACY while SHARED was active.
        runNext();

        run(downloadIntent);
        // Once the download ends the service starts one more service, which records the result in
        // the SHARED file on disk.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runNext();

        // The finished download is recorded in the index it began under, which is no longer the
        // active one.
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(SHARED), 10).isCached(uri));
        // The active index never learns of the track, yet the DOWNLOADED broadcast and the PLAY
        // intent still go out.
        assertFalse(cache.isTracked(uri));
        assertEquals(1, received("DOWNLOADED").size());
        assertEquals("com.drameto.app.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void itemStateCallsKeepTheIndex() {
        cache.setItemStatus("u/a", CacheItem.CacheState.PLAYING);
        // The STATUS_CHANGE broadcast is sent through the main looper, so it is idled before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("PLAYING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("u/a", change.getStringExtra(EXTRA + "FILE"));

        cache.setItemProgressStatus("u/a", 7, CacheItem.CacheState.PAUSED);
        cache.setItemFlag("u/a", true);
        CacheItem item = cache.getItem("u/a");
        assertEquals(7, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(cache.isCached("u/a"));
        // The screens look a cached file up by its file name
        assertEquals(new File(cache.getCacheDirectory(), "x.mp3").getPath(), cache.getFilePath("x.mp3"));
        assertFalse(cache.isTracked("u/b"));
        // An untracked uri gives an item in state NONE, not null.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("u/b").state);
    }
}
