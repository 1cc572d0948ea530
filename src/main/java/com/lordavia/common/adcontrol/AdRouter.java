/*
 * A process-wide singleton created eagerly; callers reach it only through getInstance and pass one
 * of the slot constants as the key. Its lookup reads neither argument, so every caller must cope
 * with a null view.
 */
package com.lordavia.common.adcontrol;

import android.view.View;

import com.lordavia.core.service.AdListener;

/**
 * Hands out the app's ad views by slot. The ad service behind it has nothing to offer, so no view
 * is ever returned and the callback is never called.
 */
public class AdRouter {
    /** Native ad slot of the settings screen. */
    public static final String facebookNativeAd = "facebook_native";
    /** Ad slot of the rows the list adapters mix in. */
    public static final String facebookPageAd = "facebook_page";

    private static final AdRouter instance = new AdRouter();

    public static AdRouter getInstance() {
        return instance;
    }

    /**
     * Returns a ready ad view for the slot, or null; a view loaded later would be handed to
     * callback.onAdLoaded.
     */
    public View getNativeAdView(String slot, AdListener.AdCallback callback) {
        // Neither the slot nor the callback is read.
        return null;
    }
}
