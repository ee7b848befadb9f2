/*
 * Holds the cache state of each URI (pin, download state, file path and progress) for one cache
 * file, and converts it to and from a JSON file in private storage. Readers return copies or plain
 * values, so callers never hold a live entry. Setters go through touch, which creates a missing
 * entry, and only setStatus notifies statusListener. mergeFrom folds another map in, and
 * createPath works out where a download should be stored.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. A setter creates the entry on first
 * touch; every setStatus is passed to statusListener. All methods lock the map, so the screens'
 * AsyncTasks and the service's receivers can share it. The listeners are called outside the lock.
 *
 * The cache directory comes from the java.io.tmpdir property: the map gets no Context, and Android
 * sets that property to the app's cache directory when the process starts.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * One shared instance with no map listener, so a setter called on it changes it for every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener mapListener;
    /**
     * Read once per setStatus call; if it is null, no one is told.
     */
    PendingCacheTask.StatusCallback statusListener;

    /**
     * LinkedHashMap keeps first-touch order, so write emits entries in the order they were
     * created.
     */
    private final Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener listener) {
        mapListener = listener;
    }

    /**
     * Callers hold this map's lock, except read, which works on a new map no other thread can see
     * yet. A new entry gets fileName set to the URI and keeps CacheItem's defaults for everything
     * else.
     */
    private CacheItem touch(String uri) {
        CacheItem item = entries.get(uri);

        if (item == null) {
            item = new CacheItem();
            item.fileName = uri;
            entries.put(uri, item);
        }

        return item;
    }

    /**
     * Copies every field the map stores, so a returned or merged item never is the stored
     * CacheItem itself.
     */
    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.pinned = from.pinned;
        item.state = from.state;
        item.fileName = from.fileName;
        item.path = from.path;
        item.progress = from.progress;
        return item;
    }

    /**
     * Takes in the other map's entries; where both hold a URI, the other map's entry wins, except
     * that an entry without a file (a status change alone) keeps this map's file and its pin.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }

        // The other map is copied under its own lock and then merged under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> taken = new LinkedHashMap<String, CacheItem>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                taken.put(e.getKey(), copy(e.getValue()));
            }
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : taken.entrySet()) {
                CacheItem mine = entries.get(e.getKey());
                CacheItem item = e.getValue();
                // Example: this map has path "/c/a.mp3" and pinned true, the other has path "" and
                // a new state. The result takes the other's state and progress but keeps
                // "/c/a.mp3" and pinned true.
                if (mine != null && item.path.length() == 0 && mine.path.length() > 0) {
                    item.path = mine.path;
                    item.pinned = mine.pinned;
                }
                // The incoming entry replaces any existing one, so its state and progress always
                // win.
                entries.put(e.getKey(), item);
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return entries.containsKey(uri);
    }

    /**
     * True for a pinned entry: one whose downloaded file is kept.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = entries.get(uri);
        // Only the pin counts: an entry with state DOWNLOADED but pinned false gives false.
        return item != null && item.pinned;
    }

    /**
     * A copy of the entry, or an empty item for an unknown URI.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = entries.get(uri);
        // Callers may change the returned item; the stored entry stays as it was.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = entries.get(uri);
        // An unknown URI reads as NONE, never null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            touch(uri).state = status;
        }

        // The field is copied to a local once, so clearing statusListener on another thread
        // between the check and the call cannot lead to a call on null.
        PendingCacheTask.StatusCallback listener = statusListener;

        if (listener != null) {
            listener.onStatus(uri, status);
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        touch(uri).pinned = pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        touch(uri).progress = progress;
    }

    /**
     * "" for an unknown URI.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = entries.get(uri);
        // A stored null path also gives "", so callers can call length() without a null check.
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        touch(uri).path = path;
    }

    /**
     * A file in getCacheDir() named after the URI's last segment, prefixed with the URI's hash so
     * that equal names from different places do not collide.
     */
    public String createPath(String uri) {
        String name = uri;
        int slash = name.lastIndexOf('/');

        if (slash >= 0) {
            name = name.substring(slash + 1);
        }

        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        // A URI that ends in '/' leaves an empty name, so the file name is just the hex hash and
        // an underscore. Neither the file nor the directory is created here.
        return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getCacheDir() {
        // Worked out again on every call, so it follows the property's current value.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Reads a cache file from the app's private files. A missing file throws FileNotFoundException.
     * The file is one JSON object: URI to {pinned, state, path, progress}.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // Callers tell a missing file apart from other failures by this call's
        // FileNotFoundException; the stream is closed in the finally below.
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[8192];
            int n;

            // read returns -1 at end of stream and never 0 with a non-empty buffer, so the loop
            // ends only at end of stream.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        // Invalid JSON, or an entry that is not an object, throws JSONException and no map is
        // returned.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.touch(uri);

            item.pinned = entry.optBoolean("pinned");
            // A missing state reads as NONE; an unknown name makes valueOf throw
            // IllegalArgumentException, which aborts the whole read.
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
            // optString gives "" for a missing path, optInt gives 0 for missing progress, and
            // optBoolean above gives false for a missing pin.
            item.path = entry.optString("path");
            item.progress = entry.optInt("progress");
        }

        return map;
    }

    /**
     * Writes the map to a cache file in the app's private files, in the format read() reads.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();

        // The lock is held only while the JSON is built; the file is written after it is released,
        // so slow storage does not block setters.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject entry = new JSONObject();

                entry.put("pinned", item.pinned);
                entry.put("state", item.state.name());
                entry.put("path", item.path);
                entry.put("progress", item.progress);
                json.put(e.getKey(), entry);
            }
        }

        // MODE_PRIVATE replaces the contents of any existing file with this map.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
