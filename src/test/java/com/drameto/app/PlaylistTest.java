/*
 * Checks how a Playlist of tone_<i>.wav asset tracks moves between tracks under each repeat mode
 * and under shuffle. The walk helper calls next() from "no current track" and records each index
 * until none is current again. The shuffle test also saves the shuffled playlist through
 * PlaylistFile and reloads it, to show the shuffled order is kept.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count ASSET_FILE tracks through PlaylistExpander, passing the same name
     * array for three of expand's arguments; for example, count 3 gives tone_0.wav to tone_2.wav.
     */
    private static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone_" + i + ".wav";
            types[i] = "ASSET_FILE";
        }
        return new Playlist.PlaylistExpander("Test/playlist_1", null).expand(files, files, files, types).build();
    }

    /** The indexes next() walks through from no current track until none is current again (at most 2n steps). */
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason) {
        List<Integer> seen = new ArrayList<>();
        // The walk starts with -1 as the current index, so the first next() picks the first track
        // of the active order.
        playlist.setCurrentIndex(-1);
        // The 2n bound ends a walk that never returns to -1; with ALL_TRACKS and 3 tracks, it
        // records exactly two rounds.
        for (int i = 0; i < 2 * playlist.size(); i++) {
            playlist.next(reason);
            if (playlist.getCurrentIndex() == -1) {
                break;
            }
            seen.add(playlist.getCurrentIndex());
        }
        return seen;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // Without repeat, the next() after track 2 sets the index to -1, so the walk stops there;
        // previous() from track 0 stays on 0.
        assertEquals(List.of(0, 1, 2), walk(playlist, Playlist.AdvanceReason.COMPLETED));
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next() after 2 goes to 0, and previous() from 0 goes to the
        // last track, 2.
        assertEquals(List.of(0, 1, 2, 0, 1, 2), walk(playlist, Playlist.AdvanceReason.COMPLETED));
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays the current track only when it COMPLETED; a MANUAL next() still moves
        // on.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMakesTheOrderThatShuffleModeFollowsAndTheFileKeeps() throws Exception {
        Playlist playlist = playlist(10);
        Playlist unshuffled = playlist(10);
        playlist.shuffle();
        assertEquals("SEQUENTIAL ignores the shuffled order", List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9),
                walk(playlist, Playlist.AdvanceReason.MANUAL));

        // Once SHUFFLE is set, next() follows the order made by shuffle(); the sorted copy shows
        // each of the 10 indexes is visited once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = walk(playlist, Playlist.AdvanceReason.MANUAL);
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), sorted);
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), order);
        // hasSameOrder compares the track order with a fresh playlist of the same 10 tracks, so
        // shuffle() must have changed it.
        assertFalse(playlist.hasSameOrder(unshuffled));

        Application app = RuntimeEnvironment.getApplication();
        // The playlist is saved to shuffled.json and read back into a new PlaylistFile; the copy
        // it gives must match both the order and the SHUFFLE walk.
        new Playlist.PlaylistFile(playlist).save(app, "shuffled.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "shuffled.json");
        Playlist copy = file.toPlaylist(app);
        assertTrue(copy.hasSameOrder(playlist));
        assertEquals(order, walk(copy, Playlist.AdvanceReason.MANUAL));
    }
}
