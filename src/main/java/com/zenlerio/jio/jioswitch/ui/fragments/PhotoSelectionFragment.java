/*
 * Builds a photo-picking screen: onCreate takes a batch of TrackItem photos from the
 * PhotoTransferManager stored under key 13 and sorts it. The photos are grouped either by album or
 * by month, and each group is shown as a collapsible grid section with a tri-state header
 * checkbox. Taps flip each photo's selected flag, adjust the running transfer totals, and refresh
 * the counters through selectionListener. onBackPressed, hasSelection and refreshList either hand
 * control back to the activity or commit the selection into the transfer session. Which one
 * happens depends on the isRefreshing and isFirstLoad flags, so the order in which those flags are
 * set matters.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.SenderListMergeClassesActivity;
import com.zenlerio.jio.jioswitch.ui.elements.SegmentedButton.SegmentedGroup;
import com.zenlerio.jio.jioswitch.ui.elements.section.SimpleSectionAdapter;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.model.TrackItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Both groupings hold the same TrackItem objects as photoItems, so a selection made in album view
 * also shows in date view.
 */
public class PhotoSelectionFragment extends BaseFragment {

    /**
     * Built once by groupByAlbum and then reused. Insertion order is the order in which the
     * sections are displayed.
     */
    LinkedHashMap<String, List<TrackItem>> albumGroups  = null;
    /**
     * Built once by groupByDate and then reused. Keys come from formatMonthYear, plus the
     * olderTitle bucket.
     */
    LinkedHashMap<String, List<TrackItem>> dateGroups   = null;
    /**
     * Sorted in onCreate. Every count and select-all check in this class compares against the size
     * of this list.
     */
    List<TrackItem>                        photoItems;
    CheckBox                               selectAllBox;
    TextView                               selectedCountText;
    Dialog                                 fullViewDialog;
    SegmentedGroup                         viewModeGroup;
    Context                                appContext;

    private PhotoTransferManager transferSession;
    /**
     * Set to the screen width in pixels by each PhotoSectionAdapter constructor. showFullView uses
     * it as the square size of the preview image.
     */
    int                          imageWidth;
    /**
     * True while the long-press preview dialog is showing. ItemTouchListener uses it to dismiss
     * that dialog when the finger lifts.
     */
    protected boolean            isFullViewOpen;

    /**
     * Shared by every section adapter and called after each photo or section tap, so the title,
     * the count label and the select-all box stay consistent.
     */
    BaseFragment.SelectionListener selectionListener =
            new BaseFragment.SelectionListener() {
                @Override
                public void onUpdate() {
                    // Set so that later onBackPressed calls only notify the activity instead of
                    // committing the selection.
                    isRefreshing = true;
                    // Counts selected photos across all groups, not just the section that was
                    // tapped.
                    int count = countSelected();
                    ((JioBaseActivity) getActivity()).
                            setDrawerLockAndTitle(1, count + getString(R.string.photo_selected));
                    updateCount(countSelected());
                    // The select-all box is checked only when every photo is selected. For
                    // example, 20 of 20 checks it and 19 of 20 unchecks it.
                    if (count == photoItems.size()) {
                        selectAllBox.setChecked(true);
                    } else {
                        selectAllBox.setChecked(false);
                    }
                }
            };

    /**
     * Scans the full photoItems list, so the cost grows with the number of photos on each update.
     */
    private int countSelected() {
        int count = 0;
        for (TrackItem p : photoItems) {
            if (p.isSelected()) count++;
        }
        return count;
    }

