package com.melvevik.oussamaansalmane;

/** The tags read from a track's file: never null, "" where the file has no such tag. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
