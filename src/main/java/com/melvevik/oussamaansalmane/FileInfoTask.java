/*
 * Reads a track's tags with MediaMetadataRetriever in doInBackground and hands the result, or null
 * when reading fails, to the listener in onPostExecute.
 */
package com.melvevik.oussamaansalmane;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track from a file path or a remote (http/https) address; execute(uri). */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote addresses use the overload that takes a header map, here empty; any other
            // string, such as a file path, goes to the plain overload.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs whether the tags were read or not.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
