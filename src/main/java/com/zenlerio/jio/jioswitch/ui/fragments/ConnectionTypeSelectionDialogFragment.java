/*
 * Offers a choice of connection type in a title-less dialog that touching outside does not cancel,
 * and forwards the pressed button to the host activity. Both option texts and buttons are filled
 * in, but the Bluetooth text and button are hidden with GONE and the button disabled, so only
 * Wi-Fi can be picked. Each button is tagged with its label's string resource id, which lets the
 * host's single onButtonPressed tell them apart.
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

public class ConnectionTypeSelectionDialogFragment extends DialogFragment {

	public interface OnButtonPressedListener {
		public void onButtonPressed(Button button); 
	}

	private OnButtonPressedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		/* This makes sure that the container activity has implemented the callback interface.
		 * If not, it throws an exception
		 */
		try {
			// A failing cast is rethrown naming the activity, so a host lacking the listener fails
			// at attach time.
			mCallback = (OnButtonPressedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Requested in onCreateDialog because a window feature must be set before content is
		// added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_connection_selection_dialog, container);
    	getDialog().setCanceledOnTouchOutside(false);

    	TextView title = (TextView) view.findViewById(R.id.title);
    	title.setText(R.string.dialog_select_connection_type_title);
    	
    	TextView option0 = (TextView) view.findViewById(R.id.option_wifi);
    	option0.setText(R.string.dialog_select_connection_type_message_wifi);
    	
    	String buttonWifi = getResources().getString(R.string.dialog_select_connection_type_button_wifi);
    	final Button wifiButton = (Button) view.findViewById(R.id.wifiButton);
    	wifiButton.setText(buttonWifi);
    	// The host can compare this tag with the Wi-Fi label's resource id to see that Wi-Fi was
    	// chosen.
    	wifiButton.setTag(R.string.dialog_select_connection_type_button_wifi);
    	wifiButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mCallback.onButtonPressed(wifiButton);				
			}
		});

    	TextView option1 = (TextView) view.findViewById(R.id.option_bluetooth);
    	option1.setText(R.string.dialog_select_connection_type_message_bluetooth);
    	// Hidden here and the button below is disabled and hidden too, yet its click listener
    	// stays wired to the same callback.
    	option1.setVisibility(View.GONE);
    	
    	String buttonBlutooth = getResources().getString(R.string.dialog_select_connection_type_button_bluetooth);
    	final Button bluetoothButton = (Button) view.findViewById(R.id.bluetoothButton);
    	bluetoothButton.setText(buttonBlutooth);
    	bluetoothButton.setEnabled(false);
    	bluetoothButton.setTag(R.string.dialog_select_connection_type_button_bluetooth);
    	bluetoothButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mCallback.onButtonPressed(bluetoothButton);				
			}
		});
    	bluetoothButton.setVisibility(View.GONE);
    	
		return view;
	}
}
