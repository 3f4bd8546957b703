package com.drameto.app;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track and the shuffle and repeat modes that
 * next() and previous() follow. The id names the playlist; it is also the asset folder of its
 * asset tracks (folder).
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistOrigin { AUTOMATIC }

    /** Why next() is called: the user asked for it, or the current track came to its end. */
    enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random random = new Random();

    // The last comparison made by contentEquals, until resetComparison().
    private static Playlist comparedPlaylist;
    private static Object comparedWith;
    private static boolean comparedResult;

    String id;
    String title;
    String folder;
    String description;
    String image;
    String author;
    String category;
    PlaylistOrigin origin;
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int[] shuffledOrder;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        shuffledOrder = new int[items.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = i;
        }
    }

    /** Whether the resources hold a track list (one type for each file) for a manager to expand. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        try {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayRes);
            String[] types = res.getStringArray(typesArrayRes);
            return files.length > 0 && types.length == files.length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** Forgets the last comparison, so that the next contentEquals compares afresh. */
    static synchronized void resetComparison() {
        comparedPlaylist = null;
        comparedWith = null;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at index current; an index outside the list leaves no current track. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the track at index (the key the audio cache knows it by), or null. */
    String getFileName(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The same playlist (same id), whatever its content. */
    boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Everything equal: names, tracks, current track, order and modes (not the player state). */
    boolean contentEquals(Object other) {
        synchronized (Playlist.class) {
            if (this == comparedPlaylist && other == comparedWith) {
                return comparedResult;
            }
        }
        boolean result = false;
        if (other instanceof Playlist) {
            Playlist that = (Playlist) other;
            result = AudioItem.equal(id, that.id) && AudioItem.equal(title, that.title)
                    && AudioItem.equal(folder, that.folder) && AudioItem.equal(description, that.description)
                    && AudioItem.equal(image, that.image) && AudioItem.equal(author, that.author)
                    && AudioItem.equal(category, that.category) && origin == that.origin
                    && AudioItem.equal(ownerClassName, that.ownerClassName)
                    && shuffleMode == that.shuffleMode && repeatMode == that.repeatMode
                    && currentIndex == that.currentIndex && hasSameOrder(that)
                    && items.size() == that.items.size();
            for (int i = 0; result && i < items.size(); i++) {
                result = items.get(i).contentEquals(that.items.get(i));
            }
        }
        synchronized (Playlist.class) {
            comparedPlaylist = this;
            comparedWith = other;
            comparedResult = result;
        }
        return result;
    }

    /** Whether both playlists have the same shuffled order. */
    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(shuffledOrder, other.shuffledOrder);
    }

    /** Makes a new random order, which next() and previous() follow in SHUFFLE mode. */
    void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        shuffledOrder = order;
    }

    /**
     * Moves to the next track of the play order. With ONE_TRACK a track that came to its end
     * stays current (a MANUAL move still moves). Past the last track ALL_TRACKS starts again at
     * the first; otherwise no track is current (-1), and the next move starts at the first.
     */
    void next(AdvanceReason reason) {
        int count = items.size();
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position + 1 < count) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS && count > 0) {
            currentIndex = order[0];
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track of the play order. On the first track ALL_TRACKS goes round to
     * the last; otherwise the first track stays current. With no current track it goes to the last.
     */
    void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            currentIndex = order[count - 1];
        } else if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[count - 1];
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. The screens build one without tracks (expand not called) that a
     * PlaylistManager then expands from the four resource arrays on its own thread.
     */
    public static class PlaylistExpander {

        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        String id;
        String title;
        PlaylistOrigin origin;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        String description;
        String image;
        String author;
        String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            try {
                return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                        res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            } catch (Resources.NotFoundException e) {
                finish(ExpanderState.FAILED);
                return this;
            }
        }

        /**
         * Adds one track for each file; its type is the AudioItem.TrackType named in trackTypes.
         * A missing or unknown type fails the expansion. Stops when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state != ExpanderState.PENDING) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                if (state == ExpanderState.CANCELLED) {
                    return this;
                }
                AudioItem.TrackType type = i < trackTypes.length ? trackType(trackTypes[i]) : null;
                if (type == null) {
                    finish(ExpanderState.FAILED);
                    return this;
                }
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
            }
            finish(ExpanderState.DONE);
            return this;
        }

        /** The playlist built, or null when the expansion failed or was cancelled. */
        Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.folder = id;
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.category = category;
            playlist.origin = origin;
            playlist.ownerClassName = ownerClassName;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Cancels an expansion not yet finished. */
        synchronized void cancel() {
            if (state == ExpanderState.PENDING || state == ExpanderState.RUNNING) {
                state = ExpanderState.CANCELLED;
            }
        }

        private synchronized void finish(ExpanderState end) {
            if (state != ExpanderState.CANCELLED) {
                state = end;
            }
        }

        private static String entry(String[] values, int i) {
            return (values != null && i < values.length) ? values[i] : "";
        }
    }

    static AudioItem.TrackType trackType(String name) {
        for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A playlist as a JSON file in the app's files folder, with the time it was saved.
     * A load can be cancelled by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.IDLE;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist throws IOException. When cancelled it returns early with nothing read.
         */
        void load(Context context, String fileName) throws IOException {
            if (!begin(LoaderState.READING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                InputStreamReader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException(fileName + " is not a playlist", e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            end(LoaderState.DONE);
        }

        /** The playlist read by load. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the present time as its timestamp. */
        void save(Context context, String fileName) throws IOException {
            begin(LoaderState.WRITING);
            try {
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            end(LoaderState.DONE);
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private synchronized boolean begin(LoaderState work) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = work;
            return true;
        }

        private synchronized void end(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("image", playlist.image);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("origin", playlist.origin == null ? null : playlist.origin.name());
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.shuffledOrder) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem.TrackType type = trackType(entry.getString("type"));
                if (type == null) {
                    throw new JSONException("unknown track type " + entry.getString("type"));
                }
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                        entry.getString("uri"), type);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.image = json.optString("image", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            if (json.has("origin")) {
                playlist.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            }
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                int[] shuffled = new int[order.length()];
                for (int i = 0; i < shuffled.length; i++) {
                    shuffled[i] = order.getInt(i);
                }
                int[] sorted = shuffled.clone();
                Arrays.sort(sorted);
                if (!Arrays.equals(sorted, playlist.shuffledOrder)) {
                    throw new JSONException("order is not an order of the items");
                }
                playlist.shuffledOrder = shuffled;
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
