/*
 * Shared base for the section-grid fragments. onCreate requires the host activity to implement
 * BackHandler and builds what later callbacks rely on: the four-column grid layout, the section
 * adapter, the six-month cutoff and the analytics tracker. onStart registers the fragment as the
 * host's active one and onStop clears it again. onResume reports a screen view under screenName,
 * and onStop also empties the Glide disk cache on a separate thread. Subclasses supply the
 * abstract selection, refresh and back handling, and read the shared counters, cutoff and mode
 * flag.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.elements.CircleImageView;
import com.zenlerio.jio.jioswitch.ui.elements.section.SectionAdapter;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.StatusListener;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jioswitch.utils.TrackerManager;

import java.util.Calendar;
import java.util.Locale;

public abstract class BaseFragment extends Fragment {

    /**
     * Process-wide singletons shared by every instance: the logger reports cache-clearing failures
     * and the sender handles scanFiles.
     */
    private static final FileLogger logger = FileLogger.getInstance();
    private static final AnalyticsEventSender fileHelper = AnalyticsEventSender.getInstance();

    /**
     * Not assigned in this class, so setSelectionEnabled needs it set before it is called.
     */
    protected StatusListener selectionController;
    /**
     * The host activity, cast in onCreate; onStart hands this fragment to it and onStop takes it
     * back.
     */
    protected BackHandler backHandler;

    GridLayoutManager gridLayoutManager;
    RecyclerView recyclerView;
    String olderTitle;
    SectionAdapter mediaAdapter;

    long totalSize;
    long selectedSize;
    int totalCount;
    long selectedItemBytes;
    // The selected item count, and the byte and item totals of the data class, as the subclasses
    // keep them.
    int selectedItemCount;
    long totalBytesToTransfer;
    int totalItemsToTransfer;

    /**
     * Pixel padding read from resources in onCreate; it is zero until then.
     */
    int recyclerPadding = 0;

    /**
     * Screen name sent with each screen view in onResume; it stays null unless a subclass sets it.
     */
    String screenName = null;
    /**
     * Epoch milliseconds six months before onCreate ran; isBeforeCutoff compares against it.
     */
    long cutoffTime = 0;

    boolean isRefreshing = false;

    int checkedCount = 0;
    int selectedCount = 0;
    boolean isFirstLoad = false;
    /**
     * Mode flag read by isSendMode (1) and isReceiveMode (2); the default -1 matches neither.
     */
    int contentType = -1;
    public boolean isSelectAllChecked;
    /**
     * Created in onCreate, so onResume, which the lifecycle runs later, finds it set.
     */
    private com.google.android.gms.analytics.Tracker analyticsTracker;

    @Override
    public void onResume() {
        super.onResume();
        analyticsTracker.setScreenName(screenName);
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop below, so the host only points at a fragment that is started.
        backHandler.setActiveFragment(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        backHandler.setActiveFragment(null);
        // Clear the image cache on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentActivity activity = BaseFragment.this.getActivity();
                    // The thread can run after the fragment has lost its host, so getActivity() may be null
                    // by then and the clear is skipped.
                    if (null != activity)
                        com.bumptech.glide.Glide.get((Context) activity).clearDiskCache();
                } catch (Exception e) {
                    // Failures are only logged, so the thread ends without affecting the fragment.
                    logger.error("MediaSelectionFragment", "onStop: problem clearing disk cache " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Forwards the paths, together with the application context, to the shared event sender.
     */
    void scanFiles(String[] filepaths) {
        // The fragment must be attached when this is called: the result of getActivity() is used without a
        // null check.
        fileHelper.sendEvents(filepaths, getActivity().getApplicationContext());
    }

    /**
     * Holds a section header row's views, looked up once per inflated row and given the regular
     * typeface at creation.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView arrowView;
        final TextView countView;
        final ImageView sectionButtonView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            arrowView = (ImageView) itemView.findViewById(R.id.imgArrow);
            countView = (TextView) itemView.findViewById(R.id.glCountTv);
            sectionButtonView = (ImageView) itemView.findViewById(R.id.sectionButton);

            titleView.setTypeface(TextFormatter.regularTypeface);
            countView.setTypeface(TextFormatter.regularTypeface);
        }
    }

    /**
     * Holds a grid item row's views; the subtitle is forced visible and bold, while the title is
     * regular.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView iconView;
        TextView titleView;
        TextView subtitleView;
        CheckBox checkBox;

        public ItemViewHolder(View itemView) {
            super(itemView);
            iconView = (CircleImageView) itemView.findViewById(R.id.appicon);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBoxSelection);
            titleView = (TextView) itemView.findViewById(R.id.title_tv);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_tv);
            subtitleView.setVisibility(View.VISIBLE);
            titleView.setTypeface(TextFormatter.regularTypeface);
            subtitleView.setTypeface(TextFormatter.boldTypeface);
        }
    }


    /**
     * Turns an epoch-millisecond string into the first three letters of the default-locale long
     * month name plus the year, so a March timestamp gives "Mar", a space and the year. A month
     * name shorter than three characters makes substring throw, and the catch falls back to the
     * full name plus the year, or just the year when the name is empty. A non-numeric string makes
     * Long.parseLong throw NumberFormatException, which is not caught here.
     */
    public String formatMonthYear(String timestamp) {
        Calendar cal = Calendar.getInstance();
        String text = "";
        if (cal != null) {
            cal.setTimeInMillis(Long.parseLong(timestamp));
            try {
                text = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).substring(0, 3) + " "
                        + cal.get(Calendar.YEAR);
            } catch (StringIndexOutOfBoundsException e) {
                text = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                if (text.length() != 0) {
                    text = text + " " + cal.get(Calendar.YEAR);
                } else {
                    text = text + String.valueOf(cal.get(Calendar.YEAR));
                }
            }
        }
        return text;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast if the host cannot take back and progress callbacks, since onStart and onStop
        // use it without a check.
        if (!(getActivity() instanceof BackHandler)) {
            throw new ClassCastException("Hosting activity must implement " +
                    "BackHandlerInterface");
        }

        backHandler = (BackHandler) getActivity();
        // Taken once per creation, so the cutoff does not move while the fragment lives.
        cutoffTime = getSixMonthsAgoMillis();
        olderTitle = getResources().getString(R.string.older_title);
        mediaAdapter = new SectionAdapter();

        // Four columns; the span lookup below returns 4 for full-width rows, so both numbers must
        // stay equal.
        gridLayoutManager = new GridLayoutManager(getContext(), 4);

        // View type 0 from the adapter gets all four spans and any other type gets one, so a
        // type-0 row fills its own row and the items after it sit four to a row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Section headers span the whole row, items take one column
                return (mediaAdapter.getSectionItemViewType(position) != 0) ? 1 : 4;
            }
        });

        recyclerPadding = getResources().getDimensionPixelSize(R.dimen.recycler_padding);
        getResources().getDimensionPixelSize(R.dimen.click_delegate);
        // Called only for its side effect; the returned instance is not kept.
        TextFormatter.getInstance(getActivity());
        analyticsTracker = TrackerManager.getInstance(getActivity().getApplicationContext()).getTracker();
    }

    /**
     * Forwards to selectionController.
     */
    void setSelectionEnabled(boolean enable) {
        selectionController.setSelectionEnabled(enable);
    }

    /**
     * Selection functions
     **/
    public abstract boolean hasSelection();

    public abstract void refreshList();

    public abstract boolean onBackPressed();

    /**
     * Contract the host activity must implement, checked in onCreate.
     */
    public interface BackHandler {
        void doNextStepTransaction(int itemCount, String categoryName);
        void onProgressUpdate(final int dataType, final boolean updateCount, final int itemsSent, final long bytesSent, final int totalItems, final long totalBytes);
        void setActiveFragment(BaseFragment fragment);
    }

    interface SelectionListener {
        void onUpdate();
    }

    /**
     * Subtracts six calendar months from now, so Calendar handles differing month lengths; the
     * Long is unboxed into cutoffTime.
     */
    protected Long getSixMonthsAgoMillis() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -6);
        return cal.getTimeInMillis();
    }

    protected boolean isSendMode() {
        return contentType == 1;
    }

    protected boolean isReceiveMode(){
        return contentType == 2;
    }

    /**
     * The comparison is strict, so a timestamp equal to cutoffTime counts as recent.
     */
    protected boolean isBeforeCutoff(long timestamp) {
        return timestamp < cutoffTime;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only send mode gets the add-file action, with its icon loaded from an XML drawable;
        // other modes add nothing to the menu.
        if (isSendMode()) {
            menuInflater.inflate(R.menu.addfiletoresend_action, menu);
            MenuItem item = menu.findItem(R.id.action_add);
            item.setIcon(DrawableLoader.load(getActivity(), R.xml.ic_add_file_icon));
        }
    }

}
