package com.zenlerio.jio.jiocore.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zenlerio.jio.jiocore.JioDataClassConstants;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * JioMediaManager is a base class for data managers which transfer media files.
 */
public abstract class JioMediaManager extends JioDataManager {

    /**
     * TAG to print along with the logs.
     */
    private static final String TAG = "JioMediaManager";

    /**
     * Constant stating the max file array size.
     */
    protected static final int MAX_FILE_ARRAY_SIZE = 256;

    /**
     * Character limit for the total length of announced file paths.
     */
    protected static final int FILE_PATHS_CHARACTER_LIMIT = 60 * 1024;

    /**
     * Size threshold of 10 MB.
     */
    protected static final long TO_CLOUD_THRESHOLD = 10485760L;

    /**
     * Logging object
     */
    private static final Logging LOG = Logging.getInstance();

    /**
     * Check if MediaManager is finished with a class type, it will return true if there is
     * no file left to transfer
     */
    @Override
    public boolean isFinished() {
    	// A null list and an empty list both count as finished.
    	LOG.e(TAG, "isFinished() ?" + (mFilesToTransfer == null || mFilesToTransfer.size() == 0));
    	LOG.e(TAG, "isFinished() mFilesToTransfer:" + mFilesToTransfer);
        return (mFilesToTransfer == null || mFilesToTransfer.size() == 0);
    }

    /**
     * List which holds announced files.
     */
    protected List<String> mFilesToTransfer = Collections.synchronizedList(new ArrayList<String>());

    /**
     * List which holds transferred files.
     */
    protected List<String> mFilesTransferred = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Mapping between file paths.
     */
    protected HashMap<String, String> mFilePathMap = new HashMap<String, String>();

    /**
     * Flag which indicates the user has been warned about the filesList to the cloud
     */
    protected static boolean sUserKnows = false;

    /**
     * Waits for a file transfer to complete
     */
    protected Thread mWaitThread;

    /**
     * @see com.zenlerio.jio.jiocore.managers.JioDataManager#cleanup()
     */
    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * @see com.zenlerio.jio.jiocore.managers.JioDataManager#start()
     */
    @Override
    public void start() {
    	LOG.i(TAG, "start()");
    	doP2PTransfer();
    }

    /**
     * @see JioDataManager#cancel()
     */
    @Override
    public void cancel() {
        LOG.i(TAG, "CANCEL TRANSFER, mTransferStatus was " + mTransferStatus);
        // The status is set to CANCELLED before files are unannounced, so the wait loop exits and
        // any completion report carries CANCELLED.
        stopWaitThread(JioDataManager.CANCELLED);
        stopAnnouncing();
        LOG.i(TAG, "CANCEL TRANSFER, all files unannounced?");
    }

    /**
     * @see JioDataManager#error()
     */
    @Override
    public void error() {
        LOG.d(TAG, "ERROR IN TRANSFER, mTransferStatus was " + mTransferStatus);
        // Same order as cancel(): the status becomes ERROR and the wait ends before files are
        // unannounced.
        stopWaitThread(JioDataManager.ERROR);
        stopAnnouncing();
        LOG.i(TAG, "ERROR IN TRANSFER, all files unannounced?");
    }

    /**
     * Unannounce already transferred and to be transferred files
     */
    private void stopAnnouncing() {
        LOG.i(TAG, "stopAnnouncing()");
        // Copies are taken so the client gets lists that later changes to the shared lists do not
        // alter. Both transferred and pending files are passed to filesReplicated, so every
        // announced file is withdrawn.
        ArrayList<String> transferredFiles = new ArrayList<String>(mFilesTransferred);
        LOG.i(TAG, "stopAnnouncing() there are " + transferredFiles.size() + " files transferred");
        JioReplicationClient.getInstance().filesReplicated(transferredFiles);
        ArrayList<String> filesToStopAnnouncing = new ArrayList<String>(mFilesToTransfer);
        JioReplicationClient.getInstance().filesReplicated(filesToStopAnnouncing);
        LOG.i(TAG, "stopAnnouncing() there are " + filesToStopAnnouncing.size() + " files which were not transferred");
    }

