/*
 * Shows a dialog with an optional title, an optional message and up to two buttons, all taken from
 * string arguments that newInstance stores. onAttach takes the host context as the click listener.
 * onCreateDialog, which runs before onCreateView, copies the arguments into fields and fetches the
 * formatter. onCreateView then fills and styles the inflated layout from those fields. Button
 * clicks are forwarded to the host's callbacks, passing this fragment.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class TwoButtonDialogFragment extends DialogFragment {

    private String title, message, positiveButtonText, negativeButtonText;
    private OnDialogButtonListener listener;
    /**
     * Assigned in onCreateDialog and used by onCreateView to wrap each view with a typeface.
     */
    private TextFormatter fontHelper;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be turned off before any content is set, which is why it is
        // done right after the dialog is created; the layout supplies its own title view.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getArguments();
        // Keys must match those written in newInstance; a missing key gives null, which
        // onCreateView treats like an empty string and hides that view.
        if (bundle != null) {
            title = bundle.getString("dialog_title");
            message = bundle.getString("dialog_message");
            positiveButtonText = bundle.getString("dialog_positive_btn");
            negativeButtonText = bundle.getString("dialog_negative_btn");
            fontHelper = TextFormatter.getInstance(getActivity());
        }
        return dialog;
    }

    /**
     * Values go into the arguments Bundle rather than fields because the framework restores
     * arguments when the fragment is recreated. A null or empty string hides the matching view.
     */
    public static TwoButtonDialogFragment newInstance(String title, String message, String positiveButtonText, String negativeButtonText) {

        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", title);
        bundle.putString("dialog_message", message);
        bundle.putString("dialog_positive_btn", positiveButtonText);
        bundle.putString("dialog_negative_btn", negativeButtonText);

        TwoButtonDialogFragment fragment = new TwoButtonDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnDialogButtonListener; if it does not, the failed cast is
            // rethrown with the context's description.
            listener = (OnDialogButtonListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement our interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside the dialog do not dismiss it, so closing is left to the button
        // callbacks.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_two_buttons, container);

        TextView tvTitle = fontHelper.toTextView(view.findViewById(R.id.title), TextFormatter.boldTypeface);
        if (TextUtils.isEmpty(title)) {
            // An empty title uses INVISIBLE, so it still takes up its space, whereas the message
            // and buttons use GONE and collapse.
            tvTitle.setVisibility(View.INVISIBLE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        TextView tvMessage = fontHelper.toTextView(view.findViewById(R.id.message), TextFormatter.regularTypeface);
        if (TextUtils.isEmpty(message)) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(message);
        }

        TextView tvPositiveButton = fontHelper.toTextView(view.findViewById(R.id.positiveButton), TextFormatter.regularTypeface);
        if (TextUtils.isEmpty(positiveButtonText)) {
            tvPositiveButton.setVisibility(View.GONE);
        } else {
            tvPositiveButton.setVisibility(View.VISIBLE);
            tvPositiveButton.setText(positiveButtonText);
            // The click does not dismiss the dialog itself; it only passes this fragment to the
            // host, which decides what to do.
            tvPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositiveClick(TwoButtonDialogFragment.this);
                }
            });
        }

        TextView tvNegativeButton = fontHelper.toTextView(view.findViewById(R.id.negativeButton), TextFormatter.regularTypeface);
        if (TextUtils.isEmpty(negativeButtonText)) {
            tvNegativeButton.setVisibility(View.GONE);
        } else {
            tvNegativeButton.setVisibility(View.VISIBLE);
            tvNegativeButton.setText(negativeButtonText);
            tvNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onNegativeClick(TwoButtonDialogFragment.this);
                }
            });
        }

        return view;
    }

    /**
     * Implemented by the host activity, and both callbacks receive the fragment whose button was
     * tapped.
     */
    public interface OnDialogButtonListener {
        void onPositiveClick(DialogFragment dialogFragment);

        void onNegativeClick(DialogFragment dialogFragment);
    }
}
