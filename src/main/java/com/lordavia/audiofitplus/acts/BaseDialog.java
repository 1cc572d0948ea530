/*
 * Base for dialogs whose subclasses supply initView and initData; Dialog calls onCreate once, when
 * the dialog is first shown.
 */
package com.lordavia.audiofitplus.acts;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * A dialog that builds its views when it is created (first show), not in its constructor, so
 * subclasses may set their fields after super(context).
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built before data is loaded, so initData can fill them.
        initView();
        initData();
    }

    protected abstract void initView();

    protected abstract void initData();
}
