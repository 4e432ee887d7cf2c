package com.zenlerio.jio.jiocore.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.File;

/**
 * JioDataManager is an abstract class that defines methods which should be
 * implemented by the classes responsible for {@code classType} filesList
 * transfer.
 */
public abstract class JioDataManager implements JioReplicationClient.TransferListener  {
    /**
     * TAG which will show in the logs to identify JioDataManager.
     */
    public static final String TAG = "JioDataManager";

    /**
     * Instance to record logs for JioDataManager.
     */
    private static final Logging LOG = Logging.getInstance();

    /**
     * Token to specify that the transfer of this filesList class was OK
     */
    public static final int OK = 0;

    /**
     * Token to specify that the transfer of this filesList class was SKIPPED
     */
    public static final int SKIPPED = 1;

    /**
     * Token to specify that the transfer of this filesList class was TRANSFERRING
     */
    public static final int TRANSFERRING = 2;

    /**
     * Token to specify that the transfer of this filesList class was CANCELLED
     */
    public static final int CANCELLED = 3;

    /**
     * Token to specify that the transfer of this filesList class was ERROR
     */
    public static final int ERROR = 4;

    /**
     * Token to specify that the transfer of this filesList class was NO_CONNECTION
     */
    public static final int NO_CONNECTION = 5;

    /**
     * Constant to specify 0 bytes being moved.
     */
    public static final long NO_BYTES = 0L;

    /**
     * The total number of instances of this data class to be moved.
     */
    public int mClassItemsTotal = 0;

    /**
     * The total number of bytes for this data class to be moved
     */
    public long mBytesTotal = 0L;

    /**
     * Reference to the replication client
     */
    protected final static JioReplicationClient sRepClient =
            JioReplicationClient.getInstance();

    /**
     * Reference to context, application context.
     */
    protected final static Context sContext = JioSwitchApplication.getAppContext();

    /**
     * The result of the transfer for this data class: OK, SKIPPED, ERROR etc.
     */
    public int mTransferStatus;

    /**
     * Reference to listener which will be registered to receive progress.
     */
    public DataManagerInterface mDataManagerInterface;

    /**
     * Constructor for JioDataManager
     */
    protected JioDataManager() {}

    /**
     * Setter for dataManagerInterface
     */
    public void setListener(DataManagerInterface managerInterface) {
        // The old listener is logged with the new one, so a change from one listener to another,
        // or to null, shows in the log.
        LOG.i(TAG, "setListener() data manager interface was "
                + this.mDataManagerInterface + " now set to " + managerInterface);
        this.mDataManagerInterface = managerInterface;
    }

    /**
     * Is all transfer finished?
     */
    public boolean isFinished() {
        // The base manager has nothing pending and always reports finished. Managers that queue
        // work override this; JioMediaManager reports finished only when no files are left to
        // transfer.
        return true;
    }

