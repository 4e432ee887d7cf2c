/*
 * Declares what the messaging layer calls on the component that owns connection and transfer
 * state. JsonMessageParser calls the on* methods, clearPending, signalReadyToTransfer, sendFile
 * and showScreen as messages arrive. The remaining methods cover sending JSON, the peer connection
 * service lifecycle, UI handler registration, notifications and file requests.
 */
package com.zenlerio.jio.jiocore.messaging;

import android.app.Notification;
import android.os.Handler;

import com.zenlerio.jio.jiocore.model.PeerDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks used to handle the outcome of an ongoing transfer
 */
public interface TransferCallbacks {

	public void onFileConfirmed(String filepath, long mediaFileSize);

    public void signalReadyToTransfer();

    void sendFile(String filepath, long offset);

    void unsetUiHandler(Handler handler);

    void setUiHandler(Handler handler);

    void onCancelTransfer();

    /**
     * The parser calls this when showScreen, sendObject and cancelTransfer calls are confirmed.
     */
    void clearPending();

    void onFilesAnnounced(JSONArray files);

	public void onManifest(String manifest);

    void onObjectReceived(JSONObject object);

    void onTransferConfirmed();

    void connectWithDevice(PeerDevice device);

    /**
     * The parser passes true when the connect or reconnect message was a request, and false when
     * it confirmed one.
     */
    void onConnectionResult(PeerDevice device, boolean response);

    void stopTransferring();

    void onTransferEnded();

    void setNotification(int notification_id, Notification notification);

    void showScreen(int screen);

    void requestFile(String id, String downloadFilePath, long expectedSize, JSONObject request);

    boolean sendSyncJson(JSONObject objectToSend);

    boolean trySend(JSONObject objectToSend);

    boolean startPeerConnectionService();

    boolean isFileResumeSupported();

    ArrayList<PeerDevice> getPeerDevices();

    void stopPeerConnectionService();

    boolean resumePeerConnectionService();

}
