/*
 * Lists, selects and sends device files found through the MediaStore files table, and stores
 * incoming files under a JioSwitch folder on external storage. Queries by parent id, name, id,
 * path or URI become MediaEntry items through parseFilesFromCursor, which reuses already-selected
 * instances. A selection change goes first into pendingSelections and selectionUpdates.
 * applySelectionChanges then folds it into selectedItems, selectedParents, childIdsByParent and
 * the inherited counters, under a static flag lock where the caller takes it. Sending turns each
 * selected entry into a FileObject; receiving pairs metadata from onObjectReceived with the file
 * in createFile, and the media scan callback writes that metadata back.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenlerio.jio.jiocore.ContentConstants;
import com.zenlerio.jio.jiocore.model.FileObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.MediaEntry;
import com.zenlerio.jio.jiocore.model.TransferItem;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.card.CardManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Reads and writes inherited state such as selectedCount, selectedBytes, transferStatus, listener
 * and filesTransferred; data type 7 identifies this manager in every listener and progress call it
 * makes.
 */
public class JioFileManager extends JioMediaManager {

    private static final String className = "JioFileManager";
    private static final transient FileLogger LOG = FileLogger.getInstance();
    /**
     * The only data type returned by getDataTypes.
     */
    private static final int[] transferTypes = new int[]{7};
    /**
     * Static, so the monitor and the flag below are shared by every instance: lockHeld is the flag
     * and lockMonitor is the object waited on. The lock is not reentrant.
     */
    private static final transient Object lockMonitor = new Object();
    private static final AtomicBoolean lockHeld = new AtomicBoolean(false);
    /**
     * Metadata from onObjectReceived, keyed by the sender's file path; createFile removes the
     * entry when that file's bytes arrive. Being transient it may be null after deserialization,
     * and both methods handle that.
     */
    private transient HashMap<String, FileObject> documentMetaData = new HashMap<String, FileObject>();
    /**
     * A single list reused by the browsing methods: each clears and refills it and returns this
     * same instance, so a list a caller holds changes on the next call.
     */
    private final ArrayList<TransferItem> currentList;
    private final File destinationDir;
    /**
     * Selected files by item id; entries whose isSelected is false can remain until
     * nextBatchToAnnounce purges them.
     */
    public final Map<Long, TransferItem> selectedItems;
    /**
     * Folders with at least one selected child, keyed by id; each stored folder's child count
     * holds the number of selected files counted below it.
     */
    public final Map<Long, TransferItem> selectedParents;
    /**
     * Maps a folder id to the ids of its direct children that are currently selected; a folder
     * whose list becomes empty is deselected.
     */
    public final Map<Long, ArrayList<Long>> childIdsByParent;
    /**
     * Items changed in the current selection step, iterated in descending id order;
     * applySelectionChanges consumes and clears it.
     */
    public final Map<Long, TransferItem> pendingSelections;
    /**
     * Clones of changed items that carry the opposite selection flag, in descending id order;
     * applyPendingUpdates consumes and clears it.
     */
    public final Map<Long, TransferItem> selectionUpdates;
    public boolean selectAll;

    public JioFileManager() {
        super();
        currentList = new ArrayList<TransferItem>();
        selectedItems = new HashMap<Long, TransferItem>();
        selectedParents = new HashMap<Long, TransferItem>();
        childIdsByParent = new HashMap<Long, ArrayList<Long>>();
        // Descending order means that for ids 3, 10 and 7 iteration visits 10, then 7, then 3.
        pendingSelections = new TreeMap<Long, TransferItem>(new DescendingIdComparator());
        selectionUpdates = new TreeMap<Long, TransferItem>(new DescendingIdComparator());

        LOG.error(className, "Environment.getExternalStorageDirectory: " + Environment.getExternalStorageDirectory());
        LOG.error(className, "FILE_DEST_DIR: JioSwitch");
        // Received files land below externalStorageDir/JioSwitch; getDestFile refuses any target
        // that resolves outside this directory.
        destinationDir = new File(externalStorageDir, "JioSwitch");
        // A failed mkdirs is only logged, so the constructor still completes even when the
        // directory does not exist.
        if (!destinationDir.exists() || !destinationDir.isDirectory()) {
            boolean directoryCreated = destinationDir.mkdirs();
            LOG.info(className, "transfer destination directory for files " + (directoryCreated ? " created @" + destinationDir.getAbsolutePath() : "NOT CREATED!"));
        }
    }

    /**
     * Spins on the flag under the monitor: getAndSet returns true while another caller owns it, so
     * the thread waits up to one second per round and retries. Interrupts are logged and the wait
     * resumes, so the method returns only once this caller owns the flag.
     */
    private void acquireLock() {
        synchronized (lockMonitor) {
            while (lockHeld.getAndSet(true)) {
                try {
                    lockMonitor.wait(1000L);
                } catch (InterruptedException iex) {
                    LOG.debug(className, "acquireLock: wait interrupted");
                }
            }
        }
    }

    /**
     * Clears the flag and wakes one waiter. Each acquireLock needs exactly one matching call here,
     * or every later caller waits indefinitely.
     */
    private void releaseLock() {
        synchronized (lockMonitor) {
            lockHeld.set(false);
            lockMonitor.notify();
        }
    }

    /**
     * Reads the flag without the monitor, so the answer can already be out of date when the caller
     * acts on it.
     */
    public boolean isLocked() {
        return lockHeld.get();
    }

