package com.melvevik.oussamaansalmane;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live SHOUTcast stream's statistics from {@code <stream>/7.html}; execute(streamUri). A
 * SHOUTcast v1 server sends them as one line in the page's body:
 * current listeners, stream status, peak, maximum, unique listeners, bitrate, song title.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** 7.html could not be read: the server answered with an error, or the answer broke off. */
    public static final int ERROR_READ = -1;
    /** The stream's server could not be reached. */
    public static final int ERROR_CONNECT = -2;
    /** 7.html was read but does not hold the seven statistics. */
    public static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /** Receives the statistics, on the main thread. */
    public interface MediaListener {
        /** The statistics read, or StreamMetadata.empty() after onError. */
        void onResult(StreamMetadata metadata);

        /** The statistics of the stream at address could not be had; code is one of the ERROR_ constants. */
        void onError(String address, int code);
    }

    private final MediaListener listener;
    private String address;
    private int error;

    public RemoteTrackInfoTask(MediaListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        address = uris[0];
        String url = address.endsWith("/") ? address + "7.html" : address + "/7.html";
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends 7.html to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.connect();
        } catch (IOException e) {
            error = ERROR_CONNECT;
            return null;
        }
        String html;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_READ;
                return null;
            }
            html = read(connection.getInputStream());
        } catch (IOException e) {
            error = ERROR_READ;
            return null;
        } finally {
            connection.disconnect();
        }
        if (html == null) {
            return null;
        }
        StreamMetadata metadata = parse(html);
        if (metadata == null) {
            error = ERROR_PARSE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(address, error);
            metadata = StreamMetadata.empty();
        }
        listener.onResult(metadata);
    }

    /** The page's text, or null when the task was cancelled while reading. */
    private String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /** The statistics in a 7.html page, or null when its text is not the seven comma-separated values. */
    static StreamMetadata parse(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
    }
}
