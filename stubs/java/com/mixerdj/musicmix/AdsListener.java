// Stand-in for the ad SDK com.mixerdj.musicmix (AdsListener): events of interstitial placements.
package com.mixerdj.musicmix;

public interface AdsListener {
    void onDismissed(String nameScreen);

    void onError(String nameScreen, String message);

    void onLoaded(String nameScreen);

    void onStartLoad(String nameScreen);

    void onAdOpened(String params);
}