    /**
     * Replays selectionUpdates into the stored selection under the lock. For a file already in
     * selectedItems, the stored copy takes the clone's flag and the counters move by one item and
     * its size. A file not yet stored is added only when the clone is selected. Folders adjust
     * their parent through updateParentSelection, with the parent found in selectedParents or else
     * among the same updates.
     */
    public void applyPendingUpdates() {
        if ((selectionUpdates != null) && !selectionUpdates.isEmpty()) {
            acquireLock();
            for (TransferItem item : selectionUpdates.values()) {
                TransferItem transferItem = null;
                int childCount = 0;

                // isContentsSelected is set from File.isFile in parseFilesFromCursor, so true
                // marks a plain file.
                if (item.isContentsSelected()) { // files only
                    if (selectedItems.containsKey(item.getItemId())) {
                        if (selectedParents.containsKey(item.getParentId())) { // parent folders
                            transferItem = selectedParents.get(item.getParentId());
                            childCount = transferItem.getChildCount();
                        }
                        TransferItem selected = selectedItems.get(item.getItemId());
                        selected.setSelected(item.isSelected());
                        if (!selected.isSelected()) {
                            childCount--;
                            // selectedBytes moves by the size that parseFilesFromCursor stored as
                            // a string in the mime-type field.
                            selectedCount--;
                            selectedBytes -= ((MediaEntry) selected).getMimeTypeAsLong();
                            selectedItems.remove(selected.getItemId());
                        } else {
                            childCount++;
                            selectedCount++;
                            selectedBytes += ((MediaEntry) selected).getMimeTypeAsLong();
                            selectedItems.put(selected.getItemId(), selected);
                        }
                    } else {
                        if (item.isSelected()) {
                            selectedCount++;
                            selectedBytes += ((MediaEntry) item).getMimeTypeAsLong();
                            selectedItems.put(item.getItemId(), item);
                        }
                        // A file with no stored copy still adjusts its parent's count when that
                        // parent is among the same updates.
                        if (selectionUpdates.containsKey(item.getParentId())) { // parent folders
                            transferItem = selectionUpdates.get(item.getParentId());
                            childCount = transferItem.getChildCount();
                        }
                    }
                } else {  // parent folders only
                    if (selectedParents.containsKey(item.getParentId())) {
                        // Swapping in the stored folder makes updateParentSelection read the child
                        // count kept in selectedParents rather than the clone's.
                        if (selectedParents.containsKey(item.getItemId())) { // use the stored copy of this folder
                            item = selectedParents.get(item.getItemId());
                        }
                        transferItem = selectedParents.get(item.getParentId());
                    } else if (selectionUpdates.containsKey(item.getParentId())) {
                        transferItem = selectionUpdates.get(item.getParentId());
                    } else if (selectedParents.containsKey(item.getItemId())) {
                        TransferItem selected = selectedParents.get(item.getItemId());
                        if (!selected.isSelected()) {
                            selectedParents.remove(item.getItemId());
                        }
                    }
                    if (transferItem != null) {
                        childCount = transferItem.getChildCount();
                    }
                }
                if (transferItem != null) { // parent folder
                    updateParentSelection(item, transferItem, childCount);
                }
            }
            // Cleared after the loop, because clearing during iteration would invalidate the
            // values view being walked.
            selectionUpdates.clear();
            releaseLock();
        }
    }

    /**
     * Returns the shared currentList, which is left empty when the folder has no rows that pass
     * parsing.
     */
    public ArrayList<TransferItem> getFileListByParent(long parentId) {
        currentList.clear();
        LOG.info(className, "getFileList: items with parent id=" + parentId);
        ArrayList<TransferItem> transferItems = queryChildFiles(parentId);
        if (null != transferItems && !transferItems.isEmpty()) {
            currentList.addAll(transferItems);
        }
        return currentList;
    }

    /**
     * A null constraint lists entries whose parent id is 0. Otherwise a name search runs, and it
     * returns null rather than an empty list when nothing matches.
     */
    public ArrayList<TransferItem> getFileList(String constraint) {
        return (constraint == null) ? getTopLevelFileList() : queryFilesByName(constraint);
    }

    @Override
    public void cancelTransfer() {
        // transferSelected and parseFilesFromCursor check for code 3 and stop at their next item
        // or row.
        transferStatus = 3;
    }

    @Override
    public void resetTransfer() {
        // Clears the progress counters and any metadata still waiting for its file, so the next
        // transfer counts from zero.
        LOG.debug(className, "RESET TRANSFER was mClassItemsTransferred=" + itemsTransferred + ", mBytesTransferred=" + bytesTransferred);
        itemsTransferred = 0;
        bytesTransferred = 0;
        itemsProcessed = 0;
        documentMetaData.clear();
    }

    @Override
    public String getSummary() {
        return super.statusSummary("Files");
    }

    @Override
    public void onTransferStart2() {
        // Status 0 is set first, so a cancel during transferSelected (status 3) skips the announce
        // step. Any exception sets status 4 and reports the error state. The elapsed time is
        // logged in milliseconds, with nanoseconds divided by 1,000,000.
        long startNanos = System.nanoTime();
        transferStatus = 0;
        try {
            transferSelected();
            if (transferStatus == 0) {
                if (listener != null) {
                    // transferClassStatus is used here to report a state text, not only errors.
                    listener.transferClassStatus(7, "TRANSFERRING");
                }
                announceFiles2("DOCUMENT REPLICATION " + System.currentTimeMillis());
            }
            LOG.info(className, "startTransfer: files announced? mTransferStatus=" + transferStatus);
        } catch (Exception e) {
            LOG.error(className, "startTransfer: Problem with transferring DOCUMENTs: " + e.toString() + ", mTransferStatus was " + transferStatus);
            transferStatus = 4;
            if (listener != null) {
                listener.transferClassStatus(7, "ERROR");
            }
        }
        long duration = System.nanoTime() - startNanos;
        LOG.info(className, "SENDING startTransfer: DONE time taken: " + (duration / 1000000) + "mS, mTransferStatus is " + transferStatus);
    }

    /**
     * Purges deselected entries under the lock before a new batch, and surviving files get
     * partiallySelected set to their isSelected value, true. Ids to drop are gathered first and
     * removed after each loop, because removing inside a for-each over values throws
     * ConcurrentModificationException. Putting an existing key again is not a structural change,
     * so it is allowed inside the loop. A dropped folder also loses its child id list.
     */
    public void nextBatchToAnnounce() {
        // Cleared before the early return, so it is emptied even when nothing is selected.
        pendingSelections.clear();
        if (selectedItems.isEmpty()) { // nothing selected
            return;
        }

        acquireLock();

        ArrayList<Long> obsoleteIds = new ArrayList<Long>();
        for (TransferItem item : selectedItems.values()) {
            if (!item.isSelected()) {
                obsoleteIds.add(item.getItemId());
            } else {
                item.setPartiallySelected(item.isSelected());
                selectedItems.put(item.getItemId(), item);
            }
        }

        for (Long obsoleteId : obsoleteIds) {
            selectedItems.remove(obsoleteId);
        }

        obsoleteIds.clear();

        for (TransferItem item : selectedParents.values()) {
            if (!item.isSelected()) {
                obsoleteIds.add(item.getItemId());
                childIdsByParent.remove(item.getItemId());
            }
        }

        for (Long obsoleteId : obsoleteIds) {
            selectedParents.remove(obsoleteId);
        }

        obsoleteIds.clear();
        releaseLock();
    }

