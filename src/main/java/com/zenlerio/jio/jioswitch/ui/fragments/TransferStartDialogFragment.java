/*
 * Shows a dialog asking whether to start a transfer, with an estimated duration taken from the
 * fragment arguments. onAttach stores the host activity as the listener. onCreateDialog removes
 * the window title. onCreateView fills in the layout's texts and wires both buttons to pass the
 * pressed Button back to that listener. The host activity must implement OnButtonPressedListener
 * and must supply the estimate argument.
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

import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.R;

public class TransferStartDialogFragment extends DialogFragment {

    private static final String TAG = TransferStartDialogFragment.class.getSimpleName();
    private static final Logging LOG = Logging.getInstance();

    /**
     * Receives the pressed Button itself; its tag holds the string resource id of its label, so
     * the host can tell yes from no.
     */
    public interface OnButtonPressedListener {
        public void onButtonPressed(Button button);
    }

    private TransferStartDialogFragment.OnButtonPressedListener mCallback;

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with the activity's name, so a host without the listener fails
        // when attached rather than on the first click.
        try {
            mCallback = (TransferStartDialogFragment.OnButtonPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which happens later when the
        // fragment view is attached; the layout supplies its own title.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Treats the estimate as minutes and truncates both parts. For example, 125.7 gives hours 2
     * and mins 5, so "02:05 hours", while 600 gives "10:00 hours". Anything below 1 gives "less
     * than 1 minute".
     */
    private String convertToHoursMins(final float estimate){
        String retVal;
        int hours = (int) (estimate / 60);
        int mins = (int) (estimate % 60);
        if(hours == 0 && mins == 0){
            retVal = "less than 1 minute";
        }else {
            retVal = (hours<10? ("0"+hours):hours) + ":" + (mins<10? ("0"+mins):mins) + " hours";
        }
        return retVal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.fragment_transfer_multimedia_dialog, container);
        // Touches outside the dialog do not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.dialog_transfer_heavy_title);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        // An absent key reads as 0, which is shown as "less than 1 minute".
        float estimate = getArguments().getFloat("com.zenlerio.jio.jioswitch.estimated_transfer_time");
        LOG.i(TAG,"estimate: "+estimate);
        String formattedEstimate = convertToHoursMins(estimate);
        LOG.i(TAG,"formattedEstimate: "+formattedEstimate);
        String timeEstimate = getString(R.string.dialog_transfer_heavy_message, formattedEstimate);
        message.setText(timeEstimate);

        TextView question = (TextView) dialog.findViewById(R.id.question);
        question.setText(R.string.dialog_transfer_heavy_question);

        String positiveText = getResources().getString(R.string.dialog_transfer_heavy_yes);
        String negativeText = getResources().getString(R.string.dialog_transfer_heavy_no);
        final Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
        positiveButton.setText(positiveText);
        // This tag is what the host compares against to identify the choice.
        positiveButton.setTag(Integer.valueOf(R.string.dialog_transfer_heavy_yes));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not dismiss itself; what follows a press is left to the host.
                mCallback.onButtonPressed(positiveButton);
            }
        });
        final Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);
        negativeButton.setText(negativeText);
        negativeButton.setTag(Integer.valueOf(R.string.dialog_transfer_heavy_no));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onButtonPressed(negativeButton);
            }
        });
        return dialog;
    }
}
