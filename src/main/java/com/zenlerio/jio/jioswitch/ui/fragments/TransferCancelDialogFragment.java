/*
 * Asks the user whether to stop a transfer, in a dialog with no title bar that ignores touches
 * outside it. Each of its two buttons first reports itself to the hosting activity through
 * OnButtonPressedListener and then dismisses the dialog. The activity tells the buttons apart by
 * the string resource id stored as each button's tag.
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

public class TransferCancelDialogFragment extends DialogFragment {
    
    /**
     * The hosting activity must implement this; onAttach enforces it by throwing a
     * ClassCastException that names the activity.
     */
    public interface OnButtonPressedListener {
        public void onButtonPressed(Button button);
    }

    private OnButtonPressedListener mCallback;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnButtonPressedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the content view is set, so it is done here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With attachToRoot false the view is returned unattached, and the dialog adds it as its
        // content.
        View v = inflater.inflate(R.layout.fragment_cancel_transfer_dialog, container, false);
        
        getDialog().setCanceledOnTouchOutside(false);
        
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(R.string.dialog_cancel_transfer_title);
        TextView question = (TextView)v.findViewById(R.id.question);
        question.setText(R.string.dialog_cancel_transfer_question);
        
        String cancelText = getResources().getString(R.string.dialog_cancel_transfer_cancel_button);
        String continueText = getResources().getString(R.string.dialog_cancel_transfer_continue_button);

        final Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        cancelButton.setText(cancelText);
        // The tag is the label's string resource id, which gives the callback a value to compare
        // that doesn't change with the translated text.
        cancelButton.setTag(R.string.dialog_cancel_transfer_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so the activity sees the press while the
                // dialog is still showing.
                mCallback.onButtonPressed(cancelButton);
                close();
            }
        });
        
        final Button continueButton = (Button) v.findViewById(R.id.continueButton);
        continueButton.setText(continueText);
        continueButton.setTag(R.string.dialog_cancel_transfer_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mCallback.onButtonPressed(continueButton);
                close();
            }
        });
        return v;
    }
    
    private void close() {
        dismiss();
    }
}
