/*
 * Tests AudioService on a three-track playlist, each track lasting one second through
 * ShadowMediaPlayer. The service is reached through its binder. The tests send it the screens'
 * action intents through startCommand, idle the main looper, and read the broadcasts that
 * Broadcasts.receive collects. states() empties that list as it reads, so each assertion sees only
 * the states since the previous call. Track ends are simulated by moving the looper clock past the
 * one-second length.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** A playlist handed to the bound AudioService, driven by the screens' intents, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action prefix of the service's broadcasts; EXTRA prefixes the extra keys of both the
     * broadcasts and the commands.
     */
    private static final String BROADCAST = "com.example.audioplayer.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";
    /**
     * No request goes to these URIs, because ShadowMediaPlayer answers from the MediaInfo
     * registered for each one.
     */
    private static final String[] URIS = {"http://localhost:8765/one.mp3", "http://localhost:8765/two.mp3", "http://localhost:8765/three.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fills as broadcasts arrive; states() clears it, and last() only searches what is left since
     * then.
     */
    private List<Intent> received;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindWithPlaylist() {
        // The host's part: each track lasts one second.
        for (String uri : URIS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The filter the screens register.
        received = Broadcasts.receive(BROADCAST, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");

        // The same action intent serves to create the service and to bind it.
        Intent bind = new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class);
        bind.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The service instance comes from the binder's serviceRef, as a bound screen would reach
        // it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        // addTracks takes parallel arrays, index by index: URIs, titles, a third array left as
        // nulls, and the type "file" for all three.
        service.setPlaylist(new Playlist.PlaylistBuilder("Test/playlist", "Test")
                .addTracks(URIS, new String[] {"One", "Two", "Three"}, new String[3], new String[] {"file", "file", "file"})
                .build());
        // trackIndex is where a play command without TRACK_INDEX starts, index 0 here.
        service.trackIndex = 0;
        // With autoplay off, handing over the playlist plays nothing, which the first assertion of
        // the first test checks.
        service.setAutoPlay(false);
    }

    /**
     * An index below zero leaves TRACK_INDEX out of the intent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling delivers the broadcasts posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 1100 ms runs past the 1000 ms length, so the track's completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far, and forgets all broadcasts. */
    private String states() {
        // Joins the states with spaces, for example "Preparing Playing" for one play.
        StringBuilder states = new StringBuilder();
        for (Intent intent : received)
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction()))
                states.append(intent.getStringExtra(EXTRA + "STATE")).append(' ');
        received.clear();
        return states.toString().trim();
    }

    private Intent last(String action) {
        // The last match in arrival order wins; null if no such broadcast remains.
        Intent found = null;
        for (Intent intent : received)
            if ((BROADCAST + action).equals(intent.getAction()))
                found = intent;
        return found;
    }

    @Test
    public void playIntentPlaysTheTrackAndRepeatModeDecidesWhatFollows() {
        assertEquals("binding and handing over the playlist plays nothing", "", states());

        send(service.getPlayAction(), 1);
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);
        Intent playing = last("STATE_CHANGED");
        assertEquals(URIS[1], ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals("Preparing Playing", states());
        // 1000 is the MediaInfo length registered in setup; a remote URI with no cached copy
        // counts as streaming.
        assertEquals(1000, service.getDuration());
        assertTrue(service.isStreaming());

        finishTrack();   // OFF: the next track follows, and after the last one playback stops
        assertEquals("Three", service.getTrackTitle());
        assertEquals("Preparing Playing", states());
        // After Three, the last track, ends with repeat off, the state is Stopped and the position
        // reads -1.
        finishTrack();
        assertEquals("Stopped", states());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());

        // With ONE_TRACK, One plays again after it ends instead of moving to Two.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        finishTrack();
        assertEquals("One", service.getTrackTitle());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of index 2 wraps around to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals("One", service.getTrackTitle());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
    }

    @Test
    public void controlsChangeTheStateAndAreBroadcast() {
        send(service.getPlayAction(), -1);   // no TRACK_INDEX: from trackIndex
        send(service.getPauseAction(), -1);
        assertEquals("Preparing Playing Paused", states());
        assertTrue(service.isPaused());

        send(service.getPlayAction(), 0);   // the paused track resumes where it was
        // Resuming the paused track broadcasts no TRACK_CHANGED and adds only Playing.
        assertEquals(null, last("TRACK_CHANGED"));
        assertEquals("Playing", states());

        // seekTo is called directly, and the idle delivers POSITION_CHANGED carrying 500.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(500, service.getPosition());

        send(service.getNextAction(), -1);
        assertEquals("Two", service.getTrackTitle());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);   // the last track: repeat is off, so next stays
        assertEquals("Three", service.getTrackTitle());
        send(service.getPrevAction(), -1);
        assertEquals("Two", service.getTrackTitle());
        // Three pairs come from next to Two, next to Three and prev to Two; the next that stayed
        // put broadcast nothing.
        assertEquals("Preparing Playing Preparing Playing Preparing Playing", states());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        // After stop, the service holds no current track.
        assertFalse(service.hasTrack());
    }

    @Test
    public void aCachedCopyAndAnAssetPlayAndAnUnplayableTrackReportsAnError() throws IOException {
        // The remote URI of Two fails to open, so playing it gives "Unable to play Two" and
        // Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("offline"));
        // The temporary copy is registered with the same one-second length, so it can stand in for
        // Two.
        File copy = File.createTempFile("two", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        send(service.getPlayAction(), 1);
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", states());

        // AudioCacheService reports the copy it holds; "download and play" asks for it to play.
        Intent cached = new Intent("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        cached.addCategory(Intent.CATEGORY_DEFAULT);
        cached.putExtra(EXTRA + "FROM_URI", URIS[1]);
        cached.putExtra(EXTRA + "TO_PATH", copy.getPath());
        cached.putExtra(EXTRA + "AUTOPLAY", true);
        app.sendBroadcast(cached);
        shadowOf(Looper.getMainLooper()).idle();
        // The service plays the copy it was told about, so Two is no longer streaming.
        assertEquals("Preparing Playing", states());
        assertEquals("Two", service.getTrackTitle());
        assertFalse(service.isStreaming());

        // A copy that no broadcast told of, as after a restart, is played from where the cache keeps it.
        Robolectric.buildService(AudioCacheService.class).create();
        // The path the cache map generates for Three. The empty file there is found without any
        // broadcast, and the remote URI fails, so a Playing state that is not streaming means the
        // kept copy was used.
        File kept = new File(AudioCacheMap.EMPTY.generatePath(URIS[2]));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("offline"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        send(service.getPlayAction(), 2);
        assertEquals("Preparing Playing", states());
        assertFalse(service.isStreaming());
        // delete returning true shows the copy was still in place.
        assertTrue(kept.delete());

        // An asset is opened from the playlist's folder, Audio94230 here.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio94230/playlist", "Assets")
                .addTracks(new String[] {"tone.ogg"}, new String[] {"Tone"}, new String[1], new String[] {"asset"}).build());
        send(service.getPlayAction(), 0);
        assertEquals("Preparing Playing", states());
        assertFalse(service.isStreaming());
    }
}
