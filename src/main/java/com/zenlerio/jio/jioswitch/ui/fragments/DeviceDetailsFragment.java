/*
 * Builds the receiving-device screen by filling the Wi-Fi info line with the network name from the
 * application, then styling the header and body strings with spans. The header's first line
 * becomes pink, bold and 1.25 times larger, and the body's second line becomes pink and bold.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

public class DeviceDetailsFragment extends Fragment {
    /**
     * Takes no arguments, because every string is read when the view is created.
     */
    public static DeviceDetailsFragment newInstance() {
        DeviceDetailsFragment fragment = new DeviceDetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_receiving_device_details, container, false);
        TextView infoBodyText = (TextView) v.findViewById(R.id.wifiInfo);
        String wifiSSID = JioSwitchApplication.getWifiSsid();
        String bodyText = getString(R.string.wifi_info, new Object[]{wifiSSID});
        infoBodyText.setText(bodyText);
        int pinkColour = getResources().getColor(R.color.pink);
        ForegroundColorSpan pinkColourSpan = new ForegroundColorSpan(pinkColour);
        // Style 1 is Typeface.BOLD.
        StyleSpan boldSpan = new StyleSpan(1);
        RelativeSizeSpan spanSizePercentage = new RelativeSizeSpan(1.25f);
        String headerText = getString(R.string.receiving_device_header);
        // Character 10 is a newline, so the header span ends at the first line break, or covers
        // the whole header when there is none.
        int to1st = headerText.indexOf(10, 0);
        if (to1st == -1) {
            to1st = headerText.length();
        }
        Spannable spannableTitleText = new SpannableString(headerText);
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not take on
        // the style.
        spannableTitleText.setSpan(pinkColourSpan, 0, to1st, 33);
        spannableTitleText.setSpan(boldSpan, 0, to1st, 33);
        spannableTitleText.setSpan(spanSizePercentage, 0, to1st, 33);
        TextView title = (TextView) v.findViewById(R.id.header);
        title.setText(spannableTitleText);
        String deviceName = JioReplicationClient.getLocalDeviceName();
        String bodyText2 = getString(R.string.receiving_device_body, new Object[]{deviceName});
        // The second line starts one past the first newline. With no newline, -1 + 1 gives 0 and
        // the end below falls back to the length, so the whole body is styled. For "A\nBob\nC",
        // start is 2 and end is 5, covering "Bob".
        int length2nd = bodyText2.indexOf(10, 0) + 1;
        int to2nd = bodyText2.indexOf(10, length2nd);
        if (to2nd == -1) {
            to2nd = bodyText2.length();
        }
        Spannable spannableBodyText = new SpannableString(bodyText2);
        spannableBodyText.setSpan(pinkColourSpan, length2nd, to2nd, 33);
        spannableBodyText.setSpan(boldSpan, length2nd, to2nd, 33);
        TextView body = (TextView) v.findViewById(R.id.body);
        body.setText(spannableBodyText);
        return v;
    }
}
