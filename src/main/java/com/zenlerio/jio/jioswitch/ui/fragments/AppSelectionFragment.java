/*
 * Lets the user tick installed apps to send. It works on the app list of the AppManager stored
 * under key 11 in BasePeerTransferActivity.transferManagers. Each app has two flags: isUpdated is
 * the pending tick shown in the list, and isSelected is the saved choice. Row checkboxes, the
 * select-all box and selectionListener keep selectedCount, the label, the title and the running
 * totals in step, and they set isRefreshing. Back, done and hasSelection all go through
 * onBackPressed. While isRefreshing is set it only calls the activity's onDone. Otherwise it runs
 * collectSelectedApps and hands the result to the session and to backHandler. selectedCount,
 * isFirstLoad, isRefreshing, mediaAdapter and backHandler are inherited from BaseFragment.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.model.AppDescription;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.SenderListMergeClassesActivity;
import com.zenlerio.jio.jioswitch.ui.elements.section.SimpleSectionAdapter;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class AppSelectionFragment extends BaseFragment {
    /**
     * Static, so it is shared by every instance. Each checkbox click stores its row position here
     * before looking up the app.
     */
    private static int lastClickedPosition = -1;
	/**
	 * Replaced in onCreate by transferSession.getInstalledApps(). onBackPressed passes it back
	 * through setInstalledApps.
	 */
	private ArrayList<AppDescription> selectableApps = new ArrayList<AppDescription>();
    /**
     * The session's saved selection. Only its size is read, to seed selectedCount in onCreateView.
     */
    private List<AppDescription> sourceApps;
    CheckBox selectAllBox;
    TextView selectedCountLabel;
    AppManager transferSession;


    /**
     * Shows the apps string followed by selectedCount in parentheses, and puts the same count in
     * the activity title. The host must be a JioBaseActivity for the cast to succeed.
     */
    private void refreshCountLabel() {
        selectedCountLabel.setText(getResources().getString(R.string.data_type_apps) + "(" + selectedCount + ")");
        JioBaseActivity gaia = (JioBaseActivity) getActivity();
        gaia.setDrawerLockAndTitle(1, selectedCount + getString(R.string.applications_selected));
    }

    /**
     * Clears every row. totalBytesToTransfer and totalItemsToTransfer drop only for rows that were marked, and never
     * while totalItemsToTransfer is already 0. selectedCount is not touched here, so the caller has to zero
     * it.
     */
    private void deselectAll() {
        for (AppDescription app : this.selectableApps) {
            if (app.isUpdated() && this.totalItemsToTransfer > 0) {
                this.totalBytesToTransfer -= app.getSize();
                this.totalItemsToTransfer--;
            }
            app.setUpdated(false);
        }
        // Rebinds every row so the checkboxes show the cleared flags.
        this.mediaAdapter.notifyDataSetChanged();
        refreshCountLabel();
    }

    /**
     * Applies or reverts the pending edits and returns the apps that end up marked. With
     * isFirstLoad, each row goes back to its saved isSelected state. Otherwise the isUpdated
     * marks are saved into isSelected. selectedCount and selectedItemBytes are rebuilt from zero.
     */
    private ArrayList<AppDescription> collectSelectedApps() {
        selectedItemBytes = 0L;
        selectedCount = 0;
        ArrayList<AppDescription> list = new ArrayList<>();
        for (AppDescription app : this.selectableApps) {
            // Example: an app saved as selected but unticked on this visit. With isFirstLoad it is
            // ticked again and returned. Without it, it is saved as unselected and left out.
            if (this.isFirstLoad) {
                app.setUpdated(app.isSelected());
            } else {
                app.setSelected(app.isUpdated());
            }

            if (app.isUpdated()) {
                list.add(app);
                this.selectedItemBytes += app.getSize();
                selectedCount++;
                // In send mode, a chosen app not flagged as installed is flagged as both system
                // and installed.
                if (isSendMode() && !app.isInstalled()) {
                    app.setSystem(true);
                    app.setInstalled(true);
                }
            }
        }
        return list;
    }

    /**
     * Adds 1 to selectedCount for every app, so the caller must zero it first. With 5 apps the
     * count ends at 5. Only rows not yet marked add to totalBytesToTransfer and totalItemsToTransfer, so pressing
     * select-all again does not count them twice.
     */
    private void selectAll() {
        for (AppDescription app : this.selectableApps) {
            // Totals only grow for newly ticked rows. If 2 of 5 apps were already ticked,
            // selectedCount ends at 5 while totalItemsToTransfer rises by 3.
            selectedCount++;
            if (!app.isUpdated()) {
                this.totalBytesToTransfer += app.getSize();
                this.totalItemsToTransfer++;
            }
            app.setUpdated(true);
        }
        this.mediaAdapter.notifyDataSetChanged();
        refreshCountLabel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the count into the activity title each time the fragment comes back to the
        // foreground.
        JioBaseActivity gaia = (JioBaseActivity) getActivity();
        gaia.setDrawerLockAndTitle(1, selectedCount + getString(R.string.applications_selected));
    }

    /**
     * Clears isRefreshing, so onBackPressed always takes the commit path, and isFirstLoad makes
     * that path restore the saved selection. Always returns false.
     */
    @Override
    public  boolean hasSelection() {
        this.isFirstLoad = true;
        isRefreshing = false;
        this.onBackPressed();
        return false;
    }
    @Override
    public  void refreshList() {
        isRefreshing = false;
        this.onBackPressed();
    }
    @Override
    public boolean onBackPressed() {
        if (isRefreshing) {
            if (getActivity() != null) {
                ((SenderListMergeClassesActivity) getActivity()).onDone();
            }
        } else {
            // This must run first: it rebuilds selectedCount and selectedItemBytes, which every
            // call below reads.
            ArrayList<AppDescription> updatedList = collectSelectedApps();
            showButtonMessages(updatedList);
            this.transferSession.setInstalledApps(this.selectableApps);
            this.transferSession.setSelectedInstallApps(updatedList);
            this.transferSession.setTotalBytes(this.selectedItemBytes);
            boolean result = this.transferSession.updateSelection(this.selectedCount, this.selectedItemBytes);
            // Reports under key 11, the same key used to fetch the session in onCreate, together
            // with updateSelection's result and the session's transferred counters.
            this.backHandler.onProgressUpdate(11, result, this.selectedCount, this.selectedItemBytes, this.transferSession.itemsTransferred, this.transferSession.bytesTransferred);
            this.backHandler.doNextStepTransaction(this.selectedCount, getResources().getString(R.string.data_type_apps));
        }

        return true;
    }

    /**
     * The argument keys must match the ones read back in onCreate().
     */
    public static AppSelectionFragment newInstance(long total_bytes, int total, int action) {
        Bundle bndlArgs = new Bundle();
        bndlArgs.putInt("com.zenlerio.jio.jioswitch" + ".transferable_data_classes_total", total);
        bndlArgs.putLong("com.zenlerio.jio.jioswitch" + ".transferable_data_classes_total_bytes", total_bytes);
        bndlArgs.putInt("card_action", action);
        AppSelectionFragment fragment = new AppSelectionFragment();
        fragment.setArguments(bndlArgs);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Key 11 must match the one passed to onProgressUpdate in onBackPressed.
        this.transferSession = (AppManager) BasePeerTransferActivity.transferManagers.get(11);
        // With no arguments the totals and contentType keep their existing values.
        if (args != null) {
            this.totalBytesToTransfer = args.getLong("com.zenlerio.jio.jioswitch" + ".transferable_data_classes_total_bytes", 0L);
            // Bundle.getInt without a default gives 0 when the key is absent.
            this.totalItemsToTransfer = args.getInt("com.zenlerio.jio.jioswitch" + ".transferable_data_classes_total");
            this.contentType = args.getInt("card_action");
            Log.i("APPLISTSELECTION", "onCreate: total bytes to transfer = " + this.totalBytesToTransfer);
        }
        // Reset here and set again in onCreateView from sourceApps.
        this.selectedCount = 0;
        this.selectableApps = this.transferSession.getInstalledApps();
        this.sourceApps = this.transferSession.getSelectedInstallApps();
        this.screenName = getResources().getString(R.string.individual_app_selection_screen);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_media_selection, container, false);
        // The count starts at the size of the saved selection, or at 0 when there is none.
        if (this.sourceApps == null) {
            this.selectedCount = 0;
        } else {
            this.selectedCount = this.sourceApps.size();
        }
        if (this.selectableApps != null) {
            // Sorted in place before the adapter gets the same list. The row positions used as
            // checkbox tags therefore index this sorted order.
            Collections.sort(this.selectableApps);
            this.mediaAdapter.addSection(new AppListAdapter(this.selectableApps, getActivity(), selectionListener));
        }

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.mediaAdapter);
        this.recyclerView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.bg_light_grey));
        // Half the padding goes on each side, with none at top or bottom.
        this.recyclerView.setPadding(this.recyclerPadding / 2, 0, this.recyclerPadding / 2, 0);
        this.selectedCountLabel = (TextView) view.findViewById(R.id.tv_selected_count);
        this.selectedCountLabel.setTypeface(TextFormatter.regularTypeface);
        refreshCountLabel();
        this.selectAllBox = (CheckBox) view.findViewById(R.id.checkBox);
        // The select-all box starts checked only when the saved count equals the list size, for
        // example 5 saved out of 5 apps.
        if (this.selectableApps.size() == this.selectedCount) {
            this.selectAllBox.setChecked(true);
        } else {
            this.selectAllBox.setChecked(false);
        }
        this.selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles before its click listener runs, so this is already the new
                // state.
                boolean clicked = AppSelectionFragment.this.selectAllBox.isChecked();
                AppSelectionFragment.this.isRefreshing = true;
                // Zeroed for both branches: deselectAll leaves it at 0 and selectAll counts it
                // back up to the list size.
                AppSelectionFragment.this.selectedCount = 0;
                if (clicked) {
                    AppSelectionFragment.this.selectAll();
                } else {
                    AppSelectionFragment.this.deselectAll();
                }
            }
        });
        ((Button) view.findViewById(R.id.doneBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanFiles(getResources().getStringArray(R.array.ass_done_button));
                // Clears isRefreshing first, so the done button always saves the selection.
                refreshList();

            }
        });
        return view;
    }

    /**
     * Passes the back-button array to scanFiles when some but not all apps end up chosen. It then
     * passes the discard array if isFirstLoad is set, or the keep array otherwise. Example: 2 of 5
     * apps chosen with isFirstLoad clear sends the back array and then the keep array.
     */
    private void showButtonMessages(ArrayList<AppDescription> updatedList) {
        if(updatedList!=null && updatedList.size()>0 && updatedList.size()!=selectableApps.size()) {
            scanFiles(getResources().getStringArray(R.array.ass_back_button));
        }
        if (isFirstLoad && !isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.ass_discard_button));
        } else if (!isFirstLoad && !isRefreshing) {
            scanFiles(getResources().getStringArray(R.array.ass_keep_button));
        }
    }

    /**
     * Single-section adapter over the apps list. Each row's position indexes apps directly and is
     * stored as a tag on the title and on the checkbox.
     */
    class AppListAdapter extends SimpleSectionAdapter {
        List<AppDescription> apps;
        Context context;
        Drawable placeholderIcon;

        public AppListAdapter(List<AppDescription> apps, Context c, SelectionListener listener) {
            super(R.layout.app_selection_list);
            new BitSet();
            this.apps = apps;
            this.context = c;
            // Loaded once per adapter and reused as the placeholder for every row's icon.
            this.placeholderIcon = DrawableLoader.loadDrawable(this.context, R.xml.ic_app_placeholder);
        }

        /**
         * Builds a fresh listener that reads the row position from the checkbox tag at click time,
         * not at bind time.
         */
        private View.OnClickListener createCheckListener() {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    lastClickedPosition = (Integer) check.getTag();
                    AppDescription clickedApp = AppListAdapter.this.apps.get(lastClickedPosition);
                    if (!check.isChecked()) {
                        // Totals change only when the row's mark really changes, and totalItemsToTransfer
                        // never goes below 0.
                        if (clickedApp.isUpdated() && AppSelectionFragment.this.totalItemsToTransfer > 0) {
                            AppSelectionFragment.this.totalBytesToTransfer -= clickedApp.getSize();
                            AppSelectionFragment.this.totalItemsToTransfer--;
                        }
                        clickedApp.setUpdated(false);
                    } else {
                        // Ticking a row that is already marked leaves the totals unchanged.
                        if (!clickedApp.isUpdated()) {
                            AppSelectionFragment.this.totalBytesToTransfer += clickedApp.getSize();
                            AppSelectionFragment.this.totalItemsToTransfer++;
                        }
                        clickedApp.setUpdated(true);
                    }
                    // Passes the new checked state on. selectionListener adjusts selectedCount
                    // apart from the totals changed above.
                    AppSelectionFragment.this.selectionListener.onAppToggled(check.isChecked(), clickedApp);
                }
            };
            return listener;
        }

        @Override
        public int countContent() {
            return this.apps.size();
        }

        @Override
        public void onBindContent(RecyclerView.ViewHolder holder, int position,int viewType) {
            AppDescription app = this.apps.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.titleView.setText(app.getAppName());
            viewHolder.titleView.setTag(position);
            viewHolder.subtitleView.setText("Size: " + Formatter.formatShortFileSize(AppSelectionFragment.this.getActivity(), app.getSize()));
            // The checkbox shows the pending isUpdated tick, not the saved isSelected choice.
            if (app.isUpdated()) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }

            viewHolder.checkBox.setTag(position);
            // Reset on every bind because view holders are recycled across positions.
            viewHolder.checkBox.setOnClickListener(createCheckListener());
            loadIcon(decodeBase64(app.getIcon()), viewHolder);
        }

        @Override
        public RecyclerView.ViewHolder createContentHolder(View v) {
            return new ItemViewHolder(v);
        }

        /**
         * Returns null when the string is null or decoding throws. Flag 0 is Base64.DEFAULT.
         */
        public byte[] decodeBase64(String str) {
            byte[] iconBytes = null;
            if (str != null) {
                try {
                    iconBytes = Base64.decode(str, 0);
                } catch (Exception e) {
                    Exception e2 = e;
                    e2.getMessage();
                }
            }
            return iconBytes;
        }

        /**
         * Loads the icon bytes into iconView, centre-cropped and without animation, with the
         * shared placeholder shown while the image loads.
         */
        private void loadIcon(byte[] inputStream, ItemViewHolder viewHolder) {
            com.bumptech.glide.DrawableTypeRequest<?> temp = com.bumptech.glide.Glide.with(AppSelectionFragment.this.getActivity()).load(inputStream);
            temp.centerCrop();
            temp.dontAnimate();
            temp.placeholder(this.placeholderIcon);
            temp.into(viewHolder.iconView);
        }
    }

    /**
     * Handles single-row toggles: it moves selectedCount by one, marks the screen as refreshing
     * and syncs the select-all box. For example, with 5 apps and 4 ticked, ticking the fifth makes
     * the count 5 and checks the box.
     */
    private AppSelectionFragment.SelectionListener selectionListener=new SelectionListener() {
        @Override
        public void onAppToggled(boolean toggeledOn, AppDescription artifact) {
            AppSelectionFragment.this.isRefreshing = true;
            if (toggeledOn) {
                AppSelectionFragment.this.selectedCount++;
            } else {
                AppSelectionFragment.this.selectedCount--;
            }
            JioBaseActivity gaia = (JioBaseActivity) getActivity();
            gaia.setDrawerLockAndTitle(1, selectedCount + getString(R.string.applications_selected));
            refreshCountLabel();
            int size = selectableApps.size();
            if (size == selectedCount) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
        }
    };


    public interface SelectionListener {
        void onAppToggled(boolean toggeledOn, AppDescription artifact);
    }

}
