/*
 * An eager singleton. getAdService ignores its context and always returns null, so every caller
 * has to handle a null service.
 */
package com.lordavia.common.adfactory;

import android.content.Context;

/**
 * Gives the app's ad service. No ad network is part of this build (the ad SDK in stubs/ has
 * nothing to offer), so there is no service to give.
 */
public class AdServiceFactory {
    private static final AdServiceFactory INSTANCE = new AdServiceFactory();

    public static AdServiceFactory getInstance() {
        return INSTANCE;
    }

    public Object getAdService(Context context) {
        return null;
    }
}
