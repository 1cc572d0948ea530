/*
 * Wraps one FirebaseAnalytics instance behind a singleton that is created lazily under
 * synchronization.
 */
package com.lordavia.audiofitplus.acts.checking;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Usage statistics: events and user properties sent to Firebase Analytics.
 */
public class FBTracking {
    private static FBTracking instance;
    private final FirebaseAnalytics analytics;

    private FBTracking(Context context) {
        // Only the application context is used, so the singleton holds no activity.
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public static synchronized FBTracking getInstance(Context context) {
        if (instance == null) instance = new FBTracking(context);
        return instance;
    }

    public void setUserProperty(String name, String value) {
        analytics.setUserProperty(name, value);
    }

    public void logEvent(String name) {
        // Events are sent without parameters.
        analytics.logEvent(name, null);
    }
}
