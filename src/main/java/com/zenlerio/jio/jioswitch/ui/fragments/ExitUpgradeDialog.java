/*
 * Shows a two-button dialog over the splash activity. Attaching marks that activity as showing the
 * dialog, and detaching clears the mark. Either button sets a static flag, passes the pressed
 * button to the host and dismisses. When the dialog detaches without a button press, the host is
 * finished unless it is changing configuration. The host must be a SplashActivity that implements
 * OnButtonPressedListener.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.SplashActivity;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class ExitUpgradeDialog extends DialogFragment {
    /**
     * Static, so every instance shares it: either button sets it, and onDetach reads it and then
     * clears it.
     */
    private static boolean exitConfirmed = false;
    /**
     * Static reference to the host, set in onAttach; onDetach uses it to clear the visible flag
     * and possibly finish the host.
     */
    private static SplashActivity splashActivity;
    private TextFormatter buttonHelper;
    private OnButtonPressedListener listener;

    public interface OnButtonPressedListener {
        void onButtonPressed(Button button);
    }

    private void dismissDialog() {
        dismiss();
    }

    @Override
    public void onDetach() {
        // Clears the visible flag set in onAttach. Unless a button press set exitConfirmed or the
        // activity is changing configuration, the splash activity is finished. The flag is reset
        // so the next instance starts false.
        splashActivity.setDialogVisible(false);
        super.onDetach();
        if (exitConfirmed) {
            exitConfirmed = false;
        } else if (!splashActivity.isChangingConfigurations()) {
            splashActivity.finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before the dialog's
        // content is set.
        dialog.getWindow().requestFeature(1);
        // Created here because onCreateView runs after onCreateDialog and styles both buttons with
        // it.
        this.buttonHelper = TextFormatter.getInstance(getActivity());
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts are inside the try, so a host that isn't a SplashActivity also gets the
            // listener message.
            this.listener = (OnButtonPressedListener) activity;
            splashActivity = (SplashActivity) activity;
            splashActivity.setDialogVisible(true);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside taps no longer close the dialog, but a back-key cancel still detaches it with
        // the flag false.
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.fragment_exit_upgrade_dialog, container);
        Button yesButton = this.buttonHelper.toButton(v.findViewById(R.id.yesButton), TextFormatter.regularTypeface);
        // Both handlers do the same work, so this string resource id in the tag is the only thing
        // that tells the buttons apart when the listener receives them.
        yesButton.setTag(Integer.valueOf(R.string.app_upgrade_allow));
        yesButton.setOnClickListener(new YesClickListener());
        Button noButton = this.buttonHelper.toButton(v.findViewById(R.id.noButton), TextFormatter.regularTypeface);
        noButton.setTag(Integer.valueOf(R.string.app_upgrade_deny));
        noButton.setOnClickListener(new NoClickListener());
        return v;
    }

    class YesClickListener implements View.OnClickListener {
        YesClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Set before dismissing, so the later onDetach resets it instead of finishing the
            // activity.
            ExitUpgradeDialog.exitConfirmed = true;
            ExitUpgradeDialog.this.listener.onButtonPressed((Button) v);
            ExitUpgradeDialog.this.dismissDialog();
        }
    }

    class NoClickListener implements View.OnClickListener {
        NoClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Same steps as the yes handler; only the button passed differs.
            ExitUpgradeDialog.exitConfirmed = true;
            ExitUpgradeDialog.this.listener.onButtonPressed((Button) v);
            ExitUpgradeDialog.this.dismissDialog();
        }
    }
}
