package com.zenlerio.jio.otg.accessory;

/**
 * Per-file callbacks; onProgress and onChunkWritten give the position as position of totalSize.
 */
public interface TransferListener {
    void onProgress(String fileId, long position, long totalSize);
    void onChunkWritten(String fileId, long position, long totalSize);
    void onStart(String fileId, long startOffset, long totalSize);
    void onComplete(String fileId, long fileLength, double instantRate, double[] averages);
    void onError(String fileId, String message);
}