    /**
     * Paths come from CardManager for this transfer's start time and data type 7; while paused the
     * lookup uses "completed" as the source name instead of sourceName.
     */
    List<String> getSelectedFilePaths() {
        return CardManager.peekInstance().getTransferPaths(startTime, 7, paused ? "completed" : sourceName);
    }

    /**
     * Turns the stored path list into MediaEntry items by querying MediaStore in groups of paths,
     * then marks every result selected through addSelectedFiles. currentList is refilled only when
     * the final group returned rows.
     */
    public ArrayList<TransferItem> getResendAndSummaryFiles() {
        ArrayList<String> filePathList = (ArrayList<String>) getSelectedFilePaths();
        LOG.debug(className, "getFilesListResendAndSummary: filePathList= " + filePathList.size());
        if (null == filePathList) {
            return null;
        }
        if (currentList.size() > 0) {
            currentList.clear();
        }
        ArrayList<String> missedFilesList = new ArrayList<String>();
        ArrayList<TransferItem> resultingList = new ArrayList<TransferItem>();
        int totalAdded = 0;
        // Each path is buffered; a full buffer is queried and emptied, and whatever remains after
        // the loop is queried once more below.
        for (String path : filePathList) {
            if (!new File(path).exists()) {
                finished = true;
            }
            missedFilesList.add(path);
            // query in batches of 500 paths
            if (totalAdded == 500) {
                ArrayList<TransferItem> missedFiles = this.queryFilesByPaths(missedFilesList);
                resultingList.addAll(missedFiles);
                missedFilesList.clear();
                totalAdded = 0;
            }
            totalAdded++;
        }
        ArrayList<TransferItem> missedFiles = this.queryFilesByPaths(missedFilesList);
        resultingList.addAll(missedFiles);
        if (null != missedFiles && !missedFiles.isEmpty()) {
            currentList.addAll(resultingList);
        }
        // Selection goes through updateSelection, so files already in the pending maps are
        // replaced by these instances.
        addSelectedFiles(resultingList);
        return resultingList;
    }

    public Map<Long, TransferItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Counts map entries, which can include files whose flag is false until nextBatchToAnnounce
     * runs; the inherited selectedCount is kept separately.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Recomputes the total from selected files only, parsing the size string that
     * parseFilesFromCursor stores in the mime-type field; a non-numeric value there throws
     * NumberFormatException.
     */
    public long getSelectedBytes() {
        long bytes = 0;
        for (TransferItem selected : selectedItems.values()) {
            if (selected.isSelected()) {
                bytes += Long.parseLong(selected.getMimeType());
            }
        }
        return bytes;
    }

    /**
     * Parent id 0 marks top-level entries, the same root value at which collectParentChain stops
     * walking.
     */
    public ArrayList<TransferItem> getTopLevelFileList() {
        currentList.clear();
        LOG.info(className, "getTopLevelFileList: items with parent id=0");
        ArrayList<TransferItem> transferItems = queryChildFiles(0L);
        if (null != transferItems && !transferItems.isEmpty()) {
            currentList.addAll(transferItems);
        }
        return currentList;
    }

