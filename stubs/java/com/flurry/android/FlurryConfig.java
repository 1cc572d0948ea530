// Stand-in for Flurry remote config com.flurry.android.FlurryConfig: a config service with no remote
// values. A fetch succeeds with an empty config, activating it completes, and getString answers the
// caller's default. Listeners are called later on the main thread.
package com.flurry.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FlurryConfig {
    private static FlurryConfig instance;
    private final List<FlurryConfigListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean fetched;

    public static synchronized FlurryConfig getInstance() {
        if (instance == null) instance = new FlurryConfig();
        return instance;
    }

    public void registerListener(FlurryConfigListener listener) {
        listeners.add(listener);
    }

    public void fetchConfig() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetched = true;
                for (FlurryConfigListener l : new ArrayList<>(listeners)) l.onFetchSuccess();
            }
        });
    }

    /** Activates a fetched config once; false when nothing fetched waits to be activated. */
    public boolean activateConfig() {
        if (!fetched) return false;
        fetched = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FlurryConfigListener l : new ArrayList<>(listeners)) l.onActivateComplete(false);
            }
        });
        return true;
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
