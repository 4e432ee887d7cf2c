package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;

public class PermissionAwaitDialog extends androidx.fragment.app.c_2 {
    static {
        FileLogger.getInstance();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        j(false);
        View v = inflater.inflate(R.layout.permission_await_dialog, container);
        return v;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        b(0, R.style.alertdialog);
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        Dialog dialog = super.n(savedInstanceState);
        // The window fills the screen with a transparent background, so only the inflated layout
        // is visible.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        return dialog;
    }

    /**
     * Any exception from q0() is discarded, so callers need no handling.
     */
    public void dismissSafely() {
        try {
            q0();
        } catch (Exception e) {
        }
    }
}
