/*
 * Mutable record of one cache entry: pin flag, state, key, and the path and progress kept by its
 * map.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * One entry of an AudioCacheMap. fileName holds the entry's key (the track URI), the name under
 * which AudioCacheService.getPath finds the cached file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public String fileName = "";

    /** The cached file's path and the stored playback progress, kept by AudioCacheMap. */
    String path = "";
    int progress;

    public static CacheItem empty() {
        // A new instance on each call, so changes to one empty item never reach another.
        return new CacheItem();
    }
}
