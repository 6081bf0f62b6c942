package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.ShoutcastServer;

/**
 * What the tests of the four audio screens share: the screen opened from the launcher's row, the
 * host's part done by Host, the stand-in server serving the screen's tracks, and the user's steps.
 */
abstract class ScreenCase {
    final Application app = RuntimeEnvironment.getApplication();
    final ExecutorService background = Executors.newSingleThreadExecutor();
    private final String name;
    ShoutcastServer server;
    String base;
    Host host;
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenCase(String name) {
        this.name = name;
    }

    @Before
    public void openScreen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new ShoutcastServer(new File("stubs/content"), 0).start();
        base = server.address() + "/";
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        describeMedia();
        host = new Host(background);
        controller = AppStart.open(AppStart.startLauncher(), name);
        screen = controller.get();
        runServices();
    }

    @After
    public void tearDown() {
        server.stop();
        background.shutdownNow();
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    /** The host's part for the tracks the screen plays: what decoding them would tell. */
    void describeMedia() {
    }

    /** Describes the server's file as lasting the given time and returns its address. */
    String media(String path, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return base + path;
    }

    void runServices() throws Exception {
        host.runServices();
    }

    void idle() throws Exception {
        host.idle();
    }

    AudioService audio() {
        return (AudioService) host.services.get(AudioService.class.getName()).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) host.services.get(AudioCacheService.class.getName()).get();
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    void click(View view) throws Exception {
        view.performClick();
        runServices();
    }

    void click(int id) throws Exception {
        click(screen.findViewById(id));
    }

    /** The row's long-press menu, as the window builds it. */
    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's long-press entry of the group, which must be offered; true when the screen handled it. */
    boolean select(int position, int group) throws Exception {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                boolean handled = screen.onContextItemSelected(menu.getItem(i));
                runServices();
                return handled;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(menu));
    }

    Menu optionsMenu() throws Exception {
        screen.invalidateOptionsMenu();
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks repeat all, then shuffle off, from the options menu, which then shows both checked. */
    void repeatAllShuffleOffFromTheMenu() throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The host's part: what the user allows on the system's write-settings screen. */
    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Waits until the cache service holds the downloaded file of the address. */
    void awaitDownload(String uri) throws Exception {
        for (int i = 0; i < 100 && !cache().getItem(uri).downloaded; i++) {
            Thread.sleep(50);
            runServices();
        }
    }

    /**
     * Sets the first row as the notification sound, allowing write settings, then storage, when
     * asked; returns the intent the screen starts SetRingtoneService with.
     */
    Intent setNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        while (shadowOf(screen).getNextStartedActivityForResult() != null) { }
        select(0, 2);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", 0));
        return set;
    }

    /** Refreshes from the menu: the item spins until the list is expanded again. */
    void refreshWithTheSpinner() throws Exception {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
    }

    /**
     * Plays the row, then has the server, at the same address, list one more track in front of
     * the others in the screen's remote list.
     */
    void playThenGrowTheRemoteList(int position, String list) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(row(position));
        File content = Files.createTempDirectory("content").toFile();
        File grown = new File(content, list);
        grown.getParentFile().mkdirs();
        List<String> lines = Files.readAllLines(new File("stubs/content", list).toPath());
        lines.add(1, "added.ogg");
        Files.write(grown.toPath(), lines);
        server.stop();
        server = new ShoutcastServer(content, URI.create(base).getPort()).start();
    }

    /**
     * Recreated while an asset's tags are read, before its list is there again, the screen shows
     * the lookup's progress dialog that a device restores (the host's part, which Robolectric skips).
     */
    void recreateWhileReadingTheAssetsTags(int position) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        select(position, 6);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        runServices();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
