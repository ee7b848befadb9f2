/*
 * Reads a track's artist, album and year with MediaMetadataRetriever on the AsyncTask worker
 * thread and hands the TrackResult, or null on failure, to the listener on the main thread.
 * readTags and release are static so other code can reuse them with its own retriever.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a local file or an http(s) URL.
 */
class FileMetadataTask extends InfoTask<String> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // extractMetadata returns null for a tag the source lacks, so any field may be null.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever refuses a source it cannot open or parse.
            return null;
        } finally {
            // Released on every path, including failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // The listener receives null when the source could not be read; a cancelled task never
        // reaches here.
        listener.onResult(result);
    }

    static TrackResult readTags(MediaMetadataRetriever retriever) {
        TrackResult result = new TrackResult();
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
