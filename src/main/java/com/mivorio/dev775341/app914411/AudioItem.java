/*
 * Carries one playlist track between components as a Parcelable. Type decides how AudioService
 * opens it and whether it can be downloaded. isSameAs is the identity test that the player uses to
 * tell whether a request names the track it already holds.
 */
package com.mivorio.dev775341.app914411;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path under the playlist's folder, a file's url or
 * a live stream's url, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the track_types resource arrays, by lower-case name. LIST is a
     * playlist file that expands into its tracks.
     */
    public enum Type {
        ASSET, FILE, STREAM, LIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // A missing name counts as FILE. The name is trimmed and upper-cased with Locale.US,
            // so " stream " gives STREAM in every locale, and an unknown name makes valueOf throw
            // IllegalArgumentException.
            return name == null ? FILE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * A shared placeholder with empty strings and type FILE.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String shoutcast;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // Remote files can be downloaded, but live streams cannot; for example an https uri of
        // type STREAM gives false.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Same track: same type and uri. Titles and descriptions may differ between two loads.
     */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even another null uri.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same track, while null and an item are not, whichever side the null is
        // on.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the read order in createFromParcel. type must not be
        // null, because its name is written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(shoutcast);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set last, because it comes last in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
