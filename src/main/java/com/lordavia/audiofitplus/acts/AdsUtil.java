package com.lordavia.audiofitplus.acts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.ads.AdSettings;
import com.mixerdj.musicmix.AdCenter;
import com.mixerdj.musicmix.AdsListener;
import com.mixerdj.musicmix.RequestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates ad loading and showing for every screen through static state shared by all
 * activities. A loading dialog covers the wait and is dismissed when an ad shows, fails or times
 * out.
 */
public class AdsUtil {
    private static final String TAG = "AdsUtil";

    /**
     * Key 0 is the startup entry. Each value is {placement name, fully qualified activity class
     * name}, and the class name is compared case-insensitively with the current screen's class.
     */
    private static HashMap<Integer, String[]> listParamAds;
    /**
     * The one pending timeout. checkTimeRunning cancels the previous runnable before posting a new
     * one, so at most one timeout is armed.
     */
    private static Runnable mRunnable;
    /**
     * Last activity handed to start, runAds, loadAndRunads or the screen callbacks. onLoaded shows
     * ads on it, and changeScreen checks the network with it, so start must set it first.
     */
    private static Activity mCurrentActivity;
    // Each builder holds the concatenated placement names that are in that state
    private static StringBuilder adsLoaded = new StringBuilder();
    private static StringBuilder adsError = new StringBuilder();
    private static StringBuilder adsLoading = new StringBuilder();
    private static StringBuilder adsShowed = new StringBuilder();
    private static StringBuilder runAds = new StringBuilder();
    /**
     * Placements started through loadAndRunads. onLoaded skips showAds for these because they were
     * requested with AdCenter.loadAndShow.
     */
    private static StringBuilder loadandrunads = new StringBuilder();
    private static String descriptflury = "";
    private static String hased_id = "YOUR_TEST_DEVICE_HASH";

    /**
     * Becomes false once purchase flag "a" is stored, and every load and show path checks it.
     */
    private static boolean isShowads = true;
    /**
     * Created when the class loads, so it binds to the looper of the thread that first uses
     * AdsUtil.
     */
    private static Handler handler = new Handler();

    public static void setDefaultAds(Activity activity) {

        //open app
        AdCenter.setDefaultAdsFlurry(activity, "open_app",
                SecurityUtils.decode("YWRtb2I="),
                SecurityUtils.decode("Y2EtYXBwLXB1Yi0zOTQwMjU2MDk5OTQyNTQ0LzEwMzMxNzM3MTI="),
                SecurityUtils.decode("ZmI="),
                "YOUR_PLACEMENT_ID",
                1, 1);

        //run app
        AdCenter.setDefaultAdsFlurry(activity, "run_app",
                SecurityUtils.decode("YWRtb2I="),
                SecurityUtils.decode("Y2EtYXBwLXB1Yi0zOTQwMjU2MDk5OTQyNTQ0LzEwMzMxNzM3MTI="),
                SecurityUtils.decode("ZmI="),
                "YOUR_PLACEMENT_ID",
                1, 1);

        AdCenter.setDefaultAdsFlurry(activity, "run_app",
                SecurityUtils.decode("YWRtb2I="),
                SecurityUtils.decode("Y2EtYXBwLXB1Yi0zOTQwMjU2MDk5OTQyNTQ0LzEwMzMxNzM3MTI="),
                SecurityUtils.decode("ZmI="),
                "YOUR_PLACEMENT_ID",
                1, 1);

        //run app
        AdCenter.setDefaultAdsFlurry(activity, "run_app",
                SecurityUtils.decode("YWRtb2I="),
                SecurityUtils.decode("Y2EtYXBwLXB1Yi0zOTQwMjU2MDk5OTQyNTQ0LzEwMzMxNzM3MTI="),
                SecurityUtils.decode("ZmI="),
                "YOUR_PLACEMENT_ID",
                1, 1);

        //run app
        AdCenter.setDefaultAdsFlurry(activity, "run_app",
                SecurityUtils.decode("YWRtb2I="),
                SecurityUtils.decode("Y2EtYXBwLXB1Yi0zOTQwMjU2MDk5OTQyNTQ0LzEwMzMxNzM3MTI="),
                SecurityUtils.decode("ZmI="),
                "YOUR_PLACEMENT_ID",
                1, 1);

    }

    /**
     * Startup placement waiting for AdCenter.init to finish. It also gets the longer 10 s timeout,
     * and it is cleared once it has run.
     */
    private static String param_startapp = null;

