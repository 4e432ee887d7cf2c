/*
 * Shows a title-less connection-loss dialog with a single OK button and hands the press to the
 * host activity. Touching outside does not cancel it, so the OK button is how the user answers.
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

import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.R;

public class ConnectionLossDialogFragment extends DialogFragment {
	private static final String TAG = ConnectionLossDialogFragment.class.getSimpleName();
	private static final Logging LOG = Logging.getInstance();

	/**
	 * Host activities must implement this; onAttach enforces it.
	 */
	public interface OnButtonPressedListener {
		public void onButtonPressed(Button button); 
	}

	private OnButtonPressedListener mCallback;


	public ConnectionLossDialogFragment(){
		LOG.i(TAG, "ConnectionLossDialogFragment");
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		/* This makes sure that the container activity has implemented the callback interface.
		 * If not, it throws an exception
		 */
		try {
			// A failing cast is rethrown naming the activity, so a wrong host fails as soon as it
			// attaches.
			mCallback = (OnButtonPressedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before content is set, which is why this is done here
		// rather than in onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.i(TAG, "onCreateView()");
		
		getDialog().setCanceledOnTouchOutside(false);

		View view = inflater.inflate(R.layout.fragment_connection_loss_dialog, container);
    	
		final Button okButton = (Button) view.findViewById(R.id.okButton);
    	// The tag carries the string resource id so the host's listener can tell which button was
    	// pressed.
    	okButton.setTag(R.string.dialog_connection_loss_ok_button);
		okButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mCallback.onButtonPressed(okButton);				
			}
		});
    	
		return view;
	}
}
