/*
 * Base for media data classes. On the sending side it batches file metadata to the replication
 * client and then announces the files themselves in capped batches. On the receiving side it moves
 * each downloaded file into place and passes it to the media scanner. A subclass feeds objects to
 * batchReplicate or replicate, which queue each path in filesToTransfer; announceFiles2 takes the
 * head of that queue and marks status 2, and the confirmation callbacks remove confirmed paths,
 * count them, and either announce the next batch or finish the data class. The counters,
 * transferStatus, listener and lock are inherited and shared between callback threads and the
 * worker threads started here.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.model.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for handling media files.
 * <p/>
 * For each class (audio, video, photo) there are three major phases: gathering a list of
 * files, transferring the file info (filepaths and metadata) and then handling the files
 * themselves.
 */
abstract public class JioMediaManager extends DataManager {

    private static final String TAG = "JioMediaManager";

    private static final transient FileLogger log3 = FileLogger.getInstance();

    static final File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Client used by batchReplicate. It is assigned only in transfer(), so transfer() must run
     * before any batch is flushed.
     */
    private transient JioReplicationClient dataManager;
    /**
     * Flush threshold for batchReplicate, copied from the client in transfer(). A batch is sent
     * once its array holds at least this many entries.
     */
    private int maxBatchSize;
    // where the media files per se start
    protected String deviceTopLevel;
    protected String sdcardTopLevel;
    /**
     * Paths waiting to be sent, queued without duplicates by batchReplicate and replicate. They
     * are removed by handleFileConfirmed2 or when the client reports them as unannounced;
     * nextBatchToAnnounce only reads from the head.
     */
    public ArrayList<String> filesToTransfer;
    /**
     * Paths already confirmed by handleFileConfirmed2, used to ignore repeated confirmations;
     * cleared by dataClassFinished.
     */
    public ArrayList<String> filesTransferred;
    public HashMap<String, String> filePathMapping;
    public int sentCount;
    public long bytesSent;
    public boolean finished;
    // what the user selected on the sender's list screens
    public int selectedCount;
    public long selectedBytes;
    public boolean partiallySelected;
    public ArrayList<MediaItem> unsupportedFiles;
    /**
     * The value -1 means no limit, as tested in exceedsFileSizeLimit.
     */
    long fileSizeLimit = -1L;
    /**
     * Pending metadata batch: an object holding data.type and a data.array of item JSON. It is
     * null between flushes.
     */
    transient JSONObject batchMetadata;
    /**
     * Batch last returned by nextBatchToAnnounce; while it is null, handleFilesConfirmed2 only
     * logs.
     */
    ArrayList<String> currentBatch;
    /**
     * Starts with empty path lists and zero send counters, and resolves the storage roots at once
     * so getRealPathFromUri can rewrite paths.
     */
    public JioMediaManager() {
        bytesSent = 0L;
        sentCount = 0;
        finished = false;
        filesToTransfer = new ArrayList<String>();
        filesTransferred = new ArrayList<String>();
        filePathMapping = new HashMap<String, String>();
        unsupportedFiles = new ArrayList<MediaItem>();
        setDeviceTopLevelDirectories();
    }

