package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.TransferProgress;

import java.io.File;

/**
 * A listener for incoming replication events
 */
public interface ReplicationEventListener {

        /**
         * Delegate method for notifying interested parties that the other device wants us to show a "wait" screen to the user
         * @param aScreenType - the type of "screen" that should be shown
         */
        void onShowScreen(int aScreenType);

    /**
     * Delegate method for notifying interested parties that the other device wants us to prepare
     * to receive content of the given type
     * @param aSetup - a "throw-away" TransferProgress instance describing the amount of data about to be transferred
     */
    void onPrepareToReceive(TransferProgress aSetup);

    /**
     * Delegate method for notifying interested parties that we've received a JioTransferObject from another device
     * @param aObj - the JioTransferObject that was received
     */
    void onObjectReceived(JioTransferObject aObj);

    /**
     * Delegate method for notifying interested parties that we've received a file we were expecting from another device
     * @param aFileName - the name of the file that was received
     * @param aNumItemsLeft - the number of items remaining that need to be received for the current transfer
     */
    void onFileConfirmed(String aFileName, long aNumItemsLeft);

    /**
     * Delegate method for notifying interested parties that we've received more bytes of a file we were expecting from another device
     * @param aFileName - the name of the file that status is being tracked
     * @param aLength - the total number of bytes for the item
     * @param aLengthLeft - the number of bytes left to receive for the item
     */
    void onFileProgress(String aFileName, long aLength, long aLengthLeft);

    /**
     * Delegate method for notifying interested parties about a file that was received
     * @param aFileName - the name of the file that was received
     * @param aDataType - the data received with the file
     * @param aFileSize - the number of bytes read for the file
     * @param aMessageId - the ID of the message originating the file's save
     * @return a File object for the saved file
     */
    File processFile(String aFileName, byte[] aDataType, long aFileSize, int aMessageId);

    /**
     * Handle notification that the transport has started on the given file
     * @param aItemId - the ID for the progressing item
     * @param aItemCount - the number of items transferred so far
     * @param aTotalItems - the total number of items to be transferred
     */
    void onFileStart(String aItemId, long aItemCount, long aTotalItems);

    /**
     * Handle notification that the current transfer has been completed
     */
    void onTransferComplete();

    /**
     * Handle notification that the current transfer has received a cancel message
     */
    void onTransferCancel();

    /**
     * Delegate method for notifying interested parties that the other device has confirmed the end of
     * the transfer, so both sides are done
     */
    public void onTransferCompleteConfirmed();

}
