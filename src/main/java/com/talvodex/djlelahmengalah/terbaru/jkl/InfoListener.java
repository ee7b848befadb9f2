package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * The type of Audio503109's StreamInfoListener and FileMetadataListener. No task sends them
 * events: the screen hands its lookups to its Audio503109_StreamInfoCallback and Audio503109_TrackInfoResultListener.
 */
interface InfoListener {
}
