/*
 * Relays the USB service's transfer callbacks to a JioUsbManager. File start, progress, completion
 * and error events go straight to the manager's methods of the same names, and JSON messages go to
 * a parser built around that manager. Rate reports are only logged and chunk events are dropped.
 */
package com.zenlerio.jio.jiocore.usb;

import com.zenlerio.jio.jiocore.messaging.JsonMessageParser;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.otg.StatsListener;

import org.json.JSONObject;

/**
 * Forwards the USB service's data callbacks to the manager. JSON messages go to a JSON parser that
 * reports back to the same manager.
 */
class JioUsbDataListener implements StatsListener {
    private final JioUsbManager manager;
    private final JsonMessageParser syncHandler;
    private static final FileLogger LOG = FileLogger.getInstance();

    @Override
    public void onFileProgress(String id, long sent, long total) {
        this.manager.onFileProgress(id, sent, total);
    }

    /**
     * Per-chunk events stop here and never reach the manager.
     */
    @Override
    public void onFileChunk(String id, long received, long total) {
    }

    @Override
    public void onJsonMessage(JSONObject data) {
        this.syncHandler.parse(data);
    }

    JioUsbDataListener(JioUsbManager manager) {
        this.manager = manager;
        // Each data listener builds its own parser, bound to the same manager it forwards file
        // events to.
        this.syncHandler = new JsonMessageParser(manager);
    }

    @Override
    public void onError(int newStatus, String id) {
        this.manager.onError(newStatus, id);
    }

    @Override
    public void onRates(double currentTransferRate, double maxQueued, double averageTransferRate, double averageQueued) {
        // Only logged at debug level; no other object receives the rates.
        LOG.debug("JioUsbDataListener", "onDataRateUpdate: " + currentTransferRate + " " + maxQueued + " " + averageTransferRate + " " + averageQueued);
    }

    @Override
    public void onFileStart(String id, long transferred, long total) {
        this.manager.onFileStart(id, transferred, total);
    }

    @Override
    public void onFileComplete(String id, long total) {
        this.manager.onFileComplete(id, total);
    }
}
