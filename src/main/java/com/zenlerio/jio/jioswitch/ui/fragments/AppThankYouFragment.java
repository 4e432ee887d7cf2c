/*
 * Shows the closing screen of a transfer: a formatted message and one button whose click is handed
 * to the host activity. newInstance packs the sender and failure flags into the arguments,
 * onCreate reads them back, and onCreateView uses them to pick the colour, button label and
 * message text. onAttach must bind the host as OnButtonPressedListener before any click, since the
 * click handler calls it without a check.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class AppThankYouFragment extends Fragment {
    private static final FileLogger logger = FileLogger.getInstance();
    protected OnButtonPressedListener buttonListener;
    private TextFormatter fontHelper;
    private boolean sender;
    private int textColor;
    private Button nextButton;
    private TextView messageView;
    private boolean reportSendingFailed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = this.getArguments();
        // With no arguments both flags stay false, which gives the receiver layout with no failure
        // notice.
        if (args != null) {
            sender = args.getBoolean("Sender");
            reportSendingFailed = args.getBoolean("ReportSendingFailed");
        }
        fontHelper = TextFormatter.getInstance(getActivity());
    }

    /**
     * The bundle keys here must match the ones read in onCreate, or the flags fall back to false.
     */
    public static AppThankYouFragment newInstance(boolean sender, boolean isSendingFailed) {
        logger.info("AppThankYouFragment", "newInstance(" + sender + ")");
        Bundle arguments = new Bundle();
        arguments.putBoolean("Sender", sender);
        arguments.putBoolean("ReportSendingFailed", isSendingFailed);
        AppThankYouFragment thankYouFragment = new AppThankYouFragment();
        thankYouFragment.setArguments(arguments);
        return thankYouFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thank_you, container, false);
        // The sender side gets red text and an exit button, and the receiver side gets orange text
        // and a continue button.
        textColor = sender ? TextFormatter.redColor : TextFormatter.orangeColor;

        nextButton = fontHelper.toButton(view.findViewById(R.id.nextButton), TextFormatter.boldTypeface);
        nextButton.setText(sender ? R.string.button_exit : R.string.button_continue);
        // The tag repeats the label's string resource id, so the listener can tell exit from
        // continue by the button it receives.
        nextButton.setTag(sender ? R.string.button_exit : R.string.button_continue);
        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonListener.onButtonPressed(nextButton);
            }
        });
        messageView = (TextView) view.findViewById(R.id.message);
        String msgText = getResources().getString(R.string.app_exit_message);
        // The failure notice is put in front of the exit message only when the report failed and
        // isLyfDialogRequired returns false. For example, a failed report with the dialog not
        // required shows the failure text followed by the exit message.
        if(!JioSwitchApplication.isLyfDialogRequired() &&  reportSendingFailed){
            msgText = getResources().getString(R.string.box_connection_failed_message).concat(msgText);
        }
        logger.info("AppThankYouFragment", "onCreateView: exit text="+ msgText);
        Spannable stringSpan = fontHelper.applyFormatSpans(msgText, textColor, 0, 1.0F);
        messageView.setText(stringSpan);
        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        FragmentActivity act;
        // Before the fragment has an activity, no listener is bound and the method returns without
        // error.
        if ((act = getActivity()) == null) {
            return;
        }
        try {
            buttonListener = (OnButtonPressedListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement OnButtonPressedListener");
        }
    }

    public interface OnButtonPressedListener {
        void onButtonPressed(Button button);
    }
}
