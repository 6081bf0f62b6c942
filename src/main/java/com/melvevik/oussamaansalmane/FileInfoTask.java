package com.melvevik.oussamaansalmane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track: execute(uri) from a file path or a remote (http/https) address, or
 * execute(fd) from the descriptor of an asset that the screen opened, which it closes.
 */
public class FileInfoTask extends TrackInfoTask<Object, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        Object source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                String uri = (String) source;
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uri);
                }
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            if (source instanceof AssetFileDescriptor) {
                try {
                    ((AssetFileDescriptor) source).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
