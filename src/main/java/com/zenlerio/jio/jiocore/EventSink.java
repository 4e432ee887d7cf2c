/*
 * A callback interface that a transfer connection uses to report control messages it receives, the
 * start, progress and completion of each file, and requests to send connection or reconnection
 * messages.
 */
package com.zenlerio.jio.jiocore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver of the peer connection's events; only didReceiveObject is declared to throw, so callers must handle
 * JSONException.
 */
public interface EventSink {
    void didReceiveTransferCompleteConfirmed();

    void didReceiveAnnounceFiles(JSONArray array);

    void onFileComplete(String fileId, long fileSize);

    /**
     * Reports how much of the file identified by fileId has been transferred so far, compared with
     * its total.
     */
    void onFileProgress(String fileId, long transferred, long total);

    void didReceivePrepareToReceive(String manifest);

    void didReceiveObject(JSONObject object) throws JSONException;

    void didReceiveFileConfirmation(String filePath, long fileSize);

    void onFileStart(String fileId, long received, long total);

    void didReceiveTransferCancel();

    void didReceiveTransferComplete();

    void sendReconnectionRequest();

    void didReceiveShowScreen(int screen);

    void sendConnectionRequest();

    void sendConnectionConfirmation();
}
