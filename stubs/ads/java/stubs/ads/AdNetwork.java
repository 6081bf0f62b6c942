package stubs.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for an ad network's SDK, which is not rebuilt here. It takes the app's requests for
 * banner and interstitial ads and never has an ad to show: every request ends in onAdFailed.
 */
public final class AdNetwork {
    /** What a request hears back. */
    public interface AdListener {
        void onAdLoaded();

        void onAdFailed();

        void onAdClosed();
    }

    private AdNetwork() {
    }

    /** Asks for a banner to fill the slot; there is none. */
    public static void loadBanner(ViewGroup slot, AdListener listener) {
        listener.onAdFailed();
    }

    /** Asks for an interstitial; there is none. */
    public static void loadInterstitial(Context context, AdListener listener) {
        listener.onAdFailed();
    }

    /** Shows the loaded interstitial over the activity; none is ever loaded, so nothing shows. */
    public static boolean showInterstitial(Activity activity, AdListener listener) {
        return false;
    }
}
