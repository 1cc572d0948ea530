/*
 * A LinearLayoutManager with the default vertical layout that adds nothing to its parent.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** The layout manager of the local songs list. */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
