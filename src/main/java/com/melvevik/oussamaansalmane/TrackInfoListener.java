package com.melvevik.oussamaansalmane;

/** Receives the tags a FileInfoTask or AssetTrackInfoTask read. */
public interface TrackInfoListener {
    /** Called on the main thread; info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
