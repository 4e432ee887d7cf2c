package com.zenlerio.jio.jiocore.usb;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.otg.ProgressListener;

/**
 * Forwards the USB service's connection callbacks to the manager. The single int from onPermissionGranted
 * is passed on as a permission result, and the pair from onConnectionUpdate as a connection update.
 */
class JioUsbConnectionListener implements ProgressListener {
    private final JioUsbManager manager;
    private static final FileLogger LOG = FileLogger.getInstance();

    JioUsbConnectionListener(JioUsbManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPermissionGranted(int msg) {
        manager.signalPermissionGranted(msg);
    }

    @Override
    public void onConnectionUpdate(int mode, int checkAndConnectDevices) {
        JioUsbConnectionListener.LOG.info("JioUsbConnectionListener", "onConnectionUpdate: " + this + " mUsbManager " + this.manager + " [" + mode + "," + checkAndConnectDevices + "]");
        this.manager.signalConnectionUpdate(mode, checkAndConnectDevices);
    }
}
