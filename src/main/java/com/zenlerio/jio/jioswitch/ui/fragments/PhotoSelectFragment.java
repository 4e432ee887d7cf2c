/*
 * Shows a four-column grid of the photo transfer manager's photos. Tapping a photo toggles its
 * flag, and a long press opens a full-screen preview that closes when the finger lifts. The
 * fragment keeps running totals in checkedCount and selectedItemBytes: onCreateView recounts them,
 * each tap adjusts them, and the title reads them. Done and back both run onBackPressed, which
 * rebuilds the flagged set from scratch, hands it and its totals to the manager and the back
 * handler, then pops the back stack. onAttach supplies the context and controller, onCreate
 * supplies the manager, and onCreateView needs the manager.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.model.TrackItem;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.utils.StatusListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PhotoSelectFragment extends BaseFragment {
    /**
     * Replaced on every long press; the touch listener dismisses whichever dialog is current.
     */
    Dialog fullViewDialog;
    PhotoAdapter adapter;
    Context context;
    PhotoTransferManager transferManager;
    /**
     * True from showFullView until the lift that closes the preview, so a lift with no preview
     * open does nothing.
     */
    private boolean fullViewShown;
    /**
     * Sorted in place in onCreateView and handed to the adapter, so flags changed by taps are what
     * getSelectedPhotos later reads.
     */
    List<TrackItem> photos;

    /**
     * Recounts from scratch: checkedCount becomes the number of flagged photos and selectedItemBytes the
     * sum of their getMimeType() values parsed as longs. A value that doesn't parse throws
     * NumberFormatException.
     */
    private void countSelected() {
        this.checkedCount = 0;
        this.selectedItemBytes = 0;
        Iterator<TrackItem> it = this.photos.iterator();
        while (it.hasNext()) {
            TrackItem photo = it.next();
            if (photo.isFlagged()) {
                this.checkedCount++;
                // Flagged photos with values "2000" and "500" give checkedCount 2 and
                // selectedItemBytes 2500.
                this.selectedItemBytes += Long.parseLong(photo.getMimeType());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the manager stored under key 13; the same key is used in the progress report and
        // in onOptionsItemSelected. The cast throws if that entry is another type.
        this.transferManager = (PhotoTransferManager) BasePeerTransferActivity.transferManagers.get(13);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getStringArrayList("com.zenlerio.jio.jioswitch.individual.photo.list");
            bundle.getBoolean("isShowIndividualScreen");
            // card_action is the int that newInstance stores.
            this.contentType = bundle.getInt("card_action");
        }
    }

    @Override
    public boolean onBackPressed() {
        // This must come first: it resets and refills selectedItemBytes and selectedItemCount,
        // which the next three calls pass on.
        List<TrackItem> selectedPhotos = getSelectedPhotos();
        this.transferManager.setPhotosToSend(selectedPhotos);
        this.transferManager.setSelectedBytes(this.selectedItemBytes);
        this.transferManager.updateSelectedPhotoData(this.selectedItemCount, this.selectedItemBytes);
        // Reports key 13 with the fresh selection totals and the manager's transferred item and
        // byte counts.
        this.backHandler.onProgressUpdate(13, true, this.selectedItemCount, this.selectedItemBytes, this.transferManager.itemsTransferred, this.transferManager.bytesTransferred);
        // Returning true marks the back event as handled after leaving this screen.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    private void updateTitle() {
        int size;
        // In send mode the title follows per-tap changes; with 3 of 10 photos flagged it shows 3,
        // and outside send mode it shows 10.
        if (isSendMode()) {
            size = this.checkedCount;
        } else {
            size = this.photos.size();
        }
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, size + " " + getString(R.string.data_type_photos));
    }

    /**
     * Rebuilds the selection in list order. selectedItemCount ends as the flagged count and
     * selectedItemBytes as the summed getMimeType() values. An empty list yields zero for both.
     */
    List<TrackItem> getSelectedPhotos() {
        this.selectedItemBytes = 0;
        this.selectedItemCount = 0;
        List<TrackItem> selectedPhotos = new ArrayList<>();
        Iterator<TrackItem> it = this.photos.iterator();
        while (it.hasNext()) {
            TrackItem photoInfo = it.next();
            if (photoInfo.isFlagged()) {
                selectedPhotos.add(photoInfo);
                // Summing again here, rather than using the per-tap running total, makes the
                // handed-on value depend only on the current flags.
                this.selectedItemBytes += Long.parseLong(photoInfo.getMimeType());
                this.selectedItemCount++;
            }
        }
        return selectedPhotos;
    }

    @Override
    public void refreshList() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_add) {
            return super.onOptionsItemSelected(item);
        }
        // The add action asks the controller for the individual screen and selects data class 13,
        // the same key used for the manager.
        this.selectionController.setNeedsIndividualScreen(true);
        this.selectionController.onDataClassSelected(13);
        return true;
    }

    @Override
    public boolean hasSelection() {
        // Reports a selection even when no photo is flagged.
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // While no activity is attached, context and selectionController stay unset.
        if (activity == null) {
            return;
        }
        this.context = context;
        this.selectionController = (StatusListener) activity;
    }

    public static PhotoSelectFragment newInstance(boolean isFromConnectActivity, int isAppOnlySelected) {
        Bundle args = new Bundle();
        // onCreate reads this back as contentType.
        args.putInt("card_action", isAppOnlySelected);
        args.putBoolean("isShowIndividualScreen", isFromConnectActivity);
        PhotoSelectFragment fragment = new PhotoSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Needs the manager from onCreate, so this must run after it.
        this.photos = this.transferManager.getSelectedPhotos();
        countSelected();
        // Sorts by TrackItem's natural order; the positions captured by the click listeners refer
        // to this sorted list.
        Collections.sort(this.photos);
        this.gridLayoutManager = new GridLayoutManager(getContext(), 4);
        this.gridLayoutManager.setSpanSizeLookup(new SingleSpanLookup());
        View view = inflater.inflate(R.layout.view_all_selection, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        this.recyclerView.setPadding(this.recyclerPadding, 0, this.recyclerPadding, 0);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        // Built after onAttach, so the context that the adapter's placeholder initializer reads is
        // already set.
        this.adapter = new PhotoAdapter(this.photos, this.selectionListener);
        this.recyclerView.setAdapter(this.adapter);
        updateTitle();
        Button doneButton = (Button) view.findViewById(R.id.doneBtn);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(new DoneClickListener());
        // Selection is switched on only when the manager reports it is available.
        if (this.transferManager.isAvailable()) {
            setSelectionEnabled(true);
        }
        return view;
    }

    /**
     * Created with the fragment and passed to the adapter, which calls it after every tap.
     */
    final SelectionListener selectionListener = new TitleUpdater();

    // Every grid cell takes a single span.
    class SingleSpanLookup extends GridLayoutManager.SpanSizeLookup {
        SingleSpanLookup() {
        }

        @Override
        public int getSpanSize(int itemPosition) {
            return 1;
        }
    }

    class DoneClickListener implements View.OnClickListener {
        DoneClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Done behaves exactly like the back key.
            PhotoSelectFragment.this.onBackPressed();
        }
    }

    class TitleUpdater implements SelectionListener {
        TitleUpdater() {
        }

        @Override
        public void onUpdate() {
            PhotoSelectFragment.this.isRefreshing = true;
            // Runs after every tap's counter change, so the title always shows the current
            // checkedCount.
            PhotoSelectFragment.this.updateTitle();
        }
    }

    public class PhotoAdapter extends RecyclerView.Adapter<PhotoSelectFragment.PhotoAdapter.PhotoViewHolder> {
        /**
         * Both sizes are set in each view holder's constructor, so they stay zero until the first
         * holder is created.
         */
        int fullSize;
        int thumbSize;
        /**
         * Uses the fragment's context at the moment the adapter is constructed.
         */
        Drawable placeholder = DrawableLoader.getDrawable(context, R.xml.ic_image_placeholder);
        List<TrackItem> photoList;
        SelectionListener selectionListener;

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView image;
            private ImageView tickButton;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                this.image = (ImageView) itemView.findViewById(R.id.imgItem);
                this.tickButton = (ImageView) itemView.findViewById(R.id.roundtic_imgbtn);
                this.image.setScaleType(ImageView.ScaleType.CENTER);
                DisplayMetrics dm = new DisplayMetrics();
                PhotoSelectFragment.this.loadDisplayMetrics(dm);
                int width = dm.widthPixels;
                // At 480 dpi, dpToPx gives 480 / 160 × 100 = 300 px.
                PhotoAdapter.this.thumbSize = (int) PhotoAdapter.this.dpToPx(100.0f, context);
                // The screen width in pixels, used for both sides of the full-size preview.
                PhotoAdapter.this.fullSize = width;
            }
        }

        public PhotoAdapter(List<TrackItem> photoList, SelectionListener selectionListener) {
            new DisplayMetrics();
            this.photoList = photoList;
            this.selectionListener = selectionListener;
        }

        class PhotoClickListener implements View.OnClickListener {
            TrackItem item;
            int position;

            public PhotoClickListener(TrackItem item, int position) {
                this.item = item;
                this.position = position;
            }

            @Override
            public void onClick(View paramAnonymousView) {
                // Flips the flag and then moves the totals in the same direction; for a value of
                // "1200", flagging adds 1 and 1200, and unflagging takes them back off.
                this.item.setFlagged(!this.item.isFlagged());
                if (!this.item.isFlagged()) {
                    PhotoSelectFragment.this.checkedCount = PhotoSelectFragment.this.checkedCount - 1;
                    PhotoSelectFragment.this.selectedItemBytes = PhotoSelectFragment.this.selectedItemBytes - Long.parseLong(this.item.getMimeType());
                } else {
                    PhotoSelectFragment.this.checkedCount = PhotoSelectFragment.this.checkedCount + 1;
                    PhotoSelectFragment.this.selectedItemBytes = PhotoSelectFragment.this.selectedItemBytes + Long.parseLong(this.item.getMimeType());
                }
                // Redraws only this cell, so its tick appears or disappears.
                PhotoSelectFragment.this.adapter.notifyItemChanged(this.position);
                PhotoAdapter.this.selectionListener.onUpdate();
            }
        }

        class PhotoLongClickListener implements View.OnLongClickListener {
            TrackItem item;

            public PhotoLongClickListener(TrackItem item) {
                this.item = item;
            }

            @Override
            public boolean onLongClick(View paramAnonymousView) {
                PhotoAdapter.this.showFullView(PhotoSelectFragment.this.getActivity(), this.item);
                // Returning true consumes the long press, so releasing doesn't also fire the click
                // and toggle the flag.
                return true;
            }
        }

        // Closes the full-size preview when the finger is lifted after a long press.
        class PhotoTouchListener implements View.OnTouchListener {
            public PhotoTouchListener() {
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 1 is MotionEvent.ACTION_UP.
                if (event.getAction() == 1 && PhotoSelectFragment.this.fullViewShown) {
                    PhotoSelectFragment.this.fullViewShown = false;
                    PhotoSelectFragment.this.fullViewDialog.dismiss();
                }
                // Returning false lets the click and long-click handling run as usual.
                return false;
            }
        }

        protected void showFullView(Context context, TrackItem track) {
            PhotoSelectFragment.this.fullViewShown = true;
            PhotoSelectFragment.this.fullViewDialog = new Dialog(PhotoSelectFragment.this.getActivity());
            // Flag 2 is FLAG_DIM_BEHIND, so the grid isn't dimmed behind the preview.
            PhotoSelectFragment.this.fullViewDialog.getWindow().clearFlags(2);
            // Feature 1, no title, is requested before setContentView as the platform requires.
            PhotoSelectFragment.this.fullViewDialog.requestWindowFeature(1);
            PhotoSelectFragment.this.fullViewDialog.setContentView(R.layout.photos_full_view);
            PhotoSelectFragment.this.fullViewDialog.setTitle("");
            // -1 is MATCH_PARENT, so the dialog fills the screen both ways.
            PhotoSelectFragment.this.fullViewDialog.getWindow().setLayout(-1, -1);
            ((TextView) PhotoSelectFragment.this.fullViewDialog.findViewById(R.id.fileName)).setText(track.getFileName());
            ImageView iv = (ImageView) PhotoSelectFragment.this.fullViewDialog.findViewById(R.id.simpleImageView);
            com.bumptech.glide.BitmapTypeRequest<?> request = com.bumptech.glide.Glide.with(context).load(track.getPath()).asBitmap();
            // Loads the photo's file as a bitmap sized fullSize by fullSize, the screen width.
            request.override(this.fullSize, this.fullSize);
            request.into(iv);
            PhotoSelectFragment.this.fullViewDialog.show();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all_photo_grid, parent, false));
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            TrackItem track = this.photoList.get(position);
            String thumbnailPath = this.photoList.get(position).getPath();
            // Each thumbnail is loaded from the item's path with the fragment's context.
            com.bumptech.glide.BitmapTypeRequest<?> request = com.bumptech.glide.Glide.with(PhotoSelectFragment.this.context).load(thumbnailPath).asBitmap();
            // Square thumbSize bitmaps, with the placeholder shown while loading and no fade-in.
            request.override(this.thumbSize, this.thumbSize);
            request.placeholder(this.placeholder);
            request.dontAnimate();
            request.into(holder.image);
            // The tick appears only in send mode and only on flagged photos.
            if (PhotoSelectFragment.this.isSendMode()) {
                if (track.isFlagged()) {
                    holder.tickButton.setVisibility(View.VISIBLE);
                } else {
                    holder.tickButton.setVisibility(View.GONE);
                }
            } else {
                holder.tickButton.setVisibility(View.GONE);
            }
            // New listeners on every bind, so each one captures the item and position of the
            // current binding.
            holder.image.setOnLongClickListener(new PhotoLongClickListener(this.photoList.get(position)));
            holder.image.setOnTouchListener(new PhotoTouchListener());
            holder.image.setOnClickListener(new PhotoClickListener(track, position));
        }

        @Override
        public int getItemCount() {
            return this.photoList.size();
        }

        /**
         * Scales dp by densityDpi / 160, the baseline density.
         */
        public float dpToPx(float dp, Context context) {
            return (((float) context.getResources().getDisplayMetrics().densityDpi) / 160.0f) * dp;
        }
    }

    protected void loadDisplayMetrics(DisplayMetrics dm) {
        // Needs the fragment attached to an activity; it fills dm with the default display's
        // metrics.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    }
}
