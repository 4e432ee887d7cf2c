/*
 * Lists nearby peer devices passed in through arguments and lets the user pick one with a radio
 * button, reporting the pick to the host activity through DeviceSelectionListener. newInstance
 * packs the device list and peer type into the arguments that onCreate unpacks. onCreateView shows
 * a progress bar when the list is empty, and otherwise a list backed by DeviceListAdapter. The
 * fields selectedDevice, selectedRadio and continueButton are shared with the adapter's click
 * handlers, which update them and decide whether to enable the continue button or report the
 * choice at once.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;

public class NearbyDevicesListFragment extends ListFragment {
    private TextFormatter viewUtils;
    protected DeviceSelectionListener listener;
    private ArrayList<PeerDevice> availableDevices;
    private PeerDevice selectedDevice;
    private RadioButton selectedRadio;
    private Button continueButton;
    private String peerType;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle args = getArguments();
        if (args != null) {
            // The keys match those written by newInstance; the list is set only when arguments
            // exist, and onCreateView reads its size.
            availableDevices = args.getParcelableArrayList("com.zenlerio.jio.jioswitch.available_devices");
            peerType = args.getString("PEER_TYPE");
        }

        viewUtils = TextFormatter.getInstance(getActivity());
    }
    /**
     * Builds the fragment with its device list and peer type in the arguments, so they come back
     * with the fragment when it is restored.
     */
    public static NearbyDevicesListFragment newInstance(String peerType, ArrayList<PeerDevice> availableDevices) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.available_devices", availableDevices);
        args.putString("PEER_TYPE", peerType);

        NearbyDevicesListFragment fragment = new NearbyDevicesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity == null) {return;}

        try {
            // The host must implement DeviceSelectionListener, otherwise attaching throws.
            this.listener = (DeviceSelectionListener)activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnButtonPressedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_devices_list, container, false);
        String displayName = JioReplicationClient.getLocalDeviceName();
        String ssid = JioSwitchApplication.getWifiSsid();
        final String headerText;
        // With a known Wi-Fi name the header combines the local device name and the network;
        // otherwise it is the device name alone.
        if (ssid != null) {
            headerText = getString(R.string.nearby_device_list_header,  new Object[] {displayName,ssid});
        } else {
            headerText = displayName;
        }
        final String messageText = getString(R.string.nearby_device_list_message, peerType);
        // Header and message go through the same span call, with the red color and a 1.25 size
        // factor.
        Spannable formatted = viewUtils.applyFormatSpans(headerText, TextFormatter.redColor, 0, 1.25f);
        TextView header = viewUtils.toTextView(view.findViewById(R.id.header), TextFormatter.regularTypeface);
        header.setText(formatted);

        formatted = viewUtils.applyFormatSpans(messageText, TextFormatter.redColor, 0, 1.25f);
        TextView message = viewUtils.toTextView(view.findViewById(R.id.message), TextFormatter.regularTypeface);
        message.setText(formatted);

        // An empty list shows only the spinner and sets no adapter, so no rows can be chosen.
        if (availableDevices.size() == 0) {
            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            ListView listView = (ListView)view.findViewById(android.R.id.list);
            listView.setAdapter(new DeviceListAdapter(availableDevices));
        }

        continueButton = viewUtils.toButton(view.findViewById(R.id.continueButton), TextFormatter.regularTypeface);
        if (continueButton != null) {
            continueButton.setText(getResources().getString(R.string.button_continue));
            // Disabled until a device is chosen; when the view is recreated, a choice already held
            // in selectedDevice keeps it enabled.
            continueButton.setEnabled(selectedDevice != null);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reports whatever selectedDevice holds at the moment of the click.
                    listener.onDeviceSelected(selectedDevice);
                }
            });
        }


        return view;
    }

    public interface DeviceSelectionListener {
        void onDeviceSelected(PeerDevice device);
    }

    private class DeviceListAdapter extends ArrayAdapter<PeerDevice> {
        /**
         * Fixed at construction; used to auto-select when there is exactly one device.
         */
        private int deviceCount;
        public DeviceListAdapter(ArrayList<PeerDevice> availableDevices) {
            super(NearbyDevicesListFragment.this.getActivity(), 0, availableDevices);
            deviceCount = availableDevices.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are attached only when a row is first inflated and stay with recycled
            // rows. The handlers therefore read the position from the radio button's tag, which
            // each getView call refreshes below, rather than capturing it.
            if (convertView == null) {
                LayoutInflater inflater = NearbyDevicesListFragment.this.getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.advertised_device_row, parent, false);
                DeviceViewHolder holder = new DeviceViewHolder();
                holder.nameView = viewUtils.toTextView(convertView.findViewById(R.id.deviceName), TextFormatter.regularTypeface);
                holder.radioButton = (RadioButton)convertView.findViewById(R.id.radioButton);
                holder.radioButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        int position = (Integer)v.getTag();
                        PeerDevice device = DeviceListAdapter.this.getItem(position);
                        String oldPeerServiceName = selectedDevice == null ? null : selectedDevice.buildServiceName();
                        String selPeerServiceName = device.buildServiceName();
                        // Unchecks the previous radio only when a different device, compared by
                        // service name, is chosen, so tapping the same row again leaves it
                        // checked.
                        if (!selPeerServiceName.equals(oldPeerServiceName) && selectedRadio != null) {
                            selectedRadio.setChecked(false);
                        }
                        selectedDevice = device;
                        selectedRadio = holder.radioButton;

                        // When the continue button is shown, the click only enables it if the
                        // radio ended up checked; when it is hidden, the choice is reported at
                        // once.
                        if (continueButton.getVisibility() == View.VISIBLE) {
                            continueButton.setEnabled(selectedRadio.isChecked());
                        } else {

                            listener.onDeviceSelected(selectedDevice);
                        }
                    }
                });
                convertView.setTag(holder);
                convertView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // A row tap takes the selection from the row's radio tag without changing
                        // its checked state, and reports it at once when the continue button is
                        // shown.
                        DeviceViewHolder holder = (DeviceViewHolder)v.getTag();
                        selectedRadio = holder.radioButton;
                        int position = (Integer)selectedRadio.getTag();
                        outerFragment().selectedDevice = getItem(position);

                        if (continueButton.getVisibility() == View.VISIBLE) {
                            listener.onDeviceSelected(selectedDevice);
                        }
                    }
                });
            }
            PeerDevice device = getItem(position);
            DeviceViewHolder holder = (DeviceViewHolder)convertView.getTag();
            holder.nameView.setText(device.getDisplayNameWithDetails(false));
            holder.radioButton.setTag(Integer.valueOf(position));
            // With a single device, every bind selects it, checks its radio and enables continue,
            // so the user can go on without tapping.
            if (deviceCount == 1) {
                selectedDevice = device;
                holder.radioButton.setChecked(true);
                selectedRadio = holder.radioButton;
                continueButton.setEnabled(true);
            }

            return convertView;
        }
        /**
         * Gives the inner classes an explicit handle on the enclosing fragment.
         */
        final NearbyDevicesListFragment outerFragment() {
            return NearbyDevicesListFragment.this;
        }
        private class DeviceViewHolder {
            public TextView nameView;
            public RadioButton radioButton;
        }
    }

}
