package com.melvevik.oussamaansalmane;

/**
 * A SHOUTcast stream's statistics, as its 7.html reports them. empty() is the one "no statistics"
 * value, and callers tell it apart by identity.
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream has a source (SHOUTcast's stream status). */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when there is none. */
    public String getTitle() {
        return title;
    }
}
