/*
 * Static getters and setters over one private preferences file, each reading or writing a single
 * key. Per-event flags and per-property values share the file by prefixing the caller's name, so
 * an event "open" is stored under log_event_open. Writes use apply, so they reach memory at once
 * and disk in the background.
 */
package com.lordavia.audiofitplus.acts.checking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the usage statistics remember between launches: first use, events already logged, user
 * properties and open-wait totals (hours).
 */
public class FBSharedPreferencesUtils {
    private static final String PREFS = "FB_TRACKING";
    private static final String FIRST_TIME_USE_APP = "first_time_use_app";
    /**
     * The prefixes keep caller-named keys apart from the fixed keys and from each other, so an
     * event "x" and a property "x" do not clash.
     */
    private static final String LOG_EVENT = "log_event_";
    private static final String PROPERTY = "property_";
    private static final String TOTAL_TIME_WAIT = "total_time_wait";
    private static final String MAX_TIME_OPEN_APP_WAIT = "max_time_open_app_wait";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Milliseconds of the first launch, -1 before it is stored. */
    public static long getFirstTimeUseApp(Context context) {
        return prefs(context).getLong(FIRST_TIME_USE_APP, -1);
    }

    public static void setFirstTimeUseApp(Context context) {
        // Each call overwrites the stored time; nothing here checks whether a time was already
        // stored.
        prefs(context).edit().putLong(FIRST_TIME_USE_APP, System.currentTimeMillis()).apply();
    }

    public static boolean isLogEvent(Context context, String event) {
        // This is false until setLogEvent is called with the same name, and true from then on,
        // since nothing shown removes the key.
        return prefs(context).getBoolean(LOG_EVENT + event, false);
    }

    public static void setLogEvent(Context context, String event) {
        prefs(context).edit().putBoolean(LOG_EVENT + event, true).apply();
    }

    /** "" when the property was never set. */
    public static String getProperty(Context context, String key) {
        return prefs(context).getString(PROPERTY + key, "");
    }

    public static void setProperty(Context context, String key, String value) {
        prefs(context).edit().putString(PROPERTY + key, value).apply();
    }

    public static void setTimeWaitToltal(Context context, long hours) {
        // The hours are stored as given and replace the old total; nothing is added to it here.
        prefs(context).edit().putLong(TOTAL_TIME_WAIT, hours).apply();
    }

    public static long getTotalTimeWait(Context context) {
        return prefs(context).getLong(TOTAL_TIME_WAIT, 0);
    }

    public static int getMaxTimeOpenAppWait(Context context) {
        // Returns 0 until a value is set.
        return prefs(context).getInt(MAX_TIME_OPEN_APP_WAIT, 0);
    }

    public static void setMaxTimeOpenAppWait(Context context, int hours) {
        prefs(context).edit().putInt(MAX_TIME_OPEN_APP_WAIT, hours).apply();
    }
}
