/*
 * Callback for tag lookups; null signals an unreadable track, not empty tags.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * Receives the tags read by FileMetadataTask or AssetMetadataTask, on the main thread. The
 * result is null when the track could not be read.
 */
interface TrackInfoListener {
    void onResult(TrackResult result);
}
