/*
 * Application subclass that stores the static state other classes read: the application context, a
 * main-thread Handler and the file provider authority, all set in onCreate. It also creates the ad
 * service at startup. It offers a shared four-thread executor, main-thread posting, fixed
 * predicates that compare string literals, and a preference-based check for showing ads. Anything
 * that calls getAppContext or runOnMainThread before onCreate sees null, which includes
 * AppBroadcasts' static initializer.
 */
package com.lordavia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.service.coupon.AppCouponItem;
import com.lordavia.core.service.coupon.CouponItem;
import com.lordavia.core.service.coupon.CouponItemGroup;
import com.lordavia.core.service.coupon.FreeCouponItem;
import com.lordavia.core.service.coupon.NoAdItem;
import com.lordavia.core.service.coupon.ThankYouItem;
import com.lordavia.core.service.couponcode.CouponCodeManager;
import com.lordavia.core.service.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends MultiDexApplication {

    private static Context appContext;
    /**
     * Created when the class loads and shared by every caller of getExecutor. At most four tasks
     * run at once; the rest wait in the pool's unbounded queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);
    private static Handler mainHandler;
    private boolean adEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setDebug(false);
        // A no-argument Handler binds to the looper of the thread that creates it. onCreate runs
        // on the main thread, so posted runnables run there.
        mainHandler = new Handler();
        // Stored before the provider authority and ad service calls, so anything reading
        // getAppContext during them gets a non-null value.
        appContext = this;
        GenericFileProvider.setAuthority("com.lordavia.audiofitplus.fileprovider");
        AdServiceFactory.getInstance().getAdService(this);
        initFlavor();
    }

    private void initFlavor() {
        if (!"google_free".contains("google") && !"google_free".contains("huawei_intl")
                && !"google_free".contains("oppo_intl")) {
            "google_free".contains("samsung_intl");
        }
    }

    private void requestCouponDraw() {
        List<CouponItem> couponItemList = new ArrayList<>();
        CouponItemGroup couponThankYouItemClassify = new CouponItemGroup(0, R.string.label_thank_you_in, 0);
        couponItemList.add(couponThankYouItemClassify);
        AppCouponItem couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_music_pad, 0);
        couponItem.setTitle(R.string.app_name_music_pad);
        couponItem.setDescription(R.string.app_desc_music_pad);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_ringtone_cutter, 0);
        couponItem.setTitle(R.string.app_name_ringtone_cutter);
        couponItem.setDescription(R.string.app_desc_ringtone_cutter);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_screen_catcher, 0);
        couponItem.setTitle(R.string.app_name_screen_catcher);
        couponItem.setDescription(R.string.app_desc_screen_catcher);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_reverse_video_maker, 0);
        couponItem.setTitle(R.string.app_name_reverse_video_maker);
        couponItem.setDescription(R.string.app_desc_reverse_video_maker);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_quick_toucher, 0);
        couponItem.setTitle(R.string.app_name_quick_toucher);
        couponItem.setDescription(R.string.app_desc_quick_toucher);
        couponItem.setPackageName("com.example.quicktoucher");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_face_warp, 0);
        couponItem.setTitle(R.string.app_name_face_warp);
        couponItem.setDescription(R.string.app_desc_face_warp);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_maps_ruler, 0);
        couponItem.setTitle(R.string.app_name_maps_ruler);
        couponItem.setDescription(R.string.app_desc_maps_ruler);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_air_quality_world, 0);
        couponItem.setTitle(R.string.app_name_air_quality_world);
        couponItem.setDescription(R.string.app_desc_air_quality_world);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_video_to_mp3, 0);
        couponItem.setTitle(R.string.app_name_video_to_mp3);
        couponItem.setDescription(R.string.app_desc_video_to_mp3);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);
        couponItem = new AppCouponItem(R.drawable.ic_action_achievement, R.string.app_name_dj_mixer_player, 0);
        couponItem.setTitle(R.string.app_name_dj_mixer_player);
        couponItem.setDescription(R.string.app_desc_dj_mixer_player);
        couponItem.setPackageName("");
        couponThankYouItemClassify.addItem(couponItem);

        couponItemList.add(new FreeCouponItem(R.drawable.ic_action_achievement, R.string.label_free_coupon, 300));
        NoAdItem vipItem = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_day, 20);
        // Durations are in milliseconds: 1 * 24 * 60 * 60 * 1000 = 86,400,000 for one day. The L
        // suffix makes the product long before it could grow large.
        vipItem.setDuration(1 * 24 * 60 * 60 * 1000L);
        couponItemList.add(vipItem);
        vipItem = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_week, 300);
        // Seven days gives 604,800,000 ms.
        vipItem.setDuration(7 * 24 * 60 * 60 * 1000L);
        couponItemList.add(vipItem);
        couponItemList.add(new ThankYouItem(0, R.string.label_thank_you_in, 5));
        vipItem = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_month, 1000);
        vipItem.setDuration(964130816L);
        couponItemList.add(vipItem);

        // Uses the same PRE_DEFAULT preference file that shouldShowAd reads.
        CouponCodeManager.getInstance().init(getAppContext(), "PRE_DEFAULT", "KEY_COUPON_CODE", "http://coupon.example/coupon/draw?userId=",
                couponItemList);
    }

    /**
     * 获取应用名称
     */
    private String getAppName() {
        return getString(com.lordavia.lru.R.string.app_name);
    }

    /**
     * Both operands are fixed literals, so this returns true. Every equality predicate below
     * compares differing literals and returns false.
     */
    public static boolean isGoogleFree() {
        return "google_free".equals("google_free");
    }

    public static boolean isGooglePro() {
        return "google_free".equals("google_pro");
    }

    public static boolean isGoogleFreeIntl() {
        return "google_free".equals("google_free_intl");
    }

    public static boolean isSamsungIntl() {
        return "google_free".equals("samsung_intl");
    }

    public static boolean isHuaweiIntl() {
        return "google_free".equals("huawei_intl");
    }

    public static boolean isOppoIntl() {
        return "google_free".equals("oppo_intl");
    }

    public static boolean isAdHub() {
        return "google_free".equals("adHub");
    }

    public static boolean isSamsung() {
        return "google_free".equals("samsung");
    }

    public static boolean isHuawei() {
        return "google_free".equals("huawei");
    }

    public static boolean isOppo() {
        return "google_free".equals("oppo");
    }

    public static boolean isTencent() {
        return "google_free".equals("tencent");
    }

    public static boolean isMi() {
        return "google_free".equals("mi");
    }

    public static boolean isVivo() {
        return "google_free".equals("vivo");
    }

    public static boolean isFlyme() {
        return "google_free".equals("flyme");
    }

    public static boolean isLenovo() {
        return "google_free".equals("lenovo");
    }

    public static boolean isCnPro() {
        return "google_free".equals("cn_pro");
    }

    public static boolean isSogou() {
        return "google_free".equals("sogou");
    }

    public static boolean isQihoo360() {
        return "google_free".equals("qihoo360");
    }

    /**
     * The fixed literal contains the tested substring, so this returns true without reaching the
     * other checks.
     */
    public static boolean isGoogleOrIntl() {
        return "google_free".contains("google") || isSamsungIntl() || isHuaweiIntl() || isOppoIntl();
    }

    /**
     * Returns false, since the literal contains the tested substring.
     */
    public static boolean isNotGoogle() {
        return !"google_free".contains("google");
    }

    /**
     * adEnabled belongs to this instance and is exposed only through isAdEnabled. shouldShowAd
     * does not read it.
     */
    public void enableAds() {
        adEnabled = true;

    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public void disableAds() {
        adEnabled = false;
    }

    /**
     * Null until onCreate runs.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static int defaultThreadCount = 4;
    public static int defaultFlag = 1;
    public static int pendingCount = 0;

    /**
     * Requires onCreate to have run, since mainHandler is null before that. The runnable is queued
     * and runs later on the main thread, even when the caller is already there.
     */
    public static void runOnMainThread(final Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static boolean shouldShowAd() {
        SharedPreferences preferences = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        // Both pro predicates return false, so the result is just the inverse of
        // KEY_IS_BUY_REMOVE_AD. A missing key reads as false, which means ads are shown.
        return !MyApp.isGooglePro() && !MyApp.isCnPro() && !preferences.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
    }
}
