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

    void onFileComplete(String name, long value);

    void onFileProgress(String name, long start, long end);

    void didReceivePrepareToReceive(String message);

    void didReceiveObject(JSONObject object) throws JSONException;

    void didReceiveFileConfirmation(String name, long value);

    void onFileStart(String name, long low, long high);

    void didReceiveTransferCancel();

    void didReceiveTransferComplete();

    void sendReconnectionRequest();

    void didReceiveShowScreen(int screen);

    void sendConnectionRequest();

    void sendConnectionConfirmation();
}
