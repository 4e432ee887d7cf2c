/*
 * Shows documents as one collapsible section named "files". The user can tick entries, open
 * folders, go back up and search, and each of these becomes a request to the host activity through
 * FileSelectionListener. setFileList() sorts the entries and hands them to FileListAdapter, which
 * binds the header and the rows and routes their clicks. openFolder() and onBackPressed() keep
 * parentTrail, the stack of opened folders, in step with the folder the host shows. Ticking a
 * changed entry sets isRefreshing, which makes the next folder open or back press wait: the folder
 * is parked in pendingFolder, and hasSelection() or refreshList() opens it later.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.model.MediaEntry;
import com.zenlerio.jio.jiocore.model.TransferItem;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.jioswitch.ui.elements.section.SimpleSectionAdapter;
import com.zenlerio.jio.jioswitch.ui.elements.section.StatefulSectionAdapter;
import com.zenlerio.jio.jioswitch.utils.StatusListener;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * File selection screen. Lists files and folders, which can be selected or opened, and can be searched.
 */
public class FileSelectionFragment extends BaseFragment{

    private static final String LOG_TAG = "FileSelectionFragment";
    private static final FileLogger logger1 = FileLogger.getInstance();
    /**
     * Folders opened so far, oldest first; the last one is the folder on screen. openFolder()
     * pushes, onBackPressed() pops, and the search code reads the last one to know where to
     * return.
     */
    private final LinkedList<TransferItem> parentTrail = new LinkedList<>();
    private RecyclerView recyclerView2;
    private SearchView searchView;
    /**
     * True from a submitted query until the next text change. It keeps the focus listener from
     * treating the focus loss right after a submit as leaving search.
     */
    private boolean searchSubmitted = false;
    /**
     * isLocked() blocks the done button and waiting navigation while it is true; isFinished()
     * turns selection back on in onCreateView().
     */
    private JioFileManager transferState;
    private FileSelectionListener callbacks;
    private TextView noResultsView;
    /**
     * Folder clicked while isRefreshing was set; hasSelection() or refreshList() opens it and then
     * clears it.
     */
    private MediaEntry pendingFolder;

    /**
     * True when at least one folder is on the trail, that is when the list shows a subfolder
     * rather than the top level.
     */
    private boolean hasParentFolder() {
        return parentTrail.peekLast() != null;
    }

    /**
     * Gate used when navigation waits on a pending change: while transferState is locked it only
     * shows a toast, otherwise it hands control to the host through onDone().
     */
    private void checkTransferBusy() {
        if (transferState.isLocked()) {
            Toast.makeText(getActivity(), R.string.file_selection_busy, Toast.LENGTH_SHORT).show();
        } else {
            callbacks.onDone();
        }

    }

    /**
     * Both counts cast the "files" section, so they depend on setFileList() having registered a
     * FileListAdapter there.
     */
    private int getFileCount() {
        FileListAdapter adapter = (FileListAdapter) mediaAdapter.getSection("files");
        return adapter.getFileCount();
    }

    private int getSelectedCount() {
        FileListAdapter adapter = (FileListAdapter) mediaAdapter.getSection("files");
        return adapter.countSelected();
    }

    /**
     * Clears isRefreshing and passes true to setKeepFiles(), then resumes whatever was waiting.
     * Returns true on every path.
     */
    @Override
    public boolean hasSelection() {
        isRefreshing= false;
        callbacks.setKeepFiles(true);
        scanFiles(getResources().getStringArray(R.array.dss_discard_button));
        // A folder clicked while isRefreshing was set is opened now and forgotten. Without one,
        // this falls through to the back handling in onBackPressed().
        if (pendingFolder != null) {
            openFolder(pendingFolder);
            pendingFolder = null;
        } else {
        	onBackPressed();
        }
        return true;
    }

    @Override
    public void refreshList() {
        // Same sequence as hasSelection(), but it passes false to setKeepFiles() and a different
        // string array to scanFiles(). The Done button also ends here after clearing the trail, so
        // with no parked folder the back step finds no parent and returns to the documents data
        // type.
        isRefreshing= false;
        callbacks.setKeepFiles(false);
        scanFiles(getResources().getStringArray(R.array.dss_keep_button));
        if (pendingFolder != null) {
            openFolder(pendingFolder);
            pendingFolder = null;
        } else {
        	onBackPressed();
        }
    }

