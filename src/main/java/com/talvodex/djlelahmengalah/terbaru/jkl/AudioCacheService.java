/*
 * Keeps an in-memory cache map of downloaded audio, keyed by URI, for one current cache file at a
 * time, and drives helper services through intents. FileDownloader fetches audio, AudioCacheLoader
 * and AudioCacheSaver read and write cache files, and AudioCacheUpdater writes a finished download
 * into a file that is no longer current. Their results come back as local broadcasts to the four
 * inner receivers, which update cacheMap, pendingUris and activeDownloads and then send AudioCache
 * broadcasts for the rest of the app. Maps for several cache files sit in a static table keyed by
 * filename, so a switch can reuse or merge them. The service stays in the foreground while
 * activeDownloads is above zero, and it saves a changed map when the last download settles and on
 * destroy.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder, and the public methods below always act
 * on whichever map is current at the time of the call.
 */
public class AudioCacheService extends Service implements PendingCacheTask {

    /**
     * Optional extra receiver of status changes; statusListener calls it after sending the
     * STATUS_CHANGE broadcast.
     */
    private PendingCacheTask.StatusCallback listener;
    /**
     * Name of the cache file that cacheMap belongs to, empty until switchTo first sets it.
     * Download and cancel intents carry it, so that result broadcasts can be matched back to it as
     * isCurrent.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save settles: every saver outcome calls loadFile for it when
     * it is non-empty, and loadFile and a matching LOADED both clear it.
     */
    private String pendingFilename = "";