    /**
     * @see JioDataManager#handleObjectReceived(JioTransferObject)
     * Not implemented here but in its sub classes.
     */
    @Override
    public void handleObjectReceived(final JioTransferObject object) {
        // NOOP here
    }

    /**
     * @see JioDataManager#isDataTypeSupported(JioTransferObject)
     * Not implemented here but in its sub classes.
     */
    @Override
    public boolean isDataTypeSupported(final JioTransferObject object) {
        return false;
    }

    /**
     * Read media item count and total byte size for given Uri.
     *
     * @param tag String label to be shown in log messages
     * @param mediaExternalUri Uri for external media
     * @param dataType int defining what type of media
     * @param listener DataManagerListener
     */
    protected void initMediaContentLevels(final String tag,
            final Uri mediaExternalUri, final int dataType,
            final DataManagerListener listener) {

        // The unbalanced parentheses only form valid SQL once the provider wraps the selection,
        // giving "(_data IS NOT NULL) GROUP BY (_data)". Rows are then grouped per file path, so a
        // path with several rows counts once.
        String selection = MediaStore.MediaColumns.DATA
                + " IS NOT NULL) GROUP BY (" + MediaStore.MediaColumns.DATA;

        // query() may return null, which is checked below. An exception thrown by query() itself
        // is not caught in this method.
        final Cursor mediaExtCur = sContext.getContentResolver().query(
                mediaExternalUri, JioDataClassConstants.MEDIA_SIZE_PROJECTION,
                selection, null, null);

        LOG.i(TAG,
                "initMediaContentLevels(" + tag + "," + mediaExternalUri + ","
                        + dataType + ") mClassItemsTotal=" + mClassItemsTotal);

        if (mediaExtCur != null) {
            // This adds to mClassItemsTotal without resetting it, so several calls, for example
            // one per URI, produce a sum. Callers must reset before the first call.
            mClassItemsTotal += mediaExtCur.getCount();

            LOG.i(TAG, "initMediaContentLevels(" + tag + ") mClassItemsTotal="
                    + mClassItemsTotal);

            try {
                if (mClassItemsTotal > 0) {
                    while (mediaExtCur.moveToNext()) {
                        String filepath = getString(mediaExtCur, MediaStore.MediaColumns.DATA);
                        final File f = new File(filepath);
                        // File.length() returns 0 for a missing file, so stale store rows add no
                        // bytes.
                        mBytesTotal += f.length();
                    }

                    LOG.i(TAG, "initMediaContentLevels(" + tag
                            + ") mBytesTotal="
                            + mBytesTotal);
                }
            } catch (Exception exception) {
                LOG.e(TAG, "problem getting media count "
                        + exception.toString());
            } finally {
                // The cursor is closed even when summing the byte sizes fails partway.
                if (!mediaExtCur.isClosed()) {
                    mediaExtCur.close();
                }
            }
        }
        // The listener is always called, even with a null cursor, and then receives the unchanged
        // totals.
        listener.initialiseClassCount(dataType, mClassItemsTotal);
        listener.initialiseByteCount(dataType, mBytesTotal);
    }

