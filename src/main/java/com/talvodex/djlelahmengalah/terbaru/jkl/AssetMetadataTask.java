/*
 * Reads metadata for one bundled audio asset in the background. doInBackground gives the
 * descriptor's byte range to a MediaMetadataRetriever and uses FileMetadataTask's tag-reading and
 * release helpers. onPostExecute then hands the result, or null, to the listener.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset through its AssetFileDescriptor, which it
 * closes.
 */
class AssetMetadataTask extends InfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes, because its descriptor
            // can point into a larger file that holds other data too.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Media the retriever cannot read makes it throw a RuntimeException, so null reaches
            // the listener as "no metadata".
            return null;
        } finally {
            FileMetadataTask.release(retriever);
            try {
                // The descriptor is closed here on every path, so the caller must not use it again
                // after starting the task.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        listener.onResult(result);
    }
}
