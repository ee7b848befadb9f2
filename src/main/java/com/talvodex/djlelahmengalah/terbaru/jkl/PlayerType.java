/*
 * A single constant, so every lookup of the player type yields STREAM.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

/** How remote audio is played. */
public enum PlayerType {
    STREAM
}
