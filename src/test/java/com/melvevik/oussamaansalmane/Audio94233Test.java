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
import android.app.Service;
import android.content.ComponentName;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.ShoutcastServer;

/**
 * Audio94233 opened from the launcher, one test a job. The host's part is done here: the services
 * are bound and run the intents the app starts, and the media the player opens is described.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio94233Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private ShoutcastServer server;
    private String melody;
    private Activity screen;

    @Before
    public void openScreen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new ShoutcastServer(new File("stubs/content"), 0).start();
        String base = server.address() + "/";
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        melody = base + "Audio94233/melody.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(melody), new ShadowMediaPlayer.MediaInfo(75000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audio94233/station.ogg"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        bind(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        screen = AppStart.open(AppStart.startLauncher(), "Audio94233");
        runServices();
    }

    @After
    public void tearDown() {
        server.stop();
        background.shutdownNow();
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    private void bind(Intent intent, Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        services.put(cls.getName(), controller);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), controller.get().onBind(intent));
    }

    /** Runs the intents the app started on their services, as the system would, until none is left. */
    private void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            boolean bind = false;
            for (Intent b : binds) {
                bind |= b.filterEquals(intent);
            }
            if (bind) {
                continue;
            }
            if (name.equals(Audio94233_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio94233_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                continue;
            }
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    private void idle() throws Exception {
        background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioService audio() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View view) throws Exception {
        view.performClick();
        runServices();
    }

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
        screen.onContextItemSelected(menu.getItem(groups(menu).indexOf(group)));
        runServices();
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

    @Test
    public void listsTheExpandedTracksAndATapPlaysOne() throws Exception {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Hum", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).title);
        assertEquals(PlaylistStatus.SAVED, Audio94233_PlaylistManager.readStatus(app));
        click(row(1));
        assertEquals("Melody", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPauseSeekAndStep() throws Exception {
        click(row(1));
        assertEquals("1:15", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals("0:30", text(R.id.time_current));
        click(screen.findViewById(R.id.pause));
        assertTrue(audio().isPaused());
        click(screen.findViewById(R.id.play));
        assertTrue(audio().isPlaying());
        click(screen.findViewById(R.id.next));
        assertEquals("Station", audio().getCurrentItem().title);
        click(screen.findViewById(R.id.prev));
        assertEquals("Melody", audio().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.example.audioplayer.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Oussama Ansalmane", shared());
        select(1, 4);
        assertEquals("Listening to Melody " + melody, shared());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
    }

    @Test
    public void trackInfoShowsStreamStatisticsOrSaysItHasNone() throws Exception {
        select(2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
        info.dismiss();
        // The remote file's tags cannot be read: the progress dialog goes, with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(melody, new HashMap<String, String>()), new IllegalArgumentException());
        select(1, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 2);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void cacheEntriesDownloadAndDelete() throws Exception {
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 18), groups(contextMenu(1)));
        assertFalse(groups(contextMenu(2)).contains(11));
        select(1, 12);
        for (int i = 0; i < 100 && !cache().getItem(melody).downloaded; i++) {
            Thread.sleep(50);
            runServices();
        }
        assertTrue(new File(cache().getPath(melody)).isFile());
        assertTrue(groups(contextMenu(1)).containsAll(Arrays.asList(15, 19)));
        select(1, 19);
        assertFalse(new File(cache().getPath(melody)).isFile());
    }
}