    /**
     * On status 1 with ads enabled, the startup ad runs only if the current activity is the
     * entry-0 class. Every other outcome just closes the dialog.
     */
    private static void initAdsNetwork(final Activity activity, String decodeData) {
        try {
            AdCenter.setDefaultAdsIrl(activity,"ca-app-pub-3940256099942544/1033173712","admob");
            AdCenter.init(activity, decodeData, 5, new RequestListener() {
                @Override
                public void onFinish(int status, String message) {
                    Log.d(TAG, "status=" + status);
                    // The ad listener is installed only after init reports back.
                    AdCenter.setAdListener(new AdsListener() {
                        @Override
                        public void onDismissed(String nameScreen) {
                            Log.d(TAG, "onDismissed  " + nameScreen + " ");
                            dismissDialog();
                            clear(nameScreen);
                            if (nameScreen.equals("run_app")) {
                            }
                        }

                        @Override
                        public void onError(String nameScreen, String message) {
                            Log.d(TAG, "onError " + nameScreen + ": " + message);
                            // The error is recorded before branching so that a later runAds clears
                            // the placement instead of waiting on it.
                            setAdsError(nameScreen);
                            // If the ad was showing or a run was waiting, all state is reset and
                            // the dialog closed. A plain preload only drops its loading flag, so a
                            // later loadAds can request it again.
                            if (isAdsShowing(nameScreen)) {
                                clear(nameScreen);
                                dismissDialog();
                            } else if (isAdsLoading(nameScreen) && isRunAds(nameScreen)) {
                                clear(nameScreen);
                                dismissDialog();
                            } else if (isAdsLoading(nameScreen)) {
                                deleteAdsLoading(nameScreen);
                            }
                        }

                        @Override
                        public void onLoaded(String nameScreen) {
                            Log.d(TAG, "onLoaded  " + nameScreen + " run ads=" + isRunAds(nameScreen));
                            setAdsLoaded(nameScreen);
                            deleteAdsLoading(nameScreen);
                            // The ad is shown only if a run was requested and ads are still
                            // enabled. Otherwise it stays loaded for the next runAds.
                            if (isRunAds(nameScreen) && isShowads) {
                                if (!isAdsLoadAndRun(nameScreen)) {
                                    showAds(mCurrentActivity, nameScreen);
                                }
                            }
                        }

                        @Override
                        public void onStartLoad(String nameScreen) {
                            Log.e("","onStartLoad "+nameScreen);
                        }

                        @Override
                        public void onAdOpened(String params) {
                            Log.e("","onAdOpened "+params);
                            // Closes the dialog 2 s after the ad opens.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                }
                            },2000);
                        }
                    });
                    if (status == 1 && isShowads) {
                        isDataLoaded = true;
                        Log.d(TAG, "show ads= = = =" + param_startapp);
                        boolean isShowMain = false;
                        if (listParamAds != null && listParamAds.get(0) != null) {
                            String myClassStr = mCurrentActivity.getClass().getName();
                            if (myClassStr.equalsIgnoreCase(listParamAds.get(0)[1])) {
                                isShowMain = true;
                            }
                        }
                        if (param_startapp != null && isShowMain) {
                            // Must run before param_startapp is cleared, because it picks the 10 s
                            // timeout by comparing against param_startapp. Clearing afterwards
                            // makes the startup ad run once.
                            checkTimeRunning(param_startapp);
                            loadAds(activity, param_startapp);
                            runAds(activity, param_startapp);
                            param_startapp = null;
                        } else {
                            dismissDialog();
                        }
                    } else {
                        dismissDialog();
                    }
                }

                @Override
                public void onScreenCreated(Object screen) {
                    if (screen instanceof Activity) {
                        mCurrentActivity = (Activity) screen;
                        Log.d(TAG, mCurrentActivity.toString());
                    }
                    changeScreen(screen);
                }

                @Override
                public void onScreenStart(Object screen) {
                    if(screen instanceof Activity){
                        mCurrentActivity =(Activity)screen;
                    }
                }

                @Override
                public void onUpdate(boolean value) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns off the transition animation, then loads and runs the placement of the first entry
     * whose class matches the screen. Entry 0 is skipped once data has loaded or a startup
     * placement is already pending. Otherwise it is recorded as pending and run now.
     */
    public static void changeScreen(Object screen) {
        try {
            Log.d(TAG, "alllllllllooooo2 " + isDataLoaded + " " + param_startapp);
            if (screen instanceof Activity) {
                ((Activity) screen).overridePendingTransition(0, 0);
            }
            String myClassStr = screen.getClass().getName();
            if (listParamAds == null) return;
            if (!isNetworkAvailable(mCurrentActivity)) return;
            for (Map.Entry<Integer, String[]> item : listParamAds.entrySet()) {
                try {
                    if (myClassStr.equalsIgnoreCase(item.getValue()[1])) {
                        if (item.getKey() == 0) {
                            if (isDataLoaded) break;
                            if (param_startapp != null) break;
                            if (param_startapp == null) param_startapp = listParamAds.get(0)[0];
                        }
                        loadAds(mCurrentActivity, item.getValue()[0]);
                        runAds(mCurrentActivity, item.getValue()[0]);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point that must precede the other calls. It rebuilds the screen map, reads the
     * purchase flag and resets isDataLoaded. Without a network, no dialog is shown and
     * AdCenter.init is never called.
     */
    public static void start(final Activity activity, String decodeData) {
        mCurrentActivity = activity;
        listParamAds = new HashMap<>();
        // start app
        listParamAds.put(0, new String[]{"open_app", "com.lordavia.audiofitplus.acts.MainActivity"});

        listParamAds.put(1, new String[]{"open_app", "com.lordavia.audiofitplus.acts.AudiosAct"});

        listParamAds.put(2, new String[]{"open_app", "com.lordavia.audiofitplus.acts.AudioToMVActivity"});

        listParamAds.put(3, new String[]{"open_app", "com.lordavia.audiofitplus.acts.VideoListActivity"});

        listParamAds.put(4, new String[]{"open_app", "com.lordavia.audiofitplus.acts.SettingActivity"});


        isShowads = !isBuy(activity, "a");
        AdSettings.addTestDevice(hased_id);
        isDataLoaded = false;
        if (isNetworkAvailable(mCurrentActivity)) {
            if (isShowads) {
                if (listParamAds.get(0) != null && param_startapp == null)
                    param_startapp = listParamAds.get(0)[0];
                // Entry 0 was put just above, so this holds whenever ads are enabled. The dialog
                // therefore covers the init wait.
                if (param_startapp != null || listParamAds.get(0) != null)
                    showDialog(mCurrentActivity);

            }
            initAdsNetwork(activity, decodeData);
        }
    }

    /**
     * Ignored while the placement is already loading. When offline or purchased, its state is
     * cleared and the dialog closed instead.
     */
    public static void loadAndRunads(final Activity activity, String nameScreen) {
        mCurrentActivity = activity;
        if (isShowads && isNetworkAvailable(activity)) {
            if (!isAdsLoading(nameScreen)) {
                showDialog(activity);
                setRunAds(nameScreen);
                setAdsLoadAndRun(nameScreen);
                loadAndShowAds(activity, nameScreen);
                // Armed after the request, with 7 s unless this is the startup placement.
                checkTimeRunning(nameScreen);
            }
        } else {
            clear(nameScreen);
            dismissDialog();
        }
    }

    private static void loadAndShowAds(final Activity activity, String nameScreen) {
        try {
            // Requests at most once until clear() resets the placement.
            if (!isAdsLoaded(nameScreen) && !isAdsLoading(nameScreen) && isShowads) {
                setAdsLoading(nameScreen);
                AdCenter.loadAndShow(activity, nameScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoadAndRun(String nameScreen) {
        try {
            if (loadandrunads.indexOf(nameScreen) == -1) {
                loadandrunads.append(nameScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isAdsLoadAndRun(String name) {
        return loadandrunads.indexOf(name) != -1;
    }

    private static void deleteLoadAndRunAds(String nameScreen) {
        try {
            // Removes only the first occurrence and does nothing when absent. For example,
            // "run_app" at index 8 gives delete(8, 15).
            int index = loadandrunads.indexOf(nameScreen);
            if (index >= 0)
                loadandrunads.delete(index, nameScreen.length() + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the run as requested first, so that onLoaded shows the ad if loading finishes later.
     * Then: if loaded, show it; if it errored, clear; if loading, arm the timeout and show the
     * dialog; otherwise clear.
     */
    public static void runAds(Activity activity, String nameScreen) {
        mCurrentActivity = activity;
        setRunAds(nameScreen);
        Log.d(TAG, "start runAds " + isAdsLoaded(nameScreen) + " " + isAdsLoading(nameScreen) + " " + activity.toString());
        if (isAdsLoaded(nameScreen) && isShowads && isNetworkAvailable(activity)) {
            showAds(activity, nameScreen);
            Log.d(TAG, "runAds ok");
        } else if (isAdsError(nameScreen)) {
            clear(nameScreen);
            dismissDialog();
        } else if (isAdsLoading(nameScreen) && isNetworkAvailable(activity)) {
            checkTimeRunning(nameScreen);
            if (isNetworkAvailable(activity) && isShowads) {
                Log.d(TAG, "loading now");
                showDialog(activity);
            }
        } else {
            clear(nameScreen);
            dismissDialog();
        }
    }

    /**
     * Reads the private prefs file "pref_a". A missing key counts as not bought.
     */
    private static boolean isBuy(Context context, String name) {
        SharedPreferences pref = context.getSharedPreferences("pref_a", Context.MODE_PRIVATE);
        return pref.getBoolean(name, false);
    }

    private static void setBuy(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("pref_a", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Only true has an effect. Passing false neither re-enables ads nor resets the stored flag.
     */
    public static void setBilling(Context context, boolean isBuy) {
        if (isBuy) {
            clearAll();
            AdCenter.setEnableAds(false);
            setBuy(context, "a", isBuy);
        }
    }

    private static LoadingStartDialog mDialog;

    /**
     * Replaces any existing dialog, unless that dialog is already showing and the activity is the
     * current one.
     */
    public static void showDialog(final Activity activity) {
        Log.d(TAG, "showDialog 1" + activity.isFinishing());
        if (activity != null) {
            try {
                if (!activity.isFinishing()) {
                    try {
                        if (isBuy(activity, "a")) return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mDialog != null) {
                        if (mDialog.isShowing() && activity.equals(mCurrentActivity))
                            return;
                        mDialog.cancel();
                        mDialog.dismiss();
                        mDialog = null;
                        Log.d(TAG, "showDialog remove");
                    }
                    Log.d(TAG, "showDialog 2");
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    mDialog = new LoadingStartDialog(activity);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(mDialog.getWindow().getAttributes());
                    // Sizes the dialog to 97% by 93% of the display. On 1080x1920 that gives
                    // 1047x1785, since the cast truncates 1785.6.
                    lp.width = (int) (displayMetrics.widthPixels * 0.97);
                    lp.height = (int) (displayMetrics.heightPixels * 0.93);
                    mDialog.getWindow().setAttributes(lp);
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.97), (int) (displayMetrics.heightPixels * 0.93));
                    mDialog.setCancelable(true);
                    // The dialog is built on the calling thread, but show() is posted to the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "showDialog 3");

                            mDialog.show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private static DismissTask mDismissTask ;
    /**
     * Does nothing unless a dialog is showing. A pending task is cancelled, so only the latest one
     * dismisses.
     */
    private static void dismissDialog() {
        Log.d(TAG, "DissmissDialog 1");
        if (mDialog != null && mDialog.isShowing()) {
            if (mDismissTask != null) {
                if (!mDismissTask.isCancelled())
                    mDismissTask.cancel(true);
                mDismissTask = null;
            }
            Log.d(TAG, "DissmissDialog 2");
            mDismissTask = new DismissTask();
            mDismissTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Does no background work. It exists so that the dismiss runs in onPostExecute on the UI
     * thread.
     */
    private static class DismissTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                Log.d(TAG, "DissmissDialog 3 " + mCurrentActivity.toString());

                if (mDialog != null && mDialog.isShowing()) {
                    Log.d(TAG, "DissmissDialog 4 ");
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void showAds(Activity activity, String nameScreen) {
        Log.d(TAG, "show ads 1 " + isAdsShowing(nameScreen));
        // A placement already marked showing, a finishing or null activity, or disabled ads leads
        // to a reset instead of a second show.
        if (isAdsShowing(nameScreen) || activity == null || activity.isFinishing() || !isShowads) {
            clear(nameScreen);
            dismissDialog();
        } else {
            Log.d(TAG, "show ads 2");
            AdCenter.showAds(activity, nameScreen);
            setAdsShowing(nameScreen);
        }
    }

    public static void loadAds(final Activity activity, String nameScreen) {
        try {
            Log.d(TAG, "start loadAds " + isAdsLoaded(nameScreen) + isAdsLoading(nameScreen));
            // One request per placement until clear(). Loaded or loading placements are not
            // requested again.
            if (!isAdsLoaded(nameScreen) && !isAdsLoading(nameScreen) && isShowads && isNetworkAvailable(activity)) {
                setAdsLoading(nameScreen);
                AdCenter.loadAds(activity, nameScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setRunAds(String nameScreen) {
        try {
            if (runAds.indexOf(nameScreen) == -1) {
                runAds.append(nameScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoaded(String nameScreen) {
        try {
            if (adsLoaded.indexOf(nameScreen) == -1) {
                adsLoaded.append(nameScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsError(String nameScreen) {
        try {
            if (adsError.indexOf(nameScreen) == -1) {
                adsError.append(nameScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsShowing(String nameScreen) {
        try {
            if (adsShowed.indexOf(nameScreen) == -1) {
                adsShowed.append(nameScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoading(String nameScreen) {
        if (adsLoading.indexOf(nameScreen) == -1) {
            adsLoading.append(nameScreen);
        }
    }

    private static boolean isAdsLoaded(String name) {
        return adsLoaded.indexOf(name) != -1;
    }

    private static boolean isAdsError(String name) {
        try {
            return adsError.indexOf(name) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isAdsLoading(String name) {
        return adsLoading.indexOf(name) != -1;
    }

    private static boolean isRunAds(String name) {
        return runAds.indexOf(name) != -1;
    }

    private static void deleteAdsLoaded(String nameScreen) {
        try {
            int index = adsLoaded.indexOf(nameScreen);
            if (index >= 0)
                adsLoaded.delete(index, nameScreen.length() + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteAdsLoading(String nameScreen) {
        try {
            int index = adsLoading.indexOf(nameScreen);
            if (index >= 0)
                adsLoading.delete(index, nameScreen.length() + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteRunAds(String nameScreen) {
        try {
            int index = runAds.indexOf(nameScreen);
            if (index >= 0)
                runAds.delete(index, nameScreen.length() + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the single shared timeout, set to 7000 ms or 10000 ms for the startup placement.
     * When it fires, it acts only if a run is still requested and nothing has loaded, in which
     * case it clears the placement and closes the dialog.
     */
    private static void checkTimeRunning(final String nameScreen) {
        try {
            if (handler != null && mRunnable != null) {
                handler.removeCallbacks(mRunnable);
                mRunnable = null;
            }
            int milisecond = 7000;
            if (param_startapp != null && nameScreen.equals(param_startapp))
                milisecond = 10000;
            mRunnable = new Runnable() {
                @Override
                public void run() {

                    if (mCurrentActivity != null && isRunAds(nameScreen) && !isAdsLoaded(nameScreen)) {
                        Log.d(TAG, "Timeout: " + nameScreen);
                        clear(nameScreen);
                        dismissDialog();
                    }
                }
            };
            if (handler != null)
                handler.postDelayed(mRunnable, milisecond);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the loaded, error, loading and run sets. adsShowed and loadandrunads keep their
     * contents.
     */
    private static void clearAll() {
        try {
            if (adsLoaded != null)
                adsLoaded.setLength(0);
            if (adsError != null)
                adsError.setLength(0);
            if (adsLoading != null)
                adsLoading.setLength(0);
            if (runAds != null)
                runAds.setLength(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every state for one placement, so the next loadAds or runAds starts fresh.
     */
    private static void clear(String nameScreen) {
        deleteAdsLoaded(nameScreen);
        deleteAdsError(nameScreen);
        deleteAdsLoading(nameScreen);
        deleteAdsShowing(nameScreen);
        deleteRunAds(nameScreen);
        deleteLoadAndRunAds(nameScreen);
    }

    private static void deleteAdsShowing(String nameScreen) {
        try {
            int index = adsShowed.indexOf(nameScreen);
            if (index >= 0)
                adsShowed.delete(index, nameScreen.length() + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteAdsError(String nameScreen) {
        try {
            int index = adsError.indexOf(nameScreen);
            if (index >= 0)
                adsError.delete(index, nameScreen.length() + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isAdsShowing(String name) {
        return adsShowed.indexOf(name) != -1;
    }

    private static boolean isDataLoaded = false;


    /**
     * Tolerates a missing ConnectivityManager, but the context itself must not be null.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


}
