package com.zenlerio.jio.otg.accessory;

/**
 * Per-file callbacks; onProgress and onChunkWritten give the position as currentPart of totalParts.
 */
public interface TransferListener {
    void onProgress(String path, long currentPart, long totalParts);
    void onChunkWritten(String path, long currentPart, long totalParts);
    void onStart(String type, long currentBytes, long fileSize);
    void onComplete(String type, long currentBytes, double instantRate, double[] averages);
    void onError(String type, String message);
}
