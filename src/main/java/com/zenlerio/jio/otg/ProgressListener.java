package com.zenlerio.jio.otg;

/**
 * Connection callbacks; onConnectionUpdate reports a mode together with its connection state.
 */
public interface ProgressListener {
    void onProgress(int progress);

    void onConnectionUpdate(int mode, int state);
}