    /*
     * Grouping By Date
     */
    private void groupByDate() {
        // Does nothing when there are no photos, so dateGroups can stay null and showDates is
        // never reached with a null map.
        if (photoItems != null && photoItems.size() > 0) {
            if (dateGroups == null) {
                dateGroups = new LinkedHashMap<>();
                for (TrackItem tempPhoto : photoItems) {
                    long photoDate = 0;
                    if (tempPhoto.getSortKey() != null) {
                        // The sort key is parsed as a long timestamp. A non-numeric key would
                        // throw NumberFormatException here.
                        photoDate = Long.parseLong(tempPhoto.getSortKey());
                    }
                    // Photos with no sort key, or whose date isBeforeCutoff reports true, all go
                    // to the single olderTitle group. The rest are bucketed by the string
                    // formatMonthYear returns.
                    if (tempPhoto.getSortKey() != null && !isBeforeCutoff(photoDate))
                    {
                        // Photos that map to the same key share one list, so all photos from one
                        // month end up in one section in the order they appear in photoItems.
                        String key = formatMonthYear(tempPhoto.getSortKey());
                        if (dateGroups.containsKey(key)) {
                            List<TrackItem> tempList = dateGroups.get(key);
                            if (tempList == null) continue;
                            tempList.add(tempPhoto);
                            dateGroups.put(key, tempList);
                        } else {
                            List<TrackItem> postList = new ArrayList<>();
                            postList.add(tempPhoto);
                            dateGroups.put(key, postList);
                        }
                    } else {
                        if (dateGroups.containsKey(olderTitle)) {
                            List<TrackItem> tempList = dateGroups.get(olderTitle);
                            if (tempList == null) continue;
                            tempList.add(tempPhoto);
                            dateGroups.put(olderTitle, tempList);
                        } else {
                            List<TrackItem> postList = new ArrayList<>();
                            postList.add(tempPhoto);
                            dateGroups.put(olderTitle, postList);
                        }
                    }
                }
            }
            // Runs even when the cached map is reused, so switching back to date view rebuilds the
            // sections.
            showDates();
        }
    }

    /*
     * Grouping by Album
     */
    private void groupByAlbum() {
        // When there are no photos, albumGroups stays null and no sections are shown.
        if (photoItems != null && photoItems.size() > 0) {
            if (albumGroups == null) {
                albumGroups = new LinkedHashMap<>();
                for (TrackItem tempPhoto : photoItems) {
                    String photoAlbum = tempPhoto.getAlbum();
                    // Because the list is put in only when the album is non-null, photos with a
                    // null album never get a list and do not appear in any section.
                    if (albumGroups.containsKey(photoAlbum)) {
                        List<TrackItem> tempList = albumGroups.get(photoAlbum);
                        tempList.add(tempPhoto);
                        albumGroups.put(photoAlbum, tempList);
                    } else {
                        List<TrackItem> postList = new ArrayList<>();
                        postList.add(tempPhoto);
                        if (photoAlbum != null) {
                            // The album whose name matches R.string.calera_title, ignoring case,
                            // is placed first through insertGroup. Later photos from that album
                            // still land in the same list through the containsKey branch.
                            if (photoAlbum.equalsIgnoreCase(getResources().getString(R.string.calera_title))) {
                                insertGroup(albumGroups, 0, photoAlbum, postList);
                            } else {
                                albumGroups.put(photoAlbum, postList);
                            }
                        }
                    }
                }
            }
            showAlbums();
        }
    }

    /*
     * Select All Photos
     */
    private void selectAll() {
        // Only photos that were not yet selected add to the totals, so calling this twice does not
        // count anything twice.
        for (TrackItem tempPhoto : photoItems) {
            if (!tempPhoto.isSelected()) {
                // The value from getMimeType is parsed as a long and added to
                // totalBytesToTransfer.
                totalBytesToTransfer += Long.parseLong(tempPhoto.getMimeType());
                totalItemsToTransfer ++;
            }
            tempPhoto.setSelected(true);
        }
        // A full refresh redraws every thumbnail's check mark and every header's count.
        mediaAdapter.notifyDataSetChanged();
    }

