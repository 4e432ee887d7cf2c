/*
 * Lists the audio items held by the audio transfer manager in slot 12 of
 * BasePeerTransferActivity.transferManagers as sections of a RecyclerView, and lets the user flag
 * items to send. Row checkboxes and the section header toggle change each item's flag, and the
 * fragment keeps a running count and byte total of flagged items in fields inherited from
 * BaseFragment. Back or the Done button recounts the flagged items, writes the list and totals to
 * the manager, reports progress for data class 12 and pops the back stack. onCreate must fetch the
 * manager before onCreateView loads audioItems from it and builds the sections.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.JioAudioManager;
import com.zenlerio.jio.jiocore.model.CustomRingtone;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.TransferItem;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.elements.section.SimpleSectionAdapter;
import com.zenlerio.jio.jioswitch.utils.CropCircleTransformation;
import com.zenlerio.jio.jioswitch.utils.StatusListener;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Row checkboxes keep checkedCount as the count of flagged audio items and selectedItemBytes as the
 * running sum of their getSize() values parsed as long.
 */
public class MediaSelectionFragment2 extends BaseFragment {

  /**
   * Fetched in onCreate; every later call in this class reads and writes selection through it.
   */
  private JioAudioManager dataClass;
  private int totalTransferCount;
  /**
   * Read from the arguments in onCreate (0 when the key is absent) and then adjusted by selectAll
   * and deselectAll.
   */
  private long totalBytesToTransfer;
  private CheckBox selectAllCheckBox;
  private TextView selectedCountText;

  private List<AudioItem> audioItems;
  private List<CustomRingtone> ringtoneItems;
  private SectionAdapter songSectionAdapter;

  /**
   * Handed to every SectionAdapter; it marks the fragment as refreshing and rewrites the title
   * after each selection change.
   */
  SelectionListener updateListener = new SelectionListener() {

    @Override
    public void onUpdate() {
      MediaSelectionFragment2.this.isRefreshing = true;
      updateSelectionLabel();
    }

  };

  // Recounts the flagged items and their total size.
  private void recalcSelection() {
    checkedCount = 0;
    selectedItemBytes = 0;
    List<AudioItem> source = audioItems;

    // A null list leaves both totals at zero.
    if (source != null) {
      for (TransferItem e : source) {
        if (e.isFlagged()) {
          checkedCount++;
          // getSize() must hold a decimal integer string here, or Long.parseLong throws
          // NumberFormatException.
          selectedItemBytes += Long.parseLong(e.getSize());
        }
      }
    }
  }

