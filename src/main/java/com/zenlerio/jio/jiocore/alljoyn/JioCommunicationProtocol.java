/*
 * Declares the callbacks that receive peer traffic as already-parsed values: JSON messages, the
 * class-definition exchange, file existence queries, transfer lifecycle and progress, picture
 * pairing, and errors.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import org.json.JSONException;
import org.json.JSONObject;

public interface JioCommunicationProtocol {
    /**
     * Unlike the other callbacks, this one may throw JSONException while it reads the payload.
     */
    void receivedJSONMessage(JSONObject payload) throws JSONException;

    /**
     * The returned object is this side's definitions, which are sent back to the peer.
     */
    JSONObject didReceiveExchangeClassDefinitions(JSONObject remoteDefinitions);

    void didReceiveShowScreen(int pageNumber);

    boolean didReceiveDoesFileExist(String relativeDestinationPath, long size);

    void didReceivePrepareToReceive(String progressSetup);

    void didReceiveTransferCancel();

    void didReceiveTransferComplete(); // sender has finished file transfer

    void handleFileSent(String currentFilePath, byte[] sessionID, long size, int status);

    void handleFileReceived(String currentFilePath, byte[] sessionID, long size, int status);

    void handleFileProgress(long length);

    void showPicturePairing();

    void didReceiveFileReceived(String filePath, long size);

    void receivedCompletePicturePairing();

    void handleTransferError(int errorCode);

    void handleTransferRestart();

}
