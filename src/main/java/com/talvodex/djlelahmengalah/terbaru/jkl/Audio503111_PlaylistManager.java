/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist through
 * a Playlist.PlaylistLoader and rejects it when it is missing, unreadable or older than a maximum
 * age, EXPAND rebuilds the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so static helpers such as readStatus and isExpanding let other
 * components poll progress. Results leave as local broadcasts carrying the filename, the playlist
 * id or the status name, and AudioService is told of each loaded or expanded playlist. The
 * playlist sits in a static field, so it outlives a single service instance. A CANCEL intent is
 * handled on the calling thread in onStartCommand and flags the loader and builder, which the
 * worker thread checks after each long step.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503111_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is active, whether it came from a load or a save, so onStartCommand
     * and onDestroy can mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Builder for the running expand, kept here so a cancel from onStartCommand can call cancel()
     * on it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Set only by a CANCEL intent and never cleared here, so once set, every later LOAD or EXPAND
     * on this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager localBroadcastManager = null;
    // current playlist, persist across service re-creations
    private static Playlist currentPlaylist = null;

    public Audio503111_PlaylistManager() {
        super("Audio503111_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process; every result and error below is sent
        // through this manager, so it must be set before onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while an earlier LOAD or EXPAND is still running on the worker thread instead of
            // waiting its turn.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even if more intents are queued;
                // onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and it reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a pending load is abandoned unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, even while a save is running.
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000) when the
                // extra is absent; createLoadIntent passes 0 instead, which turns the age check
                // off.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist loaded = null;
                // A null or empty filename fails at once with ERROR_LOADING; with null, the error
                // broadcast carries no filename extra.
                if ((filename != null) && (!"".equals(filename))) {
                    loaded = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    // and we're done.
                    return;
                }
                // Assignment of loaded playlist must be considered only if the
                // load has not been cancelled
                if ( cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
                    // The cancel check comes after loadPlaylist returns, so a cancel that lands
                    // mid-load discards even a good result, though AudioService may already have
                    // been told of it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    // and we're done.
                    return;
                }
                if (loaded != null) {
                    currentPlaylist = loaded;
                } else {
                    // EXTRA_STATUS tells receivers why nothing loaded. It is NOT_FOUND, STALE or
                    // ERROR_LOADING as set in loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // and we're done
                    return;
                }
                // if we're here, we have a currentPlaylist
                if (currentPlaylist != null) {
                    // Only reached with a non-null loaded playlist, which has just become
                    // currentPlaylist; the broadcast carries its id so receivers can match it.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loaded;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Takes one read of the static playlist so the expansion starts from a single
                // value; with none loaded, the request fails with ERROR_EXPANDING and neither id
                // is sent.
                final Playlist initial = currentPlaylist;
                if (initial != null) {
                    boolean saveAfterExpanding = false;
                    String playlistId = initial.id;
                    // Each resource id defaults to 0 when its extra is missing; it must name a
                    // string array, since getStringArray throws Resources.NotFoundException for an
                    // id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs SAVE_AFTER_EXPANDING set to true and a filename
                    // other than the empty string; savePlaylist still rejects a null filename with
                    // ERROR_SAVING.
                    if ((!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initial.id);
                        expanded = null;
                        return;
                    } else if ((initial != null)) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the initial playlist's id and title and,
                            // below, copies its image and default artist and source fields, so the
                            // expanded playlist is built under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    initial.id,
                                    initial.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.imageUrl = initial.imageUrl;
                                playlistExpander.defaultArtistUrl = initial.defaultArtistUrl;
                                playlistExpander.defaultArtist = initial.defaultArtist;
                                playlistExpander.defaultSource = initial.defaultSource;
                                expanded = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Assignment of expanded playlist must be considered only if the
                    // user has not cancelled the expand operation
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Checked after build, so a cancel during addTracks drops the result and
                        // leaves currentPlaylist as the initial playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // and we're done.
                        return;
                    }
                    // a failed expansion keeps the initial playlist and reports the error
                    if (expanded != null) {
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced before the id is read, so receivers calling getCurrentPlaylist
                        // see the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs on this same worker thread after the broadcast and moves
                        // the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(currentPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Returns null on cancel, loader failure, stale data, missing file or IO error. The status is
     * set for each case except cancel. The loader is kept in a field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Read before open, so the age is measured from the start of this load.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // the load was cancelled or did not complete
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: now = 10,000 and a stored timestamp of 4,000 give an age of 6,000,
                // which is STALE under a maxAgeMillis of 5,000; a timestamp later than now gives a
                // negative age, which is also STALE.
                long age = now - playlistLoader.timestamp;
                // A maxAgeMillis of 0 or less accepts data of any age.
                if (maxAgeMillis > 0) {
                    // a non-zero maxAgeMillis parameter has been passed
                    if ((age < 0) || (age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // and we're done
                        return result;
                    }
                }
                // The playlist is read only after the timestamp check passes, so this method never
                // parses stale data.
                result = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error; this catch
                // has to stay ahead of IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING
        // with an error broadcast.
        if ((playlist == null) ||
                (filename == null) || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel now reaches the saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here skips the error block below; an IOException falls through to it
                // instead.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers must call setStatus first; the filename
        // and playlist id are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus from another
        // component sees the new value at once.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which readStatus turns back into a value with valueOf.
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN until some setStatus call has written the key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.";
    }

    /**
     * Action and broadcast names are built on getPrefix, while the extras use a separate fixed
     * prefix, so senders and receivers must use these constants rather than rebuild the strings.
     */
    public static final String
            ACTION_CANCEL = getPrefix() + "action.CANCEL",
            ACTION_LOAD = getPrefix() + "action.LOAD",
            ACTION_SAVE = getPrefix() + "action.SAVE",
            ACTION_EXPAND = getPrefix() + "action.EXPAND",
            BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = getPrefix() + "broadcast.ERROR",
            EXTRA_FILENAME =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TRACK_TYPES_RES_ID",

            EXTRA_SAVE_AFTER_EXPANDING =
                    "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

            PREFS_FILE = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager",
            PREF_STATUS = "STATUS";

    /**
     * Sets the max age to 0, so loadPlaylist skips the staleness check and accepts a saved file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio503111_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


}