  private void updateSelectionLabel() {
    // In send mode the title counts flagged items, otherwise all items; for example 3 flagged out
    // of 10 gives "3" in send mode and "10" otherwise.
    int count = isSendMode() ? checkedCount : audioItems.size();
    ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1,
        count + " " + getString(R.string.data_type_music));
  }

  @Override
  public void onResume() {
    super.onResume();
    updateSelectionLabel();
  }

  @Override
  public boolean onBackPressed() {
    // This recomputes selectedItemCount and selectedItemBytes first, so the calls below get fresh
    // totals and not the running values from checkbox clicks.
    List<AudioItem> filesToSend = collectSelectedItems();

    // The order here is fixed: list first, then byte total, then the count update and the progress
    // callback, and only then the pop, so the previous screen sees the updated manager.
    dataClass.setFilesToTransfer(filesToSend);

    dataClass.setSelectedBytes(selectedItemBytes);
    dataClass.updateSelectedAudio(selectedItemCount, selectedItemBytes);
    backHandler.onProgressUpdate(12, true, selectedItemCount,
        selectedItemBytes, dataClass.itemsTransferred, dataClass.bytesTransferred);
    getActivity().getSupportFragmentManager().popBackStack();
    // Returning true tells the caller the back press was fully handled here.
    return true;
  }

  List<AudioItem> collectSelectedItems() {
    // Both totals are rebuilt from scratch. For example, two flagged items with values "1000" and
    // "2500" give selectedItemCount 2 and selectedItemBytes 3500.
    selectedItemBytes = 0;
    selectedItemCount = 0;
    List<AudioItem> filesToSend = new ArrayList<>();
    // Unlike recalcSelection, this loop needs audioItems to be non-null, which onCreateView
    // guarantees once it has run.
    for (AudioItem e : audioItems) {
      if (e.isFlagged()) {
        filesToSend.add(e);
        selectedItemBytes += Long.parseLong(e.getSize());
        selectedItemCount++;
      }
    }
    return filesToSend;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The add action asks the controller to open the individual selection screen for data class
    // 12.
    if (id == R.id.action_add) {
      selectionController.setNeedsIndividualScreen(true);
      selectionController.onDataClassSelected(12);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The slot must hold a JioAudioManager or this cast throws ClassCastException.
    dataClass = (JioAudioManager) BasePeerTransferActivity.transferManagers.get(12);
    Bundle bundle = getArguments();
    if (bundle != null) {
      totalBytesToTransfer =
          bundle.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
      totalTransferCount = bundle.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
      // This flag controls whether the top action bar and the section header views are shown.
      isSelectAllChecked = (boolean) bundle.getBoolean("isShowIndividualScreen");
      contentType = (int) bundle.getInt("card_action");
      Log.i("AudioSelectionFragment", "onCreate: total bytes to transfer = " + totalBytesToTransfer);
    }

    dataClass.getCustomRingtoneMap();

    screenName = getResources().getString(R.string.individual_audio_selection_screen);
  }

  /**
   * The int parameter totalBytesToTransfer is stored under the key onCreate reads into
   * totalTransferCount, and totalCount is not stored, so onCreate's byte total falls back to 0.
   */
  public static MediaSelectionFragment2 newInstance(long totalCount, int totalBytesToTransfer, boolean selectedAll, int cardAction) {
    Bundle args = new Bundle();
    args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalBytesToTransfer);
    args.putBoolean("isShowIndividualScreen", selectedAll);
    args.putInt("card_action", cardAction);
    MediaSelectionFragment2 fragment = new MediaSelectionFragment2();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    // The items are loaded and the totals recounted before the sections are built, so the title
    // and the checkbox counters start from the same state.
    audioItems = dataClass.getSelectedAudio();
    recalcSelection();

    View view = inflater.inflate(R.layout.fragment_media_selection, container, false);

    View rootActionBar = view.findViewById(R.id.root_actionbar_top);
    rootActionBar.setVisibility(isSelectAllChecked ? View.VISIBLE : View.GONE);

    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(linearLayoutManager);
    // mediaAdapter outlives the view, so it is cleared first; without this each new view would
    // stack another song section.
    mediaAdapter.removeAllSections();
    songSectionAdapter = new SectionAdapter(getActivity().getResources().getString(
        R.string.song_section_title), audioItems, getActivity(), updateListener);
    mediaAdapter.addSection(songSectionAdapter);
    // The ringtone section is added only when there is at least one ringtone item.
    if (ringtoneItems != null && ringtoneItems.size() > 0) {
      mediaAdapter.addSection(new SectionAdapter(getActivity().getResources().getString(
          R.string.ringtone_section_title), ringtoneItems, getActivity(), updateListener));
    }
    recyclerView.setAdapter(mediaAdapter);
    recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_light_grey));
    recyclerView.setPadding(recyclerPadding / 2, 0, recyclerPadding / 2, 0);

    selectAllCheckBox = ((CheckBox) view.findViewById(R.id.checkBox));
    // The select-all checkbox stays hidden; the section header's toggle icon does that job
    // instead.
    selectAllCheckBox.setVisibility(View.GONE);
    selectedCountText = ((TextView) view.findViewById(R.id.tv_selected_count));
    selectedCountText.setTypeface(TextFormatter.regularTypeface);

    updateSelectionLabel();

    Button button = (Button) view.findViewById(R.id.doneBtn);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Done runs the same commit-and-pop path as the back key.
        onBackPressed();
      }
    });

    // Selection is switched on only when the manager reports that it is available.
    if (dataClass.isAvailable()) {
      setSelectionEnabled(true);
    }
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    final FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    // The host activity must implement StatusListener or this cast throws ClassCastException.
    selectionController = (StatusListener) activity;
  }

  @Override
  public boolean hasSelection() {
    return true;
  }

  @Override
  public void refreshList() {
  }

  /**
   * One header plus one row per item; rows appear only while expanded is true, and only a section
   * titled with the song title starts expanded.
   */
  class SectionAdapter extends SimpleSectionAdapter {

    String sectionTitle;
    List<? extends TransferItem> items;
    SelectionListener selectionListener;
    Context context;
    boolean expanded = false;
    /**
     * Position of this section's header as last bound; row checkbox clicks rebind it.
     */
    int lastPosition;
    Drawable placeholder;

    public SectionAdapter(String sectionTitle, List<? extends TransferItem> items, Context context,
        SelectionListener selectionListener) {
      super(R.layout.media_selection_list_header, R.layout.app_selection_list);
      this.items = items;
      this.selectionListener = selectionListener;
      this.sectionTitle = sectionTitle;
      this.context = context;
      if (this.sectionTitle.equals(MediaSelectionFragment2.this.getResources().getString(R.string.song_section_title))) {
        expanded = true;
      }
      placeholder = DrawableLoader.load(context, R.xml.ic_audio_placeholder);
    }

    @Override
    public int countContent() {
      // A collapsed section reports no rows, so only its header is shown.
      return expanded ? items.size() : 0;
    }

    @Override
    public void onBindContent(RecyclerView.ViewHolder holder_, final int position, int dataPos) {
      final ItemViewHolder holder = (ItemViewHolder) holder_;
      // Rows show a checkbox only in send mode.
      holder.checkBox.setVisibility(isSendMode() ? View.VISIBLE : View.GONE);
      String title = null;
      String iconUrl = null;
      String artist = null;
      String price = null;
      // The section kind is found by comparing its title; for ringtone rows artist and price stay
      // null.
      if (sectionTitle.equals(context.getResources().getString(R.string.song_section_title))) {
        AudioItem offerItem = (AudioItem) items.get(position);
        title = offerItem.getTitle();
        iconUrl = offerItem.getThumbnailPath();
        artist = offerItem.getArtist();
        price = offerItem.getAlbum();
      } else if (sectionTitle.equals(context.getResources().getString(
          R.string.ringtone_section_title))) {
        CustomRingtone ringTone = (CustomRingtone) items.get(position);
        title = ringTone.getTitle();
        iconUrl = ringTone.getIconUrl();
      }
      holder.titleView.setText(title);
      holder.subtitleView.setText(String.format(MediaSelectionFragment2.this.getResources().getString(R.string.audio_row_subtitle), artist, price));
      // Rows are recycled, so the checked state is set on every bind, both ways, to match the
      // item's flag.
      if (items.get(position).isFlagged()) {
        holder.checkBox.setChecked(true);
      } else {
        holder.checkBox.setChecked(false);
      }
      // Glide loads the icon centre-cropped and cut to a circle, showing the placeholder while
      // loading and on error.
      com.bumptech.glide.DrawableTypeRequest<?> requestBuilder = com.bumptech.glide.Glide.with(context).load(iconUrl);
      requestBuilder.centerCrop();
      requestBuilder.bitmapTransform(new CropCircleTransformation(context));
      requestBuilder.placeholder(placeholder);
      requestBuilder.error(placeholder);
      requestBuilder.into(holder.iconView);

      holder.checkBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean checked = holder.checkBox.isChecked();

          // This cast assumes the section holds AudioItem objects.
          AudioItem offerItem = (AudioItem) items.get(position);
          if (checked) {
            offerItem.setFlagged(true);
          } else {
            offerItem.setFlagged(false);
          }
          // The running totals move by one item; for example 2 items and 3500 bytes, plus a newly
          // checked item of size "1200", give 3 and 4700.
          if (!offerItem.isFlagged()) {
            checkedCount--;
            selectedItemBytes -= Long.parseLong(offerItem.getSize());
          } else {
            checkedCount++;
            selectedItemBytes += Long.parseLong(offerItem.getSize());
          }
          selectionListener.onUpdate();
          // Rebinds this section's header so its count and icon are refreshed.
          getOuter().mediaAdapter.notifyItemChanged(lastPosition);
        }
      });
    }

    @Override
    public RecyclerView.ViewHolder createLoadingHolder(View itemView) {
      return new SectionViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(View itemView) {
      return new ItemViewHolder(itemView);
    }

    // Tag "2" means all items are selected, "1" some, "0" none.
    public void updateCheckIcon(View v) {
      ImageView checkIcon = ((ImageView) v);
      // An empty section gives 0 == 0 and so shows the fully checked icon with tag "2".
      int c = countSelectedItems();
      if (c == items.size()) {
        checkIcon.setImageResource(R.drawable.ic_checkbox);
        checkIcon.setTag("2");
      } else if (c < items.size() && c > 0) {
        checkIcon.setImageResource(R.drawable.ic_intermidiate);
        checkIcon.setTag("1");
      } else {
        checkIcon.setImageResource(R.drawable.ic_box);
        checkIcon.setTag("0");
      }
    }

    /**
     * This counts the selected state, not the flag that row checkboxes change.
     */
    public int countSelectedItems() {
      int count = 0;
      for (TransferItem item : items) {
        if (item.isSelected()) {
          count++;
        }
      }
      return count;
    }

    @Override
    public void onBindPosition(RecyclerView.ViewHolder holder_, final int position) {
      final SectionViewHolder holder = (SectionViewHolder) holder_;
      lastPosition = position;
      holder.titleView.setText(sectionTitle);
      holder.countView.setText(countSelectedItems() + " " + MediaSelectionFragment2.this.getResources().getString(R.string.selected));
      updateCheckIcon(holder.sectionButtonView);
      // Header views are shown only when the arguments enabled the individual screen.
      holder.titleView.setVisibility(isSelectAllChecked ? View.VISIBLE : View.GONE);
      holder.countView.setVisibility(isSelectAllChecked ? View.VISIBLE : View.GONE);
      holder.arrowView.setVisibility(isSelectAllChecked ? View.VISIBLE : View.GONE);
      holder.sectionButtonView.setVisibility(isSelectAllChecked ? View.VISIBLE : View.GONE);

      holder.arrowView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Expanding changes this section's row count, so the whole adapter is refreshed.
          expanded = !expanded;
          holder.arrowView.setImageResource(expanded ? R.drawable.ic_chevron_up
              : R.drawable.ic_chevron_down);
          mediaAdapter.notifyDataSetChanged();
        }
      });
      holder.sectionButtonView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The tag was set by updateCheckIcon during this bind; "2" clears everything, while "1"
          // and "0" both select everything.
          String tag = (String) holder.sectionButtonView.getTag();
          if (tag.equals("2")) {
            deselectAll(position);
            holder.sectionButtonView.setTag("0");
          } else if (tag.equals("1")) {
            selectAll(position);
            holder.sectionButtonView.setTag("2");
          } else {
            selectAll(position);
            holder.sectionButtonView.setTag("2");
          }
          mediaAdapter.notifyItemChanged(position);
          // The running totals are rebuilt from the flags that selectAll or deselectAll just
          // changed.
          recalcSelection();
          selectionListener.onUpdate();
        }
      });
    }

    /**
     * Totals grow only for items not already selected, so repeated calls do not count twice; rows
     * are notified at position+1 through position+n, for example positions 1 to 3 for a header at
     * 0 with 3 items.
     */
    public void selectAll(int position) {
      int i = 0;
      for (TransferItem item : items) {

        if (!item.isSelected()) {
          totalBytesToTransfer += Long.parseLong(item.getSize());
          totalTransferCount++;
        }

        item.setSelected(true);
        if (item instanceof AudioItem) {
          ((AudioItem) item).setFlagged(true);
        }

        mediaAdapter.notifyItemChanged(position + ++i);
      }
    }

    public void deselectAll(int position) {
      int i = 0;
      for (TransferItem item : items) {
        // The count check keeps totalTransferCount from going below zero; once it reaches zero, no
        // more bytes are subtracted.
        if (item.isSelected() && totalTransferCount > 0) {
          totalBytesToTransfer -= Long.parseLong(item.getSize());
          totalTransferCount--;
        }
        item.setSelected(false);
        if (item instanceof AudioItem) {
          ((AudioItem) item).setFlagged(false);
        }
        mediaAdapter.notifyItemChanged(position + ++i);
      }
    }

    /**
     * Lets the inner listeners reach the fragment's mediaAdapter.
     */
    final MediaSelectionFragment2 getOuter() {
      return MediaSelectionFragment2.this;
    }
  }

}
