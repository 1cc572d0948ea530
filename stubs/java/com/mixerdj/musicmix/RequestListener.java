// Stand-in for the ad SDK com.mixerdj.musicmix (RequestListener): answers of AdCenter.init.
package com.mixerdj.musicmix;

public interface RequestListener {
    void onFinish(int status, String message);

    void onScreenCreated(Object screen);

    void onScreenStart(Object screen);

    void onUpdate(boolean value);
}
