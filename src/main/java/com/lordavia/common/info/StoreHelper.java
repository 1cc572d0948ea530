/*
 * All three routes end in ToolsAll.launchToMarketAppPro with a package name. rateApp passes the
 * running package, openDjStudioPage passes the fixed constant, and openAppDetails passes whatever
 * the caller gives.
 */
package com.lordavia.common.info;

import android.app.Activity;
import android.content.Context;

import com.lordavia.audiofitplus.acts.ToolsAll;

/**
 * Store pages: this app's (to rate it), any app's, and the DJ Studio app's.
 */
public class StoreHelper {
    /** The DJ Studio app the settings screen promotes. */
    public static final String DJ_STUDIO_PACKAGE = "com.lordavia.djmixerstudio.pro2";

    public static void rateApp(Activity activity) {
        openAppDetails(activity, activity.getPackageName());
    }

    public static void openAppDetails(Context context, String packageName) {
        ToolsAll.launchToMarketAppPro(context, packageName);
    }

    public static void openDjStudioPage(Context context) {
        openAppDetails(context, DJ_STUDIO_PACKAGE);
    }
}
