/*
 * Ignores the context and always returns STREAM, the only PlayerType constant.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.content.Context;

/** Podcast playback settings. No setting is stored, so remote audio is streamed. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
