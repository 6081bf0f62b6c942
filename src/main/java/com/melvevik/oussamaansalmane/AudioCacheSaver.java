package com.melvevik.oussamaansalmane;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's files folder under FILENAME, and answers
 * SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (filename != null && cache != null) {
            // Written beside the target first, so a failed save leaves the old file whole.
            final File file = new File(getFilesDir(), filename);
            final File part = new File(getFilesDir(), filename + ".part");
            try {
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
                try {
                    cache.writeTo(out);
                } finally {
                    out.close();
                }
                if (part.renameTo(file))
                    result = "SAVED";
            } catch (IOException e) {
                part.delete();
            }
        }
        final Intent reply = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
