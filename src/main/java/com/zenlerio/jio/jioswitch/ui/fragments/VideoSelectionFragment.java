/*
 * Lets the user pick which videos to send, showing the video manager's file list as collapsible
 * grid sections grouped either by the getDate key or by month, and committing the choice back to
 * the manager. Item, section and select-all taps flip each MediaItem's selected flag, keep
 * totalBytesToTransfer and totalItemsToTransfer in step, and fire selectionListener to refresh the
 * count label and title. The partially-selected flag holds the last committed state:
 * onBackPressed, through collectSelectedItems, either copies it back into selected (discard, when
 * isFirstLoad) or overwrites it from selected (keep), then hands the result to the manager and
 * backHandler. A long press opens a full-screen preview whose seek bar and time label are driven
 * by a 50 ms Handler loop.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.SenderListMergeClassesActivity;
import com.zenlerio.jio.jioswitch.ui.elements.SegmentedButton.SegmentedGroup;
import com.zenlerio.jio.jioswitch.ui.elements.section.SimpleSectionAdapter;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.model.MediaItem;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class VideoSelectionFragment extends BaseFragment {
    private static final String TAG = "VideoSelectionFragment";

    static {
        // Runs once when the class is loaded, so FileLogger.getInstance has run before any
        // instance of this fragment is created.
        FileLogger.getInstance();
    }

    /**
     * The preview dialog, its video view, time labels and seek bar are shared by
     * showPreviewDialog, PreviewProgressUpdater and ItemTouchListener; the cancel listener nulls
     * the dialog and video view, which ends the progress loop.
     */
    Dialog previewDialog;
    VideoView previewVideoView;
    /**
     * Each group map is built once, on the first switch to that grouping, and then reused, so the
     * sections keep the membership they had when built. LinkedHashMap keeps sections in the order
     * their keys were first inserted.
     */
    LinkedHashMap<String, List<MediaItem>> albumGroups = null;
    LinkedHashMap<String, List<MediaItem>> dateGroups = null;
    /**
     * Posts and removes PreviewProgressUpdater ticks; removeCallbacksAndMessages(null) on it drops
     * every pending tick at once.
     */
    Handler progressHandler = new Handler();
    TextView currentTimeView;
    TextView totalTimeView;
    SeekBar seekBar;
    /**
     * Set when a preview opens and cleared by ItemTouchListener on release; the touch listener
     * only dismisses while it is true.
     */
    boolean isPreviewShowing = false;
    private VideoManager videoManager;
    /**
     * The manager's file list, sorted in onCreate; every count, grouping and commit in this
     * fragment reads it.
     */
    private List<MediaItem> videoItems;
    private TextView selectedCountView;
    private CheckBox selectAllCheckBox;
    private SegmentedGroup segmentedGroup;
    /**
     * Called after every item or section header tap; it recounts from videoItems rather than
     * tracking deltas, so the label and select-all box always match the flags.
     */
    SelectionListener selectionListener = new SelectionListener(){
        @Override
        public void onSelectionChanged() {
            // Any tap sets isRefreshing, so a later onBackPressed skips the commit until refreshList
            // or hasSelection clears it.
            VideoSelectionFragment.this.isRefreshing = true;
            int total = VideoSelectionFragment.this.getSelectedCount();
            ((JioBaseActivity) VideoSelectionFragment.this.getActivity()).setDrawerLockAndTitle(1, total + " Videos Selected");
            VideoSelectionFragment.this.updateSelectedCount(total);
            // The select-all box is checked only when every video is selected; with an empty list
            // the count 0 equals size 0, so it shows checked.
            if (total == VideoSelectionFragment.this.videoItems.size()) {
                VideoSelectionFragment.this.selectAllCheckBox.setChecked(true);
            } else {
                VideoSelectionFragment.this.selectAllCheckBox.setChecked(false);
            }
        }
    };

    /**
     * Linear scan over videoItems counting selected flags, so the result does not depend on which
     * grouping is on screen.
     */
    private int getSelectedCount() {
        Log.d(TAG, "Total Selected count 0");
        int total = 0;
        for (MediaItem item : this.videoItems) {
            if (item.isSelected()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Builds the selected list and fills selectedItemBytes and selectedItemCount from zero. The
     * copy direction depends on isFirstLoad: when true, the partially-selected flag (last
     * committed state) overwrites selected, discarding edits made since; otherwise selected
     * overwrites the partially-selected flag, making the edits the new committed state. Example:
     * an item committed as selected and then untapped ends selected again if isFirstLoad, and
     * unselected in both flags otherwise.
     */
    private List<MediaItem> collectSelectedItems() {
        this.selectedItemBytes = 0;
        this.selectedItemCount = 0;
        List<MediaItem> selList = new ArrayList<>();
        List<MediaItem> vfrList = new ArrayList<>();
        int count = 0;
        long size = 0;
        for (MediaItem item : this.videoItems) {
            boolean chkd = false;
            if (this.isFirstLoad) {
                chkd = item.isPartiallySelected();
                item.setSelected(chkd);
            } else {
                chkd = item.isSelected();
                item.setPartiallySelected(chkd);
            }
            if (chkd) {
                selList.add(item);
                // selectedItemBytes collects selected bytes and selectedItemCount the selected
                // count. onBackPressed passes both to the manager. getSize must parse as a long or
                // this throws NumberFormatException.
                this.selectedItemBytes += Long.parseLong(item.getSize());
                this.selectedItemCount++;
                // In send mode selection also drives enabled and flagged: a selected item that was
                // disabled is turned on and flagged, and an unselected one is turned off and
                // unflagged.
                if (isSendMode() && !item.isEnabled()) {
                    item.setEnabled(true);
                    item.setFlagged(true);
                }
            } else if (isSendMode()) {
                item.setEnabled(false);
                item.setFlagged(false);
            }
            // In send mode an item is enabled exactly when it is selected, so vfrList, size and
            // count cover the committed selection only.
            if (isSendMode() && item.isEnabled()) {
                vfrList.add(item);
                size += Long.parseLong(item.getSize());
                count++;
            }
        }
        // Pushes the send-mode subset, its byte total and its count to the manager; outside send
        // mode, or with no manager, this is skipped and only the returned list is used.
        if (this.videoManager != null && isSendMode()) {
            this.videoManager.setCheckedItems(vfrList);
            this.videoManager.setBytesTotal(size);
            this.videoManager.dataClassFinished(count);
        }
        return selList;
    }

    /**
     * Groups videoItems by the string from getDate, using "Possibly unsupported" when it is null,
     * and each list grows in videoItems order. Example: items keyed Download, Camera, Download
     * give sections Camera [item 2] then Download [items 1, 3]. With no videos nothing is built
     * and the adapter's existing sections are left as they were.
     */
    private void groupByAlbum() {
        if (this.videoItems != null && this.videoItems.size() > 0) {
            if (this.albumGroups == null) {
                this.albumGroups = new LinkedHashMap<>();
                for (MediaItem item : this.videoItems) {
                    String id = item.getDate();
                    if (id == null) {
                        id = "Possibly unsupported";
                    }
                    // Re-putting an existing key keeps its place in a LinkedHashMap, so only a new
                    // camera key changes the order.
                    if (this.albumGroups.containsKey(id)) {
                        List<MediaItem> strList = this.albumGroups.get(id);
                        strList.add(item);
                        this.albumGroups.put(id, strList);
                    } else {
                        List<MediaItem> strList = new ArrayList<>();
                        strList.add(item);
                        // the camera album is always listed first
                        if (id.equalsIgnoreCase("camera")) {
                            // insertGroup rebuilds albumGroups in place, so this field still
                            // points at the same map afterwards.
                            insertGroup(this.albumGroups, 0, id, strList);
                        } else {
                            this.albumGroups.put(id, strList);
                        }
                    }
                }
            }
            // Runs even when the map was already built, so switching back to album view restores
            // the cached sections.
            showAlbumGroups();
        }
    }

    /**
     * Adds only items not already selected to the totals, so repeated calls do not double count.
     * Example: sizes 100 (already selected), 200 and 300 add 500 bytes and 2 items.
     */
    private void selectAllItems() {
        for (MediaItem item : this.videoItems) {
            if (!item.isSelected()) {
                this.totalBytesToTransfer += Long.parseLong(item.getSize());
                this.totalItemsToTransfer++;
            }
            item.setSelected(true);
        }
        this.mediaAdapter.notifyDataSetChanged();
    }

    /**
     * Mirror of selectAllItems: only items that were selected come off the totals, so already
     * cleared items do not lower the counters.
     */
    private void deselectAllItems() {
        for (MediaItem item : this.videoItems) {
            if (item.isSelected()) {
                this.totalBytesToTransfer -= Long.parseLong(item.getSize());
                this.totalItemsToTransfer--;
            }
            item.setSelected(false);
        }
        this.mediaAdapter.notifyDataSetChanged();
    }

    /**
     * The title is recomputed from the selected flags whenever the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, getSelectedCount() + " Videos Selected");
    }

    /**
     * Forces a discard: with isFirstLoad set and isRefreshing cleared, onBackPressed runs
     * collectSelectedItems in restore mode and trackSelection takes its discard branch. Always
     * returns true.
     */
    @Override
    public boolean hasSelection() {
        this.isFirstLoad = true;
        this.isRefreshing = false;
        onBackPressed();
        return true;
    }

    @Override
    public void refreshList() {
        // Clearing isRefreshing makes onBackPressed commit the live selection. The Done button
        // relies on this after scanFiles.
        this.isRefreshing = false;
        onBackPressed();
    }

    /**
     * With isRefreshing set nothing is committed and the host activity's onDone runs, if the
     * fragment is attached. Otherwise the selection is collected, tracked and pushed to the
     * manager, backHandler gets a progress update under key 14 (the key onCreate used to look up
     * the manager), and then the next step with the selected count and the videos label. Returns
     * true in both cases.
     */
    @Override
    public boolean onBackPressed() {
        if (this.isRefreshing) {
            if (getActivity() != null) {
                ((SenderListMergeClassesActivity) getActivity()).onDone();
            }
        } else {
            List<MediaItem> selectedItems = collectSelectedItems();
            trackSelection(selectedItems);
            // The manager gets the list and byte total first, then updateSelection with count and
            // bytes; its boolean result is passed on to backHandler as the updated flag.
            this.videoManager.setSelectedItems(selectedItems);
            this.videoManager.setSelectedBytes(this.selectedItemBytes);
            boolean updated = this.videoManager.updateSelection(this.selectedItemCount, this.selectedItemBytes);
            BackHandler backHandler = this.backHandler;
            int count = this.selectedItemCount;
            long bytes = this.selectedItemBytes;
            DataManager dataManager = this.videoManager;
            backHandler.onProgressUpdate(14, updated, count, bytes, dataManager.itemsTransferred, dataManager.bytesTransferred);
            this.backHandler.doNextStepTransaction(selectedItems.size(), getResources().getString(R.string.data_type_videos));
        }
        return true;
    }

    /**
     * Replaces every section in mediaAdapter with one SectionAdapter per album key, in map order;
     * the running index means only the first section starts expanded. albumGroups must be built
     * first or the loop throws on null.
     */
    public void showAlbumGroups() {
        this.mediaAdapter.removeAllSections();
        int index = 0;
        for (String key : this.albumGroups.keySet()) {
            this.mediaAdapter.addSection(key, new SectionAdapter(key, this.albumGroups.get(key), getActivity(), this.selectionListener, index));
            index++;
        }
    }

    /**
     * Same as showAlbumGroups over dateGroups; groupByDate builds that map before calling it.
     */
    public void showDateGroups() {
        this.mediaAdapter.removeAllSections();
        int index = 0;
        for (String key : this.dateGroups.keySet()) {
            this.mediaAdapter.addSection(key, new SectionAdapter(key, this.dateGroups.get(key), getActivity(), this.selectionListener, index));
            index++;
        }
    }

    /**
     * Buckets videoItems by the numeric value of getSortName: items with no sort name, or whose
     * value isBeforeCutoff accepts, share one section titled olderTitle, and the rest are keyed by
     * formatMonthYear of the same string. A sort name that is not a whole number makes
     * Long.parseLong throw. Sections appear in the order their first item is met, which follows
     * the sort done in onCreate.
     */
    public void groupByDate() {
        if (this.videoItems != null && this.videoItems.size() > 0) {
            if (this.dateGroups == null) {
                this.dateGroups = new LinkedHashMap<>();
                for (MediaItem item : this.videoItems) {
                    long date = 0;
                    if (item.getSortName() != null) {
                        date = Long.parseLong(item.getSortName());
                    }
                    // Because of the short-circuit, a missing sort name goes to the older bucket
                    // without isBeforeCutoff seeing the default 0.
                    if (item.getSortName() == null || isBeforeCutoff(date)) {
                        if (this.dateGroups.containsKey(this.olderTitle)) {
                            List<MediaItem> strList = this.dateGroups.get(this.olderTitle);
                            if (strList != null) {
                                strList.add(item);
                                this.dateGroups.put(this.olderTitle, strList);
                            }
                        } else {
                            List<MediaItem> strList = new ArrayList<>();
                            strList.add(item);
                            this.dateGroups.put(this.olderTitle, strList);
                        }
                    } else {
                        String monthKey = formatMonthYear(item.getSortName());
                        if (this.dateGroups.containsKey(monthKey)) {
                            List<MediaItem> strList = this.dateGroups.get(monthKey);
                            if (strList != null) {
                                strList.add(item);
                                this.dateGroups.put(monthKey, strList);
                            }
                        } else {
                            List<MediaItem> strList = new ArrayList<>();
                            strList.add(item);
                            this.dateGroups.put(monthKey, strList);
                        }
                    }
                }
            }
            showDateGroups();
        }
    }

    /**
     * Writes the videos label followed by the count in brackets, so 3 gives the label plus "(3)",
     * and puts the same count into the activity title.
     */
    private void updateSelectedCount(int count) {
        this.selectedCountView.setText(getString(R.string.data_type_videos) + "(" + count + ")");
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, count + " Videos Selected");
    }

    /**
     * Formats a millisecond value as hh:mm:ss by reading the hour of day, minute and second fields
     * of a UTC Calendar. Example: 3725000 ms is 1 h 2 min 5 s and gives "01:02:05". Only the time
     * of day is read, so 25 hours or more wraps: 90000000 ms gives "01:00:00".
     */
    public String formatTime(long millis) {
        String minutes;
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        mCalendar.setTimeInMillis(millis);
        // Each part is "00" for zero, zero-padded for 1 to 9 and printed as is from 10 up, so
        // every part has two digits.
        String hours = mCalendar.get(11) == 0 ? "00" : (mCalendar.get(11) <= 0 || mCalendar.get(11) >= 10) ? "" + mCalendar.get(11) : "0" + mCalendar.get(11);
        if (mCalendar.get(12) == 0) {
            minutes = "00";
        } else if (mCalendar.get(12) <= 0 || mCalendar.get(12) >= 10) {
            minutes = "" + mCalendar.get(12);
        } else {
            minutes = "0" + mCalendar.get(12);
        }
        String seconds = mCalendar.get(13) == 0 ? "00" : (mCalendar.get(13) <= 0 || mCalendar.get(13) >= 10) ? "" + mCalendar.get(13) : "0" + mCalendar.get(13);
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Takes the video manager from the shared transferManagers map under key 14 and reads the
     * starting totals and card action from the arguments, with 0 for a missing key; without
     * arguments the totals keep their inherited values. The file list comes from the manager and
     * is sorted by MediaItem's natural order, which sets the item order inside every section.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.videoManager = (VideoManager) BasePeerTransferActivity.transferManagers.get(14);
        Bundle args = getArguments();
        if (args != null) {
            this.totalBytesToTransfer = args.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0L);
            this.totalItemsToTransfer = args.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            this.contentType = args.getInt("card_action");
            Log.i(TAG, "onCreate: total bytes to transfer = " + this.totalBytesToTransfer);
        }
        this.videoItems = this.videoManager.getFilesList();
        Collections.sort(this.videoItems);
        this.screenName = getResources().getString(R.string.individual_video_selection_screen);
    }

    /**
     * Packs the totals and card action under the keys onCreate reads, plus the item list as a
     * parcelable array list; the cast requires the passed list to be an ArrayList.
     */
    public static VideoSelectionFragment newInstance(long bytesTotal, int itemsTotal, List<MediaItem> items, int cardAction) {
        Bundle args = new Bundle();
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", bytesTotal);
        args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", itemsTotal);
        args.putInt("card_action", cardAction);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.individual.video.list", (ArrayList) items);
        VideoSelectionFragment fragment = new VideoSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the album grouping before wiring the RecyclerView, so the adapter already holds its
     * sections when attached. It then sets up the select-all box, the album/date switch and the
     * Done button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_selection, container, false);
        groupByAlbum();
        this.recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.recyclerView.setAdapter(this.mediaAdapter);
        this.recyclerView.setPadding(this.recyclerPadding, 0, this.recyclerPadding, 0);
        this.selectAllCheckBox = (CheckBox) v.findViewById(R.id.checkBox);
        // The click listener reads isChecked after the box has toggled, so a checked box means the
        // user asked for all. Setting isRefreshing makes a later back press go to onDone without
        // committing.
        this.selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSelectionFragment.this.isRefreshing = true;
                if (VideoSelectionFragment.this.selectAllCheckBox.isChecked()) {
                    VideoSelectionFragment.this.selectAllItems();
                    VideoSelectionFragment.this.updateSelectedCount(VideoSelectionFragment.this.videoItems.size());
                    return;
                }
                VideoSelectionFragment.this.deselectAllItems();
                VideoSelectionFragment.this.updateSelectedCount(0);
            }
        });
        this.selectedCountView = (TextView) v.findViewById(R.id.tv_selected_count);
        this.selectedCountView.setTypeface(TextFormatter.regularTypeface);
        this.segmentedGroup = (SegmentedGroup) v.findViewById(R.id.segmentedButton);
        this.segmentedGroup.setVisibility(View.VISIBLE);
        ((RadioButton) v.findViewById(R.id.albumButton)).setChecked(true);
        // The album button is checked above before this listener is attached, so that default does
        // not regroup; each grouping is built on first use and cached, so later toggles only swap
        // sections and refresh the adapter.
        this.segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.albumButton:
                        VideoSelectionFragment.this.groupByAlbum();
                        VideoSelectionFragment.this.mediaAdapter.notifyDataSetChanged();
                        return;
                    case R.id.dateButton:
                        VideoSelectionFragment.this.groupByDate();
                        VideoSelectionFragment.this.mediaAdapter.notifyDataSetChanged();
                        return;
                    default:
                        return;
                }
            }
        });
        // Same sync as selectionListener, done once so the label and select-all box match flags
        // already set when the view is created.
        int selCount = getSelectedCount();
        updateSelectedCount(selCount);
        if (selCount == this.videoItems.size()) {
            this.selectAllCheckBox.setChecked(true);
        } else {
            this.selectAllCheckBox.setChecked(false);
        }
        ((Button) v.findViewById(R.id.doneBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSelectionFragment.this.scanFiles(VideoSelectionFragment.this.getResources().getStringArray(R.array.vfss_done_button));
                VideoSelectionFragment.this.refreshList();
            }
        });
        return v;
    }

    /**
     * Items whose getDate is null, the ones grouped as "Possibly unsupported", get a toast instead
     * of a preview. Otherwise a new dialog is built each time, plays the item's path, and uses
     * getId parsed as an int both as the seek bar maximum and, through formatTime, as the total
     * time, so getId must hold whole milliseconds that fit in an int.
     */
    protected void showPreviewDialog(MediaItem mediaItem) {
        if (mediaItem.getDate() == null) {
            Toast.makeText(getActivity(), "Possibly unsupported file", Toast.LENGTH_SHORT).show();
            return;
        }
        this.isPreviewShowing = true;
        this.previewDialog = new Dialog(getActivity());
        this.previewDialog.getWindow().clearFlags(2);
        this.previewDialog.requestWindowFeature(1);
        this.previewDialog.setContentView(R.layout.video_preview_dialog);
        this.previewDialog.setTitle(mediaItem.getFileName());
        this.previewDialog.getWindow().setLayout(-1, -1);
        ((TextView) this.previewDialog.findViewById(R.id.fileName)).setText(mediaItem.getFileName());
        this.previewVideoView = (VideoView) this.previewDialog.findViewById(R.id.simpleVideoView);
        this.previewVideoView.setVideoURI(Uri.parse(mediaItem.getPath()));
        this.currentTimeView = (TextView) this.previewDialog.findViewById(R.id.currentTime);
        this.totalTimeView = (TextView) this.previewDialog.findViewById(R.id.totalTime);
        this.seekBar = (SeekBar) this.previewDialog.findViewById(R.id.seekBar);
        int duration = Integer.parseInt(mediaItem.getId());
        this.seekBar.setMax(duration);
        this.totalTimeView.setText(formatTime((long) duration));
        this.previewVideoView.requestFocus();
        this.previewVideoView.start();
        // Reaching the end dismisses the dialog; dismiss does not call the cancel listener, so the
        // fields stay set, but the progress loop stops on its next tick because the dialog is no
        // longer showing.
        this.previewVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VideoSelectionFragment.this.previewDialog.dismiss();
            }
        });
        this.previewDialog.show();
        this.previewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // This runs only when the dialog is cancelled, not on dismiss(). Removing the pending
            // callbacks ends the PreviewProgressUpdater loop.
            @Override
            public void onCancel(DialogInterface dialog) {
                if (VideoSelectionFragment.this.previewDialog != null) {
                    VideoSelectionFragment.this.previewDialog = null;
                }
                if (VideoSelectionFragment.this.previewVideoView != null) {
                    VideoSelectionFragment.this.previewVideoView = null;
                }
                if (VideoSelectionFragment.this.progressHandler != null) {
                    VideoSelectionFragment.this.progressHandler.removeCallbacksAndMessages(null);
                }
            }
        });
        // Only user drags seek the video; progress set by PreviewProgressUpdater arrives with
        // fromUser false, so ticks do not feed back into seekTo.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    VideoSelectionFragment.this.previewVideoView.seekTo(progress);
                    seekBar.setProgress(progress);
                }
            }
        });
        Runnable notification = new PreviewProgressUpdater(mediaItem);
        // The first tick runs after 50 ms. Each tick re-posts itself every 50 ms until
        // previewVideoView is null or the dialog is no longer showing.
        if (this.progressHandler != null) {
            // A pending tick reads the fragment's current preview fields, so once a new dialog is
            // showing an old tick would keep running beside the new loop; clearing first leaves a
            // single loop.
            this.progressHandler.removeCallbacksAndMessages(null);
            this.progressHandler.postDelayed(notification, 50);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Calls scanFiles with event strings describing the commit. A partial selection, some but not
     * all videos, adds the back strings. It is called from the committing branch of onBackPressed,
     * where isRefreshing is false, so exactly one of discard (isFirstLoad, via hasSelection) or
     * keep follows.
     */
    private void trackSelection(List<MediaItem> selection) {
        if (selection != null && selection.size() > 0 && selection.size() != this.videoItems.size()) {
            scanFiles(getResources().getStringArray(R.array.vfss_back_button));
        }
        if (this.isFirstLoad && !this.isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.vfss_discard_button));
        } else if (!this.isFirstLoad && !this.isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.vfss_keep_button));
        }
    }

    /**
     * Rebuilds originalMap with key placed at position and copies the result back, so callers keep
     * the same map object. Position 0 puts the key first, a middle position puts it just before
     * the entry at that index, and a position equal to the size appends it. Example: {A, B} with C
     * at 1 becomes {A, C, B}. Positions below 0 or above the size throw IndexOutOfBoundsException.
     * At position 0 a key already in the map stays first but takes its old value from putAll.
     */
    public void insertGroup(LinkedHashMap<String, List<MediaItem>> originalMap, int position, String key, List<MediaItem> insertTitle) {
        LinkedHashMap<String, List<MediaItem>> newMap;
        if (position < 0 || position > originalMap.size()) {
            throw new IndexOutOfBoundsException("index " + position + " must be greater than zero and less than size of the map");
        }
        LinkedHashMap<String, List<MediaItem>> builtMap = new LinkedHashMap<>();
        int index = 0;
        if (position == 0) {
            builtMap.put(key, insertTitle);
            builtMap.putAll(originalMap);
            newMap = builtMap;
        } else {
            for (Map.Entry<String, List<MediaItem>> entry : originalMap.entrySet()) {
                if (index == position) {
                    builtMap.put(key, insertTitle);
                }
                builtMap.put(entry.getKey(), entry.getValue());
                index++;
            }
            newMap = builtMap;
        }
        // For an empty map at position 0 this puts the same key a second time, which still leaves
        // one entry.
        if (position == originalMap.size()) {
            newMap.put(key, insertTitle);
        }
        originalMap.clear();
        originalMap.putAll(newMap);
        // Only empties the temporary map; its entries were already copied into originalMap.
        newMap.clear();
    }

    /**
     * Holds one grid cell: the thumbnail Glide loads into, the check mark shown for selected items
     * and the duration label.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final ImageView thumbnail;
        private ImageButton checkButton;
        private TextView timeView;

        public ItemViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.thumbnail = (ImageView) view.findViewById(R.id.imgItem);
            // CENTER draws the image unscaled in the middle of the cell.
            this.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            this.checkButton = (ImageButton) view.findViewById(R.id.roundtic_imgbtn);
            this.timeView = (TextView) view.findViewById(R.id.time_tv);
        }
    }

    /**
     * One tick of the preview progress loop: it copies the video's current position into the time
     * label and seek bar and posts itself again 50 ms later.
     */
    class PreviewProgressUpdater implements Runnable {
        public PreviewProgressUpdater(MediaItem mediaItem) {
        }

        @Override
        public void run() {
            // A null field or a dialog no longer showing ends the loop, because the runnable is
            // not posted again.
            if (VideoSelectionFragment.this.progressHandler != null && VideoSelectionFragment.this.previewVideoView != null
                    && VideoSelectionFragment.this.previewDialog != null && VideoSelectionFragment.this.previewDialog.isShowing()) {
                int currentPos = VideoSelectionFragment.this.previewVideoView.getCurrentPosition();
                VideoSelectionFragment.this.currentTimeView.setText(VideoSelectionFragment.this.formatTime((long) currentPos));
                VideoSelectionFragment.this.seekBar.setProgress(currentPos);
                VideoSelectionFragment.this.progressHandler.postDelayed(this, 50);
            }
        }
    }

    /**
     * One collapsible section of the grid: a header with title, selected count and tri-state box,
     * followed by the section's items while expanded. Its items are the same MediaItem objects as
     * in videoItems, so flags changed here are what the fragment counts and commits.
     */
    class SectionAdapter extends SimpleSectionAdapter {
        /**
         * Adapter position of this section's header, set on each header bind and captured by item
         * click listeners so a tap can refresh the header.
         */
        int headerPosition;
        boolean expanded = false;
        SelectionListener listener;
        /**
         * Fixed at construction from items.size() and compared against the selected count in
         * updateCheckIcon.
         */
        int itemCount = 0;
        List<MediaItem> items;
        String sectionName;
        Drawable previewPlaceholder;

        public SectionAdapter(String sectionName, List<MediaItem> items, Context mContext, SelectionListener selectionListener, int position) {
            super(R.layout.media_selection_list_header, R.layout.photo_selection_grid_item);
            this.sectionName = sectionName;
            this.items = items;
            this.itemCount = items.size();
            this.listener = selectionListener;
            // Only the section added first, index 0, starts expanded; every other one starts
            // collapsed.
            if (position == 0) {
                this.expanded = true;
            }
            // The placeholder is loaded once per section and shared by all its cells.
            this.previewPlaceholder = DrawableLoader.getDrawable(mContext, R.xml.ic_video_placeholder);
        }

        @Override
        public int countContent() {
            // A collapsed section reports no content rows, so only its header is shown.
            return this.expanded ? this.items.size() : 0;
        }

        /**
         * Loads the thumbnail with Glide from the file path and the duration label from getId,
         * shows the check mark only for selected items, and attaches fresh listeners on every bind
         * so they refer to the item now held by this recycled cell.
         */
        @Override
        public void onBindContent(RecyclerView.ViewHolder holder, int contentIndex, int itemPosition) {
            ItemViewHolder photoHolder = (ItemViewHolder) holder;
            MediaItem item = this.items.get(contentIndex);
            com.bumptech.glide.DrawableTypeRequest<?> request = com.bumptech.glide.Glide.with(VideoSelectionFragment.this.getActivity()).load(Uri.fromFile(new File(item.getPath())));
            request.placeholder(this.previewPlaceholder);
            request.into(photoHolder.thumbnail);
            photoHolder.timeView.setVisibility(View.VISIBLE);
            // A null getId leaves whatever text the recycled cell last showed.
            if (item.getId() != null) {
                photoHolder.timeView.setText(VideoSelectionFragment.this.formatTime(Long.parseLong(item.getId())));
            }
            if (this.items.get(contentIndex).isSelected()) {
                photoHolder.checkButton.setVisibility(View.VISIBLE);
            } else {
                photoHolder.checkButton.setVisibility(View.GONE);
            }
            // The touch listener returns false, so long press and click still reach the thumbnail
            // after it runs.
            photoHolder.thumbnail.setOnLongClickListener(new ItemLongClickListener(item));
            photoHolder.itemView.setOnClickListener(new ItemClickListener(item, itemPosition, this.headerPosition));
            photoHolder.thumbnail.setOnTouchListener(new ItemTouchListener(item));
            photoHolder.thumbnail.setOnClickListener(new ItemClickListener(item, itemPosition, this.headerPosition));
            photoHolder.checkButton.setOnClickListener(new ItemClickListener(item, itemPosition, this.headerPosition));
        }

        /**
         * The loading holder is the fragment's SectionViewHolder, whose title, count, box and
         * arrow views onBindPosition fills.
         */
        @Override
        public RecyclerView.ViewHolder createLoadingHolder(View view) {
            return VideoSelectionFragment.this.new SectionViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder createContentHolder(View view) {
            return new ItemViewHolder(view);
        }

        /**
         * Sets the header box image and tag from the selected count: "2" when all are selected,
         * "1" when some are, "0" when none are; the header click reads this tag. Example: 5 items
         * with 3 selected gives the intermediate icon and "1". An empty section has 0 equal to
         * itemCount 0, so it shows fully checked.
         */
        public void updateCheckIcon(View checkBox) {
            ImageView boxButton = (ImageView) checkBox;
            int counter = countSelectedItems();
            if (counter == this.itemCount) {
                boxButton.setImageResource(R.drawable.ic_checkbox);
                boxButton.setTag("2");
            } else if (counter < this.items.size() && counter > 0) {
                boxButton.setImageResource(R.drawable.ic_intermidiate);
                boxButton.setTag("1");
            } else {
                boxButton.setImageResource(R.drawable.ic_box);
                boxButton.setTag("0");
            }
        }

        public int countSelectedItems() {
            int count = 0;
            for (MediaItem item : this.items) {
                if (item.isSelected()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Binds the header and records its position. The arrow flips expanded and reloads the
         * whole adapter so rows appear or vanish. The box click acts on the tag from
         * updateCheckIcon: "2" clears the section, "1" or "0" selects all of it; then it refreshes
         * the header and calls the listener so the label and title follow.
         */
        @Override
        public void onBindPosition(RecyclerView.ViewHolder holder, int position) {
            final SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            this.headerPosition = position;
            sectionViewHolder.titleView.setText(this.sectionName);
            sectionViewHolder.countView.setText("Videos(" + countSelectedItems() + ")");
            updateCheckIcon(sectionViewHolder.sectionButtonView);
            sectionViewHolder.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionAdapter.this.expanded = !SectionAdapter.this.expanded;
                    sectionViewHolder.arrowView.setImageResource(SectionAdapter.this.expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
                    VideoSelectionFragment.this.mediaAdapter.notifyDataSetChanged();
                }
            });
            sectionViewHolder.sectionButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String state = (String) sectionViewHolder.sectionButtonView.getTag();
                    if (state.equals("2")) {
                        SectionAdapter.this.deselectAllInSection(position);
                        // The tag set here is replaced by updateCheckIcon when notifyItemChanged
                        // rebinds the header.
                        sectionViewHolder.sectionButtonView.setTag("0");
                    } else if (state.equals("1")) {
                        SectionAdapter.this.selectAllInSection(position);
                        sectionViewHolder.sectionButtonView.setTag("2");
                    } else {
                        SectionAdapter.this.selectAllInSection(position);
                        sectionViewHolder.sectionButtonView.setTag("2");
                    }
                    VideoSelectionFragment.this.mediaAdapter.notifyItemChanged(position);
                    SectionAdapter.this.listener.onSelectionChanged();
                }
            });
        }

        /**
         * Selects every item in the section, adding only newly selected ones to the fragment
         * totals, and refreshes rows at position + 1 + i, which are this section's cells while it
         * is expanded. Example: a header at 4 with three items refreshes 5, 6 and 7.
         */
        public void selectAllInSection(int position) {
            int groupPosition = 0;
            for (MediaItem item : this.items) {
                if (!item.isSelected()) {
                    VideoSelectionFragment videoSelectionFragment = VideoSelectionFragment.this;
                    videoSelectionFragment.totalBytesToTransfer += Long.parseLong(item.getSize());
                    VideoSelectionFragment.this.totalItemsToTransfer++;
                }
                item.setSelected(true);
                VideoSelectionFragment.this.mediaAdapter.notifyItemChanged(position + 1 + groupPosition);
                groupPosition++;
            }
        }

        /**
         * Mirror of selectAllInSection: only items that were selected come off the fragment
         * totals.
         */
        public void deselectAllInSection(int position) {
            int groupPosition = 0;
            for (MediaItem item : this.items) {
                if (item.isSelected()) {
                    VideoSelectionFragment videoSelectionFragment = VideoSelectionFragment.this;
                    videoSelectionFragment.totalBytesToTransfer -= Long.parseLong(item.getSize());
                    VideoSelectionFragment.this.totalItemsToTransfer--;
                }
                item.setSelected(false);
                VideoSelectionFragment.this.mediaAdapter.notifyItemChanged(position + 1 + groupPosition);
                groupPosition++;
            }
        }

        /**
         * Toggles one item and is attached to the cell, its thumbnail and its check button.
         * position and headerPosition are captured at bind time so both the cell and its header
         * are refreshed, the header picking up the new count and icon.
         */
        class ItemClickListener implements View.OnClickListener {
            int headerPosition;
            MediaItem item;
            int position;

            public ItemClickListener(MediaItem mediaItem, int itemPosition, int groupPosition) {
                this.item = mediaItem;
                this.position = itemPosition;
                this.headerPosition = groupPosition;
            }

            @Override
            public void onClick(View v) {
                // The totalItemsToTransfer > 0 guard keeps the count from going below zero. The toggle
                // below happens either way.
                if (this.item.isSelected() && VideoSelectionFragment.this.totalItemsToTransfer > 0) {
                    VideoSelectionFragment videoSelectionFragment = VideoSelectionFragment.this;
                    videoSelectionFragment.totalBytesToTransfer -= Long.parseLong(this.item.getSize());
                    VideoSelectionFragment.this.totalItemsToTransfer--;
                } else if (!this.item.isSelected()) {
                    VideoSelectionFragment videoSelectionFragment = VideoSelectionFragment.this;
                    videoSelectionFragment.totalBytesToTransfer += Long.parseLong(this.item.getSize());
                    VideoSelectionFragment.this.totalItemsToTransfer++;
                }
                this.item.setSelected(!this.item.isSelected());
                VideoSelectionFragment.this.mediaAdapter.notifyItemChanged(this.position);
                VideoSelectionFragment.this.mediaAdapter.notifyItemChanged(this.headerPosition);
                SectionAdapter.this.listener.onSelectionChanged();
            }
        }

        /**
         * Returns true to consume the long press, so the same press does not also toggle the item.
         */
        class ItemLongClickListener implements View.OnLongClickListener {
            MediaItem item;

            public ItemLongClickListener(MediaItem mediaItem) {
                this.item = mediaItem;
            }

            @Override
            public boolean onLongClick(View v) {
                VideoSelectionFragment.this.showPreviewDialog(this.item);
                return true;
            }
        }

        /**
         * Closes an open preview on an up event. It always returns false, so normal click and
         * long-press handling still run.
         */
        class ItemTouchListener implements View.OnTouchListener {
            MediaItem item;

            public ItemTouchListener(MediaItem mediaItem) {
                this.item = mediaItem;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Items with a null getDate never open a preview, so their touches are ignored.
                if (this.item.getDate() == null) {
                    return false;
                }
                // releasing the long press closes the preview
                if (event.getAction() != 1 || !VideoSelectionFragment.this.isPreviewShowing || VideoSelectionFragment.this.previewDialog == null) {
                    return false;
                }
                VideoSelectionFragment.this.isPreviewShowing = false;
                // Dismiss rather than cancel, so the cancel listener's cleanup does not run; the
                // updater loop still ends because the dialog is no longer showing.
                VideoSelectionFragment.this.previewDialog.dismiss();
                VideoSelectionFragment.this.previewVideoView.stopPlayback();
                return false;
            }
        }
    }

    /**
     * Callback the fragment passes to every SectionAdapter, fired after each item or header tap.
     */
    interface SelectionListener {
        void onSelectionChanged();
    }
}
