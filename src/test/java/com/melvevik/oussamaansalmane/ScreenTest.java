/*
 * Tests the Audio94230 screen as opened from the launcher, one user job per test, using
 * ScreenCase's server, services and taps. describeMedia registers durations for the two served
 * files before the screen opens, and keeps chime's full address for the share and cache asserts.
 * Rows are addressed by adapter position 0 to 2, with Chime at 1 and Live radio after it.
 * Long-press entries are picked by group id through select.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Audio94230 opened from the launcher, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends ScreenCase {
    /**
     * Preferences the screen stores its shuffle and repeat choices in, read back by the mode test.
     */
    private static final String PREFS = "com.example.audioplayer.AudioActivity";
    private String chime;

    /**
     * The name selects the launcher row that ScreenCase.openScreen opens.
     */
    public ScreenTest() {
        super("Audio94230");
    }

    @Override
    void describeMedia() {
        // 61000 ms is why time_total reads 1:01 in the controls test.
        chime = media("Audio94230/chime.ogg", 61000);
        media("Audio94230/radio.ogg", -1);
    }

    @Test
    public void listsTheExpandedTracksAndATapPlaysOne() throws Exception {
        // Three rows in the expanded list; tapping position 1 must play Chime and mark that row
        // activated.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        row(1).performClick();
        runServices();
        assertEquals("Chime", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPauseBlinkSeekAndStep() throws Exception {
        row(1).performClick();
        runServices();
        assertTrue(text(R.id.track_title).contains("Chime"));
        assertEquals("1:01", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag (fromUser true) to 30000 ms; the position is
        // divided by 1000 to compare whole seconds, 30, and the screen must show 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audio().getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: its visibility must differ between two samples
        // taken 500 ms apart on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != elapsed.getVisibility());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        // Next goes from Chime to Live radio and previous goes back, which fixes the order Chime
        // then Live radio.
        click(R.id.next);
        assertEquals("Live radio", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", audio().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        // A single tap on each indicator gives shuffle on and repeat-one, as the toasts, the
        // stored PLAYLIST_MODE and the service's repeat mode show.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        // The menu then overrides both choices, and the stored REPEAT_MODE follows as ALL_TRACKS.
        repeatAllShuffleOffFromTheMenu();
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        // With no row chosen, the menu share sends fixed text; the row entry in group 4 sends the
        // title followed by the track's address.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Oussama Ansalmane", shared());
        select(1, 4);
        assertEquals("Listening to Chime " + chime, shared());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        // Plays Chime, then restarts the server with added.ogg in front of the other entries, so
        // after the refresh Chime moves from row 1 to row 2 and must still be the activated row.
        playThenGrowTheRemoteList(1, "Audio94230/tracks.m3u");
        refreshWithTheSpinner();
        assertEquals(PlaylistStatus.SAVED, Audio94230_PlaylistManager.getStatus(app));
        assertTrue(row(2).isActivated());
    }

    @Test
    public void trackInfoShowsTheSectionsThatHaveText() throws Exception {
        // Group 6 on row 2 opens the info dialog; only the stream section has text here, so the
        // artist section is gone.
        select(2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // After the activity is recreated, the dialog must show again with the same statistics
        // text as the copy taken before.
        controller.recreate();
        screen = controller.get();
        runServices();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(stats, ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());

        // Cancelling the progress dialog aborts the fetch: no info dialog follows.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        select(0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        // Identity check: no dialog was created after the cancel.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() throws Exception {
        setNotificationSound();
    }

    @Test
    public void cacheEntriesDownloadDeleteAndTheCheckKeepsStates() throws Exception {
        // Row 1 offers these groups in this order, while row 2 lacks 11, so the entries depend on
        // the row.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 18), groups(contextMenu(1)));
        assertFalse(groups(contextMenu(2)).contains(11));
        // Group 12 starts the download; awaitDownload polls the cache service up to 100 times at
        // 50 ms, about 5 seconds, before the file is checked.
        select(1, 12);
        awaitDownload(chime);
        assertTrue(new File(cache().getPath(chime)).isFile());
        // Once the download is done, groups 15 and 19 are offered as well.
        assertTrue(groups(contextMenu(1)).containsAll(Arrays.asList(15, 19)));

        // Back on the screen, the check marks the playing track's entry; it plays the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getPath(chime)), new ShadowMediaPlayer.MediaInfo(61000, 0));
        row(1).performClick();
        runServices();
        // The full pause, stop, restart, start and resume cycle brings the screen back, and
        // running the services again lets the check's result reach the cache service.
        controller.pause().stop().restart().start().resume();
        runServices();
        assertEquals(CacheItem.CacheState.PLAYING, cache().getItem(chime).state);

        // Group 19 deletes the downloaded copy, so the cache path no longer names a file.
        select(1, 19);
        assertFalse(new File(cache().getPath(chime)).isFile());
    }
}
