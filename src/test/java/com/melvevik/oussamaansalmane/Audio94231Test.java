/*
 * Drives the Audio94231 screen from its opened state through its playlist, playback buttons,
 * repeat and shuffle modes, sharing, refresh, track info, notification sound and cache download.
 * The tests check the adapter, the views, the stored preferences, the started intents and
 * audio()'s state. After each action that starts a service, runServices lets that service's work
 * and broadcasts land before the asserts. Rows are addressed by index in the order the adapter
 * lists them: Beep, Bells, Station, then the two list entries.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The Audio94231 screen opened from the launcher, its services run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio94231Test extends ScreenCase {
    public Audio94231Test() {
        super("Audio94231");
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * With a server address A, uri("bells.ogg") gives A + "/Audio94231/bells.ogg", the form that
     * the share text and the download source are compared against.
     */
    private String uri(String name) {
        return server.address() + "/Audio94231/" + name;
    }

    @Test
    public void managerExpandsTheListSavesItAndTheScreenShowsIt() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        StringBuilder titles = new StringBuilder();
        // Each title is followed by '|', so the five expected titles give a string that ends with
        // a bar.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.append(adapter.getItem(i).title).append('|');
        }
        assertEquals("Beep|Bells|Station|Chimes from the list|Station from the list|", titles.toString());
        // Besides the SAVED status, the file Audio94231_playlist.json must exist in the app's
        // private files folder.
        assertEquals(PlaylistStatus.SAVED, Audio94231_PlaylistManager.readStatus(screen));
        assertTrue(app.getFileStreamPath("Audio94231_playlist.json").exists());
    }

    @Test
    public void tappedRowPlaysAndPauseStopsIt() throws Exception {
        media("Audio94231/bells.ogg", 5000);
        // Row 1 is Bells, as the title order checked in the first test shows.
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Bells", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // After the pause, the play and pause buttons swap: play becomes VISIBLE and pause becomes
        // GONE.
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsStoreTheModes() throws Exception {
        // One click on each control is enough to reach ONE_TRACK and SHUFFLE. Both modes are
        // stored under REPEAT_MODE and PLAYLIST_MODE in the com.example.audioplayer.AudioActivity
        // preferences, and audio() must report the same repeat mode.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        SharedPreferences modes = app.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
    }

    @Test
    public void sharedTrackNamesItsAddress() throws Exception {
        assertTrue(select(1, 4));
        // For a remote track, the shared text is "Listening to ", then the title, a space and the
        // track's address.
        assertEquals("Listening to Bells " + uri("bells.ogg"), shared());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // The list grows from five to six rows. Afterwards row 4, not row 3 where playback was
        // started, must be the activated row.
        playThenGrowTheRemoteList(3, "Audio94231/more.m3u");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the intent queued, so runServices still handles the EXPAND request.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.example.audioplayer.Audio94231.PlaylistManager.action.EXPAND", expand.getAction());
        runServices();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio94231_PlaylistManager.readStatus(screen));
        assertTrue(row(4).isActivated());
    }

    @Test
    public void trackInfoShowsTheStreamStatistics() throws Exception {
        assertTrue(select(2, 6));
        // The statistics arrive after the dialog opens, so the main looper is idled before the
        // text is read.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Stream is online"));
        assertTrue(shown, shown.contains("Bitrate: 14 kbps"));
    }

    @Test
    public void notificationSoundGoesThroughWriteSettingsToTheService() throws Exception {
        // Storage is marked mounted because the ringtone service copies the file into a shared
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings refused, the dialog's positive button must lead to the system's
        // write-settings page for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(select(0, 2));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's activity start be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Once settings are allowed and storage permission is granted, the result is returned for
        // the same intent. Passing the same intent keeps the request code that the screen started
        // with.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runServices();
        // The shadow's default notification uri is set only if the service got the whole way to
        // setActualDefaultRingtoneUri.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cacheEntriesFollowTheTrack() throws Exception {
        // Row 0 offers no group 12 entry, while row 1 does, and selecting it there must start a
        // download.
        assertFalse(groups(contextMenu(0)).contains(12));
        assertTrue(select(1, 12));
        awaitDownload(uri("bells.ogg"));
        // host.services is keyed by the service's class name, and the download's FROM_URI extra
        // must be the Bells address.
        Intent download = host.services.get(FileDownloader.class.getName()).getIntent();
        assertEquals(uri("bells.ogg"), download.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
    }
}
