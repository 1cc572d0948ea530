/*
 * Builds the layout and installs both button handlers once, in the constructor. The setters only
 * swap the texts and the stored listeners that the handlers read at click time, so they can be
 * called in any order, before or after show. The title and message views are made visible only
 * when they are set.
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
 * A question with OK and Cancel. A button runs its own listener and the OnButtonClickListener
 * (onConfirm / onCancel), then closes the dialog.
 */
public class ConfirmDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * Any of these three may be null; the handlers skip a null one.
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private OnButtonClickListener buttonClickListener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        titleView = findViewById(R.id.confirm_title);
        messageView = findViewById(R.id.confirm_message);
        positiveButton = findViewById(R.id.confirm_positive);
        negativeButton = findViewById(R.id.confirm_negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own listener runs first, then the dialog-wide callback, then the
                // dialog closes. Neither listener can keep the dialog open.
                if (positiveListener != null) positiveListener.onClick(v);
                if (buttonClickListener != null) buttonClickListener.onConfirm();
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) negativeListener.onClick(v);
                // Only a button click reaches onCancel; closing the dialog any other way calls
                // neither method.
                if (buttonClickListener != null) buttonClickListener.onCancel();
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(int titleId) {
        // Writes into the layout's own title view, since the window title bar was removed.
        titleView.setText(titleId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        // Also makes the message visible.
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        positiveButton.setText(textId);
        positiveListener = listener;
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        negativeButton.setText(textId);
        negativeListener = listener;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        buttonClickListener = listener;
    }

    public interface OnButtonClickListener {
        void onCancel();

        void onConfirm();
    }
}
