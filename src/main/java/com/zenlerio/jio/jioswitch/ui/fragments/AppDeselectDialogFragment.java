/*
 * Shows a title-less modal dialog asking whether a deselected app should still be installed, and
 * reports the answer to the hosting activity. onAttach takes the activity as the listener.
 * onCreateView reads the list position from the fragment arguments and sets up the title, the
 * question and two buttons. Each button passes itself and that position to the listener, then
 * dismisses the dialog.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.R;

public class AppDeselectDialogFragment extends DialogFragment {

    private static final Logging LOG = Logging.getInstance();
    private static final String TAG = "AppDeselectDialogFragment";

    public static final int EXTRA_SELECTED_POSITION = 1;

    private OnButtonPressedListener mCallback;
    private int mSelectedPosition;

    public interface OnButtonPressedListener {
        public void onButtonPressed(Button b, int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing here, at attach time, reports a host activity that lacks the listener before any
        // button can be pressed.
        try {
            mCallback = (OnButtonPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar must be removed before the dialog gets its content, so it is done as soon
        // as the dialog is built; the layout supplies its own title view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_deselect_dialog, container, false);
        // The key must match the one the caller puts in the arguments; Bundle.getInt returns 0
        // when the key is absent.
        mSelectedPosition = getArguments().getInt("com.zenlerio.jio.jioswitch.selected_position");
        LOG.i(TAG, "mSelectedPosition=" + mSelectedPosition);

        // Touches outside are ignored. The back key can still cancel the dialog, and then the
        // listener is not called.
        getDialog().setCanceledOnTouchOutside(false);

        ((TextView) (view.findViewById(R.id.title)))
        .setText(R.string.dialog_app_deselect_title);
        ((TextView) (view.findViewById(R.id.question)))
        .setText(R.string.dialog_app_deselect_question);

        final String installText = getResources().getString(R.string.dialog_app_deselect_install_button);
        final String notInstallText = getResources().getString(R.string.dialog_app_deselect_not_install_button);

        final Button installButton = ((Button) (view.findViewById(R.id.installButton)));
        installButton.setText(installText);
        // The tag is the label's string resource id, so the listener can tell the buttons apart
        // without comparing label text.
        installButton.setTag(R.string.dialog_app_deselect_install_button);
        installButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs before dismissal, so it still sees the dialog showing.
                mCallback.onButtonPressed(installButton, mSelectedPosition);
                close();
            }
        });

        final Button notInstallButton = ((Button) (view.findViewById(R.id.notInstallButton)));
        notInstallButton.setText(notInstallText);
        notInstallButton.setTag(R.string.dialog_app_deselect_not_install_button);
        notInstallButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallback.onButtonPressed(notInstallButton, mSelectedPosition);
                close();
            }
        });


        return view;
    }

    private void close() {
        dismiss();
    }
}
