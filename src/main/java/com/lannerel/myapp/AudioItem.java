/*
 * Holds the data of one playlist track and passes it between components as a Parcelable. Kind
 * sorts track-type strings into four kinds, and the url together with the kind decides whether a
 * track has a URL and whether it can be cached; two items count as the same when their urls are
 * equal.
 */
package com.lannerel.myapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url of an asset track is its file name in the playlist's asset
 * folder; the other kinds name a file or a URL.
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        ASSET, URL, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The kind of a track type from a track-types array: asset, url, live, m3u or pls.
         */
        static Kind fromType(String type) {
            // Any other type, including null or an unknown word, falls back to URL; for example
            // "pls" gives PLAYLIST and "mp3" gives URL.
            if ("asset".equals(type))
                return ASSET;
            if ("live".equals(type))
                return LIVE;
            if ("m3u".equals(type) || "pls".equals(type))
                return PLAYLIST;
            return URL;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Kind kind = Kind.URL;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, Kind kind) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    public boolean hasUrl() {
        // An asset item never counts as having a URL, even with a non-empty url, because its url
        // is a file name.
        return url != null && url.length() > 0 && !isAsset();
    }

    public boolean isCacheable() {
        // Only http and https URLs of non-live tracks qualify: a LIVE item at an https address is
        // not cacheable, and neither is a URL item at a file address.
        return hasUrl() && !kind.isLive() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean matches(AudioItem other) {
        // Only urls are compared, and a null url never matches, not even another null url.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same through a == b; a null and a non-null item are not.
        return a == b || (a != null && a.matches(b));
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Kind.URL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel; kind is written as
        // its enum name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // kind is passed as null here and is set from the last string once artist, album and
            // year have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
