/*
 * Shows a dialog with no title bar where the user types a store id, checks the id, and reports the
 * outcome to the hosting activity through OnButtonPressedListener. Pressing continue runs
 * validateStoreId. On the box network it accepts the id at once; elsewhere it posts to the active
 * host's validate endpoint and maps the reply to one of three status helpers or to
 * storeIdValidated. The helpers share the progress bar, the status text and both buttons, and each
 * sets them, so the last helper called decides what is shown. Exit and cancel report a null
 * button, a null id and -1; success reports the continue button, the id and the next-activity
 * value kept in the arguments.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jiocore.utils.net.NetworkRequest;
import com.zenlerio.jio.jiocore.utils.net.NetworkResponse;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.BoxNetworkController;

public class StoreIdInputDialogFragment extends DialogFragment {
    private static final String TAG = "StoreIdInputDialogFragment";
    private static final Logging LOG = Logging.getInstance();

    /**
     * The active host fills the first placeholder and the store id the second, so host H and id
     * S12 give H/snw/stores/S12/validate.
     */
    private static final String URL_VALIDATE_STORE_ID = "%s/snw/stores/%s/validate";

    private TextView mStatusMessage;
    private ProgressBar mProgressBar;
    
    /**
     * The hosting activity implements this, and onAttach casts the activity to it. A null button
     * with a null store id and -1 means the user left without a validated id.
     */
    public interface OnButtonPressedListener {
        public void onButtonPressed(Button button, String storeId, int nextActivity);
    }

    private OnButtonPressedListener mCallback;
    /**
     * Read from the arguments in onAttach and passed back unchanged on success; stays 0 when the
     * fragment has no arguments.
     */
    private int mNextActivity;

    private boolean mIsError = false;
    private Button mOKButton;
    private Button mExitButton;

    
    public StoreIdInputDialogFragment() {
        // required by fragment manager
    }
    
    /**
     * Only this constructor sets a next activity, and it puts the value in the arguments for
     * onAttach to read back.
     */
    public StoreIdInputDialogFragment(int nextActivity) {
        Bundle args = new Bundle();
        args.putInt("next_activity", nextActivity);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The next activity is kept in the arguments, which outlive a recreation of the dialog.
        if (getArguments() != null) {
            mNextActivity = getArguments().getInt("next_activity");
        }
        try {
            // A host of the wrong type is rethrown with a message naming the activity, so the
            // dialog can't attach without a callback.
            mCallback = (OnButtonPressedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android only accepts a window feature before content is set, which is why it is
        // requested here, before onCreateView supplies the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_store_id_input_dialog, container);
        // do not let a touch outside the dialog cancel it
        getDialog().setCanceledOnTouchOutside(false);

        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(R.string.dialog_store_id_input_title);
        final EditText storeIdEditText = (EditText)v.findViewById(R.id.storeIdEditText);
        storeIdEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mStatusMessage = (TextView)v.findViewById(R.id.statusMessage);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        mOKButton = (Button)v.findViewById(R.id.continueButton);
        // Tagged with its own view id, so the listener can tell the continue button from the exit
        // button.
        mOKButton.setTag(R.id.continueButton);

        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String storeId = storeIdEditText.getText().toString();
                // The text is trimmed only for the blank check, so the untrimmed text is what is
                // posted and handed to the callback.
                validateStoreId(storeId);
            }
        });

        mExitButton = (Button)v.findViewById(R.id.exitButton);
        mExitButton.setTag(R.id.exitButton);
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                // Does not dismiss the dialog itself; the activity decides what a null button,
                // null id and -1 mean.
                mCallback.onButtonPressed(null, null, -1);
            }
        });

        return v;
    }

    /**
     * Blank input, such as "" or "  ", shows the invalid message and sends no request. Otherwise
     * the id is accepted unchecked on the box network. Elsewhere the continue button is disabled
     * and a POST goes out, and the listener maps the reply: 200 accepts the id, any other nonzero
     * code shows the invalid message, and a null response or code 0 shows the network error.
     */
    private void validateStoreId(final String storeId) {
        LOG.i(TAG, "validateStoreId(" + storeId + ")");
        if (null == storeId || 0 == storeId.trim().length()) {
            showInvalidStoreIdMessage();
        } else {
            try {
                if (BoxNetworkController.isBoxNetwork(JioSwitchApplication.getWifiSsid())) {
                    // don't bother with the network request because we are operating via the box
                    LOG.i(TAG, "validateStoreId: client is using box so we accept the store id");
                    storeIdValidated(storeId);                    
                } else {
                    showProcessingMessage();
                    String activeHost = JioReplicationClient.getInstance().getActiveHost(true);
                    LOG.i(TAG, "validateStoreId activeHost: " + activeHost);
                    String url = String.format(URL_VALIDATE_STORE_ID, activeHost, storeId);
                    LOG.i(TAG, "validateStoreId url: " + url);
                    NetworkRequest nr = NetworkRequest.getInstance();
                    nr.doPost(url, null, null, new NetworkRequest.NetworkRequestListener() {

                        @Override
                        public void handleResponse(NetworkResponse networkResponse) {
                            LOG.i(TAG, "handle network response: " + networkResponse);
                            // Code 0 is grouped with a missing response as a connection failure,
                            // not as a rejected id.
                            if (null != networkResponse && 0 != networkResponse.getHttpCode()) {
                                int httpCode = networkResponse.getHttpCode();
                                if (httpCode == 200) {
                                    storeIdValidated(storeId);
                                } else {
                                    showInvalidStoreIdMessage();
                                }
                            } else {
                                showNetworkConnectionMessage();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LOG.e(TAG, "problem getting active host: " + e.toString());
            }
        }   
    }

    /**
     * Re-enables continue so the user can try again after a failed connection.
     */
    private void showNetworkConnectionMessage() {
        mProgressBar.setVisibility(View.GONE);

        mOKButton.setHint("Problem");

        mOKButton.setEnabled(true);
        mExitButton.setVisibility(View.VISIBLE);
        mStatusMessage.setTextColor(getResources().getColor(R.color.red));
        mStatusMessage.setText(R.string.dialog_store_id_network_error_message);
        mStatusMessage.setVisibility(View.VISIBLE);
    }

    private void showProcessingMessage() {
        mProgressBar.setVisibility(View.VISIBLE);

        mOKButton.setHint("Please wait");
        // Disabled while the request runs so a second press can't send another POST; the invalid
        // and network-error helpers enable it again.
        mOKButton.setEnabled(false);
        mExitButton.setVisibility(View.VISIBLE);
        mStatusMessage.setTextColor(getResources().getColor(R.color.dark_grey));
        mStatusMessage.setText(R.string.dialog_store_id_processing_message);
        mStatusMessage.setVisibility(View.VISIBLE);
    }

    private void showInvalidStoreIdMessage() {
        mProgressBar.setVisibility(View.GONE);

        mOKButton.setHint("You must enter a valid store id");
        mOKButton.setEnabled(true);
        mExitButton.setVisibility(View.VISIBLE);
        mStatusMessage.setTextColor(getResources().getColor(R.color.red));
        mStatusMessage.setText(R.string.dialog_store_id_error_message);
        mStatusMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Clears and hides the status text and hides exit, then reports the continue button, the id
     * and mNextActivity; the dialog is not dismissed here.
     */
    private void storeIdValidated(final String storeId) {
        mProgressBar.setVisibility(View.GONE);
        mStatusMessage.setTextColor(getResources().getColor(R.color.dark_grey));
        mStatusMessage.setText(R.string.empty);
        mStatusMessage.setVisibility(View.GONE);
        mExitButton.setVisibility(View.GONE);
        mCallback.onButtonPressed(mOKButton, storeId, mNextActivity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LOG.i(TAG, "onDismiss() - error? " + mIsError);
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        LOG.i(TAG, "onCancel() - error? " + mIsError);
        super.onCancel(dialog);
        mCallback.onButtonPressed(null, null, -1);
    }

}
