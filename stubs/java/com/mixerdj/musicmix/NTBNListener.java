// Stand-in for the ad SDK com.mixerdj.musicmix (NTBNListener): result of a banner or native ad.
package com.mixerdj.musicmix;

public interface NTBNListener {
    void onFinish(boolean isSuccess, String placementId);
}
