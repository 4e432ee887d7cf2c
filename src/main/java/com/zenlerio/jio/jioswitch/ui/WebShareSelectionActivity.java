/*
 * Shows a two-way choice for sharing files with a computer. Sending turns the shared sharing flag
 * off, logs analytics and opens the sender data list screen. Receiving logs analytics, turns the
 * flag on and opens the file sharing flow. Back finishes the activity directly.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class WebShareSelectionActivity extends BasePeerTransferActivity {
    private static final AnalyticsEventSender eventSender =  AnalyticsEventSender.getInstance();

    protected Button startButton;
    protected Button receiveButton;

    @Override
    protected Fragment createContentFragment() {
        return null;
    }

    @Override
    protected void clearListeners() {
    }

    public void onActiveChanged(boolean active) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initButtons() {
        startButton = typefaceManager.toButton(findViewById(R.id.startButton), TextFormatter.regularTypeface);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In both branches the sharing flag is set before navigation, so it is already in
                // place when the next screen opens.
                SharingState.setSharingEnabled(false);
                int resId = R.array.ws_send_files_computer_button;
                String[] messages = getResources().getStringArray(resId);
                eventSender.sendEvents(messages, getApplicationContext());
                showSenderListMergeScreen();
            }
        });

        receiveButton = typefaceManager.toButton(findViewById(R.id.receiveButton), TextFormatter.regularTypeface);
        receiveButton.setTag(Integer.valueOf(R.string.receive_files_from_computer));
        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int resId = R.array.ws_receive_files_computer_button;
                String[] messages = getResources().getStringArray(resId);
                eventSender.sendEvents(messages, getApplicationContext());
                SharingState.setSharingEnabled(true);
                gotoSnwFileShare();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initButtons, because initButtons looks the buttons up
        // with findViewById.
        setContentView(R.layout.activity_web_share_selection);
        initButtons();
    }
}
