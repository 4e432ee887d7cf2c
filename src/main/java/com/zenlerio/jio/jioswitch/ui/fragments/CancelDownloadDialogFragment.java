/*
 * Asks the user to confirm leaving the current screen, using yes and no buttons that both report
 * to the host activity, which must implement OnCancelDownloadListener. When the host's simple
 * class name is JioAppsListActivity, the layout's default message is replaced by the
 * cancel-download text. Yes finishes the host activity; No only dismisses the dialog.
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

public class CancelDownloadDialogFragment extends DialogFragment {

	public interface OnCancelDownloadListener {
		void onButtonPressed(Button button);
	}

	private TextFormatter viewStyler;

	private OnCancelDownloadListener listener;

	public CancelDownloadDialogFragment() {
		// Required empty public constructor
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window is used without a null check, and the feature must be requested before any
        // content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        viewStyler = TextFormatter.getInstance(getActivity());
        return dialog;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is always the host activity; attaching to an activity that lacks the
            // interface fails here with a ClassCastException.
            listener = (OnCancelDownloadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }
    
    private void dismissDialog() {
    	this.dismiss();
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Dialog dialog = getDialog();
		dialog.setCanceledOnTouchOutside(false);
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_exit_confirm_dialog, container);
		// Matches on the simple class name only, so any other host keeps the message text that the
		// layout defines.
		if (getActivity().getClass().getSimpleName().equals("JioAppsListActivity")) {
			TextView messageTextView = (TextView) view.findViewById(R.id.message);
			messageTextView.setText(R.string.cancel_download_confirm_message);
		}
		final Button yesButton = viewStyler.toButton(view.findViewById(R.id.yesButton), TextFormatter.regularTypeface);
		// Tags carry string resource ids, so a shared listener can tell Yes from No.
		yesButton.setTag(R.string.back_pressed_yes);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs first, then finish() is called on getActivity(), then the dialog is
				// dismissed.
				listener.onButtonPressed(yesButton);
				getActivity().finish();
				dismissDialog();
			}
		});
		
		final Button noButton = viewStyler.toButton(view.findViewById(R.id.noButton), TextFormatter.regularTypeface);
		noButton.setTag(R.string.exit_confirm_no);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No leaves the activity running and only closes the dialog after the listener
				// runs.
				listener.onButtonPressed(noButton);
				dismissDialog();
			}
		});

		return view;
	}
}
