/*
 * Adds nothing to LinearLayoutManager: a vertical list layout built from only a context.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** The video list's linear layout. */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
