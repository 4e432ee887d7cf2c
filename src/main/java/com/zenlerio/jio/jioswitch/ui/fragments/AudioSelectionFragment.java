/*
 * Lets the user pick which music and ringtone items go into an audio transfer, shown as
 * collapsible sections in a RecyclerView. onCreate takes the item list from the audio transfer
 * manager. onCreateView builds one AudioSectionAdapter per non-empty list and wires up the
 * select-all box and the done button. Row, header and select-all clicks flip each item's selected
 * flag and keep the running selectedBytes and selectedCount in step, then report through
 * SelectionListener to refresh the counter and title. onBackPressed either only notifies the
 * activity or, when isRefreshing is false, commits the selection into the transfer manager and
 * passes it to backHandler.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.SenderListMergeClassesActivity;
import com.zenlerio.jio.jioswitch.ui.elements.section.SimpleSectionAdapter;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jioswitch.utils.CropCircleTransformation;
import com.zenlerio.jio.jiocore.media.JioAudioManager;
import com.zenlerio.jio.jiocore.model.CustomRingtone;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.TransferItem;

import java.util.ArrayList;
import java.util.List;

public class AudioSelectionFragment extends BaseFragment {

    /**
     * Shows the data type name with the selected count in brackets; only updateSelectedCount
     * writes it.
     */
    private TextView selectedCountLabel;
    private CheckBox selectAllBox;
    private List<AudioItem> musicItems;
    private List<CustomRingtone> ringtoneItems;
    /**
     * Last count from countSelected, or musicItems.size() after a select-all click.
     */
    private int selectedItems;
    /**
     * Set only in onCreateView and only for a non-empty list. The select, deselect and count loops
     * skip any list whose flag is false, so before the view exists countSelected returns 0.
     */
    private boolean hasMusic = false;
    private boolean hasRingtones = false;
    /**
     * Runs after any row or group toggle. Setting isRefreshing makes the next onBackPressed only
     * notify the activity instead of rebuilding the selection. The select-all box is checked only
     * when the counted selections equal musicItems.size().
     */
    SelectionListener selectionListener = new SelectionListener() {
        public void onSelectionChanged() {
            isRefreshing = true;
            selectedItems = countSelected();
            ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, selectedItems + getString(R.string.music_selected));
            updateSelectedCount(selectedItems);
            if (selectedItems == musicItems.size()) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
        }
    };
    /**
     * Taken from the static manager registry in onCreate. updateSelection checks it for null, but
     * the commit branch of onBackPressed calls it directly, so it must be set before that branch
     * runs.
     */
    private JioAudioManager transferTask;
    /**
     * Running totals seeded from the newInstance arguments. Every toggle path adds or subtracts an
     * item only when its flag actually changes, so each item is counted at most once.
     */
    private long selectedBytes;
    private int selectedCount;

    /**
     * Bytes and count grow only for items that were not already selected, so calling this twice
     * does not double count. Sizes come from getSize parsed as a long, and a non-numeric value
     * throws NumberFormatException.
     */
    private void selectAllItems() {

        if (hasMusic) {
            for (AudioItem folder : musicItems) {
                if (!folder.isSelected()) {
                    selectedBytes = selectedBytes + Long.parseLong(folder.getSize());
                    selectedCount++;
                }
                folder.setSelected(true);
            }
        }

        if (hasRingtones) {
            for (CustomRingtone folder : ringtoneItems) {
                if (!folder.isSelected()) {
                    selectedBytes = selectedBytes + Long.parseLong(folder.getSize());
                    selectedCount++;
                }
                folder.setSelected(true);
            }
        }
        mediaAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors selectAllItems: only items that are currently selected are subtracted. For example,
     * with a seed of 0 and one selected item of size 500, bytes return to 0, and a second call
     * changes nothing.
     */
    private void deselectAllItems() {
        if (hasMusic) {
            for (AudioItem folder : musicItems) {
                if (folder.isSelected()) {
                    selectedBytes = selectedBytes - Long.parseLong(folder.getSize());
                    selectedCount--;
                }
                folder.setSelected(false);
            }
        }

        if (hasRingtones) {
            for (CustomRingtone ringtoneItem : ringtoneItems) {
                if (ringtoneItem.isSelected()) {
                    selectedBytes = selectedBytes - Long.parseLong(ringtoneItem.getSize());
                    selectedCount--;
                }
                ringtoneItem.setSelected(false);
            }
        }

        mediaAdapter.notifyDataSetChanged();
    }

    /**
     * On first load, each item's partial-selection flag becomes its selection. Later, the
     * selection is copied back into that flag. selectedItemCount counts selected items here and
     * selectedItemBytes adds up their sizes.
     */
    private List<AudioItem> updateSelection() {

        selectedItemBytes = 0;
        selectedItemCount = 0;
        // Worked case in send mode: sizes 100, 200 and 300 with the first and third selected give
        // selectedItemBytes 400 and selectedItemCount 2. The second item is disabled, so
        // bytesToTransfer is also 400 and filesToTransfer is 2.
        int filesToTransfer = 0;
        long bytesToTransfer = 0;
        List<AudioItem> selectedAudio = new ArrayList<>();
        List<AudioItem> launchedItems = new ArrayList<>();
        for (AudioItem item : musicItems) {
            boolean selected;
            if (isFirstLoad) {
                selected = item.isPartiallySelected();
                item.setSelected(selected);
            } else {
                selected = item.isSelected();
                item.setPartiallySelected(selected);
            }

            if (selected) {

                selectedAudio.add(item);
                selectedItemBytes += Long.parseLong(item.getSize());
                selectedItemCount++;
                // A selected item that was disabled is re-enabled and flagged, which marks the
                // items this pass turned back on.
                if (isSendMode() && !item.isEnabled()) {
                    item.setFlagged(true);
                    item.setEnabled(true);
                }
            } else if (isSendMode()) {
                item.setFlagged(false);
                item.setEnabled(false);
            }

            // In send mode an item is enabled exactly when it is selected, so the transfer list
            // and its totals cover the committed selection only.
            if (isSendMode() && item.isEnabled()) {
                launchedItems.add(item);
                bytesToTransfer += Long.parseLong(item.getSize());
                filesToTransfer++;
            }
        }

        // The manager receives only the enabled items and their totals; without send mode it is
        // left untouched.
        if (transferTask != null && isSendMode()) {
            transferTask.setSelectedAudio(launchedItems);
            transferTask.setBytesTotal(bytesToTransfer);
            transferTask.dataClassFinished(filesToTransfer);
        }

        return selectedAudio;
    }


    /**
     * Counts across both lists, unlike the section adapter's countSelected, which counts one
     * section only.
     */
    private int countSelected() {

        int count = 0;

        if (hasMusic) {
            for (AudioItem item : musicItems) {
                if (item.isSelected()) {
                    count++;
                }
            }
        }

        if (hasRingtones) {
            for (CustomRingtone item : ringtoneItems) {
                if (item.isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Redraws the activity title from the live selection each time the fragment comes back to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, countSelected() + getString(R.string.music_selected));
    }

    /**
     * Forces a commit in first-load mode, so updateSelection copies each item's partial flag into
     * its selection before handing it on. Always returns true.
     */
    @Override
    public boolean hasSelection() {
        isFirstLoad = true;
        isRefreshing = false;
        onBackPressed();
        return true;
    }

    /**
     * Clearing isRefreshing makes the following onBackPressed take the commit branch instead of
     * only calling onDone.
     */
    @Override
    public void refreshList() {
        isRefreshing = false;
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {

        // Any toggle sets isRefreshing, and then back only hands control to the activity; the cast
        // requires the host to be SenderListMergeClassesActivity.
        if (isRefreshing) {
            if (getActivity() != null) {
                ((SenderListMergeClassesActivity) getActivity()).onDone();
            }
        } else {
            // Must run first: it refills selectedItemBytes and selectedItemCount, which the calls
            // below read.
            List<AudioItem> selectedFiles = updateSelection();

            updateButtons(selectedFiles);
            transferTask.setFilesToTransfer(selectedFiles);
            transferTask.setSelectedBytes(selectedItemBytes);
            boolean announceNext = transferTask.updateSelectedAudio(selectedItemCount, selectedItemBytes);
            backHandler.onProgressUpdate(12, announceNext, selectedItemCount,
                    selectedItemBytes, transferTask.itemsTransferred, transferTask.bytesTransferred);
            // Counts the flags that updateSelection has just written, so on first load this
            // reflects the partial-selection flags.
            backHandler.doNextStepTransaction(countSelected(), getResources().getString(R.string.data_type_music));
        }
        // Always consumes the back press.
        return true;
    }

    /**
     * Adds the sizes of both lists; a null or empty list adds 0. onCreateView uses the sum to
     * decide whether the select-all box starts checked.
     */
    int countTotalItems() {

        int total = 0;

        if (ringtoneItems != null && ringtoneItems.size() > 0) {
            total = total + ringtoneItems.size();
        }

        if (musicItems != null && musicItems.size() > 0) {
            total = total + musicItems.size();
        }

        return total;
    }

    private void updateSelectedCount(int selectedItems) {
        // With 3 selected the label reads the data type name followed by "(3)"; the activity title
        // is updated with the same count.
        selectedCountLabel.setText(getResources().getString(R.string.data_type_music) + "(" + selectedItems + ")");
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, selectedItems + getString(R.string.music_selected));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails with ClassCastException if the registry entry is not a JioAudioManager.
        transferTask = (JioAudioManager) BasePeerTransferActivity.transferManagers.get(12);

        Bundle args = getArguments();
        // Without arguments the seed totals stay 0. getInt with no default also yields 0 for a
        // missing key.
        if (args != null) {
            selectedBytes = args.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
            selectedCount = args.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            contentType = args.getInt("card_action");
            Log.i("AudioSelectionFragment", "onCreate: total bytes to transfer = " + selectedBytes);
        }

        // The cast through raw List is unchecked, so an element that is not an AudioItem fails
        // only when it is read.
        musicItems = (List<AudioItem>) (List) transferTask.getCurrentTransferItems();
        transferTask.getCustomRingtoneMap();
        screenName = getResources().getString(R.string.individual_audio_selection_screen);
    }

    /**
     * Packs the totals and the card action under the same keys that onCreate reads back, so both
     * sides must use identical strings.
     */
    public static AudioSelectionFragment newInstance(long itemsToBeTransferred, int totalItemsToTransfer, int cardAction) {
        Bundle args = new Bundle();
        args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", itemsToBeTransferred);
        args.putInt("card_action", cardAction);
        AudioSelectionFragment fragment = new AudioSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_media_selection, container, false);

        // A section is added only for a non-empty list, and the matching has-flag is set in the
        // same step.
        if (musicItems != null && musicItems.size() > 0) {
            hasMusic = true;
            mediaAdapter.addSection(new AudioSectionAdapter(getActivity().getResources().getString(R.string.song_section_title), musicItems, getActivity(), selectionListener));
        }

        if (ringtoneItems != null && ringtoneItems.size() > 0) {
            hasRingtones = true;
            mediaAdapter.addSection(new AudioSectionAdapter(getActivity().getResources().getString(R.string.ringtone_section_title), ringtoneItems, getActivity(), selectionListener));
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mediaAdapter);
        recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_light_grey));
        recyclerView.setPadding(recyclerPadding / 2, 0, recyclerPadding / 2, 0);
        selectAllBox = (CheckBox) view.findViewById(R.id.checkBox);
        // Provisional only: it is overwritten after the real count is taken below.
        selectAllBox.setChecked(true);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the selection as changed so the next back press only notifies the
                // activity. By the time onClick runs, the box has already toggled, so isChecked
                // gives the new state.
                isRefreshing = true;
                boolean ischeck = selectAllBox.isChecked();
                selectedItems = 0;
                if (ischeck) {
                    selectAllItems();
                    // Only the music count is recorded, even though selectAllItems also selects
                    // the ringtones.
                    selectedItems = musicItems.size();
                    updateSelectedCount(musicItems.size());
                } else {
                    deselectAllItems();
                    updateSelectedCount(0);
                }
            }
        });

        selectedCountLabel = (TextView) view.findViewById(R.id.tv_selected_count);
        selectedCountLabel.setTypeface(TextFormatter.regularTypeface);
        selectedItems = countSelected();
        updateSelectedCount(selectedItems);
        // With 5 items and 2 selected the box starts unchecked; it is checked only when every item
        // in both lists is selected.
        if (selectedItems == countTotalItems()) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }

        Button doneBtn = (Button) view.findViewById(R.id.doneBtn);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the done action, then refreshList commits the selection through
                // onBackPressed.
                scanFiles(getResources().getStringArray(R.array.afss_done_button));
                refreshList();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void updateButtons(List<AudioItem> files) {
        // A selection covering some but not all songs reports the back-button strings. After that,
        // first load reports discard, later passes report keep, and neither is reported while
        // isRefreshing is true.
        if (files != null && files.size() > 0) {
            if (files.size() != musicItems.size()) {
                scanFiles(getResources().getStringArray(R.array.afss_back_button));
            }
        }

        if (isFirstLoad && !isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.afss_discard_button));
        } else if (!isFirstLoad && !isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.afss_keep_button));
        }
    }

    /**
     * Lets each section adapter call back into the fragment after any selection change.
     */
    interface SelectionListener {
        public void onSelectionChanged();
    }

    /**
     * One header row followed by its item rows. When collapsed it reports zero content, so its
     * rows vanish from the list.
     */
    class AudioSectionAdapter extends SimpleSectionAdapter {

        boolean expanded = false;
        SelectionListener listener;
        List<? extends TransferItem> items;
        String title;
        Context context;
        Drawable placeholder;
        /**
         * Header position from the last header bind. Row clicks refresh that position so the
         * header's count and group box redraw.
         */
        int lastPosition;

        public AudioSectionAdapter(String title, List<? extends TransferItem> contentItems, Context context, SelectionListener listener) {
            super(R.layout.media_selection_list_header, R.layout.app_selection_list);
            items = contentItems;
            this.listener = listener;
            this.title = title;
            this.context = context;

            // Only the song section starts expanded; the comparison is by title text, so the title
            // must match the resource exactly.
            if (this.title.equals(getResources().getString(R.string.song_section_title))) {
                expanded = true;
            }
            placeholder = DrawableLoader.getDrawable(this.context, R.xml.ic_audio_placeholder);
        }

        @Override
        public int countContent() {
            return expanded ? items.size() : 0;
        }

        @Override
        public void onBindContent(RecyclerView.ViewHolder holder, final int position, int type) {
            final ItemViewHolder row = (ItemViewHolder) holder;
            String trackName = null;
            String artistName = null;
            String albumName = null;
            String price = null;
            // The row type is chosen by title. A title matching neither resource leaves every text
            // null.
            if (title.equals(context.getResources().getString(R.string.song_section_title))) {
                AudioItem item = (AudioItem) items.get(position);
                trackName = item.getTitle();
                artistName = item.getArtist();
                albumName = item.getAlbum();
                price = item.getArtist();
            } else if (title.equals(context.getResources().getString(R.string.ringtone_section_title))) {
                CustomRingtone item = (CustomRingtone) items.get(position);
                trackName = item.getTitle();
                artistName = item.getArtist();
                albumName = null;
            }

            row.titleView.setText(trackName);
            // Fills the resource pattern with album and price values; for ringtones the album is
            // null.
            row.subtitleView.setText(String.format(getResources().getString(R.string.audio_row_subtitle), albumName, price));

            if (items.get(position).isSelected()) {
                row.checkBox.setChecked(true);
            } else {
                row.checkBox.setChecked(false);
            }

            // Glide loads the icon with a centre crop and a circular transform, showing the
            // placeholder while loading and on failure.
            com.bumptech.glide.DrawableTypeRequest<?> request = com.bumptech.glide.Glide.with(context).load(artistName);
            request.centerCrop();
            request.bitmapTransform(new CropCircleTransformation(context));
            request.placeholder(placeholder);
            request.error(placeholder);
            request.into(row.iconView);

            row.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checkbox has already toggled by the time onClick runs. Totals move only
                    // when the item's flag really changes, and the selectedCount > 0 guard keeps
                    // the count from going negative.
                    if (row.checkBox.isChecked()) {

                        if (!items.get(position).isSelected()) {
                            selectedBytes = selectedBytes + Long.parseLong(items.get(position).getSize());
                            selectedCount++;
                        }
                        items.get(position).setSelected(true);
                        listener.onSelectionChanged();
                    } else {
                        if (items.get(position).isSelected() && selectedCount > 0) {
                            selectedBytes = selectedBytes - Long.parseLong(items.get(position).getSize());
                            selectedCount--;
                        }
                        items.get(position).setSelected(false);
                        listener.onSelectionChanged();
                    }
                    mediaAdapter.notifyItemChanged(lastPosition);
                }
            });
        }

        @Override
        public void onBindPosition(RecyclerView.ViewHolder holder, int position) {
            final SectionViewHolder header = (SectionViewHolder) holder;
            lastPosition = position;
            header.titleView.setText(title);
            // Uses the adapter's own countSelected, so the header shows this section's count, not
            // the fragment-wide one.
            header.countView.setText(countSelected() + " " + getResources().getString(R.string.selected));
            updateGroupCheckbox(header.sectionButtonView);
            header.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expanded = !expanded;
                    header.arrowView.setImageResource(expanded ? R.drawable.ic_chevron_up :
                            R.drawable.ic_chevron_down);
                    mediaAdapter.notifyDataSetChanged();
                }
            });

            header.sectionButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tag = (String) header.sectionButtonView.getTag();
                    // State "2" (all selected) clears the section and moves to "0"; state "1" or
                    // "0" selects everything and moves to "2". The header is then redrawn and the
                    // listener notified.
                    if (tag.equals("2")) {
                        deselectAll(position);
                        header.sectionButtonView.setTag("0");
                    } else if (tag.equals("1")) {
                        selectAll(position);
                        header.sectionButtonView.setTag("2");
                    } else {
                        selectAll(position);
                        header.sectionButtonView.setTag("2");
                    }
                    mediaAdapter.notifyItemChanged(position);
                    listener.onSelectionChanged();
                }
            });
        }

        // The tag holds the section state: "0" none, "1" some, "2" all selected
        public void updateGroupCheckbox(View v) {
            ImageView view = (ImageView) v;
            int count = countSelected();
            // An empty section has count 0 equal to size 0, so it shows as fully selected. With 4
            // items and 2 selected the tag becomes "1".
            if (count == items.size()) {
                view.setImageResource(R.drawable.ic_checkbox);
                view.setTag("2");
            } else if (count < items.size() && count > 0) {
                view.setImageResource(R.drawable.ic_intermidiate);
                view.setTag("1");
            } else {
                view.setImageResource(R.drawable.ic_box);
                view.setTag("0");
            }
        }

        public int countSelected() {

            int count = 0;

            for (TransferItem item : items) {
                if (item.isSelected()) {
                    count++;
                }
            }
            return count;
        }

        public void selectAll(int position) {
            // Item rows follow their header, so position + i for i from 1 to n addresses them.
            // With the header at 0 and 3 items, rows 1, 2 and 3 are refreshed.
            int i = 1;
            for (TransferItem item : items) {
                if (!item.isSelected()) {
                    selectedBytes = selectedBytes + Long.parseLong(item.getSize());
                    selectedCount++;
                }
                item.setSelected(true);
                mediaAdapter.notifyItemChanged(position + i);
                i++;
            }
        }

        public void deselectAll(int position) {
            int i = 1;
            for (TransferItem item : items) {
                // As in the row click, nothing is subtracted once selectedCount reaches 0.
                if (item.isSelected() && selectedCount > 0) {
                    selectedBytes = selectedBytes - Long.parseLong(item.getSize());
                    selectedCount--;
                }
                item.setSelected(false);
                mediaAdapter.notifyItemChanged(position + i);
                i++;
            }
        }

        @Override
        public RecyclerView.ViewHolder createLoadingHolder(View v) {
            return new SectionViewHolder(v);
        }

        @Override
        public RecyclerView.ViewHolder createContentHolder(View v) {
            return new ItemViewHolder(v);
        }
    }
}
