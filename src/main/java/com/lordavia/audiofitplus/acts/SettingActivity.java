/*
 * Settings screen that shows a banner and an optional native ad. Taps on its rows lead to rating,
 * feedback mail, a pro-upgrade dialog, a store page, sharing, and the audio and video lists. It
 * also keeps a six-way tempo-rate choice, stored as a float under "KET_TEMPO_RATE" in the default
 * preferences: initViews selects the matching view and saveTempoRate writes new picks. A local
 * receiver registered in onCreate and unregistered in onDestroy reacts to a remove-ad purchase by
 * hiding the native ad area.
 */
package com.lordavia.audiofitplus.acts;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.rating.DialogRating;
import com.lordavia.audiofitplus.audiolist.ShareDialogFragment;
import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.adcontrol.AdRouter;
import com.lordavia.common.info.StoreHelper;
import com.lordavia.core.service.AdListener;
import com.lordavia.core.service.ILordaViaBannerAdView;
import com.lordavia.core.service.Logger;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView moreAppView;
    private LinearLayout getProLayout;
    private TextView commentView;
    private LinearLayout adsLayout;
    private LinearLayout buyLayout;
    private ILordaViaBannerAdView bannerAdView;
    private TextView removeLogoText;
    private TextView removeAdText;
    private View removeAdButton;
    private View removeLogoButton;
    /**
     * Purchase flags live in "PRE_DEFAULT", a store separate from getDefaultPreferences, which
     * holds the tempo rate.
     */
    private SharedPreferences preferences2;
    private Switch switchView;
    /**
     * Filled in initViews in the order 4, 8, 16, 32, 64, 100, and handled as a radio group: one
     * selected view at a time.
     */
    private List<View> tempoRateViews = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        onShowBanner();
        setupToolbar();
        getSupportActionBar().setTitle(R.string.settings);
        // This must be assigned before initViews, which reads the purchase flags from it.
        preferences2 = getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
        initViews();
        // 注册去广告购买广播
        AppBroadcasts.registerRemoveAdReceiver(purchaseReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null)
            bannerAdView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAdView != null)
            bannerAdView.pause();
    }

    private void onShowBanner() {
        Action.showBanner(this, "banner_history", "ln_banner");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null)
            bannerAdView.destroy();
        // Pairs with the registration in onCreate so the receiver does not outlive this activity.
        AppBroadcasts.unregisterLocalReceiver(purchaseReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds the whole screen: native ad slot, purchase labels, click handlers, store-dependent
     * visibility and the tempo-rate selector.
     */
    private void initViews() {
        setupWindow();

        adsLayout = findViewById(R.id.lvAds);
        // The router may return a ready view at once, or deliver one later through onAdLoaded.
        // Both paths add it to adsLayout and reveal the ad row and its divider line.
        View adNativeView = AdRouter.getInstance().getNativeAdView(AdRouter.facebookNativeAd, new AdListener.AdCallback() {
            @Override
            public boolean onAdLoaded(View view) {
                // A callback arriving after the screen is destroyed returns false instead of
                // adding the view.
                if (destroyed) return false;
                adsLayout.addView(view);
                adsLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.line_ad).setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public void onAdViewsLoaded(View... views) {

            }

            @Override
            public void onAdFailed() {

            }
        });
        if (adNativeView != null) {
            adsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.line_ad).setVisibility(View.VISIBLE);
            adsLayout.addView(adNativeView);
        }
        buyLayout = findViewById(R.id.ll_buy);
        commentView = findViewById(R.id.tv_comment);
        getProLayout = findViewById(R.id.llPGetPro);
        moreAppView = findViewById(R.id.tv_moreapp);
        if (preferences2.getBoolean("KEY_IS_BUY_REMOVE_LOGO", false)) {
            removeLogoText.setText(R.string.mall_purchased);
            removeLogoText.setClickable(false);
            removeLogoButton.setClickable(false);
        }
        if (preferences2.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
            removeAdText.setText(R.string.mall_purchased);
            removeAdText.setClickable(false);
            removeAdButton.setClickable(false);
        }
        commentView.setOnClickListener(this);
        getProLayout.setOnClickListener(this);
        moreAppView.setOnClickListener(this);
        findViewById(R.id.tv_shareapp).setOnClickListener(this);
        findViewById(R.id.tv_audios).setOnClickListener(this);
        findViewById(R.id.tv_videos).setOnClickListener(this);
        findViewById(R.id.tv_advice_problem).setOnClickListener(this);
        // Both purchase rows are hidden here in every case. The non-Google branch below also hides
        // the more-apps row and its divider.
        getProLayout.setVisibility(View.GONE);
        buyLayout.setVisibility(View.GONE);
        if (MyApp.isNotGoogle()) {
            getProLayout.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
            moreAppView.setVisibility(View.GONE);
            findViewById(R.id.line_moreapp).setVisibility(View.GONE);
        }
        tempoRateViews.add(findViewById(R.id.tsTempoRate4));
        tempoRateViews.add(findViewById(R.id.tsTempoRate8));
        tempoRateViews.add(findViewById(R.id.tsTempoRate16));
        tempoRateViews.add(findViewById(R.id.tsTempoRate32));
        tempoRateViews.add(findViewById(R.id.tsTempoRate64));
        tempoRateViews.add(findViewById(R.id.tsTempoRate100));
        // Exact float comparison works because saveTempoRate stores exactly these literals. With
        // nothing stored, the default 0.16 selects the 16 view. Any other stored number leaves all
        // six views unselected.
        float tempoRate = getDefaultPreferences().getFloat("KET_TEMPO_RATE", 0.16f);
        if (tempoRate == 0.04f) {
            findViewById(R.id.tsTempoRate4).setSelected(true);
        } else if (tempoRate == 0.08f) {
            findViewById(R.id.tsTempoRate8).setSelected(true);
        } else if (tempoRate == 0.16f) {
            findViewById(R.id.tsTempoRate16).setSelected(true);
        } else if (tempoRate == 0.32f) {
            findViewById(R.id.tsTempoRate32).setSelected(true);
        } else if (tempoRate == 0.64f) {
            findViewById(R.id.tsTempoRate64).setSelected(true);
        } else if (tempoRate == 1.00f) {
            findViewById(R.id.tsTempoRate100).setSelected(true);
        }
        for (final View v : tempoRateViews) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves first, then selects only the view whose id matches the tapped one; for
                    // example, tapping 32 deselects the other five.
                    saveTempoRate(v);
                    for (View vie : tempoRateViews) {
                        if (vie.getId() == v.getId()) {
                            vie.setSelected(true);
                        } else {
                            vie.setSelected(false);
                        }
                    }
                }
            });
        }
    }

    public void onShowDIalogRate() {
        DialogRating dialogRating = new DialogRating(this);
        dialogRating.show();
    }

    private void saveTempoRate(View v) {
        // 0.16 stays if the id matches none of the six views, matching the read default in
        // initViews.
        float tempoRate = 0.16f;
        if (v.getId() == R.id.tsTempoRate4)
            tempoRate = 0.04f;
        else if (v.getId() == R.id.tsTempoRate8)
            tempoRate = 0.08f;
        else if (v.getId() == R.id.tsTempoRate16)
            tempoRate = 0.16f;
        else if (v.getId() == R.id.tsTempoRate32)
            tempoRate = 0.32f;
        else if (v.getId() == R.id.tsTempoRate64)
            tempoRate = 0.64f;
        else if (v.getId() == R.id.tsTempoRate100)
            tempoRate = 1.00f;
        SharedPreferences.Editor editor = getDefaultPreferences().edit();
        editor.putFloat("KET_TEMPO_RATE", tempoRate);
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        editor.apply();
    }


    /**
     * One listener serves every row registered in initViews, told apart by view id; unmatched ids
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_comment) {
            onShowDIalogRate();
        } else if (v.getId() == R.id.tv_advice_problem) {
            sendFeedbackMail();
        } else if (v.getId() == R.id.llPGetPro) {
            // The dialog is modal: neither Back nor a touch outside closes it, only its buttons.
            com.lordavia.common.widget.CommonDialog dialog = new com.lordavia.common.widget.CommonDialog(this);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.pro_no_ad_and_remove_logo);
            dialog.setPositiveButton(R.string.menu_goto_no_ads, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.lordavia.common.info.StoreHelper.openAppDetails(SettingActivity.this, "com.lordavia.djmixerstudio.pro2");
                }
            });
            dialog.setNegativeButton(R.string.no_thanks, null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears dialogShowing whenever the dialog closes, whichever button was used.
                    SettingActivity.this.dialogShowing = false;
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.tv_moreapp) {
            StoreHelper.openDjStudioPage(this);
        } else if (v.getId() == R.id.tv_shareapp) {
            ShareDialogFragment.newAppInstance().show(getSupportFragmentManager(), "ShareDialogFragment");
        } else if (v.getId() == R.id.tv_audios) {
            startActivity(new Intent(this, AudiosAct.class).putExtra("EXTRA_MY_AUDIO", true));
        } else if (v.getId() == R.id.tv_videos) {
            startActivity(new Intent(this, VideoListActivity.class));
        }
    }

    private void sendFeedbackMail() {
        Uri mailUrl = Uri.parse("mailto:feedback@mail.example");
        // ACTION_SENDTO with a mailto URI offers only mail apps. With none installed, the catch
        // below logs the error and the tap does nothing.
        Intent intent = new Intent(Intent.ACTION_SENDTO, mailUrl);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.advice_problem));
        // Device details go first in the body, followed by the localized prompt text.
        intent.putExtra(Intent.EXTRA_TEXT, getDeviceInfo() + getString(R.string.prease_describe_adviceandproblem));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.d("mailToQuestion error.", e);
        }
    }

    private String getDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("ANDROID_VERSION=").append(Build.VERSION.RELEASE).append("\n");
        sb.append("APP_VERSION_NAME=");
        try {
            PackageManager pm = getPackageManager();
            // If the lookup fails, the version name and app name are left out and the report
            // continues with the device lines.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            sb.append(pi.versionName);
            sb.append("\nAPP_NAME=").append(getString(pi.applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
        }
        sb.append("\n")
                .append("BRAND=").append(Build.BRAND).append("\n")
                .append("PHONE_MODEL=").append(Build.MODEL).append("\n");
        return sb.toString();
    }

    // 广播接收者
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than ACTION_REMOVE_AD is ignored.
            if (intent.getAction().equals(AppBroadcasts.ACTION_REMOVE_AD)) {
                removeAdText.setText(R.string.mall_purchased);
                removeAdText.setClickable(false);
                removeAdButton.setClickable(false);
                // Hides the native ad area shown by initViews once the purchase is reported.
                adsLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen; the super call still runs and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
