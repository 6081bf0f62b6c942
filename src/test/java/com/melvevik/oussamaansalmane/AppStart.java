package com.melvevik.oussamaansalmane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stub.ShoutcastServer;

/**
 * Starts the app in Robolectric, its host here: the launcher named by the manifest's MAIN/LAUNCHER
 * entry, or with -Dscreen=NAME the screen that the launcher's row for NAME opens. A PNG of the
 * screen is written to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity shown = startLauncher();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The host binds and runs the screen's services; the stand-in server serves its remote tracks.
            ShoutcastServer server = ShoutcastServer.fromSettings().start();
            Host host = new Host(null);
            shown = open(shown, screen).get();
            host.runServices();
            server.stop();
        }
        writePng(shown, new File("target/screen.png"));
        System.out.println("Showing " + shown.getClass().getSimpleName() + ": target/screen.png");
    }

    static Activity startLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Taps the launcher's row whose class name ends with the given name and starts what it opens. */
    static ActivityController<? extends Activity> open(Activity launcher, String name) throws Exception {
        String[] classes = launcher.getResources().getStringArray(R.array.dashboard_classes);
        int row = -1;
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + name)) {
                row = i;
            }
        }
        if (row < 0) {
            throw new IllegalArgumentException(name + " is not one of " + Arrays.toString(classes));
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        list.performItemClick(null, row, row);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> cls =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup();
    }

    static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
