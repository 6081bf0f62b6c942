package com.melvevik.oussamaansalmane;

/** The FileInfoTask that reads an asset track's tags from the descriptor the screen opened; execute(fd). */
public class AssetTrackInfoTask extends FileInfoTask {
    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }
}
