/*
 * Checks SetRingtoneService under Robolectric. A loopback HTTP server serves a short byte array at
 * /tracks/tone.mp3, and setSound sends the service the extras a screen would, then returns the
 * action of the last broadcast. The first test expects the remote file to be copied into a
 * notifications directory and made the default notification sound. The second expects an asset
 * that cannot be read to give ERROR and leave the ringtone default unset.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Starts with the ID3 marker; the copied file is compared byte for byte with this array.
     */
    private static final byte[] TONE = {'I', 'D', '3', 1, 2, 3, 4, 5};
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void serveTone() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // try-with-resources closes the body stream, which completes the response.
        server.createContext("/tracks/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Sends the intent a screen sends for the item and returns the action of the answer. */
    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously, so its broadcast is already recorded
        // when it is read on the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast counts, so anything sent earlier in the same test does not
        // change the result.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void remoteTrackBecomesTheDefaultNotificationSound() throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + "/tracks/tone.mp3";
        AudioItem item = new AudioItem(url, "Tone", "", AudioItem.Media.FILE);

        assertEquals("com.example.audioplayer.SetRingtoneService.RINGTONE_SET",
                setSound(item, RingtoneManager.TYPE_NOTIFICATION));

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI points at a media row whose DATA column holds the copy's
        // path; its parent directory must be named like Environment.DIRECTORY_NOTIFICATIONS.
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            File copy = new File(row.getString(0));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
            assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void unreadableTrackGivesError() {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.Media.ASSET);

        assertEquals("com.example.audioplayer.SetRingtoneService.ERROR", setSound(item, RingtoneManager.TYPE_RINGTONE));
        // A failed copy must leave the ringtone default null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
