/*
 * Puts the file's name into the record_saved_delete text and wires the two buttons to the
 * listener. The dialog deletes nothing itself; it only passes the path on. Each button calls the
 * listener before dismiss, so both listener methods run while the dialog is still showing.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

import java.io.File;

/**
 * Offers to delete a file just made: Delete hands the path to the listener, Keep only tells it;
 * both close the dialog.
 */
public class ConfirmDeleteDialog extends Dialog {

    /** @param type what the file is; 1, the only kind asked about, is a saved recording */
    public ConfirmDeleteDialog(Context context, int type, final String path, final OnDeleteListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_delete);
        ((TextView) findViewById(R.id.delete_message)).setText(
                context.getString(R.string.record_saved_delete, new File(path).getName()));
        findViewById(R.id.delete_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener must not be null, or either click throws before the dialog closes.
                listener.onDelete(path);
                dismiss();
            }
        });
        findViewById(R.id.delete_keep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dismiss();
            }
        });
    }

    public interface OnDeleteListener {
        void onDelete(String path);

        void onCancel();
    }
}
