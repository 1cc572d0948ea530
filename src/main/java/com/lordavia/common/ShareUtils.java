/*
 * Builds an ACTION_SEND intent for either a text share of the app's store page or a video stream,
 * and routes both through send. send targets the chosen platform's package only after isInstalled
 * finds that package in the package manager. If the package is missing, or the targeted start
 * throws, the package is cleared and the same intent is wrapped in a system chooser. No state is
 * kept between calls; every method takes the Activity it starts from.
 */
package com.lordavia.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lordavia.audiofitplus.R;

import java.io.File;

/**
 * Shares the app's store link or a video file through ACTION_SEND. A platform whose app is
 * installed gets the intent directly; otherwise (and for OTHER) the system chooser opens.
 */
public class ShareUtils {

    public enum ShareType {APP, VIDEO}

    public enum Platform {
        FACEBOOK("com.facebook.katana"),
        GOOGLE_PLUS("com.google.android.apps.plus"),
        INSTAGRAM("com.instagram.android"),
        TWITTER("com.twitter.android"),
        YOUTUBE("com.google.android.youtube"),
        /**
         * OTHER has no package, so send always falls through to the chooser for it.
         */
        OTHER(null);

        /**
         * A null value here means there is no direct target.
         */
        private final String packageName;

        Platform(String packageName) {
            this.packageName = packageName;
        }
    }

    public static void shareApp(Activity activity, Platform platform) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The store link is built from the running package name, so it matches whichever build is
        // installed. share_app_text must take one string argument for the link.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        send(activity, platform, intent);
    }

    /** The file goes out as a content URI of GenericFileProvider, readable by the receiver. */
    public static void shareVideo(Activity activity, Platform platform, String path) {
        Uri uri = GenericFileProvider.getUriForFile(new File(path), GenericFileProvider.getAuthority());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this read grant the receiving app could not open the content URI passed in
        // EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send(activity, platform, intent);
    }

    private static void send(Activity activity, Platform platform, Intent intent) {
        // A null platform is handled like OTHER. All three checks must pass before the intent is
        // pinned to one package.
        if (platform != null && platform.packageName != null && isInstalled(activity, platform.packageName)) {
            intent.setPackage(platform.packageName);
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // Clearing the package lets the chooser list every app that accepts the intent,
                // not only the one that just failed.
                intent.setPackage(null);
            }
        }
        // The chooser is titled with R.string.share. The same intent and its extras are reused
        // inside it.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    private static boolean isInstalled(Activity activity, String packageName) {
        try {
            // Flags 0 is enough because only the package's existence matters.
            // NameNotFoundException is taken as "not installed".
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
