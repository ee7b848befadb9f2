/*
 * Plays a shared Playlist through one MediaPlayer at a time. Start intents drive playing, pausing,
 * stopping and skipping. A PLAY for a playlist id the service does not hold stores a pending
 * request and fires the caller's load PendingIntent. The managers' static hook then finds the
 * service through instance, posts to the main thread and plays the pending track. startTrack
 * replaces the player and prepares it asynchronously; onPrepared starts it only if still
 * Preparing, onCompletion advances the list and onError stops with an error broadcast. Every state
 * change passes through setState, which mirrors it into playlist.playerState and broadcasts it.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The screens start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions, bind to it for its state, and share their Playlist object with
 * it, so index changes made here show in their lists. Every change is reported with a local
 * broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * startTrack moves to Preparing, onPrepared to Playing, pause to Paused, play resumes, and
     * stop returns to Stopped from any state.
     */
    public static enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.talvodex.djlelahmengalah.terbaru.jkl.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * TRACK_INDEX defaults to -1; play replaces any index the playlist rejects with 0.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /** Echoed in STATE_CHANGED as PLAYER_TYPE. */
    public int playerType;

    /**
     * The caller's object itself, so setCurrentIndex and playerState writes here show in the
     * screens' lists.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; hasMedia, getDuration,
     * getCurrentPosition and seekTo depend on it.
     */
    private boolean prepared;
    /**
     * The item loaded into the player, kept apart from the playlist index so play can resume only
     * if the list still holds that item; null after stop.
     */
    private AudioItem currentItem;

    /** An autoplay request waiting for its playlist to be loaded: the playlist id and the track. */
    private String pendingPlaylistId;
    /**
     * Passed to play on arrival, so -1 or any index the list rejects plays track 0.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist managers on their worker threads with a freshly read playlist. A
     * running service that waits for this list (autoplay after a download) plays the track.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Reads the volatile field once so a concurrent onDestroy cannot clear it between the
        // check and the post.
        final AudioService service = instance;
        if (service == null || loadedPlaylist == null) {
            return;
        }

        // The managers call from worker threads; posting keeps the pending fields, the player and
        // the broadcasts on the main thread, where onStartCommand also runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.playPending(loadedPlaylist);
            }
        });
    }

    /**
     * Called by the playlist managers with a freshly expanded playlist. Like a loaded one, it
     * serves an autoplay that waits for it; the screens hand it over on PLAYLIST_EXPANDED.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears it only while it still points at this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens receive this service object and call its public getters and setters
        // directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A restart with a null intent, or an intent without action, does nothing;
            // START_NOT_STICKY keeps the system from restarting a killed service.
            return START_NOT_STICKY;
        }

        // Keeps the previous playerType when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A PLAY without playlist id, or with the id of the list held, plays straight away.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Autoplay for a list this service does not hold: load it, play on arrival.
                pendingPlaylistId = playlistId;
                // Only one request can wait: a newer PLAY overwrites it, and a direct PLAY or a
                // STOP clears the id so a late load is ignored.
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // Loading goes through the caller's PendingIntent; a cancelled one drops
                        // the request, and with no PendingIntent the request waits for any load of
                        // that id.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL lets Playlist tell a user skip from a track end; when next or previous
            // returns false, the player is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * These getters let bound screens build start intents without access to the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Shares the caller's playlist (null allowed); the current track plays on. */
    public void setPlaylist(Playlist playlist) {
        // The current track is not restarted; playerState is set at once so the list shows the
        // state before the next change.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Every caller passes false: a playlist handed over never starts by itself. */
    public void setAutoStart(boolean autoStart) {
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current item is played from a URL (a remote file or a live stream). */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.isRemote();
    }

    /** True once the current track is prepared, so its duration and position are known. */
    public boolean hasMedia() {
        return player != null && prepared;
    }

    /** Duration in ms, or -1 when nothing is prepared. */
    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    /** Position in ms, or -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored before preparation; the broadcast carries the requested position, not the one the
     * player reports afterwards.
     */
    public void seekTo(int position) {
        if (hasMedia()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        }
    }

    /** The current track's title (its uri when untitled), or "" when no track is loaded. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        // For example, an item with title "" shows its uri.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode is dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A pause that came during preparation keeps the track paused.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // AUTOMATIC marks a finished track; when Playlist refuses to advance, stop releases the
        // player and clears currentItem.
        if (playlist != null && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /** PLAY: resumes the paused current track, otherwise starts the track at index (0 if invalid). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        // Resumes only when paused on the same index and item; e.g. paused on 3, PLAY 3 resumes,
        // PLAY 4 restarts through startTrack(4).
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused during preparation: going back to Preparing lets onPrepared start the
                // track when it is ready.
                setState(PlaybackState.Preparing);
            }
            return;
        }

        startTrack(index);
    }

    private void playPending(Playlist loadedPlaylist) {
        // Loads of other playlists also arrive here and are ignored unless their id matches.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loadedPlaylist.id)) {
            return;
        }
        pendingPlaylistId = null;
        // The list is installed before play because play reads the playlist field.
        setPlaylist(loadedPlaylist);
        play(pendingTrackIndex);
    }

    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Stops when there is no playlist or it gives no item for the index.
        if (item == null) {
            stop();
            return;
        }

        // Releases first so only one player exists and prepared is reset before the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // STATE_CHANGED goes out first, then the title, then TRACK_CHANGED, so track receivers
        // already see Preparing.
        setState(PlaybackState.Preparing);
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(textIntent);
        send(newBroadcast(BROADCAST_TRACK_CHANGED));

        try {
            if (item.isAsset()) {
                // The player keeps its own reference to the descriptor, so afd can be closed once
                // setDataSource returns.
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A local file by its path; a remote file or live stream by its URL.
                player.setDataSource(item.uri);
            }
            // Prepares off the main thread; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset or an unreadable path ends here and is reported like a playback
            // error.
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Pausing while Preparing only changes the state, and onPrepared then leaves the track
            // unstarted; in Stopped or Paused nothing happens.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // After a stop, play always starts a fresh track; STATE_CHANGED is sent only when the
        // state really changes.
        currentItem = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** The current track cannot be played: stop, then report it in the title line. */
    private void fail() {
        // Read before stop, because stop clears currentItem and the text would become "".
        String text = getNowPlayingText();
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, text));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so hasMedia stays false after any release.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Every broadcast carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
