/*
 * Handles reminders (data type 5). Counting always reports zero items, and transfer only reports
 * completion with the current status. Each received object is passed to insertReminder, which has
 * an empty body here, and the processed and transferred counters are advanced.
 */
package com.zenlerio.jio.jiocore.media;

import android.net.Uri;

import com.zenlerio.jio.jiocore.model.DeviceDescriptor;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.ArrayList;

public class ReminderTransferManager extends DataManager {

    private final static transient FileLogger LOGGER = FileLogger.getInstance();

    private static final int[] TYPES = {5};

    @Override
    public int[] getDataTypes() {
        return TYPES;
    }

    @Override
    public String getName2() {
        return "Reminders";
    }

    @Override
    public int getDataType() {
        return 5;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String[] getPermissions() {
        // No runtime permissions are declared for this data type.
        return null;
    }

    @Override
    public void cancelTransfer() {
        LOGGER.info("JioReminderManager", "CANCEL TRANSFER");
        // Status 3 is the cancelled value that transfer later passes to the listener.
        transferStatus = 3;
    }

    @Override
    public void resetTransfer() {
        LOGGER.debug("JioReminderManager", "RESET TRANSFER");
        // Only the progress counters are cleared; itemsTotal and transferStatus keep their values.
        itemsTransferred = 0;
        itemsProcessed = 0;
    }

    @Override
    public void transfer() {
        // Nothing is sent here; the listener is told this type is complete with whatever status is
        // current.
        listener.transferCompleteForDataClass(5, transferStatus);
    }

    @Override
    public String getSummary() {
        final StringBuilder summary = new StringBuilder();
        summary.append("[Reminders: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred + "/" + itemsTotal + "]");
        return summary.toString();
    }

    @Override
    public void countItems(ProgressListener localProgressListener) {
        try {
            itemsTotal = 0;
            // Zero items and zero bytes are reported, so there is nothing to send for this type.
            localProgressListener.onProgress(5, itemsTotal, 0L);
            countReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onObjectReceived(JioTransferObject jioTransferObject) {
        if (!arePermissionsGranted()) {
            LOGGER.error("JioReminderManager", "Permissions are required");
            return;
        }
        // The counters advance after insertReminder returns; an exception from the cast propagates
        // without counting the object.
        insertReminder((DeviceDescriptor) jioTransferObject);
        itemsTransferred++;
        itemsProcessed++;
        LOGGER.debug("JioReminderManager", "handleObjectReceived: mDataManagerInterface=" + listener);
        updateUi();
        LOGGER.debug("JioReminderManager", "handleObjectReceived: processed " + itemsProcessed + ", transferred " + itemsTransferred + " of " + itemsTotal);
    }

    private void insertReminder(DeviceDescriptor reminder) {}

    @Override
    public void transferUris(ProgressListener localProgressListener, ArrayList<Uri> transferandalaUris) {}
}
