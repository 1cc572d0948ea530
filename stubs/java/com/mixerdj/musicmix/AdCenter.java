// Stand-in for the ad SDK com.mixerdj.musicmix (AdCenter): a service with no ad to offer. init
// succeeds, every ad request ends in "no fill", nothing is ever shown. Answers come later on the
// main thread, as from a network service.
package com.mixerdj.musicmix;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

public class AdCenter {
    private static final String NO_FILL = "no fill";
    private static AdsListener adsListener;
    private static boolean enableAds = true;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setDefaultAdsFlurry(Activity activity, String placement, String network1, String id1,
                                           String network2, String id2, int a, int b) {
    }

    public static void setDefaultAdsIrl(Activity activity, String adUnitId, String network) {
    }

    public static void init(Activity activity, String decodeData, int timeoutSeconds, final RequestListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(1, "no ads configured");
            }
        });
    }

    public static void setAdListener(AdsListener listener) {
        adsListener = listener;
    }

    public static void setEnableAds(boolean enable) {
        enableAds = enable;
    }

    /** Every request starts loading and ends with an error: there is no ad to fill it. */
    private static void noFill(final String placement) {
        post(new Runnable() {
            @Override
            public void run() {
                AdsListener l = adsListener;
                if (l == null) return;
                if (enableAds) l.onStartLoad(placement);
                l.onError(placement, enableAds ? NO_FILL : "ads disabled");
            }
        });
    }

    public static void loadAds(Activity activity, String placement) {
        noFill(placement);
    }

    public static void showAds(Activity activity, String placement) {
        noFill(placement);
    }

    public static void loadAndShow(Activity activity, String placement) {
        noFill(placement);
    }

    public static void showBanner(final String placementId, Activity activity, LinearLayout container,
                                  final NTBNListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(false, placementId);
            }
        });
    }

    public static void showNative(final String placementId, Activity activity, String containerViewName,
                                  final NTBNListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(false, placementId);
            }
        });
    }
}
