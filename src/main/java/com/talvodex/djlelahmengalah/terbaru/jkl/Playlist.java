/*
 * Keeps an ordered list of AudioItem tracks and a current index, and steps through them in
 * sequential or shuffled order under the repeat rules. Index moves (next, previous, shuffle, the
 * current-index accessors) are synchronized on the playlist, while size and the lookups are not.
 * PlaylistBuilder assembles a Playlist from parallel string arrays, fetching each podcast feed
 * over HTTP and putting its episodes where the feed entry stood. PlaylistLoader turns a Playlist
 * into a JSON object with a save timestamp and back. The shuffled order is cached and rebuilt
 * whenever its length no longer matches the item count.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and repeat and shuffle modes. Built from resources by
 * PlaylistBuilder, expanded (feeds replaced by their episodes) by the playlist managers, and
 * stored as JSON in the app's private files by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: a user skip. AUTOMATIC: the end of a track in AudioService. */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    /** How a template playlist is loaded. */
    public enum LoadMode { AUTOMATIC }

    private static final String TAG = "Playlist";
    /**
     * One generator shared by all playlists; shuffle() passes it to Collections.shuffle.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    /** Folder of the bundled assets (the builder's path); an asset's path is folder + "/" + uri. */
    public String folder;
    /**
     * Saved and restored by PlaylistLoader as the constant's name; a new playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    // Carried from a base playlist to its expansion by the managers.
    public String description;
    public String itemsPath;
    public long lastModified;
    public String streamsPath;
    public String imageUrl;
    public String author;
    public String category;
    public String defaultArtistUrl;
    public String defaultArtist;
    public String defaultSource;
    public String sourcePath;
    public String playMode;
    public String artworkPath;

    /**
     * Filled only inside this file, by build() and fromJson; no public method adds or removes
     * items.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex stores any value without a range check, so
     * readers go through getItem, which returns null out of range.
     */
    private int currentIndex = -1;
    /** Play order (list indexes) while shuffling; null until shuffle() runs. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a list index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps a caller's -1 from matching the "no current track" value.
        return index >= 0 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, so with duplicates the first equal entry wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist identity (id); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same, since TextUtils.equals(null,
        // null) is true.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Called before a loaded list replaces the service's list; nothing needs preparing. */
    public static void prepareUpdate() {
    }

    /** True when the types array holds a feed ("podcast") entry, which EXPAND fetches. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Maps each type string through AudioItem.Type.fromValue and stops at the first PODCAST.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Type.fromValue(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC with ONE_TRACK stays on the current track.
     * At the end OFF returns false and keeps the index; the other modes wrap to the first track.
     */
    public synchronized boolean next(AdvanceSource source) {
        if (items.isEmpty()) {
            return false;
        }
        // When a track ends under ONE_TRACK the index stays put and true tells the caller to play
        // it again; a MANUAL skip still moves on.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int[] playOrder = playOrder();
        // positionOf gives -1 when no track is current, so position + 1 is 0 and the first track
        // in play order becomes current. Example: sequential order [0,1,2] with currentIndex 2
        // gives position 2; 3 < 3 fails, so OFF returns false and keeps 2, while ALL_TRACKS or
        // ONE_TRACK set 0.
        int position = positionOf(playOrder, currentIndex);
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = playOrder[0];
        return true;
    }

    /** Moves to the previous track in play order; at the start OFF returns false, the rest wrap. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // Example: order [2,0,1] with currentIndex 0 gives position 1, so currentIndex becomes 2.
        // With no current track position is -1, so OFF returns false and the other modes jump to
        // the last track in play order.
        int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            currentIndex = playOrder[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = playOrder[playOrder.length - 1];
        return true;
    }

    /** A new random play order with the current track first. */
    public synchronized void shuffle() {
        // Every index except the current one goes into rest; if currentIndex is -1 or out of
        // range, all indexes land there.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        int[] newOrder = new int[items.size()];
        int k = 0;
        // The current track goes first only when valid, so the array is always filled exactly.
        // Example: size 4, currentIndex 2, rest {0,1,3} shuffled to [3,0,1] gives [2,3,0,1].
        if (isValidIndex(currentIndex)) {
            newOrder[k++] = currentIndex;
        }
        for (Integer index : rest) {
            newOrder[k++] = index;
        }
        // The order is replaced in one assignment, so playOrder never sees a half-built array.
        order = newOrder;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The cached order is reused while its length matches the item count; the first call
            // or a changed count reshuffles, putting the current track first.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential mode builds [0, 1, ..., size-1] on every call and leaves the cached shuffle
        // order untouched, so switching back to SHUFFLE reuses it.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Linear search; -1 for an absent index, which next and previous rely on.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int p = 0; p < playOrder.length; p++) {
            if (playOrder[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. Template role (activities): set path, modes and id, optionally
     * fromResources, then build(). Expander role (managers): (id, title), copied fields,
     * addTracks, then build(), which fetches every "podcast" feed and returns null when a fetch
     * fails or the builder is cancelled.
     */
    public static class PlaylistBuilder {
        /**
         * Copied into Playlist.folder by build().
         */
        public String path;
        public LoadMode loadMode;
        /**
         * A null mode leaves the Playlist default (SEQUENTIAL, OFF) in place.
         */
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String id;
        public String title;

        public String description;
        public String itemsPath;
        public long lastModified;
        public String streamsPath;
        public String imageUrl;
        public String author;
        public String category;
        public String defaultArtistUrl;
        public String defaultArtist;
        public String defaultSource;
        public String sourcePath;
        public String playMode;
        public String artworkPath;

        /**
         * Kept in add order; build() preserves it, putting each feed's episodes where the feed
         * entry stood.
         */
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        /**
         * Volatile so that cancel(), isStarted() and isRunning(), called from another thread, see
         * the build thread's writes.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Non-null only while fetchFeed has a request open, so cancel() can disconnect it and
         * unblock a pending read.
         */
        private volatile HttpURLConnection connection;

        /** Template role; fromResources reads from the context it is given. */
        public PlaylistBuilder(Context context) {
        }

        /** Expander role. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            // The arrays are read by position, so each must have at least as many elements as
            // filesRes; a shorter one throws ArrayIndexOutOfBoundsException in addTracks.
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds one entry per file; the other arrays give its title, description and type. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Set before adding; build() clears it when it finishes.
            started = true;
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromValue(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // running and started are cleared in the finally block on every exit, including null
            // returns and exceptions.
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.folder = path;
                if (shuffleMode != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null) {
                    playlist.repeatMode = repeatMode;
                }
                playlist.description = description;
                playlist.itemsPath = itemsPath;
                playlist.lastModified = lastModified;
                playlist.streamsPath = streamsPath;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.category = category;
                playlist.defaultArtistUrl = defaultArtistUrl;
                playlist.defaultArtist = defaultArtist;
                playlist.defaultSource = defaultSource;
                playlist.sourcePath = sourcePath;
                playlist.playMode = playMode;
                playlist.artworkPath = artworkPath;
                for (AudioItem entry : entries) {
                    // Checked before each entry, so a cancel between feeds stops the build without
                    // fetching the rest.
                    if (cancelled) {
                        return null;
                    }
                    // An empty feed contributes no tracks.
                    if (entry.type == AudioItem.Type.PODCAST) {
                        playlist.items.addAll(fetchFeed(entry.uri));
                    } else {
                        playlist.items.add(entry);
                    }
                }
                // A cancel during the last entry still yields null rather than a partial playlist.
                if (cancelled) {
                    return null;
                }
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Expanding playlist " + id + " failed", e);
                return null;
            } finally {
                running = false;
                started = false;
            }
        }

        /** Stops a running build: it returns null. */
        public void cancel() {
            // cancelled is set before disconnecting and is never reset, so the build thread, woken
            // by the failed read, returns null, and any later build() on this builder does too.
            cancelled = true;
            // Read into a local once because fetchFeed can clear the field at any moment.
            HttpURLConnection active = connection;
            if (active != null) {
                active.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks were added and build() has not finished. */
        public boolean isStarted() {
            return started;
        }

        /** build() is running. */
        public boolean isRunning() {
            return running;
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancelled check: a cancel that lands before this assignment is
            // caught by the check, and one after it can disconnect the request.
            connection = conn;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                // Connect and read each give up after 15 seconds with an IOException instead of
                // blocking the build.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Any status other than 200 throws, which fails the whole build.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so cancel() does not act on a request that is
                // already finished.
                connection = null;
                conn.disconnect();
            }
        }

        /** The RSS items that have an enclosure, as remote tracks with their title and description. */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags keep their prefix in getName and so do not match
            // "item", "title", "description" or "enclosure".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            boolean inItem = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosureUrl = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                // Checked on every parser event, so a cancel stops a long feed mid-parse.
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // A new item resets the captured values so nothing carries over from the
                    // previous item.
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosureUrl = null;
                    } else if (inItem && "title".equals(name)) {
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(name)) {
                        // Only the url attribute is kept; with several enclosures in one item the
                        // last wins.
                        enclosureUrl = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // Items with no or an empty enclosure url are dropped; title and description
                    // may stay null.
                    if (!TextUtils.isEmpty(enclosureUrl)) {
                        episodes.add(new AudioItem(enclosureUrl.trim(), itemTitle, itemDescription,
                                AudioItem.Type.REMOTE));
                    }
                }
            }
            return episodes;
        }
    }

    /**
     * Reads and writes a playlist file: JSON in the app's private files, with the time it was
     * saved (timestamp, epoch ms) for the managers' age check.
     */
    public static class PlaylistLoader {

        public enum LoadMode { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Written CANCELLED from the main thread by the managers. */
        public volatile LoadMode state = LoadMode.IDLE;
        /** Save time of the file opened or written. */
        public long timestamp;
        /**
         * Set by the constructor or a successful open(); read by save() and readPlaylist().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadMode.CANCELLED;
        }

        /** The last open or save failed (a file that holds no playlist, or a write error). */
        public boolean isFailed() {
            return state == LoadMode.FAILED;
        }

        public boolean isLoading() {
            return state == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return state == LoadMode.SAVING;
        }

        private void setState(LoadMode next) {
            // CANCELLED is sticky: no later transition overwrites it, so a cancel during open or
            // save outlasts their end.
            if (state != LoadMode.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
         * that is no playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoadMode.LOADING);
            String text;
            try {
                // openFileInput reads from the app's private files and throws
                // FileNotFoundException, an IOException, when the file does not exist.
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The whole file is read into memory in 8 KB chunks before parsing.
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // An I/O failure returns the loader to IDLE, not FAILED, and rethrows; FAILED is
                // kept for content that holds no playlist.
                setState(LoadMode.IDLE);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // Both values are parsed into locals first and the fields change only after both
                // succeed, so a bad file leaves the previous timestamp and playlist.
                long savedAt = json.getLong("timestamp");
                Playlist read = fromJson(json);
                timestamp = savedAt;
                playlist = read;
                setState(LoadMode.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a playlist file: " + filename, e);
                setState(LoadMode.FAILED);
            }
        }

        /** The playlist read by open(). */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            setState(LoadMode.SAVING);
            try {
                // The time is taken before writing, but stored in timestamp only after the write
                // has closed without error.
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                // MODE_PRIVATE overwrites any existing file of this name in the app's private
                // files.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                timestamp = now;
                setState(LoadMode.SAVED);
            } catch (JSONException e) {
                setState(LoadMode.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadMode.FAILED);
                throw e;
            }
        }

        /**
         * JSONObject.put with a null value removes the key, so null strings are simply absent from
         * the file.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("playerState", playlist.playerState.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // currentIndex is saved as is, -1 included. The shuffle order is not saved, so a
            // restored SHUFFLE playlist draws a new order on its first move.
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // The type's value string, which fromJson maps back through
                // AudioItem.Type.fromValue.
                entry.put("type", item.type.value);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = optText(json, "id");
            playlist.title = optText(json, "title");
            playlist.folder = optText(json, "folder");
            // playerState, repeatMode, shuffleMode, items, each item's uri and type, and
            // currentIndex are required: a missing key throws JSONException, which open() treats
            // as no playlist.
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), optText(entry, "title"),
                        optText(entry, "description"), AudioItem.Type.fromValue(entry.getString("type")));
                // A null artist, album or year was left out on save and comes back as an empty
                // string, not null.
                item.artist = entry.optString("artist", "");
                item.album = entry.optString("album", "");
                item.year = entry.optString("year", "");
                playlist.items.add(item);
            }
            // Restored without a range check; getCurrentItem returns null when it points outside
            // the items.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /** A string value, or null when the key is absent (a null was not written). */
        private static String optText(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