    /**
     * Wait while the transfer status is {@link JioDataManager#TRANSFERRING}.
     */
    protected Thread waitUntilTransferComplete(final String fileKey) {
        // This thread sleeps in 60 s steps until some other code changes mTransferStatus away from
        // TRANSFERRING. stopWaitThread interrupts the sleep so the loop rechecks at once instead
        // of waiting out the step.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                synchronized(this) {
                    // Status was set before this thread started, so a value left by the previous
                    // batch cannot end this wait straight away.
                    while (mTransferStatus == JioDataManager.TRANSFERRING) {
                        try {
                            LOG.i(TAG,
                                    "waitUntilTransferComplete(" + fileKey + "): sleep for 60sec");
                            Thread.sleep(60000L);
                        } catch (InterruptedException exception) {
                            long end = System.nanoTime();
                            // Nanoseconds to whole seconds, truncated: 90,500,000,000 ns logs as
                            // 90 sec.
                            long duration = (end - start) / 1000000000;
                            LOG.e(TAG,
                                    "waitUntilTransferComplete(" + fileKey + ") "
                                            + exception.toString()
                                            + " after "
                                            + duration + "sec, mTransferStatus="
                                            + mTransferStatus);
                        }
                    }
                }
                LOG.i(TAG,
                        "waitUntilTransferComplete(" + fileKey + ") stopped waiting, mTransferStatus=" + mTransferStatus);
            }
        });
        // Naming the thread after fileKey lets announceFiles name the wait in its log.
        thread.setName(fileKey);
        thread.start();
        return thread;
    }

    /**
     * If there is a {@link DataManagerInterface}, {@link DataManagerInterface#transferByteProgress(int, long)}
     * method will be fired.
     */
    protected void handleFileProgress(int dataType, long bytesReceived) {
        if (mDataManagerInterface != null) {
            mDataManagerInterface.transferByteProgress(dataType, bytesReceived);
        } else {
            LOG.e(TAG, "handleFileProgress() mDataManagerInterface IS NULL");
        }
    }

    /**
     * Method is invoked when the peer indicates that the files have been
     * confirmed. If all files are finished, the {@code classType} is marked as
     * done.
     */
    public void handleFilesConfirmed(final int classType, final String threadName) {
        // The wait ends with OK first, so the join in announceFiles returns and the completion
        // report carries OK.
        stopWaitThread(JioDataManager.OK);
        LOG.i(TAG,
                "handleFilesConfirmed: there are "
                        + (mFilesToTransfer == null ? "-" : mFilesToTransfer.size()
                        + " files to unannounce"));
        // Only files already transferred are withdrawn here. Pending files stay announced for the
        // next batch.
        ArrayList<String> transferredFiles = new ArrayList<String>(mFilesTransferred);
        JioReplicationClient.getInstance().filesReplicated(transferredFiles);
        if (isFinished()) {
            LOG.d(TAG, "handleFilesConfirmed() transfer complete (" + classType + "), mListener=" + mDataManagerInterface +
            		", transfer status=" + mTransferStatus);
            if (mDataManagerInterface != null) {
            	LOG.i(TAG, "handleFilesConfirmed() signal transfer complete for data class " + classType);
                mDataManagerInterface.transferCompleteForDataClass(classType, mTransferStatus);
                // The listener is cleared once completion has been signalled, so a later
                // confirmation cannot signal the same class again.
                setListener(null);
                mFilesTransferred.clear();
            } else {
                LOG.e(TAG, "handleFilesConfirmed() mDataManagerInterface IS NULL");
            }
        } else {
            LOG.e(TAG, "handleFilesConfirmed() there are still " + mFilesToTransfer.size() + " files to transfer");
            // announceFiles blocks on join until the next batch is confirmed, so it runs on its
            // own thread instead of blocking this callback.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    announceFiles(threadName);
                }
            });
            t.start();
        }
    }

    /**
     * Announce the next group of files from mFilesToTransfer and wait for the transfer.
     */
    protected void announceFiles(String threadName) {
        LOG.i(TAG, "announceFiles(" + threadName + ") announce " + mFilesToTransfer.size() + " files");
        // An empty list announces nothing and starts no wait thread.
        if (mFilesToTransfer.isEmpty()) {
            LOG.i(TAG, "no files to be transfered");
        } else {
            ArrayList<String> files = getNextGroupOfFilesToAnnounce();
            LOG.i(TAG, "announceFiles() we are announcing " + files.size() + " of the " + mFilesToTransfer.size() + " files");
            synchronized (this) {
                mTransferStatus = JioDataManager.TRANSFERRING;
            }
            JioReplicationClient.getInstance().replicateFiles(files);
            LOG.i(TAG, "announceFiles() replication called, mWaitThread is alive? " + (mWaitThread == null ? "NO" : mWaitThread.isAlive()));
            if (mWaitThread == null) {
                mWaitThread = waitUntilTransferComplete(threadName);
            } else {
                if (!mWaitThread.isAlive()) {
                    LOG.i(TAG, "announceFiles() mWaitThread not alive, start a new one");
                    mWaitThread = waitUntilTransferComplete(threadName);
                } else {
                    LOG.i(TAG, "announceFiles() mWaitThread is alive and started");
                }
            }
            LOG.i(TAG, "announceFiles() mWaitThread:" + mWaitThread);
            final Thread waitThread = mWaitThread;
            try {
                // This blocks until stopWaitThread changes the status, for example from
                // handleFilesConfirmed, cancel() or error().
                waitThread.join();
                LOG.i(TAG, "announceFiles() mWaitThread join finished");
            } catch (InterruptedException exception) {
                LOG.e(TAG, "announceFiles() finished waiting for " + waitThread.getName() + ": " + exception.toString());
            } finally {
                // The field is cleared so the next batch gets a new wait thread.
                if (mWaitThread == waitThread) {
                    mWaitThread = null;
                }
            }
            LOG.i(TAG, "announceFiles(" + threadName + ") announce " + mFilesToTransfer.size() + " files not done?");
        }
    }

    /**
     * Return next group of files to be announced by checking
     * {@link #MAX_FILE_ARRAY_SIZE} and {@link #FILE_PATHS_CHARACTER_LIMIT}.
     */
    private ArrayList<String> getNextGroupOfFilesToAnnounce() {
        // Batches are taken from the head of mFilesToTransfer without removing anything from it.
        ArrayList<String> filesToAnnounce = new ArrayList<String>(MAX_FILE_ARRAY_SIZE);
        int totalLengthOfFilepaths = 0;
        LOG.e(TAG, "getNextGroupOfFilesToAnnounce() there are "
                + (mFilesToTransfer == null ? "-" : mFilesToTransfer.size()) +
                " files - get next batch");
        for (String filepath : mFilesToTransfer) {
            totalLengthOfFilepaths += filepath.length();
            // A path is added only while the running length, including it, stays below 61,440
            // characters (60 * 1024) and fewer than 256 paths are taken. With 100-character paths
            // the length limit would allow 614, so the cap of 256 applies. A single path of 61,440
            // characters or more yields an empty batch.
            if (totalLengthOfFilepaths < FILE_PATHS_CHARACTER_LIMIT
                    && filesToAnnounce.size() != MAX_FILE_ARRAY_SIZE) {
                filesToAnnounce.add(filepath);
            } else {
                break;
            }
        }
        // The logged total includes the length of the path that stopped the loop, even though that
        // path was not added.
        LOG.i(TAG, "getNextGroupOfFilesToAnnounce: In the end we have added "
                + filesToAnnounce.size()
                + " filepaths for total length: " + totalLengthOfFilepaths);
        return filesToAnnounce;
    }

    /**
     * Update if a matching media row exists in {@code contentUri}, otherwise insert.
     * A match is decided by the _data, _display_name and _size values.
     *
     * @param contentUri Uri
     * @param values ContentValues
     * @return String
     */
    protected String upsertMedia(final Uri contentUri, final ContentValues values) {
        LOG.i(TAG, "upsertMedia(" + contentUri + "," + values + ")");
        // New media's filepath which will be compared against existing files
        final String newFilePath = values.getAsString(MediaStore.MediaColumns.DATA);
        // New media's name
        final String displayName = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // New media's size
        final String size = values.getAsString(MediaStore.MediaColumns.SIZE);
        // Columns to be compared in the contentResolver
        final String[] columns = new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE};
        // Selection query for content resolver
        final String selection = MediaStore.MediaColumns.DATA + "=? AND "
                + MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                + MediaStore.MediaColumns.SIZE + "=?";
        // Selection query's args which have same order with the above query
        final String[] selectionArgs = new String[]{newFilePath, displayName, size};
        // Media ID to deliver at the end of calling this method.
        String id = null;
        // Content resolver and cursor definitions
        final ContentResolver cr = sContext.getContentResolver();
        Cursor existingItems = null;
        try {
            // If the query throws, existingItems stays null and the values are inserted as a new
            // row.
            existingItems = cr.query(contentUri, columns, selection, selectionArgs, null);
        } catch (final Exception ex) {
            Log.e(TAG, "upsertMedia() Cursor existingItems: " + existingItems);
        }
        // If data has already existed, update row.
        if (existingItems != null && existingItems.getCount() > 0) {
            if (existingItems.moveToFirst()) {
                // Get id to deliver to the caller
                id = existingItems.getString(existingItems.getColumnIndex(MediaStore.MediaColumns._ID));
                Log.e(TAG, "upsertMedia() existing media id: " + id);
            }
            // Update metadata according to coming values
            try {
                // The update uses the same selection, so it applies to every matching row, not
                // only the one whose id is returned.
                cr.update(contentUri, values, selection, selectionArgs);
            } catch (final Exception exception) {
                Log.e(TAG, "upsertMedia() cannot update " + Arrays.deepToString(selectionArgs) + ": " + exception.toString());
                exception.printStackTrace();
            }
        } else {
            // Insert as a new row into the media content resolver
            final Uri uri = cr.insert(contentUri, values);
            if (uri != null) {
                // The last segment of the returned content URI is the new row id.
                id = uri.getLastPathSegment();
            } else {
                Log.e(TAG, "upsertMedia() failed to add data " + values + " to media provider " + contentUri
                        .toString());
            }
        }
        // Close cursor if it is not closed yet
        if (existingItems != null && !existingItems.isClosed()) {
            existingItems.close();
        }
        Log.v(TAG, "upsertMedia() mediaId=" + id);
        // null means the query matched no row and the insert failed, or a matching row could not
        // be read.
        return id;
    }

    /**
     * Add the file to the media store by scanning it.
     *
     * @param file the {@link File} needs to be scanned
     * @param completedListener the {@link MediaScannerConnection.OnScanCompletedListener}
     */
    protected void addToMediaStore(final File file, final MediaScannerConnection.OnScanCompletedListener completedListener) {
        // The scan is asynchronous, and completedListener is called when it finishes. Passing null
        // as the MIME types lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(sContext, new String[] {
                file.getAbsolutePath()
        }, null, completedListener);
    }

    /**
     * Stop the thread which is waiting for the files to be transferred.
     * @param status the status to which {@link #mTransferStatus} should be set
     */
    private void stopWaitThread(final int status) {
         LOG.d(TAG, "stopWaitThread(" + status + ") mWaitThread=" + mWaitThread);
         synchronized(this) {
             // The status must be set before the interrupt, so the woken loop sees a value other
             // than TRANSFERRING and exits.
             mTransferStatus = status;
             if (mWaitThread != null) {
                 try {
                     // Interrupting a thread that has already ended has no effect.
                     mWaitThread.interrupt();
                 } catch (Exception exception) {
                     LOG.e(TAG, "problem stopping the wait thread: " + exception.toString());
                 }
             }
         }
    }

    /**
     * Perform the transfer for this data class.
     */
    protected abstract void doP2PTransfer();

    /**
     * Copies src to dst, for a received file that cannot be renamed into place (for example
     * across storage). A failed copy is logged and its partial dst deleted.
     */
    protected static boolean copyFile(File src, File dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            LOG.e(TAG, "copyFile() problem copying " + src + " to " + dst + ": " + e.toString());
            dst.delete();
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
            try { if (out != null) out.close(); } catch (IOException e) { }
        }
    }
}