    /**
     * Stores map under filename in the static table and creates the table on first use; a null map
     * removes the entry instead. An empty or null filename does nothing. startSave relies on this,
     * because the AudioCacheSaver intent carries only the filename.
     */
    public static void registerMap(String filename, AudioCacheMap map) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        // The table is created on first use; ConcurrentHashMap rejects null keys and values, which
        // is why an empty name returns early and a null map becomes a remove.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Filename-to-map table shared by every instance of the service; it stays null until the first
     * registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }


    /**
     * Handles AudioCacheLoader results. Two kinds of load share these actions: a plain load
     * started by loadFile and a merge load started by queueMerge. The MERGE_AND_DELETE extra tells
     * them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.MERGE_AND_DELETE", false);

                    // Merge load: the map loaded from the other file takes in the current map's
                    // entries and becomes current. The other file is then deleted and dropped from
                    // the table so it is not merged a second time.
                    if (mergeAndDelete) {
                        boolean merged = false;

                        if (filename != null && filename.length() > 0) {

                            // A merge of the current file into itself is skipped, and merged stays
                            // false, so no LOADED broadcast goes out.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap map = getMap(filename);

                                // With no map registered under filename there is nothing to merge,
                                // and no broadcast is sent either.
                                if (map != null) {

                                    // The loaded map takes over this service's listeners, so its
                                    // delete results and status changes reach this service's
                                    // broadcasts.
                                    map.mapListener = mapListener;
                                    map.statusListener = statusListener;

                                    // Skipped when both references are the same map, which would
                                    // otherwise merge a map into itself.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;

                                    // Registered under currentFilename, not under filename: the
                                    // merged data now belongs to the current file, and
                                    // currentFilename itself does not change.
                                    registerMap(currentFilename, cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs in FileDeleteTask, and its
                                    // result is ignored.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();

                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        });

                                        task.execute(path);
                                    }


                                    // Recording notfound_<filename> makes queueMerge skip this
                                    // file from now on, so a merged and deleted file is not
                                    // requested again.
                                    markNotFound(AudioCacheService.this, filename);

                                    // Only the source name leaves the table; the same map object
                                    // stays registered under currentFilename.
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    merged = true;
                                }
                            }
                        }

                        // A merge counts as a change, so the next saveIfChanged writes the merged
                        // map under the current file.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }

                    } else {
                        // A plain load is applied only if the file is still current. A load that
                        // finishes after setCurrent has moved to another file is ignored. With
                        // merge=true, entries gathered in memory while loading are merged into the
                        // loaded map.
                        if (filename.equals(currentFilename)) {
                            // If getMap finds no map here, switchTo calls loadFile again.
                            // loadingFilename still equals filename at this point, so loadFile
                            // returns without starting a second load.
                            switchTo(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // Marks the map as changed, so the next saveIfChanged writes the
                            // loaded state back.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);

                            // loadingFilename is cleared here, for a load that is no longer
                            // current, and on cancel or error. Until then loadFile refuses a
                            // second load of the same file.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.MERGE_AND_DELETE", false);

                // A missing merge source is recorded, so that queueMerge will not ask for it
                // again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }

            } else if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.MERGE_AND_DELETE", false);

                // Errors in merge loads are dropped without a broadcast; only the tracked plain
                // load reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles FileDownloader events. Each one carries the cache filename that was current when the
     * download began. When that name no longer matches, the current map is still updated if it has
     * an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current and finishing after
            // setCurrent("b") gives isCurrent false.
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            boolean release;
            String uri;

            // Sets DOWNLOADING and marks the URI pending; download has usually marked it already,
            // and adding it to the set again changes nothing.
            if ("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                        markPending(uri);

                        sendDownloading(uri, path);
                    }
                }
            }

            // Finished download: updates the map, fires autoplay, releases the counter, and routes
            // the result to AudioCacheUpdater when the file is no longer current.
            if ("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {

                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The item is pinned and set to DOWNLOADED in the current map; deleteCache
                        // unpins it later.
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // Fires the PendingIntent that the caller handed to download once the file
                        // is in place; an already cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // release must be computed before the URI is removed, because isPending
                        // turns false after the remove.
                        release = isCurrent || isPending(uri);

                        // An empty set drops back to null; isPending treats null as empty, and
                        // markPending creates a new set.
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        sendDownloaded(uri, path);

                        if (release) {
                            // Every download() that starts raises activeDownloads once. Each
                            // DOWNLOADED, CANCELLED or ERROR for a current or pending URI lowers
                            // it once.
                            // Clamping at zero keeps the counter from going negative when more
                            // releases arrive than increments.
                            activeDownloads--;

                            // When no download is left active, a changed map is saved and the
                            // foreground notification is removed, since true also removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // For a file that is no longer current, AudioCacheUpdater records the result
                    // in that other file. This runs whether or not the current map also has the
                    // URI. Its replies reach AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The updater needs all three values; if any of them is missing, the
                        // update is skipped.
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying every extra passes AUTOPLAY and AUTOPLAY_INTENT on to
                                // the updater together with the downloader's other fields.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.KEY", uri);
                            updaterIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PATH", path);

                            // On API 26 and later a service started from the background has to be
                            // started this way; ContextCompat falls back to startService on older
                            // versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress only updates the shared notification; no cache state changes.
            if ("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        long progress = intent.getLongExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        String file;

                        // Base name is the text after the last '/', or after the last '\\' when
                        // there is no '/'. For example, /x/cache/a1.mp3 gives a1.mp3, and a name
                        // with neither separator is used whole.
                        if (path != null) {
                            file = path;

                            int slash = file.lastIndexOf('/');
                            if (slash < 0) {
                                slash = file.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                file = file.substring(slash + 1);
                            }
                        } else {
                            file = "";
                        }

                        // Byte counts are narrowed to int for setProgress; missing extras default
                        // to 0.
                        Notification note = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same notification id as startForeground in download, so
                        // progress replaces the foreground notification instead of adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }

            // Unlike DOWNLOADED, the URI leaves pendingUris here only when release holds; release
            // is computed first for the same reason as there.
            if ("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.CANCELLED".equals(action)) {

                uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        release = isCurrent || isPending(uri);

                        if (release) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);

                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }

            }

            // A downloader message is passed on as BROADCAST_ERROR without EXTRA_FILE; with no
            // message, sendError sends an error with an empty EXTRA_FILE.
            if ("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }

                        release = isCurrent || isPending(uri);

                        if (release) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results for the save in flight and ignores other filenames. Every
     * outcome clears savingFilename, so startSave accepts that file again, and then starts the
     * deferred pendingFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();

            if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED advances lastSaveTime. After a cancel or an error hasChanged
                    // stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    sendAudioCacheSaved(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // loadFile clears pendingFilename only when it actually starts that load;
                        // this line clears it even when loadFile returned early because the same
                        // file was already loading.
                        pendingFilename = "";
                    }
                }

            } else if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves under currentFilename only when a change is newer than the last completed save.
     * startSave still refuses an empty name or a save of the same file that is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Writes notfound_<filename> into the private "AudioCacheService" preferences, the same key
     * queueMerge reads. It is static, so it takes a Context. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy; null
     * means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * lastChangeTime is set on status changes, merges and loads, and lastSaveTime on a successful
     * save. Both start at 0, so nothing counts as changed until the first change.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * File whose save is in flight, empty when there is none; startSave refuses a second save of
     * that same name while it is set.
     */
    private String savingFilename;
    /**
     * File of the one plain load being tracked, empty when there is none. Starting a load for
     * another file replaces it.
     */
    private String loadingFilename;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs with a started download; null when empty. Membership decides whether a finished,
     * cancelled or failed download releases activeDownloads.
     */
    private Set<String> pendingUris;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and the
     * progress notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads started and not yet released; the service is kept in the foreground while this is
     * above zero.
     */
    private int activeDownloads;

    /**
     * Given to every map this service uses; it turns the map's file-delete results into DELETED
     * broadcasts or error broadcasts.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                sendDeleted(uri, path);
            } else {
                sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. Field initializers run in textual order, so mapListener above is already
     * set when this map is built. switchTo and merge loads replace it, and onDestroy sets it to
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change from the current map marks the cache as changed, sends STATUS_CHANGE,
     * and then calls listener if one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {

        @Override
        public void onStatus(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            sendStatusChange(key, status);

            if (listener != null) {
                listener.onStatus(key, status);
            }
        }
    };

    /**
     * Builds one ongoing, quiet builder on CHANNEL_ID the first time. Callers change text and
     * progress on this shared builder, so earlier values stay until overwritten; download resets
     * the text to "" but leaves any progress bar as it was.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename, without
     * checking hasChanged.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void markPending(String uri) {
        if (pendingUris == null) {
            pendingUris = new android.support.v4.util.ArraySet<String>();
        }

        pendingUris.add(uri);
    }


    /**
     * Every bind returns a new ServiceBinder that wraps this instance, which gives clients direct
     * calls to the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;

    }

    /**
     * Sets up the broadcast manager, the notification channel, the map listeners and the four
     * receivers. Each receiver is registered only while its field is null, and the saving and
     * loading names start as "" for the equals checks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; this one has low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY instance is replaced by a fresh map so that later writes
        // have a real map to go to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // The AudioCacheMap constructor takes only the map listener, so the status listener is
        // attached here.
        cacheMap.statusListener = statusListener;

        // Listens for all five FileDownloader result actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }


        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // AudioCacheUpdater replies, which cover downloads that finished while another file was
        // current.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast touches the map while it is saved and
     * detached. savingFilename is reset to "", so saveIfChanged can start a save, though its SAVED
     * reply no longer has a receiver here. startSave keeps the map in the static table after
     * cacheMap is nulled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }



    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Registers map under filename before starting AudioCacheSaver, whose intent carries only the
     * name. A second save of the file already being saved is dropped, not queued; an empty name or
     * a null map does nothing.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (map == null) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerMap(filename, map);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Set before the service starts, so a repeat request made in the meantime is refused.
        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered for the file, a fresh empty map becomes current and is loaded from
     * disk. Otherwise the registered map is reused. With merge=true, the current map's entries are
     * merged into it first.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);

        // Registering the fresh map before loadFile lets getMap find it under this name when the
        // LOADED broadcast calls switchTo again.
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;

            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        // In both branches currentFilename changes only after cacheMap has been replaced.
        currentFilename = filename;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing here. START_NOT_STICKY means
     * the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            // A missing filename falls back to currentFilename. If both are empty, saveCache
            // passes a null name to startSave, which then does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save happens only when hasChanged is true; otherwise
            // it always happens.
            if (intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasChanged()) {
                    saveCache(filename);
                }

            } else {
                saveCache(filename);
            }

        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            // Same fallback as the save branch; loadFile ignores an empty name and a file that is
            // already loading.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);

        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // A missing OVERWRITE or AUTOPLAY extra defaults to false, and a missing PendingIntent
            // to null.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            // deleteCache does nothing when caching is turned off or the URI is not cached.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCache(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * True only when the last change is strictly later than the last save. For example, a change
     * at 1000 ms and a save at 1200 ms give false, and a further change at 1500 ms gives true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Actions that onStartCommand accepts.
     */
    public static final String ACTION_START = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.SET_ITEM";

    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_ERROR_MESSAGE = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.ERROR_MESSAGE";

    public static final String EXTRA_AUTOPLAY_INTENT = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUTOPLAY";


    public static final String EXTRA_FILE = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.FILE";
    public static final String EXTRA_STATUS = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.STATUS";

    /**
     * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DELETED = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.DELETED";


    public static final String BROADCAST_ERROR = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_CANCELLED = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_ALREADY_IN_CACHE = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_SAVED = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.SAVED";
    /**
     * Assigned in onCreate; every send method and every receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;
    public static final String BROADCAST_LOADED = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.broadcast.LOADED";


    /**
     * Notification channel id, created in onCreate on API 26 and later and used by
     * getNotificationBuilder.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a file that was no longer
     * current. An outcome for a key that is still pending releases activeDownloads once, just as
     * FileDownloaderReceiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.PATH");
                    // Autoplay here reads the extras of the updater's reply.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the current map also had this URI, FileDownloaderReceiver has already
                    // removed it and released the count, so isPending is false here and the count
                    // is not lowered twice. Inside this branch pendingUris is known to be
                    // non-null.
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris != null && pendingUris.isEmpty()) {
                            pendingUris = null;
                        }

                        sendDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still gets the DOWNLOADED broadcast but leaves
                        // the counter alone.
                        sendDownloaded(key, path);
                    }
                }

            } else if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.KEY");

                if (key != null && key.length() > 0) {

                    // Cancelled updates send no broadcast; they only release a pending key.
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.KEY");

                if (key != null && key.length() > 0) {
                    // Updater errors send no broadcast either; they only release a pending key.
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Delegates to the current map and is ignored when there is none, as after onDestroy.
     */
    public void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Same delegation as setProgress; the map's status listener then sends the change on.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a new download has
     * started. Returns false for an empty URI, when there is no map, or when caching is turned
     * off. A cached file gets READY and an ALREADY_IN_CACHE broadcast, and nothing is started.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before everything else, so repeated requests for the same URI never
        // raise activeDownloads twice.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {

            // Without overwrite, a cached entry whose file still exists ends the call here; if the
            // file is gone, it is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);

                File file = new File(path);

                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                    sendAlreadyInCache(uri, path);

                    return true;
                }
            }

            if (CachePrefs.isCacheEnabled()) {
                // The count is raised and the service made foreground only for a download that
                // starts; each DOWNLOADED, CANCELLED or ERROR releases it.
                activeDownloads++;

                Notification note = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Called on every start and posts the same notification id again; the counter, not
                // this call, decides when stopForeground runs.
                startForeground(R.id.audio_download_notification, note);

                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // The cache directory is created before the path is built; mkdirs returns false
                // when the directory already exists, and that result is ignored.
                File dir = new File(cacheMap.getCacheDir());
                dir.mkdirs();

                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current filename goes along with the download, so its result can be matched
                // to this file or, after a switch, routed to AudioCacheUpdater.
                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> errorTypes = new ArrayList<String>();
                errorTypes.add("text/html");

                intent.putStringArrayListExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);

                startService(intent);

                // Marks the URI pending to match the activeDownloads increment above, so that its
                // final broadcast releases the count.
                markPending(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Deletes the cached file in the background; on success it unpins the item, sets READY and
     * sends DELETED. If the file is already gone, the item is unpinned and set to READY at once
     * with no broadcast. Returns true for any cached entry, before the delete finishes.
     */
    public boolean deleteCache(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0 || !CachePrefs.isCacheEnabled()) {
            return false;
        }

        if (cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The callback reads cacheMap when it runs, so it acts on whatever map
                            // is current at that moment.
                            if (success) {

                                cacheMap.setPinned(uri, false);

                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                                sendDeleted(uri, path);
                            } else {
                                sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                } else {
                    cacheMap.setPinned(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending CANCEL to FileDownloader. The
     * status changes and the count is released when its CANCELLED broadcast arrives.
     */
    public void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cacheMap.getStatus(uri);

        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    /**
     * This and the accessors below read the current map and return neutral values (an empty item,
     * false, or an empty path) when there is none.
     */
    public CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    public boolean hasEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }

        return false;
    }

    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }

        return false;
    }

    public String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }

        return "";
    }

    /**
     * A null set or a null URI counts as not pending.
     */
    boolean isPending(String uri) {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    public void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    /**
     * Switches the current cache file, and a call with the current name does nothing. The first
     * file, when no name is set yet, goes through switchTo with merge=true. Later switches
     * register and save the outgoing map under its own name and then switch with merge=false, so
     * entries do not carry over between files.
     */
    public void setCurrent(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            if (currentFilename == null || currentFilename.length() <= 0) {
                switchTo(filename, true);
                return;
            } else {
                // Registering the outgoing map lets a later switch back reuse it from memory
                // instead of loading it from disk.
                registerMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            }
        }

        // Also reached when cacheMap is null, in which case the switch happens without any save.
        switchTo(filename, false);
    }

    /**
     * A plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public boolean downloadUri(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE, so that its entries
     * are merged into the current map. Files marked not found and the current file are skipped.
     * loadingFilename is not set, so loadFile's guard neither blocks this load nor is blocked by
     * it.
     */
    public void queueMerge(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (!notFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that same file is already loading. Only one name
     * is tracked, so starting another file replaces the tracked name.
     */
    private void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Set before the start, so a repeat call for the same file that arrives before the result
        // is refused.
        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * These helpers send local broadcasts with CATEGORY_DEFAULT. URIs go in EXTRA_FROM_URI and
     * paths in EXTRA_TO_PATH; error and status broadcasts put the key in EXTRA_FILE instead.
     */
    void sendDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when FileDownloader reports that it has started on a URI the current map tracks.
     */
    void sendDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a cached file still exists, in place of starting a download.
     */
    void sendAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message together with the item key, for failed deletes.
     */
    void sendErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message.
     */
    void sendError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a file delete succeeds, from deleteCache or from the map listener.
     */
    void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name(), which CacheItem.CacheState.valueOf turns
     * back into the constant.
     */
    void sendStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for cancelled loads and cancelled saves alike, with only the filename attached.
     */
    void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent after a plain load is applied and after a merge load completes.
     */
    void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent only when AudioCacheSaver reports SAVED for the save being tracked.
     */
    void sendAudioCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
