/*
 * Modal confirmation dialog with a cancel button and a continue button. Each button reports itself
 * to the host activity through CancelTransferListener and then closes the dialog. onAttach binds
 * the host. onCreateDialog removes the title bar and fetches the TextFormatter. onCreateView,
 * which the dialog lifecycle runs after onCreateDialog, uses that formatter to style both buttons.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class CancelTransferDialogFragment extends DialogFragment {
    private CancelTransferListener listener;
    private TextFormatter utils;

    public interface CancelTransferListener {
        void onButtonPressed(Button button);
    }

    private void dismissDialog() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before the dialog's content
        // is set.
        dialog.getWindow().requestFeature(1);
        this.utils = TextFormatter.getInstance(getActivity());
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement CancelTransferListener, or attaching throws.
            this.listener = (CancelTransferListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must " + "implement OnButtonPressedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel_transfer_dialog, container, false);
        // Taps outside the window do not close the dialog, so the user's choice has to go through
        // one of the buttons.
        getDialog().setCanceledOnTouchOutside(false);
        final Button cancelButton = this.utils.toButton(view.findViewById(R.id.cancelButton), TextFormatter.regularTypeface);
        // Each button's tag is its own string resource ID. Both report through the same
        // onButtonPressed, so the tag is what tells them apart.
        cancelButton.setTag(Integer.valueOf(R.string.dialog_cancel_transfer_cancel_button));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismissal, so it receives the button, and its tag,
                // while the dialog is still showing.
                CancelTransferDialogFragment.this.listener.onButtonPressed(cancelButton);
                CancelTransferDialogFragment.this.dismissDialog();
            }
        });
        final Button continueButton = this.utils.toButton(view.findViewById(R.id.continueButton), TextFormatter.regularTypeface);
        continueButton.setTag(Integer.valueOf(R.string.dialog_cancel_transfer_continue_button));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CancelTransferDialogFragment.this.listener.onButtonPressed(continueButton);
                CancelTransferDialogFragment.this.dismissDialog();
            }
        });
        return view;
    }
}