    @Override
   public boolean onBackPressed() {
        logger1.info(LOG_TAG,"onBackPressed: ");
       // In send or receive mode the trail is cleared and the refresh flag dropped first, so the
       // steps below take the top-level branch.
       if(isSendMode() || isReceiveMode()){
           parentTrail.clear();
           isRefreshing= false;
           callbacks.setKeepFiles(false);
           scanFiles(getResources().getStringArray(R.array.dss_keep_button));
       }

       // Records whether the search box had focus. If it had, the query is cleared and focus moves
       // to the list, and the branch below reopens the folder the search started from.
       boolean wasSearching = true;
        if (searchView.hasFocus()) {
            searchView.setQuery(null, false);
            searchView.clearFocus();
            recyclerView2.requestFocus();
        } else {
            // not searching
            wasSearching = false;
        }
        logger1.debug(LOG_TAG,"onBackPressed: wasSearching? " + wasSearching);
        // A pending change blocks navigation: checkTransferBusy() shows the busy toast or calls
        // onDone(), and the trail is left as it is.
        if (isRefreshing) {
            checkTransferBusy();
        } else {
            scanFiles(getResources().getStringArray(R.array.dss_back_button));
            if (hasParentFolder()) {
                // The trail stays in step with the folder now shown. After a search the last
                // folder stays on the trail and is reopened; otherwise it is popped and its
                // parent is opened, which moves up one level.
                TransferItem parentFolder = wasSearching ? parentTrail.peekLast() : parentTrail.removeLast();
                // depending on search result state, we may return to the unfiltered folder tree or the filtered folder
                callbacks.openFolderById(wasSearching ? parentFolder.getItemId() : parentFolder.getParentId());
            } else{
                // At the top level: selection is switched off and the host is sent back to the
                // documents data type.
                logger1.error(LOG_TAG,"onBackPressed: item selected count "+ getSelectedCount());
                  selectionController.setSelectionEnabled(false);
                  callbacks.onDataTypeSelected(getResources().getString(R.string.data_type_documents));
            }
        }
        return true;
    }

    public void resetFileList() {
        // Rebinds every header and row from the entries' current state without replacing the list.
        mediaAdapter.notifyDataSetChanged();
    }

