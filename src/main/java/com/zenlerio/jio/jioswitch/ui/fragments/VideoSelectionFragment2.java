/*
 * Shows the videos returned by the video transfer session in a four-column grid. A tap toggles a
 * video's selection, a long press opens a full-screen preview, and Done or back writes the
 * selection to the session. onCreate fetches the session, then onCreateView loads its items,
 * rebuilds the running totals and builds the adapter. Each tap adjusts those totals in steps and
 * calls selectionListener, which refreshes the title and reports the counts to the session. The
 * preview's dialog, video view, labels and seek bar are fragment fields shared by
 * showVideoPreview, ProgressRunnable and the touch listener, so only the latest preview is
 * tracked.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.model.MediaItem;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.utils.StatusListener;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class VideoSelectionFragment2 extends BaseFragment
{
    /**
     * Fetched in onCreate from BasePeerTransferActivity.transferManagers under key 14. It supplies
     * the item list and receives the selection when the screen closes.
     */
    private VideoManager transferSession;
    private VideoAdapter adapter;
    /**
     * The adapter holds this same list object. So setSelected calls made by the click listener are
     * seen by recountSelection and getSelectedItems without any copying.
     */
    private List<MediaItem> items;
    Context context;
    /**
     * Set when a preview opens and cleared by ItemTouchListener on the next finger lift. So a
     * preview opened by a long press closes when that finger is lifted.
     */
    private boolean isPreviewing;
    Dialog previewDialog;
    VideoView videoView;
    TextView currentTimeView,totalTimeView;
    SeekBar seekBar;
    /**
     * Created with the looper of the thread that constructs the fragment. It runs
     * ProgressRunnable, and removeCallbacksAndMessages(null) in the dismiss and cancel listeners
     * stops that loop.
     */
    Handler handler = new Handler();

    /**
     * ItemClickListener calls this after every toggle, so the title and the session's counts
     * follow each tap.
     */
    SelectionListener selectionListener = new SelectionListener()
    {
        @Override
        public void onUpdate()
        {
            VideoSelectionFragment2.this.isRefreshing = true;
            VideoSelectionFragment2.this.updateTitle();
            VideoSelectionFragment2.this.reportSelection();
        }
    };


    /**
     * Both values are read back in onCreate: "isShowIndividualScreen" into isSelectAllChecked and
     * "card_action" into contentType.
     */
    public static VideoSelectionFragment2 newInstance(boolean showIndividualScreen, int card_action) {
        Bundle args = new Bundle();
        args.putBoolean("isShowIndividualScreen", showIndividualScreen);
        args.putInt("card_action", card_action);
        VideoSelectionFragment2 fragment = new VideoSelectionFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the running totals from scratch: checkedCount becomes the number of selected items and
     * selectedItemBytes the sum of their sizes. The click listener later adjusts both in steps, so
     * they must start from this count.
     */
    private void recountSelection()
    {
        checkedCount = 0;
        selectedItemBytes = 0;

        for(MediaItem item: items)
        {
            if(item.isSelected())
            {
                checkedCount++;
                // A null or non-numeric size string throws NumberFormatException here, which
                // aborts onCreateView.
                selectedItemBytes += Long.parseLong(item.getSize());
            }
        }

    }

    /**
     * In send mode the title counts the selected videos, otherwise all listed videos. With 12
     * items and 3 selected, send mode shows 3 and other modes show 12, each followed by the
     * data_type_videos string. The cast fails if the activity is not a JioBaseActivity.
     */
    private void updateTitle()
    {
        int title;
        if(isSendMode())
        {
            title = checkedCount;
        }
        else
        {
            title = items.size();
        }

        ((JioBaseActivity)getActivity()).setDrawerLockAndTitle(1, title + " " + getString(R.string.data_type_videos));
    }

    /**
     * getSelectedItems must run first because it recomputes selectedItemCount and
     * selectedItemBytes, which the next calls read. Returning true tells the caller the back press
     * was handled. The Done button also routes here.
     */
    @Override
    public boolean onBackPressed()
    {
        List<MediaItem> list = getSelectedItems();
        transferSession.setSelectedItems(list);
        transferSession.setSelectedBytes(selectedItemBytes);
        transferSession.updateSelection(selectedItemCount, selectedItemBytes);
        this.backHandler.onProgressUpdate(14, true, selectedItemCount, selectedItemBytes, transferSession.itemsTransferred, transferSession.bytesTransferred);
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Returns the selected items in list order. As a side effect it resets and recounts
     * selectedItemBytes (bytes) and selectedItemCount (item count), which onBackPressed then passes
     * on.
     */
    List<MediaItem> getSelectedItems()
    {
        selectedItemBytes = 0;
        selectedItemCount = 0;
        List<MediaItem> items = new ArrayList<MediaItem>();
        for(MediaItem item: this.items)
        {
            if(item.isSelected())
            {
                items.add(item);
                selectedItemBytes += Long.parseLong(item.getSize());
                selectedItemCount++;
            }
        }
        return items;
    }

    /**
     * Uses the running checkedCount rather than selectedItemCount, so it works between taps
     * without a full recount. The null check skips reporting when no manager was found.
     */
    void reportSelection()
    {
        if(transferSession!=null)
            transferSession.updateSelection(checkedCount, selectedItemBytes);
    }

    /**
     * Treats the value as milliseconds after the epoch in UTC, so hour, minute and second read as
     * elapsed time. For example, 3725000 ms gives 01:02:05. Because only the hour of day is used,
     * a duration of 24 hours or more wraps: 90061000 ms gives 01:01:01.
     */
    public String formatTime(long miliseconds)
    {
        Calendar cal=Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(miliseconds);
        String HH,mm,ss;
        // All three fields are padded the same way: 0 becomes "00", 1 to 9 get a leading zero, and
        // 10 or more is used as is.
        if(cal.get(Calendar.HOUR_OF_DAY) == 0)
        {
            HH="00";
        }
        else if(cal.get(Calendar.HOUR_OF_DAY)>0 && cal.get(Calendar.HOUR_OF_DAY)<10)
        {
            HH = "0"+cal.get(Calendar.HOUR_OF_DAY);
        }
        else
        {
            HH=cal.get(Calendar.HOUR_OF_DAY)+"";
        }

        if(cal.get(Calendar.MINUTE) == 0)
        {
            mm="00";
        }
        else if(cal.get(Calendar.MINUTE)>0 && cal.get(Calendar.MINUTE)<10)
        {
            mm = "0"+cal.get(Calendar.MINUTE);
        }
        else
        {
            mm=""+cal.get(Calendar.MINUTE);
        }

        if(cal.get(Calendar.SECOND) == 0)
        {
            ss="00";
        }
        else if(cal.get(Calendar.SECOND)>0 && cal.get(Calendar.SECOND)<10)
        {
            ss = "0"+cal.get(Calendar.SECOND);
        }
        else
        {
            ss=""+cal.get(Calendar.SECOND);
        }
        return HH+":"+mm+":"+ss;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same key 14 is used in onBackPressed and onOptionsItemSelected, tying this screen to
        // one manager. The cast throws if another manager type is stored under that key.
        transferSession = ((VideoManager)BasePeerTransferActivity.transferManagers.get(14));

        Bundle arguments = this.getArguments();

        // Without arguments, as when the fragment is not built by newInstance, isSelectAllChecked
        // and contentType are left unchanged.
        if (arguments != null) {
            arguments.getStringArrayList("com.zenlerio.jio.jioswitch.individual.video.list");
            isSelectAllChecked = arguments.getBoolean("isShowIndividualScreen");
            contentType = arguments.getInt("card_action");
        }

    }

    /**
     * The stored context is used by the adapter for the placeholder drawable and by dpToPx, so the
     * adapter must be created after attach. The activity must implement StatusListener, or the
     * cast throws.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        FragmentActivity activity = this.getActivity();
        if (activity == null)
        {
            return;
        }

        selectionController = (StatusListener) activity;
    }

    /**
     * Updates the time label and seek bar from the playback position every 50 ms. It stops
     * rescheduling once the dialog closes and the handler's callbacks are removed, or once
     * videoView is null.
     */
    class ProgressRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if(handler!=null && videoView!=null)
            {
                // The position is in milliseconds, the same unit as the seek bar's maximum, so it
                // can be set as progress directly.
                int position = videoView.getCurrentPosition();
                currentTimeView.setText(formatTime((long)position));
                seekBar.setProgress((int) position);
                // Reposting itself makes this a loop that runs about every 50 ms until the
                // handler's callbacks are removed.
                handler.postDelayed(this, 50);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.setHasOptionsMenu(true);
        // The items must be loaded before recountSelection and the adapter use them. The recount
        // must also come before updateTitle so the first title shows the right count. Sorting
        // after the recount does not change the totals.
        items = transferSession.getCheckedItems();

        recountSelection();
        Collections.sort(items);

        gridLayoutManager = new GridLayoutManager(getContext(), 4);
        // Every position spans one column, so each video takes exactly one of the four cells in a
        // row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        View view = inflater.inflate(R.layout.view_all_selection, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        recyclerView.setPadding(recyclerPadding, 0, recyclerPadding, 0);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new VideoAdapter(items, selectionListener);

        recyclerView.setAdapter(adapter);

        updateTitle();

        Button done = (Button) view.findViewById(R.id.doneBtn);
        done.setVisibility(View.VISIBLE);

        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Selection is switched on only when the session reports itself available.
        if(transferSession.isAvailable())
            setSelectionEnabled(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The add action asks the activity to open the individual selection screen for data class
        // 14.
        if (item.getItemId() == R.id.action_add)
        {
            selectionController.setNeedsIndividualScreen(true);
            selectionController.onDataClassSelected(14);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs an attached activity; the view holder calls it to read the screen width.
     */
    protected void fillDisplayMetrics(DisplayMetrics dm)
    {
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

        @Override
    public void refreshList()
    {

    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    /**
     * Binds the shared item list to grid cells. A tap toggles selection and updates the fragment's
     * totals; a long press opens the preview.
     */
    public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder>
    {

        int itemSizePx;
        int screenWidth;
        Drawable placeholder;
        SelectionListener  selectionListener;
        private List<MediaItem> items;

        /**
         * The placeholder drawable is built from the fragment's context, which onAttach sets.
         */
        public VideoAdapter(List<MediaItem> items, SelectionListener listener)
        {
            placeholder = DrawableLoader.getDrawable(context, R.xml.ic_image_placeholder);
            DisplayMetrics dm = new DisplayMetrics();
            this.items = items;
            this.selectionListener = listener;
        }

        /**
         * A null MIME type only shows a toast and returns before any preview field is replaced.
         * Otherwise it builds the dialog, points the fragment's preview fields at its views,
         * starts playback and starts the progress loop.
         */
        protected void showVideoPreview(final MediaItem item)
        {
            if (item.getMimeType() == null)
            {
                Toast.makeText(VideoSelectionFragment2.this.getActivity(), "Possibly unsupported file", Toast.LENGTH_SHORT).show();
                return;
            }

            isPreviewing = true;
            previewDialog = new Dialog(VideoSelectionFragment2.this.getActivity());
            previewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Android requires window features to be requested before setContentView, so this call
            // must stay ahead of the next one.
            previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            previewDialog.setContentView(R.layout.video_preview_dialog);
            previewDialog.setTitle(item.getName());
            previewDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            TextView fileName = previewDialog.findViewById(R.id.fileName);
            fileName.setText(item.getName());

            videoView =  previewDialog.findViewById(R.id.simpleVideoView);
            // The stored path is parsed as a URI for the video view.
            videoView.setVideoURI(Uri.parse(item.getPath()));
            currentTimeView = previewDialog.findViewById(R.id.currentTime);
            totalTimeView = previewDialog.findViewById(R.id.totalTime);
            seekBar = previewDialog.findViewById(R.id.seekBar);

            // The item's id is read as the video's duration in milliseconds, the same way
            // onBindViewHolder labels each cell.
            String duration = item.getId();
            int finalTime = Integer.parseInt(duration);
            // The seek bar range is the duration in milliseconds, so getCurrentPosition() and user
            // seeks map one to one onto progress. getId() must parse as an int, or the
            // preview throws.
            seekBar.setMax(finalTime);

            totalTimeView.setText(formatTime((long)finalTime));

            videoView.requestFocus();
            videoView.start();

            //setting completion listener for dialogbox
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    // Dismissing on completion fires the dismiss listener below, which stops the
                    // progress loop.
                    previewDialog.dismiss();
                }
            });
            previewDialog.show();
            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Dismiss only clears pending callbacks and leaves previewDialog and videoView
                    // set. The cancel listener is the path that also clears those fields.
                    handler.removeCallbacksAndMessages(null);
                }
            });
            previewDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Clearing the handler's callbacks and videoView here is what stops ProgressRunnable.
                    if(previewDialog!=null)
                    {
                        previewDialog = null;
                    }
                    if(videoView!=null)
                    {
                        videoView = null;
                    }
                    if(handler!=null)
                    {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser)
                    {
                        // Progress is in milliseconds, so dragging to 30000 seeks to 30 seconds.
                        videoView.seekTo(progress);
                        seekBar.setProgress(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            // The first update runs 50 ms after playback starts; ProgressRunnable then keeps
            // reposting itself.
            Runnable progressRunnable = new ProgressRunnable();
            if(handler!=null)
            {
                handler.postDelayed(progressRunnable, 50);
            }
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            //inflate the layout
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all_photo_grid, parent, false);
            //create instance of holder
            VideoViewHolder videoViewHolder = new VideoViewHolder(view);
            return videoViewHolder;
        }

        @Override
        public void onBindViewHolder(final VideoViewHolder holder, final int position)
        {
                //bind values in the position
                final MediaItem item = items.get(position);

                holder.timeView.setVisibility(View.VISIBLE);

                // A null id leaves the label's text unset, and a non-numeric id throws. For
                // example, an id of "65000" shows 00:01:05.
                if(item.getId() != null)
                {
                    holder.timeView.setText(formatTime(Long.parseLong(item.getId())));
                }

                final String videoUrl = items.get(position).getPath();

                // The tick icon appears only in send mode and only for selected items, and it is
                // hidden in every other case.
                if(isSendMode())
                {
                    if(item.isSelected())
                    {
                        holder.roundTicIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.roundTicIcon.setVisibility(View.GONE);
                    }
                }
                else
                {
                    holder.roundTicIcon.setVisibility(View.GONE);
                }

                // Glide loads the thumbnail from the file at the item's path and shows the
                // placeholder until it is ready.
                DrawableTypeRequest<Uri> builder = Glide.with(VideoSelectionFragment2.this.getActivity()).load(Uri.fromFile(new File(videoUrl)));
                builder.placeholder(placeholder);
                builder.into(holder.thumbnail);

                // The touch listener returns false, so the view still detects the click and long
                // click that these listeners handle.
                holder.thumbnail.setOnLongClickListener(new ItemLongClickListener(item));
                holder.thumbnail.setOnTouchListener(new ItemTouchListener());
                // The position is captured at bind time and later passed to notifyItemChanged to
                // redraw this cell.
                holder.thumbnail.setOnClickListener(new ItemClickListener(item, position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            class VideoViewHolder extends RecyclerView.ViewHolder {
                private final ImageView thumbnail;
                private final TextView timeView;
                private ImageView roundTicIcon;
                public VideoViewHolder(View itemView) {
                    super(itemView);
                    this.thumbnail = itemView.findViewById(R.id.imgItem);
                    this.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                    this.roundTicIcon = itemView.findViewById(R.id.roundtic_imgbtn);
                    timeView = itemView.findViewById(R.id.time_tv);


                    // Each holder that is built recomputes the adapter's screenWidth and
                    // itemSizePx.
                    DisplayMetrics dm = new DisplayMetrics();
                    fillDisplayMetrics(dm);
                    VideoAdapter.this.screenWidth = dm.widthPixels;

                    int itemSizeDp = 100;
                    // At 320 dpi, 100 dp becomes 200 px.
                    VideoAdapter.this.itemSizePx = (int) dpToPx((float) itemSizeDp, context);
                }

            }

        /**
         * Scales by the screen density relative to the 160 dpi baseline. For example, 100 dp at
         * 480 dpi gives 300 px.
         */
        public float dpToPx(float dp, Context context)
        {
            Resources r = context.getResources();
            float px = (float) (dp * ((float) r.getDisplayMetrics().densityDpi / 160.0f));
            return px;
        }

        /**
         * On a finger lift while a preview is open, this clears the flag and dismisses the dialog.
         * Because onLongClick returns true, the lift that ends a long press does not also toggle
         * the item.
         */
        class ItemTouchListener implements View.OnTouchListener
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(motionEvent.getAction()==MotionEvent.ACTION_UP && isPreviewing)
                {
                    if(isPreviewing)
                    {
                        isPreviewing = false;
                        if(previewDialog!=null)
                        {
                            previewDialog.dismiss();
                        }
                    }
                }
                return false;
            }
        }

        class ItemLongClickListener implements View.OnLongClickListener
        {
            MediaItem item;
            public ItemLongClickListener(MediaItem item)
            {
                this.item = item;
            }
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true marks the long press as handled.
                showVideoPreview(item);
                return true;
            }
        }

        /**
         * Keeps the item and its bound position so a tap can toggle it and redraw that cell.
         */
        class ItemClickListener implements View.OnClickListener
        {
            MediaItem item;
            int position;
            public ItemClickListener(MediaItem item, int position)
            {
                this.item = item;
                this.position = position;
            }
            @Override
            public void onClick(View v)
            {
                // Toggles the item first, then moves the counters in the direction of its new
                // state, so checkedCount and selectedItemBytes stay equal to a fresh recount.
                item.setSelected(!item.isSelected());

                if(!item.isSelected())
                {
                    checkedCount--;
                    // For example, with checkedCount 3 and 5000000 bytes, deselecting a
                    // 2000000-byte item leaves 2 and 3000000. A non-numeric size throws before the
                    // counters change.
                    selectedItemBytes -= Long.parseLong(item.getSize());
                }
                else
                {
                    checkedCount++;
                    selectedItemBytes += Long.parseLong(item.getSize());
                }
                // Rebinding the cell shows or hides its tick. onUpdate then refreshes the title
                // and pushes the new counts to the session.
                adapter.notifyItemChanged(position);
                selectionListener.onUpdate();
            }
        }
    }
}