    /*
     * deselect all photos
     */
    private void deselectAll() {
        // Only photos that are currently selected are subtracted, so the totals undo exactly what
        // selectAll or individual taps added.
        for (TrackItem tempPhoto : photoItems) {
            if (tempPhoto.isSelected()) {
                totalBytesToTransfer -= Long.parseLong(tempPhoto.getMimeType());
                totalItemsToTransfer --;
            }
            tempPhoto.setSelected(false);
        }
        mediaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Refreshes the activity title from the current selection each time the fragment comes
        // back into view.
        super.onResume();
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, countSelected() + getString(R.string.photo_selected));
    }



    @Override
    public boolean hasSelection() {
        // With isFirstLoad true and isRefreshing false, onBackPressed takes the commit branch, and
        // collectSelected restores each photo's selected flag from its partially-selected flag.
        // That reverts the screen to the last committed selection.
        isFirstLoad = true;
        isRefreshing = false;
        onBackPressed();
        return true;
    }

    @Override
    public void refreshList() {
        // Forces the commit branch of onBackPressed, keeping whatever isFirstLoad is currently set
        // to.
        isRefreshing = false;
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // isRefreshing is set by taps in this screen. In that state, back only tells the activity
        // the step is done and the selection is not pushed to the session.
        if (isRefreshing) {
            if (getActivity() != null) {
                ((SenderListMergeClassesActivity) getActivity()).onDone();
            }
        } else {
            // collectSelected also refreshes selectedItemCount and selectedItemBytes, which the
            // session calls below read, so it has to run first.
            List<TrackItem> tempList = collectSelected();
            updateButtons(tempList);
            transferSession.setPhotosToSend(tempList);
            transferSession.setSelectedBytes(selectedItemBytes);
            boolean isPosted = transferSession.updateSelectedPhotoData(selectedItemCount,
                    selectedItemBytes);
            // Reports progress under 13, the same key used to look up transferSession in onCreate,
            // along with the session's transferred counters.
            backHandler.onProgressUpdate(13, isPosted, selectedItemCount,
                    selectedItemBytes, transferSession.itemsTransferred, transferSession.bytesTransferred);
            backHandler.doNextStepTransaction(tempList.size(), getResources().
                    getString(R.string.data_type_photos));
        }
        return true;
    }

    /*
     * Display albums on recyclerView
     */
    public void showAlbums() {
        // Sections are rebuilt from the map's key order. Each one gets a fresh adapter, so expand
        // state resets and only the first section starts open.
        mediaAdapter.removeAllSections();
        int position = 0;
        for (String key : albumGroups.keySet()) {
            mediaAdapter.addSection(
                    key,
                    new PhotoSectionAdapter(key, albumGroups.get(key), getActivity(), selectionListener, position)
            );
            position++;
        }
    }

    /*
     * Display Dates on recyclerView
     */
    public void showDates() {
        // Works the same way as showAlbums but reads dateGroups, which groupByDate must have built
        // before this is called.
        mediaAdapter.removeAllSections();
        int position = 0;
        for (String key : dateGroups.keySet()) {
            mediaAdapter.addSection(
                    key,
                    new PhotoSectionAdapter(key, dateGroups.get(key), getActivity(), selectionListener, position)
            );
            position++;
        }
    }

    /*
     *
     * @return List of selected items.
     */
    List<TrackItem> collectSelected() {
        // These are reset on each call and rebuilt by the loop. selectedItemCount ends up as
        // the number of selected photos.
        selectedItemBytes = 0;
        selectedItemCount = 0;
        // checkCount and checkTotal tally only the enabled photos. They feed the session totals,
        // separately from the selection totals above.
        int checkCount = 0;
        long checkTotal = 0;
        List<TrackItem> selected = new ArrayList<>();
        List<TrackItem> allEnabled = new ArrayList<>();
        for (TrackItem p : photoItems) {
            boolean check;
            // On a first load, the saved partially-selected flag decides the selection. Otherwise
            // the current selection is copied into that flag. That flag is what hasSelection later
            // restores from.
            if (isFirstLoad) {
                check = p.isPartiallySelected();
                p.setSelected(check);
            } else {
                check = p.isSelected();
                p.setPartiallySelected(check);
            }
            if (check) {
                selectedItemBytes += Long.parseLong(p.getMimeType());
                selectedItemCount++;
                // In send mode, a selected but disabled photo is flagged and enabled, and an
                // unselected photo is disabled. For example, with 5 photos and 2 selected,
                // allEnabled ends up holding exactly those 2.
                if (isSendMode()) {
                    if (!p.isEnabled()) {
                        p.setFlagged(true);
                        p.setEnabled(true);
                    }
                }
                selected.add(p);
            } else if (isSendMode()) {
                p.setFlagged(false);
                p.setEnabled(false);
            }
            if (isSendMode()) {
                if (p.isEnabled()) {
                    allEnabled.add(p);
                    checkTotal += Long.parseLong(p.getMimeType());
                    checkCount++;
                }
            }
        }
        // The session receives totals for the enabled photos, which in send mode are the selected
        // ones. Nothing is pushed when there is no session or when not in send mode.
        if (transferSession != null && isSendMode()) {
            transferSession.setSelectedPhotos(allEnabled);
            transferSession.setBytesTotal(checkTotal);
            transferSession.setItemsTotal(checkCount);
        }
        return selected;
    }

    /**
     * Updates both the on-screen label (the photos string followed by the count in parentheses)
     * and the activity title.
     */
    private void updateCount(int count) {
        selectedCountText.setText(getResources().
                getString(R.string.data_type_photos) + "(" + count + ")");
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, count + getString(R.string.photo_selected));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session must be registered under key 13 before this fragment is created. Everything
        // below reads from it, and a missing entry would fail at nextBatchToAnnounce.
        transferSession = (PhotoTransferManager)
                BasePeerTransferActivity.transferManagers.get(13);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing byte totals default to 0. The item total and card_action default to 0
            // through getInt.
            totalBytesToTransfer = bundle.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
            totalItemsToTransfer = bundle.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            contentType = bundle.getInt("card_action");
            Log.i("PHOTOLISTSELECTION", "onCreate: total bytes to transfer = " + totalBytesToTransfer);
        }
        // Sorted using TrackItem's natural ordering, which is the order the grouping loops, and so
        // each section, see the photos in.
        photoItems = (List<TrackItem>) (List) transferSession.nextBatchToAnnounce();
        Collections.sort(photoItems);
        screenName = getResources().getString(R.string.individual_photo_selection_screen);
        final List<TrackItem> idms = transferSession.getPhotosToSend();
        // When the session already holds photos to send, their count becomes the starting
        // selectedItemCount.
        if (idms != null) selectedItemCount = idms.size();
    }

    /**
     * Packs the totals, the card action and the item list into the fragment arguments under the
     * same keys onCreate reads back.
     */
    public static PhotoSelectionFragment newInstance(long totalBytesToTransfer,
                                                     int totalDataClassesToTxfr, List<TrackItem> items,
                                                     int title) {
        Bundle arguments = new Bundle();
        arguments.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalDataClassesToTxfr);
        arguments.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytesToTransfer);
        arguments.putInt("card_action", title);
        arguments.putParcelableArrayList("com.zenlerio.jio.jioswitch.individual.photo.list", (ArrayList) items);
        PhotoSelectionFragment fragment = new PhotoSelectionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_media_selection,
                container, false);
        // Grouping runs before the adapter is attached, so the first layout pass already has the
        // album sections. This matches the album button being checked below.
        groupByAlbum();
        recyclerView = root.findViewById(R.id.recyclerview);
        recyclerView.setPadding(recyclerPadding, 0, recyclerPadding, 0);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(mediaAdapter);

        selectAllBox = root.findViewById(R.id.checkBox);
        // This initial check is overridden further down by the real selected count.
        selectAllBox.setChecked(true);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A select-all tap counts as an edit, so a later back press only notifies the
                // activity.
                isRefreshing = true;
                if (selectAllBox.isChecked()) {
                    selectAll();
                    updateCount(photoItems.size());
                } else {
                    deselectAll();
                    updateCount(0);
                }
            }
        });
        selectedCountText = root.findViewById(R.id.tv_selected_count);
        selectedCountText.setTypeface(TextFormatter.regularTypeface);
        /*
         * Album / date grouping toggle
         */
        viewModeGroup = root.findViewById(R.id.segmentedButton);
        viewModeGroup.setVisibility(View.VISIBLE);
        RadioButton albumButton = root.findViewById(R.id.albumButton);
        albumButton.setChecked(true);
        viewModeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Each toggle builds its grouping at most once. Later switches reuse the
                        // cached map and only rebuild the sections.
                        switch (checkedId) {
                            case R.id.albumButton:
                                groupByAlbum();
                                mediaAdapter.notifyDataSetChanged();
                                break;
                            case R.id.dateButton:
                                groupByDate();
                                mediaAdapter.notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Syncs the label and the select-all box with selections restored from the session, such
        // as 3 of 10, which leaves the box unchecked.
        int count = countSelected();
        updateCount(count);
        if (count == photoItems.size())
            selectAllBox.setChecked(true);
        else
            selectAllBox.setChecked(false);

        // Done calls scanFiles with the done-button array and then commits through refreshList.
        Button btn = (Button) root.findViewById(R.id.doneBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanFiles(getResources().getStringArray(R.array.pfss_done_button));
                refreshList();
            }
        });

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Chooses which string arrays to pass to scanFiles: the back array when some but not all
     * photos are selected, plus the discard array on a first load or the keep array otherwise.
     * While isRefreshing is true, only the back array can be sent.
     */
    private void updateButtons(List<TrackItem> permittedPhotos) {
        if (permittedPhotos != null && permittedPhotos.size() > 0 &&
                permittedPhotos.size() != photoItems.size()) {
            scanFiles(getResources().getStringArray(R.array.pfss_back_button));
        }
        if (isFirstLoad && !isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.pfss_discard_button));
        } else if (!isFirstLoad && !isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.pfss_keep_button));
        }
    }

    /*
     * Viewholder for RecyclerView
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each grid cell holds a thumbnail and a check badge. The badge is shown or hidden per
         * item in onBindContent.
         */
        private final View rootView;
        private final ImageView imageView;
        private ImageButton checkButton;

        public PhotoViewHolder(View view) {
            super(view);
            rootView = view;
            imageView = view.findViewById(R.id.imgItem);
            // CENTER does not scale the bitmap, so the displayed size follows the thumbSize that
            // Glide loads in onBindContent.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            checkButton = view.findViewById(R.id.roundtic_imgbtn);
        }
    }

    /**
     * One collapsible section per group. The header shows the title, the selected count, a
     * tri-state checkbox and a chevron. The content rows are the group's photos, shown only while
     * the section is expanded.
     */
    class PhotoSectionAdapter extends SimpleSectionAdapter {

        String title;
        List<TrackItem> items;
        SelectionListener listener;
        /**
         * Adapter position of this section's header, recorded in onBindPosition. Item clicks use
         * it to refresh the header's count and icon.
         */
        int position;
        Drawable placeholder;
        int thumbSize;
        boolean expanded = false;

        public PhotoSectionAdapter(String title, List<TrackItem> items, Context context,
                                   SelectionListener listener, int pos) {
            super(R.layout.media_selection_list_header, R.layout.photo_selection_grid_item);
            // Overwrites the shared appContext field of the fragment, which thumbnail loading and
            // the long-press preview both use.
            appContext = context;
            this.title = title;
            this.items = items;
            this.listener = listener;
            /*
             * Expand the first section
            */
            if (pos == 0) {
                expanded = true;
            }
            placeholder = DrawableLoader.loadDrawable(
                    appContext,
                    R.xml.ic_image_placeholder
            );
            DisplayMetrics dm = new DisplayMetrics();
            measureScreen(dm);
            int screenWidth = dm.widthPixels;
            // 100 dp converted to pixels is used as the square thumbnail size. For example, on a
            // 480 dpi screen it becomes 300 px.
            thumbSize = (int) dpToPx(100, appContext);
            // Every section writes the same screen width, so the last one created sets the
            // full-view size.
            imageWidth = screenWidth;
            Log.d("", "ImageSize " + thumbSize);
        }

        @Override
        public RecyclerView.ViewHolder createContentHolder(View view) {
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindContent(final RecyclerView.ViewHolder holder, int position, int notifyIndex) {
            PhotoViewHolder photo_ItemViewHolder = (PhotoViewHolder) holder;
            Log.d("photo_ItemViewHolder", "position = " + position + " itemPosition = " + notifyIndex);
            // position is the index inside this section's list. notifyIndex is the row in the
            // whole adapter, which ItemClickListener needs for notifyItemChanged.
            TrackItem tempItem = items.get(position);

            String photoCore = tempItem.getPath();
            // Loads the image as a bitmap at thumbSize by thumbSize, shows the placeholder while
            // it loads and skips the fade animation.
            com.bumptech.glide.BitmapTypeRequest<?> request = com.bumptech.glide.Glide.with(appContext).load(photoCore).asBitmap();
            request.override(thumbSize, thumbSize);
            request.placeholder(placeholder);
            request.dontAnimate();
            request.into(photo_ItemViewHolder.imageView);
            if (tempItem.isSelected()) {
                photo_ItemViewHolder.checkButton.setVisibility(View.VISIBLE);
            } else {
                photo_ItemViewHolder.checkButton.setVisibility(View.GONE);
            }
            // Long press opens the preview and touch release closes it, giving hold-to-preview. A
            // plain tap on the image, the cell or the badge toggles selection.
            photo_ItemViewHolder.imageView.setOnLongClickListener(new ItemLongClickListener(tempItem));
            photo_ItemViewHolder.imageView.setOnTouchListener(new ItemTouchListener());
            photo_ItemViewHolder.rootView.setOnClickListener(new ItemClickListener(tempItem, notifyIndex, this.position));
            photo_ItemViewHolder.imageView.setOnClickListener(new ItemClickListener(tempItem, notifyIndex, this.position));
            photo_ItemViewHolder.checkButton.setOnClickListener(new ItemClickListener(tempItem, notifyIndex, this.position));
        }

        @Override
        public RecyclerView.ViewHolder createLoadingHolder(View view) {
            return new SectionViewHolder(view);
        }

        /**
         * Sets both the icon and a tag. The header's click handler reads the tag: "2" means all
         * selected, "1" some, "0" none. For example, 3 of 5 selected gives the intermediate icon
         * and tag "1".
         */
        public void updateCheckIcon(View v) {
            ImageView checkIcon = (ImageView) v;
            int count = countSelectedItems();
            if (count == items.size()) {
                checkIcon.setImageResource(R.drawable.ic_checkbox);
                checkIcon.setTag("2");
            } else if (count < items.size() && count > 0) {
                checkIcon.setImageResource(R.drawable.ic_intermidiate);
                checkIcon.setTag("1");
            } else {
                checkIcon.setImageResource(R.drawable.ic_box);
                checkIcon.setTag("0");
            }
        }

        public int countSelectedItems() {
            int count = 0;
            for (TrackItem tempItem : items) {
                if (tempItem.isSelected()) count++;
            }
            return count;
        }

        protected String selectedLabel() {
            return getResources().getString(R.string.selected);
        }

        protected void measureScreen(DisplayMetrics dm) {
            getActivity().getWindowManager().
                    getDefaultDisplay().getMetrics(dm);
        }


        /**
         * A collapsed section reports no content rows, so only its header is laid out.
         */
        @Override
        public int countContent() {
            return expanded ? items.size() : 0;
        }

        @Override
        public void onBindPosition(final RecyclerView.ViewHolder holder, final int position) {
            final SectionViewHolder header = (SectionViewHolder) holder;
            // Records the header's adapter position. Item listeners created later read it as the
            // section position.
            this.position = position;
            header.titleView.setText(title);
            header.countView.setText(countSelectedItems() + " " + selectedLabel());
            updateCheckIcon(header.sectionButtonView);
            updateChevron(header.arrowView);
            header.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the chevron changes countContent, so the whole adapter is refreshed
                    // to add or remove this section's rows.
                    expanded = !expanded;
                    updateChevron(header.arrowView);
                    mediaAdapter.notifyDataSetChanged();
                }
            });

            header.sectionButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String checkBoxTag = (String) header.sectionButtonView.getTag();
                    // A full section becomes empty. A partial or empty section becomes full, so
                    // tapping the box when it shows "1" selects the rest.
                    if (checkBoxTag.equals("2")) {
                        deselectSection(position);
                        header.sectionButtonView.setTag("0");
                    } else if (checkBoxTag.equals("1")) {
                        selectSection(position);
                        header.sectionButtonView.setTag("2");
                    } else {
                        selectSection(position);
                        header.sectionButtonView.setTag("2");
                    }
                    mediaAdapter.notifyItemChanged(position);
                    // Notifies the fragment-level listener so the title, the count and the
                    // select-all box reflect the change.
                    listener.onUpdate();
                }
            });
        }

        private void updateChevron(ImageView chevronIcon) {
            chevronIcon.setImageResource(expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
        }

        /**
         * Content rows follow the header directly, so ++n notifies rows position+1 to
         * position+size. For example, a header at 10 with 3 photos refreshes 11, 12 and 13.
         */
        public void selectSection(int position) {
            int n = 0;
            for (TrackItem tempItem : items) {
                if (!tempItem.isSelected()) {
                    totalBytesToTransfer += Long.parseLong(tempItem.getMimeType());
                    totalItemsToTransfer ++;
                }
                tempItem.setSelected(true);
                mediaAdapter.notifyItemChanged(position + ++n);
            }
        }

        /**
         * Mirrors selectSection. Every photo is deselected and its row refreshed, even when the
         * totals are not reduced.
         */
        public void deselectSection(int position) {
            int n = 0;
            for (TrackItem tempItem : items) {
                // The totalItemsToTransfer > 0 guard keeps the count from going negative. Once it is zero,
                // totalBytesToTransfer is not reduced either.
                if (tempItem.isSelected() && totalItemsToTransfer > 0) {
                    totalBytesToTransfer -= Long.parseLong(tempItem.getMimeType());
                    totalItemsToTransfer --;
                }
                tempItem.setSelected(false);
                mediaAdapter.notifyItemChanged(position + ++n);
            }
        }

        class ItemClickListener implements View.OnClickListener {
            TrackItem item;
            int position, sectionPosition;

            public ItemClickListener(TrackItem item, int pos, int spos) {
                this.item = item;
                this.position = pos;
                this.sectionPosition = spos;
            }

            @Override
            public void onClick(View v) {
                // Deselecting subtracts only while the item total is positive, and selecting
                // always adds. For example, a selected photo with totalItemsToTransfer at 0 is
                // deselected but the totals stay at 0.
                if (item.isSelected() && totalItemsToTransfer > 0) {
                    totalBytesToTransfer -= Long.parseLong(item.getMimeType());
                    totalItemsToTransfer --;
                } else if (!item.isSelected()){
                    totalBytesToTransfer += Long.parseLong(item.getMimeType());
                    totalItemsToTransfer ++;
                }
                item.setSelected(!item.isSelected());
                // Refreshes both the tapped photo's row and the section header so its count and
                // tri-state icon update.
                mediaAdapter.notifyItemChanged(position);
                mediaAdapter.notifyItemChanged(sectionPosition);
                listener.onUpdate();
            }
        }

        class ItemLongClickListener implements View.OnLongClickListener {
            TrackItem item;

            public ItemLongClickListener(TrackItem item) {
                this.item = item;
            }

            @Override
            public boolean onLongClick(View v) {
                // Opens the full-size preview with the shared appContext. Returning true consumes
                // the long press so no click toggle follows it.
                showFullView(item, appContext);
                return true;
            }
        }

        class ItemTouchListener implements View.OnTouchListener {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting the finger closes a preview opened by a long press. Returning false lets
                // clicks and long clicks still be handled.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isFullViewOpen) {
                        isFullViewOpen = false;
                        fullViewDialog.dismiss();
                    }
                }
                return false;
            }
        }
    }

    /**
     * Show full view on long click/touch
     */
    protected void showFullView(TrackItem item, Context mContext) {
        // The flag is set before the dialog exists, so ItemTouchListener can dismiss this dialog
        // when the finger lifts.
        isFullViewOpen = true;
        fullViewDialog = new Dialog(getActivity());
        Window window = fullViewDialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Android requires window features to be requested before content is set, so this call has
        // to stay ahead of setContentView.
        fullViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullViewDialog.setContentView(R.layout.photos_full_view);
        fullViewDialog.setTitle(item.getFileName());
        fullViewDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        TextView textviewName = (TextView) fullViewDialog.findViewById(R.id.fileName);
        textviewName.setText(item.getFileName());

        ImageView fullview = (ImageView) fullViewDialog.findViewById(R.id.simpleImageView);
        com.bumptech.glide.BitmapTypeRequest<?> request = com.bumptech.glide.Glide.with(mContext).load(item.getPath()).asBitmap();
        // The image is loaded as a square of imageWidth, the screen width recorded by the section
        // adapters.
        request.override(imageWidth, imageWidth);
        request.into(fullview);

        fullViewDialog.show();
    }

    /**
     * Density-independent pixels scale by densityDpi / 160. For example, 100 dp at 320 dpi gives
     * 200 px.
     */
    public float dpToPx(float dp, Context context) {
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }
    /**
     * Rebuilds the map so that key lands at the given position in iteration order. For example,
     * inserting K at index 1 into {A, B, C} gives {A, K, B, C}. An index outside 0 to size throws.
     */
    public void insertGroup(LinkedHashMap<String, List<TrackItem>> originalMap,
                            int index, String key, List<TrackItem> list) {
        if (index < 0 || index > originalMap.size())
            throw new IndexOutOfBoundsException("index " +
                    index + " must be greater than zero and less than size of the map");
        LinkedHashMap<String, List<TrackItem>> tempMap =
                new LinkedHashMap<String, List<TrackItem>>();
        int tempIndex = 0;
        // Index 0 puts the new key first and then copies the rest in their existing order.
        if (index == 0) {
            tempMap.put(key, list);          //putting
            tempMap.putAll(originalMap);  //and then all the other elements
        } else {
            for (Map.Entry<String, List<TrackItem>> entry : originalMap.entrySet()) {
                if (tempIndex == index) {
                    tempMap.put(key, list);
                }
                tempMap.put(entry.getKey(), entry.getValue());
                tempIndex++;
            }
        }
        if (index == originalMap.size()) {   //this check is done because the loop above does not insert
            tempMap.put(key, list); //if the index given is equal to original map's size()
        }
        // The original map object is refilled in place, so callers holding a reference to it, such
        // as albumGroups, see the new order.
        originalMap.clear();
        originalMap.putAll(tempMap);
        tempMap.clear();
    }
}
