/*
 * A titleless dialog shows a description and two buttons; each button first calls the matching
 * method of the listener, when one is set, and then dismisses the dialog. The views are looked up
 * once in the constructor, so setDescription and setOnActionListener can be called any time after
 * it, before or while the dialog shows.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/** Tells why a refused permission is needed. Either button tells the listener, then closes. */
public class PermissionDescDialog extends Dialog {
    private final TextView descView;
    private OnActionListener listener;

    public PermissionDescDialog(Context context) {
        super(context);
        // Must come before setContentView, since the window refuses feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permission_desc);
        descView = findViewById(R.id.permission_desc);
        findViewById(R.id.permission_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onConfirm();
                dismiss();
            }
        });
        findViewById(R.id.permission_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel();
                dismiss();
            }
        });
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setDescription(CharSequence description) {
        descView.setText(description);
    }

    public interface OnActionListener {
        void onConfirm();

        void onCancel();
    }
}
