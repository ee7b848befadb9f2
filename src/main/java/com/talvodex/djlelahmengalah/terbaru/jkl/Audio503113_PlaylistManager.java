/*
 * Loads, expands and saves a playlist on a background worker thread, driven by intents carrying
 * LOAD, EXPAND, SAVE or CANCEL actions. Each step writes a PlaylistStatus both to a field and to
 * SharedPreferences, so other components can poll it through the static readers. Outcomes go out
 * as local broadcasts. The loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE read, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is acted on
 * in onStartCommand on the main thread, which sets the volatile flags the worker checks.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.talvodex.djlelahmengalah.terbaru.jkl.Playlist.PlaylistBuilder;
import com.talvodex.djlelahmengalah.terbaru.jkl.Playlist.PlaylistLoader;
import com.talvodex.djlelahmengalah.terbaru.jkl.Playlist.PlaylistLoader.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent handles one queued intent at a time on the IntentService worker thread, while
 * onStartCommand and onDestroy run on the main thread; the fields both sides touch are therefore
 * volatile.
 */
public class Audio503113_PlaylistManager extends IntentService {

    // A prefix for actions this class broadcasts
    private static final String BROADCAST_ACTION_PREFIX =
            getActionPrefix() + "broadcast.";

    // Constants to be passed when starting this IntentService
    private static final String ACTION_PREFIX = getActionPrefix() + "action.";
    /**
     * onHandleIntent dispatches on these exact strings, and ACTION_CANCEL is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * A separate literal, so extra keys do not follow getActionPrefix.
     */
    private static final String EXTRA_PREFIX =
            "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.";

    // SharedPreferences file and key holding the last status
    private static final String PREFS_NAME =
            "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503113.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(); readStatus turns it back with valueOf, so only constant names
     * may be stored here.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A long value; when absent, LOAD uses one day, and a value of 0 or less turns the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Set from status.name() on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcast actions
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    // For use with broadcastManager
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load or save, so a cancel only reaches the loader of the most recent
     * operation.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistBuilder expander;

    /**
     * Mirrors the last value written by setStatus in this instance; broadcastError reads it
     * instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // For stopping loading and expanding
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance; only a successful LOAD, a successful EXPAND
     * or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;



    /**
     * Return the status of PlaylistManager
     *
     * @return a Status object
     */
    static PlaylistStatus readStatus(
            ContextWrapper context) {

        // Stays UNKNOWN when the preferences or the key are missing.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistPrefs =
                context.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE
                );

