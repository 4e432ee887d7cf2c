/*
 * Finds device videos through MediaStore and moves them under data type 14. On the sending side it
 * loads candidates, picks the batch that CardManager lists and sends each item's metadata for
 * replication. On the receiving side it stores incoming metadata, places arriving files under
 * external storage and writes the metadata back to MediaStore after the scan. countItems or
 * transferUris load allVideos and set countReady; runTransfer puts the batch in selectedItems, and
 * onTransferStart2 sends selectedItems, or allVideos when no batch was selected. Each built item
 * adds its size and one to bytesTotal and itemsTotal, which the entry points zero first and report
 * through the progress callback; onObjectReceived files metadata by path for createFile to take
 * out when the matching file arrives.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zenlerio.jio.jiocore.ContentConstants;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.MediaItem;
import com.zenlerio.jio.jiocore.model.VideoObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.card.CardManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 *  VideoManager picks up batches of videos to transfer.
 *
 *  First it peeks in the Card Manager to see what files are to be transferred.
 *  Then it finds those files on the phone in ONE query.
 */
public class VideoManager extends JioMediaManager
{
    static {
        Pattern.compile(".*(\\.mov|\\.avi|\\.wmv|\\.flv)$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * SQL LIKE patterns bound, in order, to the placeholders that buildSelection emits.
     * buildSelection loops over this same array, so adding or removing an entry keeps the
     * placeholder count and the argument count equal. SQLite LIKE ignores case for ASCII letters,
     * so a path ending in .MOV also matches %.mov.
     */
    static final  String[] extensionPatterns = new String[] {"%.mov",
            "%.avi", "%.flv", "%.wmv"};

    /**
     * Every usable video found by the last load, in cursor order. Each load replaces it with a new
     * list. onTransferStart2 sends it when no batch is selected, and selectFromList searches it.
     */
    private List<MediaItem> allVideos;
    /**
     * Items flagged by selectFromList or handed in through setCheckedItems; setAllSelected
     * rebuilds selectedItems from this list.
     */
    private List<MediaItem> checkedItems;
    /**
     * The batch to send; onTransferStart2 prefers it over allVideos whenever it holds at least one
     * item.
     */
    private List<MediaItem> selectedItems;
    /**
     * The only data type getDataTypes reports, the same code 14 passed in every listener and
     * superclass call in this class.
     */
    private static final int[] transferTypes = new int[] {
        14
    };

    private static final FileLogger logger = FileLogger.getInstance();

     /**
      * Queries the shared Files table for rows typed as video, plus untyped rows whose path
      * matches one of extensionPatterns, with the most recently modified first. The caller owns
      * the returned cursor.
      */
     private Cursor queryMediaFiles() {
         Uri uri = MediaStore.Files.getContentUri("external");
         final String selection = buildSelection();
        logger.debug("JioVideoManager", "getMediaFilesCursor: " + selection);

        // The four patterns fill the four ? markers that buildSelection appended, in the same
        // order.
        String[] selectionArgs = extensionPatterns;
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = JioSwitchApplication.getAppContext().getContentResolver().query(uri, ContentConstants.mediaProjection, selection, selectionArgs,
                sortOrder);
        return cursor;

    }
    
    /**
     * Queries the video table directly for rows that have a path, one row per path, newest capture
     * date first. loadFromMediaStore and selectTransferred use it, and those are the paths
     * runTransfer and countItems take below API level 11.
     */
    private Cursor queryVideoMedia() {
        // closing and reopening the bracket lets the selection group the rows by path
        String selection = MediaStore.Video.VideoColumns.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Video.VideoColumns.DATA;
        // With the provider wrapping the selection in brackets, the clause reads WHERE (_data IS
        // NOT NULL) GROUP BY (_data), so two rows sharing a path come back as one.
        String sortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN  + " DESC";

        ContentResolver contentResolver = JioSwitchApplication.getAppContext().getContentResolver();
        final Uri media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(media, ContentConstants.videoProjection, selection, null, sortOrder);
        return cursor;

    }

     /**
      * Reports whether a scanned file landed outside the video table. The content path of
      * EXTERNAL_CONTENT_URI is /external/video/media, so a scan result such as
      * /external/video/media/42 counts as supported while /external/file/42 does not. A null uri
      * is compared as an empty string and so always counts as unsupported.
      */
     private boolean isUnsupportedUri(Uri uri) {
         final String uriStr = (uri == null ? "" : uri.getPath()) ;
         logger.debug("JioVideoManager", "possiblyNotSupported? we expect video at "
                 + MediaStore.Video.Media.EXTERNAL_CONTENT_URI + ", file was scanned to " + uri);
         return !uriStr.startsWith(externalVideoPath);
     }

     /**
      * Computed once when the class loads; isUnsupportedUri compares each scan result against it.
      */
     private static final String externalVideoPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath();
     
     /**
      * Loads allVideos from an explicit list of content uris instead of a full scan. Each uri is
      * turned into a file path, the paths are bound to as many placeholders as there are uris, and
      * the matching Files rows go through the same filtering as a full load. No sort order is
      * passed, so the row order is whatever the provider returns.
      */
     public void loadFromUriList(ArrayList<Uri> uris) {
         Cursor cursor;
         allVideos = new ArrayList<MediaItem>();
        
         // paths[i] must line up with the i-th placeholder from buildPlaceholders, which is why
         // both are sized from uris.size().
         String[] paths = new String[uris.size()];
         String selection = buildPlaceholders(uris.size());
      
         for (int i = 0; i < uris.size(); i++) {
             paths[i] = getRealPathFromUri(uris.get(i));
         }
 
         Uri uri = MediaStore.Files.getContentUri("external");
         String[] selectionArgs = paths;
 
         String sortOrder = null;
         
         cursor = JioSwitchApplication.getAppContext().getContentResolver().query(uri, ContentConstants.mediaProjection, selection, selectionArgs,
                 sortOrder);
         
         addFilesFromCursor(cursor);
     }
     
    /**
     * Full load used on API level 11 and above. It queries the Files table and keeps each usable
     * row whose path is not in filesTransferred. bytesTotal and itemsTotal grow as a side effect
     * of buildVideoItem.
     */
    public void loadVideos() {
        logger.debug("JioVideoManager", "initListFromFiles");

        allVideos = new ArrayList<MediaItem>();
        Cursor cursor = queryMediaFiles();
        this.addFilesFromCursor(cursor);
    }

    /**
     * Variant of loadVideos for API levels below 11. The video-table cursor already carries every
     * column, so it builds items with buildVideoItemNoMime rather than running a second lookup per
     * file.
     */
    private void loadFromMediaStore() {
        allVideos = new ArrayList<MediaItem>();
        Cursor cursor = queryVideoMedia();
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    final String path = getStringColumn(cursor, MediaStore.Video.Media.DATA);
                    // Paths recorded in filesTransferred are left out of the list, so a reload
                    // does not offer them again.
                    if (filesTransferred.contains(path)) {
                        logger.info("JioVideoManager", "initListFromMedia: " + path + " has been transferred already");
                        continue;
                    }
              
                    try
                    {
                        // An exception on one row is printed and that row is skipped; the scan
                        // goes on with the next row.
                        final File file = new File(path);
                        
                        if (!isUsable(file)) {
                            continue;
                        }
                        final long size = file.length();
                        String filename =null;
                        // The path relative to the external storage root, as returned by
                        // stripPrefix, supplies the file name and its parent directory, while the
                        // absolute path stays the item path.
                        final String[] stripPrefix = new String[]{externalStorageDir.getAbsolutePath()};
                        final String filePath = stripPrefix(path, stripPrefix);
                        File filenew = new File(filePath);
                        filename = filenew.getName();
                        String fullPath =  filenew.getParent();
                        MediaItem videoObject = buildVideoItemNoMime(cursor, path, size, filename, fullPath);
                        allVideos.add(videoObject);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // The cursor is closed here once every row has been read; callers of this method never
            // see it.
            if (!cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
    }
    
    /**
     * Shared row loop for loadVideos and loadFromUriList. It appends an item to allVideos for each
     * row whose path is not in filesTransferred and whose file passes isUsable, filling in a
     * missing mime type from the file extension. It then closes the cursor, and a null cursor
     * leaves allVideos empty.
     */
    private void addFilesFromCursor(Cursor cursor) {
        if (null != cursor) {
            logger.debug("JioVideoManager", "selectedVideo: there are " + cursor.getCount() + " files");
            
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    final String path = getStringColumn(cursor, MediaStore.Video.Media.DATA);
                    if (filesTransferred.contains(path)) {
                        logger.info("JioVideoManager", "selectedVideo: " + path + " has been transferred already");
                        continue;
                    }
              
                    try
                    {
                        final File file = new File(path);
                        
                        if (!isUsable(file)) {
                            continue;
                        }
                        final long size = file.length();
                        final String[] stripPrefix = new String[]{externalStorageDir.getAbsolutePath()};
                        final String filePath = stripPrefix(path, stripPrefix);
                        File filenew = new File(filePath);
                        String filename = filenew.getName();
                        String fullPath =  filenew.getParent();
                        String mimeType = getStringColumn(cursor, MediaStore.Video.Media.MIME_TYPE);
                        if (null == mimeType) {
                            logger.error("JioVideoManager", "selectedVideo: filename=" + filename);
                            // For clip.MOV, lastIndexOf gives 4, end is 5 and the extension MOV is
                            // looked up as mov. For clip. end equals the length, and for clip
                            // lastIndexOf gives -1 so end is 0; in both cases no lookup is made
                            // and mimeType stays null.
                            int end = filename.lastIndexOf('.') + 1;
                            if (end > 0 && end < filename.length()) {
                                String extension = filename.substring(end);
                                
                                // No mime type in the media store, so guess it from the file extension.

                                logger.error("JioVideoManager", "initListFromFiles: file extension ." + extension);
                                // MimeTypeMap returns null for an extension it does not know, so
                                // mimeType can still be null when the item is built.
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                            }
                            
                        }
                        logger.debug("JioVideoManager", "selectedVideo: mimetype=" + mimeType);
                        
                        // buildVideoItem also adds this file's size to bytesTotal and one to
                        // itemsTotal, and runs a second query by path.
                        MediaItem videoObject = buildVideoItem(cursor, path, size, filename, fullPath, mimeType);
                        logger.debug("JioVideoManager", "selectedVideo: videoObject=" + videoObject);
                        
                        allVideos.add(videoObject);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
    }


    /**
     * Builds the Files where-clause. With the platform constants it reads media_type==3 OR
     * (media_type==0 AND (_data LIKE ? OR _data LIKE ? OR _data LIKE ? OR _data LIKE ?)), one LIKE
     * per entry of extensionPatterns. Rows already typed as video are taken as they are, and
     * untyped rows only when their path ends in a listed extension.
     */
    String buildSelection() {
        StringBuilder selection = new StringBuilder();
        
        int i = 0;
        selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
        selection.append("==");
        selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        selection.append(" OR (");
        selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
        selection.append("==");
        selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        selection.append(" AND (");
        for (String ext : extensionPatterns) {
            // The counter puts OR between patterns but not before the first one.
            if (i++ > 0) {
                selection.append(" OR ");
            }

            selection.append(MediaStore.Files.FileColumns.DATA);
            selection.append(" LIKE");
            selection.append(" ?");
            
        }
        // Closes both the inner AND group and the outer group opened after OR.
        selection.append("))");
        logger.debug("JioVideoManager", " selection ===" + selection.toString() );
        
        return selection.toString();
    }

    /**
     * Resets the totals, selects the files to transfer and reports the
     * totals to the listener.
     */
    @Override
    public void runTransfer(DataManager.ProgressListener cb) {
        // Totals start from zero so that they count only the items built during this selection.
        bytesTotal = 0;
        itemsTotal = 0;

        // The Files table exists only from API level 11, so older devices select through the video
        // table.
        if (Build.VERSION.SDK_INT < 11) {
            selectTransferred();
        } else {
            logger.debug("JioVideoManager", "initListFromFiles");
            // allVideos is reset here, but selectFromCursor fills only selectedItems, so on this
            // path allVideos stays empty.
            allVideos = new ArrayList<MediaItem>();
            Cursor cursor = queryMediaFiles();
            selectFromCursor(cursor);
        }

        // Reports the batch's item count and byte total under data type 14.
        cb.onProgress(14, itemsTotal, bytesTotal);
    }

    public void setSelectedBytes(long bytes) {
        this.selectedBytes = bytes;
    }

    @Override
    public String getSummary() {
        return super.statusSummary("Videos");
    }

    @Override
    protected void onTransferStart2() {
        // Sends metadata for each item of the batch, then announces the files collected in
        // filesToTransfer. Items whose path is already in filesTransferred are skipped. The loop
        // stops when transferStatus becomes 3, which the log reports as a cancel. Any exception
        // sets the status to 4 and reports ERROR to the listener.
        long startTime = System.currentTimeMillis();
        logger.debug("JioVideoManager", "startTransfer: BEGIN");
        transferStatus = 0;
        try
        {
            if (null != selectedItems && selectedItems.size() > 0) {
                final int num = selectedItems.size();

                // do the replication
                synchronized (DataManager.lock) {
                    // filesToTransfer is cleared while holding DataManager.lock, before any item
                    // of this run is queued, and the listener starts from 0 of num.
                    filesToTransfer.clear();
                    if (listener != null) {
                        listener.transferClassStatus(14, "REPLICATING" + " " + 0 + "/" + num);
                    }
                }
                int i =0;
                for (MediaItem source : selectedItems) {
                    ++i;
                    if (this.transferStatus == 3) {
                        logger.info("JioVideoManager", "startTransfer: transfer is cancelled");
                        break;
                    }

                    if (filesTransferred.contains(source.getPath())) {
                        logger.info("JioVideoManager", "startTransfer: " + source.getPath() + " has been transferred already");
                        continue;
                    }

                    // Only the item in the last position asks for confirmation: for five items, i
                    // runs from 1 to 5 and only the fifth call passes true.
                    final boolean confirmationRequested = i == num;
                    try {
                        // A failure on one item is printed and the loop moves on to the next item.
                        sendItemMetadata(source, confirmationRequested, num);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            else if (null != allVideos && allVideos.size() > 0) 
            {
                // Same loop as above, run over the whole loaded list when no batch was selected.
                final int num = allVideos.size();

                // do the replication
                synchronized (DataManager.lock) {
                    filesToTransfer.clear();
                    if (listener != null) {
                        listener.transferClassStatus(14, "REPLICATING" + " " + 0 + "/" + num);
                    }
                }
                int i =0;
                for (MediaItem source : allVideos) {
                    ++i;
                    if (this.transferStatus == 3) {
                        logger.info("JioVideoManager", "startTransfer: transfer is cancelled");
                        break;
                    }

                    if (filesTransferred.contains(source.getPath())) {
                        logger.info("JioVideoManager", "startTransfer: " + source.getPath() + " has been transferred already");
                        continue;
                    }

                    final boolean confirmationRequested = i == num;
                    try {
                        sendItemMetadata(source, confirmationRequested, num);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }


                logger.info(
                        "JioVideoManager",
                        "startTransfer: replication done, now transfer " + filesToTransfer.size() + " files? mTransferStatus="
                                + transferStatus);

                // Files are announced only while transferStatus is still 0, so a run stopped with
                // status 3 announces nothing. The label carries the current time in milliseconds.
                if (transferStatus == 0) {
                    if (listener != null) {
                        listener.transferClassStatus(14, "TRANSFERRING");
                    }
                    announceFiles2("VIDEO REPLICATION " + System.currentTimeMillis());
                }
 
         }
        catch (Exception ex)
        {
            logger.error(
                    "JioVideoManager",
                    "startTransfer: Problem with transferring videos: " + ex.toString() + ", mTransferStatus was "
                            + transferStatus);

            transferStatus = 4;

            if (listener != null) {
                listener.transferClassStatus(14, "ERROR");
            }

        }

        // Elapsed wall-clock time in milliseconds, for the log only.
        long endTime = System.currentTimeMillis();
        long timeTaken = endTime - startTime;

        logger.info(
                "JioVideoManager",
                "startTransfer: DONE time taken: " + timeTaken + "mS, mTransferStatus is "
                        + transferStatus);
    }
 
    /**
     * Get the list from the Card Manager, find the files, select them and
     * prepare to transfer them.
     */
    public void selectTransferred() {
        // countReady is set by countItems and transferUris, so after either of them this selection
        // does nothing. Below API level 11, runTransfer reaches this method instead of
        // selectFromCursor.
        if (countReady )
            return;

        final Cursor cursor = queryVideoMedia();
        // selectedItems is replaced before the early checks, so an empty batch or an empty cursor
        // leaves an empty list rather than the previous batch.
        selectedItems = new ArrayList<MediaItem>();
        final List<String> toTrans = nextBatchToAnnounce();
        if (null == toTrans || toTrans.size() <= 0 || cursor == null 
                || cursor.getCount() <= 0) {
            return;
        }
        // The set drops duplicate paths, so size counts the distinct paths asked for.
        final Set<String> imagesToTransfer = new HashSet<String>();
        imagesToTransfer.addAll(toTrans);
        final int size = imagesToTransfer.size();
 
        int i = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    final String path = getStringColumn(cursor, MediaStore.Video.Media.DATA);
                    try {
                        final File image = new File(path);
                
                        if (!isUsable(image)) {
                            continue;
                        }
                        final long size1 = image.length();
                        String filename =null;
                        final String[] stripPrefix = new String[]{externalStorageDir.getAbsolutePath()};
                        final String filePath = stripPrefix(path, stripPrefix);
                        File filenew = new File(filePath);
                        filename = filenew.getName();
                        String fullPath =  filenew.getParent();
                 
                        // Matching rows are built with buildVideoItemNoMime, which also adds to
                        // bytesTotal and itemsTotal. Once i reaches size, the next non-matching
                        // row ends the scan. For example, a batch of 2 paths found in rows 3 and 5
                        // stops at row 6.
                        if (imagesToTransfer.contains(path)) {
                            MediaItem imageObject = buildVideoItemNoMime(cursor, path, size1, filename, fullPath);
                            logger.debug("JioVideoManager", "selectedVideo: videoObject=" + imageObject);
                            selectedItems.add(imageObject);
                            ++i;
                        } else if (i < size) {
                            // keep looking
                            continue;
                        } else {
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
            if (!cursor.isClosed()) {
                cursor.close();

            }
        }
        // selectedBytes takes bytesTotal, which the builds above have increased by the size of
        // each chosen file.
        this.selectedBytes = bytesTotal;
        // If fewer rows matched than distinct paths were asked for, finished is set; for 3 paths
        // with 2 found, i is 2 and finished becomes true.
        if (i < size) {
            finished = true;
        }
    }
    
    // Selects the files of the next batch from the loaded videos.
    public void selectFromList() {
        // The CardManager batch decides which loaded items are picked; a null batch leaves both
        // lists as they are.
        final List<String> toTrans = nextBatchToAnnounce();
        if (null == toTrans)
            return;

        // This runs only while selectedItems or checkedItems is still null. Once both exist the
        // method returns without changes, so a later call does not pick a new batch. It also
        // depends on allVideos having been loaded first.
        if (null == selectedItems || null == checkedItems) {
            selectedItems = new ArrayList<MediaItem>();
            checkedItems = new ArrayList<MediaItem>();
        }
        else
            return;
        final Set<String> imagesToTransfer = new HashSet<String>();
        imagesToTransfer.addAll(toTrans);
        selectedBytes = 0;
        selectedCount = 0;

        
        int i = 0;
        final int size = imagesToTransfer.size();
        // Items whose path is in the batch are flagged, enabled and added to both lists. The scan
        // stops as soon as every distinct path has been matched.
        for (MediaItem mediaItem : allVideos)
        {
                if (imagesToTransfer.contains(mediaItem.getPath())) {
                    Log.d("JioVideoManager", " image_path " +mediaItem.getPath()+" size "+size);
                    mediaItem.setSelected(true);
                    mediaItem.setFlagged(true);
                    mediaItem.setEnabled(true);
                    checkedItems.add(mediaItem);
                    selectedItems.add(mediaItem);
                    // The byte count is read from the mime type slot, where both builders store
                    // String.valueOf(size); a 1048576-byte file adds 1048576.
                    selectedBytes += Long.parseLong(mediaItem.getMimeType());
                    selectedCount++;
                    ++i;
                } 
                if (i >= size) {
                    break ;
                }
        }
        // Unlike selectTransferred, the totals here are set to the selection alone, replacing
        // whatever the load had added.
        this.bytesTotal = selectedBytes;
        this.itemsTotal = selectedCount;
        // For 4 distinct paths with 3 found, i ends at 3 and finished becomes true.
        if (i < size) {
            finished = true;
        }
    }


    /**
     * Asks CardManager for this data type's paths for the current startTime. It asks for the
     * completed list while paused, and otherwise for the list of sourceName. Every caller in this
     * class checks the result for null.
     */
    List<String> nextBatchToAnnounce() {
        CardManager cardManager = CardManager.peekInstance();
        List<String> toTrans = cardManager.getTransferPaths(startTime, 14, paused ? "completed" : sourceName);
        return toTrans;
    }
    
    @Override
    public void countItems(DataManager.ProgressListener cb) {
        // Counts every candidate video: the totals reset, a full load runs through the video table
        // below API level 11 and the Files table otherwise, and the totals are reported.
        // countReady is set last, and from then on selectTransferred and selectFromCursor return
        // at once.
        bytesTotal = 0;
        itemsTotal = 0;

        if (Build.VERSION.SDK_INT < 11) {
            loadFromMediaStore();
        } else {
            loadVideos();
        }
        cb.onProgress(14, itemsTotal, bytesTotal);
        countReady = true;
    }

    @Override
    public void transferUris(DataManager.ProgressListener cb, ArrayList<Uri> uris) {
        // Works like countItems but loads only the given uris through loadFromUriList; it also
        // sets countReady.
        bytesTotal = 0;
        itemsTotal = 0;
        this.loadFromUriList(uris);
        cb.onProgress(14, itemsTotal, bytesTotal);
        countReady = true;
    }

    
    public void setBytesTotal(long bytes) {
        this.bytesTotal = bytes;
    }

    @Override
    public void onTransferFinished() {
        logger.info("JioVideoManager", "handleFilesConfirmed()");
        // Hands the end of the transfer to the superclass with data type 14 and a timestamped
        // label.
        super.handleFilesConfirmed2(14, "VIDEO REPLICATION " + System.currentTimeMillis());
    }

    public ArrayList<com.zenlerio.jio.jioswitch.model.MediaItem> getUnsupportedFiles() {
        // Returns, in a new list, the unsupported files that still exist. Entries that are gone
        // are logged and left out of the result, but they stay in unsupportedFiles. Holding the
        // lock on unsupportedFiles keeps the scan listener from changing the list during the walk.
        final ArrayList<com.zenlerio.jio.jioswitch.model.MediaItem> result = new ArrayList<com.zenlerio.jio.jioswitch.model.MediaItem>();
        synchronized (unsupportedFiles) {
            Iterator<com.zenlerio.jio.jioswitch.model.MediaItem> iterator = unsupportedFiles.iterator();
            while (iterator.hasNext()) {
                com.zenlerio.jio.jioswitch.model.MediaItem candidate = iterator.next();
                if (candidate.exists()) {
                    result.add(candidate);
                } else {
                    logger.error("JioVideoManager", "getFilesNotSupported: " + candidate.toString() + " is no longer available");
                }
            }
        }
        return result;
    }
    
    public long getSelectedBytes() {
        return this.selectedBytes;
    }
    
    public List<MediaItem> getFilesList() {
        // Returns the live list, not a copy; each load replaces it with a new one.
        return allVideos;
    }

    public List<MediaItem> getCheckedItems() {
        // Falls back to selectFromList when the list is null or empty. Because selectFromList
        // returns early once both lists exist, an empty checkedItems is only refilled while
        // selectedItems is still null.
        if (null != this.checkedItems && checkedItems.size() > 0)
            return checkedItems;
        
        selectFromList();
        return checkedItems;
    }
    
    public List<MediaItem> getSelectedItems() {
        return selectedItems;   
        
    }

    /**
     * Metadata received ahead of the file bytes, keyed by the sender's file path. onObjectReceived
     * adds entries and createFile removes them; it is recreated in onObjectReceived if null.
     */
    private transient HashMap<String, VideoObject> videoMetaData = new HashMap<String, VideoObject>();

    /**
     * Looks up the video-table row for one exact path, with the path passed as a bound argument.
     * buildVideoItem uses it for the video-only columns and closes the cursor.
     */
    private Cursor queryMediaByPath(String path) {
        return JioSwitchApplication.getAppContext().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentConstants.videoProjection,
                MediaStore.Video.Media.DATA + " = ?", new String[] { path }, null);
    }

    public void selectFromCursor(Cursor cursor) {
        // Picks the CardManager batch out of a Files cursor, building full items into a fresh
        // selectedItems. It returns at once when countReady is set.
        if (countReady)
            return;

        selectedItems = new ArrayList<MediaItem>();
        final List<String> toTrans = nextBatchToAnnounce();
        if (null != toTrans && toTrans.size() > 0 && cursor != null && cursor.getCount() > 0) {
            final int size = toTrans.size();
            logger.debug("JioVideoManager", "selectedVideo: there are " + toTrans.size() + " files");
            int i;
            if (cursor.getCount() > 0) {
                i = 0;
                while (cursor.moveToNext()) {
                    final String path = getStringColumn(cursor, MediaStore.Video.Media.DATA);
                    try {
                        final File file = new File(path);

                        if (!isUsable(file)) {
                            continue;
                        }
                        final long size1 = file.length();
                        final String[] stripPrefix = new String[]{externalStorageDir.getAbsolutePath()};
                        final String filePath = stripPrefix(path, stripPrefix);
                        File filenew = new File(filePath);
                        String filename = filenew.getName();
                        String fullPath = filenew.getParent();
                        String mimeType = getStringColumn(cursor, MediaStore.Video.Media.MIME_TYPE);
                        if (null == mimeType) {
                            logger.error("JioVideoManager", "selectedVideo: filename=" + filename);
                            int end = filename.lastIndexOf('.') + 1;
                            if (end > 0 && end < filename.length()) {
                                String extension = filename.substring(end);
                                logger.error("JioVideoManager", "initListFromFiles: file extension ." + extension);
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                            }
                        }
                        logger.debug("JioVideoManager", "selectedVideo: mimetype=" + mimeType);

                        // toTrans is the raw list, so its size counts duplicate paths. In that
                        // case i can stay below size and finished is set.
                        if (toTrans.contains(path)) {
                            // buildVideoItem adds this file to bytesTotal and itemsTotal and runs
                            // one more query by path.
                            MediaItem videoObject = buildVideoItem(cursor, path, size1, filename, fullPath, mimeType);
                            logger.debug("JioVideoManager", "selectedVideo: videoObject=" + videoObject);
                            selectedItems.add(videoObject);
                            ++i;
                        } else if (i >= size) {
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                i = 0;
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // When called from runTransfer, bytesTotal was zeroed just before, so selectedBytes
            // ends up holding the bytes of the chosen files.
            this.selectedBytes = bytesTotal;
            if (i < toTrans.size()) {
                finished = true;
            }
        }
    }

    /**
     * A file is usable when it exists, can be read, is longer than 0 bytes and is not rejected by
     * exceedsFileSizeLimit. Each rejection is logged with its reason.
     */
    private boolean isUsable(File file) {
        boolean usable = false;
        if (file.exists() && file.canRead()) {
            long length = file.length();
            if (length > 0L && !exceedsFileSizeLimit(length)) {
                usable = true;
            } else {
                logger.error("JioVideoManager", "isUsable: will NOT announce file at " + file.getAbsolutePath()
                        + " BAD SIZE " + length);
            }
        } else {
            logger.error("JioVideoManager", "isUsable: will NOT announce file at " + file.getAbsolutePath()
                    + " IT DOESN'T EXIST OR CAN'T BE READ");
        }
        return usable;
    }

    /**
     * Turns one item into a VideoObject and hands it to batchReplicate. Several keys read
     * MediaItem slots whose names differ from the key: the builders store the mime type through
     * setThumbnailPath, the size through setMimeType, the date added through setSourcePath, the
     * date modified through setArtist and the duration through setId. A change to a builder's
     * setter must therefore be matched here, and errors are printed with the item skipped.
     */
    private void sendItemMetadata(MediaItem item, boolean confirmationRequested, int total) {
        try {
            JSONObject object = new JSONObject();
            object.put("media.filepath", item.getPath());
            object.put("album.name", item.getDirectory());
            object.put("media.filename", item.getFileName());
            object.put("media.title", item.getTitle());
            object.put("media.displayname", item.getDisplayName());
            object.put("media.mimetype", item.getThumbnailPath());
            object.put("media.size", item.getMimeType());
            object.put("media.date.added", item.getSourcePath());
            object.put("media.date.modified", item.getArtist());
            object.put("video.duration", item.getId());
            object.put("video.artist", item.getLabel());
            object.put("video.album", item.getName());
            object.put("video.bookmark", item.getDescription());
            object.put("video.sort_order", item.getUrl());
            object.put("video.bucket.displayname", item.getDate());
            object.put("video.bucket.id", item.getVideoBucketId());
            object.put("video.category", item.getVideoCategory());
            object.put("video.date.taken", item.getSortName());
            object.put("video.description", item.getType());
            object.put("video.isPrivate", item.getVideoIsPrivate());
            object.put("video.language", item.getAuthor());
            object.put("video.latitude", item.getAlbum());
            object.put("video.longitude", item.getVideoLongitude());
            object.put("video.miniThumbMagic", item.getThumbnail());
            object.put("video.resolution", item.getIcon());
            object.put("video.tags", item.getVideoTags());
            batchReplicate(new VideoObject(object), confirmationRequested);
            if (listener != null) {
                // The status shows the queue length after this item over the batch size, such as
                // REPLICATING 3/10.
                listener.transferClassStatus(14, "REPLICATING " + filesToTransfer.size() + "/" + total);
            }
            logger.info("JioVideoManager", "startTransfer: there are now " + filesToTransfer.size() + " files to transfer");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds a full item from a Files row. Size, names and dates come from the row and the mime
     * type from the caller, then the video-only columns come from a second video-table query by
     * path. Each call adds the size to bytesTotal and one to itemsTotal, so an item that is built
     * is counted whether or not the caller keeps it.
     */
    private MediaItem buildVideoItem(Cursor cursor, String path, long size,
            String filename, String fullPath, String mimeType) {
        MediaItem fileData = new MediaItem();
        bytesTotal += size;
        itemsTotal++;
        logger.debug("JioVideoManager", "selectedVideo: " + path + " (" + size + ") mBytesTotal="
                + bytesTotal  + ", mClassItemsTotal=" + itemsTotal);
        fileData.setPath(path);
        fileData.setDirectory(fullPath);
        fileData.setFileName(filename);
        // The size goes into the mime type slot as a decimal string, which selectFromList and
        // setAllSelected parse back with Long.parseLong.
        fileData.setMimeType(String.valueOf(size));
        fileData.setSelected(false);
        // The mime type goes into the thumbnail path slot, which is where sendItemMetadata reads
        // media.mimetype from.
        fileData.setThumbnailPath(mimeType);

        fileData.setTitle(getStringColumn(cursor, MediaStore.Video.Media.TITLE));
        fileData.setDisplayName(getStringColumn(cursor, MediaStore.Video.Media.DISPLAY_NAME));
        fileData.setSourcePath(getStringColumn(cursor, MediaStore.Video.Media.DATE_ADDED));
        fileData.setArtist(getStringColumn(cursor, MediaStore.Video.Media.DATE_MODIFIED));
        Cursor cursor1 = queryMediaByPath(path);
        logger.debug("JioVideoManager", "selectedVideo: mediaCursor=" + cursor1);

        // With no matching video-table row the video-only fields stay unset; the second cursor is
        // closed either way.
        if (null != cursor1) {
            logger.debug("JioVideoManager", "selectedVideo: mediaCursor count=" + cursor1.getCount());
            if (cursor1.moveToNext()) {
                logger.debug("JioVideoManager", "selectedVideo: add Media Columns");
                fileData.setId(getStringColumn(cursor1, MediaStore.Video.Media.DURATION));
                fileData.setLabel(getStringColumn(cursor1, MediaStore.Video.Media.ARTIST));
                fileData.setName(getStringColumn(cursor1, MediaStore.Video.Media.ALBUM));
                fileData.setDescription(getStringColumn(cursor1, MediaStore.Video.Media.BOOKMARK));
                fileData.setUrl(getStringColumn(cursor1, MediaStore.Video.Media.TITLE));
                fileData.setDate(getStringColumn(cursor1, MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                fileData.setSize(getStringColumn(cursor1, MediaStore.Video.Media.BUCKET_ID));
                fileData.setPath2(getStringColumn(cursor1, MediaStore.Video.Media.CATEGORY));
                fileData.setSortName(getStringColumn(cursor1, MediaStore.Video.Media.DATE_TAKEN));
                fileData.setType(getStringColumn(cursor1, MediaStore.Video.Media.DESCRIPTION));
                fileData.setMimeType2(getStringColumn(cursor1, MediaStore.Video.Media.IS_PRIVATE));
                fileData.setAuthor(getStringColumn(cursor1, MediaStore.Video.Media.LANGUAGE));
                fileData.setAlbum(getStringColumn(cursor1, MediaStore.Video.Media.LATITUDE));
                fileData.setArtist2(getStringColumn(cursor1, MediaStore.Video.Media.LONGITUDE)); 
                fileData.setThumbnail(getStringColumn(cursor1, MediaStore.Video.Media.MINI_THUMB_MAGIC));
                fileData.setIcon(getStringColumn(cursor1, MediaStore.Video.Media.RESOLUTION));
                fileData.setParentId(getStringColumn(cursor1, MediaStore.Video.Media.TAGS));
            }

            cursor1.close();
        }
        return fileData;
    }

    /**
     * Builds the item from a video-table row alone, since such a row already holds every column,
     * so no second query is run. Like buildVideoItem, it adds the size to bytesTotal and one to
     * itemsTotal.
     */
    private MediaItem buildVideoItemNoMime(Cursor cursor, String path, long size,
            String filename, String fullPath) {
        MediaItem videoObject = new MediaItem();
        bytesTotal += size;
        itemsTotal++;
        
        videoObject.setPath(path);
        videoObject.setDirectory(fullPath);
        videoObject.setFileName(filename);
        videoObject.setMimeType(String.valueOf(size));
        videoObject.setSelected(false);
        videoObject.setTitle(getStringColumn(cursor, MediaStore.Video.Media.TITLE));
        videoObject.setDisplayName(getStringColumn(cursor, MediaStore.Video.Media.DISPLAY_NAME));
        // Here the mime type comes from the row's own column rather than from an extension guess.
        videoObject.setThumbnailPath(getStringColumn(cursor, MediaStore.Video.Media.MIME_TYPE));
        videoObject.setSourcePath(getStringColumn(cursor, MediaStore.Video.Media.DATE_ADDED));
        videoObject.setArtist(getStringColumn(cursor, MediaStore.Video.Media.DATE_MODIFIED));
        videoObject.setId(getStringColumn(cursor, MediaStore.Video.Media.DURATION));
        videoObject.setLabel(getStringColumn(cursor, MediaStore.Video.Media.ARTIST));
        videoObject.setName(getStringColumn(cursor, MediaStore.Video.Media.ALBUM));
        videoObject.setDescription(getStringColumn(cursor, MediaStore.Video.Media.BOOKMARK));
        videoObject.setUrl(getStringColumn(cursor, MediaStore.Video.Media.TITLE));
        videoObject.setDate(getStringColumn(cursor, MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        videoObject.setSize(getStringColumn(cursor, MediaStore.Video.Media.BUCKET_ID)); 
        videoObject.setPath2(getStringColumn(cursor, MediaStore.Video.Media.CATEGORY));
        videoObject.setSortName(getStringColumn(cursor, MediaStore.Video.Media.DATE_TAKEN));
        videoObject.setType(getStringColumn(cursor, MediaStore.Video.Media.DESCRIPTION));
        videoObject.setMimeType2(getStringColumn(cursor, MediaStore.Video.Media.IS_PRIVATE));
        videoObject.setAuthor(getStringColumn(cursor, MediaStore.Video.Media.LANGUAGE));
        videoObject.setAlbum(getStringColumn(cursor, MediaStore.Video.Media.LATITUDE));
        videoObject.setArtist2(getStringColumn(cursor, MediaStore.Video.Media.LONGITUDE)); 
        videoObject.setThumbnail(getStringColumn(cursor, MediaStore.Video.Media.MINI_THUMB_MAGIC));
        videoObject.setIcon(getStringColumn(cursor, MediaStore.Video.Media.RESOLUTION));
        videoObject.setParentId(getStringColumn(cursor, MediaStore.Video.Media.TAGS));
        return videoObject;
    }
    
    

    public void setCheckedItems(List<MediaItem> checked_media) {
        // A null list is ignored, and the current list is kept.
        if(null != checked_media){
            this.checkedItems = checked_media;
        }
    }

    public void setSelectedItems(List<MediaItem> list) {
        // Replaces the batch; null is accepted, and onTransferStart2 then falls back to allVideos.
        this.selectedItems = list;
    }

    public boolean updateSelection(int selectedCount2, long selectedBytes2) {
        // Stores the caller's count and byte total, returning true if either differs from the
        // stored value. The debug line reads allVideos.size(), so a load must have run first.
        boolean changed = false;
        
        if (selectedCount2 != this.selectedCount) {
            this.selectedCount = selectedCount2;
            changed = true;
        }
        if (selectedBytes2 != this.selectedBytes) {
            this.selectedBytes = selectedBytes2;
            changed = true;
        }

        logger.error("JioVideoManager", "update selected Video data: there was " + (changed ? "a" : "no") + " change in the list");
        logger.debug("JioVideoManager", "update selected Video data:: there are now "  + selectedCount + " selected of " + allVideos.size());
        logger.debug("JioVideoManager", "update selected Video data:: mClassItemsTotal=" + selectedCount);
        logger.debug("JioVideoManager", "update selected Video data:: mBytesTotal=" + selectedBytes);
        
        return changed;
    }

    public void setAllSelected(boolean b) {
        // Flags or unflags every checked item and rebuilds selectedItems to match. With true,
        // every checked item becomes selected and the sizes are summed from the size string in the
        // mime type slot. With false, the batch is emptied and both totals are 0, and nothing
        // changes when checkedItems is null or empty.
        if(null != this.checkedItems && this.checkedItems.size() >0){

            this.selectedCount = 0;
            this.selectedBytes = 0;

            if (null != selectedItems) {
                selectedItems.clear();
            } else {
                selectedItems = new ArrayList<MediaItem>();
            }

            for (MediaItem item : checkedItems) {
                item.setFlagged(b);
                if (b) {
                    selectedItems.add(item);
                    ++selectedCount;
                    selectedBytes += Long.parseLong(item.getMimeType());
                }
            }
        }
    }

    public void dataClassFinished(int itemsTotal2) {
        
        // Replaces itemsTotal with the count the caller gives.
        this.itemsTotal = itemsTotal2;
    }

    @Override
    protected MediaScannerConnection.OnScanCompletedListener createScanListener(
            final JioTransferObject jioObject) {
        // Builds the listener that runs once the media scanner has processed a received file. If
        // the scanner put the file outside the video table, it is recorded in unsupportedFiles,
        // only while it still exists and once per equal entry. In every case the received metadata
        // is then written to the new uri.
        logger.debug("JioVideoManager", "createScanCompletedListener: transferObject=" + jioObject);
        return new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                final VideoObject videoObject = (VideoObject)jioObject;
                if (isUnsupportedUri(uri)) {
                    
    
                    // The file name prefers the sender's file name over the display name, and the
                    // directory falls back to "" when no album name was sent.
                    final String filename = (videoObject.getFileName() != null ? videoObject.getFileName() :
                        videoObject.getDisplayName());
                    String directory;
                    directory = videoObject.getAlbumName() == null ? "" : videoObject.getAlbumName();                  
                    logger.debug("JioVideoManager", "createScanCompletedListener.onScanCompleted: mimetype " + videoObject.getMimeType() + ", directory=" + directory);

                    com.zenlerio.jio.jioswitch.model.MediaItem notSupported = 
                            new com.zenlerio.jio.jioswitch.model.MediaItem(videoObject.getDataType(),
                                    filename, videoObject.getMimeType(), directory, uri);
                    
                    synchronized (unsupportedFiles) {
                        if (notSupported.exists()) {
                            // An equal entry already in the list is replaced instead of added, so
                            // rescanning the same file does not duplicate it.
                            int index = unsupportedFiles.indexOf(notSupported);
                            if (index < 0) {
                                unsupportedFiles.add(notSupported);
                            } else {
                                unsupportedFiles.set(index, notSupported);
                            }
                        }
                        logger.debug("JioVideoManager", "createScanCompletedListener.onScanCompleted: mFilesNotSupported=" + unsupportedFiles);
                    }
                }
                logger.debug("JioVideoManager", "createScanCompletedListener.onScanCompleted: path=" + path + ", new uri=" + ((uri != null)?uri.getPath():"NULL") + " for videoObject=" + videoObject);
                saveVideoMetadata(uri, videoObject);
            }
        };
    }
    


    /**
     * Copies received metadata into the MediaStore row at the given uri through
     * updateMediaMetadata2. Only non-null values are put, so the row keeps what the scanner found
     * for fields the sender left empty; IS_PRIVATE is always written.
     */
    void saveVideoMetadata(Uri audioUri, VideoObject incomingVideo) {
        if (incomingVideo == null) {
            logger.error("JioVideoManager", "saveVideoMetadata: cannot save " + audioUri + " .. video object is NULL");
            return;
        }
        
        final String videoTitle = incomingVideo.getTitle();
        String displayname = incomingVideo.getDisplayName();
        String mimeType = incomingVideo.getMimeType();
        
        String dateAdded = incomingVideo.getDateAdded();
        String dateMod = incomingVideo.getDateModified();
        String dateTaken = incomingVideo.getDateTaken();
        
        String artist = incomingVideo.getArtist();
        String album = incomingVideo.getAlbum();
        String bookmark = incomingVideo.getBookmark();
        String category = incomingVideo.getCategory();
        
        String language = incomingVideo.getVideoLanguage();
        String latitude = incomingVideo.getVideoLatitude();
        String longitude = incomingVideo.getVideoLongitude();
        String miniThumbMagic = incomingVideo.getMiniThumbMagic();
        String tags = incomingVideo.getTags();
        final String sortName = incomingVideo.getSortOrder();
        
        final String bucketDisplayName = incomingVideo.getBucketDisplayName();
        final String description = incomingVideo.getDescription();
        final boolean private1 = incomingVideo.isPrivate();
        incomingVideo.getVideoDuration();

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Video.Media.IS_PRIVATE, private1);
        
        if (null != mimeType)
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
        
        if (null != displayname)
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, displayname);
        
        if (null != videoTitle)
            contentValues.put(MediaStore.Video.Media.TITLE, videoTitle);

        if (null != dateAdded)
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);

        if (null != dateMod)
            contentValues.put(MediaStore.Video.Media.DATE_MODIFIED, dateMod);

        if (null != artist)
            contentValues.put(MediaStore.Video.Media.ARTIST, artist);

        if (null != album) 
            contentValues.put(MediaStore.Video.Media.ALBUM, album);

        if (null != bookmark) 
            contentValues.put(MediaStore.Video.Media.BOOKMARK, bookmark);

        if (null != category)
            contentValues.put(MediaStore.Video.Media.CATEGORY, category);

        if (null != dateTaken)  
            contentValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);

        if (null != description)
            contentValues.put(MediaStore.Video.Media.DESCRIPTION, description);

        if (null != language)
            contentValues.put(MediaStore.Video.Media.LANGUAGE, language);

        if (null != latitude)
            contentValues.put(MediaStore.Video.Media.LATITUDE, latitude);

        if (null != longitude)
            contentValues.put(MediaStore.Video.Media.LONGITUDE, longitude);

        if (null != tags)
            contentValues.put(MediaStore.Video.Media.TAGS, tags);

        // The sort order value also goes into TITLE. Because it is put later, it replaces the
        // title set above when both are present.
        if (null != sortName)
            contentValues.put(MediaStore.Video.Media.TITLE, sortName);

        if (null != miniThumbMagic)
            contentValues.put(MediaStore.Video.Media.MINI_THUMB_MAGIC, miniThumbMagic);

        if (null != bucketDisplayName)
            contentValues.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, bucketDisplayName);

      updateMediaMetadata2(audioUri, contentValues);
      
    }

    @Override
    public void onFileDone(String currentFile, long size, long total) {
        // Forwards the file name, size and total to handleFileStart with data type 14.
        super.handleFileStart(14, currentFile, size, total);
    }
    
    @Override
    public void onFileProgress(String file, long transferred, long total) {
        super.handleFileProgress(14, file, transferred, total);
    }

    @Override
    public void onFileChunk(String file, long size) {
        // Forwards the file and size to handleFileConfirmed2 with data type 14.
        super.handleFileConfirmed2(14, file, size);
    }

    @Override
    public void onTransferStart() {
        logger.info("JioVideoManager", "handleFilesCancelled()");
        // Forwards to handleFilesCancelled2 with data type 14 and a label stamped with the current
        // time in milliseconds.
        super.handleFilesCancelled2(14, "VIDEO REPLICATION " + System.currentTimeMillis());
    }

    /**
     * Synchronized because objects can arrive while createFile reads and removes entries from
     * videoMetaData.
     */
    @Override
    public synchronized void onObjectReceived(JioTransferObject transferObject) {
        // Without permissions the metadata is dropped, so the file that later arrives for this
        // path is saved under the fallback name and directory from getFileDestination.
        if (!arePermissionsGranted())
        {
            String msg = "Permissions are required";

            logger.error("JioVideoManager", msg);
            return;
        }
        
        logger.info("JioVideoManager", "handleObjectReceived(" + transferObject+ ") mDataManagerInterface=" + listener);
        if (listener != null) {
            listener.transferClassStatus(14, "REPLICATING");
        }

        VideoObject jioVideo = (VideoObject)transferObject;
        logger.info("JioVideoManager", "handleObjectReceived: jioVideo=" + jioVideo);
        if (videoMetaData == null) {
            videoMetaData = new HashMap<String, VideoObject>();
        }
        // A second object for the same path replaces the first; createFile consumes the entry when
        // the file arrives.
        videoMetaData.put(jioVideo.getFilePath(), jioVideo);
        logger.info("JioVideoManager", "handleObjectReceived: done");
    }

    @Override
    public File createFile(String filePath, byte[] bytes, long filesize,  int offset) {
        File file;
        logger.debug("JioVideoManager", "handleFileReceived(" + filePath + ") declared filesize=" + filesize + ", status=" + offset);
        // An offset of 101 returns null before any metadata is taken, so the entry for this path
        // stays in videoMetaData.
        if (offset == 101) {
            return null;
        }
        
            
        VideoObject obj;
        // The removal uses the same monitor as onObjectReceived, so an entry is either fully added
        // before this point or not seen at all, and each entry serves at most one file.
        synchronized (this) {
            obj = videoMetaData != null ? videoMetaData.remove(filePath) : null;
        }
        // With no metadata, obj is null and getFileDestination picks a timestamped .mp4 name in
        // the storage root.
        file = super.handleFileReceived(14, obj, getFileDestination(obj), filePath, filesize);
        
        logger.debug("JioVideoManager", "handleFileReceived(" + filePath + ") saved to " + (file == null ? "-" : file.getAbsolutePath()));

        return file;
        
    }

    /**
     * Picks the save location under external storage. The album name becomes the subdirectory, or
     * the root is used. The file name is the sent file name, else the display name, else the
     * current time in milliseconds plus .mp4. Both the directory and the file are checked with
     * isWithin, and a name that resolves outside falls back to the storage root or to a
     * timestamped name.
     */
    private File getFileDestination(VideoObject jioVideo) {
        final String path = (jioVideo == null ? null : jioVideo.getAlbumName())== null ? "/" : 
            jioVideo.getAlbumName();
        
        final String filenew = (jioVideo == null ? null : jioVideo.getDisplayName());
        String displayname = filenew == null ?  System.currentTimeMillis() + ".mp4" : filenew;
        
        final String filename = (jioVideo == null ? null : jioVideo.getFileName());
        final String videoFileName = filename == null ?  displayname : filename;
        File dir = new File(externalStorageDir, path);
        // An album of ../other resolves outside the root and is replaced by the root. The default
        // "/" resolves to the root itself, which isWithin rejects because of the trailing
        // separator, and that leads to the same root.
        if (!isWithin(externalStorageDir, dir))
            dir = externalStorageDir;
        // Missing directories are created before the file is placed in them.
        if (!dir.exists())
            dir.mkdirs();
        
        File file = new File(dir, videoFileName);
        // A file name that holds a separator or .. and leaves dir is replaced by a timestamped
        // .mp4 name in dir.
        if (!isWithin(dir, file))
            file = new File(dir, System.currentTimeMillis() + ".mp4");
        return file;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator appended to the base keeps /sdcard from matching /sdcard2/x, and the base itself
     * does not count as within. An IOException during canonicalisation gives false, which sends
     * callers to their fallback.
     */
    private static boolean isWithin(File base, File target) {
        try {
            final String basePath = base.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void updateUi() {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public int getDataType() {
        // The code passed as the data type in every listener and superclass call of this class.
        return 14; 
    }

    @Override
    public String getName2() {
        return "Videos";
    }    
    
    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public int[] getDataTypes() {
        return transferTypes;
    }
}
