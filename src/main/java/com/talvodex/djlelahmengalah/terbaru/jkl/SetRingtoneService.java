/*
 * Handles one request at a time on the IntentService worker thread: reads the track, folder and
 * sound type from the extras, then setSound picks the public directory, builds the MediaStore row
 * and copies the audio. On Android 10 and later the row is inserted first and the bytes are
 * written through it; earlier versions write a file first and then insert a row that points at its
 * path. A false result or any IOException, SecurityException or IllegalArgumentException becomes
 * the ERROR broadcast, sent within the app through LocalBroadcastManager.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio into
 * the public directory for that kind of sound, registers the copy with MediaStore and makes it the
 * default. Broadcasts RINGTONE_SET on success and ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra and action names below, so they do not clash with other components'
     * keys.
     */
    private static final String PREFIX = "com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done;

        try {
            done = setSound(item, folder, type);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            done = false;
        }

        Intent result = new Intent();
        result.setAction(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Intent filters match only when they list every category of the intent, so receivers must
        // include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The file name is the URI's last path segment, e.g. tracks/song.mp3 gives song.mp3; with
        // no path segment there is nothing to name the file and the request fails.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return false;
        }

        String directory;
        // Any type other than notification or alarm, including a combined mask, goes to the
        // ringtones directory.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension, e.g. song.mp3 gives audio/mpeg; an
        // unknown extension stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one flag is true for the three known types; any other type that fell through to
        // the ringtones directory sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage ignores DATA paths: MediaStore places the file in the public
            // directory and takes its bytes through the new row.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row exists before the bytes do; MediaStore places the file under RELATIVE_PATH
            // with DISPLAY_NAME.
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                return false;
            }
            try {
                // The stream writes into the file behind the new row; copy closes it.
                copy(item, folder, getContentResolver().openOutputStream(soundUri));
            } catch (IOException e) {
                // A failed copy deletes the row so no empty or partial entry remains, and the
                // error then leads to ERROR.
                getContentResolver().delete(soundUri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs creates missing parents too; if the directory still does not exist the
            // request fails.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File file = new File(dir, name);
            // An existing file of the same name is overwritten.
            copy(item, folder, new FileOutputStream(file));

            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // getContentUriForPath picks the internal or external audio table from the path.
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (soundUri == null) {
                return false;
            }
        }

        // Reached only once a row exists; a SecurityException from here is caught in
        // onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /** Copies a bundled asset (folder + "/" + uri, or uri alone), a remote file or a local file; closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;

        try {
            if (item.isAsset()) {
                in = getAssets().open(item.assetPath(folder));
            } else if (item.isRemote()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Only a 200 response is copied; any other status throws before anything is
                // written.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            }

            // Copies in 8 KB chunks until the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed on every path, even when the input never opened, because the caller
            // hands the stream over to copy.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
