/*
 * A titleless dialog whose message and cancel button are set after construction; the button calls
 * cancel(), which, as Dialog defines it, runs any OnCancelListener set on the dialog and then
 * dismisses it.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/** A spinning wheel with a message while something is worked on; its cancel button cancels it. */
public class WaitDialog extends Dialog {
    private final TextView messageView;
    private final View cancelButton;

    public WaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wait);
        messageView = findViewById(R.id.wait_message);
        cancelButton = findViewById(R.id.wait_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setCancelVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
