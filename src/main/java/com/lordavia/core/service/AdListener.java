/*
 * Only a namespace for the nested AdCallback; onAdViewsLoaded takes any number of views, including
 * none, as varargs.
 */
package com.lordavia.core.service;

import android.view.View;

/** Callbacks of the app's ad views. */
public interface AdListener {

    /** Told when an ad view arrives or fails; onAdLoaded returns false to refuse the view. */
    interface AdCallback {
        boolean onAdLoaded(View view);

        void onAdViewsLoaded(View... views);

        void onAdFailed();
    }
}
