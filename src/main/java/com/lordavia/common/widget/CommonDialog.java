/*
 * Hides the message view only after the parent has built the layout. The title and buttons are set
 * exactly as on MessageDialog.
 */
package com.lordavia.common.widget;

import android.content.Context;

/**
 * A title with a positive and a negative button: a MessageDialog without its message.
 */
public class CommonDialog extends MessageDialog {

    public CommonDialog(Context context) {
        super(context);
        hideMessage();
    }
}
