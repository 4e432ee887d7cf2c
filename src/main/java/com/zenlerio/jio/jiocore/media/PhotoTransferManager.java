/*
 * Moves photos (data type 13) between devices. On the sending side it queries MediaStore image
 * rows and turns each readable, non-empty file that is within the size limit into a TrackItem.
 * onTransferStart2 then turns each TrackItem into a JSON-backed PhotoInfo and passes it to
 * batchReplicate. On the receiving side, incoming PhotoInfo metadata is held by source path until
 * the matching file bytes arrive, a target path under the external storage root is chosen, and
 * after a media scan the metadata is written back to the new row. The loaders fill allPhotos or
 * photosToSend before onTransferStart2 reads them. buildPhotoItem adds to the inherited bytesTotal
 * and itemsTotal counters.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zenlerio.jio.jiocore.ContentConstants;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.PhotoInfo;
import com.zenlerio.jio.jiocore.model.TrackItem;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PhotoTransferManager extends JioMediaManager {

    private final static transient FileLogger LOGGER = FileLogger.getInstance();

    /**
     * Pending received metadata keyed by the sender's file path; filled by onObjectReceived and
     * drained by createFile, both under this instance's monitor.
     */
    transient HashMap<String,PhotoInfo> receivedObjects = new HashMap<>();
    /**
     * Only data type code handled here; the same literal 13 is passed to every listener and
     * superclass call in this class.
     */
    private static final int[] TYPES = {13};
    /**
     * Every qualifying photo from the latest load, newest first when loaded through the MediaStore
     * query.
     */
    List<TrackItem> allPhotos;
    /**
     * Photos offered as the current selection; prepareResendList builds it lazily.
     */
    List<TrackItem> selectedPhotos;
    /**
     * Photos actually sent; when non-empty, onTransferStart2 uses this list instead of allPhotos.
     */
    List<TrackItem> photosToSend;

    @Override
    public int[] getDataTypes() {
        return TYPES;
    }

    @Override
    public void onFileDone(String fileName, long len, long size) {
        super.handleFileStart(13, fileName, len, size);
    }

    @Override
    public synchronized void onObjectReceived(JioTransferObject jioTransferObject) {
        if (!arePermissionsGranted()) {
            LOGGER.error("JioPhotoManager", "Permissions are required");
            return;
        }
        if (listener != null) {
            listener.transferClassStatus(13, "REPLICATING");
        }
        // The cast assumes only PhotoInfo objects are routed to this manager; any other type
        // throws ClassCastException here.
        PhotoInfo jioPhoto = (PhotoInfo) jioTransferObject;
        // Java deserialization leaves a transient field null, so the map is rebuilt before use.
        if (null == receivedObjects) {
            receivedObjects = new HashMap<>();
        }
        // A second object for the same path replaces the first, so only the latest metadata is
        // paired with the file.
        receivedObjects.put(jioPhoto.getFilePath(), jioPhoto);
        LOGGER.error("JioPhotoManager", "handleObjectReceived: there are now " + (null == receivedObjects ? "-" : receivedObjects.size()) + " photo objects");
    }

    @Override
    public void onFileProgress(String fileName, long size, long bytesReceived) {
        super.handleFileProgress(13, fileName, size, bytesReceived);
    }

    @Override
    public File createFile(String filePath, byte[] bytes, long fileLength, int hasMore) {
        LOGGER.debug("JioPhotoManager", "handleFileReceived(" + filePath + ") declared filesize=" + fileLength +", status=" + hasMore);
        // Status 101 returns before the map is touched, so the pending metadata stays available
        // for a later call on the same path.
        if (101 == hasMore) {
            return null;
        }
        PhotoInfo jioPhoto = null;
        // Removal happens under the same monitor as onObjectReceived, and removing the entry pairs
        // each metadata object with one file; if none arrived, jioPhoto stays null and
        // buildTargetFile falls back to default names.
        synchronized (this) {
            if (null != receivedObjects) {
                jioPhoto = receivedObjects.remove(filePath);
            }
        }
        LOGGER.debug("JioPhotoManager", "handleFileReceived(" + filePath + ") jioPhoto=" + jioPhoto);
        // The target is computed before the superclass call, and computing it may create the album
        // directory.
        File finalFile = super.handleFileReceived(13, jioPhoto, buildTargetFile(jioPhoto), filePath, fileLength);
        LOGGER.debug("JioPhotoManager", "handleFileReceived(" + filePath + ") saved to " + (null == finalFile ? "-" : finalFile.getAbsolutePath()));
        return finalFile;
    }

    @Override
    public void onFileChunk(String filePath, long bytesReceived) {
        super.handleFileConfirmed2(13, filePath, bytesReceived);
    }

    @Override
    public void onTransferStart() {
        LOGGER.info("JioPhotoManager", "handleFilesCancelled()");
        super.handleFilesCancelled2(13, "PHOTO REPLICATION " + System.currentTimeMillis());
    }

    @Override
    public void onTransferFinished() {
        LOGGER.info("JioPhotoManager", "handleFilesConfirmed()");
        super.handleFilesConfirmed2(13, "PHOTO REPLICATION " + System.currentTimeMillis());
    }

    @Override
    protected MediaScannerConnection.OnScanCompletedListener createScanListener(final JioTransferObject jioTransferObject) {
        LOGGER.debug("JioPhotoManager", "createScanCompletedListener: transferObject=" + jioTransferObject);
        // The listener keeps the transfer object so the metadata can be applied once the scanner
        // has produced a Uri for the saved file.
        return new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String filePath, Uri uri) {
                LOGGER.error("JioPhotoManager", "onScanCompleted: path=" + filePath + ", new uri=" + (null == uri ? "NULL" : uri.toString()) + " for transferObject=" + jioTransferObject);
                // With no metadata (the file arrived without a matching object), nothing is
                // written back.
                if (null == jioTransferObject) {
                    return;
                }
                savePhoto(uri, (PhotoInfo) jioTransferObject);
            }
        };
    }

    @Override
    public String getName2() {
        return "Photos";
    }

    @Override
    public int getDataType() {
        return 13;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String getSummary() {
        return super.statusSummary("Photos");
    }

    @Override
    protected void onTransferStart2() {
        long start = System.nanoTime();
        // Status 0 is the running state; 3 is treated as cancelled in the loops below, and 4 is
        // set on failure.
        transferStatus = 0;
        try {
            // photosToSend wins whenever it has entries; allPhotos is only used when photosToSend
            // is null or empty.
            if (null != photosToSend && photosToSend.size() > 0) {
                final int typeTotal = photosToSend.size();
                // The class-wide DataManager.lock serializes clearing the shared pending-file list
                // against other users of that list.
                synchronized (DataManager.lock) {
                    filesToTransfer.clear();
                    if (null != listener) {
                        listener.transferClassStatus(13, ("REPLICATING 0/" + typeTotal));
                    }
                }
                int count = 0;
                for(final TrackItem photo : photosToSend) {
                    // count advances before the skip checks, so `last` is true only at the final
                    // list position; for example, with 3 photos where the third was already sent,
                    // both sendPhoto calls get last=false.
                    count++;
                    if (3 == transferStatus) {
                        LOGGER.info("JioPhotoManager", "startTransfer: transfer is cancelled");
                        break;
                    }
                    if (filesTransferred.contains(photo.getPath())) {
                        LOGGER.info("JioPhotoManager", "startTransfer: " + photo.getPath() + " has been transferred already");
                        continue;
                    }
                    boolean last = count == typeTotal ? true : false;
                    try {
                        sendPhoto(photo, last, typeTotal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (null != allPhotos && allPhotos.size() > 0) {
                final int typeTotal = allPhotos.size();
                synchronized (DataManager.lock) {
                    filesToTransfer.clear();
                    if (null != listener) {
                        listener.transferClassStatus(13, ("REPLICATING 0/" + typeTotal));
                    }
                }
                int count = 0;
                for(final TrackItem photo : allPhotos) {
                    count++;
                    if (3 == transferStatus) {
                        LOGGER.info("JioPhotoManager", "startTransfer: transfer is cancelled");
                        break;
                    }
                    if (filesTransferred.contains(photo.getPath())) {
                        LOGGER.info("JioPhotoManager", "startTransfer: " + photo.getPath() + " has been transferred already");
                        continue;
                    }
                    boolean last = count == typeTotal ? true : false;
                    try {
                        sendPhoto(photo, last, typeTotal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Files are announced only if the status is still 0, so a cancel (3) skips the
            // announcement.
            if (0 == transferStatus) {
                if(null!=listener)
                    listener.transferClassStatus(13, "TRANSFERRING");
                announceFiles2("PHOTO REPLICATION " + System.currentTimeMillis());
            }
            LOGGER.info("JioPhotoManager", "startTransfer: files announced? mTransferStatus=" + transferStatus);
        } catch (Exception e) {
            final String msg = "startTransfer: Problem with transferring photos: " + e.toString();
            LOGGER.error("JioPhotoManager", msg + ", mTransferStatus was " + transferStatus);
            // Any exception outside the per-photo try marks the class as failed and reports ERROR
            // to the listener.
            transferStatus = 4;
            if(null != listener){
                listener.transferClassStatus(13, "ERROR");
            }
        }
        LOGGER.info("JioPhotoManager", "SENDING startTransfer: DONE time taken: " + ((System.nanoTime() - start) / 1000000000L) + "mS, mTransferStatus is " + transferStatus);
    }

    /**
     * Returns allPhotos even when a narrower photosToSend has been set.
     */
    public List<TrackItem> nextBatchToAnnounce() {
        return allPhotos;
    }


    /**
     * Builds the selection lazily from the chosen photos or the transfer history. It returns null
     * while no photos have been loaded.
     */
    public List<TrackItem> getSelectedPhotos(){
        if (null != selectedPhotos && selectedPhotos.size() > 0) {
            return selectedPhotos;
        }
        prepareResendList();
        return selectedPhotos;
    }
    public List<TrackItem> getPhotosToSend(){
        return photosToSend;
    }
    public long getSelectedBytes(){
        return selectedBytes;
    }

    public void loadAllPhotos() {
        // A fresh list drops any earlier load; the cursor scan appends to it and adds to
        // bytesTotal and itemsTotal through buildPhotoItem.
        allPhotos = new ArrayList<>();
        // the selection closes the WHERE clause early so that rows are grouped by file path
        Cursor cursor = readCount(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentConstants.imageProjection, "_data IS NOT NULL) GROUP BY (_data", null, "datetaken DESC");
        collectPhotosFromCursor(cursor);
    }

    public void prepareResendList() {
        // Rebuilds the selection from paths already recorded as transferred for type 13. When
        // either list has already been built, the photos already chosen are the selection. It
        // does nothing if allPhotos has not been loaded.
        List<String> transferedFiles = fetchTransferredFiles(13);
        LOGGER.debug("JioPhotoManager", "preparePhotoListResendOrSummary:: size of filePathList is " + transferedFiles.size());
        if(null == transferedFiles || null == allPhotos || null != photosToSend || null != selectedPhotos){
            if (null == selectedPhotos && null != photosToSend) {
                selectedPhotos = new ArrayList<>(photosToSend);
            }
            return;
        }
        // Both lists get the same TrackItem instances, so flag changes made later through
        // setAllSelected are visible in both.
        selectedPhotos = new ArrayList<>();
        photosToSend = new ArrayList<>();
        int videoListCounter = 0;
        Set<String> filePathSet = new HashSet<>();
        selectedBytes = 0;
        selectedCount = 0;
        // Using a set drops duplicate paths from the history, so size counts distinct recorded
        // paths.
        filePathSet.addAll(transferedFiles);

        LOGGER.debug("JioPhotoManager", "filePathSet.size= "+filePathSet.size());
        int size = filePathSet.size();
        for(TrackItem photo : allPhotos){
            if(filePathSet.contains(photo.getPath())){
                photo.setSelected(true);
                photo.setFlagged(true);
                photo.setEnabled(true);
                photosToSend.add(photo);
                selectedPhotos.add(photo);
                // The mimeType field of these items holds the file size as a decimal string (see
                // buildPhotoItem), so this sums bytes; for example, items of "2048" and "1024"
                // give 3072.
                selectedBytes = selectedBytes + Long.parseLong(photo.getMimeType());
                selectedCount++;
                videoListCounter++ ;
            }
            // Scanning stops once every recorded path has been matched.
            if(videoListCounter>=size){
                break;
            }
        }
        // The totals are overwritten with the selection's figures, replacing the totals of all
        // loaded photos.
        bytesTotal = selectedBytes;
        itemsTotal = selectedCount;
        // Fewer matches than recorded paths sets finished; for example, 5 recorded paths with only
        // 3 still among the loaded photos gives finished = true.
        if(videoListCounter<size){
            Log.d("JioPhotoManager"," listCounter "+videoListCounter+" size "+size +" mPhotoSelectedList " +photosToSend.size());
            finished = true;
        }
    }

    public void setPhotosToSend(List<TrackItem> selectedList){
        photosToSend = selectedList;
    }
    public void setSelectedPhotos(List<TrackItem> selectedList){
        if (null != selectedList) {
            selectedPhotos = selectedList;
        }
    }
    public void setBytesTotal(long bytesTotal){
        this.bytesTotal = bytesTotal;
    }
    public void setSelectedBytes(long selectedbyte){
        selectedBytes = selectedbyte;
    }
    public void setItemsTotal(int itemTotal){
        itemsTotal = itemTotal;
    }

    /**
     * Returns true if either figure differed; for example, the same count with a new byte total
     * still returns true and stores both.
     */
    public boolean updateSelectedPhotoData(int count, long bytes) {
        boolean changed;
        if (count != selectedCount) {
            selectedCount = count;
            changed = true;
        } else {
            changed = false;
        }
        if (bytes != selectedBytes) {
            selectedBytes = bytes;
            changed = true;
        }
        LOGGER.error("JioPhotoManager", "update selected Photo data: there was " + (changed ? "a" : "no") + " change in the list");
        LOGGER.debug("JioPhotoManager", "update selected Photo data:: there are now " + selectedCount + " selected of " + allPhotos.size());
        LOGGER.debug("JioPhotoManager", "update selected Photo data:: mClassItemsTotal=" + selectedCount);
        LOGGER.debug("JioPhotoManager", "update selected Photo data:: mBytesTotal=" + selectedBytes);
        return changed;
    }

    public void collectPhotosFromCursor(Cursor cursor) {
        // Nothing is loaded for a null or empty cursor, and allPhotos keeps whatever it held.
        if (null == cursor || cursor.getCount() <= 0) {
            return;
        }
        LOGGER.info("JioPhotoManager", "selectedPhoto: photo count from cursor: " + cursor.getCount());
        while (cursor.moveToNext()) {
            if (3 == transferStatus) {
                LOGGER.info("JioPhotoManager", "selectedPhoto: transfer is cancelled");
                break;
            }
            try {
                String filePath = getStringColumn(cursor, "_data");
                // Paths already sent are skipped before the file is touched on disk.
                if (filesTransferred.contains(filePath)) {
                    LOGGER.info("JioPhotoManager", "selectedPhoto: " + filePath + " has been transferred already");
                    continue;
                }
                File file = new File(filePath);
                if ((!file.exists()) || (!file.canRead())) {
                    LOGGER.info("JioPhotoManager", "selectedPhoto: will NOT announce file at " + file.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
                    continue;
                }
                long fileSize = file.length();
                // Empty files and files over the size limit are left out of allPhotos and the
                // totals.
                if (exceedsFileSizeLimit(fileSize) || fileSize <= 0L) {
                    LOGGER.info("JioPhotoManager", "selectedPhoto: will NOT announce file at " + file.getAbsolutePath() + ", size:" + fileSize);
                    continue;
                }
                LOGGER.info("JioPhotoManager", "selectedPhoto: file " + filePath + " needs to be transferred");
                // buildPhotoItem also adds the file to bytesTotal and itemsTotal, so the totals
                // cover only the rows that pass the checks above.
                TrackItem trackItem = buildPhotoItem(cursor, filePath, fileSize);
                allPhotos.add(trackItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    @Override
    public void runTransfer(ProgressListener localProgressListener) {
        // Totals are zeroed and allPhotos emptied, so only photos found in the transfer history
        // (collected in photosToSend) are counted and reported.
        bytesTotal = 0;
        itemsTotal = 0;
        allPhotos = new ArrayList<>();
        Cursor cursor = readCount(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentConstants.imageProjection, "_data IS NOT NULL) GROUP BY (_data", null, "datetaken DESC");
        prepareResendFromCursor(cursor);
        localProgressListener.onProgress(13, itemsTotal, bytesTotal);
    }

    public void setAllSelected(boolean select){
        // Rebuilds photosToSend and the selection totals from selectedPhotos; select=false leaves
        // photosToSend empty with count and bytes at zero, and an empty selection changes nothing.
        if (null != selectedPhotos && selectedPhotos.size() > 0) {
            selectedCount = 0;
            selectedBytes = 0;
            if (null != photosToSend) {
                photosToSend.clear();
            } else {
                photosToSend = new ArrayList<>();
            }
            for (TrackItem photo : selectedPhotos) {
                // Every item's flag follows the requested state, but only selected items are added
                // to the send list and the sums.
                photo.setFlagged(select);
                if(select){
                    photosToSend.add(photo);
                    selectedCount++;
                    selectedBytes = selectedBytes + Long.parseLong(photo.getMimeType());
                }
            }
        }
    }

    @Override
    public void countItems(ProgressListener localProgressListener) {
        bytesTotal = 0;
        itemsTotal = 0;
        // Totals were zeroed just above and are then accumulated by buildPhotoItem during the
        // load, so onProgress reports the qualifying photos only.
        loadAllPhotos();
        localProgressListener.onProgress(13, itemsTotal, bytesTotal);
        // Once countReady is set, a later prepareResendFromCursor returns at once without touching
        // photosToSend.
        countReady = true;
    }

    @Override
    public void transferUris(ProgressListener localProgressListener, ArrayList<Uri> selectedUris) {
        bytesTotal = 0;
        itemsTotal = 0;
        // Same flow as countItems, limited to the photos behind the given Uris.
        loadFromUris(selectedUris);
        localProgressListener.onProgress(13, itemsTotal, bytesTotal);
        countReady = true;
    }

    void sendPhoto(final TrackItem photo, boolean last, int typeTotal) {
        try {
            JSONObject object = new JSONObject();
            // The JSON keys read back the TrackItem fields that buildPhotoItem filled with photo
            // columns; for example, media.mimetype comes from thumbnailPath and media.size from
            // mimeType.
            object.put("media.filepath", photo.getPath());
            object.put("album.name", photo.getDirectory());
            object.put("media.filename", photo.getFileName());
            object.put("media.title", photo.getTitle());
            object.put("media.displayname", photo.getDisplayName());
            object.put("media.mimetype", photo.getThumbnailPath());
            object.put("media.size", photo.getMimeType());
            object.put("media.date.added", photo.getSourcePath());
            object.put("media.date.modified", photo.getArtist());
            object.put("photo.date.taken", photo.getSortKey());
            object.put("photo.description", photo.getGenre());
            object.put("photo.private", photo.getYear());
            object.put("photo.latitude", photo.getDuration());
            object.put("photo.longitude", photo.getTrackNumber());
            object.put("photo.orientation", photo.getComposer());
            object.put("photo.sortorder", photo.getComposer());
            object.put("photo.picasa.id", photo.getEncoding());
            object.put("photo.minithumb.magic", photo.getLyrics());
            object.put("photo.bucket.displayname", photo.getAlbum());
            object.put("photo.bucket.id", photo.getPerformer());
            // The metadata travels as a PhotoInfo built from this JSON, which batchReplicate
            // queues, flagging the final one with last.
            final PhotoInfo jioPhoto = new PhotoInfo(object);
            batchReplicate(jioPhoto, last);
            if (null != this.listener) {
                // Progress is reported as the size of the pending-file list against the total for
                // this list.
                listener.transferClassStatus(13, ("REPLICATING " + filesToTransfer.size() + "/" + typeTotal));
            }
            LOGGER.info("JioPhotoManager", "startTransfer: there are now " + filesToTransfer.size() + " files to transfer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateUi() { }


    public void prepareResendFromCursor(Cursor cursor) {
        // After countItems or transferUris has set countReady, the resend scan is skipped and
        // photosToSend keeps its current value.
        if(countReady)
            return;
        // photosToSend is replaced before the empty checks, so an empty history still leaves an
        // empty, non-null list.
        photosToSend = new ArrayList<>();
        List<String> transferedFiles = fetchTransferredFiles(13);
        LOGGER.debug("JioPhotoManager", "prePareImageListForResend:: transferedList = " + transferedFiles.size());
        if (null == transferedFiles || transferedFiles.size() <= 0 || null == cursor || cursor.getCount() <= 0) {
            return;
        }
        LOGGER.info("JioPhotoManager", "selectedPhoto: photo count from cursor: " + cursor.getCount());
        Set<String> filePathSet = new HashSet<>();
        filePathSet.addAll(transferedFiles);
        int photoCount = filePathSet.size();
        String filePath;
        int count = 0;
        while (cursor.moveToNext()) {
            Log.d("JioPhotoManager",""+ transferStatus);
            if (3 == transferStatus) {
                LOGGER.info("JioPhotoManager", "selectedPhoto: transfer is cancelled");
                break;
            }
            try {
                filePath = getStringColumn(cursor, "_data");
                File file = new File(filePath);
                if ((!file.exists()) || (!file.canRead())) {
                    LOGGER.info("JioPhotoManager", "selectedPhoto: will NOT announce file at " + file.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
                    continue;
                }
                long fileSize = file.length();
                if (exceedsFileSizeLimit(fileSize) || fileSize <= 0L) {
                    LOGGER.info("JioPhotoManager", "selectedPhoto: will NOT announce file at " + file.getAbsolutePath() + ", size:" + fileSize);
                } else {
                    // Only rows whose path is in the transfer history are collected;
                    // buildPhotoItem adds their sizes to the totals zeroed by runTransfer.
                    if (filePathSet.contains(filePath)) {
                        LOGGER.info("JioPhotoManager", "selectedPhoto: file " + filePath + " needs to be transferred");
                        TrackItem trackItem = buildPhotoItem(cursor, filePath, fileSize);
                        photosToSend.add(trackItem);
                        count++;
                    } else if (count >= photoCount) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // bytesTotal and itemsTotal hold only what this scan added (runTransfer zeroed them
        // first), so the selection figures equal them.
        selectedBytes = bytesTotal;
        selectedCount = itemsTotal;
        // Fewer matches than recorded paths (files deleted, unreadable or now too large) marks the
        // manager as finished.
        if(count<photoCount){
              finished = true;
        }
        if (null != cursor) {
            cursor.close();
        }
    }

    public void loadFromUris(ArrayList<Uri> uriList) {
        allPhotos = new ArrayList<>();
        String[] photoToTransferPaths = new String[uriList.size()];
        // The selection has one placeholder per Uri, and the array below supplies the resolved
        // paths in the same order.
        String where = JioMediaManager.buildPlaceholders(uriList.size());
        String realPath;
        for (int i = 0; i < uriList.size(); ++i) {
            photoToTransferPaths[i] = realPath = getRealPathFromUri(uriList.get(i));
            LOGGER.debug("JioPhotoManager", "Real path==" + realPath );
        }
        // The general files table is queried with the image projection, and
        // collectPhotosFromCursor applies the same existence, size and history checks as a full
        // load.
        Cursor cursor = readCount(MediaStore.Files.getContentUri("external"),
                ContentConstants.imageProjection, where, photoToTransferPaths, null);
        collectPhotosFromCursor(cursor);
    }


    Cursor readCount(Uri uri, String[] columns, String where, String[] selectionArgs, String orderBy) {
        ContentResolver cr = JioSwitchApplication.getAppContext().getContentResolver();
        // ContentResolver.query can return null; collectPhotosFromCursor and
        // prepareResendFromCursor both check for null before use.
        return cr.query(uri, columns, where, selectionArgs, orderBy);
    }


    private TrackItem buildPhotoItem(Cursor cursor, String filePath, long fileSize) {
        // The directory and file name come from the path returned by stripPrefix with the external
        // storage root; the full path is still kept in path for reading the file.
        String displayPath = stripPrefix(filePath, new String[]{JioMediaManager.externalStorageDir.getAbsolutePath()});
        File displayFile = new File(displayPath);
        String fileName = displayFile.getName();
        String directory = displayFile.getParent();
        TrackItem trackItem = new TrackItem();
        trackItem.setPath(filePath);
        trackItem.setDirectory(directory);
        trackItem.setFileName(fileName);
        trackItem.setTitle(getStringColumn(cursor, "title"));
        trackItem.setDisplayName(getStringColumn(cursor, "_display_name"));
        // Several TrackItem fields carry photo columns instead of their own meaning: thumbnailPath
        // holds the MIME type, mimeType the size, sourcePath the date added, artist the date
        // modified and sortKey the date taken.
        trackItem.setThumbnailPath(getStringColumn(cursor, "mime_type"));
        trackItem.setMimeType("" + fileSize);
        trackItem.setSourcePath(getStringColumn(cursor, "date_added"));
        trackItem.setArtist(getStringColumn(cursor, "date_modified"));
        trackItem.setSortKey(getStringColumn(cursor, "datetaken"));
        trackItem.setGenre(getStringColumn(cursor, "description"));
        trackItem.setYear(getStringColumn(cursor, "isprivate"));
        trackItem.setDuration(getStringColumn(cursor, "latitude"));
        trackItem.setTrackNumber(getStringColumn(cursor, "longitude"));
        trackItem.setComposer(getStringColumn(cursor, "orientation"));
        trackItem.noOpFive(getStringColumn(cursor, "bucket_display_name"));
        trackItem.setEncoding(getStringColumn(cursor, "picasa_id"));
        trackItem.setLyrics(getStringColumn(cursor, "mini_thumb_magic"));
        trackItem.setAlbum(getStringColumn(cursor, "bucket_display_name"));
        // Building an item also adds it to the running totals, so each caller gets its counts from
        // how many items it builds.
        bytesTotal += fileSize;
        itemsTotal++;
        return trackItem;
    }

    void savePhoto(Uri uri, PhotoInfo jioPhoto){
        String filePath = jioPhoto.getTitle();
        String displayName = jioPhoto.getDisplayName();
        String dateAdded = jioPhoto.getDateAdded();
        String dateModified = jioPhoto.getDateModified();
        boolean isPrivate = jioPhoto.isPrivatePhoto();
        String dateTaken = jioPhoto.getDateTaken();
        String description = jioPhoto.getDescription();
        String latitude = jioPhoto.getLatitude();
        String longitude = jioPhoto.getLongitude();
        String miniThumbMagic = jioPhoto.getMinithumbMagic();
        String orientation = jioPhoto.getOrientation();
        String picasaId = jioPhoto.getPicasaId();
        String sortOrder = jioPhoto.getSortOrder();
        // Only non-null values are put, so missing metadata does not overwrite the scanned row's
        // columns with null; isprivate is always written.
        ContentValues values = new ContentValues();
        values.put("isprivate", isPrivate);
        if(displayName!=null){
            values.put("_display_name", displayName);
        }
        if(filePath!=null){
            values.put("title", filePath);
        }
        if(dateAdded!=null){
            values.put("date_added", dateAdded);
        }
        if(dateModified!=null){
            values.put("date_modified", dateModified);
        }
        if(dateTaken!=null){
            values.put("datetaken", dateTaken);
        }
        if(description!=null){
            values.put("description", description);
        }
        if(latitude!=null){
            values.put("latitude", latitude);
        }
        if(longitude!=null){
            values.put("longitude", longitude);
        }
        if(orientation!=null){
            values.put("orientation", orientation);
        }
        if(picasaId!=null){
            values.put("picasa_id", picasaId);
        }
        if(miniThumbMagic!=null){
            values.put("mini_thumb_magic", miniThumbMagic);
        }
        if(sortOrder!=null){
            // The value read by getSortOrder is written to the bucket_display_name column.
            values.put("bucket_display_name", sortOrder);
        }
        // The values are applied to the Uri that the media scan returned for the saved file.
        updateMediaMetadata2(uri, values);
        LOGGER.info("JioPhotoManager", "savePhoto: DONE");
    }


    File buildTargetFile(PhotoInfo jioPhoto) {
        // With no metadata or no album, the file goes directly under the storage root; with no
        // display name, a millisecond timestamp plus ".jpg" is used, which also serves as the file
        // name when none is given.
        String subpath = (null == jioPhoto ? null : jioPhoto.getAlbumName());
        if(null == subpath) {
            subpath = "/";
        }
        String displayName = (null == jioPhoto ? null : jioPhoto.getDisplayName());
        if(null == displayName){
            displayName = System.currentTimeMillis() + ".jpg";
        }
        String fileName = (null == jioPhoto ? null : jioPhoto.getFileName());
        if(null==fileName){
            fileName= displayName;
        }
        File base = JioMediaManager.externalStorageDir;
        File parent = new File(base, subpath);
        // allowSame is true so that an album resolving to the root itself is accepted; an album
        // such as "../.." that resolves above the root falls back to the root.
        if (!isInside(base, parent, true)) {
            LOGGER.error("JioPhotoManager", "buildTargetFile: album " + subpath + " is outside the storage folder");
            parent = base;
        }
        File target = new File(parent, fileName);
        // The target must lie strictly inside parent; for a file name such as "../x.jpg", the name
        // part "x.jpg" is tried, and if that still fails a timestamp name is used.
        if (!isInside(parent, target, false)) {
            target = new File(parent, new File(fileName).getName());
            if (!isInside(parent, target, false)) {
                target = new File(parent, System.currentTimeMillis() + ".jpg");
            }
        }
        if (!parent.exists()) {
            // The result of mkdirs is not checked here; a directory that cannot be created
            // surfaces only when the file is written.
            parent.mkdirs();
        }
        return target;
    }

    private static boolean isInside(File base, File file, boolean allowSame) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the comparison.
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath)) {
                return allowSame;
            }
            // The separator is appended so that a sibling whose name merely starts with the base,
            // such as "/data/photos2" for base "/data/photos", is not treated as inside it.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, which sends buildTargetFile to its
            // next fallback.
            return false;
        }
    }

}
