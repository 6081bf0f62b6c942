/*
 * Covers the Audio94232 screen: its expanded list, playback controls, the elapsed time that blinks
 * only while paused, shuffle and repeat, sharing, refresh, track info with stream statistics and
 * file tags, the notification sound, and cache download and delete. describeMedia registers two
 * tracks with their lengths and keeps evening_tune's address in tune. That address is then used
 * for the share text, the metadata keys and the cache path.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Audio94232 opened from the launcher, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class Audio94232Test extends ScreenCase {
    /**
     * Holds the value that media returned for evening_tune. The share, metadata and cache checks
     * all use it.
     */
    private String tune;

    public Audio94232Test() {
        super("Audio94232");
    }

    @Override
    void describeMedia() {
        // TimeFormatter turns 61000 ms into 61 s, which is 0 hours, 1 minute and 1 second, so
        // time_total must read "1:01".
        tune = media("Audio94232/evening_tune.ogg", 61000);
        media("Audio94232/night_radio.ogg", 600000);
    }

    @Test
    public void listsTheExpandedTracksAndATapPlaysOne() throws Exception {
        // Six rows after the expansion, and row 4 must be titled "Night Tone".
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Night Tone", text(row(4), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio94232_PlaylistManager.readStatus(app));
        row(2).performClick();
        runServices();
        assertEquals("Evening Tune", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
        assertTrue(row(2).isActivated());
    }

    @Test
    public void controlsPlayPauseStepAndBlinkOnlyWhilePaused() throws Exception {
        row(2).performClick();
        runServices();
        assertEquals("1:01", text(R.id.time_total));
        View elapsed = screen.findViewById(R.id.time_current);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        // Two 500 ms steps while paused must leave the elapsed view in different visibility
        // states. After play resumes, 1500 ms later it must be VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != elapsed.getVisibility());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        // Night Radio must come right after Evening Tune, and prev must return to it.
        click(R.id.next);
        assertEquals("Night Radio", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening Tune", audio().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        // The menu path must end in ALL_TRACKS, which differs from the ONE_TRACK set by the
        // button.
        repeatAllShuffleOffFromTheMenu();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        row(2).performClick();
        runServices();
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        // Sharing from the menu uses the current track, whose text ends with tune's address. Row
        // 0's text, "Listening to Low Chime", has no address and no trailing space.
        assertEquals("Listening to Evening Tune " + tune, shared());
        select(0, 4);
        assertEquals("Listening to Low Chime", shared());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        // Playing row 4 and then refreshing must leave row 5 activated.
        playThenGrowTheRemoteList(4, "Audio94232/more_tones.m3u");
        refreshWithTheSpinner();
        assertEquals(PlaylistStatus.SAVED, Audio94232_PlaylistManager.readStatus(app));
        assertTrue(row(5).isActivated());
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndFileTags() throws Exception {
        select(3, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Stream is online"));

        // The tags are registered for tune before the second lookup, because the file is read only
        // when track info is requested.
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        info.dismiss();
        select(2, 6);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Test Tones", text(view, R.id.artist_text));
        assertEquals("2023", text(view, R.id.year_text));
        // For a file track, the artist and year come from its tags and the stream text is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        recreateWhileReadingTheAssetsTags(0);
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() throws Exception {
        Intent set = setNotificationSound();
        // 2 is RingtoneManager.TYPE_NOTIFICATION. The default of 0 makes a missing extra fail the
        // assert.
        assertEquals(2, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Low Chime", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    @Test
    public void cacheEntriesDownloadAndDelete() throws Exception {
        // Row 3 offers no group 12 entry. After row 2's download, the file at
        // cache().getPath(tune) exists and row 2 offers group 19, which must delete that file.
        assertFalse(groups(contextMenu(3)).contains(12));
        select(2, 12);
        awaitDownload(tune);
        assertTrue(new File(cache().getPath(tune)).isFile());
        assertTrue(groups(contextMenu(2)).contains(19));
        select(2, 19);
        assertFalse(new File(cache().getPath(tune)).isFile());
    }
}
