package com.melvevik.oussamaansalmane;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that a player screen runs behind its progress dialog (dialog 3). The screen
 * keeps the running task in one field of this type and calls cancel(true) when the dialog is
 * cancelled or the screen goes away; a cancelled task calls no listener. Results reach the
 * listener on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The title, artist, album and year tags of the retriever's source; a missing tag gives "". */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
