/*
 * An AudioItem is a mutable value object. The constructor turns null arguments into "" and FILE,
 * the predicates classify the item by type and by its uri scheme, and it travels between
 * components as a Parcelable. isSameAs compares only type, uri and title, ignoring description and
 * the tag fields. writeToParcel and createFromParcel must keep the same field order.
 */
package com.mivorio.dev396765.app377067;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a station's playlist: a live stream, a playlist link still to be expanded, an
 * on-demand file or a file bundled in the app's assets.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry, as written in a station's track_types array (lower case).
     */
    public enum TrackType {
        STREAM, PLAYLIST, FILE, ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing names count as a plain file.
         */
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Trimmed and case-insensitive, so " Stream " gives STREAM, while an unknown
                    // name such as "radio" falls through to FILE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    /**
     * empty() hands out this one shared instance, so a change to its public fields is seen by
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String details = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Only remote on-demand files can be saved to the audio cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(details);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Passing null type makes the constructor pick FILE for now; the real type is read
            // last and set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.details = in.readString();
            // name() and valueOf round-trip exactly, so any written type reads back as itself.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