    /**
     * Check if given JioTransferObject can be handled by this data manager.
     */
    public boolean isDataTypeSupported(final JioTransferObject jioTransferObject) {
        // Linear scan over getSupportedDataTypes(). An empty array means nothing is supported. A
        // null object throws NullPointerException at getDataType().
        boolean isSupported = false;
        int jioTransferObjectClass = jioTransferObject.getDataType();
        int [] supportedDataTypes = getSupportedDataTypes();
        for (int i = 0; i < supportedDataTypes.length; i++) {
            if (jioTransferObjectClass == supportedDataTypes[i]) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    /**
     * Sub classes must call super if they override this method.
     */
    public void cleanup() {
        // Subclasses that override cleanup() must still reach this line. It drops the listener so
        // no progress or completion callback reaches a listener that has been released.
        this.mDataManagerInterface = null;
    }

    /**
     * Initialise the number of items for a category
     */
    public abstract void initItemCountAsync(final DataManagerListener listener);

    /**
     * Method to start transfer
     */
    public abstract void start();

    /**
     * Stop the transfer as a result of user request
     */
    public abstract void cancel();

    /**
     * Stop the transfer due to a error on the sender or receiver side
     */
    public abstract void error();

    /**
     * Reset the counter for transferred items
     */
    public abstract void reset();

    /**
     * @return a constant value denoting the class type
     */
    public abstract int classType();

    /**
     * @return a constant value denoting the class version
     */
    public abstract int classVersion();

    /**
     * A human readable string to describe the data class
     */
    public abstract String classLabel();

    /**
     *  Return all supported class types for classes which might handle the given
     *  JioTransferObject, the data manager class defines all the data types
     *  which can be handled by the data manager.
     *  There may be sub classes which handle a sub set of these.
     */
    public abstract int [] getSupportedDataTypes();

    /**
     * Interface to communicate with the registered listeners.
     */
    public interface DataManagerListener {

        /**
         * Specify the number of individual items for a data type. This may be the number of
         * files, contacts etc
         * to be transferred.
         *
         * @param dataClass - the data class for which to initialise
         * @param classCount - the total number of individual items
         */
        public void initialiseClassCount(final int dataClass, final int classCount);

        /**
         * Specify the total number of bytes for a data class.  This is optional, since it may not make
         * sense for every data class, i.e. Contacts, SMS etc
         *
         * @param dataClass - the data class for which to initialise
         * @param classBytes - the total number of bytes
         */
        public void initialiseByteCount(final int dataClass, final long classBytes);
    }

    /**
     * @param object - An object announced by peer.
     * @see com.zenlerio.jio.jiocore.JioReplicationClient.TransferListener#onObjectReceived
     */
    public void handleObjectReceived(JioTransferObject object) {
        // NOOP
    }

    /**
     * @param bytesSent - the number of bytes that have been sent
     * @see com.zenlerio.jio.jiocore.JioReplicationClient.TransferListener#onFileProgress
     */
    public void handleFileProgress(long bytesSent) {
        // NOOP
    }

    /**
     * @param filePath - the name of the sent filesList
     * @param fileId - the file id, used to identify file for cancellation
     * @param bytesSent - the size of the filesList that will be (or has been) sent
     * @param status - the status of the send attempt
     */
    public void handleFileSent(String filePath, byte[] fileId, long bytesSent, int status) {
        // NOOP
    }

    /**
     * @param fileName - the full path and file name of the received filesList
     * @param fileId - the file id, used to identify file for cancellation
     * @param bytesReceived - the size of the filesList that will be (or has been) received
     * @param status - the status of the receive attempt
     * @see com.zenlerio.jio.jiocore.JioReplicationClient.TransferListener#createFile
     */
    public void handleFileReceived(String fileName, byte[] fileId, long bytesReceived, int status) {
        // NOOP
    }

    /**
     * @param fileName - the full path and file name of the announced file that has been replicated
     * @param totalBytesReplicated - the size of the replicated file
     * @see com.zenlerio.jio.jiocore.JioReplicationClient.TransferListener#onFileChunk
     */
    public void handleFileConfirmed(String fileName, long totalBytesReplicated) {
        // NOOP
    }

    /**
     * @see com.zenlerio.jio.jiocore.JioReplicationClient.TransferListener#onTransferFinished
     */
    public void handleFilesConfirmed() {
        // NOOP
    }

    /**
     * The replication client's listener calls, handed on to the handlers above. The client and the
     * engine carry model.JioTransferObject, which holds the same JSON and data type.
     */
    @Override
    public int[] getDataTypes() {
        return getSupportedDataTypes();
    }

    @Override
    public void onObjectReceived(com.zenlerio.jio.jiocore.model.JioTransferObject object) {
        handleObjectReceived(new JioTransferObject(object.getJson(), object.getDataType()));
    }

    @Override
    public void onFileChunk(String fileName, long numItemsLeft) {
        handleFileConfirmed(fileName, numItemsLeft);
    }

    @Override
    public void onFileProgress(String fileName, long length, long lengthLeft) {
        handleFileProgress(length - lengthLeft);
    }

    @Override
    public File createFile(String fileName, byte[] fileId, long fileSize, int status) {
        handleFileReceived(fileName, fileId, fileSize, status);
        return null;
    }

    @Override
    public void onFileDone(String itemId, long itemCount, long totalItems) {
        // NOOP
    }

    @Override
    public void onTransferFinished() {
        handleFilesConfirmed();
    }

    @Override
    public void onTransferStart() {
        // NOOP
    }

    /**
     * Send a transfer object to the peer.
     */
    protected static boolean replicate(JioTransferObject object) {
        return sRepClient.replicate(
                new com.zenlerio.jio.jiocore.model.JioTransferObject(object.getJson(), object.getDataType()));
    }

    /**
     * Transfer error has occurred
     * @param errorId Transfer status denoting the error; values above zero stop the transfer.
     */
    public void handleTransferError(int errorId) {
        // Only positive ids stop the transfer. OK (0) and negative values are ignored, while ERROR
        // (4) or NO_CONNECTION (5) call error().
        if (errorId > 0) {
            LOG.e(TAG, "Transfer Error: " + errorId + " cancelling transfer");
            error();
        }
    }

    /**
     * Read filesList classItemsTotal for the given content uri
     *
     * @param classType data class
     * @param contentUris contentUri
     * @param projection projection
     * @param selection selection
     * @param selectArgs selectionArgs
     * @param listener DataManagerListener
     */
    protected void readItemsTotal(final int classType, Uri[] contentUris,
                                  String[][] projection, String[] selection, String[][] selectArgs,
                                  DataManagerListener listener) {
        // The total is reset before summing, so calling this again recounts instead of adding to
        // the old total. The four arrays are read by the same index, so projection, selection and
        // selectArgs must be at least as long as contentUris. For example, two URIs with 10 and 5
        // matching rows give 15.
        mClassItemsTotal = 0;
        for (int i = 0; i < contentUris.length; i++) {
            // A query that fails adds 0, because readCount swallows the exception. A total can
            // therefore be too low without any error reaching the caller.
            mClassItemsTotal += readCount(contentUris[i], projection[i],
                    selection[i], selectArgs[i], null);
        }
        // The listener is called once, on the calling thread, only after every URI has been
        // counted.
        listener.initialiseClassCount(classType, mClassItemsTotal);
    }

    /**
     * Read String value from Cursor c at the column corresponding to the given columnName.
     *
     * @param c Cursor database cursor.
     * @param columnName String database column name.
     * @return value for column
     */
    protected String getString(Cursor c, String columnName) {
        String returnValue = null;
        int colIndex = c.getColumnIndex(columnName);
        // getColumnIndex returns -1 when the column is absent from the cursor, and then null is
        // returned instead of throwing.
        if (colIndex >= 0) {
            returnValue = c.getString(colIndex);
        }
        return returnValue;
    }

    /**
     * Read Integer value from Cursor c at the column corresponding to the given columnName.
     *
     * @param c Cursor database cursor.
     * @param columnName String database column name.
     * @return value for column
     */
    protected int getInt(Cursor c, String columnName) {
        // -1 is returned when the column is absent. A stored value of -1 looks the same to the
        // caller.
        int returnValue = -1;
        int colIndex = c.getColumnIndex(columnName);
        if (colIndex >= 0) {
            returnValue = c.getInt(colIndex);
        }
        return returnValue;
    }

    /**
     * Read Long value from Cursor c at the column corresponding to the given columnName.
     *
     * @param c Cursor database cursor.
     * @param columnName String database column name.
     * @return value for column
     */
    protected long getLong(Cursor c, String columnName) {
        // -1L is returned when the column is absent. A stored value of -1 looks the same to the
        // caller.
        long returnValue = -1L;
        int colIndex = c.getColumnIndex(columnName);
        if (colIndex >= 0) {
            returnValue = c.getLong(colIndex);
        }
        return returnValue;
    }

    /**
     * Read Boolean value from Cursor c at the column corresponding to the given columnName.
     *
     * @param c Cursor database cursor.
     * @param columnName String database column name.
     * @return value for column
     */
    protected Boolean getBoolean(Cursor c, String columnName) {
        // An absent column yields -1 from getInt and so reads as false. Only positive values are
        // true, so 0 and negatives are false, and the result is never null.
        int value = getInt(c, columnName);
        if (value > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Count the rows matching the given query.
     *
     * @param contentUri URI contentUri
     * @param projection projection
     * @param selection selection
     * @param selectArgs selectionArgs
     * @param orderBy order by clause
     * @return Integer count of how many items available
     */
    private int readCount(Uri contentUri, String[] projection, String selection, String[] selectArgs,
                  String orderBy) {

        Cursor cursor = null;
        int returnValue = 0;
        // Any exception is logged and counted as 0 rows. This includes a null cursor from query(),
        // which fails at getCount().
        try {
            cursor = sContext.getContentResolver().query( contentUri, projection, selection, selectArgs, orderBy );
            returnValue = cursor.getCount();
        } catch (Exception exception) {
            LOG.e(TAG, "problem reading cursor count for " + contentUri + ": " + exception.toString());
            exception.printStackTrace();
        } finally {
            // The cursor is closed on both the success and the failure path, so a failing count
            // never leaks it.
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }
}