    /**
     * noResultsView is assigned only in onCreateView. Until then this does nothing, because
     * setFileList() is also called from onCreate().
     */
    private void updateNoResultsVisibility(int listLength) {
        if (noResultsView != null) {
            noResultsView.setVisibility(listLength > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments written by newInstance() are read here, before any view exists. So
        // setFileList() builds and registers the section adapter now, and onCreateView() only
        // attaches it to the list.
        super.onCreate(savedInstanceState);

        // Takes the shared manager stored at index 7 of BasePeerTransferActivity.transferManagers;
        // the cast requires that entry to be a JioFileManager.
        transferState = (JioFileManager) BasePeerTransferActivity.transferManagers
                .get(7);

        Bundle bundle = getArguments();
        if (bundle != null) {
            ArrayList<TransferItem> requestedFiles = bundle.getParcelableArrayList("com.zenlerio.jio.jioswitch.individual.file.list");
            contentType = bundle.getInt("card_action");
            setFileList(requestedFiles);
        }

        screenName = getResources().getString(R.string.individual_document_selection_screen);
        TextFormatter.getInstance(getActivity());
    }

    /**
     * Views of one file row. A holder is reused for many entries, so per-entry state is set in
     * onBindContent(), not here.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        DataClassCheckBox checkBox;
        TextView subtitleView;
        TextView contentCountView;
        Button showFolderButton;
        public RelativeLayout classTypeParent;

        FileViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.transfer);
            // In receive mode the box is hidden with INVISIBLE rather than GONE, so it keeps its
            // space and the row layout does not shift.
            checkBox.setVisibility(isReceiveMode() ? View.INVISIBLE: View.VISIBLE);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
            contentCountView = view.findViewById(R.id.contentCount);
            showFolderButton = view.findViewById(R.id.showFolder);
            classTypeParent = view.findViewById(R.id.classTypeParent);
            titleView.setTypeface(TextFormatter.regularTypeface);
        }
    }
   
    /**
     * The argument keys are read back in onCreate(); both sides must use the same strings.
     */
    public static FileSelectionFragment newInstance(int action, ArrayList<TransferItem> files) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.individual.file.list", files);
        args.putInt("card_action", action);
        FileSelectionFragment fragment = new FileSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener turns each tick of a changed entry into a request to the host. Such entries set
     * isRefreshing, which makes later folder opens and back presses wait. updateFileSelection()
     * receives the same list object as parentTrail.
     */
    private FileListAdapter createFileAdapter(List<TransferItem> files) {
        return new FileListAdapter(null, getResources().getString(R.string.data_type_documents), files,
                new FolderClickListener() {
                    @Override
                    public void onFolderClicked(TransferItem folder) {
                        // Entries whose isChanged() is false are ignored, so ticking them leaves
                        // isRefreshing and the host untouched.
                        if (folder.isChanged()) {
                            isRefreshing= true;
                            logger1.debug(LOG_TAG,"showFolderContent: mParentTrail " + parentTrail);
                            callbacks.updateFileSelection(folder, parentTrail);
                        }
                    }
                });
    }

    /**
     * Notified when the selection of an entry in the list is changed.
     */
    private interface FolderClickListener {
        void onFolderClicked(TransferItem folder);
    }

    /**
     * Adapter for the single "files" section: one header followed by one row per entry while
     * expanded. The header's tag ("0", "1" or "2") drives select-all. Rows index files directly by
     * the position passed to onBindContent(), and setFiles() swaps the list in place.
     */
    private class FileListAdapter extends SimpleSectionAdapter {


        /**
         * Whether the rows of this section are shown.
         */
        private boolean expanded = true;
        /**
         * The files to display.
         */
        private List<TransferItem> files;
        /**
         * Called when the selection of an entry changes.
         */
        private FolderClickListener folderClickListener;
        /**
         * The title shown in the section header.
         */
        private String headerTitle;
        /**
         * Position of the last folder opened; the list scrolls back to it when it is updated.
         */
        private int lastClickedPosition = 0;

        FileListAdapter(Context context, String title, List<TransferItem> files, FolderClickListener folderClickListener) {
            // In send or receive mode the action bar title shows the count at once.
            // updateSelectionTitle() reads files, so it must come after that field is assigned.
            super(R.layout.media_selection_list_header, R.layout.file_selection_list_row);
            this.headerTitle = title;
            this.files = files;
            if (isSendMode() || isReceiveMode()) {
                updateSelectionTitle();
            }

            this.folderClickListener = folderClickListener;
            setExpanded(false);
        }

        /**
         * Shows whether all, some or none of the entries are selected, and tags the view with that state
         * ("2", "1" or "0").
         *
         * @param selectAllView the header check to update
         */
        private void updateHeaderCheckbox(View selectAllView) {
            ImageView selectAll = (ImageView) selectAllView;
            int selectedCount = countSelected();
            // Example: with 10 entries and 3 selected, the intermediate image and tag "1" are set.
            // An empty list gives 0 == 0, so it shows the checked image and tag "2".
            if (selectedCount == files.size()) {
                selectAll.setImageResource(R.drawable.ic_checkbox);
                selectAll.setTag("2");
            } else if (selectedCount > 0 && selectedCount < files.size()) {
                selectAll.setImageResource(R.drawable.ic_intermidiate);
                selectAll.setTag("1");
            } else {
                selectAll.setImageResource(R.drawable.ic_box);
                selectAll.setTag("0");
            }
        }

        /**
         * Linear scan of every entry. It runs on each header bind and each title update.
         */
        private int countSelected() {
            int selected = 0;

            for (TransferItem item : files) {
                if (item.isSelected()) {
                    selected++;
                }
            }

            return selected;
        }

        private void updateSelectionTitle() {
            // The host must be a JioBaseActivity. Example: with 3 of 10 entries selected, send
            // mode shows "3 " followed by the documents label; any other mode shows "10 " with it.
            if (isSendMode()) {
                ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, countSelected() + " " + FileSelectionFragment.this.getString(R.string.data_type_documents));
            } else {
                ((JioBaseActivity) getActivity()).setDrawerLockAndTitle(1, files.size() + " " + FileSelectionFragment.this.getString(R.string.data_type_documents));
            }
        }

        @Override
        public RecyclerView.ViewHolder createContentHolder(View view) {
            return new FileViewHolder(view);
        }

        /**
         * @return the number of entries in this section, not counting the header
         */
        int getFileCount() {
            return files == null ? 0 : files.size();
        }

        @Override
        public void onBindContent(RecyclerView.ViewHolder holder, final int position, int contentPosition) {
            final MediaEntry entry = (MediaEntry) files.get(position);
            final FileViewHolder fileHolder = (FileViewHolder) holder;
            fileHolder.titleView.setText(entry.getFileName());
            fileHolder.subtitleView.setText(entry.getDirectory());
            // The directory line is shown only for entries whose parent id is 0.
            fileHolder.subtitleView.setVisibility(entry.getParentId() == 0 ? View.VISIBLE : View.GONE);
            fileHolder.checkBox.setChecked(entry.isSelected());

           // The checkbox has already toggled itself when its listener runs, so its new state is
           // passed on. A click on the row frame passes the inverse of the current state instead,
           // which has the same effect.
           fileHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemSelected(fileHolder.checkBox.isChecked(), entry);
                }
            });

