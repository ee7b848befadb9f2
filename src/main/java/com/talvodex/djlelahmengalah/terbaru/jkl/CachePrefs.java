/*
 * Both switches are constants with no stored setting, so callers' branches for other values never
 * run.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * Cache settings. Nothing in the app changes them: caching is on, auto-download of queued
 * tracks is off.
 */
public class CachePrefs {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
