/*
 * Shows a note dialog whose message and button tag depend on the boolean "isHeavy" argument, and
 * reports the button press to the host before closing. onCreateDialog() reads the argument and
 * creates the formatter, and onCreateView() then uses both, so the code relies on the platform
 * calling them in that order. The host activity must implement OnActionButtonListener.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class HotspotFailureDialog extends androidx.fragment.app.DialogFragment {
  /**
   * False unless the arguments set "isHeavy". A missing bundle or key gives the not-supported text
   * and the cannot_share tag.
   */
  private boolean isHeavy;
  private OnActionButtonListener listener;
  private TextFormatter viewUtils;

  private void dismissDialog() 
  {
	super.dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    if (window != null) {
      // Requested before the dialog has any content, as requestFeature requires.
      window.requestFeature(1);
    }
    Bundle args = super.getArguments();
    if (args != null) {
      this.isHeavy = args.getBoolean("isHeavy", false);
    }
    this.viewUtils = TextFormatter.getInstance(getActivity());
    return dialog;
  }

  @Override
  public void onAttach(Context context)
  {
	super.onAttach(context);
	androidx.fragment.app.FragmentActivity activity = getActivity();
    // With no activity attached, the cast is skipped and listener stays unset.
    if (activity == null) {
      return;
    }
    try {
      this.listener = ((OnActionButtonListener)activity);
    }
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    getDialog().setCanceledOnTouchOutside(false);
    View v = inflater.inflate(R.layout.fragment_hotspot_failure_dialog, container);
    TextView title = (TextView)v.findViewById(R.id.title);
    title = this.viewUtils.toTextView(title, TextFormatter.regularTypeface);
    title.setText("Note");

    // Example: isHeavy true picks done_jiophone_lighter_data with the confirm_sharing tag; false
    // picks not_supported_jiophone_data with the cannot_share tag.
    String info = getResources().getString(this.isHeavy ? R.string.done_jiophone_lighter_data : R.string.not_supported_jiophone_data);
    Spannable formattedText = this.viewUtils.applyFormatSpans(info, TextFormatter.blueColor, 1, 1.0F);
    TextView message = (TextView)v.findViewById(R.id.message);
    message = this.viewUtils.toTextView(message, TextFormatter.regularTypeface);
    message.setText(formattedText);

    final Button actionButton = this.viewUtils.toButton(v.findViewById(R.id.actionButton), TextFormatter.regularTypeface);
    actionButton.setTag(Integer.valueOf(this.isHeavy ? R.string.confirm_sharing : R.string.cannot_share));
    actionButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        // The host gets the button before the dialog is dismissed, and the button's tag tells
        // which case was shown.
        HotspotFailureDialog.this.listener.onButtonPressed(actionButton);
        HotspotFailureDialog.this.dismissDialog();
      }
    });
    return v;
  }

  public static abstract interface OnActionButtonListener
  {
    public abstract void onButtonPressed(Button button);
  }
}