    /**
     * Matches the text anywhere in the title or display name, so "rep" becomes "%rep%". Under SQL
     * LIKE, any % or _ in the text also acts as a wildcard. Returns null when the cursor is null
     * or has no rows.
     */
    private ArrayList<TransferItem> queryFilesByName(String name) {
        String pattern = "%" + name + "%";
        String[] selectionArgs = new String[]{pattern, pattern};
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(mediaUri, ContentConstants.mediaProjection, "title LIKE ? OR _display_name LIKE ?", selectionArgs, null);
        ArrayList<TransferItem> mediaObjects = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                mediaObjects = parseFilesFromCursor(cursor);
            }
            cursor.close();
        }
        return mediaObjects;
    }

    /**
     * Returns the first parsed row for the id. It returns null when the row is missing or
     * parseFilesFromCursor filters it out, for example a hidden or unreadable path.
     */
    private TransferItem queryFileById(long fileId) {
        String selection = MediaStore.Files.FileColumns._ID + "==?";
        String[] selectionArgs = new String[]{String.valueOf(fileId)};
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(mediaUri, ContentConstants.mediaProjection, selection, selectionArgs, null);
        TransferItem mediaObject = null;
        if (cursor != null) {
            int count = cursor.getCount();
            if (0 < count) {
                ArrayList<TransferItem> mediaObjects = parseFilesFromCursor(cursor);
                if (!mediaObjects.isEmpty()) {
                    mediaObject = mediaObjects.get(0);
                }
            }
            cursor.close();
        }
        return mediaObject;
    }

    @Override
    public int[] getDataTypes() {
        return transferTypes;
    }

    /**
     * Returns null, not an empty list, when the folder has no rows, so each caller checks for
     * null.
     */
    private ArrayList<TransferItem> queryChildFiles(long parentId) {
        String selection = MediaStore.Files.FileColumns.PARENT + "==?";
        String[] selectionArgs = new String[]{String.valueOf(parentId)};
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(mediaUri, ContentConstants.mediaProjection, selection, selectionArgs, null);
        ArrayList<TransferItem> mediaObjects = null;
        if (cursor != null) {
            int count = cursor.getCount();
            if (0 < count) {
                mediaObjects = parseFilesFromCursor(cursor);
            }
            cursor.close();
        }
        return mediaObjects;
    }

    /**
     * Records a user toggle under the lock. The item goes into the pending maps; for a folder, so
     * does everything below it. Every ancestor from the root down takes the item's new flag and is
     * recorded too. applySelectionChanges then updates the counters and parent child lists. The
     * caller's folder list is reused when it already spans from the root to the item's parent.
     */
    public void updateFileSelection(TransferItem item, LinkedList<TransferItem> mediaFolderList) {
        acquireLock();
        LOG.info(className, "updateFileSelection: mediaObject " + item.getItemId() + " \""
                + item.getFileName() + "\" is changed? " + item.isChanged() + ", is selected? " + item.isSelected());

        updateSelection(item);
        LOG.info(className, "updateFileSelection: media object " + item);

        LinkedList<TransferItem> verifiedFolderList = collectParentChain(item, mediaFolderList);
        LOG.info(className, "updateFileSelection: verified folder list " + mediaFolderList);

        if (verifiedFolderList != null) {
            LOG.debug(className, "updateFileSelection: mediaFolderList " + mediaFolderList);
            for (TransferItem mediaFolder : verifiedFolderList) {
                // collectParentChain prepends null when an ancestor lookup fails, so such entries
                // are skipped.
                if (mediaFolder != null) {
                    mediaFolder.setSelected(item.isSelected());
                    pendingSelections.put(mediaFolder.getItemId(), mediaFolder);

                    try {
                        // The clone carries the opposite flag, so selectionUpdates holds the state
                        // from before this toggle.
                        TransferItem oldObject = mediaFolder.clone();
                        oldObject.setSelected(!mediaFolder.isSelected());
                        selectionUpdates.put(mediaFolder.getItemId(), oldObject);
                    } catch (CloneNotSupportedException cnsex) {
                        LOG.error(className, "updateFileSelection: " + cnsex.toString());
                    }
                }
            }
        }
        applySelectionChanges();
        releaseLock();
    }

    /**
     * Selecting walks every top-level entry recursively through updateSelection and applies the
     * counts once. Deselecting empties all three selection maps and zeroes both counters directly.
     */
    public void setSelectAll(boolean isSelected) {
        if (isSelected) {
            ArrayList<TransferItem> transferItems = queryChildFiles(0L);
            if (transferItems != null) {
                for (TransferItem childItem : transferItems) {
                    childItem.setSelected(true);
                    updateSelection(childItem);
                }
                applySelectionChanges();
            }
        } else {
            selectedItems.clear();
            selectedParents.clear();
            childIdsByParent.clear();
            selectedCount = 0;
            selectedBytes = 0;
        }
        selectAll = isSelected;
    }

    /**
     * Recursive: records the item in pendingSelections and a flag-flipped clone in
     * selectionUpdates. For a folder it then queries the children, gives each the folder's flag
     * and recurses, so the whole subtree is recorded. Files whose isChanged is false are skipped,
     * so unchanged files do not move the counters. Entries are keyed by id, so recording the same
     * item again replaces the earlier entry.
     */
    private void updateSelection(TransferItem transferObject) {
        if (transferObject.isContentsSelected() && !transferObject.isChanged()) { //file and not flipped
            return;
        }
        pendingSelections.put(transferObject.getItemId(), transferObject);
        try {
            TransferItem oldObject = transferObject.clone();
            oldObject.setSelected(!transferObject.isSelected());
            selectionUpdates.put(transferObject.getItemId(), oldObject);
        } catch (CloneNotSupportedException cnsex) {
            LOG.error(className, "updateSelection: " + cnsex.toString());
        }

        if (!transferObject.isContentsSelected()) { // a parent folder
            ArrayList<TransferItem> transferItems = queryChildFiles(transferObject.getItemId());
            if ((transferItems != null) && !transferItems.isEmpty()) {
                for (TransferItem item : transferItems) {
                    item.setSelected(transferObject.isSelected());
                    updateSelection(item);
                }
            }
        }
    }

    /**
     * Only existing, readable, non-hidden regular files or directories pass; parseFilesFromCursor
     * skips every other path.
     */
    private boolean isReadableFile(File thisFile) {
        return thisFile != null && thisFile.exists() && (thisFile.isFile() || thisFile.isDirectory()) && thisFile.canRead() && !thisFile.isHidden();
    }

    private String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return new File(path).getName();
    }

    /**
     * Rebuilds the selection from the stored path list and reports the item count, with zero
     * bytes, to the progress listener.
     */
    @Override
    public void runTransfer(DataManager.ProgressListener listener) {
        ArrayList<TransferItem> missedFiles = getResendAndSummaryFiles();
        addSelectedFiles(missedFiles);
        LOG.debug(className, "initItemCount: first level has " + ((missedFiles == null) ? 0 : missedFiles.size()) + " files/folders");
        LOG.debug(className, "initItemCount: mTotalSelectedItem=" + selectedCount);
        LOG.debug(className, "initItemCount: mTotalSelectedByte=" + selectedBytes);
        listener.onProgress(7, ((missedFiles == null) ? 0 : missedFiles.size()), 0l);
    }

    /**
     * Gives every item and its subtree one flag, then updates the counters in a single pass.
     */
    public void setItemsSelected(boolean isSelected, ArrayList<TransferItem> items) {
        if (items != null) {
            for (TransferItem item : items) {
                item.setSelected(isSelected);
                updateSelection(item);
            }
            applySelectionChanges();
        }
    }

    /**
     * Folds pendingSelections into selectedItems and the counters: each file moves selectedCount
     * by one and selectedBytes by its size, up or down with its flag. Every entry, file or folder,
     * then updates its parent through updateParentSelectionCount. The map iterates in descending
     * id order, so for ids 12 and 4 entry 12 is handled first.
     */
    private void applySelectionChanges() {
        if (pendingSelections.isEmpty()) {
            LOG.info(className, "applySelectionChanges: mSelectionMap is empty");
            return;
        } else {
            for (TransferItem select : pendingSelections.values()) {
                if (select.isContentsSelected()) { // files
                    if (select.isSelected()) {
                        selectedCount++;
                        selectedBytes += ((MediaEntry) select).getMimeTypeAsLong();
                        selectedItems.put(select.getItemId(), select);
                    } else {
                        selectedCount--;
                        selectedBytes -= ((MediaEntry) select).getMimeTypeAsLong();
                        selectedItems.remove(select.getItemId());
                    }
                }
                updateParentSelectionCount(select);
            }
            pendingSelections.clear();
        }
    }

    /**
     * Counts the same way as applySelectionChanges but does not touch parents, so folder child
     * counts and childIdsByParent keep their values.
     */
    private void applySelectionChangesBatch() {
        if (pendingSelections.isEmpty()) {
            LOG.info(className, "applySelectionChanges: mSelectionMap is empty");
            return;
        } else {
            for (TransferItem select : pendingSelections.values()) {
                if (select.isContentsSelected()) { // files
                    if (select.isSelected()) {
                        selectedCount++;
                        selectedBytes += ((MediaEntry) select).getMimeTypeAsLong();
                        selectedItems.put(select.getItemId(), select);
                    } else {
                        selectedCount--;
                        selectedBytes -= ((MediaEntry) select).getMimeTypeAsLong();
                        selectedItems.remove(select.getItemId());
                    }
                }
            }
            pendingSelections.clear();
        }
    }

    /**
     * Marks every item and its subtree selected and sets selectAll, which happens even when the
     * list is null.
     */
    public void addSelectedFiles(ArrayList<TransferItem> items) {
        if (items != null) {
            for (TransferItem item : items) {
                item.setSelected(true);
                updateSelection(item);
            }
            applySelectionChangesBatch();
        }
        selectAll = true;
    }

    /**
     * Updates the parent of a changed item, but only when that parent is itself in
     * pendingSelections. A file moves the parent's count by one. For a folder the count is
     * rebuilt: each other selected child adds one if it is a file, or its own child count if it is
     * a folder, plus the item's count when selected. Siblings 5 (a file) and 8 (a folder holding
     * 3), with folder 9 holding 2, give 1 + 3 + 2 = 6.
     */
    private void updateParentSelectionCount(TransferItem item) {
        TransferItem parent = null;
        parent = pendingSelections.get(item.getParentId());

        if (parent == null) {
            return;
        }
        int childCount = parent.getChildCount();
        if (item.isContentsSelected()) { // a file
            if (item.isSelected()) {
                childCount++;
            } else {
                childCount--;
            }
        } else {
            int addCount = 0;
            if (childIdsByParent.containsKey(parent.getItemId())) {
                ArrayList<Long> childrenIds = childIdsByParent.get(parent.getItemId());
                for (Long id : childrenIds) {
                    if (id == item.getItemId()) {
                        continue; // don't count myself
                    }
                    if (selectedItems.containsKey(id)) { // files
                        addCount++;
                    } else {
                        if (selectedParents.containsKey(id)) {
                            TransferItem transferItem = selectedParents.get(id);
                            addCount += transferItem.getChildCount();
                        }
                    }
                }
            }
            childCount = addCount + (item.isSelected() ? item.getChildCount() : 0);
        }

        parent.setChildCount(childCount);
        ArrayList<Long> children = childIdsByParent.get(parent.getItemId());
        // A selected child makes the parent selected, adds the child id only once and keeps the
        // parent in selectedParents.
        if (item.isSelected()) {
            parent.setSelected(true);
            if ((children == null) || !children.contains(item.getItemId())) { // new child
                if (children == null) {
                    children = new ArrayList<Long>();
                }
                children.add(item.getItemId());
                childIdsByParent.put(parent.getItemId(), children);
            }
            selectedParents.put(parent.getItemId(), parent);
        } else { // child not selected
            if (children != null && children.contains(item.getItemId())) { // this child was selected before
                children.remove(item.getItemId());
            }
            // The parent stays selected while any other child id remains; otherwise it is
            // deselected and removed from both maps.
            if (children != null && !children.isEmpty()) {  // other children still selected
                parent.setSelected(true);
                childIdsByParent.put(parent.getItemId(), children);
                selectedParents.put(parent.getItemId(), parent);
            } else {
                parent.setSelected(false);
                childIdsByParent.remove(parent.getItemId());
                selectedParents.remove(parent.getItemId());
            }
        }
    }

    /**
     * Used by applyPendingUpdates, where the parent and the file count come from the caller;
     * folder counts are rebuilt as in updateParentSelectionCount. On deselection the child folder
     * is also removed from selectedParents. A parent left with no children is only flagged
     * unselected and stays in the map until nextBatchToAnnounce drops it.
     */
    private void updateParentSelection(TransferItem item, TransferItem parent, int childCount) {
        if (!item.isContentsSelected()) {
            int addCount = 0;
            if (childIdsByParent.containsKey(parent.getItemId())) {
                ArrayList<Long> childrenIds = childIdsByParent.get(parent.getItemId());
                for (Long id : childrenIds) {
                    if (id == item.getItemId()) {
                        continue; // don't count myself
                    }
                    if (selectedItems.containsKey(id)) { // files
                        addCount++;
                    } else {
                        if (selectedParents.containsKey(id)) {
                            TransferItem transferItem = selectedParents.get(id);
                            addCount += transferItem.getChildCount();
                        }
                    }
                }
            }
            childCount = addCount + (item.isSelected() ? item.getChildCount() : 0);
        }

        parent.setChildCount(childCount);
        ArrayList<Long> children = childIdsByParent.get(parent.getItemId());
        if (item.isSelected()) {
            parent.setSelected(true);
            if ((children == null) || !children.contains(item.getItemId())) { // new child
                if (children == null) {
                    children = new ArrayList<Long>();
                }
                children.add(item.getItemId());
                childIdsByParent.put(parent.getItemId(), children);
            }
            selectedParents.put(parent.getItemId(), parent);
        } else { // child not selected
            if (children != null && children.contains(item.getItemId())) { // this child was selected before
                children.remove(item.getItemId());
                selectedParents.remove(item.getItemId());
            }
            if (children != null && !children.isEmpty()) {  // other children still selected
                parent.setSelected(true);
                childIdsByParent.put(parent.getItemId(), children);
                selectedParents.put(parent.getItemId(), parent);
            } else {
                parent.setSelected(false);
                childIdsByParent.remove(parent.getItemId());
            }
        }
    }

    /**
     * Returns the ancestors of the item, ordered from the root down. The given list is accepted as
     * it is when a root-level entry (parent 0) is found in it and the chain of parent ids reaches
     * the item's parent. Otherwise the list is emptied and rebuilt by querying each ancestor. A
     * top-level item returns the list unchanged, possibly null.
     */
    private LinkedList<TransferItem> collectParentChain(TransferItem item, LinkedList<TransferItem> parentList) {
        long parentId = item.getParentId();
        if (parentId == 0) {
            return parentList;
        }
        if (parentList != null) {
            boolean rootDir = false;
            boolean parentItem = false;
            long parId = 0;
            for (TransferItem par : parentList) {
                if (par == null) {
                    continue;
                }
                long id = par.getParentId();
                if (id == 0) { // topmost parent
                    rootDir = true;
                    parId = par.getItemId();
                }
                if (parId == id) { // next level
                    parId = par.getItemId();
                }
                if (parId == parentId) {
                    parentItem = true; // closest parent
                }
                if (rootDir && parentItem) {
                    return parentList; // parent hierarchy collected
                }
            }
            parentList.clear();
        }
        // Walks upward and prepends, so the list ends root-first: for parent 30, whose parent is
        // 20, whose parent is 0, the result is [20, 30]. A failed lookup prepends null and ends
        // the walk with id 0.
        while (parentId != 0) {
            TransferItem mediaObject = queryFileById(parentId);
            parentId = (mediaObject == null) ? 0 : mediaObject.getParentId();
            if (parentList == null) {
                parentList = new LinkedList<TransferItem>();
            }
            parentList.addFirst(mediaObject); // prepend
        }
        return parentList;
    }

    @Override
    public void onTransferStart() {
        LOG.info(className, "handleFilesCancelled()");
        super.handleFilesCancelled2(7, "DOCUMENT REPLICATION " + System.currentTimeMillis());
    }

    @Override
    public void onTransferFinished() {
        LOG.info(className, "handleFilesConfirmed()");
        super.handleFilesConfirmed2(7, "DOCUMENT REPLICATION " + System.currentTimeMillis());
    }

    @Override
    public void onFileProgress(String path, long startBytes, long totalBytes) {
        super.handleFileProgress(7, path, startBytes, totalBytes);
    }

    @Override
    public void onFileChunk(String path, long totalBytes) {
        super.handleFileConfirmed2(7, path, totalBytes);
    }

    @Override
    public void onFileDone(String path, long startBytes, long totalBytes) {
        super.handleFileStart(7, path, startBytes, totalBytes);
    }

    @Override
    protected MediaScannerConnection.OnScanCompletedListener createScanListener(final JioTransferObject transferObject) {
        LOG.debug(className, "createScanCompletedListener: transferObject=" + transferObject);
        return new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                LOG.info(className, "onScanCompleted: path=" + path + ", new uri=" + (uri == null ? "NULL" : uri.toString()) + " for transferObject=" + transferObject);
                if (transferObject == null) {
                    return;
                }
                saveDocumentMetadata(uri, (FileObject) transferObject);
            }
        };
    }

    @Override
    public synchronized void onObjectReceived(JioTransferObject transferObject) {
        if (!arePermissionsGranted()) {
            LOG.error(className, "Permissions are required");
            return;
        }
        if (listener != null) {
            listener.transferClassStatus(7, "REPLICATING");
        }

        FileObject fileObject = (FileObject) transferObject;
        if (documentMetaData == null) {
            documentMetaData = new HashMap<String, FileObject>();
        }
        documentMetaData.put(fileObject.getFilePath(), fileObject);
        LOG.info(className, "handleObjectReceived: there are now " + ((documentMetaData == null) ? "-" : documentMetaData.size()) + " DOCUMENT objects");
    }

    @Override
    public File createFile(String filePath, byte[] senderChecksum, long declaredFilesize, int dataType) {
        LOG.debug(className, "handleFileReceived(" + filePath + ") declared filesize=" + declaredFilesize + ", status=" + dataType);
        if (dataType == 3) {
            return null;
        }

        FileObject document;
        synchronized (this) {
            document = (documentMetaData == null) ? null : documentMetaData.remove(filePath);
        }
        LOG.debug(className, "handleFileReceived(" + filePath + ") jioDoc=" + document);

        File destinationFile = getDestFile(document, filePath);
        if (destinationFile == null) {
            LOG.error(className, "handleFileReceived(" + filePath + ") destination is outside " + destinationDir.getAbsolutePath());
            return null;
        }
        File savedFile = super.handleFileReceived(7, document, destinationFile, filePath, declaredFilesize);
        LOG.debug(className, "handleFileReceived(" + filePath + ") saved to " + ((savedFile == null) ? "-" : savedFile.getAbsolutePath()));

        return savedFile;
    }

    /**
     * Uses the sender's album name and file name, and falls back to the parent and name of the
     * sender's path. File(File, String) places even an absolute child under the base, so
     * "/storage/emulated/0/Docs/a.pdf" ends up at destinationDir/storage/emulated/0/Docs/a.pdf. A
     * name that resolves outside its base, such as "../x", or a file equal to its folder returns
     * null before any directory is created.
     */
    private File getDestFile(FileObject transferObject, String filePath) {
        String path = (transferObject == null) ? null : transferObject.getAlbumName();
        if (path == null) {
            path = getParentPath(filePath);
        }
        String name = (transferObject == null) ? null : transferObject.getFileName();
        if (name == null) {
            name = getFileName(filePath);
        }

        File dirFile = new File(destinationDir, path);
        File destFile = new File(dirFile, name);
        if (!isInsideDirectory(destinationDir, dirFile) || !isInsideDirectory(dirFile, destFile) || destFile.equals(dirFile)) {
            return null;
        }
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        LOG.debug(className, "getDestFile: " + dirFile.getAbsolutePath() + " created? " + dirFile.exists() + ", is directory? " + dirFile.isDirectory()
                + ", is readable? " + dirFile.canRead() + ", is writable? " + dirFile.canWrite() + ", can execute? " + dirFile.canExecute());
        return destFile;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator check stops a sibling such as JioSwitch2 from matching the base JioSwitch. A path
     * that cannot be made canonical counts as outside.
     */
    private boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String getParentPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        return new File(filePath).getParent();
    }

    /**
     * Shortens paths for display: with deviceTopLevel "/storage/emulated/0",
     * "/storage/emulated/0/Docs" becomes "DEVICE/Docs". The device prefix is tried before the SD
     * card prefix, and an unmatched path is returned unchanged.
     */
    private String toDisplayPath(String path) {
        if ((path != null) && (deviceTopLevel != null) && path.startsWith(deviceTopLevel)) {
            path = "DEVICE" + path.substring(deviceTopLevel.length());
        } else {
            if ((path != null) && (sdcardTopLevel != null) && path.startsWith(sdcardTopLevel)) {
                path = "SDCARD" + path.substring(sdcardTopLevel.length());
            }
        }
        return path;
    }

    /**
     * Only non-null values are put, so columns the sender did not supply keep whatever the scanner
     * wrote.
     */
    private void saveDocumentMetadata(Uri uri, FileObject document) {
        String title = document.getTitle();
        String displayName = document.getDisplayName();
        String mimeType = document.getMimeType();
        String size = document.getSize();
        String dateTaken = document.getDateAdded();
        String dateModified = document.getDateModified();

        ContentValues contentValues = new ContentValues();

        if (title != null) {
            contentValues.put(MediaStore.Files.FileColumns.TITLE, title);
        }
        if (displayName != null) {
            contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
        }
        if (mimeType != null) {
            contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        }
        if (size != null) {
            contentValues.put(MediaStore.Files.FileColumns.SIZE, size);
        }
        if (dateTaken != null) {
            contentValues.put(MediaStore.Files.FileColumns.DATE_ADDED, dateTaken);
        }
        if (dateModified != null) {
            contentValues.put(MediaStore.Files.FileColumns.DATE_MODIFIED, dateModified);
        }

        updateMediaMetadata2(uri, contentValues);
        LOG.info(className, "saveDOCUMENT: DONE");
    }

    @Override
    protected void updateMediaMetadata2(Uri uri, ContentValues contentValues) {
        LOG.info(className, "updateMediaMetadata(" + uri + "," + contentValues + ")");
        ContentResolver cr = JioSwitchApplication.getAppContext().getContentResolver();
        try {
            int count = cr.update(uri, contentValues, null, null);
            LOG.debug(className, "updateMediaMetadata: updated " + count + " rows");
        } catch (Exception ex) {
            LOG.error(className, "updateMediaMetadata: cannot update " + uri + " with " + contentValues + ": " + ex.toString());
            ex.printStackTrace();
        }
    }

    @Override
    protected void addToMediaStore2(File file, MediaScannerConnection.OnScanCompletedListener listener) {
        if (listener != null) {
            LOG.info(className, "addToMediaStore(" + file + "," + listener + ")");
            String[] paths = {file.getAbsolutePath()};
            MediaScannerConnection.scanFile(JioSwitchApplication.getAppContext(), paths, null, listener);
        }
    }

    @Override
    public String getName2() {
        return "Files";
    }

    @Override
    public int getDataType() {
        return 7;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    /**
     * Reports how many top-level entries exist, regardless of selection; the selection counters
     * are only logged.
     */
    @Override
    public void countItems(DataManager.ProgressListener listener) {
        ArrayList<TransferItem> missedFiles = queryChildFiles(0);
        LOG.debug(className, "initItemCount: first level has " + ((missedFiles == null) ? 0 : missedFiles.size()) + " files/folders");
        LOG.debug(className, "initItemCount: mTotalSelectedItem=" + selectedCount);
        LOG.debug(className, "initItemCount: mTotalSelectedByte=" + selectedBytes);
        listener.onProgress(7, ((missedFiles == null) ? 0 : missedFiles.size()), 0l);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void updateUi() {

    }

    @Override
    public void transferUris(DataManager.ProgressListener listener, ArrayList<Uri> uris) {
        bytesTotal = 0;
        itemsTotal = 0;
        ArrayList<TransferItem> missedFiles = queryFilesByUris(uris);
        addSelectedFiles(missedFiles);
        listener.onProgress(7, ((missedFiles == null) ? 0 : missedFiles.size()), 0l);
    }

    /**
     * Sends metadata for each selected file. It stops when status becomes 3 and skips paths
     * already in filesTransferred. added counts every entry visited, so the third of three entries
     * is sent with isLastFile true. The total is read once, before the loop, and used in the
     * "REPLICATING n/total" status text.
     */
    private void transferSelected() {
        if (selectedItems.isEmpty()) {
            LOG.info(className, "transferFromSelected: nothing to transfer");
            return;
        } else {
            int selectedCount = selectedItems.size();
            // The send queue is cleared under DataManager.lock before this pass queues new
            // entries.
            synchronized (DataManager.lock) {
                filesToTransfer.clear();
                if (listener != null) {
                    listener.transferClassStatus(7, "REPLICATING 0/" + selectedCount);
                }
            }
            int added = 0;
            for (TransferItem selected : selectedItems.values()) {
                added++;
                if (transferStatus == 3) {
                    LOG.info(className, "transferFromSelected: cancelled");
                    break;
                } else {
                    if (filesTransferred.contains(selected.getPath())) {
                        LOG.info(className, "transferFromSelected: " + selected.getPath() + " has been transferred already");
                        continue;
                    }
                    try {
                        MediaEntry item = (MediaEntry) selected;
                        boolean isLastFile = (added == selectedCount);
                        sendFileMetadata(item, isLastFile, selectedCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the outgoing metadata from the fields parseFilesFromCursor filled. The mime type
     * comes from the thumbnail-path field and the size from the mime-type field. Date added and
     * date modified, both in milliseconds, come from the source-path and artist fields. Changing
     * either side of this mapping means changing both. An error is printed and the file is
     * skipped.
     */
    private void sendFileMetadata(MediaEntry item, boolean isLastFile, int count) {
        LOG.debug(className, "transferData: total count " + count + ", isLast? " + isLastFile + ", obj " + item);
        try {
            JSONObject metaData = new JSONObject();
            metaData.put("media.id", item.getItemId());
            metaData.put("media.parent.id", item.getParentId());
            metaData.put("media.filepath", item.getPath());
            metaData.put("album.name", item.getDirectory());
            metaData.put("media.filename", item.getFileName());
            metaData.put("media.mimetype", item.getThumbnailPath());
            metaData.put("media.size", item.getMimeType());
            metaData.put("media.title", item.getTitle());
            metaData.put("media.displayname", item.getDisplayName());
            metaData.put("file.mediatype", item.getMediaType());
            metaData.put("file.date.added", item.getSourcePath());
            metaData.put("media.date.modified", item.getArtist());
            metaData.put("file.description", item.getDescription());

            FileObject jioFile = new FileObject(metaData);
            batchReplicate(jioFile, isLastFile);
            if (listener != null) {
                listener.transferClassStatus(7, "REPLICATING " + filesToTransfer.size() + "/" + count);
            }
            LOG.info(className, "transferData: there are now " + filesToTransfer.size() + " files to transfer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each URI is resolved to a file path and matched through the selection that buildPlaceholders
     * builds for that many arguments. Results are appended to currentList without clearing it
     * first.
     */
    public ArrayList<TransferItem> queryFilesByUris(ArrayList<Uri> uris) {
        String[] selectionArgs = new String[uris.size()];
        String selection = buildPlaceholders(uris.size());
        for (int i = 0; i < uris.size(); i++) {
            selectionArgs[i] = getRealPathFromUri(uris.get(i));
        }
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(mediaUri, ContentConstants.mediaProjection, selection, selectionArgs, null);
        ArrayList<TransferItem> mediaObjects = parseFilesFromCursor(cursor);
        if (mediaObjects != null && !mediaObjects.isEmpty()) {
            currentList.addAll(mediaObjects);
        }
        cursor.close();
        return mediaObjects;
    }

    /**
     * Looks files up by path in the same way as the URI query, but leaves currentList untouched.
     */
    public ArrayList<TransferItem> queryFilesByPaths(ArrayList<String> paths) {
        String selection = buildPlaceholders(paths.size());
        String[] selectionArgs = new String[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            selectionArgs[i] = paths.get(i);
        }
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(mediaUri, ContentConstants.mediaProjection, selection, selectionArgs, null);
        ArrayList<TransferItem> mediaObjects = parseFilesFromCursor(cursor);
        cursor.close();
        return mediaObjects;
    }

    /**
     * Turns cursor rows into MediaEntry items. It skips paths already transferred, unreadable or
     * hidden files, empty files and files over the size limit. A cancel (status 3) returns
     * whatever was built so far. A row that throws is logged and skipped.
     */
    private ArrayList<TransferItem> parseFilesFromCursor(Cursor cursor) {
        ArrayList<TransferItem> items = new ArrayList<TransferItem>(cursor.getCount());
        while (cursor.moveToNext()) {
            if (transferStatus == 3) {
                LOG.info(className, "parseFilesFromCursor: transfer is cancelled");
                return items;
            }
            try {
                String path = getStringColumn(cursor, MediaStore.Files.FileColumns.DATA);
                if (filesTransferred.contains(path)) {
                    LOG.info(className, "parseFilesFromCursor: " + path + " has been transferred already");
                    continue;
                }
                String directory = null, name = null;
                File file = new File(path);
                if (!isReadableFile(file)) {
                    continue;
                }
                // The size is read from the file on disk, not from the MediaStore size column.
                long itemSize = file.length();
                if (exceedsFileSizeLimit(itemSize) || (itemSize <= 0)) { // skip oversized and empty files
                    continue;
                }
                name = file.getName();
                directory = file.getParent();
                boolean isFile = file.isFile();
                long itemId = getLongColumn(cursor, MediaStore.Files.FileColumns._ID);
                long itemParentId = getLongColumn(cursor, MediaStore.Files.FileColumns.PARENT);
                String viewName = getStringColumn(cursor, MediaStore.Files.FileColumns.DISPLAY_NAME);
                String title = getStringColumn(cursor, MediaStore.Files.FileColumns.TITLE);
                String fileType = getStringColumn(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE);
                String mimeType = getStringColumn(cursor, MediaStore.Files.FileColumns.MIME_TYPE);
                long dateAdded = getLongColumn(cursor, MediaStore.Files.FileColumns.DATE_ADDED);
                long dateModified = getLongColumn(cursor, MediaStore.Files.FileColumns.DATE_MODIFIED);

                // Reusing the selected instance keeps its selection flags and child count across
                // queries, so lists show the stored selection state.
                MediaEntry item = getSelectedItemById(isFile, itemId);
                if (item == null) {
                    item = new MediaEntry();
                    item.setItemId(itemId);
                    item.setContentsSelected(isFile);
                }
                item.setParentId(itemParentId);
                item.setPath(path);
                item.setDirectory(toDisplayPath(directory));
                item.setFileName(name);
                item.setTitle(title);
                item.setDisplayName(viewName);
                item.setMediaType(fileType);
                item.setThumbnailPath(mimeType);
                // Fields are repurposed: the size goes in the mime-type field, the mime type in
                // the thumbnail-path field, and the dates in the source-path and artist fields.
                // getSelectedBytes, the counters and sendFileMetadata read them back from these
                // fields.
                item.setMimeType(String.valueOf(itemSize));
                // MediaStore dates are seconds since the epoch; multiplying by 1000 gives
                // milliseconds.
                item.setSourcePath(String.valueOf(dateAdded * 1000));
                item.setArtist(String.valueOf(dateModified * 1000));
                items.add(item);
            } catch (Exception ex) {
                LOG.error(className, "parseFilesFromCursor: problem getting media count " + ex.toString());
            }
        }
        return items;
    }

    /**
     * Files are looked up in selectedItems and folders in selectedParents, because each map holds
     * one kind of entry.
     */
    private MediaEntry getSelectedItemById(boolean isFile, long id) {
        Map<Long, TransferItem> source;
        if (isFile) {
            source = selectedItems;
        } else {
            source = selectedParents;
        }
        return (MediaEntry) source.get(id);
    }

    /**
     * Orders larger ids first by the sign of rhs - lhs: compare(3, 10) gives 1, so 10 comes before
     * 3.
     */
    private class DescendingIdComparator implements Comparator<Long>, Serializable {
        @Override
        public int compare(Long lhs, Long rhs) {
            long diff = rhs - lhs;
            return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
        }
    }
}
