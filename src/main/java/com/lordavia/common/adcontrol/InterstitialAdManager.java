/*
 * An eager singleton whose one method gates the interstitial on MyApp.shouldShowAd. When that
 * returns false, nothing is loaded or shown; otherwise the activity goes to AdsUtil under the
 * fixed placement name.
 */
package com.lordavia.common.adcontrol;

import android.app.Activity;

import com.lordavia.audiofitplus.acts.AdsUtil;
import com.lordavia.common.MyApp;

/**
 * Shows the "open_app" interstitial through AdsUtil when this build and the user's purchases allow
 * ads.
 */
public class InterstitialAdManager {
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public void showAdIfAllowed(Activity activity) {
        if (MyApp.shouldShowAd()) {
            AdsUtil.loadAndRunads(activity, "open_app");
        }
    }
}
