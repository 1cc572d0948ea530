/*
 * Inflates dialog_ad_progress without a title bar and keeps its three views. Callers drive it
 * while work runs, setting the message once and the progress as it moves.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/** A message with a progress bar and an "n/N" count (the ad slot beside it stays empty: no ad service). */
public class AdProgressDialog extends Dialog {
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final TextView countView;

    public AdProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ad_progress);
        messageView = findViewById(R.id.ad_progress_message);
        progressBar = findViewById(R.id.ad_progress_bar);
        countView = findViewById(R.id.ad_progress_count);
    }

    public void setMessageRes(int resId) {
        messageView.setText(resId);
    }

    public void setProgress(int progress) {
        // Leaves the max and the count text as they were, so the "n/N" text can lag behind the
        // bar.
        progressBar.setProgress(progress);
    }

    public void setProgressWithMax(int progress, int max) {
        // The max is set before the progress so the bar does not clamp the new value to the old
        // max. The count shows the raw numbers; for example, 3 of 10 reads "3/10".
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        countView.setText(progress + "/" + max);
    }
}
