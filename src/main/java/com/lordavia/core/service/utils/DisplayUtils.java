/*
 * Multiplies by the display density and rounds: 10 dp at density 1.5 gives 15 px.
 */
package com.lordavia.core.service.utils;

import android.content.Context;

/** Screen unit conversions. */
public class DisplayUtils {

    /** dp to whole pixels, rounded. */
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
