/*
 * Asks the user to turn on the device hotspot in a dialog without a title bar, and reports the
 * choice to the host activity. onAttach() casts the host to both listener interfaces. The confirm
 * view tells the dismiss listener, opens the system tethering screen and closes the dialog. The
 * cancel button tells the cancel listener and closes the dialog. Both buttons set dismissedByUser
 * before closing, and onDetach() finishes the host for any other way out, such as the back key.
 * show() adds the fragment through its own transaction and logs an IllegalStateException instead
 * of throwing it.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.JioSnwAppShareActivity;
import com.zenlerio.jio.jioswitch.ui.JioSnwFileShareActivity;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class HotspotEnableDialog extends androidx.fragment.app.DialogFragment {
	/**
	 * Host kept from onAttach(); onDetach() finishes it and onCreateView() checks its class.
	 */
	Activity activity;

	private com.zenlerio.jio.jioswitch.ui.fragments.HotspotEnableDialog.OnCancelListener cancelListener;
	private OnDismissListener dismissListener;
	private TextFormatter viewUtils;

	/**
	 * False from each attach until a button closes the dialog; onDetach() reads it to decide
	 * whether to finish the host.
	 */
	public boolean dismissedByUser;

	public interface OnDismissListener
	  {
	    /**
	     * Receives "dismissed" from the confirm view before the settings screen is opened.
	     */
	    public abstract void onDismissed(String status);
	  }

	public interface OnCancelListener
	  {
	    /**
	     * Receives the cancel button itself when it is pressed.
	     */
	    public abstract void onButtonPressed(Button button);
	  }

	/**
	 * Marks the close as coming from a button before dismiss(), so onDetach() leaves the activity open.
	 */
	private void dismissDialog()
	  {
	    this.dismissedByUser = true;
	    dismiss();
	  }

	@Override
	public void onDetach() {
		super.onDetach();
		// closing the dialog any other way also closes the activity, but a configuration change
		// only recreates it
		if (!dismissedByUser){
			if (this.activity != null && !this.activity.isChangingConfigurations())
				this.activity.finish();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	  {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // no title bar
	    dialog.getWindow().requestFeature(1);
	    viewUtils = TextFormatter.getInstance(getActivity());
	    return dialog;
	  }

	@Override
	public void onAttach(Activity activity)
	  {
		  super.onAttach(activity);
	    try
	    {
	      this.activity=activity;
	      // Reset on every attach, so a flag left over from an earlier showing cannot stop
	      // onDetach() from finishing the host.
	      this.dismissedByUser = false;
	      // Both casts share one try, so a host missing either interface fails here with a new
	      // ClassCastException naming the host.
	      this.cancelListener = ((OnCancelListener)activity);
	      this.dismissListener = ((OnDismissListener)activity);
	    }
	    catch (ClassCastException e) {
	      throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
	    }
	  }

	  void setIconImage(View vwLayout, int imageId, int resourceId) {
	    Drawable drawable = AppCompatResources.getDrawable(getActivity(), imageId);
	    // Below API 21 the drawable is wrapped for DrawableCompat and mutated, which gives this
	    // view its own copy of the drawable state.
	    if (Build.VERSION.SDK_INT < 21) {
	      drawable = DrawableCompat.wrap(drawable).mutate();
	    }
	    ImageView assetImage = (ImageView)vwLayout.findViewById(resourceId);
	    assetImage.setImageDrawable(drawable);
	  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	  {
	    // Outside taps are ignored, but the back key still cancels. That reaches onDetach() with
	    // dismissedByUser false and finishes the host.
	    getDialog().setCanceledOnTouchOutside(false);
	    View v = inflater.inflate(R.layout.hotspot_enable_confirm_dialog, container);

	    setIconImage(v, R.drawable.enable_hotspot, R.id.hotspot_enable_image);

	    TextView button = (TextView)v.findViewById(R.id.hotspot_enable_message);
	    button = viewUtils.toTextView(button, TextFormatter.boldTypeface);
	    // The tag is a string resource id boxed as an Integer, not the text itself.
	    button.setTag(Integer.valueOf(R.string.exit_confirm_yes));
	    button.setOnClickListener(new View.OnClickListener()
	    {
	      @Override
	      public void onClick(View view) {
	    	  // The listener hears of the dismissal before the settings screen starts and before
	    	  // the dialog closes.
	    	  dismissListener.onDismissed("dismissed");
	    		Context context = JioSwitchApplication.getAppContext();
	    		// open the system tethering settings
	    		Intent intent = new Intent();
	    		// The start uses the application context rather than an activity, so a new-task
	    		// flag is needed.
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
	    		try {
	    			context.startActivity(intent);
	    		} catch (ActivityNotFoundException e) {
	    			// If the settings screen cannot be found, the failure is only logged and the
	    			// dialog still closes below.
	    			Log.d("ABSDIALOGFRAG", "Exception", e);
	    		}
	    		dismissDialog();
	      }
	    });
	    final Button button_cancel = viewUtils.toButton(v.findViewById(R.id.hotspot_cancel_message), TextFormatter.boldTypeface);
	    Activity activity = this.activity;
	    // In the two share activities the cancel button is removed. The user is then left with the
	    // confirm view, or a cancel that finishes the host.
	    if ((activity instanceof JioSnwAppShareActivity) || (activity instanceof JioSnwFileShareActivity))
	      button_cancel.setVisibility(View.GONE);
	    button_cancel.setTag(Integer.valueOf(R.string.dialog_hotspot_cancel_button));
	    button_cancel.setOnClickListener(new View.OnClickListener()
	    {
	      @Override
	      public void onClick(View view) {
	        cancelListener.onButtonPressed(button_cancel);
	        dismissDialog();
	      }
	    });
	    return v;
	  }

	@Override
	public void show(androidx.fragment.app.FragmentManager manager, String tag)
	  {
	    try
	    {
	      // Replaces DialogFragment.show() with a plain add and commit. Committing after the host
	      // has saved its state throws IllegalStateException; that exception is logged and the
	      // dialog is not shown.
	      androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
	      ft.add(this, tag);
	      ft.commit();
	    } catch (IllegalStateException e) {
	      Log.d("ABSDIALOGFRAG", "Exception", e);
	    }
	  }
	}
