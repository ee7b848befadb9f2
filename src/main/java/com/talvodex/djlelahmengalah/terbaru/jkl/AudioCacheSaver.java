/*
 * Saves a registered cache map on the service's worker thread, one intent at a time. It answers
 * with a local broadcast whose action is BROADCAST followed by the result word, carrying the
 * filename.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that file in the app's
 * private files and broadcasts SAVED, CANCELLED when no map is registered, or ERROR. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate, before the first intent is handled, with a notification id
        // different from the updater's 3.
        AudioCacheUpdater.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;

        // With no map registered under this name, nothing is written and any existing file stays
        // as it was.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                // Any failure from write, I/O or JSON, is reported as ERROR with no further
                // detail.
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
