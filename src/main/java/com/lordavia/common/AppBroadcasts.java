/*
 * Sends and subscribes to three in-process broadcasts through LocalBroadcastManager bound to the
 * application context. Each action string is the app's package name plus a fixed suffix. Each
 * register helper builds a filter for one action, and each send helper sends an Intent that
 * carries only that action and no extras.
 */
package com.lordavia.common;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class AppBroadcasts {
    /**
     * Read once when the class is initialized. If this class loads before MyApp.onCreate stores
     * the context, getPackageName fails with a NullPointerException. For example, package "a.b"
     * gives the action "a.b.COMMENTED".
     */
    public static final String packageName = MyApp.getAppContext().getPackageName();
    public static final String ACTION_COMMENTED = packageName + ".COMMENTED";
    public static final String ACTION_DELETE_VIDEO = packageName + ".DELETE_VIDEO";
    public static final String ACTION_REMOVE_AD = packageName + ".ACTION_REMOVE_AD";

    /**
     * Local broadcasts reach only receivers registered through this same manager in this process.
     */
    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(intent);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * LocalBroadcastManager keeps registered receivers until they are removed here, so each
     * register call needs a matching call to this method.
     */
    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(receiver);
    }

    public static void registerCommentedReceiver(BroadcastReceiver broadcastReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_COMMENTED);
        AppBroadcasts.registerLocalReceiver(broadcastReceiver, filter);
    }

    public static void sendCommentedBroadcast() {
        Intent intent = new Intent();
        intent.setAction(AppBroadcasts.ACTION_COMMENTED);
        AppBroadcasts.sendLocalBroadcast(intent);
    }

    public static void registerDeleteVideoReceiver(BroadcastReceiver broadcastReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_DELETE_VIDEO);
        AppBroadcasts.registerLocalReceiver(broadcastReceiver, filter);
    }

    public static void sendDeleteVideoBroadcast() {
        Intent intent = new Intent();
        intent.setAction(AppBroadcasts.ACTION_DELETE_VIDEO);
        AppBroadcasts.sendLocalBroadcast(intent);
    }

    public static void sendRemoveAdBroadcast() {
        Intent intent = new Intent();
        intent.setAction(AppBroadcasts.ACTION_REMOVE_AD);
        AppBroadcasts.sendLocalBroadcast(intent);
    }

    public static void registerRemoveAdReceiver(BroadcastReceiver broadcastReceiver) {
        IntentFilter filter = new IntentFilter(ACTION_REMOVE_AD);
        AppBroadcasts.registerLocalReceiver(broadcastReceiver, filter);
    }
}
