/*
 * Inflates dialog_message with no window title and keeps its four views. Buttons are wired only
 * through bind, which sets the text, shows the button and installs a fresh handler. Calling a
 * setter again replaces both the text and the listener.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/**
 * A title, a message and up to two buttons. A button runs its listener (if any), then dismisses
 * the dialog; a button that was never set stays hidden.
 */
public class MessageDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        titleView = findViewById(R.id.message_title);
        messageView = findViewById(R.id.message_text);
        positiveButton = findViewById(R.id.message_positive);
        negativeButton = findViewById(R.id.message_negative);
    }

    @Override
    public void setTitle(int titleId) {
        // Writes into the layout's title view, since the window title bar was removed.
        titleView.setText(titleId);
    }

    public void hideMessage() {
        // GONE collapses the space the message took. Nothing in this class shows it again.
        messageView.setVisibility(View.GONE);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        bind(positiveButton, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        bind(negativeButton, textId, listener);
    }

    private void bind(Button button, int textId, final View.OnClickListener listener) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; a null one still closes the dialog.
                if (listener != null) listener.onClick(v);
                dismiss();
            }
        });
    }
}
