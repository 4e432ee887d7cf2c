/*
 * Receives transfer statistics: incoming JSON messages, per-file start, chunk, progress and
 * completion byte counts, throughput figures, and error codes with messages.
 */
package com.zenlerio.jio.otg;

import org.json.JSONObject;

public interface StatsListener {
    void onJsonMessage(JSONObject json);

    void onFileComplete(String fileName, long size);

    void onFileProgress(String fileName, long sent, long total);

    void onFileStart(String fileName, long sent, long total);

    void onFileChunk(String fileName, long sent, long total);

    void onRates(double mbps, double sys, double avg, double avg10);

    void onError(int errorCode, String message);
}
