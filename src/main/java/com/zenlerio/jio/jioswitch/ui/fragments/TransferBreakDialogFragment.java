/*
 * One-button dialog whose OK button reports itself to the host activity through
 * TransferBreakListener and then closes the dialog. onAttach binds the host. onCreateDialog
 * removes the title bar and fetches the TextFormatter, which onCreateView, running after it, uses
 * to style the button.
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
import com.zenlerio.jio.jiocore.support.FileLogger;

public class TransferBreakDialogFragment extends DialogFragment {
    private static final FileLogger LOG = FileLogger.getInstance();
    private TransferBreakListener listener;
    private TextFormatter utils;

    public interface TransferBreakListener {
        void onButtonPressed(Button button);
    }

    public TransferBreakDialogFragment() {
        LOG.info("TransferBreakDialogFragment", "TransferBreakDialogFragment");
    }

    private void dismissDialog() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, requested before any content is set.
        dialog.getWindow().requestFeature(1);
        this.utils = TextFormatter.getInstance(getActivity());
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching to a host that does not implement TransferBreakListener throws.
            this.listener = (TransferBreakListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must " + "implement OnButtonPressedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.info("TransferBreakDialogFragment", "onCreateView()");
        // Taps outside the window do not close the dialog, so the OK button is the way to close
        // it.
        getDialog().setCanceledOnTouchOutside(false);
        // This two-argument inflate attaches the view to container whenever container is non-null.
        View view = inflater.inflate(R.layout.fragment_broken_transfer_dialog, container);
        final Button okButton = this.utils.toButton(view.findViewById(R.id.okButton), TextFormatter.regularTypeface);
        // The tag holds the button's string resource id, which gives the listener a value to
        // identify the button by.
        okButton.setTag(Integer.valueOf(R.string.dialog_broken_transfer_ok_button));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told before the dialog dismisses itself.
                TransferBreakDialogFragment.this.listener.onButtonPressed(okButton);
                TransferBreakDialogFragment.this.dismissDialog();
            }
        });
        return view;
    }
}
