package com.melvevik.oussamaansalmane;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type (RINGTONE_TYPE 1, 2 or 4): copies the
 * track's file into the shared ringtones, notifications or alarms folder, adds the copy to the
 * media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.example.audioplayer.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.example.audioplayer.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.example.audioplayer.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        try {
            InputStream in = open(item, folder);
            try {
                Uri uri = copyToMediaStore(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Could not set " + item.uri + " as sound type " + type, e);
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset files sit under the playlist folder when one is set, as the screens open them.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // A remote file that AudioCacheService has downloaded is read from its copy.
        File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
        if (item.isCacheable() && cached.isFile()) {
            return new FileInputStream(cached);
        }
        return new URL(item.uri).openStream();
    }

    /** Adds a file to the shared folder of the sound type through the media store, fills it and returns its uri. */
    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String dirType = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return uri;
    }
}
