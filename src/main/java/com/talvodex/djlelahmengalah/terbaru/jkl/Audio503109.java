/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives a separate
 * playback service, a cache service and a playlist manager service through intents, bindings and
 * local broadcasts. onStart binds the player and cache services and registers three local
 * receivers, and onStop saves an expandable playlist, cancels the cache refresh task, unbinds and
 * unregisters. The playlist comes from the manager's static loaded playlist, from a load or expand
 * round trip answered by PlaylistManagerReceiver, or straight from string-array resources. Shuffle
 * and repeat modes live in a private preferences file and are pushed into both the local playlist
 * and the service's playlist. Ringtone, notification and alarm actions pass through a
 * write-settings check and then a storage permission check, with the pending request held in
 * pendingRequestCode and pendingTrackIndex until it is resolved.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.Manifest;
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
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music control buttons and its own item and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this three
 * times to the adapter constructor.
 */
public class Audio503109 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in playerConnection.onServiceConnected and nulled in onDestroy. Nearly
     * every control path checks it for null first, because clicks and broadcasts can arrive before
     * the bind completes.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and the unbind in onStop or a service disconnect;
     * onStop uses it to decide whether unbindService may be called.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, in onStart or playTrack, so that neither issues a second
     * bind while the first is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is null while unregistered. onStart registers only when the field is
     * null, and onStop unregisters and nulls it, so repeated start and stop cycles never register
     * a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reference obtained from the cache service binder; the context-menu cache actions fall back
     * to startService intents whenever it is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Taken from the return value of bindService in onStart, so true means the bind was accepted,
     * not that cacheConnection has connected yet.
     */
    private boolean cacheServiceBound;

    private PendingCacheTask cacheTaskOwner;
    /**
     * A new task is created and executed on every cache service connection; onStop cancels it so
     * it does not keep working after the screen is stopped.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The playlist shown in the adapter. It can be replaced by the service's own instance in
     * onServiceConnected when both are the same playlist, or by the manager's loaded playlist when
     * a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is missing, so the
     * text survives into onSaveInstanceState; several branches compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the share button flag decides whether the share action
     * is pinned to the toolbar or removed.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareButton = true;
    /**
     * Remembers a refresh spinner request made before the options menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resources describe a playlist that has to be expanded by the playlist
     * manager; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; restored from saved state so a recreated screen
     * keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next adapter refresh or service connection starts track 0 if the service is
     * idle or busy with another playlist, and then clears it.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Phase of the blinking current-time text; each blinker run shows or hides the view according
     * to it and then flips it.
     */
    private boolean timeTextVisible = false;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    protected LinearLayoutManager layoutManager;
    /**
     * Found and configured in onCreate. Later methods such as playTrack and the receivers call
     * getAdapter on it without a null check, so it has to be set before any of them runs.
     */
    protected RecyclerView recyclerView;

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view)
    {
        // A null view has no id to dispatch on, so the click is ignored.
        if (null == view)
            return;

        Intent intent = null;

        switch (view.getId())
        {
            case R.id.play:
            {
                // Without a bound service, play does nothing at all; playback is never started
                // without the service reference.
                if (null != audioService)
                {
                    // The service receives the local playlist before the play intent, so
                    // TRACK_INDEX refers to positions in this list. The index is the playlist's
                    // current index, or 0 when no playlist has loaded yet.
                    audioService.setPlaylist(playlist);
                    // The player type is set both on the service field and as an intent extra,
                    // with the same value of 0.
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause:
            {
                if (null != audioService)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop:
            {
                if (null != audioService)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.prev:
            {
                // When the service is playing this playlist, it moves to the previous track
                // itself. Otherwise only the local cursor moves back and the list is redrawn, and
                // no playback starts.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (null != playlist)
                {
                    playlist.previous();

                    // The adapter redraws every row so the highlighted current track follows the
                    // moved cursor.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.next:
            {
                // As with previous: the service handles next when it is playing this list, and
                // otherwise only the local cursor advances. MANUAL tells Playlist that the user
                // triggered the step.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (null != playlist)
                {
                    playlist.next(Playlist.AdvanceSource.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.indicator_shuffle:
            {
                // The toggle reads the persisted mode rather than the playlist's field, so it
                // works before any playlist has loaded. For example, a saved SEQUENTIAL becomes
                // SHUFFLE and shows the shuffle-on toast.
                if (getSavedShuffleMode().equals(Playlist.ShuffleMode.SEQUENTIAL))
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
                // saved ONE_TRACK becomes ALL_TRACKS and shows repeating_all_songs; the choice is
                // persisted inside setRepeatMode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
            break;
        }
    }
    
    /**
     * Stores the request before anything asynchronous happens, because the permission result
     * arrives later in onRequestPermissionsResult, which reads pendingTrackIndex. When storage
     * permission is already granted, the action runs at once and the pending values are cleared.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog's OK button issues the permission request. Any other
                // button, or cancelling the dialog, drops the pending request so a later result
                // cannot act on a stale track.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {

                                // Reads the stored field, which still holds the requestCode saved
                                // at the top of this method.
                                ActivityCompat.requestPermissions(Audio503109.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                            }
                            break;

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale is needed, so the system permission prompt is shown directly; its
                // answer arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            // Returns with the pending values still set, because the permission callback needs
            // them.
            return;
        }

        // Request codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
        // types; any other code does nothing here.
        switch (requestCode)
        {
            case REQUEST_SAVE_AS_RINGTONE:
            {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case REQUEST_SAVE_AS_NOTIFICATION_SOUND:
            {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case REQUEST_SAVE_AS_ALARM_SOUND:
            {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        // The action has been dispatched synchronously, so nothing is pending any more.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The positive and negative buttons share one listener and are told apart by whichButton; the
     * cancel listener covers the back key and touches outside the dialog, which fire neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * The menu item id carries the track index and the group id carries the action, as set up in
     * onCreateItemContextMenu. An id of -1 is not one of this screen's items. Cases that break out
     * of the switch still reach the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (-1 == trackIndex)
            return super.onContextItemSelected(item);

        Intent intent = null;

        switch (item.getGroupId())
        {
            // track info
            case CONTEXT_ITEM_GROUP_TRACK_INFO:
            {
                // The item is stored in pendingInfoItem before showDialog, because onPrepareDialog
                // for DIALOG_GETTING_TRACK_INFO reads it to choose and start a metadata task; if
                // it were null, an error runnable would be posted instead.
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            case CONTEXT_ITEM_GROUP_RINGTONE:
            {
                if (!showRingtoneAction)
                    break;

                // Setting a ringtone needs the write-settings permission first, which is always
                // available before API 23, and then storage permission; both paths record the
                // pending request and track.
                if (canWriteSettings())
                {
                    saveWithStoragePermission(REQUEST_SAVE_AS_RINGTONE, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_SAVE_AS_RINGTONE, trackIndex);
                }

                return true;
            }

            // Same two-step permission chain as the ringtone case, using the notification request
            // code.
            case CONTEXT_ITEM_GROUP_NOTIFICATION:
            {
                if (!showNotificationAction)
                    break;

                if (canWriteSettings())
                {
                    saveWithStoragePermission(REQUEST_SAVE_AS_NOTIFICATION_SOUND, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_SAVE_AS_NOTIFICATION_SOUND, trackIndex);
                }

                return true;
            }

            // Same two-step permission chain, using the alarm request code.
            case CONTEXT_ITEM_GROUP_ALARM:
            {
                if (!showAlarmAction)
                    break;

                if (canWriteSettings())
                {
                    saveWithStoragePermission(REQUEST_SAVE_AS_ALARM_SOUND, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_SAVE_AS_ALARM_SOUND, trackIndex);
                }

                return true;
            }

            // The share text comes from buildTrackLabel; an empty label, as for an item with
            // neither title nor uri, falls back to listening_to with the app name.
            case CONTEXT_ITEM_GROUP_SHARE:
            {
                if (!showShareAction)
                    break;

                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        String label = buildTrackLabel(audioItem);
                        String shareText = 0 == label.length()
                                ? getString(R.string.listening_to, AppName.getName(this, listeningSourceRes))
                                : label;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                // The intent stays null when the playlist or the item is missing; in that case a
                // toast has been shown and the case breaks instead of starting an activity.
                if (null != intent)
                {
                    startActivity(intent);

                    return true;
                }
            }
            break;

            // Only remote, non-live items can be downloaded. A play intent for AudioService is
            // wrapped in a PendingIntent and given to the cache service as the autoplay intent for
            // the download.
            case CONTEXT_ITEM_GROUP_CACHE_DOWNLOAD:
            {
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntent matching ignores extras, so reusing a code with the same
                        // action and component would return the earlier PendingIntent with its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);
                        // The playlist id, the manager's action prefix and a nested PendingIntent
                        // that loads PLAYLIST_FILE travel with the play intent, so whatever fires
                        // it has what it needs to rebuild the list without this screen.
                        if (null != currentPlaylist)
                            playIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio503109_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty())
                            playIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TITLE", title);

                        Intent loadIntent = Audio503109_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != autoPlayIntent)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent carrying
                            // the uri, the autoplay flag and the PendingIntent.
                            if (null != audioCacheService)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY", true);
                                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // The early return skips the shared return at the end, but the result
                            // is the same true.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;

            case CONTEXT_ITEM_GROUP_CACHE_QUEUE:
            {
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Queueing uses the same remote, non-live filter as download but passes no
                    // autoplay intent, so the file is only fetched into the cache.
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (null != audioCacheService)
                        {
                            audioCacheService.downloadUri(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

            case CONTEXT_ITEM_GROUP_CACHE_CANCEL:
            {
                // Cancelling needs the bound cache service; when it is not connected the request
                // is silently dropped and no intent fallback is sent.
                if (null != playlist && null != audioCacheService)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

            case CONTEXT_ITEM_GROUP_PLAY:
            case CONTEXT_ITEM_GROUP_PLAY_NO_SAVE:
            {
                // Both play groups behave the same way here and go through playTrack.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case CONTEXT_ITEM_GROUP_PAUSE:
            {
                if (null != audioService && null != playlist)
                {
                    // Pause acts only when the selected row is the service's current track in this
                    // same playlist; pausing from any other row does nothing.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent)
                    {
                        // Auto-start is switched off before the pause intent is sent.
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            case CONTEXT_ITEM_GROUP_STOP:
            {
                if (null != audioService && null != playlist)
                {
                    // Stop has the same current-track check as pause and sends the service's stop
                    // action.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            case CONTEXT_ITEM_GROUP_RESET_POSITION:
            {
                if (null != audioService && null != playlist)
                {
                    // On the current track, the playback position is moved to 0 and the cache's
                    // stored progress is cleared. On any other track, only the stored progress is
                    // cleared, which needs the cache service. The list is then redrawn so progress
                    // indicators update.
                    boolean resetPosition = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        resetPosition = true;
                    }
                    else if (null != audioCacheService)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        resetPosition = true;
                    }

                    if (resetPosition)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            case CONTEXT_ITEM_GROUP_CACHE_DELETE:
            {
                // Deletes the cached copy directly through the bound cache service, or sends a
                // DELETE intent with the uri when it is not bound.
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        if (null != audioCacheService)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group that did not return earlier reports the item as consumed.
        return true;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". A remote item also gets " " plus its uri. With no title, the uri alone is used.
     * A non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        // Build the share label for a playlist item
        String playerText = "";
        // A null item yields an empty label, which callers treat as having no label.
        if (null != audioItem)
        {
            if (null != audioItem.title && 0 < audioItem.title.length())
            {
                playerText = audioItem.title;

                boolean hasArtist = null != audioItem.artist && 0 < audioItem.artist.length();
                boolean hasAlbum = null != audioItem.album && 0 < audioItem.album.length();
                boolean hasYear = null != audioItem.year && 0 < audioItem.year.length();

                // Present fields are joined with ", " in the order artist, album, year. For
                // example, title "T", album "B", year "2001" and no artist give "T (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    playerText += " (";

                    if (hasArtist)
                    {
                        playerText += audioItem.artist;
                        if (hasAlbum)
                        {
                            playerText += ", " + audioItem.album;
                            if (hasYear)
                                playerText += ", " + audioItem.year;
                        }
                        else if (hasYear)
                        {
                            playerText += ", " + audioItem.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        playerText += audioItem.album;
                        if (hasYear)
                            playerText += ", " + audioItem.year;
                    }
                    else if (hasYear)
                    {
                        playerText += audioItem.year;
                    }

                    playerText += ")";
                }

                // A remote item's uri is appended after a space; a local item's uri stays out of
                // the label.
                if (audioItem.isRemote())
                    playerText = (0 < playerText.length() ? playerText + " " : playerText) + audioItem.uri;
            }
            else if (null != audioItem.uri && 0 < audioItem.uri.length())
            {
                playerText = audioItem.uri;
            }
        }

        // Only a non-empty label is wrapped in listening_to; an empty one is returned unchanged so
        // callers can pick their own fallback.
        return 0 == playerText.length() ? playerText : getString(R.string.listening_to, playerText);
    }

    /**
     * True only when the service reference is set, a playlist is loaded and the service is on the
     * same playlist. Controls use it to choose between commanding the service and moving the local
     * cursor, and AudioServiceReceiver uses it to ignore broadcasts about other lists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A private file with a fixed name that holds the shuffle and repeat modes; it is separate
     * from getPreferences, which savePlaybackState uses for the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.talvodex.djlelahmengalah.terbaru.jkl.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private boolean canWriteSettings()
    {
        // Before Android 6.0, write-settings permission is granted at install, so only API 23 and
        // later need Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Records the pending request, then asks the user to allow write settings. OK opens the system
     * screen with startActivityForResult, and onActivityResult resumes the chain; any other answer
     * or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is written literally; it has to name this app's
                                // package for the system screen to show this app's toggle.
                                intent.setData(Uri.parse("package:com.talvodex.djlelahmengalah.terbaru.jkl"));
                                startActivityForResult(intent, REQUEST_MANAGE_SETTINGS_PERMISSION);
                            }
                            break;

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A device reports no phone only when TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having phone service. Ringtone entries and the ringtone action
     * depend on this.
     */
    private boolean hasPhoneService()
    {
        boolean ret = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Swaps the refresh item for a spinner layout. When the options menu has not been created yet,
     * the request is remembered in startProgressWhenReady instead.
     */
    private void updateRefreshProgress()
    {
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered spinner request.
     */
    private void stopRefreshProgress()
    {
        if (null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through its static setLoadedPlaylist before the SAVE
     * service starts; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.SAVE",
                null, this, Audio503109_PlaylistManager.class);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio503109_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the
     * manager's loaded playlist and PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.LOAD",
                null, this, Audio503109_PlaylistManager.class);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries only the path, load mode, saved modes
     * and id, then passes the four parallel resource arrays so the service can fill it and save
     * it. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio503109_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = PLAYLIST_PATH;
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getSavedShuffleMode();
        pb.repeatMode = getSavedRepeatMode();
        // The same class-name id is given to the resource-built playlist in onCreate.
        pb.id = getClass().getName();
        Audio503109_PlaylistManager.setLoadedPlaylist(pb.build());
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503109_track_files);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503109_track_titles);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503109_track_descriptions);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503109_track_types);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }

    /**
     * The track-info fields are package-private, so the listener classes below write them
     * directly, and onSaveInstanceState keeps them across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The content view of the info dialog, inflated in onCreateDialog and read by
     * updateTrackInfoView and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata task that is running; onDestroy and cancelling the progress dialog cancel it,
     * and the listeners null it when it finishes.
     */
    InfoTask currentInfoTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState stores it as a parcelable so a
     * recreated activity restarts the fetch.
     */
    AudioItem pendingInfoItem;

    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and null again when that entry is
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the saved position. With a service bound, it starts the track requested by the launching
     * intent, or track 0 when needsPlaylistRefresh is set.
     */
    private void refreshPlaylistAdapter()
    {
        if (null == recyclerView)
            return;

        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503109));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's own file, where savePlaybackState stores the first
        // fully visible row; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs)
        {
            int listIndex = prefs.getInt(PREF_PLAYER_LIST_INDEX, 0);
            if (null != layoutManager)
                layoutManager.scrollToPosition(listIndex);
        }

        if (null != playlist && null != audioService)
        {
            // autoPlayTrack is consumed exactly once, here or in onServiceConnected, whichever
            // first sees both a playlist and the service.
            if (0 <= autoPlayTrack)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. For example, a service paused on this playlist keeps its position
                // rather than restarting the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here leaves needsPlaylistRefresh unchanged, so with nothing to do the
                // flag is not cleared.
                if (!needsPlaylistRefresh)
                    return;

                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            }

            needsPlaylistRefresh = false;
        }
    }

    /**
     * The local cursor moves even when the service is not connected. The item is fetched through
     * the adapter, so the adapter must already exist; with no adapter or no service, nothing is
     * sent.
     */
    private void playTrack(int index)
    {
        if (null != playlist)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null != adapter ? adapter.getItem(index) : null;

        if (null != audioItem && null != audioService)
        {
            // The service gets this playlist before the play intent so the index refers to it, and
            // auto-start is switched off.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerUi take its null branch and reload
            // the now-playing text for the new track.
            trackTitleView = null;

            // When the service is not yet bound, the play intent doubles as the bind intent and
            // the UI refresh waits for onServiceConnected; otherwise the UI refreshes at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Invalid indices get no menu at all.
        if (null == playlist || !playlist.isValidIndex(itemIndex))
            return;

        AudioItem audioItem = playlist.getItem(itemIndex);
        if (null != audioItem)
        {
            // The header is the track title. Only rows with an item get the track-info entry; a
            // null item gets the generic header.
            menu.setHeaderTitle(audioItem.title);

            menu.add(CONTEXT_ITEM_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service, matching the check in setAsRingtoneOrSound.
        if (showRingtoneAction && hasPhoneService())
            menu.add(CONTEXT_ITEM_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);

        if (showNotificationAction)
            menu.add(CONTEXT_ITEM_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarmAction)
            menu.add(CONTEXT_ITEM_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (showShareAction)
            menu.add(CONTEXT_ITEM_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onItemSelected(int itemIndex)
    {
        // Negative indices mean no row, so nothing plays.
        if (0 > itemIndex)
            return;

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On connect: store the service, refresh the UI, blink if paused, then reconcile playlists. If
     * the service holds the same non-empty playlist, its instance replaces the local one so both
     * share one object; if it holds nothing, it gets the local list. A different non-empty list is
     * left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Get initial UI strings from the service
            refreshPlayerUi();

            // A paused service on this playlist makes the current time blink at once, rather than
            // waiting for the next state broadcast.
            if (null != audioService && isPlayingCurrentPlaylist() &&
                    AudioService.PlaybackState.Paused == audioService.getState())
            {
                startTitleBlink();
            }

            if (null != playlist && null != audioService)
            {
                // We have a playlist. Get the playlist from the service.
                Playlist serviceList = audioService.getPlaylist();
                if (null != serviceList && 0 != serviceList.size())
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        // The adapter switches to the service's instance so row highlights follow
                        // the service's current index.
                        if (null != adapter)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }

                // Runs the launch request or the pending refresh now that the service exists, and
                // clears both so refreshPlaylistAdapter does not repeat them.
                if (0 <= autoPlayTrack)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if (needsPlaylistRefresh)
                {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Indicators come from the saved preferences, not from the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, so null checks
            // alone do not show whether the service is still connected.
            serviceBound = false;
        }
    };

    volatile String lastBadHtml;

    /**
     * On connect, the cache service gets its current cache file and a queued merge of this
     * screen's cache file, and then a fresh CacheRefreshTask reconciles cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.queueMerge("Audio503109_cache.dat");

            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio503109.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The bound flag drops so that the next onStart binds again.
            cacheServiceBound = false;
            cacheTaskOwner = null;
        }
    };

    /**
     * False when the cache service is not connected or the name is empty; otherwise the cache
     * service resolves the name to a path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName)
    {
        return null != audioCacheService && null != fileName && 0 < fileName.length()
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * With lastBadHtml null, every non-null uri counts as new.
     */
    private boolean isNewTrackUrl(String urlString)
    {
        // A null uri never counts as new. lastBadHtml survives recreation under
        // STATE_LAST_BAD7_HTML.
        return null != urlString && !urlString.equals(lastBadHtml);
    }

    /**
     * The pending state is cleared on the calling thread at once; the dialog work is posted to the
     * main thread through handler because metadata callbacks may arrive off the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult metadata)
    {
        currentInfoTask = null;
        pendingInfoItem = null;

        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metaString = "";

                    // TrackResult.empty() is compared by reference and treated the same as null:
                    // the info shows only the item's own title and description.
                    if (null != metadata && metadata != TrackResult.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty stream song title goes under the item title after a blank
                        // line. For example, item "Radio" and song "Tune" give "Radio", an empty
                        // line, then "Tune".
                        if (0 < metadata.getSongTitle().length())
                        {
                            trackInfoTitle = audioItem.title
                                    + lineSep + lineSep
                                    + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero status is shown as online.
                        metaString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked, so their sections are hidden; the stream
                    // statistics go in the shoutcast section instead.
                    trackInfoShoutcast = metaString;

                    // Update our dialog status
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new info dialog always starts scrolled to the top.
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The flag passed in is combined with isPlayingCurrentPlaylist, so playback of another list
     * still shows the play button here. The buttons are looked up lazily because onStop does not
     * keep them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (null == playButton)
            playButton = findViewById(R.id.play);

        if (null != playButton)
        {
            // Exactly one of play and pause is visible at any time.
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (null == pauseButton)
            pauseButton = findViewById(R.id.pause);

        if (null != pauseButton)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        // The mode is stored by enum name with OFF as the default. Enum.valueOf never returns null
        // and throws on an unknown name, so the fallback chain below runs only when
        // getSharedPreferences returns null.
        Playlist.RepeatMode ret = null != prefs ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
                null;

        if (null == ret)
        {
            if (null != playlist)
                ret = playlist.repeatMode;
            else if (null != audioService)
                ret = audioService.getRepeatMode();
            else
                ret = Playlist.RepeatMode.OFF;
        }

        return ret;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        // Same scheme as the repeat mode, with SEQUENTIAL as the default; the fallback again runs
        // only without a preferences object.
        Playlist.ShuffleMode ret = null != prefs ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;

        if (null == ret)
        {
            if (null != playlist)
                ret = playlist.shuffleMode;
            else if (null != audioService)
                ret = audioService.getShuffleMode();
            else
                ret = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return ret;
    }

    /**
     * Updates the service, the local playlist, the indicator and the stored preference. commit
     * writes synchronously so the next read sees the new mode. The options-menu path passes a null
     * message and gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String indicationMsg)
    {
        if (null != audioService)
            audioService.setRepeatMode(mode);
        if (null != playlist)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString(PREF_PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != indicationMsg && 0 < indicationMsg.length())
            showToast(indicationMsg);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String indicationMsg)
    {
        // SEQUENTIAL only changes the mode field; no reordering happens here when shuffle is
        // turned off.
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            if (Playlist.ShuffleMode.SHUFFLE == mode)
                playlist.shuffle();
        }

        Playlist serviceList = null != audioService ? audioService.getPlaylist() : null;
        if (null != serviceList)
        {
            // The service's list gets the same mode even when it is a different playlist from the
            // one shown.
            serviceList.shuffleMode = mode;
            // Shuffle the service's list too unless it is the list already shuffled above
            if (Playlist.ShuffleMode.SHUFFLE == mode && (null == playlist || !serviceList.isSameInstance(playlist)))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != indicationMsg && 0 < indicationMsg.length())
            showToast(indicationMsg);
    }

    /**
     * The single Toast is created lazily with empty text and then reused, so each call replaces
     * the text of one toast.
     */
    private void showToast(String text)
    {
        if (null != text && 0 < text.length())
        {
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (null != toast)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it with the active colour; any other mode
        // resets the drawable and tints it inactive.
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (null != ib)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SEQUENTIAL:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK and ALL_TRACKS use different drawables with the active tint; OFF and any other
        // value use the plain repeat icon with the inactive tint.
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (null != iv)
        {
            switch (mode)
            {
                case ONE_TRACK:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case OFF:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void setCurrentTimeText(String position)
    {
        // The view is found lazily and cached; onStop does not clear this one, so it stays bound
        // for the life of the activity.
        if (null == timeCurrentView)
            timeCurrentView = findViewById(R.id.time_current);

        if (null != timeCurrentView)
            timeCurrentView.setText(position);
    }

    private void setTotalTimeText(String duration)
    {
        if (null == timeTotalView)
            timeTotalView = findViewById(R.id.time_total);

        if (null != timeTotalView)
            timeTotalView.setText(duration);
    }

    /**
     * The blink only runs while the service is paused on this playlist; callers start it on a
     * Paused state and stop it on every other state.
     */
    private void startTitleBlink()
    {
        if (null != titleBlinker)
            titleBlinker.start();
    }

    /**
     * Stopping also forces the time text visible, since the blink may have left it hidden.
     */
    void stopTitleBlink()
    {
        if (null != titleBlinker && null != timeCurrentView)
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips timeCurrentView between visible and invisible; TitleBlinker supplies the
     * repeat timing.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (null != timeCurrentView)
            {
                // Toggle the current time text on and off
                if (timeTextVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. A position of -1 shows "0:00", and the seek bar
     * clamps the -1 to its lower bound.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (null != audioService && null != seekBar)
            {
                int currentPosition = audioService.getCurrentPosition();
                seekBar.setProgress(currentPosition);

                if (-1 != currentPosition)
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                else
                    setCurrentTimeText("0:00");

                // The updater reposts itself only while the service plays, so the chain ends on
                // pause or stop and refreshPlayerUi starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setTrackTitle(String text)
    {
        // The text is stored even when the title view cannot be found, so onSaveInstanceState
        // keeps it.
        statusText = text;
        if (null == trackTitleView)
            trackTitleView = findViewById(R.id.track_title);

        if (null != trackTitleView)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it. Only when the service
     * plays this playlist is the bar enabled and filled from the service; otherwise everything
     * resets to 0:00 and no_track.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (null != seekBar)
        {
            if (null != audioService && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Without loaded media, the bar is enabled but stays at 0, and the time and title
                // texts keep their old values.
                if (audioService.hasMedia())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded only when no title view is cached yet, no text was
                    // set, or the text is no_track, so a title already set by a broadcast is kept.
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();

                    String curTimeText = null;

                    if (-1 != currentPosition)
                    {
                        seekBar.setProgress(currentPosition);
                        curTimeText = TimeFormat.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curTimeText = "0:00";
                    }

                    setCurrentTimeText(curTimeText);

                    int duration = audioService.getDuration();
                    String durationText = null;

                    // An unknown duration of -1 shows as "0:00".
                    if (-1 != duration)
                        durationText = TimeFormat.format(duration);
                    else
                        durationText = "0:00";

                    setTotalTimeText(durationText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. A user drag seeks the service only
                // while it plays this playlist, but the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && null != audioService)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The list is redrawn so rows drop any playing highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * list is a different instance but the same playlist, the service's current track is found
     * again in the loaded list and made current there; a service list of another playlist returns
     * early and is left alone.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (null != audioService && null != loadedPlaylist)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (null != serviceList)
            {
                Playlist.prepareUpdate();

                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.isSamePlaylist(loadedPlaylist))
                        return;

                    int listIndex = serviceList.getCurrentIndex();

                    // If the service list's index is -1 or points at a different item than the one
                    // playing, the playing item is searched in the loaded list, first as an item
                    // and then by uri. For example, index 3 holding another item, with the playing
                    // item at 5 in the loaded list, gives 5.
                    if (-1 == listIndex
                            || !AudioItem.areSame(serviceList.getItem(listIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem)
                        {
                            listIndex = loadedPlaylist.indexOf(currentItem);
                            if (-1 == listIndex)
                                listIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            listIndex = -1;
                        }
                    }

                    // An index of -1 is never applied, so the loaded list keeps its own current
                    // index.
                    if (loadedPlaylist.isValidIndex(listIndex))
                        loadedPlaylist.setCurrentIndex(listIndex);
                }

                // The loaded list also takes over the service's playback state, which
                // savePlaybackState later writes out.
                loadedPlaylist.playerState = audioService.getState();
            }

            // The service ends up with the loaded list whether or not it had a list before.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
            }
            break;

            default:
            {
                throw(new IllegalArgumentException("Invalid type: " + soundType));
            }
        }

        return getString(resId);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the controls and list first, then restores saved state, then picks the playlist
     * source. The playlist step may call refreshPlaylistAdapter, which needs recyclerView and
     * layoutManager to exist already.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503109_activity_title);

        // The ViewStub is replaced by the music controls layout. NO_ID keeps the inflated root's
        // own id, and the stub is hidden if nothing was inflated.
        ViewStub stub = findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate())
                stub.setVisibility(View.GONE);
        }

        if (null == playButton)
            playButton = findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
            repeatButton.setOnClickListener(this);

        // findViewById is not null-checked here, so audio_main must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource used for the fallback share text is resolved once.
        if (-1 == listeningSourceRes)
            listeningSourceRes = AppName.getResourceId(this);

        boolean restoringTrackInfo;
        if (null != savedInstanceState)
        {
            // restoringTrackInfo is true when the info dialog was showing or a fetch was pending;
            // it selects the max age of 0 passed to loadPlaylistFile below.
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (null != pendingInfoItem)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title goes back on screen at once, before the service connects.
            if (null != statusText)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_BUTTON);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (null != intent)
        {
            // -1 means no track was requested; whichever of refreshPlaylistAdapter and
            // onServiceConnected first has the service consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        // A null static playlist means no playlist is held in memory yet. An expandable playlist
        // is loaded asynchronously from its file; any other is built synchronously from the
        // resource arrays.
        if (null == Audio503109_PlaylistManager.getLoadedPlaylist())
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503109_track_types, R.array.Audio503109_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of one day is passed normally, and 0 when a track-info
                // dialog is showing or being restored.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // The resource-built playlist gets the saved modes and the class-name id, the same
                // id that expandPlaylist uses.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = PLAYLIST_PATH;
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audio503109_track_files,
                        R.array.Audio503109_track_titles,
                        R.array.Audio503109_track_descriptions,
                        R.array.Audio503109_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh launch recomputes the expandable flags; a recreated activity keeps the
            // values restored from its saved state.
            if (null == savedInstanceState)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio503109_track_types,
                        R.array.Audio503109_track_files);
            }

            playlist = Audio503109_PlaylistManager.getLoadedPlaylist();
            refreshPlaylistAdapter();

            // An expansion still running in the manager gets its spinner back.
            if (Audio503109_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, findViewById(R.id.contentAdLayout));

        // Reads the rotation of the default display; a null display leaves it at -1.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != defaultDisplay)
            displayRotation = defaultDisplay.getRotation();

        // -1 tells applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The share entry is pinned to the toolbar with an icon or removed entirely. The refresh entry
     * is kept only when needRefreshAction is set, and a spinner requested earlier is applied now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check marks come from the saved preferences each time the menu opens, so they match
        // changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu)
            {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (null != checkedItem)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu)
            {
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int itemId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (null != checkedItem)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SAVE_AS_RINGTONE:
            {
                // An empty grantResults array, which the system passes when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0])
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case REQUEST_SAVE_AS_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0])
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case REQUEST_SAVE_AS_ALARM_SOUND:
            {
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0])
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared whatever the answer, so a denial needs a new context-menu
        // action to try again.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted for the settings screen; canWriteSettings is queried again,
        // and on success the chain continues with the storage permission step.
        if (REQUEST_MANAGE_SETTINGS_PERMISSION == requestCode)
        {
            if (canWriteSettings())
            {
                if (-1 != pendingRequestCode && -1 != pendingTrackIndex)
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the running metadata task, and clearing the reference keeps a
        // late callback from updating this activity.
        if (null != currentInfoTask)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingInfoItem = null;
        // Dropping the service reference makes later callbacks treat the service as absent.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing over a non-configuration instance before the base
        // class builds it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress is saved; onCreate restarts it.
        if (null != pendingInfoItem)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);

        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the last stored offset, if any, is not saved again.
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_BUTTON, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container used in onCreate.
        AdBanner.load(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked. EXPANDED status leads to a new expansion, SAVED
        // to a reload with a one-day max age, and any other status to nothing.
        if (playlistExpandable)
        {
            AdBanner.refresh();
            PlaylistStatus status = Audio503109_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED == status)
            {
                expandPlaylist();
            }
            else if (PlaylistStatus.SAVED == status)
            {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio503109_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Establish a connection with the player service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // The START action binds without asking for playback, and PLAYER_TYPE 0 matches the
            // value set elsewhere in this screen.
            Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Establish a connection with the cache service
        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag records whether the bind was accepted; false means the cache service could
            // not be bound, and the next onStart tries again.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the player service
        if (null == audioServiceReceiver)
        {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // player service through LocalBroadcastManager, so only in-process senders reach it.
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.STATE_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (null == setRingtoneReceiver)
        {
            // Listens for the set-ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (null == playlistManagerReceiver)
        {
            // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refresh the UI
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio503109_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (null != cacheRefreshTask)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds only when onServiceConnected has run. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (null != audioServiceReceiver)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again later, and a null trackTitleView makes the next
        // refreshPlayerUi reload the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed because the menu may be rebuilt before the screen is visible
        // again.
        stopRefreshProgress();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // A new content view is inflated each time the dialog is created, and
                // updateTrackInfoView and onSaveInstanceState read it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                return builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(Audio503109.this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and drops the pending item, then
                // removes the dialog so no stale instance is reused.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (null != currentInfoTask)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingInfoItem = null;
                            Audio503109.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The framework calls onPrepareDialog on every showDialog and again when it restores managed
     * dialogs after recreation, so a restored pendingInfoItem starts its fetch again here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The info dialog is refilled from the trackInfo fields each time it is shown.
                updateTrackInfoView();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = pendingInfoItem;

                if (null != audioItem)
                {
                    // Live streams get a stream info task when isNewTrackUrl accepts the uri;
                    // otherwise the info shows at once with empty metadata. Assets and files use
                    // metadata tasks whose listener shows the dialog.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewTrackUrl(audioItem.uri))
                        {
                            pendingInfoItem = audioItem;
                            // The stream task takes the uri as its only argument, and its callback
                            // reports back to this activity for this item.
                            currentInfoTask = new StreamInfoTask(new Audio503109_StreamInfoCallback(this, audioItem));
                            ((StreamInfoTask)currentInfoTask).execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = audioItem;
                        Audio503109_TrackInfoResultListener listener = new Audio503109_TrackInfoResultListener(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            currentInfoTask = new AssetMetadataTask(listener);
                            try
                            {
                                String trackName = audioItem.uri;
                                String assetDir = playlist.folder;
                                String assetPath = trackName;

                                // The asset path joins the playlist folder and the uri with "/".
                                // For example, folder "music" and uri "a.mp3" give "music/a.mp3";
                                // an empty or null folder leaves the uri alone.
                                if (null != assetDir && !"".equals(assetDir))
                                    assetPath = assetDir + "/" + trackName;

                                ((AssetMetadataTask)currentInfoTask).execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the progress dialog replaced by the info dialog with the item's
                                // title and description alone, on the main thread.
                                e.printStackTrace();

                                currentInfoTask = null;
                                pendingInfoItem = null;

                                if (null != handler)
                                {
                                    handler.post(new Audio503109_ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither assets nor live streams are read as files,
                            // with the uri as the task's argument.
                            currentInfoTask = new FileMetadataTask(listener);
                            ((FileMetadataTask)currentInfoTask).execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // No pending item means the fetch has no target, so an error runnable is
                    // posted to the main thread.
                    if (null != handler)
                    {
                        handler.post(new Audio503109_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Fills the track info dialog's view from the trackInfo* fields.
     */
    void updateTrackInfoView()
    {
        // Works only while the dialog is marked as showing and its view exists. The title always
        // shows, with a placeholder when it is empty; the other five sections show heading,
        // divider and text only when their text is not empty.
        if (showingTrackInfo && null != trackInfoView)
        {
            // set up the dialog content view with track info
            TextView tv = trackInfoView.findViewById(R.id.title_text);

            if (null != tv)
                tv.setText(null != trackInfoTitle && 0 < trackInfoTitle.length() ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);

            if (null != trackInfoArtist && 0 < trackInfoArtist.length())
            {
                if (null != artistHeading)
                    artistHeading.setVisibility(View.VISIBLE);
                if (null != artistLine)
                    artistLine.setVisibility(View.VISIBLE);
                if (null != tv)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != artistHeading)
                    artistHeading.setVisibility(View.GONE);
                if (null != artistLine)
                    artistLine.setVisibility(View.GONE);
                if (null != tv)
                    tv.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);

            if (null != trackInfoAlbum && 0 < trackInfoAlbum.length())
            {
                if (null != albumHeading)
                    albumHeading.setVisibility(View.VISIBLE);
                if (null != albumLine)
                    albumLine.setVisibility(View.VISIBLE);
                if (null != tv)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != albumHeading)
                    albumHeading.setVisibility(View.GONE);
                if (null != albumLine)
                    albumLine.setVisibility(View.GONE);
                if (null != tv)
                    tv.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);

            if (null != trackInfoYear && 0 < trackInfoYear.length())
            {
                if (null != yearHeading)
                    yearHeading.setVisibility(View.VISIBLE);
                if (null != yearLine)
                    yearLine.setVisibility(View.VISIBLE);
                if (null != tv)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != yearHeading)
                    yearHeading.setVisibility(View.GONE);
                if (null != yearLine)
                    yearLine.setVisibility(View.GONE);
                if (null != tv)
                    tv.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);

            if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length())
            {
                if (null != shoutcastHeading)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (null != shoutcastLine)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (null != tv)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != shoutcastHeading)
                    shoutcastHeading.setVisibility(View.GONE);
                if (null != shoutcastLine)
                    shoutcastLine.setVisibility(View.GONE);
                if (null != tv)
                    tv.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);

            if (null != trackInfoDescription && 0 < trackInfoDescription.length())
            {
                if (null != descriptionHeading)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (null != descriptionLine)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (null != tv)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The restored scroll offset is applied in a posted runnable, after the
                    // description has been laid out; before layout, the scroll view has no content
                    // height to scroll through.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (null != scrollView)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (null != descriptionHeading)
                    descriptionHeading.setVisibility(View.GONE);
                if (null != descriptionLine)
                    descriptionLine.setVisibility(View.GONE);
                if (null != tv)
                    tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor)
    {
        // A swatch of -1 means no colour was found, so the toolbar colour and the controls panel
        // keep their current colours.
        if (-1 != swatchRgb)
        {
            toolbarColor = swatchRgb;

            LinearLayout buttonPanel = findViewById(R.id.music_controls);
            if (null != buttonPanel)
                buttonPanel.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * -1 means take the text colour of the toolbar theme. If that theme attribute does not
     * resolve, activeColor keeps its previous value, which starts at 0xdfffffff. The inactive
     * colour is derived from the active one in the same way, or equals it.
     */
    private void applyThemeColors(int themeColor)
    {
        if (-1 == themeColor)
        {
            int themePropId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themePropId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themePropId));
                activeColor = themeColor;
            }
        }
        else
        {
            activeColor = themeColor;
        }

        // Calculate inactive color
        inactiveColor = activeColor;
        // ThemeUtils derives the dimmer colour for the shuffle and repeat icons from the active
        // colour within the toolbar theme.
        int themePropId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themePropId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themePropId), activeColor);

        ImageView iv = findViewById(R.id.play);
        if (null != iv)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (null != iv)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (null != tv)
            tv.setTextColor(activeColor);
        tv = findViewById(R.id.time_current);
        if (null != tv)
            tv.setTextColor(activeColor);

        iv = findViewById(R.id.prev);
        if (null != iv)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (null != iv)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        iv = findViewById(R.id.indicator_shuffle);
        if (null != iv)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_repeat);
        if (null != iv)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (null != tv)
            tv.setTextColor(activeColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are written before the screen can be killed.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current track. commit writes synchronously.
     * refreshPlaylistAdapter reads the row back.
     */
    private void savePlaybackState()
    {
        if (null != layoutManager)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (-1 == listIndex)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor)
                {
                    editor.putInt(PREF_PLAYER_LIST_INDEX, listIndex);

                    if (null != playlist)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_PLAYER_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Receives stream info results: progress messages become toasts on the main thread and
     * metadata goes to showTrackInfo. Completion or cancellation clears the activity's task and
     * pending item.
     */
    public class StreamInfoListener implements InfoListener
    {
        private final AudioItem audioItem;
        private final Audio503109 activity;

        public StreamInfoListener(Audio503109 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @SuppressWarnings("deprecation")
        public void onInfoProgress(final String message)
        {
            // Toasts must run on the UI thread, so the message is posted through handler.
            if (null != handler)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public void onStreamMetadataAvailable(TrackResult metadata)
        {
            activity.showTrackInfo(audioItem, metadata);
        }

        public void onLocalAssetMetadataAvailable(TrackResult metadata)
        {
        }

        public void onLocalFileMetadataAvailable(TrackResult metadata)
        {
        }

        public void onInfoCancelled()
        {
            activity.currentInfoTask = null;
            activity.pendingInfoItem = null;
        }

        public void onInfoComplete(int status)
        {
            activity.currentInfoTask = null;
            activity.pendingInfoItem = null;
        }
    }

    /**
     * Receives asset or file metadata, and both callbacks do the same work. Missing album, artist
     * or year become empty strings, title and description come from the item, and the dialog swap
     * is posted to the main thread.
     */
    public class FileMetadataListener implements InfoListener
    {
        private final AudioItem audioItem;
        private final Audio503109 activity;

        public FileMetadataListener(Audio503109 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        public void onInfoProgress(String message)
        {
        }

        public void onStreamMetadataAvailable(TrackResult metadata)
        {
        }

        public void onLocalFileMetadataAvailable(TrackResult metadata)
        {
            activity.trackInfoAlbum = null != metadata.album ? metadata.album : "";
            activity.trackInfoArtist = null != metadata.artist ? metadata.artist : "";
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoYear = null != metadata.year ? metadata.year : "";
            activity.trackInfoDescription = audioItem.description;

            // The flag is set before the post, so updateTrackInfoView sees it when the dialog
            // shows.
            activity.showingTrackInfo = true;

            if (null != handler)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        activity.showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                });
            }
        }

        public void onLocalAssetMetadataAvailable(TrackResult metadata)
        {
            activity.trackInfoAlbum = null != metadata.album ? metadata.album : "";
            activity.trackInfoArtist = null != metadata.artist ? metadata.artist : "";
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoYear = null != metadata.year ? metadata.year : "";
            activity.trackInfoDescription = audioItem.description;

            activity.showingTrackInfo = true;

            if (null != handler)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        activity.showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                });
            }
        }

        public void onInfoCancelled()
        {
            activity.currentInfoTask = null;
            activity.pendingInfoItem = null;
        }

        public void onInfoComplete(int status)
        {
            activity.currentInfoTask = null;
            activity.pendingInfoItem = null;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED parses
     * the STATE extra with valueOf, which throws on a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            // Process the broadcast intent
            if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.STATE");
                intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // While preparing, the now-playing text is shown, the pause button appears,
                    // and the position resets to 0:00.
                    case Preparing:
                    {
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // A full refresh on Playing sets the bar's maximum and starts the
                    // once-a-second updater.
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                    }
                    break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startTitleBlink();
                    }
                    break;

                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                    {
                        if (null == seekBar)
                            seekBar = findViewById(R.id.seekbar);
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // A stop clears a real track title to "" but leaves the no_track
                        // placeholder alone.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the list so row highlights match playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    // The bar and the time text jump to the position the service reports, with 0
                    // when the extra is missing.
                    int position = intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while stopped becomes "" unless
                // no_track is already showing, matching the Stopped branch above.
                if (null == nowPlayingText || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        null != statusText && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.broadcast.ERROR".equals(action))
            {
                // Get the error message text from the intent and display it
                String msg = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.ERROR_MESSAGE");

                // A playback error message replaces the track title.
                if (null != msg)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the saved modes applied, sync it into
     * the service and redraw. LOADED also saves and refreshes the player UI; EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Process the broadcast intent
            String action = intent.getAction();

            if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playingThisPlaylist = false;

                if (null != audioService)
                {
                    // Check whether the service plays this playlist (or none)
                    playingThisPlaylist = !(null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Read playlist modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio503109_PlaylistManager.getLoadedPlaylist();
                if (null != loadedPlaylist)
                {
                    // The saved shuffle and repeat preferences override the modes in the loaded
                    // file.
                    playlist = loadedPlaylist;

                    // restore playlist mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // if the audio service is using this playlist,
                    // refresh the audio service's playlist data
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The adopted list is written back through the manager right after loading.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        // A service with no list, or with this playlist, receives the new instance
                        // so playback and the screen share one object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerUi();

                    if (null != audioService && isPlayingCurrentPlaylist() &&
                            AudioService.PlaybackState.Paused == audioService.getState())
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist = false;

                if (null != audioService)
                {
                    // Check whether the service plays this playlist (or none)
                    playingThisPlaylist = !(null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Read playlist modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio503109_PlaylistManager.getLoadedPlaylist();

                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;

                    // restore playlist mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // if the audio service is using this playlist,
                    // refresh the audio service's playlist data
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.STATUS");

                // The STATUS extra is parsed with valueOf, which throws on an unknown name. Only
                // ERROR_EXPANDING changes anything here, by stopping the spinner.
                if (null != statusText)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();

                            return;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                        }
                        break;

                        default:
                        {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted
     * through it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles cache entries with the caching preferences and the playback state off the main
     * thread. It reads the activity's fields from the background thread, returns whether anything
     * changed, and the post-execute step redraws the list if so.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object>
    {
        Audio503109 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (null != currentPlaylist && null != activity.audioCacheService)
            {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

                if (null != activity.audioService)
                {
                    // When the service plays another list, playingItem is AudioItem.empty(), and
                    // isCurrentPlaylist is false, so no row gets a playing status.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null == audioItem)
                            continue;

                        String uri = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameAs(playingItem);

                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Pinned entries stay pinned only while caching is enabled and the
                            // file still exists; otherwise they are unpinned. An unpinned
                            // DOWNLOADED entry becomes pinned when both hold, and is reset to NONE
                            // when they do not.
                            if (cacheItem.pinned)
                            {
                                if (!(keepCached && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    updated = true;
                                }
                            }
                            else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state)
                            {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download enabled, QUEUED remote non-live items are
                            // requested again. A PLAYING or STREAMING entry that is not the
                            // service's current item is set to STOPPED.
                            if (resumeQueued && CacheItem.CacheState.QUEUED == state)
                            {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.downloadUri(audioItem.uri);
                            }
                            else if ((CacheItem.CacheState.PLAYING == state || CacheItem.CacheState.STREAMING == state)
                                    && (!isCurrentPlaylist || !isPlayingItem))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The playing item gets STREAMING or PLAYING by how the service plays it,
                        // or PAUSED. If the service is neither playing nor paused, the item is
                        // skipped and its status stays as it was.
                        if (isCurrentPlaylist && isPlayingItem)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    playState = CacheItem.CacheState.STREAMING;
                                else
                                    playState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(uri, playState);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the pin and NONE rules run; play states are not
                    // touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null == audioItem)
                            continue;

                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setPinned(uri, false);
                            }
                            else
                            {
                                if (CacheItem.CacheState.DOWNLOADED != cacheItem.state)
                                    continue;

                                if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns an autoboxed boolean, so the cast is to Boolean.
            Boolean updated = (Boolean)result;

            if (!isCancelled())
            {
                if (updated && null != activity.recyclerView)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts; both branches are empty, so
     * receiving either changes nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Process the broadcast intent
            String action = intent.getAction();

            if ("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, valid item, not a live stream, and phone
     * service for ringtones. Each failure shows a toast naming the sound type. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // check that the SD card is available
        String sdCardState = Environment.getExternalStorageState();

        // Environment reports MEDIA_MOUNTED only when external storage can be read and written.
        if (!Environment.MEDIA_MOUNTED.equals(sdCardState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (null != playlist)
        {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (null != audioItem)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && RingtoneManager.TYPE_RINGTONE == ringtoneType)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * acted decides whether the base class also sees the item. The shuffle entries never set it,
     * so they are passed to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean acted = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast and never jumps to a row.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                acted = true;
            }
            break;

            case R.id.refresh:
            {
                // The list position is saved before expanding so the rebuilt list scrolls back to
                // it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                acted = true;
            }
            break;

            case R.id.repeat_mode_off:
            {
                // The repeat entries change the mode only once a playlist exists; without one they
                // fall through to the base class.
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    acted = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    acted = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    acted = true;
                }
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.share:
            {
                String playerText = "";

                // With media loaded, the text is listening_to with the now-playing text, plus a
                // space and the uri for remote items. For example, "Song" on a remote stream gives
                // listening_to("Song") + " " + uri.
                if (null != audioService && audioService.hasMedia())
                {
                    String currentName = audioService.getNowPlayingText();
                    if (null != currentName && 0 < currentName.length() &&
                            !currentName.equals(getString(R.string.no_track)))
                    {
                        playerText = getString(R.string.listening_to, currentName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isRemote())
                    {
                        if (0 < playerText.length())
                            playerText += " ";
                        playerText += audioItem.uri;
                    }
                }
                else if (null != playlist && -1 != playlist.getCurrentIndex())
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    playerText = buildTrackLabel(audioItem);
                }

                // An empty text falls back to listening_to with the app name, so a share always
                // carries some text.
                if (0 == playerText.length())
                    playerText = getString(R.string.listening_to, AppName.getName(this, listeningSourceRes));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playerText);
                startActivity(intent);

                acted = true;
            }
            break;

            case R.id.stop:
            {
                if (null != audioService)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                acted = true;
            }
            break;
        }

        if (!acted)
            acted = super.onOptionsItemSelected(item);

        return acted;
    }

    /**
     * Permission request codes; onRequestPermissionsResult maps them back to the three
     * RingtoneManager types.
     */
    private final static int REQUEST_SAVE_AS_RINGTONE = 1;
    private final static int REQUEST_SAVE_AS_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_SAVE_AS_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_MANAGE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids, used as the group when entries are added and decoded again in
     * onContextItemSelected.
     */
    private final static int CONTEXT_ITEM_GROUP_RINGTONE = 1;
    private final static int CONTEXT_ITEM_GROUP_NOTIFICATION = 2;
    private final static int CONTEXT_ITEM_GROUP_ALARM = 3;
    private final static int CONTEXT_ITEM_GROUP_SHARE = 4;
    private final static int CONTEXT_ITEM_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_ITEM_GROUP_CACHE_DOWNLOAD = 11;
    private final static int CONTEXT_ITEM_GROUP_CACHE_QUEUE = 12;
    private final static int CONTEXT_ITEM_GROUP_CACHE_CANCEL = 13;
    private final static int CONTEXT_ITEM_GROUP_PLAY = 14;
    private final static int CONTEXT_ITEM_GROUP_PLAY_NO_SAVE = 15;
    private final static int CONTEXT_ITEM_GROUP_PAUSE = 16;
    private final static int CONTEXT_ITEM_GROUP_STOP = 17;
    private final static int CONTEXT_ITEM_GROUP_RESET_POSITION = 18;
    private final static int CONTEXT_ITEM_GROUP_CACHE_DELETE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; package-private so
     * the listener classes can name them.
     */
    final static int DIALOG_SHOW_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Playlist file name used by save, load, expand and the autoplay load intent.
     */
    private final static String PLAYLIST_FILE = "Audio503109_playlist.json";
    private final static String PLAYLIST_PATH = "Audio503109/playlist_942322_797311_503109";
    /**
     * A saved playlist file older than one day is passed as too old on normal loads.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each key must stay the same in both
     * places.
     */
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_STATUS_TEXT = "StatusText";
    private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_BUTTON = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * The first three keys live in getPreferences; the two mode keys live in the getAppPreferences
     * file.
     */
    private final static String PREF_PLAYER_LIST_INDEX = "listIndex";
    private final static String PREF_PLAYER_TRACK = "currentTrack";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * -1 until onCreate resolves the app-name resource.
     */
    int listeningSourceRes = -1;
    private int toolbarColor;
    /**
     * -1 in both means no permission request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toast for showing messages (avoids over-queuing)
    private Toast toast = null;
    // Colors for playlist indicators
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * -1 means no track was requested at launch.
     */
    private int autoPlayTrack = -1;
}
