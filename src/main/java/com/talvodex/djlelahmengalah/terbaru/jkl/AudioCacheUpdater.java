/*
 * Applies one download-finished change to a named cache file on the worker thread and reports back
 * by local broadcast. It prefers the live map registered with AudioCacheService, so holders of
 * that map see the change; otherwise it works on a copy read from disk. In both cases the file is
 * rewritten. The static startForeground helper is shared with AudioCacheSaver, and both services
 * call it in onCreate.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded (pinned, DOWNLOADED, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one. The map registered under that name is used
 * if there is one, else the file is read (a missing file gives an empty map); the result is
 * written back. Broadcasts SAVED (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT echoed) or ERROR (KEY).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.KEY";
    private static final String EXTRA_PATH = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's
     * "audio_cache" channel.
     */
    static void startForeground(Service service, int id) {
        // The notification shows only the download-done icon, with no title, text or timestamp.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;

        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);

            if (map == null) {
                // A map read here is not registered, so only the file receives the change.
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, and the write below then creates the
                    // file holding just this entry.
                    map = new AudioCacheMap(null);
                }
            }

            // Path and pin are set before the status, so a statusListener told of DOWNLOADED
            // already finds both in the map.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);

            broadcast = new Intent(BROADCAST + "SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            // AUTOPLAY defaults to false; the PendingIntent is passed on exactly as received, or
            // null if the intent has none.
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    intent.<PendingIntent>getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (Exception e) {
            // Any failure, whether a read error other than a missing file or a write error, sends
            // ERROR without the PATH or AUTOPLAY extras.
            broadcast = new Intent(BROADCAST + "ERROR");
        }

        // KEY is added for both outcomes, so a receiver can tell which entry the result belongs
        // to.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
