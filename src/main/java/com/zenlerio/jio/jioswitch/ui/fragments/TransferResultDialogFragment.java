/*
 * Shows the outcome of a transfer in a two-button dialog with no title, and reports the button
 * pressed to the host activity. onCreateDialog() reads the arguments and the formatter, which
 * onCreateView() then uses for the title, the message and the button labels, so it must run first.
 * onAttach() binds the TransferResultListener that both buttons call.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class TransferResultDialogFragment extends DialogFragment {

    static {
        FileLogger.getInstance();
    }

    private TransferResultListener listener;
    private TextFormatter fontHelper;
    private String transferType;
    private String sharingItems;
    private String completionStatus;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        Bundle args = getArguments();
        // The keys "transfertype", "sharingItems" and "complitionStatus" must match those the
        // caller put in the arguments. Without arguments these fields stay null.
        if (args != null) {
            transferType = args.getString("transfertype");
            sharingItems = args.getString("sharingItems");
            completionStatus =args.getString("complitionStatus");
        }
        fontHelper = TextFormatter.getInstance(getActivity());

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The host must implement TransferResultListener, or attaching fails with a
        // ClassCastException.
        try {
            listener = (TransferResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement WebShareSuccessDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside the dialog do not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.dialog_two_buttons, container);

        TextView title = fontHelper.toTextView(v.findViewById(R.id.title),
                TextFormatter.boldTypeface);

        // A status other than "complete" or "fail" leaves the layout's own title text.
        if(completionStatus.equals("complete"))
            title.setText(R.string.transfer_success);
        else if(completionStatus.equals("fail"))
            title.setText(R.string.transfer_fail);

        TextView instruction = fontHelper.toTextView(v.findViewById(R.id.message),
                TextFormatter.regularTypeface);


        String message = "";
        // A "send" transfer reports the items as received and a "receive" one as sent. Any other
        // type leaves the message empty.
        if(transferType.equals("send"))
        {
             message = "\n"+sharingItems+" received.";
        }else if(transferType.equals("receive"))
        {
            message = "\n"+sharingItems+" sent.";
        }
        instruction.setText(fontHelper.applyFormatSpans(message, TextFormatter.blueColor, 1, 1.0f));

        TextView continueButton = fontHelper.toTextView(v.findViewById(R.id.positiveButton),
                TextFormatter.regularTypeface);
        // The positive button passes this fragment to onStopClicked() and does not dismiss the
        // dialog itself.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStopClicked(TransferResultDialogFragment.this);
            }
        });

        // Its label depends on whether SharingState reports sharing as enabled.
        if(SharingState.isSharingEnabled())
            continueButton.setText(R.string.receiver_stop);
        else
            continueButton.setText(R.string.transfer_stop);



        TextView cancelButton = fontHelper.toTextView(v.findViewById(R.id.negativeButton),
                TextFormatter.regularTypeface);
        // The negative button, labelled OK, reports through onOkClicked().
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOkClicked(TransferResultDialogFragment.this);
            }
        });
        cancelButton.setText(R.string.button_ok);

        return v;
    }

    /**
     * Both callbacks receive the dialog fragment whose button was pressed.
     */
    public interface TransferResultListener {
        void onStopClicked(DialogFragment fragment);
        void onOkClicked(DialogFragment fragment);
    }
}
