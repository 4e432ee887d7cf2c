package com.zenlerio.jio.otg.accessory;

import com.zenlerio.jio.otg.DebugLogger;
import com.zenlerio.jio.otg.transfer.FileChunk;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes FileChunk entries from queue of FileChunks and calls .write()
 */
class FileSaver implements Runnable {
    private static final DebugLogger log = DebugLogger.getInstance();

    private final BlockingQueue<FileChunk> queue;
    private final AtomicBoolean running = new AtomicBoolean(false);

    FileSaver(final BlockingQueue<FileChunk> queue) {
        this.queue = queue;
        log.debug("FileSaver", "FileSaver new instance: " + queue);
    }

    /**
     * Retrieve the next part to be written.
     *
     * @return the next FileChunk to be saved.
     */
    private FileChunk nextPart() {
        // Waits at most one second, so the run loop rechecks running at least once per second. An
        // interrupt is logged and yields null, just like a timeout.
        FileChunk nextValue = null;
        try {
            // hang out on the queue waiting for an entry
            nextValue = queue.poll(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("FileSaver", "getNextPart: " + e.toString());
        }
        return nextValue;
    }

    public boolean isRunning() {
        return running.get();
    }

    void start() {
        running.set(true);
    }

    void stop() {
        running.set(false);
    }

    @Override
    public void run() {
        log.info("FileSaver", "run: START");

        // Sets running itself, so a stop() made before run begins is overridden.
        start();
        while ( this.isRunning() ) {
            FileChunk nextFileChunk = this.nextPart();    // will block while waiting for value
            if ( nextFileChunk == null ) {
                continue;
            }
            try {
                nextFileChunk.write();
            } catch (IOException e) {
                log.error("FileSaver",
                        "run: queue has " + queue.size() + " parts");
                e.printStackTrace();
                // The first write failure ends the loop. Queued chunks stay unwritten and running
                // is still true afterwards.
                break;
            }
        }
        log.info("FileSaver", "run: STOPPED .. should it still be saving? " + this.isRunning());
    }
}
