/*
 * Asks the user to rate the app in a dialog that ignores outside taps and cancellation. The two
 * text choices go to the host's NoticeDialogListener, which is bound in onAttach. The back key is
 * handled here instead: it stores a not-now choice with its time in preferences, sends an
 * analytics event, dismisses the dialog and clears the application's in-progress flag.
 * onCreateDialog must run before onCreateView, because it creates the TextFormatter that
 * onCreateView uses.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RateUsDialogFragment.NoticeDialogListener} interface
 * to handle interaction events.
 */
public class RateUsDialogFragment extends DialogFragment {
    private static final AnalyticsEventSender eventTracker = AnalyticsEventSender.getInstance();
    /**
     * Bound in onAttach, and both click handlers call it without a null check.
     */
    NoticeDialogListener listener;
    private TextFormatter fontHelper;




    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // custom dialog

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Cancel and outside touch are turned off here and again in onCreateView on the same
        // dialog, so only the two choices or the back key close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Created here rather than in onCreateView, because the dialog is built first and
        // onCreateView depends on it.
        fontHelper = TextFormatter.getInstance(getActivity());
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {

                    eventTracker.sendEvents(getResources().getStringArray(R.array.hs_notnow_button), JioSwitchApplication.getAppContext());
                    // The back key counts as a not-now choice: the flag and the current epoch time
                    // in milliseconds are stored as preferences.
                    JioSwitchApplication.recordBooleanPreference("notNowClicked", true);
                    JioSwitchApplication.recordLongPreference("milliSecondsWhenNotNowClicked", System.currentTimeMillis());
                    dismiss();
                    JioSwitchApplication.setInProgress(false);

                }
                // Returning true for every key consumes all key events, so no key press cancels
                // the dialog by default handling.
                return true;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        View view = inflater.inflate(R.layout.rateus_dialog, container);
        TextView textView = fontHelper.toTextView(view.findViewById(R.id.titleTextView), TextFormatter.boldTypeface);
        textView.setText(getResources().getString(R.string.rateus_dialog_title));

        textView = fontHelper.toTextView(view.findViewById(R.id.messageTextView), TextFormatter.regularTypeface);
        textView.setText(getResources().getString(R.string.rateus_dialog_msg));

        textView = fontHelper.toTextView(view.findViewById(R.id.notNowtextView), TextFormatter.regularTypeface);
        textView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Unlike the back key, this path records nothing itself; the host decides
                        // what to store and whether to dismiss.
                        listener.onNotNowClicked(
                                RateUsDialogFragment.this);

                    }
                }
        );


        textView = fontHelper.toTextView(view.findViewById(R.id.rateJioSwitchTextView), TextFormatter.regularTypeface);
        textView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The fragment itself is passed so the host can dismiss this dialog.
                        listener.onRateClicked(
                                RateUsDialogFragment.this);

                    }
                }
        );

                return view;
    }

    public interface NoticeDialogListener {
        public void onRateClicked(DialogFragment dialog);

        public void onNotNowClicked(DialogFragment dialog);
    }
}
