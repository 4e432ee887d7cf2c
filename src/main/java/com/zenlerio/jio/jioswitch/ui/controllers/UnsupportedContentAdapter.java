/*
 * Shows media items as rows with a file name, a location under device storage and a share button.
 * The button passes the row's MediaItem to the hosting context's onShare. Row views are cached in
 * a holder kept in the row's tag and reused when the list recycles rows. Items that are null or do
 * not exist on storage are shown disabled.
 */
package com.zenlerio.jio.jioswitch.ui.controllers;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.MediaItem;

import java.util.ArrayList;

public class UnsupportedContentAdapter extends ArrayAdapter<MediaItem> {

    private final FileLogger logger = FileLogger.getInstance();
    private ShareListener listener;

    public UnsupportedContentAdapter(Context context, ArrayList<MediaItem> items) {
        super(context, 0, items);
        logger.debug("UnsupportedContentListAdapter", "UnsupportedContentListAdapter: "+items);
        // The context must implement ShareListener; otherwise this cast throws ClassCastException
        // when the adapter is built.
        listener = (ShareListener) context;
    }

    public interface ShareListener {
        void onShare(MediaItem item);
    }

    private class UnsupportedRowHolder {
        TextView name;
        TextView location;
        Button shareButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.unsupported_content_row, parent, false);
            UnsupportedRowHolder holder = new UnsupportedRowHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.shareButton = (Button) convertView.findViewById(R.id.shareButton);
            // The listener is attached once per inflated row. It looks the item up by the position
            // stored in the button's tag, which getView rewrites on every bind, so a recycled row
            // shares whatever item it now shows.
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    MediaItem item = getItem(position);
                    listener.onShare(item);
                }
            });
            convertView.setTag(holder);
        }

        UnsupportedRowHolder holder = (UnsupportedRowHolder) convertView.getTag();
        MediaItem item = getItem(position);
        logger.debug("UnsupportedContentListAdapter", "getView["+position+"]: item="+item);
        boolean enabled = isItemEnabled(item);
        // Only items whose category is 14 get their name, location and share button state filled
        // in.
        if (isUnsupportedItem(item)) {
            logger.debug("UnsupportedContentListAdapter", "getView[" + position + "] user wants to share " + item.fileName + " from " + Environment.getExternalStorageDirectory().getAbsolutePath().concat(item.directory));
            holder.name.setText(item.fileName);
            holder.name.setSelected(true);
            // For directory "/Music" the location reads "Device storage > /Music". The same
            // directory is appended to the external storage path in the log line above.
            String storage = "Device storage > ".concat(item.directory);
            holder.location.setText(storage);
            holder.location.setSelected(true);
            holder.shareButton.setTag(position);
            holder.shareButton.setEnabled(enabled);
        }
        // The row's enabled state follows the same null and exists check as the share button.
        convertView.setEnabled(enabled);
        return convertView;
    }

    private boolean isItemEnabled(MediaItem item) {
        return item != null && item.exists();
    }

    private boolean isUnsupportedItem(MediaItem item) {
        return item != null && item.category == 14;
    }
}
