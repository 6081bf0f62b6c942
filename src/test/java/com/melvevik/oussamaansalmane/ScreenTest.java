package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.ShoutcastServer;

/** Audio94230 opened from the launcher, with the host's part done here: services bound and run, media described. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private ShoutcastServer server;
    private String base;
    private Activity screen;

    @Before
    public void openScreen() throws Exception {
        server = new ShoutcastServer(new File("stubs/content"), 0).start();
        base = server.address() + "/";
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "Audio94230/chime.ogg"), new ShadowMediaPlayer.MediaInfo(61000, 0));
        bind(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        screen = AppStart.open(AppStart.startLauncher(), "Audio94230");
        runServices();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    private void bind(Intent intent, Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        services.put(cls.getName(), controller);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), controller.get().onBind(intent));
    }

    /** Runs the intents the app started on their services, as the system would, until none is left. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (isBind(intent)) {
                continue;
            }
            if (name.equals(Audio94230_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio94230_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (services.containsKey(name)) {
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric lists a bind among the started services; a bind starts no command. */
    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackList() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
