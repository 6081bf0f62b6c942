package com.melvevik.oussamaansalmane;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable; it is not
 * Serializable, so putExtra(String, AudioItem) has one meaning.
 */
public class AudioItem implements Parcelable {

    /** Where a track plays from; the track-types arrays name it (case does not matter). */
    public enum Media {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote file: it can be downloaded to the cache. */
        FILE,
        /** A live stream, such as a SHOUTcast station. */
        STREAM,
        /** A remote .m3u list that the PlaylistManager expands into its tracks. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** An unknown or missing type is read as a remote file. */
        static Media of(String type) {
            for (Media media : values()) {
                if (media.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return media;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Media media;

    public AudioItem(String uri, String title, String description, Media media) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.media = media;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        media = Media.valueOf(in.readString());
    }

    /** A placeholder for "no track": it is the same track as no other. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Media.FILE);
    }

    /** Either may be null; two tracks are the same when they play the same address. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** A web address, which a share text may show; an asset's path is not. */
    public boolean isShowingUri() {
        return media != Media.ASSET;
    }

    public boolean isCacheable() {
        return media == Media.FILE;
    }

    public boolean isAsset() {
        return media == Media.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(media.name());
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
