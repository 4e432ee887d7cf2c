/*
 * Shows a one-button dialog that the user must confirm, and closes the host otherwise. The host
 * must be a SplashActivity that implements OnUpgradeConfirmListener. onAttach() stores it in a
 * static field and marks its dialog visible, and onDetach() marks it hidden again. Pressing the
 * button sets the static upgradeConfirmed flag, notifies the listener and dismisses, so onDetach()
 * keeps the host open and clears the flag.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.SplashActivity;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class MandatoryUpgradeDialog extends androidx.fragment.app.DialogFragment {
	/**
	 * Static, so all instances share the last button built; the click handler passes this field to
	 * the listener.
	 */
	private static Button confirmButton;
	/**
	 * Static host shared by all instances; the latest onAttach() overwrites it.
	 */
	private static SplashActivity splashActivity;
	/**
	 * Cleared in onDetach() after a confirmed close, so the next instance starts unconfirmed.
	 */
	private static boolean upgradeConfirmed = false;
	private TextFormatter viewUtils;
	private OnUpgradeConfirmListener listener;

	private void dismissDialog() {
		dismiss();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		splashActivity.setDialogVisible(false);
		// leaving without confirming the upgrade closes the app
		if (!upgradeConfirmed && !splashActivity.isChangingConfigurations())
			splashActivity.finish();
		else
			upgradeConfirmed = false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(1);
		viewUtils = TextFormatter.getInstance(getActivity());
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failure in either cast is rethrown as a new ClassCastException.
			// setDialogVisible(true) runs only when both casts succeed.
			this.listener = ((OnUpgradeConfirmListener) activity);
			splashActivity = (SplashActivity) activity;
			splashActivity.setDialogVisible(true);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(false);
		View v = inflater.inflate(R.layout.fragment_mandatory_upgrade_dialog, container);
		// The message is chosen by the host's simple class name; any other name keeps the layout's
		// own text.
		String activity = getActivity().getClass().getSimpleName();
		if(activity.equals("JioSnwAppShareActivity"))
		{
			((TextView) v.findViewById(R.id.message)).setText(R.string.snw_share_exit);	
		}
		else if(activity.equals("SplashActivity"))
		{
			((TextView) v.findViewById(R.id.message)).setText(R.string.snw_mandatory_app_update);
		}
		confirmButton = (Button) v.findViewById(R.id.yesButton);
		confirmButton = viewUtils.toButton(confirmButton, TextFormatter.regularTypeface);
		confirmButton.setTag(Integer.valueOf(R.string.done_confirm_upgrade));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before the listener call and the close, so onDetach() sees the confirmation and
				// does not finish the activity.
				upgradeConfirmed = true;
				listener.onButtonPressed(confirmButton);
				dismissDialog();
			}
		});
		return v;
	}

	public static abstract interface OnUpgradeConfirmListener {
		public abstract void onButtonPressed(Button button);
	}
}
