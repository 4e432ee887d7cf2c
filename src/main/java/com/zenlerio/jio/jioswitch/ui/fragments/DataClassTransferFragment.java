/*
 * Drives the progress and result screen for a peer-to-peer data transfer, for either the sending
 * or the receiving side. It shows a list of data classes, a progress bar with percent and count
 * text, a title and an action button. onCreate reads the role and any saved progress from the
 * arguments, and onCreateView builds the views and replays that state. Callers then push updates
 * through showProgressState or showProgressWithTime, and through row-level methods that rebind one
 * visible row. showTransferFinished sets a flag that silences later progress updates and switches
 * the screen to its done state. The nested adapter picks each row's visibility, colour and message
 * from the role and that row's DataClassInfo flags.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.ArrayList;

public class DataClassTransferFragment extends BasePeerTransferFragment {
    private static final FileLogger logger = FileLogger.getInstance();
    ListView transferList;
    private DataClassAdapter adapter;
    private TextView percentText;
    private TextView bytesText;
    private TextView titleText;
    private Button actionButton;
    private ProgressBar progressBar;
    private MenuItem menuItem;
    private boolean isSender;
    /**
     * True when the inherited transferClass is 0. onCreateView then draws the initial progress as
     * files sent over files in the current class instead of bytes.
     */
    private boolean isPerClassProgress;
    /**
     * These four values come from the arguments in onCreate and are only used to draw the first
     * progress state in onCreateView.
     */
    private long currentBytesSent;
    private int currentClassFilesSent;
    private long currentBytesTotal;
    private int currentClassTotal;
    /**
     * Set only by showTransferFinished. Once true, both progress methods return without touching
     * any view, and getButtonLabelId yields the done label.
     */
    private boolean transferFinished;
    private TextView appsAvailableMessage;
    private TextView chargesWarning;
    /**
     * Set from the arguments or by setAppsAvailable, and read only by updateAppsAvailableMessage
     * when the sender button is refreshed.
     */
    public boolean appsAvailable;
    /**
     * Set from the arguments or by setUnsupportedFileCount. A value above zero makes
     * showTransferFinished show the unsupported text and button.
     */
    private int unsupportedFileCount;
    /**
     * Set only through setUnannouncedFileCount and never from the arguments, so a recreated
     * fragment starts at zero until a caller sets it again.
     */
    private int unannouncedFileCount;
    private TextView unsupportedText;
    private Button unsupportedButton;
    /**
     * Read from the arguments. When true, onCreateView goes straight to the finished state instead
     * of drawing progress.
     */
    private boolean transferCompleted;

    /**
     * On the receiving side the button always gets the done label and the cyan style, whether or
     * not the transfer has finished. The tag carries the same resource id as the label, and the
     * click handler logs it and passes the button on.
     */
    private void setHeavyReceiverButton() {
        logger.error("DataClassTransferFragment", "updateHeavyReceiverUI: change button to continue");
        int buttonResId = getDoneLabelId();
        actionButton.setBackgroundColor(getResources().getColor(R.color.moderate_cyan_donebtn));
        actionButton.setTextColor(getResources().getColor(R.color.white));
        actionButton.setText(buttonResId);
        actionButton.setTag(buttonResId);
    }

    /**
     * The cyan style is applied before getButtonLabelId runs. While the transfer is unfinished,
     * that call overrides the text colour with the role selector, so the background stays cyan and
     * the text turns red.
     */
    private void setHeavySenderButton() {
        updateAppsAvailableMessage();
        actionButton.setBackgroundColor(getResources().getColor(R.color.moderate_cyan_donebtn));
        actionButton.setTextColor(getResources().getColor(R.color.white));
        int buttonResId = getButtonLabelId();
        actionButton.setText(buttonResId);
        actionButton.setTag(buttonResId);
    }

    private void updateReceiverButton() {
        setHeavyReceiverButton();
    }

    private void updateSenderButton() {
        setHeavySenderButton();
    }

    /**
     * Called from showTransferFinished. It hides the percent text, the byte text and the progress
     * bar, restyles the button for the role, then rebinds every row. That rebind lets the
     * adapter's showProgressCount switch reach rows already on screen.
     */
    private void updateUI() {
        percentText.setVisibility(View.GONE);
        bytesText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        logger.error("DataClassTransferFragment", "updateUI");
        if (isSender) {
            updateSenderButton();
        } else {
            updateReceiverButton();
        }
        logger.error("DataClassTransferFragment", "updateUI: mTransferListAdapter.notifyDataSetChanged");
        adapter.notifyDataSetChanged();
        logger.error("DataClassTransferFragment", "updateUI: mTransferListAdapter.notifyDataSetChanged DONE");
    }

    /**
     * Linear search of the inherited list. It returns the index of the first class whose type
     * matches, so with duplicate types only the first is found. It returns -1 when nothing
     * matches, and every caller checks for -1 and returns early.
     */
    private int findItemPosition(int dataType) {
        int i;
        int size = transferableDataClasses.size();
        for (i = 0; i < size; i++) {
            if (transferableDataClasses.get(i).getType() == dataType) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * Fills the transfer_progress_pc format string with the whole-number percent.
     */
    private String formatPercent(int percent) {
        return getResources().getString(R.string.transfer_progress_pc, percent);
    }

    /**
     * The bundle is stored as the fragment arguments and read later in onCreate, which lists the
     * keys it expects.
     */
    public static DataClassTransferFragment newInstance(Bundle bundle) {
        DataClassTransferFragment fragment = new DataClassTransferFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Besides returning a label id, this restyles actionButton. It must therefore run only after
     * the button is assigned, which is why onCreateView looks the button up first. Example: when
     * unfinished it returns the cancel id with red text for a sender or orange for a receiver.
     * When finished it returns the done id with cyan and white.
     */
    private int getButtonLabelId() {
        int buttonTextResId = getCancelLabelId();
        actionButton.setTextColor(getButtonTextColor());

        if (transferFinished) {
            actionButton.setBackgroundColor(getResources().getColor(R.color.moderate_cyan_donebtn));
            actionButton.setTextColor(getResources().getColor(R.color.white));
            buttonTextResId = getDoneLabelId();
        }
        return buttonTextResId;
    }

    /**
     * Falls back to plain grey when getActivity() returns null, so a row can still be coloured.
     */
    private ColorStateList getGreyTextColor() {
        if (getActivity() != null) {
            return ContextCompat.getColorStateList(getActivity(), R.color.selector_grey);
        } else {
            return ColorStateList.valueOf(Color.GRAY);
        }
    }

    /**
     * transferType 0 is the sending role, the same test onCreate uses for isSender. Senders get
     * the red selector and receivers the orange one.
     */
    private ColorStateList getButtonTextColor() {
        if (transferType == 0) {
            return ContextCompat.getColorStateList(getActivity(), R.color.selector_red);
        } else {
            return ContextCompat.getColorStateList(getActivity(), R.color.selector_orange);
        }
    }

    /**
     * When apps are available, the status text filled with the inherited peerName is formatted
     * with red spans and shown. The warning text is prepared but stays hidden either way.
     */
    private void updateAppsAvailableMessage() {
        if (appsAvailable) {
            String message = getResources().getString(R.string.heavy_sender_body_warning);
            Spannable txt = utils.applyFormatSpans(message, TextFormatter.redColor, 1, 1f);
            chargesWarning.setVisibility(View.GONE);
            chargesWarning.setText(txt);
            String message2 = getResources().getString(R.string.heavy_sender_body_status, peerName);
            Spannable txt2 = utils.applyFormatSpans(message2, TextFormatter.redColor, 1, 1f);
            appsAvailableMessage.setVisibility(View.VISIBLE);
            appsAvailableMessage.setText(txt2);
        } else {
            appsAvailableMessage.setVisibility(View.GONE);
            chargesWarning.setVisibility(View.GONE);
        }
    }

    public void setUnsupportedFileCount(int count) {
        unsupportedFileCount = count;
    }

    /**
     * Marks the class with setSkipCountCheck and then redraws its row. A type that is not in the
     * list is ignored.
     */
    public void showItemComplete(int dataType) {
        int position = findItemPosition(dataType);

        if (position == -1) {
            return;
        }
        DataClassInfo info = transferableDataClasses.get(position);

        info.setSkipCountCheck(true);

        logger.debug("DataClassTransferFragment", "showItemComplete("+dataType+") info.getItemProgress()="+info.getItemsSent()+", info.getItemTotal()="+info.getCount());

        // The row is rebound only when it has items sent or a positive count. Classes with nothing
        // to move keep their current row.
        if (info.getItemsSent() > 0 || info.getCount()> 0) {
            int firstVisiblePosition = getListView().getFirstVisiblePosition();
            // List children cover only the visible rows, so the adapter index is shifted by the
            // first visible position. Example: adapter index 7 with first visible position 5 maps
            // to child 2. For a row outside the visible range getChildAt returns null, and getView
            // then inflates a fresh row that is not attached.
            int wantedChild = position - firstVisiblePosition;
            View rowView = getListView().getChildAt(wantedChild);
            adapter.getView(position, rowView, getListView());
        }
    }

    /**
     * Rebinds the visible row of a class from its current DataClassInfo without changing any model
     * state. It uses the same row mapping as showItemComplete.
     */
    public void refreshItem(int dataType) {
        int position = findItemPosition(dataType);
        if (position == -1) {
            return;
        }
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        int wantedChild = position - firstVisiblePosition;
        View rowView = getListView().getChildAt(wantedChild);
        adapter.getView(position, rowView, getListView());
    }

    public void setAppsAvailable(boolean available) {
        appsAvailable = available;
    }

    /**
     * Only ever enables the button. Nothing in this class disables it.
     */
    public void enableButton() {
        actionButton.setEnabled(true);
    }

    /**
     * The flag is set first so that updateUI picks the done label and any later progress callback
     * is ignored. The adapter switch makes sender rows show items sent instead of the total count.
     */
    public void showTransferFinished() {
        transferFinished = true;
        adapter.setShowProgressCount(true);
        updateUI();
        // State 1 resolves to title_complete for both roles. It is applied to the activity title
        // and to the in-screen title.
        String doneString = getTitleForState(1);
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, doneString);
        // menuItem is only non-null after a progress method has fetched it from the activity. It
        // is hidden here so no progress figure lingers once the transfer is done.
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        titleText.setText(doneString);
        // The plural resource receives the count twice, once to pick the quantity form and once as
        // the format argument. The text and the button are shown only when the count is above
        // zero.
        if (unsupportedFileCount > 0) {
            String unsupportedMessage = getResources().getQuantityString(
                    R.plurals.unsupported_files_count, unsupportedFileCount, unsupportedFileCount);
            unsupportedText.setText(unsupportedMessage);
        }
        unsupportedText.setVisibility(unsupportedFileCount > 0 ? View.VISIBLE : View.GONE);
        unsupportedButton.setVisibility(unsupportedFileCount > 0 ? View.VISIBLE : View.GONE);
        if (unannouncedFileCount > 0) {
            FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
            String tag = "UnannouncedFilesDialogFragment";
            // The tag lookup keeps repeated calls from stacking a second dialog while one is
            // already shown. The dialog gets a message, an OK button label, and is made
            // non-cancelable.
            if (supportFragmentManager.findFragmentByTag(tag) == null) {
                String title = getResources().getQuantityString(R.plurals.unannounced_files_message, unannouncedFileCount, unannouncedFileCount);
                Bundle args = new Bundle();
                args.putString("message", title);
                args.putInt("button", R.string.button_ok);
                AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                alertDialogFragment.setArguments(args);
                alertDialogFragment.show(supportFragmentManager, tag);
                alertDialogFragment.setCancelable(false);
            }
        }
    }

    /**
     * State 0 gives the role's "transferring" title, state 1 the complete title, and any other
     * value the empty string resource.
     */
    private String getTitleForState(int state) {
        int titleResId;
        switch (state) {
            case 0:
                titleResId = isSender ? R.string.sender_title_transferring : R.string.receiver_title_transferring;
                break;
            case 1:
                titleResId = isSender ? R.string.title_complete : R.string.title_complete;
                break;
            default:
                titleResId = R.string.empty;
                break;
        }
        return getResources().getString(titleResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isSender and transferCompleted are set in onCreate, which the fragment lifecycle runs
        // before this method, so the colours and the state replay below already know the role.
        View view = inflater.inflate(R.layout.fragment_data_class_transfer, container, false);
        titleText = utils.toTextView(view.findViewById(R.id.progressTitle),
                TextFormatter.regularTypeface);
        titleText.setText(getTitleForState(0));
        titleText.setTextColor(getResources().getColor(isSender ? R.color.red : R.color.orange));
        unsupportedText = utils.toTextView(view.findViewById(R.id.unsupportedContent),
                TextFormatter.boldTypeface);
        unsupportedButton = utils.toButton(view.findViewById(R.id.unsupportedContentButton),
                TextFormatter.regularTypeface);
        // The tag holds the label resource id and is passed to the listener with the button,
        // matching how the action button is tagged.
        unsupportedButton.setTag(R.string.button_view);
        unsupportedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("DataClassTransferFragment", "onclick(" + view + ") mCallback: " + listener + ", button tag: " + unsupportedButton.getTag());
                listener.onButtonPressed((Button) unsupportedButton);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.transferProgress);
        progressBar.setProgressDrawable(
                getResources().getDrawable(isSender ? R.drawable.progress_red : R.drawable.progress_orange));
        percentText = utils.toTextView(view.findViewById(R.id.progressPerCent),
                TextFormatter.regularTypeface);
        bytesText = utils.toTextView(view.findViewById(R.id.progressBytes),
                TextFormatter.regularTypeface);
        // The adapter wraps the inherited transferableDataClasses list itself. Changes made to its
        // DataClassInfo objects appear whenever a row is next bound.
        adapter = new DataClassAdapter(transferableDataClasses);

        transferList = view.findViewById(android.R.id.list);
        transferList.setAdapter(adapter);
        transferList.setClickable(false);
        appsAvailableMessage = utils.toTextView(view.findViewById(R.id.appsAvailableMessage),
                TextFormatter.regularTypeface);
        chargesWarning = utils.toTextView(view.findViewById(R.id.chargesWarning),
                TextFormatter.regularTypeface);
        actionButton = utils.toButton(view.findViewById(R.id.button), TextFormatter.regularTypeface);
        // actionButton must already be assigned here, because getButtonLabelId also sets its text
        // colour.
        int buttonTextId = getButtonLabelId();
        logger.debug("DataClassTransferFragment", "buttonTextId- " + buttonTextId);
        actionButton.setText(buttonTextId);
        actionButton.setTag(buttonTextId);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.info("DataClassTransferFragment", "onclick(" + view
                    + ") mCallback: " + listener
                    + ", button tag: " + actionButton.getTag()
                    + ", label: " + actionButton.getText()
                );
                listener.onButtonPressed((Button) actionButton);
            }
        });
        // Replays the state carried in the arguments. Completed goes straight to the finished
        // screen. Per-class progress shows file counts and makes the menu item visible. Otherwise
        // byte sizes are shown and the menu item is hidden. The title argument is null, so
        // combineTitle appends "...".
        if (transferCompleted) {
            showTransferFinished();
        } else if (isPerClassProgress) {
            String text = formatProgressText(currentClassFilesSent, currentClassTotal);
            showProgressState(computePercent(currentClassFilesSent, currentClassTotal), text, null, true);
        } else {
            String text = getResources().getString(R.string.transfer_progress_text,
                    utils.formatFileSize(currentBytesSent),
                    utils.formatFileSize(currentBytesTotal));
            showProgressState(computePercent(currentBytesSent, currentBytesTotal), text, null, false);
        }
        return view;
    }

    /**
     * A negative total means the count is not known yet and yields the literal "preparing...".
     * Example: (3, 10) fills transfer_progress_text with "3" and "10", and (0, -1) gives
     * "preparing...".
     */
    public String formatProgressText(int currentValue, int totalValue) {
        String current = Integer.toString(currentValue);
        String total = Integer.toString(totalValue);

        return totalValue >= 0
            ? getResources().getString(R.string.transfer_progress_text, current, total)
            : "preparing...";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        isSender = this.transferType == 0;
        isPerClassProgress = this.transferClass == 0;
        Bundle args = getArguments();
        if (args != null) {
            args.getBoolean("com.zenlerio.jio.jioswitch.logging_enabled", false);
            appsAvailable = args.getBoolean("com.zenlerio.jio.jioswitch.local_apps_available", false);
            args.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", -1L);
            args.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred_in_class", 0L);
            args.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total", -1L);
            // Bundle getters without a default return 0 or false for absent keys. So a bundle
            // lacking these keys starts the screen at zero progress and unfinished.
            currentBytesSent = args.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_bytes_sent");
            currentClassFilesSent = args.getInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_file_sent");
            currentBytesTotal = args.getLong("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total_bytes");
            currentClassTotal = args.getInt("com.zenlerio.jio.jioswitch.transferable_current_data_classes_total");
            unsupportedFileCount = args.getInt("com.zenlerio.jio.jioswitch.transfer_unsupported_file_count");
            transferCompleted = args.getBoolean("com.zenlerio.jio.jioswitch.transfer_completed");
        }
    }

    public void setUnannouncedFileCount(int count) {
        unannouncedFileCount = count;
    }

    /**
     * Stores the status text on the matching DataClassInfo and then rebinds its visible row. A
     * type that is not in the list is ignored.
     */
    public void setItemStatus(int dataType, String status) {
        int position = findItemPosition(dataType);
        if (position == -1) {
            return;
        }
        transferableDataClasses.get(position).setStatus(status);
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        int wantedChild = position - firstVisiblePosition;
        View rowView = getListView().getChildAt(wantedChild);
        adapter.getView(position, rowView, getListView());
    }

    /**
     * Ignored once the transfer has finished. The activity title becomes the state-0 title plus
     * the optional title. The fetched menu item is kept in the field so showTransferFinished can
     * hide it later.
     */
    public void showProgressState(int percentComplete, String text, String title, boolean isPerClassProgress) {
        if (!transferFinished) {
            String statusTitle = combineTitle(getTitleForState(0), title);
            String statusPercent = formatPercent(percentComplete);
            ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, statusTitle);
            menuItem = ((JioBaseActivity) getActivity()).getProgressMenuItem();
            ActionBar actionBar = ((JioBaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            if (menuItem != null) {
                // The menu item is visible only for per-class progress and shows the percent.
                menuItem.setVisible(isPerClassProgress);
                menuItem.setTitle(statusPercent);
            }
            updateProgressViews(percentComplete, statusPercent, statusTitle, text);
        }
    }

    /**
     * A null or empty suffix ends the prefix with an ellipsis. Example: "Sending" with null gives
     * "Sending...", and with "Photos" gives "Sending Photos".
     */
    private String combineTitle(String prefix, String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return prefix + "...";
        }
        return prefix + " " + suffix;
    }

    /**
     * Synchronized because progress with time may arrive from more than one caller. When getActivity() is
     * not a JioBaseActivity, the title and menu updates are skipped but the in-fragment views
     * still update.
     */
    public synchronized void showProgressWithTime(int percentComplete, String totalPercentStatus, String title, long time) {
        if (!transferFinished) {
            String statusTitle =  combineTitle(getTitleForState(0), title);
            String statusPercent = formatPercent(percentComplete);
            // Unlike showProgressState, the menu item is always made visible and shows the
            // formatted time rather than the percent.
            String statusTime = formatDuration(time);

            FragmentActivity activity = getActivity();

            // The instanceof check also rules out null, so a detached fragment skips the activity
            // updates instead of casting.
            if (activity != null && activity instanceof JioBaseActivity) {
                JioBaseActivity baseActivity = (JioBaseActivity) activity;

                baseActivity.setDrawerLockAndTitle(1, statusTitle);
                ActionBar actionBar = baseActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
                menuItem = baseActivity.getProgressMenuItem();
                if (menuItem != null) {
                    menuItem.setVisible(true);
                    menuItem.setTitle(statusTime);
                }
            }
            updateProgressViews(percentComplete, statusPercent, statusTitle, totalPercentStatus);
        }
    }

    /**
     * A total of zero or less yields 0, which avoids dividing by zero. Otherwise the result is the
     * floor of current*100/total, worked in doubles so large byte counts do not overflow. Example:
     * 3 of 7 gives floor(42.857) = 42. Current above total yields more than 100.
     */
    public int computePercent(long currentValue, long totalValue) {
        int percent;
        if (totalValue <= 0) {
            percent = 0;
        } else {
            percent = (int) Math.floor((((double) currentValue) * 100.0d) / ((double) totalValue));
        }
        return percent;
    }

    /**
     * A negative percent leaves the bar and the percent text unchanged, and a null title or null
     * text leaves that view as it is. Non-null text also re-shows the byte line.
     */
    private void updateProgressViews(int percentComplete, String statusPercent, String statusTitle, String bytesStatus) {
        progressBar.getProgress();
        String string = bytesStatus;
        if (percentComplete >= 0) {
            progressBar.setProgress(percentComplete);
            percentText.setText(statusPercent);
        }
        if (statusTitle != null) {
            titleText.setText(statusTitle);
        }
        if (string != null) {
            bytesText.setVisibility(View.VISIBLE);
            bytesText.setText(string);
        }
    }

    /**
     * Treats time as a count of seconds and returns zero-padded hours:minutes:seconds. Example:
     * 3725 gives 1 hour, a remainder of 125, then 2 minutes and 5 seconds, so "01:02:05". Zero or
     * negative input returns "00:00:00". Hours of 100 or more print with all their digits.
     */
    String formatDuration(long time) {
        long time2 = time;
        if (time2 > 0) {
            int hours = (int) (time2 / 3600);
            int minutes = (int) (time2 % 3600);
            int seconds = minutes / 60;
            int minutes2 = minutes % 60;
            if (hours == 0 && seconds == 0 && minutes2 == 0) {
                return "00:00:01";
            }
            CharSequence str = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
            CharSequence str2 = minutes2 < 10 ? "0" + minutes2 : String.valueOf(minutes2);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(hours < 10 ? "0" + hours : String.valueOf(hours));
            stringBuilder.append(":");
            stringBuilder.append(str);
            stringBuilder.append(":");
            stringBuilder.append(str2);
            return stringBuilder.toString();
        }
        return "00:00:00";
    }

    private int getCancelLabelId() {
                return R.string.button_cancel;
    }

    private int getDoneLabelId() {
                return R.string.button_done;
    }

    /**
     * Binds each DataClassInfo to a row through the inherited ItemViewHolder, kept in the row tag
     * so reused rows skip the findViewById calls.
     */
    public class DataClassAdapter extends ArrayAdapter<DataClassInfo> {
        /**
         * False until showTransferFinished. While false, sender rows show each class's total
         * count, and once true they show items sent.
         */
        boolean showProgressCount = false;

        DataClassAdapter(ArrayList<DataClassInfo> transferableDataClasses) {
            // getActivity() is read at construction, so the adapter must be built while the
            // fragment is attached, as it is in onCreateView.
            super(DataClassTransferFragment.this.getActivity(), R.layout.data_class_row, transferableDataClasses);
        }

        void setShowProgressCount(boolean show) {
            showProgressCount = show;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView happens both for new list rows and for the single-row refresh
            // methods when the row is off screen. The row is then inflated and its holder created
            // and stored.
            if (convertView == null) {
                convertView = DataClassTransferFragment.this.getActivity().getLayoutInflater()
                        .inflate(R.layout.data_class_row, parent, false);
                BasePeerTransferFragment.ItemViewHolder newHolder = DataClassTransferFragment.this.new ItemViewHolder();
                newHolder.titleText = utils.toTextView(convertView.findViewById(R.id.classType),
                        TextFormatter.regularTypeface);
                newHolder.sizeText = utils.toTextView(convertView.findViewById(R.id.classCount),
                        TextFormatter.regularTypeface);
                newHolder.countText = utils.toTextView(convertView.findViewById(R.id.permissionDeniedTv),
                        TextFormatter.regularTypeface);
                newHolder.checkBox = (DataClassCheckBox) convertView.findViewById(R.id.transfer);
                newHolder.checkBox.setTransferScreen(true);
                convertView.setTag(newHolder);
            }
            BasePeerTransferFragment.ItemViewHolder holder = (BasePeerTransferFragment.ItemViewHolder) convertView.getTag();
            DataClassInfo info = getItem(position);
            if (info != null) {
                holder.titleText.setText(info.getLabel());
                // The checkbox only displays state here. It is disabled so the user cannot toggle
                // it, and its checked state follows the class's completion.
                holder.checkBox.setEnabled(false);
                holder.checkBox.setTransferSupported(info.isSupported());
                holder.checkBox.setTransferComplete(info.isComplete());
                holder.checkBox.setButtonDrawable(isSender ? R.drawable.checkbox_transfer_sending
                        : R.drawable.checkbox_transfer_receiving);
                // Sender rows appear only for selected classes with a positive count. An active
                // row needs support and the enabled flag, and is shown with a red title. Otherwise
                // it turns grey, with a permission message when supported or a not-supported
                // message when not, still showing the count.
                if (isSender) {
                    if (info.isSelected() && info.getCount() > 0) {
                        if (info.isSupported() && info.isEnabled()) {
                            holder.titleText.setTextColor(DataClassTransferFragment.this.getResources().getColor(R.color.red));
                            holder.checkBox.setChecked(info.isComplete());
                            if (showProgressCount) {
                                holder.sizeText.setText(String.valueOf(info.getItemsSent()));
                            } else {
                                holder.sizeText.setText(String.valueOf(info.getCount()));
                            }
                            holder.sizeText.setTextColor(DataClassTransferFragment.this.getResources().getColor(R.color.black));
                            holder.setViewsVisibility(View.VISIBLE);
                            holder.countText.setVisibility(View.GONE);
                        } else {
                            if (info.isSupported()) {
                                holder.countText.setText(R.string.permission_denied_on_receiver_msg);
                            } else {
                                holder.countText.setText(R.string.not_supported_on_receiver);
                            }
                            holder.countText.setVisibility(View.VISIBLE);
                            holder.countText.setTextSize(12.0F);
                            holder.countText.setTextColor(getGreyTextColor());
                            holder.titleText.setTextColor(getGreyTextColor());
                            holder.sizeText.setText(String.valueOf(info.getCount()));
                            holder.sizeText.setTextColor(getGreyTextColor());
                            holder.setViewsVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.setViewsVisibility(View.GONE);
                    }
                } else if (info.getCount() != 0 && info.isPermitted() && info.isSupported()) {
                    holder.titleText.setTextColor(DataClassTransferFragment.this.getResources().getColor(R.color.orange));
                    holder.sizeText.setText(String.valueOf(info.getItemsSent()));
                    holder.sizeText.setTextColor(DataClassTransferFragment.this.getResources().getColor(R.color.black));
                    holder.setViewsVisibility(View.VISIBLE);
                    holder.countText.setVisibility(View.GONE);
                } else if (!info.isPermitted() && info.getCount() > 0 && info.isSupported()) {
                    logger.debug("DataClassTransferFragment",
                            "receiverDenied dataType " + info.getType() + " permitted " + info.isPermitted());
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText(DataClassTransferFragment.this.getString(R.string.permission_denied_on_sender_msg));
                    holder.countText.setTextSize(12.0F);
                    holder.countText.setTextColor(getGreyTextColor());
                    holder.titleText.setTextColor(getGreyTextColor());
                    holder.sizeText.setText(String.valueOf(0));
                    holder.sizeText.setTextColor(getGreyTextColor());
                    holder.setViewsVisibility(View.VISIBLE);
                } else if (!info.isSupported() && info.getCount() > 0) {
                    logger.debug("DataClassTransferFragment",
                            "receiverDenied dataType " + info.getType() + " permitted " + info.isPermitted());
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText(DataClassTransferFragment.this.getString(R.string.not_supported));
                    holder.countText.setTextSize(12.0F);
                    holder.countText.setTextColor(getGreyTextColor());
                    holder.titleText.setTextColor(getGreyTextColor());
                    holder.sizeText.setText(String.valueOf(0));
                    holder.sizeText.setTextColor(getGreyTextColor());
                    holder.setViewsVisibility(View.VISIBLE);
                } else {
                    holder.setViewsVisibility(View.GONE);
                }
            } else {
                // A null item hides the row's views instead of leaving stale content in a reused
                // row.
                holder.setViewsVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
