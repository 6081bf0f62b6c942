/*
 * Tests the Audio94233 screen by driving it through ScreenCase's helpers and asserting on its
 * rows, playback, toasts, shares, dialogs and cache. describeMedia registers two remote files with
 * their lengths in milliseconds. The tests tap rows and buttons, pick context-menu and options
 * items, and then read the player's state through audio(). They also read the saved preferences,
 * the latest toast or dialog, and the files in the cache.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Audio94233 opened from the launcher, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class Audio94233Test extends ScreenCase {
    /**
     * URI that media() returned for melody.ogg; the share text, the tag-reading failure and the
     * cache path are all checked against it.
     */
    private String melody;

    public Audio94233Test() {
        super("Audio94233");
    }

    @Override
    void describeMedia() {
        // 75000 ms is the length that shows as "1:15" once Melody plays; 3600000 ms gives Station
        // one hour.
        melody = media("Audio94233/melody.ogg", 75000);
        media("Audio94233/station.ogg", 3600000);
    }

    @Test
    public void listsTheExpandedTracksAndATapPlaysOne() throws Exception {
        // The adapter holds four items although only two files are described here, and the item at
        // index 3 is titled Hum.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Hum", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).title);
        assertEquals(PlaylistStatus.SAVED, Audio94233_PlaylistManager.readStatus(app));
        click(row(1));
        assertEquals("Melody", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
        // The playing row is marked through its activated state.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPauseSeekAndStep() throws Exception {
        click(row(1));
        assertEquals("1:15", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek listener directly with fromUser true, as a drag would; 30000 ms then
        // shows as "0:30" after idle().
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(audio().isPaused());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("Station", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Melody", audio().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        // From here every data source reports a 60000 ms length, whatever track the shuffle picks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The rows keep their order and a tap plays the row's own track; next then plays each
        // other track once, and past the last one stops, repeat being off.
        assertEquals("Hum", text(row(3), R.id.row_title));
        click(row(1));
        assertEquals("Melody", audio().getCurrentItem().title);
        Set<String> played = new HashSet<>(Arrays.asList("Melody"));
        // Four distinct titles after three presses of next, on top of Melody, mean each of the
        // four tracks played once.
        for (int i = 0; i < 3; i++) {
            click(R.id.next);
            played.add(audio().getCurrentItem().title);
        }
        assertEquals(4, played.size());
        String last = audio().getCurrentItem().title;
        // With repeat off, next on the last shuffled track leaves the current item unchanged.
        click(R.id.next);
        assertEquals(last, audio().getCurrentItem().title);
        // Each time shuffle is turned on the order is new: sooner or later Station does not follow Melody.
        boolean shuffled = false;
        // Capped at 20 tries so the loop cannot run forever. Toggling shuffle off and on draws a
        // new order, and one try is enough once Station no longer follows Melody.
        for (int i = 0; i < 20 && !shuffled; i++) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            click(row(1));
            click(R.id.next);
            shuffled = !"Station".equals(audio().getCurrentItem().title);
        }
        assertTrue(shuffled);

        // One press on the repeat indicator gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        repeatAllShuffleOffFromTheMenu();
        // The repeat mode is kept under REPEAT_MODE in the preferences file named after
        // AudioActivity, as the enum's name.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // Shuffle off: the list's order again.
        click(row(0));
        // In list order, next after row 0 gives row 1, Melody.
        click(R.id.next);
        assertEquals("Melody", audio().getCurrentItem().title);
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        // The options-menu share names no track; sharing from row 1 through item 4 adds the
        // track's title and its URI.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Oussama Ansalmane", shared());
        select(1, 4);
        assertEquals("Listening to Melody " + melody, shared());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        // Row 4 is still activated after the refresh, so the track that was playing keeps its
        // mark.
        playThenGrowTheRemoteList(3, "Audio94233/extra.m3u");
        refreshWithTheSpinner();
        assertTrue(row(4).isActivated());
    }

    @Test
    public void trackInfoShowsStreamStatisticsOrSaysItHasNone() throws Exception {
        // Item 6 on row 2, Station, opens a dialog whose text starts with the stream being online.
        select(2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
        info.dismiss();
        // The remote file's tags cannot be read: the progress dialog goes, with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(melody, new HashMap<String, String>()), new IllegalArgumentException());
        select(1, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        recreateWhileReadingTheAssetsTags(0);
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() throws Exception {
        setNotificationSound();
    }

    @Test
    public void cacheEntriesDownloadAndDelete() throws Exception {
        // These are the exact group ids of row 1's context menu, in this order. Row 2's menu lacks
        // 11.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 18), groups(contextMenu(1)));
        assertFalse(groups(contextMenu(2)).contains(11));
        select(1, 12);
        awaitDownload(melody);
        assertTrue(new File(cache().getPath(melody)).isFile());
        // After the download, row 1's menu offers 15 and 19, and picking 19 removes the file from
        // the cache path.
        assertTrue(groups(contextMenu(1)).containsAll(Arrays.asList(15, 19)));
        select(1, 19);
        assertFalse(new File(cache().getPath(melody)).isFile());
    }
}
