/*
 * Runs the three track-info tasks against a loopback server and Robolectric's metadata retriever,
 * and records every listener call in heard, in order. RemoteTrackInfoTask reads the statistics
 * page 7.html under the address it is given. FileInfoTask reads tags from an address or path, and
 * AssetTrackInfoTask reads them from a file descriptor. Each test starts its tasks and then calls
 * finish. finish lets the single background thread drain and the main looper deliver the callbacks
 * before the asserts read heard.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stub.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The server serves files written into this folder, and JUnit deletes the folder after each
     * test.
     */
    @Rule public TemporaryFolder content = new TemporaryFolder();
    /**
     * Results are stored as the objects themselves, errors as address plus code, and an empty tag
     * result as null.
     */
    private final List<Object> heard = new ArrayList<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private ShoutcastServer server;

    private final RemoteTrackInfoTask.MediaListener streamListener = new RemoteTrackInfoTask.MediaListener() {
        @Override public void onResult(StreamMetadata metadata) { heard.add(metadata); }
        @Override public void onError(String address, int code) { heard.add(address + " " + code); }
    };
    /**
     * Shared by both tag tasks; a null info is added too, which the unreadable-file test relies
     * on.
     */
    private final TrackInfoListener tagListener = info -> heard.add(info);

    @Before public void setUp() throws Exception {
        // Sends the AsyncTask background work to this one thread, so finish can wait for it by
        // shutting the executor down.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 picks a free port, and address() gives the base the tests build on.
        server = new ShoutcastServer(content.getRoot(), 0).start();
    }

    @After public void tearDown() { server.stop(); }

    /** Lets the task's background work end, then its result reach the main thread. */
    private void finish() throws Exception {
        // shutdown lets queued work finish, and the 20 second limit fails the test if it hangs;
        // because the executor is shut down, finish can run only once per test.
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(String path, String text) throws Exception {
        File file = new File(content.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void streamStatisticsAreReadFromSevenHtml() throws Exception {
        // The asserts map the first six comma-separated fields, in order, to current listeners,
        // online, peak, max, unique and bitrate; everything after the sixth comma, commas
        // included, is the title, with &amp; unescaped to &.
        serve("radio/7.html", "<html><body>3,1,7,50,5,128,Band &amp; Song, live</body></html>");
        new RemoteTrackInfoTask(streamListener).execute(server.address() + "/radio");
        finish();
        StreamMetadata m = (StreamMetadata) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals("3 1 7 50 5 128", m.currentListeners + " " + m.online + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
        assertEquals("Band & Song, live", m.getTitle());
    }

    @Test public void malformedSevenHtmlIsReportedThenEmpty() throws Exception {
        serve("radio/7.html", "<html><body>Server busy</body></html>");
        String address = server.address() + "/radio";
        new RemoteTrackInfoTask(streamListener).execute(address);
        finish();
        // A body without the fields gives onError with ERROR_PARSE first and then the shared empty
        // metadata as a result, so heard holds two entries.
        assertEquals(address + " " + RemoteTrackInfoTask.ERROR_PARSE, heard.get(0));
        assertSame(StreamMetadata.empty(), heard.get(1));
    }

    @Test public void unreachableStreamIsReportedThenEmpty() throws Exception {
        String address = server.address() + "/radio";
        // The address is taken before the server stops, so it names a port that no longer listens
        // and the connection fails.
        server.stop();
        new RemoteTrackInfoTask(streamListener).execute(address);
        finish();
        assertEquals(address + " " + RemoteTrackInfoTask.ERROR_CONNECT, heard.get(0));
        assertSame(StreamMetadata.empty(), heard.get(1));
    }

    @Test public void cancelledTaskCallsNoListener() throws Exception {
        serve("radio/7.html", "<html><body>3,1,7,50,5,128,Song</body></html>");
        // Cancelled right after execute, the task must call neither onResult nor onError.
        new RemoteTrackInfoTask(streamListener).execute(server.address() + "/radio").cancel(true);
        finish();
        assertTrue(heard.isEmpty());
    }

    @Test public void fileTagsAreReadOrNullWhenUnreadable() throws Exception {
        String remote = server.address() + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The retriever throws for this path, and the test expects FileInfoTask to pass null to
        // the listener.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException());
        new FileInfoTask(tagListener).execute(remote);
        new FileInfoTask(tagListener).execute("/sdcard/broken.mp3");
        finish();
        TrackInfo info = (TrackInfo) heard.get(0);
        // Album was never set and is expected as an empty string between the bars.
        assertEquals("Title|Artist||1999", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
        assertNull(heard.get(1));
    }

    @Test public void assetTagsAreReadFromTheDescriptor() throws Exception {
        File file = content.newFile("tone.ogg");
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // Metadata is keyed by the same descriptor, offset 0 and length 100 that the task is
        // given, so the album is found only when the task reads through that descriptor.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new AssetTrackInfoTask(tagListener).execute(fd);
        finish();
        assertEquals("Album", ((TrackInfo) heard.get(0)).album);
    }
}
