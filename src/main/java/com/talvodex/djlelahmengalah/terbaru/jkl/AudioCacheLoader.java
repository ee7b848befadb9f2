/*
 * Loads one named cache file into a map and hands it to AudioCacheService. It runs on the
 * IntentService worker thread, one intent at a time, and reports the outcome by local broadcast;
 * the action is BROADCAST followed by the result word.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService.registerMap and broadcasts LOADED (FILE_NOT_FOUND, ERROR), echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;

        try {
            // The map is registered only if the read succeeds; on FILE_NOT_FOUND or ERROR nothing
            // is registered.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }

        // Example: a successful read sends an action ending in ".LOADED".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the starting intent lacks the extra.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
