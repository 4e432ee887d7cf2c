/*
 * Lists nearby peer devices as rows with a name and a colored avatar, and reports an avatar tap to
 * the hosting activity. The constructor casts the context twice, so the context must be a
 * JioBaseActivity that also implements OnDeviceSelectedListener. getView inflates and wires a row
 * once and keeps its views in a DeviceViewHolder stored as the row's tag. On every call it
 * refreshes the label, the avatar's position tag and the avatar's color.
 */
package com.zenlerio.jio.jioswitch.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.ColorPalette;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<PeerDevice> {
    private static final FileLogger logger;
    private JioBaseActivity activity;
    private OnDeviceSelectedListener listener;
    /**
     * The last tapped device, read only for the debug log before being replaced.
     */
    private PeerDevice selectedDevice;

    private class DeviceViewHolder {
        ImageView avatar;
        TextView label;

        private DeviceViewHolder() {
        }
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(PeerDevice peerDevice);
    }

    static {
        logger = FileLogger.getInstance();
    }

    /**
     * The layout id 0 is never used because getView inflates its own row layout.
     */
    public DeviceListAdapter(Context context, ArrayList<PeerDevice> devices) {
        super(context, 0, devices);
        this.activity = (JioBaseActivity) context;
        this.listener = (OnDeviceSelectedListener) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.available_wifi_direct_device, parent, false);
            DeviceViewHolder viewHolder = new DeviceViewHolder();
            viewHolder.label = this.activity.typefaceManager.toTextView(convertView.findViewById(R.id.deviceLabel), TextFormatter.regularTypeface);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            // Attached once for each inflated row. It reads the position from the avatar's tag,
            // which getView rewrites on each bind, so a recycled row reports the item it currently
            // shows.
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeerDevice newSelectedDevice = DeviceListAdapter.this.getItem(((Integer) v.getTag()).intValue());
                    String newSelectedGroupName = newSelectedDevice == null ? "" : newSelectedDevice.buildServiceName();
                    String oldSelectedGroupName = DeviceListAdapter.this.selectedDevice == null ? null : DeviceListAdapter.this.selectedDevice.buildServiceName();
                    DeviceListAdapter.logger.debug("DeviceListAdapter", "viewHolder.selectDeviceRadioButton.onClick: newSelectedGroupName=" + newSelectedGroupName + ", " + "oldSelectedGroupName" + "=" + oldSelectedGroupName);
                    DeviceListAdapter.this.selectedDevice = newSelectedDevice;
                    DeviceListAdapter.this.listener.onDeviceSelected(DeviceListAdapter.this.selectedDevice);
                }
            });
            convertView.setTag(viewHolder);
        }
        PeerDevice peerDevice = getItem(position);
        // A null device keeps -1, which makes the COLORS lookup below throw and fall back to gray.
        int iconIndex = -1;
        if (peerDevice != null) {
            iconIndex = peerDevice.resolveIconIndex(false);
        }
        String deviceName = peerDevice == null ? "" : peerDevice.getDisplayTitle();
        logger.error("DeviceListAdapter", "getView: " + deviceName + " icon index " + iconIndex);
        DeviceViewHolder viewHolder2 = (DeviceViewHolder) convertView.getTag();
        viewHolder2.label.setText(deviceName);
        viewHolder2.avatar.setTag(Integer.valueOf(position));
        this.activity.setDrawableOnView(convertView, R.drawable.ic_profile_mobile_icon_01, R.id.avatar);
        // An index outside ColorPalette.COLORS, including -1, throws
        // ArrayIndexOutOfBoundsException, which is caught so that the light gray rgb(239, 239,
        // 239) is applied instead.
        try {
            this.activity.setAvatarColor(viewHolder2.avatar, ColorPalette.COLORS[iconIndex].intValue());
        } catch (Exception e) {
            this.activity.setAvatarColor(viewHolder2.avatar, Color.rgb(239, 239, 239));
        }
        return convertView;
    }
}
