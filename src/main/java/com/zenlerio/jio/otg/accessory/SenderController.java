package com.zenlerio.jio.otg.accessory;

import com.zenlerio.jio.otg.ProgressListener;
import com.zenlerio.jio.otg.StatsListener;

import org.json.JSONObject;

/**
 * Contract for the sending side. trySendJson and sendFile report a result, while stopPeerSession
 * returns nothing to the caller.
 */
public interface SenderController
{
    void cleanup();

    void startPeerSession();

    void stopPeerSession(JSONObject json);

    void setAccessPoint(Object object);

    void setDataListener(StatsListener listener);
    void unsetDataListener(StatsListener listener);

    void unsetConnectionListener(ProgressListener listener);
    void setConnectionListener(ProgressListener listener);

    boolean trySendJson(JSONObject json);
    boolean sendFile(String path, long startByte);

    void requestFile(String requestId, String path, JSONObject request);

    void setDigestEnabled(boolean digestEnabled);
}
