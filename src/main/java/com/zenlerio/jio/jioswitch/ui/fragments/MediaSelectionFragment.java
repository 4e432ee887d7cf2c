/*
 * Lets the user tick which installed apps to include for data type 11 and reports that choice back
 * to the transfer session. onCreate fetches the AppManager registered under 11 and reads the
 * bundle built by newInstance; onCreateView pulls the filtered app list, sorts it and binds it
 * through the inner adapter. Each checkbox click writes its state into the app's isSystem flag and
 * fires selectionListener, which rewrites the title. getSelectedItems later collects the flagged
 * apps and their sizes. The Done button and back both run onBackPressed, which stores the
 * selection in the session, notifies backHandler and pops the back stack.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.model.AppDescription;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.elements.section.SimpleSectionAdapter;
import com.zenlerio.jio.jioswitch.utils.StatusListener;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class MediaSelectionFragment extends BaseFragment {

    /**
     * Set in onCreate from the activity's shared transferManagers map; onCreateView and
     * onBackPressed both dereference it without a null check.
     */
    AppManager transferSession;
    /**
     * Static, so the last clicked row index is shared by every instance of this fragment; only the
     * check listener writes it.
     */
    private static int selectedPosition = -1;
    AppSelectionAdapter adapter;
    TextView selectedCountView;
    CheckBox selectAllBox;
    /**
     * Replaced in onCreateView by the session's filtered list; the adapter holds the same list, so
     * checkbox changes show up here.
     */
    private ArrayList<AppDescription> selectableItems = new ArrayList<>();
    private List<AppDescription> allItems;
    /**
     * Fired by each checkbox click after the app's flag is updated, so the title count follows the
     * ticks.
     */
    SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onUpdate() {
            isRefreshing = true;
            updateTitle();
        }
    };

    /**
     * Counts apps whose isSystem flag is set, which is the flag the checkboxes write; for example,
     * three rows with two ticked give 2.
     */
    private int countSelectedItems(){
        AppDescription app;
        int count = 0;
        for(int i =0; i < selectableItems.size();i++){
            app = selectableItems.get(i);
            if(app.isSystem())
                count++;
        }

        return count;
    }

    /**
     * In send mode the title shows the ticked count, otherwise the full list size, followed by the
     * apps label; the cast requires the host to be a JioBaseActivity.
     */
    private void updateTitle() {
        int selection = isSendMode() ? countSelectedItems() : selectableItems.size();
        ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, selection + " " + getString(R.string.data_type_apps));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void refreshList() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // With apps in the list, asks the controller to open the individual screen for type 11;
        // with a null or empty list it just pops back.
        if (id == R.id.action_add) {
            if (selectableItems != null && selectableItems.size() > 0)
            {
                this.selectionController.setNeedsIndividualScreen(true);
                this.selectionController.onDataClassSelected(11);
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public MediaSelectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Key 11 is also the type passed to onDataClassSelected and onProgressUpdate. If nothing is
        // registered there, onCreateView fails on transferSession.
        transferSession = (AppManager)BasePeerTransferActivity.transferManagers.get(11);
        if(bundle != null){
            // Keys match those written by newInstance; missing numbers default to 0 and the flag
            // to false.
            totalBytesToTransfer = bundle.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
            totalItemsToTransfer = bundle.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            isSelectAllChecked = bundle.getBoolean("isShowIndividualScreen");
            bundle.getStringArrayList("com.zenlerio.jio.jioswitch.individual.apps.list");
            contentType = bundle.getInt("card_action");
            Log.i("APPLISTSELECTION", "onCreate: total bytes to transfer = " + totalBytesToTransfer);
        }
        selectedItemCount = 0;
        screenName = getResources().getString(R.string.individual_app_selection_screen);
    }


    @Override
    public boolean onBackPressed() {
        // Store the selected apps and report the new selection.
        ArrayList<AppDescription> appsList = getSelectedItems();

        // getSelectedItems must run first, because it resets and refills selectedItemCount and
        // selectedItemBytes, which the next three calls read.
        transferSession.setSelectedInstallApps(appsList);
        transferSession.setTotalBytes(selectedItemBytes);
        transferSession.updateSelection(selectedItemCount,selectedItemBytes);
        // Reports the new totals for type 11 together with the session's already-transferred
        // counts, then leaves this screen.
        backHandler.onProgressUpdate(11,
                true,selectedItemCount,selectedItemBytes,
                transferSession.itemsTransferred,
                transferSession.bytesTransferred);
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    ArrayList<AppDescription> getSelectedItems(){
        AppDescription app;
        // Both totals restart at zero on every call. Two ticked apps of 5 MB and 3 MB give
        // selectedItemBytes 8 MB and selectedItemCount 2.
        selectedItemBytes = 0;
        selectedItemCount = 0;
        ArrayList<AppDescription> list = new ArrayList<AppDescription>();
        for(int i = 0; i< selectableItems.size(); i++){
            app = selectableItems.get(i);
            if(app.isSystem()) {
                list.add(app);
                selectedItemBytes += app.getSize();selectedItemCount++;
            }
        }
        return list;
    }

    /**
     * Packs the arguments that onCreate reads back; isShowIndividual later decides whether the top
     * action bar is shown.
     */
    public static MediaSelectionFragment newInstance(long totalBytes, int count, boolean isShowIndividual,int action) {
        MediaSelectionFragment fragment = new MediaSelectionFragment();
        Bundle args = new Bundle();
        args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", count);
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytes);
        args.putBoolean("isShowIndividualScreen",isShowIndividual);
        args.putInt("card_action",action);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        // The host activity must implement StatusListener or this cast throws ClassCastException;
        // with no activity yet, the field stays unset.
        selectionController = (StatusListener) activity;
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,  android.view.ViewGroup container,
            android.os.Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The filtered installed apps become the rows, and the size of the session's stored
        // selection sets the starting count, or 0 when there is no filtered list.
        selectableItems = transferSession.getFilteredInstalledApps();
        allItems = transferSession.getSelectedInstallApps();
        View root =  inflater.inflate(R.layout.fragment_media_selection, container, false);
        root.findViewById(R.id.root_actionbar_top).setVisibility(isSelectAllChecked?View.VISIBLE:View.GONE);
        selectedItemCount = selectableItems == null ? 0 : allItems.size();
        if ( selectableItems != null) {
            // Clears earlier sections so that a recreated view doesn't list the apps twice; the
            // sort uses AppDescription's own ordering.
            mediaAdapter.removeAllSections();
            Collections.sort(selectableItems);
            // The adapter keeps a reference to selectableItems, so the rows and getSelectedItems
            // see the same objects.
            adapter = new AppSelectionAdapter(selectableItems, getActivity(), selectionListener);
            mediaAdapter.addSection(adapter);
        }
        recyclerView = root.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mediaAdapter);
        recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_light_grey));
        // Puts half the padding on each side; for example, 32 px gives 16 px left and 16 px right.
        recyclerView.setPadding(recyclerPadding / 2, 0, recyclerPadding / 2, 0);
        selectedCountView =  root.findViewById(R.id.tv_selected_count);
        selectedCountView.setTypeface(TextFormatter.regularTypeface);
        // Runs once the list is in place, so the title count matches the flags of the loaded apps.
        updateTitle();
        selectAllBox = root.findViewById(R.id.checkBox);
        selectAllBox.setVisibility(View.VISIBLE);
        Button doneBtn =  root.findViewById(R.id.doneBtn);
        doneBtn.setVisibility(View.VISIBLE);
        // Done follows the same path as back, storing the selection before leaving.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        // Row selection is turned on only when the session reports itself available.
        if (transferSession.isAvailable()) {
            setSelectionEnabled(true);
        }
        return root;
    }

    /**
     * Single-section adapter over the app list; clicks report through the fragment's own
     * selectionListener field.
     */
    class AppSelectionAdapter extends SimpleSectionAdapter {

        List<AppDescription> items;
        Context context;
        Drawable placeholderIcon;

        public AppSelectionAdapter(List<AppDescription> items, Context ctx, SelectionListener selectionListener) {
            super(R.layout.app_selection_list);
            this.items = items;
            context = ctx;
            // The placeholder is loaded once per adapter and reused for every row while that row's
            // icon loads.
            this.placeholderIcon = DrawableLoader.loadDrawable(context, R.xml.ic_app_placeholder);
        }

        @Override
        public int countContent() {
            return items.size();
        }

        @Override
        public void onBindContent(RecyclerView.ViewHolder holder, int position, int offset) {
            // The row position is stored as the tag on the title and the checkbox, so the click
            // listener can find the same item later.
            AppDescription appMeta = items.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleView.setText(appMeta.getAppName());
            itemHolder.titleView.setTag(position);
            // Checkboxes show only in send mode, and their ticked state mirrors the app's isSystem
            // flag.
            itemHolder.checkBox.setVisibility(isSendMode() ? View.VISIBLE : View.GONE);
            itemHolder.subtitleView.setText("Size: " + Formatter.formatShortFileSize(getActivity(), appMeta.getSize()));
            if (appMeta.isSystem()) {
                itemHolder.checkBox.setChecked(true);

            } else {
                itemHolder.checkBox.setChecked(false);
            }
            itemHolder.checkBox.setTag(position);
            // A new listener is attached on each bind, replacing the one left from the view's
            // previous row.
            itemHolder.checkBox.setOnClickListener(createCheckListener());
            byte[] decode_image = decodeBase64(appMeta.getIcon());
            loadImage(decode_image, itemHolder);

        }

        @Override
        public RecyclerView.ViewHolder createContentHolder(View root){

            return new ItemViewHolder(root);
        }

        /**
         * Decodes with Base64 default flags; on bad input the exception is swallowed and null is
         * returned and passed on to loadImage.
         */
        public byte[] decodeBase64(String input) {
            byte[] decodedBytes = null;
            try {
                decodedBytes = Base64.decode(input, 0);
            } catch (Exception e) {
                e.getMessage();
            }
            return decodedBytes;
        }

        /**
         * Reads the row index from the tag, copies the checkbox's new state into that app's
         * isSystem flag, then fires selectionListener to refresh the title.
         */
        private View.OnClickListener createCheckListener() {
            return new View.OnClickListener() {
                public void onClick(View view) {
                    CheckBox v = (CheckBox) view;
                    selectedPosition = (int) v.getTag();
                    AppDescription appMeta = items.get(selectedPosition);
                    if (v.isChecked() == false)
                        appMeta.setSystem(false);
                    else
                        appMeta.setSystem(true);
                    selectionListener.onUpdate();
                }
            };
        }

        /**
         * Loads the decoded icon bytes with Glide into the row's icon view, center-cropped and
         * without animation, showing the placeholder until the image is ready.
         */
        private void loadImage(byte[] imageSourceData, BaseFragment.ItemViewHolder holder) {


            com.bumptech.glide.DrawableTypeRequest<?> requestBuilder = com.bumptech.glide.Glide.with(getActivity()).load(imageSourceData);
            requestBuilder.centerCrop();
            requestBuilder.dontAnimate();
            requestBuilder.placeholder(placeholderIcon);
            requestBuilder.into(holder.iconView);
        }
    }
}
