/*
 * Connects the app's replication engine to a bus handler that runs on its own HandlerThread, and
 * implements the peer-group callbacks in both directions. Outgoing requests such as connect, group
 * operations, announcements and transfer signals become Messages posted to the BusHandler's queue
 * and are handled later on that thread. sendObjectSync, doesFileExistOnPeer and the group listings
 * instead call the handler directly on the caller's thread. Incoming callbacks, from the
 * BusHandler that receives this manager at construction, go to the replication engine, or for
 * discovery and connection events to the one registered DeviceDiscoveryListener. Picture-pairing
 * state travels through the JioPicturePairManager singleton, and startHandlerThreads must run
 * before any method that uses mBusHandler.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;

import com.zenlerio.jio.jiocore.JioPicturePairManager;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.ui.JioNearByDevicesActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JioAllJoynManager implements JioPeerGroupInterface {
    private static final Logging LOG = Logging.getInstance();
    private static final String TAG = "JioAllJoynManager";
    /**
     * Stays null until startHandlerThreads runs, so every method that posts or calls through it
     * throws NullPointerException if used before that.
     */
    private BusHandler mBusHandler;
    private JioReplicationEngine mReplicationEngine;
    /**
     * Only one listener is held at a time; setting a new one replaces the old one.
     */
    private DeviceDiscoveryListener mDeviceDiscoveryListener;

    public JioAllJoynManager(JioReplicationEngine aEngine) {
        mReplicationEngine = aEngine;
    }

    public void setDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        mDeviceDiscoveryListener = listener;
    }

    /**
     * Compares by identity, so a caller that was already replaced cannot clear a newer listener.
     */
    public void unsetDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        if (mDeviceDiscoveryListener == listener) {
            mDeviceDiscoveryListener = null;
        }
    }

    /**
     * Binding the handler to the new thread's looper means posted messages are processed off the
     * caller's thread, one at a time, in the order they were sent.
     */
    public void startHandlerThreads() {
        HandlerThread busThread = new HandlerThread("BusHandler");
        busThread.start();
        mBusHandler = new BusHandler(busThread.getLooper(), this);
    }

    public void connect() {
        LOG.i(TAG, "connect");
        mBusHandler.sendEmptyMessage(100);
    }

    public void createFTM() {
        LOG.i(TAG, "createFTM");
        mBusHandler.sendEmptyMessage(101);
    }

    /**
     * The group is named from the engine's static advertised group name, and creation is posted to
     * the handler thread, so it has not happened yet when this returns.
     */
    public void hostSession() {
        LOG.i(TAG, "hostSession");
        String groupName = JioReplicationEngine.getMyAdvertisedGroupName();
        LOG.i(TAG, "hostSession groupName:" + groupName);
        createGroup(groupName);
    }

    public void cancelFileRequests() {
        mBusHandler.sendEmptyMessage(133);
    }

    public void disconnect() {
        LOG.e(TAG, "disconnect");
        mBusHandler.sendEmptyMessage(119);
    }

    private void createGroup(String groupName) {
        Message message = mBusHandler.obtainMessage(110, groupName);
        mBusHandler.sendMessage(message);
    }

    public void joinGroup(String groupName) {
        Message message = mBusHandler.obtainMessage(112, groupName);
        mBusHandler.sendMessage(message);
    }

    /**
     * Two strings cannot both fit in Message.obj, so they travel in a Bundle under string keys
     * that the handler side reads back.
     */
    public void rejoinGroup(String groupName, String progressSetup) {
        Message message = mBusHandler.obtainMessage(114);
        Bundle groupInfo = new Bundle();
        groupInfo.putString("peer.group.name", groupName);
        groupInfo.putString("peer.progress.setup", progressSetup);
        message.setData(groupInfo);
        mBusHandler.sendMessage(message);
    }

    public void destroyGroup(String groupName) {
        Message message = mBusHandler.obtainMessage(111, groupName);
        mBusHandler.sendMessage(message);
    }

    public void leaveGroup(String groupName) {
        Message message = mBusHandler.obtainMessage(113, groupName);
        mBusHandler.sendMessage(message);
    }

    /**
     * The short is autoboxed into a Short to become Message.obj.
     */
    public void setPort(short newPort) {
        Message message = mBusHandler.obtainMessage(118, newPort);
        mBusHandler.sendMessage(message);
    }

    /**
     * Blocks on the caller's thread. Any exception is logged and reported as false, the same as an
     * unsuccessful send.
     */
    public boolean sendObjectSync(JioTransferObject transferObject) {
        boolean result = false;
        try {
            result = mBusHandler.sendTransferObject(transferObject);
        } catch (Exception e) {
            LOG.e(TAG, "problem pinging transferObject synchronously: " + transferObject + ": " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A true result only means the handler thread took the message off its queue. It says nothing
     * about whether the peer received the object.
     */
    public boolean sendObject(JioTransferObject transferObject) {
        boolean result = true;
        try {
            Message message = mBusHandler.obtainMessage(130, transferObject);
            mBusHandler.sendMessage(message);
            int i = 0;
            // wait for the bus handler to take the message, giving up after roughly 20 seconds
            while (mBusHandler.hasMessages(130, transferObject)) {
                try {
                    Thread.sleep(50);
                    // With i starting at 0, the check first passes when i is 401 before the
                    // increment. That is on the 402nd 50 ms sleep, about 20.1 s.
                    if (i++ > 400) return false;
                } catch (InterruptedException e) {
                    LOG.i(TAG, "sendObject wait for PING to complete interrupted: " + e.toString());
                }
            }

        } catch (Exception e) {
            LOG.e(TAG, "problem pinging transferObject " + transferObject + ": " + e.toString());
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public void announceFiles(ArrayList<String> filesBeingSent) {
        LOG.i(TAG, "announceFiles() there are " + filesBeingSent.size() + " files being announced");
        Message message = mBusHandler.obtainMessage(131, filesBeingSent);
        mBusHandler.sendMessage(message);
    }

    public void stopAnnounceFiles(ArrayList<String> filesBeingSent) {
        Message message = mBusHandler.obtainMessage(132, filesBeingSent);
        mBusHandler.sendMessage(message);
    }

    /**
     * Reads the target device ID and the actual picture index that earlier calls stored in the
     * singleton. It sends them to the peer with this device's advertised group name.
     */
    public void completePicturePairingFromDevice() {
        JioPicturePairManager picturePairManager = JioPicturePairManager.getInstance();
        String deviceId = picturePairManager.getTargetDeviceId();
        int selectedPictureIndex = picturePairManager.getActualPictureIndex();
        sendCompletePicturePairing(deviceId, selectedPictureIndex);
    }

    private void sendCompletePicturePairing(String deviceId, int selectedPictureIndex) {
        Message message = mBusHandler.obtainMessage(144);
        Bundle args = new Bundle();
        args.putString("picture.pair.source.device.id", deviceId);
        args.putInt("picture.pair.selected.index", selectedPictureIndex);
        args.putString("peer.group.name", JioReplicationEngine.getMyAdvertisedGroupName());
        message.setData(args);
        mBusHandler.sendMessage(message);
    }

    public void sendShowScreen(int screenNumber) {
        Message message = mBusHandler.obtainMessage(146, screenNumber);
        mBusHandler.sendMessage(message);
    }

    /**
     * Runs on the caller's thread and blocks until the handler returns an answer.
     */
    public boolean doesFileExistOnPeer(String relativeDestinationPath, long size) {
        return mBusHandler.doSendDoesFileExist(relativeDestinationPath, size);
    }

    public void didReceiveFileReceived(String filePath, long size) {
        mReplicationEngine.didReceiveFileReceived(filePath, size);
    }

    /**
     * String errors from the bus are mapped to the numeric codes the engine expects.
     * handleTransferError(int) below passes codes through unchanged.
     */
    public void handleTransferError(String errorMessage) {
        int errorCode = createErrorMessageCode(errorMessage);
        mReplicationEngine.handleTransferError(errorCode);
    }

    /**
     * errorMessage must not be null. Only the timeout name needs an exact match; the other two are
     * substring matches. For example, "org.alljoyn.Bus.Timeout" gives 99, a message containing
     * "Unknown bus name" gives 98, and anything unmatched gives 0.
     */
    private int createErrorMessageCode(String errorMessage) {
        int errorCode = 0;
        if (errorMessage.equals("org.alljoyn.Bus.Timeout")) {
            errorCode = 99;
        } else if (errorMessage.contains("Unknown bus name")) {
            errorCode = 98;
        }  else if (errorMessage.contains("Unable to connect to other device")) {
            errorCode = 97;
        }

        return errorCode;
    }

    public void sendTransferBegin(String progressSetup) {
        Message message = mBusHandler.obtainMessage(140, progressSetup);
        mBusHandler.sendMessage(message);
    }

    public void sendTransferCancel() {
        mBusHandler.sendEmptyMessage(141);
    }

    public void sendTransferComplete() {
        mBusHandler.sendEmptyMessage(142);
    }

    /**
     * Each available group name becomes one JioPeerDevice, and the list is presized to the name
     * count. Calls the handler directly on the caller's thread.
     */
    @Override
    public ArrayList<JioPeerDevice> availableGroups() {
        LOG.i(TAG, "availableGroups mBusHandler=" + mBusHandler);
        ArrayList<String> groupNames = mBusHandler.listAvailableGroups();
        ArrayList<JioPeerDevice> devices = new ArrayList<JioPeerDevice>(groupNames.size());
        for (String groupName : groupNames) {
            JioPeerDevice device = new JioPeerDevice(groupName);
            devices.add(device);
        }
        return devices;
    }

    @Override
    public void wakeUp() {
        // A new session is hosted only when the handler reports no hosted groups, either null or
        // empty, so repeated wake-ups do not host a second group.
        ArrayList<String> groups = mBusHandler.listHostedGroups();
        if (groups == null || groups.size() == 0) {
            hostSession();
        }
    }

    @Override
    public void foundAdvertisedName(String newDeviceAdvertisedName, short transport) {
        LOG.i(TAG, "PGM foundAdvertisedName(" + newDeviceAdvertisedName + "," + transport + ") mDeviceDiscoveryListener=" + mDeviceDiscoveryListener);
        LOG.i(TAG, "PGM foundAdvertisedName() GUID: " + mBusHandler.logBusAttachmentInfo());
        // Presence updates reach the listener only when it is a JioNearByDevicesActivity. Any
        // other listener ignores found and lost names.
        if (mDeviceDiscoveryListener != null && mDeviceDiscoveryListener instanceof JioNearByDevicesActivity) {
            JioPeerDevice device = new JioPeerDevice(newDeviceAdvertisedName);
            device.setAdvertisedState(1);
            mDeviceDiscoveryListener.devicePresenceUpdate(device);
        }
    }

    @Override
    public void lostAdvertisedName(String lostDeviceAdvertisedName, short transport) {
        LOG.i(TAG, "PGM lostAdvertisedName(" + lostDeviceAdvertisedName + "," + transport + ") mDeviceDiscoveryListener=" + mDeviceDiscoveryListener);
        LOG.i(TAG, "PGM lostAdvertisedName() GUID: " + mBusHandler.logBusAttachmentInfo());
        // Unlike foundAdvertisedName, the advertised state is left unset here, which lets the
        // listener tell a lost device from a found one.
        if (mDeviceDiscoveryListener != null && mDeviceDiscoveryListener instanceof JioNearByDevicesActivity) {
            JioPeerDevice device = new JioPeerDevice(lostDeviceAdvertisedName);
            mDeviceDiscoveryListener.devicePresenceUpdate(device);
        }
    }

    @Override
    public void groupLost(String lostGroupName) {
        LOG.i(TAG, "PGM GROUP LOST: " + lostGroupName + ", mDeviceDiscoveryListener=" + mDeviceDiscoveryListener);
        LOG.i(TAG, "PGM groupLost() GUID: " + mBusHandler.logBusAttachmentInfo());
        // Any registered listener receives a lost-group notice, whatever its type. The device
        // carries only the group name.
        if (mDeviceDiscoveryListener != null) {
            JioPeerDevice device = new JioPeerDevice(lostGroupName);
            mDeviceDiscoveryListener.deviceConnectionUpdate(device);
        }

    }

    @Override
    public void peerAdded(String newPeerId, String newPeerGroup, int numberOfPeers) {
        LOG.e(TAG, "PGM PEER ADDED peer id:" + newPeerId + ", group name: " + newPeerGroup + ", number of peers: " +
                numberOfPeers + " RESUME TRANSFER? mDeviceDiscoveryListener=" + mDeviceDiscoveryListener);
        LOG.i(TAG, "PGM peerAdded() GUID: " + mBusHandler.logBusAttachmentInfo());
        // The device is named after the group rather than the peer, with the peer ID attached
        // separately and the advertised state set to 1.
        if (mDeviceDiscoveryListener != null) {
            JioPeerDevice device = new JioPeerDevice(newPeerGroup);
            device.setAdvertisedState(1);
            device.setPeerId(newPeerId);
            mDeviceDiscoveryListener.deviceConnectionUpdate(device);
        }
    }

    @Override
    public void peerRemoved(String removedPeerId, String groupName, int numberOfPeers) {
        LOG.i(TAG, "PGM PEER REMOVED peer id:" + removedPeerId + ", group name: " + groupName + ", number of peers: " + numberOfPeers + " STOP TRANSFER" + " mDeviceDiscoveryListener=" + mDeviceDiscoveryListener);
        LOG.i(TAG, "PGM peerRemoved() peerId: " + mBusHandler.logBusAttachmentInfo());
    }

    @Override
    public void didReceivePingMessage(String message) {
        LOG.i(TAG, "didReceivePingMessage() " + message.length() + " bytes long");
        long jsonObjectStartTime = System.currentTimeMillis();
        JSONObject payload;
        try {
            // A message that cannot be parsed is logged and dropped, so the engine never sees it.
            payload = new JSONObject(message);
        } catch (JSONException e) {
            LOG.e(TAG, "didReceivePingMessage() " + e.getLocalizedMessage());
            return;
        }
        long jsonObjectEndTime = System.currentTimeMillis();
        long jsonObjectTime = jsonObjectEndTime - jsonObjectStartTime;
        LOG.i(TAG, "didReceivePingMessage() took " + jsonObjectTime + "mS to parse JSONObject from String");
        long replicationStartTime = System.currentTimeMillis();
        // A JSONException thrown while the engine handles the payload is printed and then
        // swallowed.
        try {
            mReplicationEngine.receivedJSONMessage(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long replicationEndTime = System.currentTimeMillis();
        long replicationTime = replicationEndTime - replicationStartTime;
        LOG.i(TAG, "didReceivePingMessage() replication engine took " + replicationTime + "mS to receive the JSON object");
    }

    /**
     * Asks the bus handler to exchange class definitions with the peer.
     */
    public void sendClassDefinitions() {
        LOG.i(TAG, "sendClassDefinitions");
        mBusHandler.sendEmptyMessage(145);
    }

    @Override
    public String didReceiveExchangeClassDefinitions(String remoteDefsString) {
        LOG.i(TAG, "didReceiveExchangeClassDefinitions(" + remoteDefsString + ")");
        JSONObject remoteDefs = null;
        // Both a null string and an unparsable one reach the engine as null remote definitions.
        // The engine's local definitions are sent back as a string, or null when the engine
        // returns none.
        if (remoteDefsString != null) {
            try {
                remoteDefs = new JSONObject(remoteDefsString);
            } catch (JSONException e) {
                LOG.e(TAG, "problem parsing remote definitions: " + e.toString());
            }
            LOG.i(TAG, "didReceiveExchangeClassDefinitions, remoteDefs=" + remoteDefs);
        }
        JSONObject localDefs = mReplicationEngine.didReceiveExchangeClassDefinitions(remoteDefs);
        LOG.i(TAG, "didReceiveExchangeClassDefinitions, localDefs=" + localDefs);
        return (localDefs == null) ? null : localDefs.toString();
    }

    @Override
    public void didReceiveShowScreen(int pageNumber) {
        mReplicationEngine.didReceiveShowScreen(pageNumber);
    }

    @Override
    public boolean didReceiveDoesFileExist(String relativeDestinationPath, long size) {
        return mReplicationEngine.didReceiveDoesFileExist(relativeDestinationPath, size);
    }

    @Override
    public void didReceivePrepareToReceive(String progressSetup) {
        mReplicationEngine.didReceivePrepareToReceive(progressSetup);
    }

    @Override
    public void didReceiveTransferCancel() {
        mReplicationEngine.didReceiveTransferCancel();
    }

    @Override
    public void didReceiveTransferComplete() {
        mReplicationEngine.didReceiveTransferComplete();
    }

    @Override
    public void handleFileSent(String senderFilePath, byte[] sessionID, long size, int fileType) {
        mReplicationEngine.handleFileSent(senderFilePath, sessionID, size, fileType);
    }

    @Override
    public void handleFileReceived(String filePathReceived, byte[] sessionID, long size, int fileType) {
        mReplicationEngine.handleFileReceived(filePathReceived, sessionID, size, fileType);
    }

    @Override
    public void handleFileProgress(long bytesTransferred) {
        mReplicationEngine.handleFileProgress(bytesTransferred);
    }

    @Override
    public void showPicturePairing(String peerAdvertisedName, int expectedPictureIndex, String targetDeviceId) {
        // All three values are stored in the singleton before the engine is notified, so they are
        // already in place when showPicturePairing runs.
        JioPicturePairManager picturePairManager = JioPicturePairManager.getInstance();
        picturePairManager.setPeerAdvertisedName(peerAdvertisedName);
        picturePairManager.setExpectedPictureIndex(expectedPictureIndex);
        picturePairManager.setTargetDeviceId(targetDeviceId);
        mReplicationEngine.showPicturePairing();

    }

    @Override
    public void didReceiveCompletePicturePairing(int selectedPictureIndex) {
        // The peer's chosen index is stored first, so completePicturePairingFromDevice and the
        // engine can read it from the singleton.
        JioPicturePairManager picturePairManager = JioPicturePairManager.getInstance();
        picturePairManager.setActualPictureIndex(selectedPictureIndex);
        mReplicationEngine.receivedCompletePicturePairing();
    }

    @Override
    public void handleTransferError(int errorCode) {
        mReplicationEngine.handleTransferError(errorCode);
    }

    @Override
    public void handleTransferRestart() {
        mReplicationEngine.handleTransferRestart();
    }

    /**
     * Presence updates report advertised names that were found or lost. Connection updates report
     * groups that were lost and peers that were added.
     */
    public interface DeviceDiscoveryListener {
        void devicePresenceUpdate(JioPeerDevice device);

        void deviceConnectionUpdate(JioPeerDevice device);
    }
}
