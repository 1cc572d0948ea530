/*
 * Starts the Flurry agent, fetches its remote config and, once the fetched values are activated,
 * turns one encoded JSON string from it into MoreAppObject entries in the static
 * listMoreAppObject, which MoreAppDialog reads by index. The chain is asynchronous.
 * funcQueryFlurry registers a listener and calls fetchConfig, onFetchSuccess activates the config,
 * and onActivateComplete calls initData, so the list stays empty until that last callback has run.
 * The rest of the class stores and reads ad unit ids, a Facebook flag and two counters in one
 * private SharedPreferences file named after the app's package, so each setter and its matching
 * getter meet under the same key.
 */
package com.lordavia.audiofitplus.acts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConfigListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigFlurry {
    /**
     * Preference keys: each string setter writes one and the matching getter reads it back, so
     * changing a key's text here hides any value already saved under the old text.
     */
    private static final String ID_BANNER_FB = "ID_BANNER_FB";//ID_BANNER_FB
    private static final String ID_BANNER_ADMOB = "ID_BANNER_ADMOB";//ID_BANNER_ADMOB
    private static final String ID_NATIVE_FB = "ID_NATIVE_FB";//ID_NATIVE_FB
    private static final String ID_NATIVE_BANNER_FB = "ID_NATIVE_BANNER_FB";//ID_NATIVE_BANNER_FB
    private static final String ID_NATIVE_BANNER_ADMOB = "ID_NATIVE_BANNER_ADMOB";//ID_NATIVE_BANNER_ADMOB
    private static final String CHECK_FB = "CHECK_FB";//CHECK_FB
    /**
     * The key saved to disk is "ID_NATIVE_ADS", not the constant's name, so that is the string to
     * look for in the preference file.
     */
    private static final String ID_NATIVE_ADMOB = "ID_NATIVE_ADS";//ID_NATIVE_ADS
    private static final String NUMBER_BACK_APP = "NUMBER_BACK_APP";
    private static final String NUMBER_BACK_FILE = "NUMBER_BACK_FILE";

    public static String TAG = ConfigFlurry.class.getName();
    /**
     * Shared with MoreAppDialog. initData only appends to it and nothing here clears it, so
     * entries keep the order of the "apps" array, and a second funcQueryFlurry call that reaches
     * activation appends the entries again.
     */
    public static ArrayList<MoreAppObject> listMoreAppObject = new ArrayList<>();
    /**
     * Reset at the start of every funcQueryFlurry call and set after the first onActivateComplete,
     * so a repeated activation callback does not parse and append the list a second time.
     */
    private static boolean isCheckQuery = false;
    private static boolean isCheckChangeScreen = false;

    /**
     * The activity is captured by the listener and handed on to initData. Any exception thrown
     * while building the agent, registering the listener or starting the fetch is logged and
     * swallowed, so the caller gets no signal and the list simply stays empty.
     */
    public static void funcQueryFlurry(final Activity activity, String flurryID) {
        try {
            //flurry
            isCheckQuery = false;
            isCheckChangeScreen = false;
            new FlurryAgent.Builder().build(activity, flurryID);
            //get config
            final FlurryConfig mFlurryConfig = FlurryConfig.getInstance();
            //init resultFlurry listener
            mFlurryConfig.registerListener(new FlurryConfigListener() {
                @Override
                public void onFetchSuccess() {
                    //activate flurry config
                    mFlurryConfig.activateConfig();
                    Log.e("TAGGGGG", "onFetchSuccess");
                }

                @Override
                public void onFetchNoChange() {

                }

                @Override
                public void onFetchError(boolean b) {
                    Log.e("TAGGGGG", "onFetchError");
                    if (!isCheckChangeScreen) {
                        isCheckChangeScreen = true;

                    }
                }

                @Override
                public void onActivateComplete(boolean b) {
                    Log.e("TAGGGGG", "onActivateComplete");
                    // The flag is set only after initData returns, and initData catches its own
                    // exceptions, so a malformed payload still marks this query as done and is not
                    // retried until funcQueryFlurry is called again.
                    if (!isCheckQuery) {
                        initData(mFlurryConfig, activity);
                        isCheckQuery = true;
                    }
                }
            });
            //fetch config from server
            mFlurryConfig.fetchConfig();
        } catch (Exception ex) {
            Log.e("TAGGGGG", "Exception__total: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Reads the config string under "ma", which comes back as "-1" when the key is absent, runs it
     * through SecurityUtils.decode and expects a JSON object holding an "apps" array. Each element
     * must carry the keys pkm, icon, des, cover, title, priority, numberRate and totalDownload,
     * and priority must be a numeric string for Integer.parseInt. A missing key, a non-numeric
     * priority or undecodable text throws, the catch logs it, and entries added before the failing
     * element stay in the list.
     */
    private static void initData(FlurryConfig mFlurryConfig, Activity activity) {
        try {
            String strQueryFlurry = mFlurryConfig.getString("ma", "-1");
            String strDecodeFlurry = SecurityUtils.decode(strQueryFlurry);
            //parse
            final JSONObject jsonObject = new JSONObject(strDecodeFlurry);

            JSONArray jsArray = jsonObject.getJSONArray("apps");
            //list more app
            for (int i = 0, size = jsArray.length(); i < size; i++) {
                JSONObject mObject = jsArray.getJSONObject(i);
                // JSON keys go to the constructor in order; cover becomes the banner link and
                // title becomes the name.
                MoreAppObject moreAppObject = new MoreAppObject(mObject.getString("pkm"),
                        mObject.getString("icon"), mObject.getString("des"), mObject.getString("cover"),
                        mObject.getString("title"), Integer.parseInt(mObject.getString("priority")),
                        mObject.getString("numberRate"), mObject.getString("totalDownload"));
                listMoreAppObject.add(moreAppObject);

            }

        } catch (Exception e) {
            Log.e("TAGGGGG", "Exception_onActivateComplete: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each setter opens the same package-named private preferences and uses apply, which updates
     * the in-memory copy at once and writes to disk in the background, so the getters see the new
     * value right after the call.
     */
    private static void setIdBannerFacebook(Activity activity, String idAds) {
        SharedPreferences pre = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(ID_BANNER_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeFacebook(Activity activity, String idAds) {
        SharedPreferences pre = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(ID_NATIVE_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeBannerFacebook(Activity activity, String idAds) {
        SharedPreferences pre = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(ID_NATIVE_BANNER_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeBannerAdMob(Activity activity, String idAds) {
        SharedPreferences pre = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(ID_NATIVE_BANNER_ADMOB, idAds);
        editor.apply();
    }

    private static void setEnableFB(Activity activity, String idAds) {
        SharedPreferences pre = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(CHECK_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeAdMob(Activity activity, String idAds) {
        SharedPreferences pre = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(ID_NATIVE_ADMOB, idAds);
        editor.apply();
    }

    private static void setIdBannerAdMob(Activity activity, String idAds) {
        SharedPreferences pre = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(ID_BANNER_ADMOB, idAds);
        editor.apply();
    }

    /**
     * Each string getter returns an empty string when nothing has been saved under its key.
     */
    public static String getIdBannerFB(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        return preferences.getString(ID_BANNER_FB, "");
    }

    public static String getIdNativeFB(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        return preferences.getString(ID_NATIVE_FB, "");
    }

    public static String getIdNativeBannerFB(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        return preferences.getString(ID_NATIVE_BANNER_FB, "");
    }

    public static String getIdNativeBannerAdMob(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        return preferences.getString(ID_NATIVE_BANNER_ADMOB, "");
    }

    /**
     * The flag is kept as a string, not a boolean, and comes back exactly as setEnableFB saved it.
     */
    public static String getEnableFB(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        return preferences.getString(CHECK_FB, "");
    }

    public static String getIdBannerAdMob(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        return preferences.getString(ID_BANNER_ADMOB, "");
    }

    public static String getIdNativeAdMob(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        return preferences.getString(ID_NATIVE_ADMOB, "");
    }

    /**
     * The two counters are ints under their own keys, persisted in the background by apply.
     */
    public static void setNumberBackApp(Activity activity, int number) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_BACK_APP, number);
        editor.apply();
    }
    /**
     * Returns 1, not 0, when nothing has been saved yet.
     */
    public static int getNumberBackApp(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);

        return sharedPreferences.getInt(NUMBER_BACK_APP, 1);
    }
    public static void setNumberBackFile(Activity activity, int number) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_BACK_FILE, number);
        editor.apply();
    }
    /**
     * Same default of 1 as getNumberBackApp.
     */
    public static int getNumberBackFile(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Activity.MODE_PRIVATE);

        return sharedPreferences.getInt(NUMBER_BACK_FILE, 1);
    }

}
