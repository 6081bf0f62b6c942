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
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.ShoutcastServer;

/**
 * Audio94232 opened from the launcher, one test a job. The host's part is done here: the services
 * are bound and run the intents the screen starts, and the media the player opens is described.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio94232Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<Intent> binds = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    private ShoutcastServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private String tune;
    private String radio;
    private Activity screen;

    @Before
    public void openFromLauncher() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new ShoutcastServer(new File("stubs/content"), 0).start();
        String base = server.address() + "/";
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        tune = base + "Audio94232/evening_tune.ogg";
        radio = base + "Audio94232/night_radio.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tune), new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio), new ShadowMediaPlayer.MediaInfo(600000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class), audio.get());
        bindable(new Intent(app, AudioCacheService.class), cache.get());
        screen = AppStart.open(AppStart.startLauncher(), "Audio94232");
        runServices();
    }

    @After
    public void tearDown() {
        server.stop();
        background.shutdownNow();
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    private void bindable(Intent intent, Service service) {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the intents the app started on their services, as the system would, until none is left. */
    private void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (binds.get(0).filterEquals(intent) || binds.get(1).filterEquals(intent)) {
                continue; // Robolectric lists a bind among the started services
            } else if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                if (!started.containsKey(type)) {
                    started.put(type, Robolectric.buildService(type.asSubclass(Service.class)).create());
                }
                started.get(type).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Lets the queued tasks end and their results reach the main thread. */
    private void idle() throws Exception {
        background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** The row's long-press menu, as the window builds it. */
    private ContextMenu menu(int position) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        ContextMenu menu = menu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void select(int position, int group) throws Exception {
        screen.onContextItemSelected(menu(position).getItem(groups(position).indexOf(group)));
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
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Night Tone", text(row(4), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio94232_PlaylistManager.readStatus(app));
        row(2).performClick();
        runServices();
        assertEquals("Evening Tune", audio.get().getCurrentItem().title);
        assertTrue(audio.get().isPlaying());
        assertTrue(row(2).isActivated());
    }

    @Test
    public void controlsPlayPauseStepAndBlinkOnlyWhilePaused() throws Exception {
        row(2).performClick();
        runServices();
        assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        View elapsed = screen.findViewById(R.id.time_current);
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != elapsed.getVisibility());

        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.next);
        assertEquals("Night Radio", audio.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening Tune", audio.get().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        row(2).performClick();
        runServices();
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Evening Tune " + tune, shared());
        select(0, 4);
        assertEquals("Listening to Low Chime", shared());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio94232_PlaylistManager.readStatus(app));
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndFileTags() throws Exception {
        select(3, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Stream is online"));

        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        info.dismiss();
        select(2, 6);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Test Tones", text(view, R.id.artist_text));
        assertEquals("2023", text(view, R.id.year_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        while (shadowOf(screen).getNextStartedActivityForResult() != null) { }
        select(0, 2);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Low Chime", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    @Test
    public void cacheEntriesDownloadAndDelete() throws Exception {
        assertFalse(groups(3).contains(12));
        select(2, 12);
        for (int i = 0; i < 100 && !cache.get().getItem(tune).downloaded; i++) {
            Thread.sleep(50);
            runServices();
        }
        assertTrue(new File(cache.get().getPath(tune)).isFile());
        assertTrue(groups(2).contains(19));
        select(2, 19);
        assertFalse(new File(cache.get().getPath(tune)).isFile());
    }
}