               fileHolder.classTypeParent.setOnClickListener(new View.OnClickListener() {
                @Override
                   public void onClick(View v) {
                       setItemSelected(
                               !fileHolder.checkBox.isChecked(), entry);
                   }
               });


            // Defaults for each row; the branch below turns the folder button and the count back
            // on where they apply.
            fileHolder.contentCountView.setVisibility(View.GONE);
            fileHolder.showFolderButton.setVisibility(View.INVISIBLE);
            fileHolder.checkBox.setEnabled(true);

            // Only entries whose isContentsSelected() is false get the folder button and the child
            // count.
            if (!entry.isContentsSelected()) {
               fileHolder.showFolderButton.setVisibility(entry.isContentsSelected()?View.INVISIBLE:View.VISIBLE);
                fileHolder.showFolderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the bound position so that updateAdapter() scrolls back to this
                        // row when the next list arrives.
                        lastClickedPosition = position;
                        onItemClicked(entry);

                    }
                });


                // Example: a ticked entry with 4 children shows "4" in dark grey. With 0 children
                // it shows "0" in light grey and its box can no longer be changed.
                if (entry.isSelected()) {
                    fileHolder.contentCountView.setVisibility(View.VISIBLE);

                    int contentCount = entry.getChildCount();
                    fileHolder.contentCountView.setText(String.valueOf(contentCount));
                    fileHolder.contentCountView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark_grey));
                    if (contentCount == 0) {
                        // nothing to select in an empty folder
                        fileHolder.checkBox.setEnabled(false);
                        fileHolder.contentCountView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_light_grey));
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder createLoadingHolder(View footerView) {
            return new SectionViewHolder(footerView);
        }

        /**
         * Swaps the list in place; the caller must notify the outer adapter, as updateAdapter()
         * does.
         */
        void setFiles(List<TransferItem> files) {
            this.files = files;
        }

        @Override
        public int countContent() {
            // While collapsed the section reports no rows, so only the header is shown.
            return (expanded) ? files.size() : 0;
        }

        @Override
        public void onBindPosition(RecyclerView.ViewHolder holder, final int position) {
            final SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            sectionHolder.titleView.setText(headerTitle);
            sectionHolder.countView.setText(countSelected() + " " + getResources().getString(R.string.selected));

            sectionHolder.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling changes countContent(), so the whole outer adapter is notified
                    // rather than one row.
                    expanded = !expanded;
                    sectionHolder.arrowView.setImageResource(expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
                    mediaAdapter.notifyDataSetChanged();
                }
            });

            sectionHolder.sectionButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag written by updateHeaderCheckbox() decides the action: any tag but
                    // "2" selects every entry, and "2" clears them all. Example: 3 of 10 ticked
                    // gives tag "1", so a tap selects all 10.
                    String tag = (String) sectionHolder.sectionButtonView.getTag();
                    if (!tag.equals("2")) {
                        selectAll(position, true);
                        sectionHolder.sectionButtonView.setTag("2");
                    } else {
                        selectAll(position, false);
                        sectionHolder.sectionButtonView.setTag("0");
                    }

                    mediaAdapter.notifyItemChanged(position);
                }
            });

            updateHeaderCheckbox(sectionHolder.sectionButtonView);
        }

        private void selectAll(int baseIndex, boolean doSelect) {
            // Rows follow the header, so entry i sits at baseIndex + i + 1. Example: a header at 0
            // with 3 entries notifies rows 1, 2 and 3. Ticks made here skip setItemSelected(), so
            // the host listener and the title are not told.
            int index = 0;

            for (TransferItem file : files) {
                file.setSelected(doSelect);
                mediaAdapter.notifyItemChanged(baseIndex + (++index));
            }
        }

        private void setItemSelected(boolean selected, MediaEntry entry) {
            // Each single tick or untick goes through here. The host listener sees it (it acts
            // only on changed entries), and in send mode the title count is refreshed.
            entry.setSelected(selected);
            folderClickListener.onFolderClicked(entry);

            if (isSendMode()) {
                updateSelectionTitle();
            }
        }

        private void onItemClicked(MediaEntry entry) {
            // With no pending change the folder opens at once.
            if (!isRefreshing) {
                openFolder(entry);
            } else {
                // remember the folder; it is opened once the pending change is kept or discarded
                pendingFolder = entry;
                checkTransferBusy();
            }
        }
    }

    private void openFolder(MediaEntry entry) {
        // The entry is pushed before the host is asked for its contents, so the last trail element
        // is the folder being requested.
        logger1.debug(LOG_TAG,"showFolderContent: " + entry);
        parentTrail.addLast(entry);
        callbacks.openFolderById(entry.getItemId());
    }

    private void updateAdapter(List<TransferItem> items) {
        // The first list creates and registers the section. Later lists reuse it, which keeps its
        // expand state, and scroll back to the last opened row. That second branch uses
        // recyclerView2, so it needs onCreateView() to have run.
        StatefulSectionAdapter adapter = mediaAdapter.getSection("files");
        if (adapter == null || !(adapter instanceof FileListAdapter)) {
            mediaAdapter.addSection("files", createFileAdapter(items));
        } else {
            FileListAdapter filesAdapter = (FileListAdapter) adapter;
            recyclerView2.scrollToPosition(filesAdapter.lastClickedPosition);
            filesAdapter.setFiles(items);
            mediaAdapter.notifyDataSetChanged();
        }
    }

    // A null list is shown as an empty one
    public void setFileList(List<TransferItem> items) {
        // Sorts the caller's own list in place before it is shown.
        if (items == null) {
            items = new ArrayList<>();
        } else {
            // sort by file / folder, then by name
            Collections.sort(items, new Comparator<TransferItem>() {
                @Override
                public int compare(TransferItem item1, TransferItem item2) {
                    // Entries whose isContentsSelected() is true sort after the others. Among
                    // them, titles compare ignoring case and a null title goes first. The rest
                    // compare by file name ignoring case. Example: "b.txt", "A.pdf" and such an
                    // entry titled "Docs" sort as A.pdf, b.txt, Docs.
                    boolean isFolder1 = item1.isContentsSelected();
                    boolean isFolder2 = item2.isContentsSelected();
                    if (isFolder1 && isFolder2) {
                        String title1 = item1.getTitle();
                        String title2 = item2.getTitle();
                        if (title1 != null && title2 != null) {
                            return title1.compareToIgnoreCase(title2);
                        } else if (title1 != null) {
                            return 1;
                        } else if (title2 != null) {
                            return -1;
                        }
                        return 0;
                    }
                    if (isFolder1) {
                        return 1;
                    }
                    if (isFolder2) {
                        return -1;
                    }
                    // Both file names must be non-null here, since no null check is made on them.
                    return item1.getFileName().compareToIgnoreCase(item2.getFileName());
                }
            });
        }

        logger1.debug(LOG_TAG,"updateFileList: we have " + items.size() + " files/folders");
        updateAdapter(items);
        updateNoResultsVisibility(items.size());
    }
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_selection, container, false);
        noResultsView = view.findViewById(R.id.no_search_results);
        recyclerView2 = view.findViewById(R.id.recyclerview);
        recyclerView2.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView2.setAdapter(mediaAdapter);




        // Set up search box
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = view.findViewById(R.id.search_bar);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setVisibility(isSendMode() || isReceiveMode() ? View.GONE : View.VISIBLE);
        searchView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_light_grey));
        searchView.setPadding(recyclerPadding/2, 0, recyclerPadding/2, 0);
        // Selection is switched back on when the transfer manager reports that it has finished.
        if (transferState.isFinished()) {
            setSelectionEnabled(true);
        }
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                logger1.debug(LOG_TAG,"onCreateView: mSearchView.onFocusChange newViewFocus? " + hasFocus + ", mSearchSubmit? " + searchSubmitted);
                // Focus loss without a submit means the user left search. The query is cleared,
                // and the folder the search started from is reopened, or the top level (id 0) when
                // the trail is empty.
                if (!hasFocus && !searchSubmitted) {
                    // leaving search mode - going back to the current folder.
                    logger1.debug(LOG_TAG,"onCreateView: mSearchView.onFocusChange user hit back button");
                    searchView.setQuery(null, false);
                    searchSubmitted = false;
                    TransferItem preSearchFolder = parentTrail.peekLast();
                    logger1.debug(LOG_TAG,"onCreateView: mSearchView.onFocusChange: preSearchFolder=" + preSearchFolder);
                    callbacks.openFolderById(preSearchFolder == null ? 0 : preSearchFolder.getItemId());
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                logger1.debug(LOG_TAG,"onCreateView: mSearchView.onQueryTextSubmit: search for \"" + query + "\"");
                callbacks.searchFiles(query);
                // searchSubmitted is set before clearFocus(), so the focus listener sees a submit
                // and keeps the results on screen.
                searchSubmitted = true;
                searchView.clearFocus();
                recyclerView2.requestFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchSubmitted = false;
                // Queries of two or more characters search as the user types. Shorter ones,
                // including an empty box, go back to the pre-search folder. Example: typing "r"
                // reopens the current folder, and "re" starts a search.
                if (newText != null && newText.length() >= 2) {
                    logger1.debug(LOG_TAG,"onCreateView: mSearchView.onQueryTextChange: search for \"" + newText + "\"");
                    callbacks.searchFiles(newText);
                } else {
                    TransferItem preSearchFolder = parentTrail.peekLast();
                    logger1.debug(LOG_TAG,"onCreateView: mSearchView.onQueryTextChange: no valid data. preSearchFolder=" + preSearchFolder);
                    callbacks.openFolderById(preSearchFolder == null ? 0 : preSearchFolder.getItemId());
                }

                return true;
            }
        });
        
        view.findViewById(R.id.root_actionbar_top).setVisibility(View.GONE);

        // set default selection
        RadioButton fileRB= (RadioButton) view.findViewById(R.id.albumButton);
        fileRB.setChecked(true);

        Button btnDone= (Button) view.findViewById(R.id.doneBtn);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While locked only the toast is shown. Otherwise the trail is cleared before
                // refreshList(), so its back step ends at the documents data type unless a folder
                // is parked in pendingFolder.
                if (transferState.isLocked()) {
                    Toast.makeText(getActivity(), R.string.file_selection_busy, Toast.LENGTH_SHORT).show();
                } else {
                    scanFiles(getResources().getStringArray(R.array.dss_done_button));
                    parentTrail.clear();
                    refreshList();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Relies on setFileList() having added the "files" section in onCreate(). The message
        // visibility is set here because the call made there ran before noResultsView existed.
        int listLength = getFileCount();
        logger1.info(LOG_TAG,"onViewCreated: list has " + listLength + " files/folders");
        updateNoResultsVisibility(listLength);
    }

    /**
     * Implemented by the host activity and bound in onAttach(). Folder contents, searches and the
     * switch of data type are all requested through these calls.
     */
    public interface FileSelectionListener {
        /**
         * Request the contents of a folder, passing the trail of folders opened before it.
         *
         * @param folder the folder to open
         * @param parentTrail the folders opened before it
         */
        void updateFileSelection(TransferItem folder, LinkedList<TransferItem> parentTrail);

        /**
         * Request a list of all files or directories under a given folder id.
         *
         * @param folderId the folder to open, 0 for the top level
         */
        void openFolderById(long folderId);

        /**
         * Called when going back from the top level folder.
         *
         * @param contentType the data type to show
         */
        void onDataTypeSelected(String contentType);

        /**
         * Called from checkTransferBusy() when navigation waits on a pending change and the
         * transfer manager is not locked.
         */
        void onDone();

        /**
         * Request a search in the file system.
         *
         * @param searchString defines what to search for
         */
        void searchFiles(String searchString);

        /**
         * Receives true from hasSelection(), and false from refreshList() and from onBackPressed()
         * in send or receive mode.
         */
        void setKeepFiles(boolean keepFiles);
    }

    @Override
    public void onAttach(Context context) {
        // Both callbacks and selectionController come from the activity; a host that lacks either
        // interface fails here with a ClassCastException. With no activity yet, neither field is
        // assigned.
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            callbacks = (FileSelectionListener) activity;
            selectionController = (StatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SearchInterface.searchFiles(String) so we can search for files");
        }
    }

}
