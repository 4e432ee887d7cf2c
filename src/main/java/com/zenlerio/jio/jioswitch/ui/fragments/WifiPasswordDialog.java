/*
 * Asks for the password of one network and reports it to the host activity through
 * OnPasswordEnteredListener. newInstance() stores the SSID in the arguments and onCreateDialog()
 * reads it back, so the dialog must be built through newInstance(). A non-empty password is passed
 * along with the SSID. The cancel button and a cancel of the dialog both pass null for both
 * values. Neither button dismisses the dialog in this class.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class WifiPasswordDialog  extends androidx.fragment.app.DialogFragment {
	private static final FileLogger logger = FileLogger.getInstance();
	private Button cancelButton;
	private Button continueButton;

	private String ssid;
	private OnPasswordEnteredListener listener;
	private boolean hasError = false;

	private TextFormatter viewUtils;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() is null for an instance not made by newInstance(), and this call then
		// throws.
		this.ssid = getArguments().getString("SSID");
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(1);
		viewUtils = TextFormatter.getInstance(getActivity());
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		logger.info("WifiPasswordInputDialogFragment", "onCancel() - error? " + this.hasError);
		super.onCancel(dialog);
		// Sends the same (null, null) report as the cancel button, so the host sees a back-key
		// cancel and a button cancel alike.
		this.listener.onPasswordEntered(null, null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		logger.info("WifiPasswordInputDialogFragment", "onDismiss() - error? " + this.hasError);
		super.onDismiss(dialog);
	}

	public static WifiPasswordDialog newInstance(String ssid) {
		WifiPasswordDialog dialog = new WifiPasswordDialog();
		Bundle args = new Bundle();
		args.putString("SSID", ssid);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.listener = ((OnPasswordEnteredListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_wifi_password_input_dialog, container);
		getDialog().setCanceledOnTouchOutside(false);

		TextView message = (TextView) v.findViewById(R.id.title);
		message = this.viewUtils.toTextView(message, TextFormatter.regularTypeface);
		message.setText(R.string.dialog_wifi_password_input_title);

		final EditText passwordET = (EditText) v.findViewById(R.id.passwordEditText);

		this.continueButton = ((Button) v.findViewById(R.id.continueButton));
		this.continueButton = this.viewUtils.toButton(this.continueButton, TextFormatter.regularTypeface);
		// The tag is the view's own id resource.
		this.continueButton.setTag(R.id.continueButton);
		this.continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordET.getText().toString();
				// An empty field is not reported. The hint changes to the blank-password text and
				// the dialog stays open for another try.
				if (password.length() > 0)
					WifiPasswordDialog.this.listener.onPasswordEntered(WifiPasswordDialog.this.ssid, password);
				else {
					passwordET.setHint(R.string.dialog_password_blank);
				}
				// Runs after both branches, so it is logged even when nothing was entered.
				WifiPasswordDialog.logger.error("WifiPasswordInputDialogFragment", "onClick() password entered for " + WifiPasswordDialog.this.ssid);
			}
		});
		this.cancelButton = ((Button) v.findViewById(R.id.cancelButton));
		this.cancelButton = this.viewUtils.toButton(this.cancelButton, TextFormatter.regularTypeface);
		this.cancelButton.setTag(R.id.cancelButton);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiPasswordDialog.logger.error("WifiPasswordInputDialogFragment", "onClick() cancelled password entry " + WifiPasswordDialog.this.ssid);
				// A null SSID is how the host tells a cancel from an entered password.
				WifiPasswordDialog.this.listener.onPasswordEntered(null, null);
			}
		});
		return v;
	}

	public static abstract interface OnPasswordEnteredListener {
		/**
		 * ssid and password are both null on cancel; otherwise password is non-empty.
		 */
		public abstract void onPasswordEntered(String ssid, String password);
	}
}
