/*
 * Describes one playable track and how to reach it, and holds the checks the player and cache use.
 * isUrl and isDownloadable decide between streaming, a cached file and an asset. isSame and
 * matches compare tracks at two levels of strictness. Parcelling writes the seven fields in a
 * fixed order that the Parcel constructor reads back; the type travels as its name and may be
 * null.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The location is an asset path (under the playlist folder), a file
 * path or a URL, depending on the type. Parcelable so it can travel in intents and bundles.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The track-type string arrays hold these names in lower case.
     */
    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM, REMOTE_LIST;

        /**
         * A live stream has no end: it is never downloaded or set as a ringtone.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Case-insensitive lookup, so "live_stream" gives LIVE_STREAM.
         */
        public static Type fromName(String name) {
            // trim and Locale.US keep the lookup free of stray spaces and of the device language,
            // as in Turkish, where 'i' would otherwise upper-case to a dotted I. An unknown name
            // throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Built through the constructor, so its artist, album and year are null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String location;
    public String title;
    public String description;
    /**
     * Artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String location, String title, String description, Type type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        location = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // Type.valueOf, not fromName, because writeToParcel stores the exact enum name.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    /**
     * The shared placeholder for "no item". It matches no real item, not even itself.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Also true when one item is passed twice, EMPTY included, so isSame(EMPTY, EMPTY) is true
        // although matches says false.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Artist, album and year are not compared, so tags filled in later do not make two
        // otherwise equal items differ.
        return a.type == b.type
                && TextUtils.equals(a.location, b.location)
                && TextUtils.equals(a.title, b.title)
                && TextUtils.equals(a.description, b.description);
    }

    public boolean isUrl() {
        if (location == null) {
            return false;
        }
        String lower = location.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only whole files can be downloaded, so a live stream cannot.
     */
    public boolean isDownloadable() {
        // A null type is never downloadable, even with an http location.
        return isUrl() && type != null && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when the other item stands for the same track: same location and type.
     */
    public boolean matches(AudioItem other) {
        // EMPTY is excluded by reference, so a different item that also has empty strings and type
        // URL still matches one like it.
        if (other == null || other == EMPTY || this == EMPTY) {
            return false;
        }
        // Title and description are ignored here, so a retitled track still matches; isSame is the
        // stricter check.
        return type == other.type && TextUtils.equals(location, other.location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Null is written for a null type, and the constructor checks for it before calling
        // valueOf.
        dest.writeString((type != null) ? type.name() : null);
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
