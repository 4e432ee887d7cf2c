/*
 * Asks the user to confirm leaving a sharing screen and passes the pressed button to the host
 * activity, which must implement OnButtonPressedListener. The Android fragment lifecycle runs
 * onAttach, then onCreateDialog, then onCreateView, and each step relies on state the one before
 * it set. onAttach stores hostActivity and listener, onCreateDialog builds fontHelper from
 * hostActivity, and onCreateView styles the buttons with fontHelper. The message depends on the
 * host's class and, for the file sharing screen, on SharingState. Each button calls the listener
 * and then dismisses the dialog.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.JioSnwAppShareActivity;
import com.zenlerio.jio.jioswitch.ui.JioSnwFileShareActivity;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class ExitConfirmDialog extends DialogFragment {

  private OnButtonPressedListener listener;
  private TextFormatter fontHelper;
  private Activity hostActivity;

  /**
   * Called on each click with the clicked Button, before the dialog is dismissed.
   */
  public interface OnButtonPressedListener {
    public void onButtonPressed(Button button);
  }

  private void dismissDialog() {
    dismiss();
  }

  private boolean isAppSharing() {
    return hostActivity instanceof JioSnwAppShareActivity;
  }

  private boolean isFileSharing() {
    return hostActivity instanceof JioSnwFileShareActivity;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog_ = super.onCreateDialog(savedInstanceState);

    if (dialog_.getWindow() != null) {
      // Window features must be requested before the dialog's content is set, so this runs here
      // and not in onCreateView.
      dialog_.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    fontHelper = TextFormatter.getInstance(hostActivity);
    return dialog_;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    hostActivity = getActivity();
    // With no activity, hostActivity and listener stay null and the cast below is skipped.
    if (hostActivity == null) {
      return;
    }

    try {
      listener = (OnButtonPressedListener) hostActivity;
    } catch (ClassCastException e) {
      // Rethrown with the host's description so the missing interface is easy to spot in the stack
      // trace.
      throw new ClassCastException(hostActivity.toString() + " must implement OnButtonPressedListener");
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {

    // Taps outside the dialog do not close it, so the user has to choose with a button or the back
    // key.
    getDialog().setCanceledOnTouchOutside(false);
    View view = inflater.inflate(R.layout.fragment_exit_confirm_dialog, container);
    Log.e("ExitConfirmation", "onCreateView: parent " + hostActivity);
    // Any other host keeps the message text that the layout defines.
    if (isAppSharing()) {
      Log.e("ExitConfirmation", "onCreateView: we were app sharing");
      final TextView message = (TextView) view.findViewById(R.id.message);
      message.setText(R.string.snw_share_exit);
    } else if (isFileSharing()) {
      final TextView message = (TextView) view.findViewById(R.id.message);
      // On the file sharing screen, an enabled sharing state selects the receiving message and a
      // disabled one the sharing message.
      if (SharingState.isSharingEnabled()) {
        Log.e("ExitConfirmation", "onCreateView: we were receiving files");
        message.setText(R.string.cancel_receiving_confirm_message);
      } else {
        Log.e("ExitConfirmation", "onCreateView: we were sharing files");
        message.setText(R.string.cancel_sharing_confirm_message);
      }

    }

    final Button yesButton = fontHelper.toButton(view.findViewById(R.id.yesButton), TextFormatter.regularTypeface);
    // The tag holds a string resource id so the host can tell the two buttons apart in
    // onButtonPressed.
    yesButton.setTag(R.string.exit_confirm_yes);
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The listener runs first, so the host handles the choice while the dialog is still
        // showing.
        listener.onButtonPressed(yesButton);
        dismissDialog();
      }
    });

    final Button noButton = fontHelper.toButton(view.findViewById(R.id.noButton), TextFormatter.regularTypeface);
    noButton.setTag(R.string.exit_confirm_no);
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onButtonPressed(noButton);
        dismissDialog();
      }
    });

    return view;
  }

}
