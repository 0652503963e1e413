package com.torvevio.simo.issaoui.app.ma;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file inside the playlist's folder, or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, from the resource array of track types ("audio" or "live").
     */
    public enum TrackType {
        AUDIO, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * empty() returns this one instance, and its fields are public and mutable, so a change
     * through any reference is seen by every holder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    static {
        EMPTY.artist = "";
        EMPTY.album = "";
        EMPTY.year = "";
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        // A null type becomes AUDIO; the Parcel creator passes null here and sets the real type
        // afterwards.
        this.trackType = trackType != null ? trackType : TrackType.AUDIO;
    }

    /**
     * @return the one shared item with empty strings.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return the uri trimmed, or "" for null; the key the cache uses.
     */
    public static String keyOf(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item, while a null and an item do not.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * @return true when the uri starts with http:// or https://, in any case.
     */
    public boolean isUrl() {
        return this.uri != null
                && (this.uri.regionMatches(true, 0, "http://", 0, 7)
                || this.uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true for a file name inside the playlist's asset folder.
     */
    public boolean isAsset() {
        // A null, empty or URL uri is not an asset, while a plain name such as song.mp3 is.
        return this.uri != null && this.uri.length() > 0 && !isUrl();
    }

    /**
     * Only URL tracks can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return isUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two items with the same uri but different titles are
        // different. AudioService depends on this through isSameItem when it decides whether PLAY
        // resumes.
        return ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.uri, other.uri)
                && ObjectUtils.equal(this.description, other.description)
                && ObjectUtils.equal(this.artist, other.artist)
                && ObjectUtils.equal(this.album, other.album)
                && ObjectUtils.equal(this.year, other.year)
                && this.trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items have equal hash codes.
        return Arrays.hashCode(new Object[]{this.title, this.uri, this.description, this.artist, this.album,
                this.year, this.trackType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR must read back in this exact order.
        dest.writeString(this.title);
        dest.writeString(this.uri);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so title, uri and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
