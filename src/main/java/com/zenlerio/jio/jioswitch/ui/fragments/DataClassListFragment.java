/*
 * Shows the data classes a peer transfer can carry, lets the sender tick which ones to send, and
 * drives start, restart, resume or summary screens from the "card_action" argument. onCreate turns
 * the arguments into mode flags, byte and item totals and summary texts. onCreateView then builds
 * either the sender layout, with the list adapter, time estimate and start button, or a receiver
 * message. Row clicks write the choice into each DataClassInfo and into the adapter's BitSet, then
 * report to the host activity through the listener and transferHelper that onAttach takes from it.
 * The estimate comes from the byte total and the current Wi-Fi link speed.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.TransferCard;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.jioswitch.utils.StatusListener;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;
import java.util.BitSet;

public class DataClassListFragment extends BasePeerTransferFragment {

    /**
     * Built only in the sender branch of onCreateView, so it stays null on the receiver side;
     * updateStartButton checks for that.
     */
    private DataClassAdapter adapter;
    private TextView timeEstimateView;
    private View progressView;
    protected Button startButton;
    /**
     * These three flags come from one "card_action" integer in onCreate (1, 2 and 4), so at most
     * one is true; when all are false, isNewTransfer reports a new transfer.
     */
    private boolean restartMode = false;
    private boolean summaryMode = false;
    private boolean resumeMode = false;
    private String summaryText;
    private String summaryPeerText;
    private String peerName2;
    /**
     * Starts from the arguments and, on resume screens, is raised or lowered by updateResumeTotals
     * as classes are ticked, feeding the shown time estimate.
     */
    private long totalBytesToTransfer;
    private int totalItemsToTransfer;
    /**
     * Derived in onCreate from the inherited transferType (0 or 2); it picks the layout branch,
     * the title and which rows may show the action button.
     */
    protected boolean sender;
    /**
     * When set, rows hide their action button, and ticks on non-light classes adjust the local
     * totals instead of calling the listener.
     */
    protected boolean resumePossible;
    private static final FileLogger logger = FileLogger.getInstance();
    /**
     * Picks a title string by role, then lets mode override it: resume beats restart, and both
     * apply only to the sender, while summary applies to either role. For example, a sender with
     * action 2 gets transfer_summary. The inherited peerName fills the string's placeholder.
     */
    private String getTitle() {
        int titleId =
                sender ? R.string.title_transfer_list_screen : R.string.receiver_title_list;
        if (sender && resumeMode) {
            titleId = R.string.title_transfer_list_screen_resume;
        } else if (sender && restartMode) {
            titleId = R.string.title_transfer_list_screen_resend;
        } else if (summaryMode) {
            titleId = R.string.transfer_summary;
        }
        return getResources().getString(titleId, peerName);
    }

    /**
     * Only a new transfer shows the estimate; restart, resume and summary screens hide the view
     * entirely.
     */
    private void refreshTimeEstimate() {
        if (isNewTransfer()) {
            Spannable spanText = buildEstimateSpannable(estimateTransferTime(totalBytesToTransfer));
            timeEstimateView.setText(spanText);
            timeEstimateView.setVisibility(View.VISIBLE);
        } else {
            timeEstimateView.setVisibility(View.GONE);
        }
    }

    /**
     * Casts the host to JioBaseActivity, so this fragment only works inside that activity type.
     */
    private void updateTitle() {
        String title = getTitle();
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1,
                title);
    }

    /**
     * Re-evaluates the start button each time the fragment returns, since the selection may have
     * changed while another screen was in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateStartButton();
    }

    /**
     * Maps a data class type code to its placeholder resource, creating a new loader on every
     * call. A type missing from the switch returns null, which leaves the row's ImageView with no
     * image.
     */
    Drawable getPlaceholderIcon(int type) {
        DrawableLoader drawableLoader = null;
        switch (type) {
            case 12:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_audio_placeholder);
                break;
            case 7:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_doc_placeholeder_icon);
                break;
            case 11:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_app_placeholder);
                break;
            case 3:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_contact_placeholder);
                break;
            case 14:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_video_placeholder);
                break;
            case 8:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_message_placeholder_icon);
                break;
            case 13:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_image_placeholder);
                break;
            case 9:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_calllog_placeholder_icon);
                break;
            case 6:
                drawableLoader = DrawableLoader.create(getActivity(),
                        R.xml.ic_calander_placeholder_icon);
                break;
        }
        // SRC_IN keeps the drawable's shape but paints every visible pixel white.
        if (drawableLoader != null) {
            drawableLoader.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
        // The loader is returned directly as the row's Drawable.
        return drawableLoader;
    }

    /**
     * Enables the button when at least one class bit is set, or always in summary mode, where it
     * acts as a done button. Without the adapter or button (receiver layout, or before
     * onCreateView) it does nothing.
     */
    public void updateStartButton() {
        if (adapter != null && startButton != null) {
            if (adapter.getSelectedCount() > 0 || summaryMode) {
                startButton.setEnabled(true);
                startButton.setBackgroundResource(R.color.moderate_cyan_donebtn);
            } else {
                startButton.setEnabled(false);
                startButton.setBackgroundResource(R.color.solid_grey);
            }
        }
    }

    /**
     * selected is the adapter's bit count at click time. In summary mode the click goes through
     * even at zero.
     */
    private void handleStartClick(int selected) {
        if (selected > 0 || summaryMode) {
            // Disabling blocks repeat taps until updateStartButton re-enables it on the next row
            // render or resume; restart mode leaves it tappable.
            if (!restartMode) {
                startButton.setEnabled(false);
            }
            listener.onButtonPressed(startButton);
        } else {
            showToast(getString(R.string.nothing_selected));
        }
    }

    /**
     * The bundle must carry the keys onCreate reads; missing ones fall back to the defaults given
     * there.
     */
    public static DataClassListFragment newInstance(Bundle args) {
        DataClassListFragment fragment = new DataClassListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Backs the sender's ListView. Rows are the transferable classes, optionally filtered,
     * followed by the non-transferable ones. Selection is tracked both on each DataClassInfo and
     * in a BitSet indexed by class type.
     */
    protected class DataClassAdapter extends BaseAdapter {

        private Activity activity;
        /**
         * Held as Object, but getView casts every item to DataClassInfo, so only DataClassInfo may
         * be added.
         */
        private ArrayList<Object> items = new ArrayList<Object>();
        /**
         * One bit per class type, not per row position, so two rows sharing a type share one bit.
         * Types must be non-negative, because BitSet rejects negative indices.
         */
        private BitSet selectedItems = new BitSet();

        /**
         * Takes the two lists by reference; selection changes made later through the rows write
         * into these same DataClassInfo objects.
         */
        public DataClassAdapter(Activity activity,
                ArrayList<DataClassInfo> listOfTransferDataInfo,
                ArrayList<DataClassInfo> listOfNonTranferableDataInfo) {
            // Created but not attached to any view.
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onButtonPressed((Button) view);
                    logger.debug("DataClassListFragment", "Show Media List " + view.getTag());
                }
            };
            this.activity = activity;
            logger.info("DataClassListFragment",
                    "DataClassAdapter.transDataClassInfos=" + listOfTransferDataInfo);
            // Selection bits are recorded for every transferable class, including any that the
            // filter below leaves out of the rows.
            for (DataClassInfo info : listOfTransferDataInfo) {
                logger.debug("DataClassListFragment", "Current View position ::" + info.getType());
                // When transferType is 2, types 3, 5, 6, 8 and 9 are kept out of the visible rows;
                // any other transfer type shows them all.
                if (transferType == 2) {
                    int type = info.getType();
                    if (type != 3 && type != 5 && type != 6 && type != 8 && type != 9) {
                        items.add(info);
                    }
                } else {
                    items.add(info);
                }

                if (info.isSelected()) {
                    selectedItems.set(info.getType());
                }
            }
            // Non-transferable classes are forced unselected and put after the transferable ones,
            // so they never add a bit here.
            if (listOfNonTranferableDataInfo != null && listOfNonTranferableDataInfo.size() > 0) {
                logger.info("DataClassListFragment",
                        "DataClassAdapter.notTransDataClassInfos=" + listOfNonTranferableDataInfo);
                for (DataClassInfo info : listOfNonTranferableDataInfo) {
                    info.setSelected(false);
                    items.add(info);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Uses the class type as the row id, which matches the key of the selection bits.
         */
        @Override
        public long getItemId(int position) {
            if (getItem(position) instanceof DataClassInfo) {
                return ((DataClassInfo) getItem(position)).getType();
            }
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Counts distinct selected types, e.g. bits for types 3 and 7 give 2, however many rows
         * exist.
         */
        public int getSelectedCount() {
            return selectedItems.cardinality();
        }

        /**
         * Falls back to plain gray when the fragment is detached and no Context is available.
         */
        private int getGreyColor() {
            return getActivity() != null ? ContextCompat.getColor(getActivity(), R.color.text_light_grey) : Color.GRAY;
        }

        /**
         * Red selector for transferType 0 or 2 (the sender case set in onCreate), orange
         * otherwise, matching the title colour chosen in onCreateView; gray when detached.
         */
        private ColorStateList getSelectedColorStateList() {
            return getActivity() != null ? ( transferType != 0 && transferType != 2 ? ContextCompat.getColorStateList(getActivity(), R.color.selector_orange) : ContextCompat.getColorStateList(getActivity(), R.color.selector_red) ): ColorStateList.valueOf(Color.GRAY);
        }

        /**
         * Recycles row views through the ItemViewHolder stored as the view tag. Each pass resets
         * visibility, text, colour and listeners, because a recycled view still holds the last
         * row's state. The count text then goes through one of three branches: supported and
         * permitted, supported but not permitted, or unsupported. The resume check runs last so
         * that it can override them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DataClassInfo dataClassInfo = (DataClassInfo) getItem(position);
            // Read before the holder is touched; it chooses between the denied message and a
            // hidden label in the not-permitted branch below.
            boolean permissionsAlreadyAsked = JioSwitchApplication
                    .isPermissionAsked(dataClassInfo.getType());
            // Inflation, view lookup and avatar styling run only for fresh views; recycled ones
            // reuse the holder's references.
            if (convertView == null) {
                convertView = activity.getLayoutInflater()
                        .inflate(R.layout.data_list_classs_row, parent, false);
                ItemViewHolder newHolder = new ItemViewHolder();
                newHolder.icon = (ImageView) convertView.findViewById(R.id.avatar);
                styleAvatar(newHolder);
                newHolder.countText = utils.toTextView(convertView.findViewById(R.id.permissionDeniedTv),
                        TextFormatter.regularTypeface);
                newHolder.titleText = utils.toTextView(convertView.findViewById(R.id.classType),
                        TextFormatter.regularTypeface);
                newHolder.sizeText = utils.toTextView(convertView.findViewById(R.id.classCount),
                        TextFormatter.regularTypeface);
                newHolder.checkBox = (DataClassCheckBox) convertView.findViewById(R.id.transfer);
                newHolder.checkBox.setTransferScreen(false);
                newHolder.actionButton = (Button) convertView.findViewById(R.id.showapplist);
                newHolder.container = (RelativeLayout) convertView.findViewById(R.id.classTypeParent);
                newHolder.checkBox.setTransferScreen(false);
                convertView.setId(R.id.data_class_row);
                convertView.setTag(newHolder);
            }
            // Holds for both fresh and recycled views, since the tag is set right after inflation.
            final ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            // Re-syncs the bit from the item on every render, so selections changed on the
            // DataClassInfo elsewhere show up in the count the next time the row is drawn.
            selectedItems.set(dataClassInfo.getType(), dataClassInfo.isSelected());
            // Listeners are replaced on each bind so they capture this row's item rather than one
            // the view showed earlier. A row tap passes the inverse of the box's state, while a
            // box tap passes the state the box already shows.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCheckBoxChanged(holder, dataClassInfo, !holder.checkBox.isChecked());
                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onCheckBoxChanged(holder, dataClassInfo, ((DataClassCheckBox) v).isChecked());
                }
            });
            // A fresh placeholder is loaded on each bind; unlisted types leave the icon empty.
            Drawable placeholerDrawable = getPlaceholderIcon(dataClassInfo.getType());
            holder.icon.setImageDrawable(placeholerDrawable);
            // Resets the holder's views to visible; the unsupported branch below may hide them
            // again for this row.
            holder.setViewsVisibility(View.VISIBLE);
            // Runs on every bind, so the button follows the selection bits after each row is
            // drawn.
            updateStartButton();

            holder.checkBox.setTransferComplete(false);
            holder.titleText.setText(dataClassInfo.getLabel());
            holder.titleText.setTextColor(getDarkGreyTextColor());
            // Shown only when isShowAppListAllowed passes; the resume block below can still hide
            // it.
            if (isShowAppListAllowed(dataClassInfo)) {
                holder.actionButton.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
            // The button's tag carries the class type only for supported classes; for unsupported
            // ones the listener receives whatever tag the button held before.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dataClassInfo.isSupported()) {
                        // Before the list opens, the helper learns whether it is to show the
                        // class's own selection screen, as in a new transfer. This is done only
                        // for supported classes.
                        if (isNewTransfer()) {
                            transferHelper.setNeedsIndividualScreen(true);
                        } else {
                            transferHelper.setNeedsIndividualScreen(false);
                        }
                        holder.actionButton.setTag(dataClassInfo.getType());
                    }
                    listener.onButtonPressed(holder.actionButton);
                }
            });
            // Hidden by default; only the not-permitted branch may show it.
            holder.countText.setVisibility(View.GONE);
            boolean isPermitted = dataClassInfo.isPermitted();
            boolean isSupported = dataClassInfo.isSupported();
            int count = dataClassInfo.getCount();
            int selectionIndex = dataClassInfo.getSelectionIndex();
            // Summary mode turns the row read-only: the box is hidden and disabled, and the
            // container ignores taps.
            if (!summaryMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The box's id is set to the row position and its tag to the item, so code that
                // receives the box (for example onCheckBoxPressed) can find the row and its data.
                holder.checkBox.setId(position);
                holder.checkBox.setTag(dataClassInfo);
                holder.checkBox.setChecked(dataClassInfo.isSelected());
                holder.container.setEnabled(true);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setEnabled(false);
                holder.checkBox.setTransferSupported(isSupported);
                holder.container.setEnabled(false);
            }
            // A positive count wins, e.g. count 12 shows "(12)", coloured with the selected
            // selector when ticked and grey when not.
            if (isSupported && isPermitted) {
                if (count > 0) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setTextSize(14.0F);
                    holder.sizeText.setText("(" + String.valueOf(count) + ")");
                    holder.titleText.setTextColor(getDarkGreyTextColor());
                    if (dataClassInfo.isSelected()) {
                        holder.sizeText.setTextColor(getSelectedColorStateList());
                    } else {
                        holder.sizeText.setTextColor(getGreyColor());
                    }
                    holder.checkBox.setEnabled(true);
                    holder.checkBox.setTransferSupported(isSupported);
                } else if (selectionIndex > 0) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setTextSize(14.0F);
                    holder.sizeText.setText("(" + String.valueOf(selectionIndex) + ")");
                    holder.sizeText.setTextColor(getGreyColor());
                    holder.checkBox.setEnabled(true);
                    holder.checkBox.setTransferSupported(isSupported);
                } else if (selectionIndex == 0) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setText("(" + "0" + ")");
                    holder.sizeText.setTextSize(14.0F);
                    holder.sizeText.setTextColor(getGreyColor());
                    holder.titleText.setTextColor(getGreyColor());
                    holder.checkBox.setEnabled(false);
                } else {
                    holder.checkBox.setEnabled(true);
                    holder.checkBox.setTransferSupported(isSupported);
                    holder.sizeText.setVisibility(View.INVISIBLE);
                }
            } else if (isSupported && !isPermitted) {
                holder.countText.setVisibility(!permissionsAlreadyAsked ? View.GONE : View.VISIBLE);
                holder.countText.setText(!permissionsAlreadyAsked ? R.string.not_determined : R.string.permission_denied_on_sender_msg);
                holder.countText.setTextSize(14.0F);
                int color = getGreyColor();
                holder.titleText.setTextColor(getDarkGreyTextColor());
                holder.sizeText.setVisibility(View.INVISIBLE);
                holder.countText.setTextColor(color);
            } else {
                holder.setViewsVisibility(View.GONE);
            }
            // On resume screens the action button is always hidden. A sender row that is unticked,
            // not light and has no items is disabled and shows a grey "0", since isSelected() is
            // false in that case.
            if (resumePossible) {
                holder.actionButton.setVisibility(View.GONE);
                int itemCount = dataClassInfo.getCount();
                if (sender && !dataClassInfo.isSelected() && !dataClassInfo.isLight()
                        && itemCount <= 0) {
                    holder.container.setEnabled(dataClassInfo.isSelected());
                    holder.checkBox.setEnabled(dataClassInfo.isSelected());

                    int color = getGreyColor();
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setText("0");
                    holder.titleText.setTextColor(color);
                    holder.sizeText.setTextColor(color);
                }

            }
            return convertView;
        }

        public void styleAvatar(ItemViewHolder holder) {
            ((JioBaseActivity) getActivity())
                    .setAvatarColor(holder.icon,
                            getResources().getColor(R.color.blue));
        }

        /**
         * Shared by row and box clicks. It sets the box first and then reads the state back from
         * the box, so the item, the bit and the colours all follow what the box shows.
         */
        private void onCheckBoxChanged(ItemViewHolder holder, DataClassInfo dataClassInfo,
                boolean isChecked) {
            logger.debug("DataClassListFragment",
                    "checkBoxClickChange: dataClassInfo " + dataClassInfo + ", isChecked? " + isChecked);
            // A manual toggle only refreshes the list, with no selection screen.
            transferHelper.setNeedsIndividualScreen(false);
            holder.checkBox.setChecked(isChecked);
            dataClassInfo.setSelected(holder.checkBox.isChecked());
            // Keeps the BitSet in step so getSelectedCount and the start button react at once.
            selectedItems.set(dataClassInfo.getType(), holder.checkBox.isChecked());
            if ((holder.checkBox.isChecked())) {
                holder.sizeText.setTextColor(getSelectedColorStateList());
                holder.actionButton.setEnabled(true);
            } else {
                logger.debug("DataClassListFragment",
                        "checkBoxClickChange: dataClassInfo " + dataClassInfo + ", isChecked? " + isChecked);
                holder.sizeText.setTextColor(getGreyColor());
                // Unticking disables the action button unless that class may still open its list.
                if (!isShowAppListAllowed(dataClassInfo)) {
                    holder.actionButton.setEnabled(false);
                }
            }
            updateStartButton();
            // A normal screen, or a light class, goes to the activity's listener; a non-light
            // class on a resume screen only changes the local totals and estimate.
            if (!resumePossible || dataClassInfo.isLight()) {
                listener.onCheckBoxPressed(holder.checkBox);
            } else if (resumePossible && !dataClassInfo.isLight()) {
                updateResumeTotals(dataClassInfo);
            }
        }

        /**
         * Allowed only for the sender, outside resume mode, for a supported non-light class whose
         * selectionIndex is not zero.
         */
        private boolean isShowAppListAllowed(DataClassInfo dataClassInfo) {
            return (sender) && dataClassInfo.isSupported() && !dataClassInfo.isLight()
                    && dataClassInfo.getSelectionIndex() != 0 && !resumeMode;
        }

    }

    protected Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Converts bytes to MiB and divides by link speed times 2.5. For example, 1,073,741,824 bytes
     * is 1024 MiB; at the 50 Mbps fallback the divisor is 125, giving 8.192. Needs an attached
     * activity to reach the Wi-Fi service.
     */
    public float estimateTransferTime(long totalBytesToTransfer) {
        logger.debug("DataClassListFragment",
                "getTransferTimeEstimate: bytesToTransfer=" + totalBytesToTransfer);
        WifiManager wifimanager =
                (WifiManager) getHostActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wifimanager.getConnectionInfo();
        int linkSpeed = winfo.getLinkSpeed();
        // getLinkSpeed reports Mbps and a negative value when unknown, so any non-positive reading
        // becomes 50.
        linkSpeed = (linkSpeed > 0) ? linkSpeed : 50; // assume 50 Mbps if unknown
        logger.debug("DataClassListFragment",
                "getTransferTimeEstimate: linkSpeed=" + linkSpeed);

        // The float cast keeps the byte division fractional, so totals below 1 MiB still give a
        // non-zero estimate.
        float timeEstimate = (((totalBytesToTransfer / ((float) 1024 * 1024))) / (linkSpeed * 2.5f));
        logger.debug("DataClassListFragment",
                "getTransferTimeEstimate: estimate=" + timeEstimate);
        return timeEstimate;
    }

    /**
     * Matches by label and updates every class with that label. It does not redraw the list, so
     * callers need refreshAdapter for the new count to show.
     */
    public void updateDataClassCount(String label, int count) {
        for (int resID = 0; resID < transferableDataClasses.size(); resID++) {
            DataClassInfo info = transferableDataClasses.get(resID);
            if (info.getLabel().equals(label)) {
                info.setCount(count);
                // Stores back the same object, so the list is unchanged apart from the count set
                // on that object.
                transferableDataClasses.set(resID, info);
            }
        }
    }

    /**
     * Tells the adapter its items changed so visible rows rebind with the current counts and
     * selection.
     */
    public void refreshAdapter() {
        if (getListView() != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns quietly when the view isn't there, as on the receiver layout or before onCreateView.
     */
    public void showTimeEstimate(long totalBytesToTransfer) {
        if (timeEstimateView == null) {
            return;
        }
        Spannable spanText = buildEstimateSpannable(estimateTransferTime(totalBytesToTransfer));
        timeEstimateView.setText(spanText);
    }

    /**
     * Sets sender from transferType before reading the arguments, then fills the totals, mode
     * flags and summary texts that onCreateView reads next.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        sender = transferType == 0 || transferType == 2;
        Bundle extras = getArguments();
        if (extras != null) {
            totalBytesToTransfer =
                    extras.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
            resumePossible = extras.getBoolean("com.zenlerio.jio.jioswitch.transfer_resume", false);
            peerName2 = extras.getString("com.zenlerio.jio.jioswitch.target_group_name");
            totalItemsToTransfer = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            // Defaults to 0, which sets none of the three modes and so gives a new transfer.
            int action = extras.getInt("card_action", 0);
            restartMode = action == 1;
            summaryMode = action == 2;
            resumeMode = action == 4;
            TransferCard card =
                    (TransferCard) extras.getParcelable("card_details");
            // Copies the card's summary and peer texts; a null card leaves both null.
            setSummaryDetails(card);
            logger.info("DataClassListFragment",
                    "onCreate: total bytes to transfer = " + totalBytesToTransfer + ", total items to transfer = " + totalItemsToTransfer + ", mResumePossible? " + resumePossible + ", peer=" + peerName2);

        }
    }

    /**
     * Both listener fields come from the host activity; if either cast fails, a ClassCastException
     * is thrown with this message, so the fragment can't attach to another host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnButtonPressedListener) activity;
            transferHelper = (StatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonPressedListener");
        }
    }

    /**
     * Reads its input as minutes: whole hours are estimate/60 and minutes the remainder. For
     * example 125.7 gives "02:05 Hours" and 8.192 gives "00:08 Hours". Zero or a negative input
     * keeps "00:00 Hours".
     */
    private String formatHours(float timeEstimate) {
        String timeEstimateText = "00:00 Hours";
        String min, sec;
        if (timeEstimate > 0) {
            int hours = (int) (timeEstimate / 60);
            int minutes = (int) (timeEstimate % 60);

            min = hours < 10 ? "0" + hours : hours + "";
            sec = minutes < 10 ? "0" + minutes : minutes + "";
            // A positive estimate below one minute, e.g. 0.5, shows "00:01 Hours" rather than
            // zero.
            timeEstimateText =
                    (hours == 0 && minutes == 0) ? "00:01 Hours" : min + ":" + sec + " Hours";
        }
        return timeEstimateText;
    }

    /**
     * Builds the title row for both roles. Only the sender gets the list, adapter, start button
     * and estimate; those fields stay null for the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view =
                inflater.inflate(R.layout.fragment_data_class_list, container,
                        false);

        TextView transferStatusTv;

        // establish views and listeners
        ListView list;

        TextView summary;
        TextView summaryPeer;

        LinearLayout summaryLayout = (LinearLayout) view.findViewById(R.id.tansferSummery);
        progressView = view.findViewById(R.id.progressComplet);
        summary = utils.toTextView(view.findViewById(R.id.textSummaryText),
                TextFormatter.regularTypeface);
        summaryPeer = utils.toTextView(view.findViewById(R.id.textSummaryPeerText),
                TextFormatter.regularTypeface);
        transferStatusTv = utils.toTextView(view.findViewById(R.id.transferStatus),
                TextFormatter.regularTypeface);
        // The title text uses the same mode rules as the activity title set next; red for the
        // sender and orange for the receiver.
        transferStatusTv.setText(getTitle());
        transferStatusTv.setTextColor(
                ContextCompat.getColor(getActivity(),
                        sender ? R.color.red : R.color.orange));

        updateTitle();
        if (sender) { // SENDER LAYOUT
            timeEstimateView = utils.toTextView(view.findViewById(R.id.timeEstimate),
                    TextFormatter.regularTypeface);
            adapter = new DataClassAdapter(getActivity(),
                    transferableDataClasses, nonTransferableDataClasses);
            // Found through the standard android.R.id.list id.
            list = (ListView) view.findViewById(android.R.id.list);
            list.setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
            list.setAdapter(adapter);
            LinearLayout bottomBgLayout = (LinearLayout) view.findViewById(R.id.buttonBG);
            bottomBgLayout.setVisibility(View.VISIBLE);
            startButton = utils.toButton(view.findViewById(R.id.startButton),
                    TextFormatter.regularTypeface);
            // Lets the list mark several rows at once.
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selected = adapter.getSelectedCount();
                    handleStartClick(selected);
                }
            });

            // Runs after timeEstimateView is assigned, since it writes to that view.
            refreshTimeEstimate();
            // The summary shows the card texts and turns the button into a done button, tagged
            // done, so the listener can tell it apart from a start press.
            if (summaryMode) {
                summaryLayout.setVisibility(View.VISIBLE);
                summary.setText(summaryText);
                summaryPeer.setText(summaryPeerText);
                startButton.setText(R.string.done);
                startButton.setTag(R.string.done);
                progressView.setVisibility(View.VISIBLE);
            } else {
                summaryLayout.setVisibility(View.GONE);
                if (resumeMode) {
                    startButton.setText(R.string.transfer_resume_yes);
                } else {

                    startButton.setText(restartMode ? R.string.transfer_restart
                            : R.string.transfer_start);
                }
                // Every non-summary label carries the start tag, so the listener handles start,
                // restart and resume presses alike by tag.
                startButton.setTag(R.string.transfer_start);
            }
            // Runs after the mode settings, so for transferType 2 it hides any estimate shown
            // above and replaces the button label.
            if (transferType == 2) {
                timeEstimateView.setVisibility(View.GONE);
                startButton.setText(R.string.share_selected_files);
            }

        } else {
            // RECEIVER LAYOUT
            TextView receiverMsg =
                    utils.toTextView(view.findViewById(R.id.receivermesaage),
                            TextFormatter.regularTypeface);
            String msg = getString(R.string.receiver_list_screen_msg);
            receiverMsg.setText(msg);
            receiverMsg.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * True only when the card action set none of the three modes.
     */
    boolean isNewTransfer() {
        return !restartMode && !summaryMode && !resumeMode;
    }

    /**
     * Tolerates a missing card; the summary views then show null text.
     */
    private void setSummaryDetails(TransferCard card) {
        if (card != null) {
            summaryText = card.getSummaryText();
            summaryPeerText = card.getPeerText();
        }
    }

    /**
     * Adds or removes the class's bytes and item count to match its new tick, e.g. totals 500 plus
     * a ticked 200-byte class give 700, and unticking it gives 500 again. Then it refreshes the
     * estimate text.
     */
    private void updateResumeTotals(DataClassInfo info) {
        logger.debug("DataClassListFragment",
                "before changed updateTotalDataItemForResume on checkbox click mTotalBytesToTransfer " + totalBytesToTransfer + " mTotalItemsToTransfer " + totalItemsToTransfer);
        boolean isChecked = info.isSelected();
        if (isChecked) {
            totalBytesToTransfer += info.getBytes();
            totalItemsToTransfer += info.getCount();
        } else {
            totalBytesToTransfer -= info.getBytes();
            totalItemsToTransfer -= info.getCount();
        }
        logger.debug("DataClassListFragment",
                "after changed updateTotalDataItemForResume on checkbox click  mTotalBytesToTransfer " + totalBytesToTransfer + " mTotalItemsToTransfer " + totalItemsToTransfer);
        showTimeEstimate(totalBytesToTransfer);
    }

    /**
     * Formats the estimate through formatHours, inserts it into the heavy-transfer message
     * resource, and styles the result with the red colour through utils.applyFormatSpans.
     */
    public Spannable buildEstimateSpannable(float hours) {
        String timeEstimate = formatHours(hours);
        String timeEstimateMessage =
                getString(R.string.dialog_transfer_heavy_message,timeEstimate);
        logger.debug("DataClassListFragment",
                "convertToSpannable: timeEstimateMessage=" + timeEstimateMessage);

        Spannable spanText =
                utils.applyFormatSpans(
                        timeEstimateMessage,
                        TextFormatter.redColor,0, 0.9f);
        return spanText;
    }
}
