package com.melvevik.oussamaansalmane;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import stubs.ads.AdNetwork;

/**
 * The app's ads: a banner in each screen's ad slot and the interstitial gate, both over the ad
 * network (here the stand-in of stubs/ads, which never has an ad). A slot with no banner takes no
 * room.
 */
public class AdHelper {
    private static InterstitialHelper interstitial;
    private static WeakReference<LinearLayout> slot;
    private static boolean bannerLoaded;

    private static final AdNetwork.AdListener BANNER_LISTENER = new AdNetwork.AdListener() {
        @Override
        public void onAdLoaded() {
            bannerLoaded = true;
            notifyStateChanged();
        }

        @Override
        public void onAdFailed() {
            bannerLoaded = false;
            notifyStateChanged();
        }

        @Override
        public void onAdClosed() {
            onAdFailed();
        }
    };

    public static void initialize() {
        interstitial = new InterstitialHelper();
    }

    /** Hands the screen's ad slot to the network and attaches the screen to the interstitial gate. */
    public static void attach(Activity activity, LinearLayout contentAdLayout) {
        slot = new WeakReference<>(contentAdLayout);
        bannerLoaded = false;
        notifyStateChanged();
        if (contentAdLayout != null) {
            AdNetwork.loadBanner(contentAdLayout, BANNER_LISTENER);
        }
        interstitial.onActivityAttached(activity);
    }

    /** Asks again for the banner of the attached slot and for an interstitial. */
    public static void resume() {
        LinearLayout layout = slot != null ? slot.get() : null;
        if (layout != null) {
            AdNetwork.loadBanner(layout, BANNER_LISTENER);
        }
        interstitial.load();
    }

    /** Runs the pending action through the interstitial gate: after the ad, or at once when none shows. */
    public static boolean showInterstitial(Activity activity, Runnable pendingAction) {
        interstitial.onActivityAttached(activity);
        return interstitial.show(activity, pendingAction);
    }

    /** Shows the banner slot only while it has a banner and no interstitial is on screen. */
    static void notifyStateChanged() {
        LinearLayout layout = slot != null ? slot.get() : null;
        if (layout != null) {
            boolean shown = bannerLoaded && interstitial.getState() != InterstitialState.SHOWING;
            layout.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
