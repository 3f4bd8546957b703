/*
 * Tests the screens' playlist managers, IntentServices that load, expand, save and cancel
 * playlists and report through local broadcasts named with a per-screen prefix. Most tests drive
 * Audio611610's manager. Setup clears its static loaded playlist and records each broadcast under
 * its prefix, and run calls onHandleIntent directly, idles the main looper so the broadcasts
 * arrive, and returns their short names in order. An AudioService built without a start intent
 * shows whether a manager passes its playlist on to a stopped service. Other tests loop over all
 * nine manager classes to check the hand-over after expansion, manifest registration and NOT_FOUND
 * answers.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the Audio611610 manager: actions are P + action.X and broadcasts P +
     * broadcast.X.
     */
    private static final String P = "com.drameto.app.Audio611610.PlaylistManager.";
    /**
     * Extra keys share one prefix across managers, so the tests for other managers use E as well.
     */
    private static final String E = "com.drameto.app.PlaylistManager.extra.";
    private static final String FILE = "Audio611610_playlist.json";
    private static final String ID = "Audio611610/playlist_0";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> audioService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The loaded playlist is static, so it is cleared to keep one test's playlist out of the
        // next.
        Audio611610_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (audioService != null) {
            audioService.destroy();
        }
    }

    private Audio611610_PlaylistManager manager() {
        return Robolectric.buildService(Audio611610_PlaylistManager.class).create().get();
    }

    /** Runs the job and returns the action names (without prefix) broadcast, in order. */
    private List<String> run(Audio611610_PlaylistManager manager, Intent intent) {
        // Cleared first, so the returned names and later broadcasts.get(i) calls refer to this job
        // only.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips P + broadcast., so an action ending in broadcast.PLAYLIST_SAVED becomes
            // PLAYLIST_SAVED.
            names.add(broadcast.getAction().substring((P + "broadcast.").length()));
        }
        return names;
    }

    private Intent loadIntent(String filename) {
        // As Audio611610.loadPlaylist builds it.
        Intent intent = new Intent(P + "action.LOAD", null, app, Audio611610_PlaylistManager.class);
        intent.putExtra(E + "FILENAME", filename);
        // 86400000 ms is one day; the stale-file test writes a timestamp two days old against this
        // limit.
        intent.putExtra(E + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    private Intent expandIntent() {
        // As Audio611610.expandPlaylist builds it, with the unexpanded playlist handed over first.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = ID;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.drameto.app.Audio611610";
        // The unexpanded playlist is set as loaded before the intent is built, as the EXPAND job
        // expects to find it there.
        Audio611610_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent(P + "action.EXPAND", null, app, Audio611610_PlaylistManager.class);
        intent.putExtra(E + "FILES_RES_ID", R.array.Audio611610_track_files);
        intent.putExtra(E + "TITLES_RES_ID", R.array.Audio611610_track_titles);
        intent.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio611610_track_descriptions);
        intent.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio611610_track_types);
        intent.putExtra(E + "FILENAME", FILE);
        // Asking for a save after expanding makes the job broadcast PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        intent.putExtra(E + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Builds the same tracks straight from the four resource arrays, for the service's starting
     * playlist and for the files the tests save.
     */
    private Playlist expanded() {
        return new Playlist.PlaylistExpander(ID, null).fromResources(app, R.array.Audio611610_track_files,
                R.array.Audio611610_track_titles, R.array.Audio611610_track_descriptions,
                R.array.Audio611610_track_types).build();
    }

    private AudioService runningAudioService(Playlist playlist) {
        // Created without a start command; setPlaylist gives it the playlist the manager is
        // expected to replace.
        audioService = Robolectric.buildService(AudioService.class).create();
        audioService.get().setPlaylist(playlist);
        return audioService.get();
    }

    /**
     * Writes raw text over the playlist file, bypassing PlaylistFile, so a test can plant an old
     * timestamp or content that is not JSON.
     */
    private void writeFile(String text) throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void expandBuildsTheScreensTracksAndSavesThem() throws Exception {
        // The service starts with a separate instance, so the later assertSame shows it received
        // the manager's playlist.
        AudioService service = runningAudioService(expanded());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager(), expandIntent()));
        assertEquals(ID, broadcasts.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(FILE, broadcasts.get(1).getStringExtra(E + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio611610_PlaylistManager.readStatus(app));
        Playlist playlist = Audio611610_PlaylistManager.getLoadedPlaylist();
        assertSame("the stopped service takes the expanded playlist", playlist, service.getPlaylist());
        assertEquals(3, playlist.size());
        assertEquals("Tone C", playlist.getItem(1).title);
        assertEquals("A short tone at 523 Hz", playlist.getItem(1).description);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            assertTrue(item.isAsset());
            // The screens open asset tracks at <folder>/<uri>.
            app.getAssets().open(playlist.folder + "/" + item.uri).close();
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // A save and reload through PlaylistFile must give back the same content as the playlist
        // in memory.
        assertTrue(file.toPlaylist(app).contentEquals(playlist));

        // SAVE writes what the screen holds now.
        playlist.setCurrentIndex(2);
        assertEquals(List.of("PLAYLIST_SAVED"), run(manager(),
                new Intent(P + "action.SAVE", null, app, Audio611610_PlaylistManager.class).putExtra(E + "FILENAME", FILE)));
        file.load(app, FILE);
        assertEquals(2, file.toPlaylist(app).getCurrentIndex());
    }

    @Test
    public void everyOtherManagerHandsTheStoppedServiceTheExpandedPlaylist() throws Exception {
        Map<Class<? extends IntentService>, Consumer<Playlist>> managers = new LinkedHashMap<>();
        managers.put(Audio611616_PlaylistManager.class, Audio611616_PlaylistManager::setSharedPlaylist);
        managers.put(Audio611622_PlaylistManager.class, Audio611622_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio611625_PlaylistManager.class, Audio611625_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio611630_PlaylistManager.class, Audio611630_PlaylistManager::setCurrentPlaylist);
        managers.put(Audioplayer_1595883724_36eb13febd_PlaylistManager.class, Audioplayer_1595883724_36eb13febd_PlaylistManager::setCurrentPlaylist);
        managers.put(Audioplayer_1595893669_97ca3e0335_PlaylistManager.class, Audioplayer_1595893669_97ca3e0335_PlaylistManager::setLoadedPlaylist);
        managers.put(Audioplayer_1597704840_b6b7d090ab_PlaylistManager.class, Audioplayer_1597704840_b6b7d090ab_PlaylistManager::setCurrentPlaylist);
        managers.put(Audioplayer_1617467807_676087d135_PlaylistManager.class, Audioplayer_1617467807_676087d135_PlaylistManager::setPlaylist);
        AudioService service = runningAudioService(null);
        // onHandleIntent is protected in IntentService, so it is called through reflection with
        // accessibility on; invoke still dispatches to each manager's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Map.Entry<Class<? extends IntentService>, Consumer<Playlist>> manager : managers.entrySet()) {
            // For example Audio611616_PlaylistManager gives Audio611616, which forms both the
            // playlist id and the action prefix.
            String name = manager.getKey().getSimpleName().replace("_PlaylistManager", "");
            Playlist unexpanded = new Playlist.PlaylistExpander(name + "/playlist_0", "Tracks").build();
            // Each manager receives the unexpanded playlist through its own static setter, and the
            // service holds the same playlist before the job runs.
            manager.getValue().accept(unexpanded);
            service.setPlaylist(unexpanded);
            Intent intent = new Intent("com.drameto.app." + name + ".PlaylistManager.action.EXPAND", null, app, manager.getKey());
            // Every manager expands from Audio611610's resource arrays, so three tracks are
            // expected in each case.
            intent.putExtra(E + "FILES_RES_ID", R.array.Audio611610_track_files);
            intent.putExtra(E + "TITLES_RES_ID", R.array.Audio611610_track_titles);
            intent.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio611610_track_descriptions);
            intent.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio611610_track_types);
            handle.invoke(Robolectric.buildService(manager.getKey()).create().get(), intent);
            shadowOf(Looper.getMainLooper()).idle();
            // The manager's name is the assertion message, so a failure names the manager whose
            // hand-over failed.
            assertEquals(name, 3, service.getPlaylist().size());
        }
    }

    @Test
    public void loadGivesTheSavedPlaylistToTheScreenAndTheStoppedService() throws Exception {
        Playlist saved = expanded();
        // Saving with current index 1 lets contentEquals check that the index survives the load.
        saved.setCurrentIndex(1);
        new Playlist.PlaylistFile(saved).save(app, FILE);
        AudioService service = runningAudioService(expanded());

        assertEquals(List.of("PLAYLIST_LOADED"), run(manager(), loadIntent(FILE)));
        assertEquals(FILE, broadcasts.get(0).getStringExtra(E + "FILENAME"));
        assertEquals(ID, broadcasts.get(0).getStringExtra(E + "PLAYLIST_ID"));
        // A file within the one-day limit is loaded with status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio611610_PlaylistManager.readStatus(app));
        Playlist loaded = Audio611610_PlaylistManager.getLoadedPlaylist();
        Playlist.resetComparison();
        assertTrue(loaded.contentEquals(saved));
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void loadRefusesMissingStaleForeignAndUnnamedFiles() throws Exception {
        Audio611610_PlaylistManager manager = manager();
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(manager, loadIntent(FILE)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(E + "STATUS"));

        new Playlist.PlaylistFile(expanded()).save(app, FILE);
        File onDisk = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(onDisk.toPath()), StandardCharsets.UTF_8));
        // A timestamp two days back exceeds the one-day MAX_AGE_MILLISECS, so the load reports
        // STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        writeFile(json.toString());
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(manager, loadIntent(FILE)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(E + "STATUS"));
        // The screens' createLoadIntent asks for no age limit.
        assertEquals(List.of("PLAYLIST_LOADED"), run(manager, Audio611610_PlaylistManager.createLoadIntent(app, FILE)));

        // Content that is not JSON makes the load report ERROR_LOADING.
        writeFile("<playlist>not JSON</playlist>");
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(manager, loadIntent(FILE)));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(E + "STATUS"));

        // A load with an empty filename broadcasts ERROR rather than PLAYLIST_NOT_LOADED and
        // stores the ERROR_LOADING status.
        assertEquals(List.of("ERROR"), run(manager, loadIntent("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio611610_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheJobsThatFollow() throws Exception {
        new Playlist.PlaylistFile(expanded()).save(app, FILE);
        // The manager is created with a CANCEL intent and started once, so onStartCommand sees the
        // cancel before any job runs on this instance.
        ServiceController<Audio611610_PlaylistManager> controller = Robolectric.buildService(
                Audio611610_PlaylistManager.class, new Intent(P + "action.CANCEL", null, app, Audio611610_PlaylistManager.class));
        controller.create().startCommand(0, 1);

        // The LOAD that follows is refused with CANCELLED_LOADING, sets no playlist and leaves the
        // loading flag off.
        assertEquals(List.of("ERROR"), run(controller.get(), loadIntent(FILE)));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(E + "STATUS"));
        assertNull(Audio611610_PlaylistManager.getLoadedPlaylist());
        assertFalse(Audio611610_PlaylistManager.isLoading(app));
    }

    @Test
    public void everyManagerIsRegisteredAndTheScreensOnesAnswerTheirScreensStrings() throws Exception {
        Class<?>[] managers = {Audio611610_PlaylistManager.class, Audio611616_PlaylistManager.class,
                Audio611622_PlaylistManager.class, Audio611625_PlaylistManager.class, Audio611630_PlaylistManager.class,
                Audioplayer_1595883724_36eb13febd_PlaylistManager.class, Audioplayer_1595893669_97ca3e0335_PlaylistManager.class,
                Audioplayer_1597704840_b6b7d090ab_PlaylistManager.class, Audioplayer_1617467807_676087d135_PlaylistManager.class};
        for (Class<?> manager : managers) {
            // getServiceInfo throws NameNotFoundException for a component missing from the
            // manifest, failing the test.
            assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, manager), 0));
        }

        List<Intent> received = new ArrayList<>();
        String[] prefixes = {"com.drameto.app.Audio611616.PlaylistManager.", "com.drameto.app.Audio611625.PlaylistManager.",
                "com.drameto.app.Audio611630.PlaylistManager."};
        for (String prefix : prefixes) {
            // One receiver for each screen prefix, all appending to the same list.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }
        // Each screen's own createLoadIntent for a file that was never written must be answered
        // under that screen's prefix.
        Robolectric.buildService(Audio611616_PlaylistManager.class).create().get()
                .onHandleIntent(Audio611616_PlaylistManager.createLoadIntent(app, "x.json"));
        Robolectric.buildService(Audio611625_PlaylistManager.class).create().get()
                .onHandleIntent(Audio611625_PlaylistManager.createLoadIntent(app, "x.json"));
        Robolectric.buildService(Audio611630_PlaylistManager.class).create().get()
                .onHandleIntent(Audio611630_PlaylistManager.createLoadIntent(app, "x.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, received.size());
        for (int i = 0; i < 3; i++) {
            // The jobs ran in the order of prefixes, and the receivers got the broadcasts in that
            // order on the idle, so entry i must carry prefix i and status NOT_FOUND.
            assertTrue(received.get(i).getAction().startsWith(prefixes[i]));
            assertEquals("NOT_FOUND", received.get(i).getStringExtra(E + "STATUS"));
        }
    }
}
