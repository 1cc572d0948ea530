/*
 * Promotes one randomly chosen entry of ConfigFlurry.listMoreAppObject. If that entry's package is
 * already installed, the "open_app" ad runs instead; otherwise a MoreAppDialog opens at that
 * entry's index. Any exception also falls back to the ad. Nothing happens for a null activity or a
 * null or empty list.
 */
package com.lordavia.audiofitplus.acts;

import android.app.Activity;

import java.util.Random;

public class RemotesMoreApp {
    public static MoreAppDialog mMoreAppDialog;

    public static void showMoreApp(Activity mainActivity) {
        try {
            if (mainActivity != null && ConfigFlurry.listMoreAppObject != null && ConfigFlurry.listMoreAppObject.size() > 0) {
                Random rand = new Random();
                // nextInt(size) yields 0 to size-1, for example 0, 1 or 2 for three entries.
                int vt = rand.nextInt(ConfigFlurry.listMoreAppObject.size());
                if (ToolsAll.checkInstalled(ConfigFlurry.listMoreAppObject.get(vt).getPkm(), mainActivity)) {
                    AdsUtil.loadAndRunads(mainActivity, "open_app");
                } else {
                    mMoreAppDialog = new MoreAppDialog(mainActivity, ToolsAll.getIdStyle(mainActivity, "CustomDialog"));
                    mMoreAppDialog.index = vt;
                    mMoreAppDialog.show();
                }
            }
        } catch (Exception e) {

            AdsUtil.loadAndRunads(mainActivity, "open_app");
            e.printStackTrace();
        }
    }
}
