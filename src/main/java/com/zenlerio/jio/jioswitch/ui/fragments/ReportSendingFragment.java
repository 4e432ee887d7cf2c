/*
 * Shows a spinner with a connecting message and one button; the message colour and button label
 * depend on whether the screen was created for the sender. newInstance stores that flag, onCreate
 * reads it back and gets the shared TextFormatter, and onCreateView builds the views and then
 * calls showConnecting. Button presses go to the host activity, which onAttach requires to
 * implement OnButtonPressedListener.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jiocore.support.FileLogger;

public class ReportSendingFragment extends Fragment {
    private final static FileLogger LOGGER = FileLogger.getInstance();
    /**
     * onCreate reads this flag with the literal "Sender", so the constant and that literal must
     * stay equal.
     */
    private static final String ARG_REPEATER = "Sender";
    protected OnButtonPressedListener listener;
    private ProgressBar progressBar;
    private TextView messageView;
    private int messageColor;
    private Button nextButton;
    private boolean isSender;
    private TextFormatter textStyler;

    public static ReportSendingFragment newInstance(boolean isFromSender) {
        LOGGER.info("ReportSendingFragment", "newInstance(" + isFromSender + ")");
        Bundle args = new Bundle();
        args.putBoolean(ARG_REPEATER, isFromSender);
        ReportSendingFragment fragment = new ReportSendingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = this.getArguments();
        if (args != null) {
            this.isSender = args.getBoolean("Sender");
        }
        this.textStyler = TextFormatter.getInstance(getActivity());
    }

    /**
     * Needs progressBar, messageView and messageColor from onCreateView; called earlier, it throws
     * NullPointerException.
     */
    public void showConnecting() {
        this.progressBar.setVisibility(View.VISIBLE);
        String message = this.getResources().getString(R.string.box_connecting_message);

        Spannable styledMessage;
        styledMessage = this.textStyler.applyFormatSpans(message, this.messageColor, 0, 1.0f);


        this.messageView.setText(styledMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_sending, container, false);

        // A sender gets red text and an exit label; a receiver gets orange text and a continue
        // label.
        this.messageColor = this.isSender ? TextFormatter.redColor : TextFormatter.orangeColor;
        this.nextButton = this.textStyler.toButton(view.findViewById(R.id.nextButton), TextFormatter.boldTypeface);
        this.nextButton.setText(this.isSender ? R.string.button_exit : R.string.button_continue);
        // The tag carries the same string resource id that is set as the label.
        this.nextButton.setTag(!this.isSender ? R.string.button_continue : R.string.button_exit);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The listener is assigned in onAttach; with no attached activity it stays null.
                ReportSendingFragment.this.listener.onButtonPressed(ReportSendingFragment.this.nextButton);
            }
        });

        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.messageView = (TextView) view.findViewById(R.id.message);
        LOGGER.info("ReportSendingFragment", "onCreateView: message texview=" + this.messageView);
        LOGGER.info("ReportSendingFragment", "onCreateView: existing text=" + this.messageView.getText());
        // Called last, because it uses the views assigned just above.
        this.showConnecting();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // A host that does not implement the interface fails at attach time with a message naming
        // the activity.
        if (activity != null) {
            try {
                this.listener = (OnButtonPressedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
            }
        }
    }

    public interface OnButtonPressedListener {
        void onButtonPressed(Button button);
    }
}
