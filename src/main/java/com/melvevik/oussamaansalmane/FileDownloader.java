package com.melvevik.oussamaansalmane;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, sending ACCEPT_HEADER
 * as the Accept header and refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. Replies
 * are the FileDownloader broadcasts DOWNLOADING, DOWNLOADED (AUTOPLAY echoed), CANCELLED and ERROR.
 * The CANCEL action is handled at once, so it reaches a download while it runs.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.example.audioplayer.extra.";
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler();
    /** Uris asked to stop, and the open connection of each running download. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, URLConnection> running = new ConcurrentHashMap<String, URLConnection>();
    /** Requests not finished yet; touched on the main thread only. */
    private int pending;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.example.audioplayer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uri != null) {
                cancelled.add(uri);
                final URLConnection connection = running.get(uri);
                // Closing the connection ends a read that is waiting for data.
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
            }
            return START_NOT_STICKY;
        }
        pending++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--pending == 0)
                            stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String path = intent.getStringExtra(EXTRA + "TO_PATH");
        final File target = new File(path);
        final File part = new File(path + ".part");
        // Without OVERWRITE a complete file already at the target is kept as the download.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            reply("DOWNLOADED", intent, null);
            return;
        }
        // A cancel left over from an earlier download of this uri does not count.
        cancelled.remove(uri);
        reply("DOWNLOADING", intent, null);
        try {
            final URLConnection connection = new URL(uri).openConnection();
            running.put(uri, connection);
            if (cancelled.contains(uri))
                throw new IOException("cancelled");
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400)
                    throw new IOException(getString(R.string.download_failed, http.getResponseCode() + " " + http.getResponseMessage()));
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException(getString(R.string.download_failed, type));
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !cancelled.contains(uri); )
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            if (cancelled.contains(uri))
                throw new IOException("cancelled");
            // The file appears at the target only when complete.
            if (!part.renameTo(target))
                throw new IOException(getString(R.string.download_failed, path));
            reply("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            // A connection closed by CANCEL while it still connects fails with a RuntimeException.
            part.delete();
            if (cancelled.contains(uri))
                reply("CANCELLED", intent, null);
            else
                reply("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            running.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void reply(String result, Intent request, String errorMessage) {
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        reply.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (errorMessage != null)
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
