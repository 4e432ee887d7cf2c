/*
 * Shows a full-screen waiting dialog that the user cannot cancel, drawn over a transparent window
 * with its own style and animation. onCreate sets the style, then onCreateDialog sizes and clears
 * the window, and onCreateView inflates the layout. Callers close it through dismissSafely.
 * Loading the class also calls FileLogger.getInstance().
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;

public class PermissionAwaitDialog extends DialogFragment {
    static {
        FileLogger.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Neither the back key nor outside touches dismiss the dialog.
        setCancelable(false);
        View v = inflater.inflate(R.layout.permission_await_dialog, container);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is STYLE_NORMAL. The style must be set here, because onCreate runs before
        // onCreateDialog builds the dialog.
        setStyle(0, R.style.alertdialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window fills the screen and its background is cleared, so only the inflated layout
        // is visible.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        return dialog;
    }

    /**
     * Any exception from dismissAllowingStateLoss() is discarded, so callers need no handling.
     */
    public void dismissSafely() {
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
