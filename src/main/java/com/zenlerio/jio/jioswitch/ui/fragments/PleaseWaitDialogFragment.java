/*
 * Shows a full-screen, transparent, non-cancellable wait overlay whose text can be changed while
 * it is shown. onCreate sets the dialog style before onCreateDialog builds the window,
 * onCreateView inflates the layout, and setMessage writes into that layout.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jiocore.support.FileLogger;

public class PleaseWaitDialogFragment extends DialogFragment {
    private static final FileLogger logger =
        FileLogger.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wait overlay cannot be cancelled by the user.
        setCancelable(false);

        View view = inflater.inflate(R.layout.fragment_please_wait_dialog, container);
        return view;
    }

    /**
     * Writes to the inflated message view. Before onCreateView, or after the view is destroyed,
     * getView is null and the call only logs.
     */
    public void setMessage(String message) {
        View view = getView();
        logger.error("PleaseWaitDialogFragment", "setMessage: " + message + ", view=" + view);
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.message);
            textView.setText(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.alertdialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Stretching the window to the parent's size with a transparent background lets the layout
        // itself draw the whole overlay.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        return dialog;
    }

    /**
     * Dismisses even after the host has saved its state, and swallows any exception so callers
     * need no checks.
     */
    public void dismissSafely() {
        try {
            dismissAllowingStateLoss();
        } catch (Exception ignore) {
        }
    }
}
