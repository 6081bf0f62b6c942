package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsOnTheLauncherListingAbout() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        Activity launcher = AppStart.startLauncher();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // AppStart.open finds a row by the class name it opens, so this label check is the only
        // test of the text the row shows.
        assertEquals("About", list.getAdapter().getItem(0));
    }

    @Test
    public void aboutShowsItsTextsAndUpClosesIt() throws Exception {
        Activity about = AppStart.open(AppStart.startLauncher(), "AndromoAboutActivity").get();
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));

        // The home id is what the up button delivers, and isFinishing shows that the screen is
        // closing.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * is missing.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