        if (playlistPrefs != null) {
            if (playlistPrefs.contains(PREF_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name, which is why setStatus must store name().
                currentStatus = PlaylistStatus.valueOf(
                        playlistPrefs.getString(PREF_KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /**
     *
     * @return true if PlaylistManager is expanding
     */
    static boolean isExpanding(
            ContextWrapper context) {

        // Reads the persisted value, so a status written before the service stopped is still
        // reported until the next setStatus.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns whether PlaylistManager is loading or expanding
     *
     * @return Boolean True if loading or expanding
     */
    static boolean isLoadingOrExpanding(
            ContextWrapper context) {

        PlaylistStatus currentStatus = readStatus(context);

        // Both checks use a single read, so the two comparisons see the same value.
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether PlaylistManager is saving or expanding
     *
     * @return Boolean True if saving or expanding
     */
    static boolean isSavingOrExpanding(
            ContextWrapper context) {

        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check, unlike the one-day default onHandleIntent uses
     * when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio503113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Constructor
    public Audio503113_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio503113_PlaylistManager");
    }

    /**
     * @param filePath Path to the file containing the playlist
     * @param maxAgeMillisecs If > 0, refuse to load file if it's older than this
     * @return the playlist or null if unsuccessful
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable or cancelled. The status it
        // sets (STALE, NOT_FOUND or ERROR_LOADING) tells these cases apart, except on cancel,
        // where the status stays LOADING.
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filePath);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp two days old, age
                    // is 172,800,000, which is greater, so STALE. A timestamp in the future gives
                    // a negative age, which is also treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE); // too old
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath) {

        // The broadcast carries ERROR_SAVING and the path, but no playlist id.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        // Setting SAVING before the save begins keeps onDestroy from cancelling the loader while
        // it writes.
        setStatus(PlaylistStatus.SAVING);

        // Create loader to do the saving
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // The loader built just above holds the playlist being written, so a CANCEL
                // arriving now targets this save.
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filePath);
                // Only the filename goes with a successful save.
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }

    /**
     * Stores newStatus in the field and also in SharedPrefs
     *
     * @param newStatus new Status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError, called right after in most paths, reads
        // it. commit writes synchronously, so a receiver polling readStatus after a broadcast sees
        // the new value.
        status = newStatus;
        SharedPreferences playlistPrefs =
                getSharedPreferences(
                        PREFS_NAME,
                        MODE_PRIVATE);

        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefsEditor =
                    playlistPrefs.edit();
            if (playlistPrefsEditor != null) {
                playlistPrefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
                playlistPrefsEditor.commit();
            }
        }
    }

    /**
     * @param filePath   filename for action tried
     * @param playlistId id of playlist
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Correct only because every caller sets the status just before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set up broadcastManager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts depend on this; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any loading or expanding still in progress; saving is left to finish
     */
    @Override
    public void onDestroy() {
        // kill current action in progress
        if (status != PlaylistStatus.SAVING) {
            // Cancelling works by writing the loader's state directly; the loader is expected to
            // check it while it works.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = LoadMode.CANCELLED;
            }
        }
        // The expander is cancelled even while saving, since a save can follow an expand.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle intent
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        String playlistId; // for error broadcasts
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the path is checked, so an empty path still goes
                // LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24); // 1 day by default
                if (filePath != null && !"".equals(filePath)) {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);

                    // Cancellation wins even when a playlist was read. The broadcast then reports
                    // CANCELLED_LOADING and currentPlaylist keeps its old value, though
                    // AudioService may already have been told.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                    BROADCAST_ACTION_PLAYLIST_LOADED
                            );
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    BROADCAST_ACTION_PLAYLIST_NOT_LOADED
                            );
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
                                    filePath);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);

                        }
                    }
                } else {
                    // Reached for a null or empty path.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlistId = null;
                // EXPAND always starts from the static playlist, never from the intent.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // A missing id gives 0, for which getStringArray throws
                // Resources.NotFoundException; this method does not catch it.
                int filesArrayResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null path with the flag set still asks for a
                // save, which savePlaylist then rejects with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filePath)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // Checked before any work, so a cancel that came earlier skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the id and title from the constructor; the other
                        // properties are copied just below so the expanded playlist keeps them.
                        this.expander
                                = new PlaylistBuilder(
                                playlist.id, playlist.title
                        );
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                            this.expander.sourcePath = playlist.sourcePath;
                            this.expander.playMode = playlist.playMode;
                            this.expander.artworkPath = playlist.artworkPath;
                            this.expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = this.expander
                                    .addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during the build takes priority over any result it produced.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedPlaylistIntent = new Intent();
                        expandedPlaylistIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedPlaylistIntent.putExtra
                                (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedPlaylistIntent);
                    }
                    // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
                    // so readers see EXPANDED only briefly.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or an empty
                // path.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * If intent action is command to cancel load, set cancelled to true
     * and close any objects that are in the middle of doing work that can
     * be cancelled
     *
     * @param intent Intent
     * @param flags  flags
     * @param startId startId
     * @return the return value of the super class method onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handling the cancel here, before queueing, reaches work already running instead of
            // waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                // kill current action in progress
                if (loader != null) {
                    // The same direct state write that onDestroy uses, applied whatever the loader
                    // is doing, including a save.
                    loader.state = LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then repeats the cancel for any
                // work still marked as running.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Public so receivers can build matching action strings; static initialization of the prefix
     * fields calls it.
     */
    public static String getActionPrefix() {
        return "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503113.PlaylistManager.";
    }
}
