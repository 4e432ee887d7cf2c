/*
 * Abstract list fragment that transfer screens build on. onAttach binds the host activity as the
 * OnButtonPressedListener, and onCreate copies the peer name, transfer type and class, and the
 * transferable and non-transferable data class lists from the fragment arguments into protected
 * fields for subclasses. ItemViewHolder groups the views of one list row so a subclass can show or
 * hide them together. Subclasses should read these fields only after onCreate: before it, or
 * whenever the arguments are absent, they keep their defaults of null or 0.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.jioswitch.utils.StatusListener;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.ArrayList;

public abstract class BasePeerTransferFragment extends ListFragment {
    private static final FileLogger logger = FileLogger.getInstance();
    protected int transferClass;
    /**
     * Set in onAttach; it stays null if the fragment attached while getActivity() returned null.
     */
    protected OnButtonPressedListener listener;
    protected String peerName;
    protected int transferType;
    protected ArrayList<DataClassInfo> nonTransferableDataClasses;
    protected ArrayList<DataClassInfo> transferableDataClasses;
    protected StatusListener transferHelper;
    protected TextFormatter utils;

    /**
     * Row view cache for subclass adapters; any field may be left null when a row layout has no
     * such view.
     */
    protected class ItemViewHolder {
        public TextView countText;
        public DataClassCheckBox checkBox;
        public TextView subtitleText;
        public RelativeLayout container;
        public Button actionButton;
        public ImageView icon;
        public TextView sizeText;
        public TextView statusText;
        public TextView titleText;

        /**
         * Applies one visibility value to each non-null view except actionButton, which this
         * method leaves unchanged.
         */
        public void setViewsVisibility(int visibility) {
            if (this.checkBox != null) {
                this.checkBox.setVisibility(visibility);
            }
            if (this.subtitleText != null) {
                this.subtitleText.setVisibility(visibility);
            }
            if (this.icon != null) {
                this.icon.setVisibility(visibility);
            }
            if (this.titleText != null) {
                this.titleText.setVisibility(visibility);
            }
            if (this.sizeText != null) {
                this.sizeText.setVisibility(visibility);
            }
            if (this.statusText != null) {
                this.statusText.setVisibility(visibility);
            }
            if (this.countText != null) {
                this.countText.setVisibility(visibility);
            }
            if (this.container != null) {
                this.container.setVisibility(visibility);
            }
        }
    }

    public interface OnButtonPressedListener {
        void onButtonPressed(Button button);

        void onCheckBoxPressed(DataClassCheckBox dataClassCheckBox);
    }

    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs only when getActivity() returns non-null; otherwise listener stays null. A host that
        // does not implement the interface fails at attach time, not on the first button press.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                this.listener = (OnButtonPressedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must " + "implement OnButtonPressedListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field below keeps its default, but utils is still assigned after
        // this block.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.peerName = bundle.getString("com.zenlerio.jio.jioswitch.target_group_name");
            // A missing name falls back to UNKNOWN before the replacement runs, so once arguments
            // exist peerName is never null.
            if (this.peerName == null) {
                this.peerName = "UNKNOWN";
            }
            // Underscores become spaces, so a group name of Living_Room is shown as Living Room.
            this.peerName = this.peerName.replace("_", " ");
            logger.debug("BasePeerTransferFragment", "onCreate: mPeerName=" + this.peerName);
            // Both ints default to 0 when their key is missing.
            this.transferType = bundle.getInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
            this.transferClass = bundle.getInt("com.zenlerio.jio.jioswitch.transfer_class", 0);
            // Either list is null when its key is absent, so subclasses must check before
            // iterating.
            this.transferableDataClasses = bundle.getParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes");
            logger.debug("BasePeerTransferFragment", "onCreate: mTransferType=" + this.transferType + ", mTransferClass=" + this.transferClass + ", mTransDataClassArrayList=" + this.transferableDataClasses);
            this.nonTransferableDataClasses = bundle.getParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes");
        }
        this.utils = TextFormatter.getInstance(getActivity());
    }

    public int getDarkGreyTextColor() {
        // Resolves the color through the activity, so the fragment must be attached when this is
        // called.
        return ContextCompat.getColor(getActivity(), R.color.text_dark_grey);
    }
}
