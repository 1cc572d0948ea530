/*
 * Gives each screen the shared preferences file, an up arrow on the support action bar,
 * keep-screen-on and a permission hook. onRequestPermissionsResult forwards every result to
 * dispatchPermissionResult, which subclasses override. destroyed is set before the framework
 * teardown, so later callbacks can test it.
 */
package com.lordavia.common.act;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * Base of the app's screens: preferences, toolbar, window and the permission-result hook.
 */
public class BaseActivity extends AppCompatActivity {
    /** The one preferences file of the app; SettingActivity, MainActivity and BpmEditView share it. */
    public static final String PREFERENCES_NAME = "PRE_DEFAULT";

    /**
     * Set in onDestroy. Subclasses can check it to skip work that arrives after the screen is
     * gone.
     */
    protected boolean destroyed;
    /**
     * Not changed in this class; subclasses keep it up to date.
     */
    protected boolean dialogShowing;

    public SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    public SharedPreferences getDefaultPreferences() {
        // Returns the same file as getAppPreferences, not the framework's default preferences
        // file.
        return getAppPreferences();
    }

    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar gives null when the theme has no action bar, so the up arrow is set
        // only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setupWindow() {
        // The screen stays on only while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Empty here, so screens that do not override it show no ad button.
     */
    protected void setupAdButton() {
    }

    /** Returns true when the result was handled here; subclasses call it first. */
    public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The return value is dropped. It only matters to overriding subclasses, which use it to
        // learn whether a call to the base version already handled the request code.
        dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before super.onDestroy, so anything the teardown triggers already sees
        // it.
        destroyed = true;
        super.onDestroy();
    }
}
