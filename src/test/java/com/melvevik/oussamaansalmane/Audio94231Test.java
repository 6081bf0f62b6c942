package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stub.ShoutcastServer;

/** The Audio94231 screen opened from the launcher, its services run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio94231Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<Intent> otherServices = new ArrayList<>();
    private ShoutcastServer server;
    private ServiceController<AudioService> audio;
    private Audio94231 screen;

    @Before
    public void openFromLauncher() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new ShoutcastServer(new File("stubs/content"), 0).start();
        System.setProperty(Playlist.SERVER_PROPERTY, server.address() + "/");
        // The host's part: the system hands the screen the services it binds.
        audio = Robolectric.buildService(AudioService.class).create();
        bindable(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class), audio.get());
        bindable(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        screen = (Audio94231) AppStart.open(AppStart.startLauncher(), "Audio94231");
        runServices();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    private void bindable(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the services the screen started, and what they start in turn, until none is left. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = classOf(intent);
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the lookups started so far finish and hand their results to the main thread. */
    private void finishTasks() throws Exception {
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks its context-menu entry of the group; false when not offered. */
    private boolean pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** The user's answer on the write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String uri(String name) {
        return server.address() + "/Audio94231/" + name;
    }

    @Test
    public void managerExpandsTheListSavesItAndTheScreenShowsIt() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.append(adapter.getItem(i).title).append('|');
        }
        assertEquals("Beep|Bells|Station|Chimes from the list|Station from the list|", titles.toString());
        assertEquals(PlaylistStatus.SAVED, Audio94231_PlaylistManager.readStatus(screen));
        assertTrue(app.getFileStreamPath("Audio94231_playlist.json").exists());
    }

    @Test
    public void tappedRowPlaysAndPauseStopsIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri("bells.ogg")), new ShadowMediaPlayer.MediaInfo(5000, 0));
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Bells", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsStoreTheModes() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        SharedPreferences modes = app.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
    }

    @Test
    public void sharedTrackNamesItsAddress() {
        assertTrue(pick(1, 4));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Bells " + uri("bells.ogg"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.example.audioplayer.Audio94231.PlaylistManager.action.EXPAND", expand.getAction());
        runServices();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio94231_PlaylistManager.readStatus(screen));
    }

    @Test
    public void trackInfoShowsTheStreamStatistics() throws Exception {
        assertTrue(pick(2, 6));
        finishTasks();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Stream is online"));
        assertTrue(shown, shown.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void notificationSoundGoesThroughWriteSettingsToTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(pick(0, 2));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cacheEntriesFollowTheTrack() {
        assertFalse(pick(0, 12));
        assertTrue(pick(1, 12));
        runServices();
        Intent download = otherServices.get(otherServices.size() - 1);
        assertEquals(FileDownloader.class, classOf(download));
        assertEquals(uri("bells.ogg"), download.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
    }
}
