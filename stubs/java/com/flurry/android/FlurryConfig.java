// Stand-in for Flurry remote config com.flurry.android.FlurryConfig: a config service with no remote
// values. A fetch completes with nothing new (onFetchNoChange, later on the main thread), there is
// never a fetched config to activate, and getString answers the caller's default.
package com.flurry.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FlurryConfig {
    private static FlurryConfig instance;
    private final List<FlurryConfigListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized FlurryConfig getInstance() {
        if (instance == null) instance = new FlurryConfig();
        return instance;
    }

    public void registerListener(FlurryConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Never contacts a server here; Flurry fetches remote values and can also answer
     * onFetchSuccess or onFetchError.
     */
    public void fetchConfig() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FlurryConfigListener l : new ArrayList<>(listeners)) l.onFetchNoChange();
            }
        });
    }

    /** Nothing fetched waits to be activated. */
    public boolean activateConfig() {
        return false;
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
