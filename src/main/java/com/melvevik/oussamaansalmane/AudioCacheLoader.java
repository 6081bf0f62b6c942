/*
 * Runs as an IntentService, so intents are handled one at a time, each answered by one broadcast
 * in the DEFAULT category that echoes FILENAME. The file layout is the one AudioCacheMap.writeTo
 * writes and readFrom parses.
 */
package com.melvevik.oussamaansalmane;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and answers LOADED with the map in
 * AUDIO_CACHE (an empty map when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        final Intent reply = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        final File file = new File(getFilesDir(), filename);
        if (!file.exists()) {
            reply.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    reply.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
                } finally {
                    // Closed in finally so a read failure does not leave the file open.
                    in.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                reply.setAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            }
        }
        sendBroadcast(reply);
    }
}
