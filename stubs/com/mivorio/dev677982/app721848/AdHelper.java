package com.mivorio.dev677982.app721848;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ads: it shows no ad. The screens and InterstitialHelperBase call these
 * members; there is no ad network to load from, so each does nothing.
 */
public class AdHelper {

    public static void resume() {
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
    }

    public static void releaseInterstitial() {
    }
}
