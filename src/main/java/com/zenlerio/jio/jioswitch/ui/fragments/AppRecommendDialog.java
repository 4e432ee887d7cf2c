/*
 * Shows a titleless dialog that asks the user to accept an app recommendation, with its message
 * text read from remote config under "app_recommend_message". onAttach takes the host activity as
 * the button listener. onCreateDialog prepares the font helper and records a screen view, and
 * onCreateView then inflates the layout and wires both buttons. Yes needs two presses: the first
 * records acceptance and turns the dialog into a confirmation with only an OK button, and the
 * second reports to the host and closes. No records the refusal, reports to the host and closes at
 * once. Both answers set the stored show flag to false.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.config.RemoteConfigManager;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jioswitch.utils.TrackerManager;
import com.zenlerio.jio.jioswitch.utils.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRecommendDialog extends DialogFragment {

    /**
     * Host activity, cast in onAttach. Both buttons report to it just before dismissing.
     */
    private OnButtonPressedListener listener;
    private TextFormatter fontHelper;
    /**
     * The Yes button works in two steps. While this is true, a press subscribes the user and
     * switches the dialog to its subscribed state. The next press notifies the listener and
     * dismisses. onCreateDialog() sets it back to true.
     */
    private boolean awaitingAccept = true;

    public AppRecommendDialog() {
    }

    /**
     * The host gets the pressed Button itself. Its tag, app_recommendation_yes or
     * app_recommendation_no, tells the two apart.
     */
    public interface OnButtonPressedListener {
        void onButtonPressed(Button button);
    }

    private void dismissDialog() {
        dismiss();
    }

    /**
     * Writes false under "show_app_recommend_dialog". commit() writes synchronously, so the flag
     * is stored before the button handler goes on to dismiss.
     */
    private void markRecommendationShown() {
        SharedPreferences.Editor prefs = JioSwitchApplication.getPreferences().edit();
        prefs.putBoolean("show_app_recommend_dialog",false);
        prefs.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, so it is done here, before
        // onCreateView supplies the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // fontHelper is set here and read later in onCreateView() for the No button, so this must run first.
        this.fontHelper = TextFormatter.getInstance(getActivity());
        com.google.android.gms.analytics.Tracker mTracker = TrackerManager.getInstance(getContext()).getTracker();
        mTracker.setScreenName("AppRecommend Screen");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        this.awaitingAccept = true;
        return dialog;
    }

    /**
     * Changes the message, hides No and relabels Yes as OK on the given root. Clearing
     * awaitingAccept sends the next Yes press to the listener instead.
     */
    private void showSubscribedState(View root) {
        this.awaitingAccept = false;
        ((TextView) root.findViewById(R.id.message)).setText(R.string.app_recommendation_subscribed);
        Button bn = (Button) root.findViewById(R.id.noButton);
        bn.setVisibility(View.GONE);
        Button bny = (Button) root.findViewById(R.id.yes_tosend_recommendation);
        bny.setText(R.string.button_ok);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host lacks the interface, the exception is rethrown with the activity's name, so
        // the failure happens at attach time and not on the first button press.
        try {
            this.listener = (OnButtonPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside touches no longer cancel the dialog. Cancelability is not changed here, so the
        // back key still can.
        getDialog().setCanceledOnTouchOutside(false);
        final View view = inflater.inflate(R.layout.fragment_app_recommend_dialog, container);
        final String message = RemoteConfigManager.getInstance().getString("app_recommend_message");
        ((TextView) view.findViewById(R.id.message)).setText(message);
        final Button buttonYes = (Button)view.findViewById(R.id.yes_tosend_recommendation);
        buttonYes.setVisibility(View.VISIBLE);
        buttonYes.setTag(R.string.app_recommendation_yes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppRecommendDialog.this.awaitingAccept) {
                    AnalyticsEventSender.getInstance().sendEvents(AppRecommendDialog.this.getResources().getStringArray(R.array.accept_app_recommendation), AppRecommendDialog.this.getContext());
                    markRecommendationShown();
                    JSONObject attr = new JSONObject();
                    try {
                        attr.put("app_recommendation", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Stores the user's choice as true. The No button stores false.
                    UserSettings.getInstance().setAppRecommendation(true);
                    showSubscribedState(view);
                    return;
                }
                // Reached only on the second press, after showSubscribedState has relabelled this
                // button OK.
                AppRecommendDialog.this.listener.onButtonPressed(buttonYes);
                AppRecommendDialog.this.dismissDialog();
            }
        });
        Button buttonNo = this.fontHelper.toButton(view.findViewById(R.id.noButton), TextFormatter.regularTypeface);
        buttonNo.setTag(R.string.app_recommendation_no);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettings.getInstance().setAppRecommendation(false);
                markRecommendationShown();
                AnalyticsEventSender.getInstance().sendEvents(AppRecommendDialog.this.getResources().getStringArray(R.array.deny_app_recommendation), AppRecommendDialog.this.getContext());
                AppRecommendDialog.this.listener.onButtonPressed((Button) v);
                AppRecommendDialog.this.dismissDialog();
            }
        });
        return view;
    }
}
