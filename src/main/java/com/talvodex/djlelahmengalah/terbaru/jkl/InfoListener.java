package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * The type of Audio503109's StreamInfoListener and FileMetadataListener. No task sends them
 * events: the screen hands its lookups to its $16 and $17 helpers.
 */
interface InfoListener {
}
