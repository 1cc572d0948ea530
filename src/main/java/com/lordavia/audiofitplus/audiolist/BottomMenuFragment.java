/*
 * A dialog pinned to the bottom of the screen, built from R.layout.bottom_menu with two buttons.
 * The owner sets the listener before showing it, and only Delete reaches the listener.
 */
package com.lordavia.audiofitplus.audiolist;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lordavia.audiofitplus.R;

/** A menu at the bottom of the screen: Delete (tells the listener) and Cancel; both close it. */
public class BottomMenuFragment extends DialogFragment {
    private BottomMenuListener listener;

    public void setListener(BottomMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These window calls work here because the dialog only receives its content after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        View view = inflater.inflate(R.layout.bottom_menu, container, false);
        view.findViewById(R.id.bottom_menu_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener acts while the
                // menu is already closing.
                dismiss();
                // With no listener set, Delete just closes the menu.
                if (listener != null) listener.onDelete();
            }
        });
        view.findViewById(R.id.bottom_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public interface BottomMenuListener {
        void onDelete();
    }
}
