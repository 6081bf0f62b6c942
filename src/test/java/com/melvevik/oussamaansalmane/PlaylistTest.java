/*
 * Drives Audio94230_PlaylistManager under Robolectric with action intents and checks the
 * broadcasts it sends back and the playlist it keeps. setUp starts a loopback HTTP server that
 * serves an M3U list and points Playlist.SERVER_PROPERTY at it. It also registers for the
 * manager's broadcasts, so received collects them in arrival order for the whole test. tearDown
 * stops the server and clears the property. Every intent goes through handle, which runs
 * onHandleIntent directly and then idles the main looper, so queued broadcasts have arrived before
 * the asserts read received by index.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Audio94230's playlist built from its arrays, expanded, saved and loaded by its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action, broadcast and extra names are these prefixes plus a short name such as LOAD or
     * PLAYLIST_SAVED; the extra prefix has no Audio94230 segment while the other two do.
     */
    private static final String ACTION = "com.example.audioplayer.Audio94230.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.audioplayer.Audio94230.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.PlaylistManager.extra.";
    /**
     * Name given in every FILENAME extra; both tests save to it and the second test loads it back.
     */
    private static final String FILE = "Audio94230_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Indexes in the asserts count every broadcast since setUp, so sending one more intent shifts
     * all later indexes.
     */
    private List<Intent> received;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Audio94230/tracks.m3u", exchange -> {
            // The list has two entries: a live one with duration -1 and the absolute path /live,
            // and a five-second one with a relative path; the asserts expect base + live and base
            // + Audio94230/music/song.ogg, so the relative path resolves against the list's
            // folder.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\n/live\n\n#EXTINF:5,Song\nmusic/song.ogg\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // Must be set before any intent is handled; tearDown clears it so it cannot leak into
        // other tests.
        System.setProperty(Playlist.SERVER_PROPERTY, base);

        // Registered as Audio94230 registers its PlaylistManagerReceiver.
        received = Broadcasts.receive(BROADCAST, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    @Test
    public void expandsTheArraysReadingTheRemoteListThenSaves() {
        // Precondition for the EXPAND intent below: these two arrays together must describe a
        // playlist that can be expanded.
        assertTrue(Playlist.isExpandable(app, R.array.Audio94230_track_types, R.array.Audio94230_track_files));
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.path = "Audio94230/playlist_527800_550641_94230";
        // AUTOMATIC is what the later folder assert depends on: from the path
        // Audio94230/playlist_527800_550641_94230 the expected folder is Audio94230.
        template.folderMode = Playlist.FolderMode.AUTOMATIC;
        Audio94230_PlaylistManager.setCurrentPlaylist(template.build());

        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio94230_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio94230_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio94230_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio94230_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag the expected broadcasts are PLAYLIST_EXPANDED followed by PLAYLIST_SAVED,
        // at indexes 0 and 1.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(expand);

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("Audio94230/playlist_527800_550641_94230", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio94230_PlaylistManager.getStatus(app));

        Playlist playlist = Audio94230_PlaylistManager.getCurrentPlaylist();
        // Three items: the asset from the arrays first, then the two entries of the served list in
        // their list order.
        assertEquals(3, playlist.size());
        assertEquals("Audio94230", playlist.folder);
        AudioItem tone = playlist.getItem(0);
        assertTrue(tone.isAsset());
        assertEquals("tone.ogg", tone.uri);
        AudioItem radio = playlist.getItem(1);
        assertEquals(base + "live", radio.uri);
        assertEquals("Radio", radio.title);
        assertTrue(radio.media.isLive());
        assertFalse(radio.isCacheable());
        AudioItem song = playlist.getItem(2);
        assertEquals(base + "Audio94230/music/song.ogg", song.uri);
        // The served list has no descriptions, so this text must come from the descriptions array.
        assertEquals("The tracks that the media server lists.", song.description);
        assertTrue(song.isCacheable() && !song.media.isLive());

        // An unreachable list fails the expansion.
        server.stop(0);
        // The same intent is sent again after the server has stopped, so reading tracks.m3u fails;
        // the third broadcast is ERROR with status ERROR_EXPANDING.
        handle(expand);
        assertEquals(BROADCAST + "ERROR", received.get(2).getAction());
        assertEquals("ERROR_EXPANDING", received.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadsBackFreshStaleOrNotFoundAndStopsOnCancel() throws Exception {
        // Built directly from arrays without the server; the track types asset and file decide how
        // each item resolves, and item 0 is checked again after the round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio94230/list", "Tracks");
        Playlist saved = builder.addTracks(new String[]{"a.ogg", "b.ogg"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"asset", "file"}).build();
        saved.setCurrentIndex(1);
        Audio94230_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(0).getAction());

        // 86400000 ms is one day, so a file saved moments earlier counts as FRESH.
        handle(load(FILE, 86400000L));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", received.get(1).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio94230_PlaylistManager.getStatus(app));
        Playlist loaded = Audio94230_PlaylistManager.getCurrentPlaylist();
        // A different object that isSameAs the saved one shows the playlist was read back from the
        // file.
        assertTrue(loaded != saved && loaded.isSameAs(saved));
        assertEquals("Audio94230", loaded.folder);
        assertTrue(loaded.getItem(0).isAsset());

        // Sleeping 5 ms makes the file older than the 1 ms max age used next, so this load reports
        // STALE instead of loading.
        Thread.sleep(5);
        handle(load(FILE, 1L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", received.get(2).getAction());
        assertEquals("STALE", received.get(2).getStringExtra(EXTRA + "STATUS"));

        // Only the status is checked: a file that does not exist gives NOT_FOUND even with a
        // one-day max age.
        handle(load("missing.json", 86400000L));
        assertEquals("NOT_FOUND", received.get(3).getStringExtra(EXTRA + "STATUS"));

        // Built without an intent so that CANCEL goes through onStartCommand, as a real start
        // does, and stops the service.
        Audio94230_PlaylistManager manager = Robolectric.buildIntentService(Audio94230_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        // Max age 0 could never load the file as fresh; the test expects the earlier cancel to
        // decide the result, giving CANCELLED_LOADING as the fifth broadcast.
        manager.onHandleIntent(load(FILE, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BROADCAST + "ERROR", received.get(4).getAction());
        assertEquals("CANCELLED_LOADING", received.get(4).getStringExtra(EXTRA + "STATUS"));
    }

    private Intent intent(String action) {
        // Explicit intent to the manager class with no data URI.
        return new Intent(ACTION + action, null, app, Audio94230_PlaylistManager.class);
    }

    private Intent load(String filename, long maxAge) {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    /** Runs the intent as the manager's worker thread does and delivers its broadcasts. */
    private void handle(Intent intent) {
        // Every call builds a new service instance, so only static state, such as the current
        // playlist, and the saved file carry over from one intent to the next.
        Robolectric.buildIntentService(Audio94230_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
