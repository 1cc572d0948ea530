/*
 * Adds nothing to GridLayoutManager: the constructor passes the context and column count straight
 * through.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/** A grid of spanCount columns for the video list on tablets. */
public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
