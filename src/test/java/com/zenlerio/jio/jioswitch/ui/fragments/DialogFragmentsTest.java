package com.zenlerio.jio.jioswitch.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    /** A host that listens to the dialogs as the app's activities do. */
    public static class Host extends FragmentActivity implements ExitConfirmDialog.OnButtonPressedListener,
            ExitConfirmDialogFragment.OnExitConfirmListener,
            AlertDialogFragment.OnAlertButtonListener, TwoButtonDialogFragment.OnDialogButtonListener,
            WifiPasswordDialog.OnPasswordEnteredListener, AppThankYouFragment.OnButtonPressedListener,
            StoreIdInputDialogFragment.OnButtonPressedListener {
        Button pressed;
        int nextActivity;
        String ssid;
        String password;
        DialogFragment positive;
        DialogFragment negative;

        @Override
        public void onButtonPressed(Button button) {
            pressed = button;
        }

        @Override
        public void onButtonPressed(Button button, String storeId, int nextActivity) {
            pressed = button;
            this.nextActivity = nextActivity;
        }

        @Override
        public void onPasswordEntered(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }

        @Override
        public void onPositiveClick(DialogFragment dialogFragment) {
            positive = dialogFragment;
        }

        @Override
        public void onNegativeClick(DialogFragment dialogFragment) {
            negative = dialogFragment;
        }
    }

    private Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private Dialog show(Host host, DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    @Test
    public void exitConfirmNoTellsHostAndCloses() {
        Host host = host();
        show(host, new ExitConfirmDialog()).findViewById(R.id.noButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(R.string.exit_confirm_no, host.pressed.getTag());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void networkInterruptOkTellsHostAndCloses() {
        Host host = host();
        ExitConfirmDialogFragment dialog = new ExitConfirmDialogFragment();
        show(host, dialog).findViewById(R.id.yesButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(R.string.network_interrupt_yes, host.pressed.getTag());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void alertShowsItsArgumentsAndOkTellsHost() {
        Host host = host();
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "Wi-Fi");
        args.putString("message", "Connection lost");
        dialog.setArguments(args);
        Dialog shown = show(host, dialog);

        assertEquals("Connection lost", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        shown.findViewById(R.id.okButton).performClick();
        assertEquals(R.string.button_ok, host.pressed.getTag());
    }

    @Test
    public void twoButtonDialogHidesMissingButtonAndReportsTheOther() {
        Host host = host();
        TwoButtonDialogFragment dialog = TwoButtonDialogFragment.newInstance("Discard", "Discard changes?", "Discard", null);
        Dialog shown = show(host, dialog);

        assertFalse(shown.findViewById(R.id.negativeButton).isShown());
        shown.findViewById(R.id.positiveButton).performClick();
        assertSame(dialog, host.positive);
        assertNull(host.negative);
    }

    @Test
    public void wifiPasswordIsReportedWithItsNetworkOnlyWhenNotBlank() {
        Host host = host();
        Dialog shown = show(host, WifiPasswordDialog.newInstance("HomeNet"));
        EditText password = shown.findViewById(R.id.passwordEditText);

        shown.findViewById(R.id.continueButton).performClick();
        assertNull(host.ssid);
        password.setText("secret");
        shown.findViewById(R.id.continueButton).performClick();
        assertEquals("HomeNet", host.ssid);
        assertEquals("secret", host.password);
    }

    @Test
    public void pleaseWaitShowsItsMessageInADialog() {
        Host host = host();
        PleaseWaitDialogFragment wait = new PleaseWaitDialogFragment();
        Dialog shown = show(host, wait);
        wait.setMessage("Connecting");

        assertTrue(shown.isShowing());
        assertEquals("Connecting", ((TextView) shown.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void thankYouTellsAFailedSenderAndExits() {
        Host host = host();
        AppThankYouFragment thanks = AppThankYouFragment.newInstance(true, true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, thanks).commitNow();

        String message = ((TextView) thanks.getView().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(host.getString(R.string.box_connection_failed_message)));
        thanks.getView().findViewById(R.id.nextButton).performClick();
        assertEquals(R.string.button_exit, host.pressed.getTag());
    }

    @Test
    public void storeIdOnTheBoxKeepsItsNextActivityWhenTheHostIsRecreated() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        String boxSsid = JioSwitchApplication.getWifiBoxPattern().pattern().replace(".*", "1");
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(boxSsid.getBytes()).setNetworkId(1).build());
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        show(controller.get(), new StoreIdInputDialogFragment(7));

        Host host = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        Dialog shown = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) shown.findViewById(R.id.storeIdEditText)).setText("S042");
        shown.findViewById(R.id.continueButton).performClick();
        assertEquals(7, host.nextActivity);
    }
}