    /**
     * Builds a SQL selection on the _data column with one bind marker per value. For example, 3
     * gives "_data IN (?,?,?)" and 0 gives "_data IN ()".
     */
    public static String buildPlaceholders(int i) {
        StringBuilder sb = new StringBuilder();
        sb.append("_data IN (");
        for (int count = 0; count < i; count++) {
            if (count > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns up to 256 paths from the head of filesToTransfer without removing them. Repeated
     * calls return the same head until confirmations or unannounced results shrink the queue.
     * Returns null only when the list itself is null.
     */
    private ArrayList<String> nextBatchToAnnounce() {
        log3.debug(TAG, "getNextGroupOfFilesToAnnounce: there are " + (filesToTransfer == null ? "-" : filesToTransfer.size()) + " files - get next batch");
        int count = 0;
        // Cap on the summed path length: 256 * 2048 = 524,288 characters.
        int tsize = 256 * 2048;
        ArrayList<String> plist = new ArrayList<String>(256);
        // Iterating under lock keeps concurrent add or remove calls from breaking the ArrayList
        // iterator.
        synchronized (lock) {
            if (filesToTransfer == null)
                return null;
            for (String s : filesToTransfer) {
                // The length is added before the check, so a path that crosses the cap is counted
                // in the logged total but not added. Example: if 200 paths total 524,200
                // characters and the next is 400 long, the count becomes 524,600 and the batch
                // holds 200 paths.
                count += s.length();
                if (count >= tsize || plist.size() == 256)
                    break;
                String escapedString = s.replaceAll(" ", "\\ ");
                escapedString = escapedString.replaceAll("'", "\\'");
                plist.add(escapedString);
            }
        }
        log3.debug(TAG, "getNextGroupOfFilesToAnnounce: in the end we have added " + plist.size() + " filepaths for total length: " + count);
        return plist;
    }

    /**
     * Batches up the JSON metadata until we have a sufficient amount, and then sends
     * it to the sync client for metadata-only replication.
     *
     * @param obj               the media file metadata to be transmitted, may be null if this is
     *                          just a flush
     * @param lastOneForDataSet true if this is the last chunk, which will cause the batch
     *                          to be flushed regardless of size
     * @throws JSONException
     */
    protected void batchReplicate(JioTransferObject obj, boolean lastOneForDataSet) throws JSONException {
        log3.debug(TAG, "batchReplicate: obj=" + obj);
        // A null object with lastOneForDataSet false gives nothing to add and nothing to flush.
        if ((obj == null) && !lastOneForDataSet) {
            log3.info(TAG, "batchReplicate: nothing to replicate");
            return;
        }

        // if there's more to add, do it
        if (obj != null) {
            // The first object of a batch fixes data.type for the whole batch; later objects are
            // appended without checking their type.
            if (batchMetadata == null) {
                batchMetadata = new JSONObject();
                batchMetadata.put("data.type", obj.getDataType());
                batchMetadata.put("data.array", new JSONArray());
            }
            // accumulate appends to the existing data.array JSONArray rather than replacing it.
            batchMetadata.accumulate("data.array", obj.getJson());

            // Each added item's path is also queued once for the later file announcement.
            String fname = obj.getString("media.filepath");
            synchronized (lock) {
                if (!filesToTransfer.contains(fname))
                    filesToTransfer.add(fname);
            }
        }

        // flush if last one, but don't replicate an empty batch
        if (batchMetadata != null) {
            // determine the size of the current batch
            JSONArray array = batchMetadata.getJSONArray("data.array");
            log3.debug(TAG, "batchReplicate: batch array has " + (array == null ? "-" : array.length()) + " items");
            log3.debug(TAG, "batchReplicate: mFilesToTransfer has " + (filesToTransfer == null ? "-" : filesToTransfer.size()) + " files");
            log3.debug(TAG, "batchReplicate: last item? " + lastOneForDataSet);

            // batch size is below threshold and this is not a flush, so wait for more
            if (!lastOneForDataSet) {
                // Example: with maxBatchSize 50, objects 1 to 49 return here; the 50th makes the
                // length 50, which is not below the threshold, so the batch is flushed.
                if ((array != null) && (array.length() < maxBatchSize))
                    return;
            }

            //  flush out the batch
            int i = 1;
            int MAX_RETRIES = 3;

            // At most three attempts with no pause between them. i ends as the number of attempts
            // made, so a success on the second try logs 2.
            while (true) {
                // if failure is here, the sync client has gone down
                // so retry a few times

                if (dataManager.batchReplicate(batchMetadata)) {
                    break;
                }
                log3.info(TAG, "batchReplicate: attempt " + i + ": failed to replicate meta data for batch");

                if (i >= MAX_RETRIES) {
                    break;
                }
                i++;

            }

            log3.debug(TAG, "batchReplicate: " + (array == null ? "-" : array.length()) + " items done in " + i + " attempts");
            // Cleared whether or not an attempt succeeded, so a batch that failed three times is
            // not resent; the next object starts a fresh batch.
            batchMetadata = null;
        }
    }

    /**
     * Resolves a content or file URI to a filesystem path and returns an empty string if the
     * cursor lookup throws.
     */
    public String getRealPathFromUri(Uri mUri) {
        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();

        Cursor cursor = resolver.query(mUri, null, null, null, null);
        String realPath = "";
        // A null cursor, or a URI path that already contains /storage/, is treated as a plain path
        // instead of a MediaStore row.
        if (cursor == null || mUri.getPath().contains("/storage/")) {
            if (cursor != null)
                cursor.close();
            log3.debug(TAG, "getRealPathFromURI: path" + mUri.getPath());
            // Example: "/sdcard/DCIM/a.jpg" with sdcardTopLevel "/storage/extSdCard" becomes
            // "/storage/extSdCard/DCIM/a.jpg".
            if (mUri.getPath().startsWith("/sdcard/")) {
                realPath = mUri.getPath().replace("/sdcard/", sdcardTopLevel + "/");
                File file = new File(realPath);
                // If no file exists under the card root, the same tail is tried under the device
                // root instead.
                if (!file.exists()) {
                    log3.debug(TAG, "getRealPathFromURI:File name=" + file.getName());
                    realPath = mUri.getPath().replace("/sdcard/", deviceTopLevel + "/");
                    log3.debug(TAG, "getRealPathFromURI: replace" + realPath);
                }
            } else
                realPath = mUri.getPath();
        } else {
            // Reads the DATA column of the first row; any exception is logged and leaves realPath
            // empty, and the cursor is closed in every case.
            try {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                realPath = cursor.getString(column_index);
            } catch (Exception e) {
                log3.debug(TAG, "getRealPathFromURI: Exception: " + e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return realPath;
    }

    /**
     * Starts a new thread on each call and returns at once; runTransfer then runs on that thread
     * with the given listener.
     */
    public void replicateInBackground(final ProgressListener listener) {
        Runnable runnable = new Runnable() {
            public void run() {
                runTransfer(listener);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public void cancelTransfer() {
        log3.info(TAG, "CANCEL TRANSFER, mTransferStatus was " + transferStatus);
        // Status 3 makes handleFileConfirmed2 ignore later confirmations, and because the status
        // is no longer 2, handleFilesConfirmed2 stops announcing further batches.
        transferStatus = 3;
        log3.info(TAG, "CANCEL TRANSFER, all files unannounced? mTransferStatus is " + transferStatus);
    }

    @Override
    public void resetTransfer() {
        // Only the three inherited counters are zeroed; the path lists and the send counters are
        // left as they are.
        log3.debug(TAG, "reset: transfer was mClassItemsTransferred=" + itemsTransferred + ", mBytesTransferred=" + bytesTransferred + ", mClassItemsProcessed=" + itemsProcessed);
        itemsTransferred = 0;
        bytesTransferred = 0L;
        itemsProcessed = 0;
    }

    @Override
    public void transfer() {
        // Fetches the client and its batch size before the subclass hook runs, because the hook's
        // calls into batchReplicate depend on both.
        dataManager = JioReplicationClient.getInstance();
        maxBatchSize = dataManager.getMaxBatchSize();
        log3.info(TAG, "start: mMaxBatchSize = " + maxBatchSize);
        onTransferStart2();
    }

    /**
     * Called once the transfer has been started.
     */
    protected abstract void onTransferStart2();

    /**
     * Returns the finished flag, which the shown constructor sets to false.
     */
    public boolean hasMissingFiles() {
        return finished;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    }

    /**
     * Works out the device and card storage roots once. It returns early only when both are
     * already known, so a repeated call recomputes whichever is still null.
     */
    protected void setDeviceTopLevelDirectories() {
        if ((deviceTopLevel != null) && (sdcardTopLevel != null))
            return;

        String status = Environment.getExternalStorageState();
        boolean isMounted = status.equals(Environment.MEDIA_MOUNTED) ? true : false;
        boolean isEmulated = Environment.isExternalStorageEmulated();
        boolean isRemovable = Environment.isExternalStorageRemovable();
        File dir1 = Environment.getExternalStorageDirectory();
        // The primary external storage counts as the device root only when it is emulated and not
        // removable; otherwise it is taken to be the card.
        if (isEmulated && !isRemovable)
            deviceTopLevel = dir1.getAbsolutePath(); // eg. /storage/emulated/0
        else
            sdcardTopLevel = dir1.getAbsolutePath(); // eg. /storage/extdSdCard

        File dirs[] = ContextCompat.getExternalFilesDirs(JioSwitchApplication.getAppContext(), Environment.DIRECTORY_DCIM);
        int first = 0;
        String theTail = null;
        // dirs[0] is the app's DCIM folder on primary storage. Its part after deviceTopLevel, for
        // example "/Android/data/<package>/files/DCIM", becomes the tail used to find the card
        // root.
        if ((deviceTopLevel != null) && (dirs != null) && (dirs.length > 0) && (dirs[0] != null)) { // ie Internal Storage
            String p0 = dirs[0].getAbsolutePath();
            int index = deviceTopLevel.length();
            theTail = p0.substring(index); // eg Android/data/...
            first = 1;
        }
        // The next entry, when present, is the same folder on secondary storage, and the text
        // before the tail becomes the card root. Example:
        // "/storage/extSdCard/Android/data/<package>/files/DCIM" gives "/storage/extSdCard". When
        // the primary was taken as the card, sdcardTopLevel is already set and this block is
        // skipped.
        if ((sdcardTopLevel == null) && (dirs != null) && (dirs.length > first)) { // ie SD Card
            File dir = dirs[first];
            if (dir != null) {
                String p1 = dir.getAbsolutePath(); // eg /storage/extSdCard/Android/data/...
                if (theTail != null) {
                    int index = p1.indexOf(theTail);
                    if (index != -1)
                        sdcardTopLevel = p1.substring(0, index); // /storage/extSdCard
                }
            } else
                log3.info(TAG, "setDeviceTopLevelDirectories: looks like SDcard is not installed");
        }
        log3.debug(TAG, "setDeviceTopLevelDirectories: DEVICE_TOP_LEVEL " + deviceTopLevel);
        log3.debug(TAG, "setDeviceTopLevelDirectories: SDCARD_TOP_LEVEL " + sdcardTopLevel);
    }

    /**
     * Sends one object's metadata immediately through the client singleton, so unlike
     * batchReplicate it does not depend on transfer() having run.
     */
    protected void replicate(JioTransferObject obj) {
        JioReplicationClient dataManager = JioReplicationClient.getInstance();
        String fname = obj.getString("media.filepath");
        log3.info(TAG, "replicate: " + fname);
        int i = 1;
        int MAX_RETRIES = 3;

        while (true) {
            // if failure is here, the sync client has gone down
            // so retry a few times

            if (dataManager.replicate(obj)) {
                break;
            }
            log3.info(TAG, "replicate[" + i + "]: failed to replicate meta data for " + fname);

            // Attempts 1, 2 and 3 are made; the increment to 4 ends the loop.
            if (++i > MAX_RETRIES) {
                break;
            }

        }

        // The path is queued for file transfer even when all three attempts failed.
        synchronized (lock) {
            if (!filesToTransfer.contains(fname))
                filesToTransfer.add(fname);
        }

    }

    /**
     * Includes both path lists in full, so the string grows with the number of files.
     */
    protected String statusSummary(String prefix) {
        String out = "[" + prefix;
        out = out + ": items processed: " + itemsProcessed;
        out = out + ", items transferred: " + itemsTransferred + "/" + itemsTotal;
        out = out + ", bytes transferred: " + bytesTransferred + "/" + bytesTotal;
        out = out + ", files to transfer: " + filesToTransfer;
        out = out + ", files transferred: " + filesTransferred;
        out = out + "]";
        return out;
    }

    /**
     * Example: with a limit of 100, a size of 101 returns true and 100 returns false; with the
     * default of -1, every size returns false.
     */
    protected boolean exceedsFileSizeLimit(long filesize) {
        boolean rc = ((fileSizeLimit != -1L) && (filesize > fileSizeLimit));
        if (rc)
            log3.error(TAG, "exceedsFileSizeLimit: fileSize=" + filesize + ", mFileSizeLimit=" + fileSizeLimit);

        return rc;
    }

    /**
     * Forwards the start of a single file to the listener and only logs when no listener is set.
     */
    public void handleFileStart(int datatype, String relativeFilePath, long length,
                                long lastModifiedTime) {
        if (listener != null)
            listener.transferStartForFile(datatype, relativeFilePath, length, lastModifiedTime);
        else
            log3.error(TAG, "handleFileStart: mDataManagerInterface IS NULL");
    }

    // not used for media objects AFAIK
    @Override
    synchronized public void onObjectReceived(JioTransferObject obj) {
    }

    /**
     * Removes the first listed prefix that matches case-insensitively and keeps the original case
     * of the rest. Example: "/Storage/Emulated/0/DCIM/a.jpg" with "/storage/emulated/0" gives
     * "/DCIM/a.jpg". A null path or null array, or no match, returns the input unchanged.
     */
    protected String stripPrefix(String filepath, String[] prefixes) {
        if ((filepath == null) || (prefixes == null))
            return filepath;

        for (int i = 0; i < prefixes.length; i++) {
            String pref = prefixes[i];
            String filepath_lc = filepath.toLowerCase();
            pref = pref.toLowerCase();
            if (filepath_lc.startsWith(pref)) {
                String substr = filepath.substring(pref.length());
                return substr;
            }
        }

        return filepath;
    }

    /**
     * Called when the peer confirms an announced batch. It either finishes the data class or
     * schedules the next announcement on the ThreadManager pool, so the callback thread does not
     * run the announcement itself.
     */
    public void handleFilesConfirmed2(int datatype, String batchId) {
        log3.error(TAG, "handleFilesConfirmed: mTransferStatus=" + transferStatus);

        // Clears the awaiting-confirmation status set by announceFiles2. Any other status, such as
        // 3 after a cancel, is left in place and blocks the next announcement below.
        if (transferStatus == 2)
            transferStatus = 0;

        log3.info(TAG, "handleFilesConfirmed: there are " + (filesTransferred == null ? "-" : filesTransferred.size()) + " files transferred");
        log3.info(TAG, "handleFilesConfirmed: there are in total " + (filesToTransfer == null ? "-" : filesToTransfer.size()) + " files to announce");
        log3.debug(TAG, "handleFilesConfirmed: finished? (" + datatype + ":" + isFinished() + "), mListener=" + listener + ", transfer status=" + transferStatus);

        log3.error(TAG, "handleFilesConfirmed: mCurrentFileBatch=" + currentBatch);
        if (currentBatch == null) {
            log3.error(TAG, "handleFilesConfirmed: transferring?");
        } else {
            log3.info(TAG, "handleFilesConfirmed: there are " + currentBatch.size() + " files in current batch");
            if (isFinished()) {
                dataClassFinished(datatype);
            } else {
                log3.info(TAG, "handleFilesConfirmed: there are still " + filesToTransfer.size() + " files to transfer: mTransferStatus=" + transferStatus);
                // we have successfully transferred the list we just announced, so get next batch to announce
                if ((transferStatus == 0) && (currentBatch != null)) {
                    // The announcement runs later on a pool thread; batchId is captured only for
                    // the log lines and for announceFiles2.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            log3.info(TAG, "handleFilesConfirmed: announce as " + batchId);
                            announceFiles2(batchId);
                            log3.info(TAG, "handleFilesConfirmed: announced " + batchId);
                        }
                    };

                    ThreadManager.getInstance().execute(runnable, "ANNOUNCE FILES");
                }
            }
        }
    }

    /**
     * Forwards the transferred byte count to the listener; only that count is passed on.
     */
    protected void handleFileProgress(int datatype, String relativeFilePath, long fileLength, long transferredLength) {
        if (listener != null)
            listener.transferByteProgress(datatype, transferredLength);
        else
            log3.error(TAG, "handleFileProgress: mDataManagerInterface IS NULL");
    }

    /**
     * Called when one of the files has been received; moves it from the temporary
     * transfer location to its destination and adds it to the media store.
     *
     * @param datatype
     * @param metaData
     * @param destFile
     * @param originalFileName
     * @param declaredFileSize
     */
    public File handleFileReceived(int datatype, JioTransferObject metaData, File destFile, String originalFileName, long declaredFileSize) {
        // finalDestFile starts as the requested destination and is replaced by a backup name when
        // a different file already occupies it.
        File finalDestFile = destFile;
        log3.debug(TAG, "handleFileReceived: datatype=" + datatype + ", transferObject=" + metaData + ", " + destFile + ", " + originalFileName + ", declared filesize=" + declaredFileSize);

        File tmpFile = null;
        MediaScannerConnection.OnScanCompletedListener callback = createScanListener(metaData);
        boolean transferred = false;

        // The received file is expected under StoragePaths.transferDir with the sender's original
        // name.
        tmpFile = new File(StoragePaths.transferDir, originalFileName);
        // Canonical paths resolve ".." and links, so a name such as "../x" that points outside the
        // transfer directory is rejected. It is counted as processed and returns before the
        // completion check below.
        boolean inTransferDir = isWithinDirectory(new File(StoragePaths.transferDir, ""), tmpFile);
        if (!inTransferDir) {
            log3.error(TAG, "handleFileReceived: PROBLEM file name " + originalFileName + " resolves outside the transfer directory");
            itemsProcessed++;
            return finalDestFile;
        }
        // An existing destination of exactly the declared size is treated as already received. It
        // is counted and reported without moving the temporary file, and is then rescanned in the
        // else branch at the end.
        if (destFile.exists()) {
            boolean same = (destFile.length() == declaredFileSize);
            if (same) {
                log3.debug(TAG, "handleFileReceived: exists already at " + destFile.getAbsolutePath() + ", mDataManagerInterface=" + listener);
                itemsTransferred++;
                bytesTransferred += declaredFileSize;

                if (listener != null) {
                    logTransferFile(datatype, destFile.getAbsolutePath(), declaredFileSize, "completed");
                    listener.transferClassItemProgress(datatype, itemsTransferred);
                    listener.transferCompleteForFile(datatype, originalFileName, declaredFileSize);
                }
                transferred = true;
            } else if (destFile.length() != 0L) {
                log3.debug(TAG, "handleFileReceived: exists already at " + destFile.getAbsolutePath() + ", BUT SIZES ARE MISMATCHED!");
                finalDestFile = backupName(destFile);
            }
        }
        if (!transferred) {
            log3.info(TAG, "handleFileReceived: processing file downloaded to " + tmpFile.getAbsolutePath() + ", received " + tmpFile.length() + " of " + declaredFileSize + " bytes, mDataManagerInterface=" + listener);

            // A declared size of 0 skips the check, so an empty or missing temporary file is still
            // counted as received. Otherwise a missing or short file is only logged and counts as
            // processed, not transferred.
            if ((declaredFileSize != 0L) && (!tmpFile.exists() || (tmpFile.length() < declaredFileSize)))
                log3.error(TAG, "handleFileReceived: PROBLEM downloaded file " + tmpFile.getAbsolutePath() + " " + (tmpFile.exists() ? "is wrong size" : "doesn't exist any more"));
            else {
                // Counters and listener are updated before the move, so the file is reported
                // complete even if the rename below fails.
                itemsTransferred++;
                bytesTransferred += declaredFileSize;

                if (listener != null) {
                    logTransferFile(datatype, finalDestFile.getAbsolutePath(), declaredFileSize, "completed");
                    listener.transferClassItemProgress(datatype, itemsTransferred);
                    listener.transferCompleteForFile(datatype, originalFileName, declaredFileSize);
                }

                // After a successful move the destination is scanned and any leftover temporary
                // file is deleted. If the move fails, the temporary file is scanned in place
                // instead.
                if (moveFile(tmpFile, finalDestFile)) {
                    addToMediaStore2(finalDestFile, callback);
                    if (tmpFile.exists())
                        tmpFile.delete();
                    log3.debug(TAG, "handleFileReceived: deleted tmp transfer file? " + !tmpFile.exists());
                } else {
                    log3.debug(TAG, "handleFileReceived: file could not be moved, will use downloaded version for media store");
                    addToMediaStore2(tmpFile, callback);
                }

                log3.info(TAG, "handleFileReceived: local file exists? " + finalDestFile.exists() + ", is readable? " + finalDestFile.canRead() + ", is writable? " + finalDestFile.canWrite());
            }
        } else {
            addToMediaStore2(finalDestFile, callback);
            if (tmpFile.exists())
                tmpFile.delete();
        }

        // Every path through here counts as processed, whether or not the file was accepted, so
        // the inherited isFinished check sees the same total.
        itemsProcessed++;
        log3.debug(TAG, "handleFileReceived: this file [bytes: " + declaredFileSize + "] was #" + itemsProcessed + " processed. " + itemsTransferred + " files transferred out of " + itemsTotal + " expected [bytes: " + bytesTransferred + "/" + bytesTotal + "]");
        if (isFinished()) {
            if (listener != null) {
                log3.info(TAG, "handleFileReceived: data class completed");
                listener.transferCompleteForDataClass(datatype, transferStatus);
            }
        }
        return finalDestFile;
    }

    /**
     * Returns true when the file's canonical path lies strictly inside base. An IOException while
     * resolving either path returns false.
     */
    private static boolean isWithinDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "/a/transfer2/x" from matching a base
            // of "/a/transfer".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reports completion of a data class once. After notifying the listener it clears it, so a
     * second call, for example from a duplicate confirmation, finds no listener and does nothing.
     */
    private void dataClassFinished(int datatype) {
        log3.debug(TAG, "dataClassFinished: transfer complete (" + datatype + ") get lock and update");
        log3.debug(TAG, "dataClassFinished: transfer complete (" + datatype + "), mListener=" + listener + ", transfer status=" + transferStatus);
        // Holding lock keeps filesTransferred.clear() and the listener reset from interleaving
        // with handleFileConfirmed2 updating the same list.
        synchronized (lock) {
            // clear out the callback
            if (listener != null) {
                // notify UI that we are done
                listener.transferCompleteForDataClass(datatype, transferStatus);
                listener.transferClassStatus(datatype, null);

                // clear out list of transferred
                filesTransferred.clear();
                // clean up this instance
                setListener(null);
            }
        }
        log3.debug(TAG, "dataClassFinished: DONE");
    }

    /**
     * Announces the next batch of queued paths to the client. It does nothing when the data class
     * is finished or the queue is empty, and in that case leaves transferStatus unchanged.
     */
    protected void announceFiles2(String batchId) {
        log3.info(TAG, "announceFiles(" + batchId + ") announce " + (filesToTransfer == null ? "-" : filesToTransfer.size()) + " files. mTransferStatus=" + transferStatus);

        if (isFinished())
            return;

        currentBatch = nextBatchToAnnounce();
        log3.debug(TAG, "announceFiles(" + batchId + ") we are announcing " + (currentBatch == null ? "-" : currentBatch.size()) + " of the " + filesToTransfer.size() + " files");

        // still transferring if list isn't empty
        if ((currentBatch == null) || currentBatch.isEmpty())
            return;

        // Status 2 marks a batch as awaiting confirmation; handleFilesConfirmed2 sets it back to
        // 0.
        transferStatus = 2;
        JioReplicationClient dataManager = JioReplicationClient.getInstance();
        // The client returns the paths it could not announce, or null.
        ArrayList<String> unannouncedFiles = dataManager.replicateFiles(currentBatch);
        log3.debug(TAG, "announceFiles(" + batchId + ") replication called");

        // Paths that could not be announced are dropped from the queue and counted as processed so
        // the totals can still reach completion. Their number is added to a running count stored
        // in app preferences.
        if (unannouncedFiles != null) {
            log3.error(TAG, "announceFiles(" + batchId + ") WE HAVE " + unannouncedFiles.size() + " UNANNOUNCED FILES");
            log3.debug(TAG, "announceFiles(" + batchId + ") " + unannouncedFiles);
            // drop the unannounced files from the list, count them as processed and record how many there were
            synchronized (lock) {
                for (String path : unannouncedFiles) {
                    filesToTransfer.remove(path);
                    itemsProcessed++;
                }
                JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.unannounced_files", unannouncedFiles.size() + JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.unannounced_files", 0));
            }
        }
    }

    // move the file at the external temp location to where it should be viewed in the file system
    private boolean moveFile(File tmp, File dest) {
        // Moves by rename after creating missing parent folders; the mkdirs result is only logged.
        boolean success = false;

        File parent = dest.getParentFile();
        if (!parent.exists()) {
            boolean madeDirs = parent.mkdirs();
            File parent2 = dest.getParentFile();
            boolean rright = parent2.exists();
            log3.error(TAG, "moveFile: dest parent created? " + madeDirs + ", really exists? " + rright);
        }

        // File.renameTo returns false instead of throwing, for example when the two paths are on
        // different filesystems; the caller then uses the temporary copy.
        success = tmp.renameTo(dest);
        return success;
    }

    /**
     * Only logs and then sets the cancelled status; the queued paths are left in filesToTransfer.
     */
    public void handleFilesCancelled2(int datatype, String batchId) {
        log3.error(TAG, "handleFilesCancelled: there are " + (filesToTransfer == null ? "-" : filesToTransfer.size() + " files to unannounce"));
        cancelTransfer(); // this just resets mTransferStatus
    }

    /**
     * Sender-side handling of one file confirmed by the peer: it dequeues the path, counts it
     * once, and finishes the data class when the inherited isFinished check says so.
     */
    public void handleFileConfirmed2(int datatype, String relativeFilePath, long fileSize) {
        // Status 3 is logged as cancelled and 4 as an error; in both cases the confirmation
        // changes no counters.
        if ((transferStatus == 3) || (transferStatus == 4)) {
            log3.info(TAG, "handleFileConfirmed(" + datatype + "," + relativeFilePath + "," + fileSize + ") TRANSFER " + ((transferStatus == 3) ? "CANCELLED" : "ERROR"));
        } else {
            logTransferFile(datatype, relativeFilePath, fileSize, "completed");
            // A path already in filesTransferred is not counted again as processed, so duplicate
            // confirmations leave itemsProcessed unchanged.
            synchronized (lock) {
                if (!filesTransferred.contains(relativeFilePath))
                    itemsProcessed++;
            }
            log3.info(TAG, "handleFileConfirmed: there are " + itemsProcessed + " files processed");
            log3.info(TAG, "handleFileConfirmed: dataType " + datatype + ", filePath " + relativeFilePath + ", fileSize " + fileSize);
            synchronized (lock) {
                if (filesToTransfer.contains(relativeFilePath)) {
                    filesToTransfer.remove(relativeFilePath);
                }
                log3.info(TAG, "handleFileConfirmed: there are " + (filesToTransfer == null ? "-" : filesToTransfer.size()) + " files to transfer");
                log3.info(TAG, "handleFileConfirmed: there are " + (filesTransferred == null ? "-" : filesTransferred.size()) + " files transferred");

                // A size of -1 removes and counts the path as processed but does not mark it
                // transferred, so a later confirmation with a real size can still add its bytes.
                if (filesTransferred.contains(relativeFilePath))
                    log3.error(TAG, "handleFileConfirmed: " + relativeFilePath + " was already transferred");

                // sometimes we get here twice with same file
                if (!filesTransferred.contains(relativeFilePath) && (fileSize != -1L)) {
                    filesTransferred.add(relativeFilePath);

                    itemsTransferred++;
                    bytesTransferred += fileSize;
                    log3.debug(TAG, "handleFileConfirmed: we have sent " + itemsTransferred + " of " + itemsTotal + " items");
                    log3.debug(TAG, "handleFileConfirmed: we have sent " + bytesTransferred + " of " + bytesTotal + " bytes");
                    log3.debug(TAG, "handleFileConfirmed: " + filesToTransfer.size() + " files left, " + filesTransferred.size() + " files done");
                    // update event stream
                    if (listener != null) {
                        log3.debug(TAG, "handleFileConfirmed: " + listener + ".transferClassItemProgress");
                        listener.transferClassItemProgress(datatype, itemsTransferred);
                        log3.debug(TAG, "handleFileConfirmed: " + listener + ".transferCompleteForFile");
                        listener.transferCompleteForFile(datatype, relativeFilePath, fileSize);
                        log3.debug(TAG, "handleFileConfirmed: " + listener + ".transferCompleteForFile DONE");
                    } else {
                        log3.error(TAG, "handleFileConfirmed: mDataManagerInterface IS NULL");
                    }
                }
            }

            // mark end of data class transfer if done with data class
            if (isFinished())
                dataClassFinished(datatype);
        }
    }

    /**
     * Inserts "~" before the last dot. Example: "IMG_1.jpg" becomes "IMG_1~.jpg", while "README"
     * and ".nomedia" (dot at index 0) become "README~" and ".nomedia~".
     */
    protected File backupName(File f) {
        // the original file already exists; find a replacement name
        File parent = f.getParentFile();
        String name = f.getName();
        int pos = name.lastIndexOf('.');
        String backup = null;
        if (pos > 0) {
            String prefix = name.substring(0, pos);
            String suffix = name.substring(pos);
            backup = prefix.concat("~").concat(suffix == null ? "" : suffix);
        } else
            backup = name.concat("~");
        return (parent == null) ? new File(backup) : new File(parent, backup);
    }

    /**
     * Updates the row at uri with attrs and no selection, so the URI alone chooses the rows;
     * failures are logged and not rethrown.
     */
    protected void updateMediaMetadata2(Uri uri, ContentValues attrs) {
        log3.info(TAG, "updateMediaMetadata(" + uri + "," + attrs + ")");
        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();

        try {
            // note that the selection clause will be empty
            int updated = resolver.update(uri, attrs, null, null);
            log3.debug(TAG, "updateMediaMetadata: updated " + updated + " rows");
        } catch (Exception x) {
            log3.error(TAG, "updateMediaMetadata: cannot update " + uri + " with " + attrs + ": " + x.toString());
            x.printStackTrace();
        }
    }

    /**
     * Scans only when a callback is given, so a subclass that returns null from createScanListener
     * skips the scan. A null MIME array lets the scanner infer the type from the extension.
     */
    protected void addToMediaStore2(File dest, MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback != null) {
            log3.info(TAG, "addToMediaStore(" + dest + "," + callback + ")");
            MediaScannerConnection.scanFile(JioSwitchApplication.getAppContext(), new String[]{dest.getAbsolutePath()}, null, callback);
        }
    }

    /**
     * Supplies the scan callback for each received file in handleFileReceived; returning null
     * disables scanning for that file.
     */
    protected abstract MediaScannerConnection.OnScanCompletedListener createScanListener(JioTransferObject metaData);

    /**
     * Abstract starting point for each file-handling type.
     *
     * @param listener
     */
    public abstract void runTransfer(ProgressListener listener);

    /**
     * Records the file against the current card on a ThreadManager thread, so the caller does not
     * wait on CardManager. The inherited startTime identifies the card.
     */
    protected void logTransferFile(final int dataClass, final String path, final long size, final String status) {
        log3.info(TAG, "logTransferFile: dataClass=" + dataClass + ", path=" + path + ", size=" + size);
        Runnable runnable = new Runnable() {
            public void run() {
                CardManager cm = CardManager.getInstance(JioSwitchApplication.getAppContext());
                cm.logTransferFile(dataClass, path, size, status, startTime);
            }
        };

        ThreadManager.getInstance().execute(runnable, "logTransferFile");
    }

    /*
     * Fetch all files (list of paths) that were transferred from the card
     */

    List<String> fetchTransferredFiles(int dataClass) {
        // Looks up paths recorded for this card and data class. The inherited paused flag picks
        // the status filter: "completed" when set, otherwise sourceName is passed as the status.
        log3.debug(TAG, "fetchTransferedFileFromDB: cardId= " + startTime + "dataType= " + dataClass + "isSummary= " + paused + " cardStatus= " + sourceName);
        CardManager cm = CardManager.peekInstance();
        List<String> transfers = cm.getTransferPaths(startTime, dataClass, paused ? "completed" : sourceName);
        return transfers;
    }

}
