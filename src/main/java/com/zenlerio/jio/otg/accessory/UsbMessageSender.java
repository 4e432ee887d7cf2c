/*
 * Drains a queue of TransferReport entries on its own thread and writes each entry's bytes to an
 * output stream, flushing only entries that ask for it. After an entry that carries a file name,
 * it reports sent and total bytes to the current StatsListener. Two atomic flags are shared with
 * other threads. alive keeps the loop going until stop is called. controlOnly drops file entries
 * so that only nameless entries are written. The stream comes from setOutputStream, and cleanup
 * flushes, closes and clears it.
 */
package com.zenlerio.jio.otg.accessory;

import com.zenlerio.jio.otg.DebugLogger;
import com.zenlerio.jio.otg.StatsListener;
import com.zenlerio.jio.otg.transfer.TransferReport;

import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class UsbMessageSender implements Runnable {
    private static final DebugLogger LOG = DebugLogger.getInstance();

    private final BlockingQueue<TransferReport> queue;
    private FileOutputStream outputStream;

    private StatsListener listener;

    private final AtomicBoolean alive = new AtomicBoolean(false);
    /**
     * When set, entries with a file name are dropped without writing; see shouldWrite.
     */
    private final AtomicBoolean controlOnly = new AtomicBoolean(false);

    UsbMessageSender(BlockingQueue<TransferReport> queue) {
        this.queue = queue;
    }

    /**
     * Waits at most 10 ms so the run loop rechecks alive often; returns null on timeout or
     * interrupt.
     */
    private TransferReport nextEntry() {
         TransferReport entry = null;
        try {
            entry = queue.poll(10L, TimeUnit.MILLISECONDS);
            // entry will be null if poll times out
        }
        catch (InterruptedException e) {
            // The interrupted status is cleared when InterruptedException is thrown, so the second
            // line normally reports false.
            LOG.error("UsbMessageSender", "getNextEntry: interrupted " + e.toString());
            LOG.error("UsbMessageSender",
                    "getNextEntry: current thread interrupted? " +
                            Thread.currentThread().isInterrupted());
        }
        return entry;
    }

    void setOutputStream(FileOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    void setListener(StatsListener listener) {
        this.listener = listener;
    }

    /**
     * Clears only when the same instance is passed, so removing a stale listener does not drop a
     * newer one.
     */
    void removeListener(StatsListener listener) {
        if(this.listener == listener) {
           this.listener = null;
        }
    }

    /**
     * Also resets controlOnly; run calls this first, so enableControlOnly has no lasting effect if
     * called before run begins.
     */
    public void start() {
        this.alive.set(true);
        this.controlOnly.set(false);
    }

    public void stop() {
        this.alive.set(false);
    }

    public void enableControlOnly() {
        this.controlOnly.set(true);
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("queue ");
        sb.append((this.isRunning() ? "is alive" : "is not alive"));
        sb.append(", queue size ");
        sb.append((this.queue == null ? "-" : this.queue.size()));
        sb.append(", mOutputStream ");
        sb.append(this.outputStream);
        sb.append(", mListener ");
        sb.append(this.listener);
        return sb.toString();
    }


    @Override
    public void run() {
        LOG.info("UsbMessageSender", "run: START");

        long startNs;
        this.start();
        // stop ends the loop within about one poll timeout, and entries still queued are not
        // written.
        while (isRunning()) {
            startNs = System.nanoTime();

            TransferReport queueEntry = nextEntry();
            if ( shouldWrite(queueEntry) )
            {
                try {
                    byte[] outputData = queueEntry.getData();
                    // Reset after the entry is taken so the elapsed time in error logs covers only
                    // the write and flush.
                    startNs = System.nanoTime();
                    // With no stream set the bytes are skipped, yet file progress is still
                    // reported below.
                    if (outputStream != null) {
                        outputStream.write(outputData, 0, outputData.length);
                        // Only entries marked for flushing are flushed immediately.
                        if ( queueEntry.shouldFlush() ) {
                            outputStream.flush();
                        }
                    }
                    // update listener if progress is being tracked
                    if (queueEntry.getFileName() != null && listener != null) {
                        listener.onFileProgress(queueEntry.getFileName(),
                                queueEntry.getSentBytes(), queueEntry.getTotalBytes());
                    }
                } catch (Exception e) {
                    // A failed entry is logged and dropped; the loop carries on with the next one.
                    if (queueEntry.getFileName() == null) {
                        LOG.error("UsbMessageSender", String.format(Locale.US,
                        "run: PROBLEM %s @%d", e.toString(), System.nanoTime() - startNs));
                    }
                    else {
                        LOG.error("UsbMessageSender", String.format(Locale.US,
                                "run: file #%s PROBLEM %s @%d",
                                queueEntry.getFileName(),
                                e.toString(),
                                (System.nanoTime() - startNs)));
                    }
                    e.printStackTrace();
                    LOG.error("UsbMessageSender", "run: mOutputStream " + outputStream);
                    LOG.error("UsbMessageSender",
                            "run: current thread interrupted? " +
                                    Thread.currentThread().isInterrupted());
                }
            }
        }

        LOG.info("UsbMessageSender", "run: " + this + " STOPPED");
    }

    /**
     * Example: with controlOnly false any non-null entry is written; with it true, an entry named
     * "a.bin" is skipped but one with a null name is written.
     */
    private boolean shouldWrite(TransferReport queueEntry) {
        return queueEntry != null &&
                (!this.controlOnly.get() || queueEntry.getFileName() == null);
    }

    public boolean isRunning() {
        return this.alive.get();
    }

    /**
     * Flush and close are tried separately so a failed flush still closes; the field is cleared
     * either way, and a second call only logs.
     */
    public void cleanup() {
        LOG.debug("UsbMessageSender", "cleanup: mOutputStream " + outputStream);
        if (outputStream != null) {
            try {
                outputStream.flush();
                LOG.debug("UsbMessageSender", "cleanup: mOutputStream flushed");
            } catch (Exception e) {
                LOG.error("UsbMessageSender",
                        "exception flushing out stream " + e.toString());
            }
            try {
                outputStream.close();
                LOG.debug("UsbMessageSender", "cleanup: mOutputStream closed");
            } catch (Exception e) {
                LOG.error("UsbMessageSender",
                        "exception closing out stream " + e.toString());
            }
            finally {
                outputStream = null;
            }
        }
        LOG.info("UsbMessageSender", "cleanup: " + this + " DONE");
    }
}
