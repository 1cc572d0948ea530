/*
 * Shows the given name in an editable field and, on Save, turns what was typed into a file name
 * before dismissing and calling onSave; Cancel dismisses and calls onCancel. Unlike
 * PermissionDescDialog, the dialog is dismissed before the listener runs.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/**
 * Asks for the name to save a recording under, starting from the recorded name. Save hands the
 * listener a file name ending in ".wav" (the recording is renamed to exactly that name); Cancel
 * tells the listener. Both close the dialog.
 */
public class SaveRecordDialog extends Dialog {
    private static final String EXTENSION = ".wav";
    private OnSaveListener listener;

    /** @param recordName the recorded file's name without ".wav" */
    public SaveRecordDialog(Context context, Resources resources, final String recordName) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_save_record);
        ((TextView) findViewById(R.id.save_record_title)).setText(resources.getString(R.string.save_record_title));
        final EditText nameView = findViewById(R.id.save_record_name);
        // Prefilled, so pressing Save without typing keeps the recorded name.
        nameView.setText(recordName);
        findViewById(R.id.save_record_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name keeps the recorded one; "/" would reach another folder.
                String name = nameView.getText().toString().trim().replace('/', '_');
                if (name.isEmpty()) name = recordName;
                // The check ignores case, so "Take.WAV" is kept as typed while "take" becomes
                // "take.wav"; a blank field gives recordName plus ".wav".
                if (!name.toLowerCase().endsWith(EXTENSION)) name += EXTENSION;
                // Dismissed before the listener is told, on both buttons.
                dismiss();
                if (listener != null) listener.onSave(name, false);
            }
        });
        findViewById(R.id.save_record_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onCancel();
            }
        });
    }

    /**
     * Optional: without a listener both buttons only close the dialog.
     */
    public void setOnSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }

    public interface OnSaveListener {
        /** @param hasNoise no noise option is offered, so always false */
        void onSave(String newName, boolean hasNoise);

        void onCancel();
    }
}
