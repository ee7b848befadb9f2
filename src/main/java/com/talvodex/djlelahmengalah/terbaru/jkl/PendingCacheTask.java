/*
 * Declares only a nested callback through which a cache reports each key's new CacheItem state.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * Implemented by AudioCacheService. StatusCallback receives the status changes of a cache map.
 */
public interface PendingCacheTask {

    interface StatusCallback {
        void onStatus(String key, CacheItem.CacheState status);
    }
}
