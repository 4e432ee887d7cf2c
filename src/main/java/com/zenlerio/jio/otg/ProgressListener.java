package com.zenlerio.jio.otg;

/**
 * Connection callbacks; onPermissionGranted reports the mode whose USB permission was granted,
 * onConnectionUpdate a mode together with its connection state.
 */
public interface ProgressListener {
    void onPermissionGranted(int mode);

    void onConnectionUpdate(int mode, int state);
}
