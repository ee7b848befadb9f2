/*
 * Shows an audio playlist with play, pause, seek, shuffle and repeat controls, backed by a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The list comes straight
 * from resource arrays or from Audio503111_PlaylistManager, which loads or expands it and whose
 * broadcasts PlaylistManagerReceiver handles. onStart binds both services and registers the
 * receivers; onStop undoes this and saves an expandable list. AudioServiceReceiver mirrors
 * playback state into the controls only while the service plays this list. Context menu actions
 * set sounds after a permission chain, share, manage cached files or fetch track info.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio503111 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and
     * "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady when it gets a background tint other than -1, and used there
     * to paint the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and updatePlayerUi and AudioServiceReceiver compare it with R.string.no_track
     * to decide whether the shown title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it stays
     * set after onStop unbinds. Nearly every control path checks it for null before sending
     * commands, and some fall back to changing only the local playlist when it is missing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to the result of bindService in onStart and to true again on connection. onStart binds
     * only while it is false and onStop unbinds only while it is true, so one bind is matched by
     * one unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. Paths that touch the cache either call it directly or,
     * when it is null, start AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time cacheConnection connects and cancelled in onStop; the task checks
     * isCancelled between items, so a cancel ends the pass early.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated anew whenever dialog 2 is created. prepareTrackInfoDialog fills it and
     * onSaveInstanceState reads its scroll view; both do nothing with it while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is captured in onSaveInstanceState only while the
     * dialog shows, restored through a posted scrollTo, and reset to 0 for each new track shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. showTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and prepareTrackInfoDialog
     * hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu's info entry sets it before
     * showDialog(3); it is saved as "GettingTrackInfo", so a recreated activity starts with it and
     * treats track info as being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, if any. Cancelling the progress dialog and onDestroy both call
     * cancel(true) on it and drop it.
     */
    InfoTask infoTask;
    /**
     * A live stream whose uri equals this value skips the stream fetch and gets an empty result
     * instead. Being volatile, a write from another thread is seen by the next read here. It is
     * saved across recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onCreate loads the saved JSON, whether onRestart reloads or expands, and whether onStop
     * saves the list.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnConnect;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is true. It is null before
     * onCreateOptionsMenu runs, which is why startRefreshProgress may only record the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * then. It is saved across recreation so a running expansion still shows progress after a
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable lists in onCreate and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; prepareTrackInfoDialog
     * fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It may become the very instance the service holds, so changes to
     * its index or modes can also change what the service plays.
     */
    private Playlist playlist;
    private PendingCacheTask pendingSyncTask;

    /**
     * These views are looked up lazily by their setters and then cached. onStop clears seekBar and
     * trackTitleView so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppName.getResourceId, and the share paths
     * pass it to AppName.getName when a track gives no text.
     */
    int appLabelId = -1;

    /**
     * Request type 1 (ringtone), 2 (notification) or 3 (alarm), or -1 for none, with
     * pendingTrackIndex holding the track. Each permission path sets both before asking and resets
     * both to -1 once the request finishes or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message updates the text of that one toast instead
     * of creating another.
     */
    private Toast toast = null;

    /**
     * Active and inactive control colors. applyToolbarTint replaces both; the shuffle and repeat
     * indicators use primaryTint for a mode that is on and secondaryTint for one that is off.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. serviceStartRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * These switch the matching context menu entries on or off; onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    /**
     * Blink phase for the current time text: the next blinker tick shows the text when true and
     * hides it when false.
     */
    private boolean titleVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper,
     * which for an activity is the main thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, or -1. The first of onServiceConnected or
     * refreshPlaylistView to run with both a service and a playlist consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, used by the binds in onStart and playTrackAt and released in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder carries a reference to the service; get() can yield null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Seek bar, times, title and buttons are refreshed first, so the blink below starts
            // from the current state.
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                startTrackBlink();
            }

            if (playlist != null && audioService != null) {
                // With an empty service, this list is handed over with auto start off, so
                // connecting alone does not start playback. When the service already holds the
                // same list, its instance is adopted and the adapter repointed, so screen and
                // service share one current index and state. A different list in the service is
                // left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over autoPlayOnConnect; both
                // are cleared so refreshPlaylistView does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                }
                else if (autoPlayOnConnect) {
                    playTrackAt(0);
                    autoPlayOnConnect = false;
                }
            }

            // Indicators are redrawn from the stored modes whether or not a playlist exists.
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart and released in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;

            // Makes "audio_cache.dat" the cache service's current file and queues a merge of
            // "Audio503111_cache.dat", then starts a CacheSyncTask that matches the cache entries
            // with the playlist.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.queueMerge("Audio503111_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio503111.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingSyncTask is dropped together with the flag; a running cacheTask is cancelled
            // only in onStop.
            cacheServiceBound = false;
            pendingSyncTask = null;
        }
    };

    // Toggles the current time text while playback is paused
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies titleVisible and then flips it, so successive ticks alternate
            // between hidden and shown; stopTrackBlink makes the text visible again when blinking
            // ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reschedules itself one
     * second later only while the service is playing, so the loop ends by itself on pause or stop.
     * A position of -1 shows "0:00". updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text. Title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)". With only
     * album and year it gives "T (B, Y)", and with no extras just "T". A shareable item gets " "
     * plus its uri appended. An item without a title falls back to its uri, or "". A non-empty
     * result is passed through R.string.listening_to.
     */
    private String formatTrackTitle(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }
                else {
                    result = title;
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Only a non-empty text is wrapped; both share paths test for an empty result and then use
        // the app name instead.
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted. type
     * is 1 to 3 and also serves as the permission request code, so onRequestPermissionsResult gets
     * the same number back and uses the stored pendingTrackIndex. With the permission already
     * granted it acts at once: type 2 with index 4 calls startSetRingtone(4, TYPE_NOTIFICATION). A
     * type outside 1 to 3 only clears the pending state.
     */
    private void requestStoragePermission(int type, int index) {
        // Stored first because the dialog callbacks and onRequestPermissionsResult run later and
        // read these fields, not the arguments.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user accepts the confirm
            // dialog; declining or cancelling clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // showConfirmDialog gives both buttons this listener, so the pressed
                            // button is told apart by which.
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio503111.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // Pending state stays set here; onRequestPermissionsResult clears it when the
                // answer arrives.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts Audio503111_PlaylistManager with a LOAD action for "Audio503111_playlist.json",
     * passing maxAge in milliseconds. The outcome arrives later as a broadcast, and on
     * PLAYLIST_NOT_LOADED PlaylistManagerReceiver expands the list from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.action.LOAD", null,
                this, Audio503111_PlaylistManager.class);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME",
                "Audio503111_playlist.json");
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Takes a finished metadata result, fills the trackInfo fields and opens dialog 2. The work is
     * posted to handler so the dialogs change on the main thread; progress dialog 3 is removed
     * first. With a result, a non-empty song title goes under the item title after two line
     * separators, giving "Title", sep, sep, "Song", and the listener lines are built. Artist,
     * album and year are cleared here.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Cleared before posting, so a state save that happens meanwhile no longer records the
        // item for a new fetch.
        clearPendingTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    if (result != null && result != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + result.getSongTitle() : item.title);
                        // A status of 0 reads as offline, any other value as online.
                        String onOffStatus = (result.status != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));

                        shoutcast = onOffStatus + lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track starts its description at the top.
                    resetTrackInfoScroll();

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the task and the pending item, so a save from now on no longer restarts a fetch.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE only recolors the indicator with primaryTint and keeps its current drawable;
     * SEQUENTIAL and any other mode set the shuffle icon and use secondaryTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's list and the service's list, redraws the indicator,
     * stores the mode name under "PLAYLIST_MODE" for getShuffleMode, and toasts displayText when
     * it is non-empty. The shuffle button passes a message; the menu items pass null and show no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        // For updating the UI
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // For notification
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both fields point to one instance it was already shuffled above, so it is not
            // shuffled a second time; with no local playlist the service list is shuffled whenever
            // the mode is SHUFFLE.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preferences file synchronously on this thread.
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in
     * primaryTint and ALL_TRACKS the plain icon in primaryTint, so the icon tells the two active
     * modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local list and indicator, stores the name
     * under "REPEAT_MODE" for getRepeatMode, and toasts displayText when non-empty. The repeat
     * button passes a message; the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // For updating UI
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Shows a message with OK and Cancel buttons that share one click listener; cancelListener
     * covers a cancel such as the back key, so each exit reaches one of the two listeners.
     */
    private void showConfirmDialog(String message,
                             DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause swap visibility; each button is looked up once, cached, and skipped while the
     * layout lacks it.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button while this list is the one playing
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it; CacheSyncTask uses it to decide pins.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null link that is not equal to lastBadHtml; a null link gives false. With
     * lastBadHtml null, any non-null link gives true.
     */
    private boolean differsFromLastHtml(String link) {
        return link != null && !link.equals(lastBadHtml);
    }

    /**
     * On API 23 and later, changing system sounds needs the separate write-settings screen. type
     * is the request type 1 to 3. Request code 50 brings the answer to onActivityResult, which
     * resumes with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app alone.
                        intent.setData(Uri.parse("package:com.talvodex.djlelahmengalah.terbaru.jkl"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. Both callers assign playlist =
     * newPlaylist before calling, so the equals test compares the service list with the new
     * list itself. If the service holds some other list that is not the same as newPlaylist, this
     * returns early and the service keeps playing its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareUpdate();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise that item is searched in the new list,
                    // first as an item and then by uri: an item that moved from index 3 to 5
                    // yields 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service state lets the new list show its track as playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list yet, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Ignores null or empty text; the toast is created once with empty text and afterwards only
     * its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryTint and secondaryTint and paints the music controls. A tint of -1 takes the
     * text color of the toolbar theme, or keeps the old primaryTint when the theme attribute is
     * absent. secondaryTint is the theme's inactive variant of primaryTint, or equal to it without
     * a theme. Both indicators get secondaryTint here; updateModeIndicators later recolors one
     * that is active.
     */
    private void applyToolbarTint(int tint) {
        if (tint == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryTint = tint;
            }
        }
        else {
            primaryTint = tint;
        }
        secondaryTint = primaryTint;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryTint);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones alone, that the device has phone service.
     * Each failed check shows its own long toast; passing all starts SetRingtoneService with the
     * item, the playlist folder and the type. An index of -1 fails the index check.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds and caches the total time view on first use; nothing happens while the layout lacks
     * it.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays position in this list: sets the local current index, hands the list to the service
     * with auto start off and starts its play action with TRACK_INDEX. The item is read from the
     * adapter, so position must index the adapter's rows, and nothing is sent when that item or
     * the service is missing. recyclerView, set in onCreate, must exist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next updatePlayerUi take the service's
            // now-playing text as title.
            trackTitleView = null;
            // Without a connection the same intent binds the service, and onServiceConnected then
            // refreshes the screen.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any type other than RINGTONE,
     * NOTIFICATION or ALARM throws IllegalArgumentException; the callers here pass only those
     * three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the "no track"
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the list anew from the four track resource arrays and
     * save it to "Audio503111_playlist.json" afterwards. Before the service starts, a list
     * carrying the path, the stored modes and this class name as id is set as the manager's
     * current playlist. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio503111_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503111/playlist_942322_797311_503111";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio503111_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503111_track_files);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503111_track_titles);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503111_track_descriptions);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503111_track_types);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME",
                "Audio503111_playlist.json");
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list view, creating the adapter on the first call and swapping its
     * list afterwards, then scrolls to the position saveListPosition stored under "listIndex", or
     * 0 when none was stored. A pending autoplay may start afterwards.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio503111));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay needs both a list and a service; otherwise autoPlayTrack stays set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: with the service paused on this same list, sameAsService is true,
                // nothing starts and the request is still dropped.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // only start from this track if nothing else is playing
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnConnect) {
                    return;
                }

                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the activity-private file
     * getPreferences returns, which holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.talvodex.djlelahmengalah.terbaru.jkl.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and with nothing stored the default name is OFF. Enum.valueOf throws
     * IllegalArgumentException for a name that is no RepeatMode constant. The playlist, service
     * and OFF fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode: "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the playlist,
     * the service and SEQUENTIAL used only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible,
     * along with the list's player state and current index. It runs on every pause and before a
     * refresh, so refreshPlaylistView can scroll back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares with isSamePlaylist, so an equal list held in another instance still counts; false
     * whenever the service or the playlist is null.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate grant, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Treats the device as having phone service unless a TelephonyManager reports PHONE_TYPE_NONE;
     * without a TelephonyManager it returns true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Replaces the refresh icon with a progress layout. Without the menu item yet, only
     * startProgressWhenReady is set, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Zeroes the seek bar and time text; AudioServiceReceiver calls it when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the deferred flag even without a menu item, so a later menu creation does not start a
     * spinner for a finished expansion.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this list, seeking is enabled and, if media is loaded, the range and times are set and
     * progressUpdater restarts while playing. Otherwise everything resets to "0:00",
     * R.string.no_track and a disabled bar, and the rows are redrawn.
     */
    private void updatePlayerUi() {
        // Looked up anew on each call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text was set or it
                    // reads "no track", so a message already shown stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 stands for no position or duration and shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the time text follows the thumb, and the
                        // seek itself is sent only while the service still plays this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackBlink();
                // Rows are redrawn so they match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets this list as the manager's current playlist and starts a SAVE of
     * "Audio503111_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.action.SAVE", null,
                this, Audio503111_PlaylistManager.class);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME",
                "Audio503111_playlist.json");
        Audio503111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTrackBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only stops when the time view is known; it is then made visible because a tick may have left
     * it hidden.
     */
    private void stopTrackBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws both indicators from the stored modes through getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Row taps play the track; a negative id means no valid row and is ignored.
     */
    @Override
    public void onItemSelected(int itemId) {
        if (itemId < 0) {
            return;
        }
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the track index, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. Nothing is added for an invalid index, track info needs a non-null
     * item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as track index. An
     * item id of -1 and unknown groups go to the superclass; each handled group returns true, even
     * when a check stops its action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info: onPrepareDialog(3) reads the pending item and starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    // On API 23 and later write-settings access comes first; onActivityResult
                    // continues with the storage request once it is granted.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // With no text from the track, the app name is shared instead.
                            String shareText = formatTrackTitle(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppName.getName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case 11:
                // Downloads a remote, non-live track and plays it when done. The service intent
                // carries the track index, player type, playlist id, manager prefix, title and a
                // PendingIntent wrapping the manager's load intent for the playlist file. A bound
                // cache service takes the request directly; otherwise AudioCacheService is started
                // with a DOWNLOAD action and AUTOPLAY true.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each download gets its own request code from RequestCodes. PendingIntents
                        // that share a request code and an equal intent are reused by the system,
                        // which would mix the extras of two downloads.
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the audio file has downloaded
                        Intent serviceIntent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TRACK_INDEX",
                                itemId);
                        serviceIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            serviceIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYLIST_ID",
                                    cachePlaylist.id);
                        }
                        serviceIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio503111_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio503111_PlaylistManager.createLoadIntent(this,
                                "Audio503111_playlist.json");
                        // The load intent gets its own fresh request code too, so it is kept apart
                        // from the play intent.
                        serviceIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        // A null PendingIntent shows the could-not-start toast instead of
                        // downloading.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY", true);
                                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with the same remote and non-live limits and AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadUri(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the current track of the list the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Restart: for the playing track it seeks to 0 and resets the cached progress; for
                // another track it resets only the cached progress, which needs the cache service.
                // Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updateView = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updateView = true;
                    }

                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Removes the cached file through the bound service, or by starting
                // AudioCacheService with a DELETE action.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int clickedButton = view.getId();
            if (clickedButton == R.id.play) {
                // Play hands this list to the service and starts at its current index, or at 0
                // without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio503111.this, audioService.getClass());
                    intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (clickedButton == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio503111.this, audioService.getClass()));
                }
            }
            else if (clickedButton == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio503111.this, audioService.getClass()));
                }
            }
            else if (clickedButton == R.id.prev) {
                // Previous and next go through the service while it plays this list; otherwise
                // only the local index moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio503111.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (clickedButton == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio503111.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (clickedButton == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (clickedButton == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Both pending values must still be set; a grant then continues with the storage
            // permission for the same type and track, while a refusal clears them.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503111_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigationHelper with this activity and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, and picks the
     * playlist source. With no playlist held by the manager, an expandable list is loaded from its
     * saved JSON and a fixed one is built from resource arrays at once. Otherwise the manager's
     * playlist is reused, and the spinner resumes if an expansion is running. Services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart are registered with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503111_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has; if inflation yields nothing, the
            // stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appLabelId == -1) {
            appLabelId = AppName.getResourceId(this);
        }

        // Set when the track info dialog was showing or being fetched
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved fetch item alone is enough to set it.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;

        if (Audio503111_PlaylistManager.getCurrentPlaylist() == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio503111_track_types,
                    R.array.Audio503111_track_files);
            // needRefreshAction keeps the refresh item; the load reports back to
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is being restored the age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A fixed list is built from the four resource arrays with the stored modes and
                // this class name as id, then shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503111/playlist_942322_797311_503111";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio503111_track_files,
                        R.array.Audio503111_track_titles,
                        R.array.Audio503111_track_descriptions,
                        R.array.Audio503111_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flags are recomputed; after recreation the saved
            // ones are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio503111_track_types,
                        R.array.Audio503111_track_files);
                needRefreshAction = playlistExpandable;
            }

            playlist = Audio503111_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();

            if (Audio503111_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTint(-1);
    }

    /**
     * Builds dialog 2, track info, and dialog 3, progress while fetching; onPrepareDialog fills or
     * starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Track info dialog
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so
                                // prepareTrackInfoDialog and onSaveInstanceState treat the dialog
                                // as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Progress dialog while track info is fetched
            case 3: {
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it and removes the dialog, so the
                        // next showDialog(3) creates it anew and onPrepareDialog starts a fresh
                        // fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return gettingTrackInfoDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as an action with its icon or removed; the refresh item is kept only
     * while needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any track info fetch and drops the service reference so later callbacks find it null.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so refreshPlaylistView
                // can return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Share text prefers the service's now-playing text, wrapped in
                // R.string.listening_to and followed by the uri for a remote item. Without loaded
                // media it uses formatTrackTitle on the list's current item, and with no text at
                // all the app name.
                String title = "";
                if (audioService != null && audioService.hasMedia()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppName.getName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio503111.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The list position is saved on each pause so a recreated screen scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                prepareTrackInfoDialog();
                break;
            }

            // Starts the fetch for pendingTrackItem. Live streams use StreamInfoTask unless their
            // uri matches lastBadHtml, assets use AssetMetadataTask, and everything else uses
            // FileMetadataTask. Every path ends in the track info dialog or, with no pending item,
            // a toast.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the network fetch and shows the dialog
                        // with an empty result.
                        if (differsFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            // The callback gets this activity and the item; the task runs with the
                            // stream uri.
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio503111_StreamInfoCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackResult.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    TrackInfoListener callback = new Audio503111_TrackInfoResultListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            // Assets sit under the playlist folder when it is set: folder "a" and
                            // uri "b.mp3" open "a/b.mp3"; otherwise the uri is the asset name.
                            String playlistFolder = playlist.folder;
                            String assetPath = (playlistFolder != null && !"".equals(playlistFolder) ?
                                    playlistFolder + "/" + assetName : assetName);
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException ex) {
                            // When the asset cannot be opened the fetch is dropped and
                            // Audio503111_ShowTrackInfoRunnable is posted with the item.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio503111_ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    FileMetadataTask fileInfoTask = new FileMetadataTask(callback);
                    infoTask = fileInfoTask;
                    fileInfoTask.execute(item.uri);
                    return;
                }

                // Without a pending item, Audio503111_TrackInfoErrorRunnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio503111_TrackInfoErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Fills the track info dialog's view from the trackInfo* fields.
     */
    void prepareTrackInfoDialog() {
        // Returns early once the dialog was closed or before its view exists.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }

        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // A missing or empty title shows R.string.track_has_no_title.
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            titleView.setText(title);
        }

        // Each section's heading, line and text are shown or hidden together by whether its string
        // is non-empty; showTrackInfo sets artist, album and year to "", so those sections stay
        // hidden after it.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll happens after the view is laid out with the new text.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the submenu item matching the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types requestStoragePermission used. On a grant the stored
     * track gets the matching sound type; a refusal or an empty result does nothing. The pending
     * state is cleared after each result, also for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();

            // Only expandable lists react to a restart. EXPANDED triggers a new expansion. SAVED
            // reloads with the same one-day max age as onCreate. Other statuses do
            // nothing.
            PlaylistStatus status = Audio503111_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the track info strings and scroll,
     * the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog shows; otherwise no value is stored and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each only if
     * not already done, then refreshes the controls. Each step has a matching undo in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            // The flag takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.STATE_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no connection yet this shows the idle state; onServiceConnected refreshes again
        // once bound.
        updatePlayerUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. The flags are reset so the next onStart binds again, while audioService itself
     * stays set. Cached title and seek bar views are dropped and the spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio503111_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background tint of -1 leaves the controls' background unchanged; the foreground tint
     * always goes to applyToolbarTint, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundTint, int tint) {
        if (backgroundTint != -1) {
            toolbarColor = backgroundTint;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: adopts a loaded or expanded list, starts an
     * expansion when nothing could be loaded, and stops the spinner on an expansion error.
     * PLAYLIST_SAVED leads to no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be switched over to the loaded playlist
                boolean serviceFollows = false;
                // Decided before the list is replaced, against the old list: the service follows
                // when it had no list or played the same one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceFollows = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                // The stored modes are reapplied so the loaded list does not bring its own.
                Playlist.RepeatMode prevRepeat = getRepeatMode();
                Playlist.ShuffleMode prevShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio503111_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The adopted list is written back to the JSON file.
                    savePlaylist();

                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    // A paused track of this list blinks, as after a connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTrackBlink();
                    }
                }
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without saving and without the player refresh;
                // expandPlaylist already asked the manager to save.
                boolean serviceFollows = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceFollows = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode prevRepeat = getRepeatMode();
                Playlist.ShuffleMode prevShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio503111_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Progress stops even when getCurrentPlaylist() returns null, so the refresh indicator cannot
                // stay running after an expansion finishes.
                stopRefreshProgress();
            }
            else if (!"com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503111.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and Enum.valueOf throws on any other
                // name. Only ERROR_EXPANDING acts, by stopping the spinner.
                String status = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's local broadcasts into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                String stateName = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.STATE");
                intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: the new now-playing text, the pause button and a zeroed time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the seek bar resets and a real title is blanked, while a "no track"
                    // title stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTrackBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: a full refresh, which also restarts progressUpdater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;

                    // Paused: the play button shows and the time text blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTrackBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position reads as 0.
                    int position = intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A real text becomes "" while the service is
                // stopped and the title shows something other than "no track": stopped with title
                // "Song A", a new text "Song B" blanks the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.TRACK_CHANGED".equals(action)
                    && "com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED fails both checks and does
                // nothing.
                String message = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * service, returning whether anything changed. doInBackground runs off the main thread;
     * onPostExecute redraws the rows on the main thread when something changed and the task was
     * not cancelled. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio503111 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is done and the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With a service, playing states are also reconciled; without one only pins and
                // downloaded states are.
                if (activity.audioService != null) {
                    boolean isFromService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, serviceItem is AudioItem.empty(); each
                    // later use of isServiceItem is paired with isFromService.
                    AudioItem serviceItem = (isFromService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // between items.
                    for (int itemId = 0; (itemId < count && !isCancelled()); itemId++) {
                        AudioItem item = activity.playlist.getItem(itemId);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry loses its pin when caching is off or its file is
                                // gone; with caching disabled, each pinned entry of the listed
                                // tracks is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned when caching is on
                                    // and its file exists, and reset to NONE otherwise.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto download is on, for
                                // remote, non-live tracks only.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUri(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isFromService || !isServiceItem)) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track of this list is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change when stopped.
                            if (isFromService && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri, (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int itemId = 0; (itemId < count && !isCancelled()); itemId++) {
                        AudioItem item = activity.playlist.getItem(itemId);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground, unboxed here.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
