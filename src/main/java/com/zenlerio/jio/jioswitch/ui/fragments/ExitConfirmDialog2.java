/*
 * Shows a titleless two-button confirmation dialog and reports which button was pressed to the
 * host activity, which onAttach requires to implement ButtonPressedListener. Each button is tagged
 * with the Integer id of its text resource, so the listener can tell the two apart. Each click
 * calls the listener first and then dismisses the dialog.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class ExitConfirmDialog2 extends DialogFragment {
    private ButtonPressedListener listener;
    private TextFormatter dialogUtils;

    public interface ButtonPressedListener {
        void onButtonPressed(Button actionButton);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which is why this
        // happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // DialogFragment builds the dialog before calling onCreateView, so dialogUtils is set by
        // the time the buttons use it.
        dialogUtils = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface makes attaching throw, so the click
            // handlers can call listener without a check.
            this.listener = (ButtonPressedListener)activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnButtonPressedListener");
        }
    }

    private void closeDialog() {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside the dialog do not close it, so the buttons are the way to leave it.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.fragment_exit_confirm_dialog, container);

        final Activity parent = getActivity();

        // Compares the host's simple class name, so only that one activity gets the mobile-data
        // message; other hosts keep the layout's text.
        if (parent.getClass().getSimpleName().equals("JioAppsListActivity")) {
            TextView msgTextView = (TextView) view.findViewById(R.id.message);
            msgTextView.setText(R.string.disable_mobile_data);
        }

        final Button continueButton = dialogUtils.toButton(view.findViewById(R.id.yesButton), TextFormatter.regularTypeface);
        continueButton.setText(R.string.mobile_data_continue);
        // The tag is the string resource id, which lets the listener tell this button from the
        // cancel button.
        continueButton.setTag(Integer.valueOf(R.string.mobile_data_continue));
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onButtonPressed(continueButton);
                closeDialog();
            }
        });

        final Button cancelButton = dialogUtils.toButton(view.findViewById(R.id.noButton), TextFormatter.regularTypeface);
        cancelButton.setText(R.string.mobile_data_cancel);
        cancelButton.setTag(Integer.valueOf(R.string.mobile_data_cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onButtonPressed(cancelButton);
                closeDialog();
            }
        });

        return view;
    }


}
