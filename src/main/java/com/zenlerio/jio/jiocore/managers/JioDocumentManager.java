package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.objects.JioDocumentObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

/**
 * Class which is responsible to receive {@link JioDocumentObject}s
 */
public class JioDocumentManager extends JioMediaManager {
    /**
     * TAG for the logs.
     */
    private static final String TAG = "JioDocumentManager";

    /**
     * Logging object
     */
    private static final Logging LOG = Logging.getInstance();

    /**
     * Human readable label of this data class.
     */
    private static final String CLASS_LABEL = "Documents";

    /**
     * It's the CLASS_TYPE this data transfer manager is handling.
     */
    private static final int CLASS_TYPE = 7;

    /**
     * Version of data transfer class
     */
    private static final int CLASS_VERSION = 1;

    /**
     * Number of received {@link JioDocumentObject}s which have been processed.
     */
    private int mClassItemsProcessed = 0;

    /**
     * {@link JioDocumentObject}s which are transferred so far.
     */
    private int mClassItemsTransferred = 0;

    /**
     * Number of bytes which are transferred so far.
     */
    private long mBytesTransferred = 0L;

    /**
     * Data types which are supported by this data transfer manager.
     */
    private static final int[] SUPPORTED_DATA_TYPES = new int[] {
        CLASS_TYPE
    };

    /**
     * @see com.zenlerio.jio.jiocore.managers.JioDataManager#classType()
     */
    @Override
    public int classType() {
        // CLASS_TYPE is also the only entry in SUPPORTED_DATA_TYPES, so the two must change
        // together.
        return CLASS_TYPE;
    }

    /**
     * @see com.zenlerio.jio.jiocore.managers.JioDataManager#classVersion()
     */
    @Override
    public int classVersion() {
        return CLASS_VERSION;
    }

    /**
     * @see com.zenlerio.jio.jiocore.managers.JioDataManager#classLabel()
     */
    @Override
    public String classLabel() {
        return CLASS_LABEL;
    }

    /**
     * @see com.zenlerio.jio.jiocore.managers.JioDataManager#getSupportedDataTypes()
     */
    @Override
    public int[] getSupportedDataTypes() {
        // This returns the shared static array itself, so callers must not modify it.
        return SUPPORTED_DATA_TYPES;
    }

    /**
     * @see JioDataManager#initItemCountAsync(DataManagerListener)
     */
    @Override
    public void initItemCountAsync(final DataManagerListener listener) {
        // The receiver has nothing to count locally, so 0 is reported. handleObjectReceived
        // signals completion only when the processed count equals mClassItemsTotal, so the
        // expected count must be stored there before documents arrive.
        mClassItemsTotal = 0;
        listener.initialiseClassCount(CLASS_TYPE, mClassItemsTotal);
    }

    /**
     * @see com.zenlerio.jio.jiocore.managers.JioDataManager#start()
     */
    @Override
    public void start() {
        // Just call callback. Receiver doesn't need to give an access to its
        // documents.
        mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE,
                mTransferStatus);
    }

    /**
     * @see JioMediaManager#cancel()
     */
    @Override
    public void cancel() {
       // Only the status is set, because this manager starts no wait thread and announces no
       // files. The value is what the next transferCompleteForDataClass call reports.
       mTransferStatus = JioDataManager.CANCELLED;
    }

    /**
     * @see JioDataManager#reset()
     */
    @Override
    public void reset() {
        LOG.d(TAG, "RESET TRANSFER was mClassItemsTransferred=" + mClassItemsTransferred
                + ", mBytesTransferred="
                + mBytesTransferred);
        // All three counters are zeroed together, so the completion check in handleObjectReceived
        // starts again from the first item.
        mClassItemsTransferred = 0;
        mBytesTransferred = 0L;
        mClassItemsProcessed = 0;
    }

    /**
     * @see JioMediaManager#doP2PTransfer()
     */
    @Override
    public void doP2PTransfer() {
    }

    /**
     * @see JioDataManager#handleObjectReceived(JioTransferObject)
     */
    @Override
    public void handleObjectReceived(final JioTransferObject object) {
        // Objects that are not JioDocumentObjects throw ClassCastException here, so only
        // CLASS_TYPE objects may be routed to this manager.
        final JioDocumentObject jioDocument = (JioDocumentObject) object;

        saveDocument(jioDocument);

        mClassItemsTransferred++;
        // mDataManagerInterface must be set before objects arrive. Progress is reported before the
        // processed count moves on.
        mDataManagerInterface.transferClassProgress(CLASS_TYPE,
                mClassItemsTransferred);
        mClassItemsProcessed++;
        // The check is equality, not >=, so completion fires exactly once, when the count reaches
        // the total. Later items do not fire it again.
        if (mClassItemsProcessed == mClassItemsTotal) {
            mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE,
                    mTransferStatus);
        }
        LOG.i(TAG, "handleObjectReceived() processed "
                + mClassItemsProcessed + " of "
                + mClassItemsTotal);
    }

    /**
     * Receive document and save it to the receiver's device.
     */
    private void saveDocument(JioDocumentObject jioDocument) {
        // Saving received documents is not implemented.
    }
}
