/*
 * Shows a one-button alert without a title bar, reading an optional title, an optional message and
 * the button's text resource from its arguments. onCreateDialog prepares the TextFormatter that
 * onCreateView later uses to style the views. The OK button reports itself to the host activity's
 * listener and then dismisses the dialog. show adds the fragment through its own transaction and
 * only logs an IllegalStateException, so a failed commit leaves the dialog unshown.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class AlertDialogFragment extends DialogFragment {

	public interface OnAlertButtonListener {
		void onButtonPressed(Button button);
	}

	private int buttonTextRes = R.string.button_ok;
	private String title;
	private String message;
	private TextFormatter viewStyler;

	OnAlertButtonListener listener;

	public AlertDialogFragment() {
		// Required empty public constructor
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why the title bar
        // is removed here rather than in onCreateView.
        Window window = dialog.getWindow();
		if(window != null)
        	window.requestFeature(Window.FEATURE_NO_TITLE);

        // DialogFragment creates the dialog before onCreateView runs, so viewStyler is ready when
        // the views are styled.
        viewStyler = TextFormatter.getInstance(getActivity());
        return dialog;
	}
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
		// With no activity attached, listener stays null and the cast is skipped.
		if (activity == null) return;
        try {
            listener = (OnAlertButtonListener) activity;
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
		View view = inflater.inflate(R.layout.fragment_alert_dialog, container);
		
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title");
			message = args.getString("message");
			// Without a "button" argument, the default R.string.button_ok is kept.
			buttonTextRes = args.getInt("button", buttonTextRes);
		}
		
		TextView titleTextView = viewStyler.toTextView(view.findViewById(R.id.title), TextFormatter.boldTypeface);
		titleTextView.setText(title);
		titleTextView.setVisibility(title == null ? View.GONE : View.VISIBLE);
		
		TextView messageTextView = viewStyler.toTextView(view.findViewById(R.id.message), TextFormatter.regularTypeface);
		messageTextView.setText(message);
		messageTextView.setVisibility(message == null ? View.GONE : View.VISIBLE);
		
		final Button okButton = viewStyler.toButton(view.findViewById(R.id.okButton), TextFormatter.regularTypeface);
		okButton.setText(getResources().getString(buttonTextRes));
		// The tag holds the text resource id, so the listener can tell which label the pressed
		// button showed.
		okButton.setTag(buttonTextRes);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onButtonPressed(okButton);
				dismissDialog();
			}
		});
		return view;
	}

	@Override
	public void show(FragmentManager manager, String className) {
		// commit throws IllegalStateException when the host has already saved its state; that case
		// is logged here instead of crashing.
		try {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, className);
			transaction.commit();
		} catch (IllegalStateException e) {
			Log.d("AlertDialogFragment", "Exception", e);
		}
	}
}
