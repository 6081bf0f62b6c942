/*
 * Tests the interstitial gate and the ad slot of a player screen. The first test opens About from
 * the launcher, sends a paused-state broadcast that carries an item, and checks that
 * InterstitialHelperBase's static awaitingItem flag is cleared and that currentItem takes the
 * item's uri. The second test opens Audio94230 and checks that its ad layout has no children and
 * is hidden. InterstitialHelperBase keeps static state across tests, so each test first
 * unregisters its receiver for this application.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The application that receives the broadcast, and the one whose receiver is removed before
     * each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierApps() {
        // The gate's receiver is static; an earlier test's application may hold it.
        InterstitialHelperBase.unregisterReceiver(app);
    }

    @Test
    public void launcherOpensAScreenThroughTheGateWhichHearsThePlayerPause() throws Exception {
        // About has no ad slot: only the gate the launcher passes through watches the player.
        Activity screen = AppStart.open(AppStart.startLauncher(), "AndromoAboutActivity").get();
        assertTrue(screen instanceof AndromoAboutActivity);

        // Setting the flag to true first means the later assertFalse can only pass if the receiver
        // ran and cleared it.
        InterstitialHelperBase.awaitingItem = true;
        AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "", AudioItem.Media.FILE);
        // The action and both extras must match what the gate listens for, and the state goes in
        // as the enum's name, "Paused".
        Intent paused = new Intent("com.example.audioplayer.broadcast.STATE_CHANGED");
        paused.putExtra("com.example.audioplayer.extra.STATE", AudioService.PlaybackState.Paused.name());
        paused.putExtra("com.example.audioplayer.extra.CURRENT_ITEM", item);
        app.sendBroadcast(paused);
        // The broadcast is delivered through the main looper, so it must be idled before the
        // asserts or they would still see the flag as true.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(InterstitialHelperBase.awaitingItem);
        assertEquals(item.uri, InterstitialHelperBase.currentItem.uri);
    }

    @Test
    public void audioScreenAdSlotStaysEmpty() throws Exception {
        // The host's part: the screen's services answer its binds.
        new Host(null);
        Activity screen = AppStart.open(AppStart.startLauncher(), "Audio94230").get();

        // An empty slot must also be GONE, so it takes no space on the screen.
        LinearLayout slot = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
    }
}
