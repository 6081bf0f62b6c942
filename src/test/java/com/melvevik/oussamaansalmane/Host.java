package com.melvevik.oussamaansalmane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The host's part for the audio screens under Robolectric, which binds no service and runs no
 * started one by itself: it binds the screens' services and runs the intents the app starts on
 * their services, as the system would.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private final ExecutorService background;

    /** background runs the app's AsyncTasks, so that idle() can wait for them; null when they run elsewhere. */
    Host(ExecutorService background) {
        this.background = background;
        bind(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bind(Intent intent, Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        services.put(cls.getName(), controller);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), controller.get().onBind(intent));
    }

    /** Runs the intents the app started on their services until none is left. */
    void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (isBind(intent)) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService's worker thread, run here in turn.
                IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                continue;
            }
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(cls).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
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

    /** Lets the queued tasks end and their results reach the main thread. */
    void idle() throws Exception {
        if (background != null) {
            background.submit(() -> { }).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
