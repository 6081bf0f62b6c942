package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.ShoutcastServer;

/**
 * Audio94230 opened from the launcher, one test a job. The host's part is done here: the services
 * are bound and run the intents the app starts, and the media the player opens is described.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String PREFS = "com.example.audioplayer.AudioActivity";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Host host;
    private ShoutcastServer server;
    private String chime;
    private ActivityController<Audio94230> controller;
    private Activity screen;

    @Before
    public void openScreen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new ShoutcastServer(new File("stubs/content"), 0).start();
        String base = server.address() + "/";
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        chime = base + "Audio94230/chime.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime), new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audio94230/radio.ogg"), new ShadowMediaPlayer.MediaInfo(-1, 0));
        host = new Host(background);
        // The launcher's row for the screen, tapped.
        Activity launcher = AppStart.startLauncher();
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.dashboard_classes)).indexOf(Audio94230.class.getName());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        controller = Robolectric.buildActivity(Audio94230.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    @After
    public void tearDown() {
        server.stop();
        background.shutdownNow();
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    private void runServices() throws Exception {
        host.runServices();
    }

    private void idle() throws Exception {
        host.idle();
    }

    private AudioService audio() {
        return (AudioService) host.services.get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.services.get(AudioCacheService.class.getName()).get();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** The row's long-press menu, as the window builds it. */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void select(int position, int group) throws Exception {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                runServices();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(menu));
    }

    private Menu optionsMenu() throws Exception {
        screen.invalidateOptionsMenu();
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The host's part: what the user allows on the system's write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listsTheExpandedTracksAndATapPlaysOne() throws Exception {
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audio().getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != elapsed.getVisibility());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.next);
        assertEquals("Live radio", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", audio().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Oussama Ansalmane", shared());
        select(1, 4);
        assertEquals("Listening to Chime " + chime, shared());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio94230_PlaylistManager.getStatus(app));
    }

    @Test
    public void trackInfoShowsTheSectionsThatHaveText() throws Exception {
        select(2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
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
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(0, 2);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void cacheEntriesDownloadDeleteAndTheCheckKeepsStates() throws Exception {
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 18), groups(contextMenu(1)));
        assertFalse(groups(contextMenu(2)).contains(11));
        select(1, 12);
        for (int i = 0; i < 100 && !cache().getItem(chime).downloaded; i++) {
            Thread.sleep(50);
            runServices();
        }
        assertTrue(new File(cache().getPath(chime)).isFile());
        assertTrue(groups(contextMenu(1)).containsAll(Arrays.asList(15, 19)));

        // Back on the screen, the check marks the playing track's entry; it plays the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getPath(chime)), new ShadowMediaPlayer.MediaInfo(61000, 0));
        row(1).performClick();
        runServices();
        controller.pause().stop().restart().start().resume();
        runServices();
        assertEquals(CacheItem.CacheState.PLAYING, cache().getItem(chime).state);

        select(1, 19);
        assertFalse(new File(cache().getPath(chime)).isFile());
    }
}
