/*
 * The constants make up the managers' load, expand and save cycles, each with in-progress,
 * success, error and cancelled outcomes.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * What a playlist manager service is doing or last did. The managers store the constant's name
 * in their shared preferences and send it as the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
