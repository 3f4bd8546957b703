/*
 * Starts SetRingtoneService with the same intent extras the screens use. The track it copies comes
 * from a local HTTP server, and the test checks the copied file, the system default sound and the
 * local broadcasts sent back. Before each test, the server is started and a receiver records the
 * last segment of each RINGTONE_SET or ERROR action. setAsSound runs onHandleIntent directly on
 * the test thread, then idles the main looper so the broadcasts arrive before the asserts.
 */
package com.drameto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens start it (setAsSound), with a track served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * These ten bytes are served as the track and compared byte for byte with the copied file.
     */
    private static final byte[] TONE = {73, 68, 51, 4, 0, 0, 1, 2, 3, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one entry per broadcast received, in arrival order, for example RINGTONE_SET or ERROR.
     */
    private final List<String> replies = new ArrayList<>();
    private HttpServer server;

    @Before
    public void serveTheTrack() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only /tracks/tone.mp3 exists; a length of -1 sends the 404 with no body.
                boolean found = exchange.getRequestURI().getPath().equals("/tracks/tone.mp3");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(TONE);
                }
                out.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter("com.drameto.app.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.drameto.app.SetRingtoneService.ERROR");
        // An IntentFilter matches an intent only if the filter holds every category the intent
        // carries, so DEFAULT lets broadcasts that carry it through.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, so "...SetRingtoneService.RINGTONE_SET"
                // is recorded as RINGTONE_SET.
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void setAsSound(String path, int ringtoneType) {
        // Builds a REMOTE_FILE item whose address points at this test's server and port, so only
        // the path decides whether the download finds the track.
        AudioItem item = new AudioItem("Tone", "", "http://127.0.0.1:" + server.getAddress().getPort() + path,
                AudioItem.TrackType.REMOTE_FILE);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.drameto.app.SetRingtoneService.AUDIO_FOLDER", "Audio611610/playlist_0");
        intent.putExtra("com.drameto.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // Calling onHandleIntent directly finishes the download and copy before setAsSound
        // returns, with no worker thread to wait on.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheTrackAsRingtoneNotificationSoundAndAlarm() throws IOException {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // For each type, the copy must appear in the matching public folder under the address's
        // last path segment, tone.mp3. The default URI for that type must point at that file, and
        // the i-th reply must be RINGTONE_SET.
        for (int i = 0; i < types.length; i++) {
            setAsSound("/tracks/tone.mp3", types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.mp3");
            assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(types[i] + " set", "RINGTONE_SET", replies.get(i));
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedOrAnUnknownTypeIsAnError() {
        // The missing track gets a 404. 3 is none of RingtoneManager's single types (1, 2 and 4),
        // so it is an unknown type.
        setAsSound("/tracks/missing.mp3", RingtoneManager.TYPE_RINGTONE);
        setAsSound("/tracks/tone.mp3", 3);
        assertEquals("[ERROR, ERROR]", replies.toString());
        // Neither failed call leaves a default ringtone set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
