/*
 * Plain holder of stream status counts or track tags, filled field by field by the task that
 * creates it.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

/**
 * The result of a track-info task: the stream server's status (StreamInfoTask) or the
 * track's tags (FileMetadataTask, AssetMetadataTask). Fields a task does not read stay 0 or null.
 */
public class TrackResult {

    /**
     * Shared by every empty() call; a fresh instance has zero counts, null tags and an empty
     * title.
     */
    private static final TrackResult EMPTY = new TrackResult();

    /** Non-zero while the stream server reports the source as up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty rather than null, and parse stores a trimmed string, so getSongTitle answers
     * non-null on these paths.
     */
    String songTitle = "";

    public String artist;
    public String album;
    public String year;

    /**
     * The shared "no info" result. Callers compare it by reference.
     */
    public static TrackResult empty() {
        return EMPTY;
    }

    /**
     * The stream's current song, never null (empty when the server names none).
     */
    public String getSongTitle() {
        return songTitle;
    }
}
