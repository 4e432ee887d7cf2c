package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.model.TransferProgress;

/**
 * This interface is used to notify other code about general transfer-related activity, such as
 * preparation to send/receive data, a request to cancel an ongoing transfer, and an indication that
 * the transfer list of outgoing JioTransferObjects has been exhausted
 */
public interface ClientListener {

    /**
     * Notification that the other device has confirmed the end of the transfer, so both sides are
     * done
     */
    void onTransferCompleteConfirmed();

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
     * Called when we receive a JioReplicationEngine.TRANSFER_COMPLETE message from the destination
     * device - this indicates that the other device under appears to be done with replication
     * traffic/messages coming in
     */
    void onTransferComplete();

    /**
     * Called when we receive a "Cancel" notification from the other device
     */
    void onTransferCancel();
}
