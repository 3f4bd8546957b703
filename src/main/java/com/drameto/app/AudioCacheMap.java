/*
 * Keeps the audio cache index: an insertion-ordered map from source uri to CacheItem, bounded by a
 * capacity. Making a new entry past that limit drops the oldest entries and deletes their cached
 * files. The setters change an entry under the map's lock and then tell statusListener outside it,
 * and getItem hands out copies. File paths are stored relative to the cache folder when they lie
 * in it, and getFilePath and newFilePath turn keys back into full paths. writeTo and readFrom
 * carry the index to and from a JSON file, and merge folds another index into this one.
 */
package com.drameto.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: source uri to CacheItem, at most capacity entries (the oldest entry
 * gives way, and its file is deleted). Files are kept in one folder in the app's storage.
 * Safe to use from several threads.
 */
class AudioCacheMap {

    interface DeleteCallback {
        void onDeleted(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String FOLDER = "cached_audio";

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Told of the new state after each status-bearing change, always after this map's lock has
     * been released.
     */
    PendingRequest.CacheStatusListener statusListener;
    /**
     * Called for each evicted entry whose cached file existed, with the result of deleting that
     * file.
     */
    DeleteCallback deleteCallback;

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Merge the entries of other into this map. Where both have an entry, other's wins
     * unless only this map's entry has a cached file.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copies the other map's entries under its own lock first and only then takes this map's
        // lock, so the two locks are never held at once.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // For example, if this map has the file cached and other has the same uri
                // uncached, this map's entry is kept; in every other case other's values replace
                // this map's values.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    // The values are copied field by field into this map's own CacheItem, so the
                    // two maps never share item objects. A key that is new here goes through
                    // obtain and may evict the oldest entries.
                    CacheItem item = obtain(entry.getKey());
                    CacheItem theirs = entry.getValue();
                    item.state = theirs.state;
                    item.cached = theirs.cached;
                    item.fileName = theirs.fileName;
                    item.progress = theirs.progress;
                }
            }
        }
    }

    void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            // When the progress is unchanged, the method returns without notifying, so repeated
            // progress reports do not flood the listener.
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
            state = item.state;
        }
        // Called outside the synchronized block, so a listener that calls back into this map does
        // not run while holding its lock.
        notifyStatus(key, state);
    }

    void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(key, status);
    }

    void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        notifyStatus(key, status);
    }

    void setCached(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            // As with setProgress, an unchanged flag sends no notification.
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
            state = item.state;
        }
        notifyStatus(key, state);
    }

    synchronized void setFilePath(String key, String path) {
        File file = new File(path);
        // A file directly inside the cache folder is stored by bare name, so a path of the form
        // directory/song.mp3 becomes song.mp3. Any other path is stored whole, and getFilePath
        // reverses this.
        obtain(key).fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy or a fresh empty item, never the live entry, so their changes do not
        // reach the index.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The full path of the file of a tracked source; any other key is taken as a file name
     * (a bare name is in the cache folder).
     */
    synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        // An untracked key is treated as a file name. For example, "song.mp3" becomes
        // directory/song.mp3, while an absolute name is returned unchanged.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /** The file a download of the source is written to before it gets its name. */
    String getTempPath(String key) {
        String path = getFilePath(key);
        // This is the same suffix FileDownloader appends for its temporary file, so both point at
        // the same partial download. An empty path stays empty.
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    /** The folder of the cached files. */
    String getDirectory() {
        return new File(DrametoApplication.getAppContext().getFilesDir(), FOLDER).getPath();
    }

    /** A path in the cache folder, named after the source, that no file or other entry uses. */
    synchronized String newFilePath(String key) {
        String name = key;
        int end = name.length();
        for (char c : new char[]{'#', '?'}) {
            int at = name.indexOf(c);
            if (at >= 0 && at < end) end = at;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // When the name is too long, its last 100 characters are kept, so the extension survives.
        if (name.length() > 100) name = name.substring(name.length() - 100);
        // An empty name or one starting with a dot gets an "audio" prefix, so ".mp3" becomes
        // "audio.mp3", which leaves a real stem before the extension.
        if (name.length() == 0 || name.startsWith(".")) name = "audio" + name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File directory = new File(getDirectory());
        File file = new File(directory, name);
        // Numbers are tried from 1 upward until a name is free, for example "My_Song-1.mp3", then
        // "My_Song-2.mp3".
        for (int n = 1; isTaken(key, file); n++) {
            file = new File(directory, stem + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(String key, File file) {
        // A name also counts as taken when a partial download under it exists.
        if (file.exists() || new File(file.getPath() + FileDownloader.TEMP_SUFFIX).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The entry of key itself is skipped, so a source may be given back the path it
            // already holds.
            if (!entry.getKey().equals(key) && file.getPath().equals(getFilePath(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /** The entry of key, made when missing; the oldest entries give way past the capacity. */
    private CacheItem obtain(String key) {
        // Every caller holds this map's lock, or, in readFrom, owns a map no other code can see
        // yet.
        CacheItem item = items.get(key);
        if (item == null) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            // Iteration follows insertion order, so the entries created first leave first. For
            // example, at capacity 3 with 3 entries, making a fourth removes the first. Updating
            // an existing entry does not move it.
            while (items.size() >= capacity && oldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = oldest.next();
                String path = getFilePath(entry.getKey());
                // The file is deleted, and the callback told, only when the entry was marked
                // cached and its file actually exists.
                boolean hadFile = entry.getValue().cached && path.length() > 0 && new File(path).exists();
                oldest.remove();
                if (hadFile) {
                    boolean result = new File(path).delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(entry.getKey(), path, result);
                    }
                }
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        // The field is read once, so a listener swapped by another thread cannot be seen as
        // non-null at the check and then null at the call.
        PendingRequest.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Write the index to file, as JSON, through a temporary file. */
    void writeTo(File file) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            // Only building the JSON happens under the lock; the file I/O below runs without it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("state", item.state.name())
                            .put("cached", item.cached)
                            .put("file", item.fileName)
                            .put("progress", item.progress));
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The text goes to a sibling ".tmp" file and is renamed over the index, so the existing
        // index is replaced only by a completely written one.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Read an index written by writeTo. */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory before parsing.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // There is no delete callback here. Entries go through obtain, so an index longer than
        // capacity loses its oldest entries as it is read, and their cached files are deleted.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.obtain(object.getString("uri"));
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.cached = object.getBoolean("cached");
                item.fileName = object.getString("file");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache index " + file, e);
        }
        return map;
    }
}
