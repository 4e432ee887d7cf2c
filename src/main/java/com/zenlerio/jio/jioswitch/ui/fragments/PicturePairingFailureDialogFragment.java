/*
 * Shows a title-less dialog reporting that picture pairing failed, with a single retry button. The
 * host activity must implement OnButtonPressedListener, which onAttach checks. A press hands the
 * button to that listener and then dismisses the dialog.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jioswitch.R;

/**
 * A dialog fragment shown when picture pairing fails, offering a retry.
 */
public class PicturePairingFailureDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; the button's tag holds the retry string resource id, so
     * the handler can tell which button fired.
     */
    public interface OnButtonPressedListener {
        public void onButtonPressed(Button button);
    }

    /** Callback post button press. */
    OnButtonPressedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clearer message if the host does not implement the
            // callback.
            mCallback = (OnButtonPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this is done as the dialog
        // is created, ahead of the layout from onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment.
        View view = inflater.inflate(R.layout.fragment_picture_pairing_failure_dialog, container);

        // Taps outside the dialog do not dismiss it, so the user leaves through the retry button
        // or the back key.
        getDialog().setCanceledOnTouchOutside(false);

        // Fill in message.
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(R.string.dialog_picture_pairing_failure_title);
        TextView messageView= (TextView) view.findViewById(R.id.message);
        messageView.setText(R.string.dialog_picture_pairing_failure_message);

        // Fill in retry button.
        String okText = getResources().getString(R.string.dialog_picture_pairing_failure_retry_button);
        final Button okButton = (Button) view.findViewById(R.id.tryAgainButton);
        okButton.setText(okText);
        okButton.setTag(R.string.dialog_picture_pairing_failure_retry_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs before dismissal, while the dialog is still attached.
                mCallback.onButtonPressed(okButton);
                close();
            }
        });

        return view;
    }

    private void close() {
        dismiss();
    }
}
