/*
 * Shows one promoted app from ConfigFlurry.listMoreAppObject in a title-less dialog, with the
 * layout and view ids looked up by name through ToolsAll. onCreate must keep its order: the window
 * feature before the content, and the views before the listeners and data that use them. The
 * install button opens the app's store page through ToolsAll and closes the dialog; the close
 * button only dismisses. If the entry at index is missing, the exception is printed and the texts
 * and images stay as the layout left them.
 */
package com.lordavia.audiofitplus.acts;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class MoreAppDialog extends Dialog {

    /**
     * The entry to show: RemotesMoreApp sets the one it checked.
     */
    int index = 0;
    private TextView tvTitleApp, tvShortDesApp, tvNumberRating, tvTotalDownload;
    private ImageView icon_ads, imv_cover, btnCloseAds;
    private Button btn_ad_call_to_action;
    private Activity mContext;

    public MoreAppDialog(Activity context, int themeResId) {
        super(context, themeResId);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ToolsAll.getIdLayout(mContext, "dialog_more_apps"));
        initWindow();
        initViews();
        initEvents();
        initMoreApp();
    }

    /**
     * Full width, content height and centred, with a transparent window background so nothing is
     * painted behind the layout.
     */
    public void initWindow() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initEvents() {
        btnCloseAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void initViews() {
        tvTitleApp = findViewById(ToolsAll.findViewId(mContext, "txt_title_app"));
        tvShortDesApp = findViewById(ToolsAll.findViewId(mContext, "txt_shortdes_app"));
        btn_ad_call_to_action = findViewById(ToolsAll.findViewId(mContext, "btn_ad_call_to_action"));
        icon_ads = findViewById(ToolsAll.findViewId(mContext, "icon_ads"));
        imv_cover = findViewById(ToolsAll.findViewId(mContext, "imv_cover"));
        btnCloseAds = findViewById(ToolsAll.findViewId(mContext, "btn_close_ads"));
        tvNumberRating = findViewById(ToolsAll.findViewId(mContext, "tv_number_rating"));
        tvTotalDownload = findViewById(ToolsAll.findViewId(mContext, "tv_install_app"));
    }

    /**
     * Every value is read from listMoreAppObject.get(index). index must be set before show() first
     * triggers onCreate, and ConfigFlurry.initData must already have filled the list.
     */
    private void initMoreApp() {
        try {
            Log.e(ConfigFlurry.TAG, ConfigFlurry.listMoreAppObject.get(index).getName() + " index: " + index);
            tvTitleApp.setText(ConfigFlurry.listMoreAppObject.get(index).getName());
            tvShortDesApp.setText(ConfigFlurry.listMoreAppObject.get(index).getDes());
            tvNumberRating.setText(ConfigFlurry.listMoreAppObject.get(index).getmNumberRate());
            tvTotalDownload.setText(ConfigFlurry.listMoreAppObject.get(index).getmTotalDownload());
            btn_ad_call_to_action.setText("Install Now");
            imv_cover.setVisibility(View.VISIBLE);
            // Picasso loads the cover and the icon asynchronously from the entry's links.
            Picasso.with(mContext).load(ConfigFlurry.listMoreAppObject.get(index).getLinkBanner()).into(imv_cover);
            Picasso.with(mContext).load(ConfigFlurry.listMoreAppObject.get(index).getLinkIcon()).into(icon_ads);
            btn_ad_call_to_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list and index are read again at click time rather than captured when
                    // the dialog was built.
                    ToolsAll.launchToMarketAppPro(mContext, ConfigFlurry.listMoreAppObject.get(index).getPkm());
                    dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
