/*
 * Static helpers: resource ids looked up by name in the app's own package, a check for whether a
 * package is installed, and opening a package's store page.
 */
package com.lordavia.audiofitplus.acts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Resources found by name, and the store and installed-app helpers of the promotion dialogs. */
public class ToolsAll {

    private static int identifier(Context context, String name, String type) {
        // Resolves against this app's package. getIdentifier returns 0 when no resource has that
        // name and type, so every getter returns 0 for a missing name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdLayout(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int findViewId(Context context, String name) {
        return identifier(context, name, "id");
    }

    public static int getIdStyle(Context context, String name) {
        return identifier(context, name, "style");
    }

    public static boolean checkInstalled(String packageName, Context context) {
        try {
            // Flags of 0 ask for no extra data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchToMarketAppPro(Context context, String packageName) {
        try {
            // The market scheme opens the store app; when no app handles it, the same page is
            // opened as a web page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
