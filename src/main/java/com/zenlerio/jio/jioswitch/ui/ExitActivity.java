/*
 * Serves as the app's closing screen. onCreate shows the exit message, wires the exit button and,
 * when the SEND_REPORT setting is on and a report exists, shows a wait dialog and posts the
 * report. The result of the post arrives in onLogPosted and is shown in an alert. cleanUp stops
 * ConnectionManager, releases the application's resources and shuts down BusHandler, then sets
 * cleanedUp. onDestroy runs cleanUp only if exitApp has not already done so. Back presses open a
 * confirmation dialog, and its yes button arrives through onButtonClicked.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.ConnectionManager;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.utils.ErrorReporter;
import com.zenlerio.jio.jiocore.utils.JioLogger;
import com.zenlerio.jio.jiocore.utils.LogPostListener;
import com.zenlerio.jio.jiocore.utils.http.LogPostResponse;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ConfirmListener;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitButtonListener;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.PleaseWaitDialogFragment;

public class ExitActivity extends FragmentActivity implements LogPostListener, ExitButtonListener, ConfirmListener {
    private static final JioLogger logger;
    /**
     * Set by cleanUp so that onDestroy does not repeat the shutdown after exitApp.
     */
    private boolean cleanedUp;
    private Button exitButton;
    private TextView messageView;
    private PleaseWaitDialogFragment waitDialog;

    static {
        logger = JioLogger.getInstance();
    }

    /**
     * Buttons carry resource-id tags. A null button or a tag that is not an Integer gives -1,
     * which falls to the switch's default.
     */
    private int getButtonTag(Button button) {
        if (button != null) {
            Object tag = button.getTag();
            if ((tag != null) && ((tag instanceof Integer)))
                return ((Integer) tag).intValue();
        }
        return -1;
    }

    /**
     * Runs cleanUp before finishing, so onDestroy later sees cleanedUp and skips the shutdown.
     */
    final void exitApp() {
        logger.info("ExitActivity", "EXIT!");
        cleanUp();
        moveTaskToBack(true);
        finish();
    }

    private void cleanUp() {
        ConnectionManager.getInstance().stop();
        JioSwitchApplication.releaseResources();
        BusHandler.shutdown();
        cleanedUp = true;
    }

    /**
     * Needs both the SEND_REPORT setting and a pending report; otherwise no dialog is shown and
     * nothing is posted. waitDialog is created before postReport so that it exists when
     * onLogPosted runs.
     */
    private void sendReportIfEnabled() {
        if (!JioSwitchApplication.getBooleanSetting("SEND_REPORT", false)) {
            logger.debug("ExitActivity", "do no send a transfer log report from this device");
            return;
        }
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        if (errorReporter.hasReport()) {
            errorReporter.prepareReport();
            waitDialog = new PleaseWaitDialogFragment();
            waitDialog.show(getSupportFragmentManager(), "PleaseWaitDialogFragment");
            errorReporter.postReport(this);
        }
    }

    @Override
    public void onButtonClicked(Button button) {
        // Only the confirm-yes tag acts. The shutdown then happens in onDestroy, because cleanedUp
        // is still false.
        switch (getButtonTag(button)) {
            default:
                break;

            case R.string.exit_confirm_yes:
                moveTaskToBack(true);
                finish();
        }
    }

    @Override
    public void onLogPosted(LogPostResponse response) {
        waitDialog.P();
        logger.verbose("ExitActivity", "logPosted(" + response + ")");
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        // Only 200 and 201 count as sent; any other code logs the response message plus the body,
        // if any.
        if ((response.getResponseCode() != 200) && (response.getResponseCode() != 201)) {
            String message = response.getResponseMessage();
            if (response.getResponseBody() != null) {
                message = message + "\n" + response.getResponseBody();
            }
            logger.info("ExitActivity", "logPosted() response: " + message);
            bundle.putString("title", "Alert");
            bundle.putString("message", "Report NOT sent\nPlease check your wifi connection and try again.");
            logger.debug("ExitActivity", "should provide someway to access the file - if it wasn't sent");
        } else {
            bundle.putString("title", "Alert");
            bundle.putString("message", "Report sent successfully");
        }
        alertDialog.setArguments(bundle);
        alertDialog.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public void onBackPressed() {
        // Back is routed to a confirmation dialog instead of closing the screen directly.
        new ExitConfirmDialogFragment().show(getSupportFragmentManager(), "ExitConfirmDialogFragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("ExitActivity", "onCreate()");
        getWindow().addFlags(128);
        setContentView(R.layout.activity_exit);
        messageView = ((TextView) findViewById(R.id.exitMessage));
        messageView.setText(R.string.exit_message);
        exitButton = ((Button) findViewById(R.id.exitButton));
        exitButton.setOnClickListener(new ExitButtonClickListener(this));
        // The report is sent as soon as the screen is created, without waiting for the user.
        sendReportIfEnabled();
    }

    @Override
    protected void onDestroy() {
        logger.info("ExitActivity", "onDestroy() clean up now? " + cleanedUp);
        if (!cleanedUp) {
            cleanUp();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("ExitActivity", "onResume()");
    }
}
