/*
 * Holds one playlist track's uri, title, description, tag fields and type, and passes between
 * components as a Parcelable. Type turns the track_types strings into enum constants. isSameAs and
 * areSame decide whether two items are the same track by uri, title and type. assetPath and
 * isRemote tell the player how to open the source. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri of a bundled asset is its file name inside the playlist
 * folder; remote tracks and live streams have an http or https uri.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the R.array.*_track_types arrays ("asset", "remote", "live_stream",
     * "podcast"). A podcast entry is a feed that EXPAND replaces by the feed's episodes.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("live_stream"),
        PODCAST("podcast");

        /**
         * The lowercase string of the arrays; fromValue does not read it, it matches the enum
         * constant's name instead.
         */
        public final String value;

        Type(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type of a track_types value; an unknown value throws IllegalArgumentException. */
        public static Type fromValue(String value) {
            // Trims and upper-cases with Locale.US so a device locale cannot change the letters,
            // e.g. " Live_Stream " gives LIVE_STREAM; a null value throws NullPointerException at
            // trim.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    /**
     * Tag fields start as "" and are not set by the constructor.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        // Null title and description become "", so isSameAs compares "" rather than null; uri is
        // stored as given, and isRemote needs it non-null.
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    /** A stand-in that matches no row (its uri is empty). */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.REMOTE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A bundled asset's path: folder + "/" + uri, or the uri alone without a folder. */
    String assetPath(String folder) {
        // For example, folder "pl1" and uri "a.mp3" give "pl1/a.mp3"; a null or "" folder gives
        // "a.mp3".
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    /** True when the uri is an http or https address (remote files and live streams). */
    public boolean isRemote() {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The same track: same uri, title and type. Never true for null or for an empty uri. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year play no part, so two rows that differ only there
        // count as the same track.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // One null and one non-null gives false; two nulls give true.
        if (a == null || b == null) {
            return a == b;
        }
        return a == b || a.isSameAs(b);
    }

    /**
     * Reads in exactly the order writeToParcel writes; type comes back through valueOf of its
     * name(), not its value string.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
