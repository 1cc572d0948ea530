/*
 * A plain dialog with no title whose only content is an indeterminate spinner.
 */
package com.lordavia.audiofitplus.acts;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The wait shown while an ad loads: a spinner on a transparent window that AdsUtil sizes.
 */
public class LoadingStartDialog extends Dialog {

    public LoadingStartDialog(Activity activity) {
        super(activity);
        // The title feature must be dropped before any content is set, which is why this call sits
        // in the constructor and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
    }
}
