/*
 * Reuses the exit-confirm layout as a single-button notice: Yes is relabelled OK and No is hidden.
 * For a JioAppsListActivity host, the message becomes the network-interrupt text. The host
 * activity must implement OnExitConfirmListener, which receives the OK button before the dialog is
 * dismissed.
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

public class ExitConfirmDialogFragment extends DialogFragment {

	public interface OnExitConfirmListener {
		void onButtonPressed(Button button);
	}

	private TextFormatter viewStyler;

	private OnExitConfirmListener listener;

	public ExitConfirmDialogFragment() {
		// Required empty public constructor
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        viewStyler = TextFormatter.getInstance(getActivity());
        return dialog;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnExitConfirmListener) activity;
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
		// Only a host whose simple class name is JioAppsListActivity gets the network-interrupt
		// message; any other host keeps the layout's default text.
		if (getActivity().getClass().getSimpleName().equals("JioAppsListActivity")) {
			TextView messageTextView = (TextView) view.findViewById(R.id.message);
			messageTextView.setText(R.string.continue_network_interrupt_message);
		}
		
		final Button okButton = viewStyler.toButton(view.findViewById(R.id.yesButton), TextFormatter.regularTypeface);
		okButton.setText("OK");
		// The tag is what tells the listener that this press came from the network-interrupt
		// dialog, since the label is a fixed literal.
		okButton.setTag(R.string.network_interrupt_yes);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onButtonPressed(okButton);
				dismissDialog();
			}
		});
		
		Button noButton = viewStyler.toButton(view.findViewById(R.id.noButton), TextFormatter.regularTypeface);
		// No is hidden, not removed, and gets no click listener, so OK is the only way to respond
		// besides back.
		noButton.setVisibility(View.GONE);
		return view;
	}
}
