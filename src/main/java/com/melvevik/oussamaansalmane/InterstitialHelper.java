package com.melvevik.oussamaansalmane;

import android.app.Activity;

import stubs.ads.AdNetwork;

/**
 * The interstitial gate over the ad network: asks for an ad once an activity is attached, shows it
 * when one has loaded, and reports the outcome to InterstitialHelperBase, which runs the pending
 * action when the ad is done, failed or absent.
 */
class InterstitialHelper extends InterstitialHelperBase implements AdNetwork.AdListener {
    private int state = InterstitialState.IDLE;
    private boolean loaded;

    /** Asks for the next ad unless one is loaded, loading or on screen. */
    void load() {
        if (context != null && !loaded && state != InterstitialState.LOADING && state != InterstitialState.SHOWING) {
            request();
        }
    }

    private void request() {
        state = InterstitialState.LOADING;
        AdNetwork.loadInterstitial(context, this);
    }

    @Override
    protected void onActivityAttached(Activity activity) {
        context = activity.getApplicationContext();
        registerReceiver(context);
        load();
    }

    @Override
    protected boolean isReady(Activity activity) {
        return enabled && loaded && !activity.isFinishing();
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean hasAd() {
        return loaded;
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (!isReady(activity) || !AdNetwork.showInterstitial(activity, this)) {
            return false;
        }
        loaded = false;
        state = InterstitialState.SHOWING;
        return true;
    }

    @Override
    public void onAdLoaded() {
        loaded = true;
        state = InterstitialState.IDLE;
        AdHelper.notifyStateChanged();
    }

    @Override
    public void onAdFailed() {
        state = InterstitialState.FAILED;
        onAdError();
    }

    @Override
    public void onAdClosed() {
        // The next ad is asked for at once; in LOADING the pending action runs.
        request();
        onAdDismissed();
    }
}
