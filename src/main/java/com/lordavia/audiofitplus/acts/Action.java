/*
 * Static helpers that pass ad display to AdCenter and ad loading to AdsUtil. Banners go into a
 * LinearLayout found by its resource name, native ads into the view named ln_native, and both show
 * calls only log their outcome.
 */
package com.lordavia.audiofitplus.acts;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.mixerdj.musicmix.AdCenter;
import com.mixerdj.musicmix.NTBNListener;

public class Action {
    public static void showBanner(Activity activity, String placementId, String linearViewId) {
        // The layout is looked up by name, so linearViewId must name a LinearLayout in the
        // activity's current content view; if none exists, findViewById returns null.
        LinearLayout linearLayout = activity.findViewById(ToolsAll.findViewId(activity, linearViewId));
        AdCenter.showBanner(placementId, activity, linearLayout, new NTBNListener() {
            @Override
            public void onFinish(boolean isSuccess, String placementId) {
                Log.e("activity", "BanneronFinish: " + placementId + " --- " + isSuccess);
            }
        });
    }
    public static void showNative(Activity activity, String placementId) {
        AdCenter.showNative(placementId, activity, "ln_native", new NTBNListener() {
            @Override
            public void onFinish(boolean isSuccess, String placementId) {
                Log.e("xdasd", "NativeonFinish: " + placementId + " --- " + isSuccess);
            }
        });
    }

    public static void onLoadAds(Activity activity) {
        AdsUtil.start(activity, "");
    }

}
