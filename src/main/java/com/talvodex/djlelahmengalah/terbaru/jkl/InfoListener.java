package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * The events of a track-info lookup, as Audio503109's StreamInfoListener and
 * FileMetadataListener receive them.
 */
interface InfoListener {
    void onInfoProgress(String message);

    void onStreamMetadataAvailable(TrackResult metadata);

    void onLocalAssetMetadataAvailable(TrackResult metadata);

    void onLocalFileMetadataAvailable(TrackResult metadata);

    void onInfoCancelled();

    void onInfoComplete(int status);
}
