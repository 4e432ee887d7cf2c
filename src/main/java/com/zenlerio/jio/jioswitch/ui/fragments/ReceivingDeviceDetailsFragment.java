/*
 * Displays the local device's name, the Wi-Fi SSID and the local device ID in two formatted text
 * views. onCreate fetches the shared TextFormatter, and onCreateView then uses it to color and
 * style the header and the message, so it relies on onCreate having run first.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

/**
 * Fragment showing the details of the local device.
 */
public class ReceivingDeviceDetailsFragment extends Fragment {

    // Tag identifiers.
    private static final String PEER_TYPE = "PEER_TYPE";
    private TextFormatter typefaceHelper;

    public ReceivingDeviceDetailsFragment() {
    }

    /**
     * Stores the peer type in the arguments; onCreate reads it back under the same key.
     */
    public static ReceivingDeviceDetailsFragment newInstance(String peerType) {
        Bundle args = new Bundle();
        args.putString(PEER_TYPE, peerType);
        ReceivingDeviceDetailsFragment fragment = new ReceivingDeviceDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_receiving_device_details, container, false);

        String deviceName = JioReplicationClient.getLocalDeviceName();
        String deviceId = JioReplicationClient.getLocalDeviceId();
        // The header takes the device name and the SSID as format arguments; the message takes
        // only the device ID.
        String headerText = getString(R.string.nearby_device_details_header, deviceName, JioSwitchApplication.getWifiSsid());
        String messageText = getString(R.string.nearby_device_details_message, deviceId);

        // Set the header, colored and formatted.
        Spannable coloredHeaderText = typefaceHelper.applyFormatSpans(headerText, TextFormatter.orangeColor, 0, 1.25f);
        typefaceHelper.toTextView(rootView.findViewById(R.id.header), TextFormatter.regularTypeface).setText(coloredHeaderText);

        // Set the message, colored and formatted.
        Spannable coloredDeviceText = typefaceHelper.applyFormatSpans(messageText, TextFormatter.orangeColor, 0, 1.25f);
        typefaceHelper.toTextView(rootView.findViewById(R.id.message), TextFormatter.regularTypeface).setText(coloredDeviceText);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String peerType = this.getArguments().getString(PEER_TYPE);
        // Set here because onCreateView dereferences it; getArguments must be non-null, which
        // newInstance ensures.
        typefaceHelper = TextFormatter.getInstance(getActivity());
    }

}
