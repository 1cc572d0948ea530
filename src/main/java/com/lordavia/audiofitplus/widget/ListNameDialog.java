/*
 * Shows a modal prompt for a list name, reusing the file_save layout with its title and hint
 * replaced. OK passes a non-empty name to the optional Callback and closes the dialog. An empty
 * field shows a toast and leaves the dialog open. Cancel notifies the Callback and closes.
 */
package com.lordavia.audiofitplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;

public class ListNameDialog extends Dialog {

    /**
     * Null until setListener is called. Both click handlers check for null, so the dialog still
     * works without a listener.
     */
    private Callback listener;
    private EditText nameInput;

    public ListNameDialog(Context context) {
        super(context, R.style.default_dialog);
        setContentView(R.layout.file_save);
        TextView view = (TextView) findViewById(R.id.name_title);
        view.setText(R.string.add_list);
        nameInput = (EditText) findViewById(R.id.filename);
        nameInput.setHint(R.string.list_name);
        Button butOK = (Button) findViewById(R.id.butOK);
        Button butCancel = (Button) findViewById(R.id.butCancel);
        // okListener and cancelListener are field initializers, which run before this constructor
        // body, so both are already non-null here.
        butOK.setOnClickListener(okListener);
        butCancel.setOnClickListener(cancelListener);
    }

    private View.OnClickListener okListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String listName = nameInput.getText().toString();
            // TextUtils.isEmpty only tests for null or zero length, so a name made only of spaces
            // is accepted and passed on.
            if (TextUtils.isEmpty(listName)) {
                Toast.makeText(getContext(), R.string.list_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // The callback runs before dismiss, so it sees the dialog still showing.
            if (listener != null) {
                listener.onNameEntered(listName);
            }
            dismiss();
        }
    };
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only this button's handler calls onCancel in this class; closing the dialog any
            // other way does not reach the Callback.
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        }
    };

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public interface Callback {
        void onCancel();

        void onNameEntered(String name);
    }
}
