package com.zenlerio.jio.jioswitch.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.AppThankYouFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.ReportSendingFragment;
import com.zenlerio.jio.jioswitch.utils.BoxNetworkController;
import com.zenlerio.jio.jioswitch.utils.TransferLogService;

import java.lang.ref.WeakReference;

/**
 * Sends the transfer log after a transfer: to the box when it can be reached,
 * otherwise to the server.
 */
public class ReportSendingActivity extends BasePeerTransferActivity
        implements ExitConfirmDialog.OnButtonPressedListener,
        ReportSendingFragment.OnButtonPressedListener, AppThankYouFragment.OnButtonPressedListener,
        TransferLogService.ResultListener {
    /** The logger. */
    private static final FileLogger LOGGER = FileLogger.getInstance();

    /** The retry count */
    private int retryCount;

    /** The screen state */
    private int parentState;

    /** The activity handler. */
    private final Messenger activityHandler;

    /**
     * Instantiates a new reports activity.
     */
    public ReportSendingActivity() {
        super("ReportSendingActivity");
        // The Handler is built here, on the thread that constructs the activity, so updateUI can
        // be called from any thread and the fragment changes still run on that thread's looper.
        this.activityHandler = new Messenger(new ActivityHandler(this));
    }

    /**
     * Shows the fragment that ends report sending.
     */
    private void initExitFragment() {
        LOGGER.info("ReportSendingActivity", "initExitFragment");
        replaceFragment(createExitFragment());
    }

    /**
     * Shows the user interface for report sending.
     */
    private void initFragment() {
        LOGGER.info("ReportSendingActivity", "initFragment");
        replaceFragment(createContentFragment());
    }

    /**
     * Requests a connection to the box and sends the reports once the connection state is known.
     */
    private void sendReportsToBox() {
        LOGGER.debug("ReportSendingActivity", "sendReportsToBox");
        BoxNetworkController ctrl = BoxNetworkController.getInstance();
        ctrl.setListener(new BoxNetworkController.ConnectionListener() {
            /**
             * If we are connected, send the reports to the box.
             * If we are not connected, send the reports to the server.
             */
            @Override
            public void onConnectionChanged(boolean connected) {
                // The listener is set before enable() so that a connection change reported during
                // enable() is not missed.
                LOGGER.error("ReportSendingActivity", "sendReportsToBox: connected? " + (connected ? "YES" : "NO"));
                if (connected) {
                    sendTransferLogToBox();
                } else {
                    // When the box cannot be reached, the log goes to the server and the failure
                    // screen is shown at once, without waiting for the server result. Any later
                    // result finds the exit fragment in place and is ignored.
                    sendTransferLogToServer();
                    updateUI(2);
                }
            }
        });
        ctrl.enable();
        LOGGER.debug("ReportSendingActivity", "sendReportsToBox enable requested?");
    }

    /**
     * Sends the transfer log to the box.
     */
    private void sendTransferLogToBox() {
        LOGGER.error("ReportSendingActivity", "sendTransferLogToBox: mTransferLogServiceConnected? " +
                transferLogServiceConnected);
        // While the log service is not bound, nothing is sent.
        if (transferLogServiceConnected) {
            transferLogService.sendLogs(false);
        }
    }

    /**
     * Sends the transfer log to the server.
     */
    private void sendTransferLogToServer() {
        LOGGER.error("ReportSendingActivity", "sendTransferLogToServer: mTransferLogServiceConnected? " +
                transferLogServiceConnected);
        // While the log service is not bound, nothing is sent.
        if (transferLogServiceConnected) {
            transferLogService.sendLogs(true);
        }
    }

    /**
     * Sets the UI state.
     *
     * @param state the state
     */
    private void updateUI(int state) {
        LOGGER.debug("ReportSendingActivity", "updateUI(" + state + ")");
        // The state travels as Message.what: 0 shows connecting, 1 shows success, 2 shows failure.
        // Any other value is treated like 0.
        Message msg = Message.obtain();
        msg.what = state;
        try {
            activityHandler.send(msg);
        } catch (RemoteException e) {
            LOGGER.error("ReportSendingActivity", "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * @see com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity#clearListeners()
     */
    @Override
    protected void clearListeners() {
        if (transferLogServiceConnected) {
            transferLogService.removeListener(this);
        }
    }

    /**
     * @see com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity#handleTransferLogServiceConnection()
     */
    @Override
    protected void handleTransferLogServiceConnection() {
        LOGGER.debug("ReportSendingActivity", "handleTransferLogServiceConnection");
        addListeners();
    }

    /**
     * @see com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity#createContentFragment()
     */
    @Override
    protected Fragment createContentFragment() {
        // True only for transfer type 0.
        return ReportSendingFragment.newInstance(transferType == 0);
    }

    /**
     * Add listeners.
     */
    protected void addListeners() {
        if (transferLogServiceConnected) {
            transferLogService.addListener(this);
        } else {
            LOGGER.error("ReportSendingActivity", "addListeners: SERVICE NOT YES CONNECTED");
        }
    }

    /**
     * Creates the fragment that ends report sending.
     */
    protected Fragment createExitFragment() {
        // The second flag is true only when the last send failed (state 2).
        return AppThankYouFragment.newInstance(
                transferType == 0,
                parentState == 2);
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // super is not called, so back does nothing. Without this, back would pop the fragments
        // that replaceFragment adds to the back stack.
        LOGGER.error("ReportSendingActivity", "BACK IS NOT ALLOWED");
    }

    /**
     * Initializes the UI.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGGER.error("ReportSendingActivity", "onCreate");
        // Keeps the screen on while the log is being sent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (savedInstanceState != null) {
            // Restores the state written in onSaveInstanceState. It is read by createExitFragment.
            parentState = savedInstanceState.getInt("SCREEN_STATE");
        }

        // Start listeners
        addListeners();

        // Determine whether we can send the transfer log to the box.
        boolean canTransferLogToBoxForLog = JioSwitchApplication.isTransferLogToBox();
        LOGGER.error("ReportSendingActivity", "onCreate: is report to box required? " + canTransferLogToBoxForLog);
        // When no report to the box is needed, state 4 is used. Because it is not 2, the exit
        // fragment does not show the failure variant.
        if (savedInstanceState != null && parentState != 0) {
            // The exit fragment is restored with the activity, so nothing is sent or shown again.
            LOGGER.debug("ReportSendingActivity", "onCreate: exit screen restored, state=" + parentState);
        } else if (canTransferLogToBoxForLog) {
            // The send is started before the content fragment is shown. Results only take effect
            // through the handler.
            sendReportsToBox();
            initFragment();
        } else {
            parentState = 4;
            initExitFragment();
        }
        onSetAsDefaultPrompt();
        stopReplication();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        LOGGER.error("ReportSendingActivity", "onDestroy");
        clearListeners();
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     **/
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LOGGER.debug("ReportSendingActivity", "onSaveInstanceState: mState=" + parentState);
        // Must use the same key that onCreate reads.
        savedInstanceState.putInt("SCREEN_STATE", parentState);
    }

    /**
     * Replace the fragment container with a new fragment.
     *
     * @param fragment the fragment to display.
     */
    private void replaceFragment(Fragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // The first fragment is added and later ones replace it. Each one goes on the back stack,
        // and onBackPressed blocks popping it.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            ft.add(R.id.fragment_container, fragment);
        } else {
            ft.replace(R.id.fragment_container, fragment);
        }
        ft.addToBackStack(null);
        // The change may come from the handler after the activity state has been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Handles button press listener.
     *
     * @param view the view
     */
    @Override
    public void onButtonPressed(final Button view) {
        switch (getButtonTag(view)) {
            // Ends the app without restarting.
            case R.string.exit_confirm_yes:
                // User wants to quit: kill the app.
                exitApp(false);
                break;

            case R.string.button_exit:
                gotoExitConfirmation();
                break;

            case R.string.button_continue:
                // Mark the transfer as completed before restarting.
                JioSwitchApplication.recordBooleanPreference(
                        "com.zenlerio.jio.jioswitch.transfer_completed", true);
                gotoActivityRestart();
                break;

            case R.string.button_retry:
                retryCount++;
                // Shows connecting again before resending. This only has an effect while
                // ReportSendingFragment is still in the container.
                updateUI(0);
                sendReportsToBox();
                break;
        }
    }

    public void onActiveChanged(boolean active) {
    }

    /**
     * @see com.zenlerio.jio.jioswitch.utils.TransferLogService.ResultListener#onResult(NetworkResponse)
     */
    @Override
    public void onResult(NetworkResponse response) {
        LOGGER.debug("ReportSendingActivity", "onLogPosted: " + response);

        int state = 2;
        // A null response counts as a failure.
        if (response != null && response.isSuccess()) {
            state = 1;
        }
        updateUI(state);
    }

    /**
     * Handles the UI update messages of the activity.
     */
    private static class ActivityHandler extends Handler {

        /** The activity ref. */
        private final WeakReference<ReportSendingActivity> activityRef;

        /**
         * Instantiates a new activity handler.
         *
         * @param activity the activity
         */
        public ActivityHandler(ReportSendingActivity activity) {
            activityRef = new WeakReference<ReportSendingActivity>(activity);
        }

        /**
         * @see Handler#handleMessage(Message)
         */
        @Override
        public void handleMessage(Message msg) {
            final ReportSendingActivity activity = activityRef.get();
            // A weak reference keeps pending messages from holding a destroyed activity. Messages
            // that arrive after it is collected are dropped.
            if (activity == null) return;

            final FragmentManager fm = activity.getSupportFragmentManager();
            final Fragment fragment = fm.findFragmentById(R.id.fragment_container);
            // Messages are applied only while ReportSendingFragment is shown. Once an exit
            // fragment replaces it, later results are ignored, so only the first result counts.
            if (fragment != null && fragment instanceof ReportSendingFragment) {
                switch (msg.what) {
                    default:
                        LOGGER.debug("ReportSendingActivity", "show processing");
                        activity.parentState = 0;
                        ((ReportSendingFragment) fragment).showConnecting();
                        break;

                    case 1:
                        LOGGER.debug("ReportSendingActivity", "show connected");
                        // The state must be set before initExitFragment, because
                        // createExitFragment reads it.
                        activity.parentState = 1;
                        activity.initExitFragment();
                        break;

                    case 2:
                        LOGGER.debug("ReportSendingActivity", "show connection failed");
                        activity.parentState = 2;
                        activity.initExitFragment();
                        break;
                }
            }

        }
    }

}
