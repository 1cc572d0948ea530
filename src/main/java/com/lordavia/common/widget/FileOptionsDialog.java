/*
 * Shows the file name and a Delete row that closes the dialog and then hands on the path. Because
 * the dismiss listener reports every close, after Delete the callback hears both onDeleteClick and
 * onDismiss. The dialog removes nothing itself.
 */
package com.lordavia.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

import java.io.File;

/**
 * What can be done with a file: shows its name and a Delete option. Delete closes the dialog and
 * hands the path to the callback; the callback hears of every close.
 */
public class FileOptionsDialog extends Dialog {

    /** type says what kind of file it is (2: an audio file); all kinds offer Delete. */
    public FileOptionsDialog(Activity activity, int type, final String path, final Callback callback) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_file_options);
        ((TextView) findViewById(R.id.file_options_name)).setText(new File(path).getName());
        findViewById(R.id.file_options_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // callback must not be null. The path is the one given to the constructor, passed
                // on unchanged.
                callback.onDeleteClick(path);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss();
            }
        });
    }

    public interface Callback {
        void onDeleteClick(String path);

        void onDismiss();
    }
}
