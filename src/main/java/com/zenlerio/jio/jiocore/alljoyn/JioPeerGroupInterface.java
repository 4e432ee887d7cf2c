/*
 * Extends the AllJoyn peer-group listener with callbacks for app traffic that carry raw strings,
 * such as ping messages and class definitions. JioAllJoynManager implements it and parses those
 * strings before forwarding them. The interface also adds wakeUp, which re-hosts a session when
 * none is hosted, and availableGroups, which lists discovered groups as devices.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

import java.util.ArrayList;

import org.alljoyn.cops.peergroupmanager.PeerGroupListenerInterface;

public interface JioPeerGroupInterface extends PeerGroupListenerInterface {
    void didReceivePingMessage(String message);

    /**
     * Returns this side's definitions as a string, or null when there are none, in reply to the
     * peer's string.
     */
    String didReceiveExchangeClassDefinitions(String remoteDefinitions);

    void didReceiveShowScreen(int pageNumber);

    boolean didReceiveDoesFileExist(String relativeDestinationPath, long size);

    void didReceivePrepareToReceive(String progressSetup);

    void didReceiveTransferCancel();

    void didReceiveTransferComplete(); // sender has finished file transfer

    void handleFileSent(String currentFilePath, byte[] sessionID, long size, int status);

    void handleFileReceived(String currentFilePath, byte[] sessionID, long size, int status);

    void handleFileProgress(long rawPosition);

    void didReceiveCompletePicturePairing(int selectedPictureIndex);

    void showPicturePairing(String peerDeviceAdvertisedname, int selectedPictureIndex, String localDeviceId);

    void handleTransferError(int errorCode);

    void handleTransferRestart();

    void wakeUp();

    ArrayList<JioPeerDevice> availableGroups();
}
