/*
 * Receives file data from peer channels and writes it to disk on a worker thread taken from the
 * executor. processData wraps each chunk and puts it on a bounded queue; run() takes messages one
 * at a time and either writes them to the TransferFile registered for their channel or sends them
 * on through the connection. addFile must register a file for a channel before that channel's
 * chunks are taken, or the chunks are logged and dropped. The map of pending files and the stop
 * decision share this object's lock, and a stop waits until the queue is empty and no file is
 * pending.
 */
package com.zenlerio.jio.wifi.transfer;

import com.zenlerio.jio.wifi.FileLogger;
import com.zenlerio.jio.wifi.NioChannelController;
import com.zenlerio.jio.wifi.transport.ChannelCiphers;
import com.zenlerio.jio.wifi.transport.MessageException;
import com.zenlerio.jio.wifi.transport.MessagePart;
import com.zenlerio.jio.wifi.transport.OutgoingMessage;
import com.zenlerio.jio.wifi.transport.TransferException;
import com.zenlerio.jio.wifi.transport.TransferFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * receives file data from peers
 */
public class FileReceiver implements ChannelProcessor, Runnable {
    private static final FileLogger log = FileLogger.getInstance();
    private final NioChannelController connection;
    /**
     * Holds at most 10 messages, so a fast sender blocks in processData until run() catches up.
     */
    private final BlockingQueue<OutgoingMessage> dataQueue = new LinkedBlockingQueue<OutgoingMessage>(10);
    /**
     * One pending file per channel, so a second file on the same channel can only be added once
     * the first is removed.
     */
    private final Map<SocketChannel, TransferFile> incomingFiles = new HashMap<SocketChannel, TransferFile>(5);
    private final ThreadPoolExecutor executor;
    private final AtomicBoolean running;
    /**
     * Set by stop() when work is still outstanding and cleared by start(); run() and
     * saveFileData() use it to end the loop later.
     */
    private final AtomicBoolean stopRequested;
    private int fileCount = 0;

    public FileReceiver(NioChannelController client, ThreadPoolExecutor executor) {
        this.connection = client;
        this.executor = executor;
        running = new AtomicBoolean(false);
        stopRequested = new AtomicBoolean(false);
    }

    /**
     * Runs only on the run() thread, under the same lock as addFile, so a file added mid-transfer
     * can't change the map during a write.
     */
    private synchronized void saveFileData(OutgoingMessage nextFile) {
        TransferFile incomingFile = incomingFiles.get(nextFile.channel);
        if (incomingFile == null) {
            log.error("FileReceiver", "saveFileData: No file found for " + nextFile.channel);
            return;
        }
        // The start callback fires only before the first chunk has been written, so it is reported
        // once per file.
        if (!incomingFile.hasWritten()) {
            connection.onFileStart(incomingFile.getFilePath(), incomingFile.length(), incomingFile.getExpectedSize());
        }
        try {
            // Chunks are placed by their own start offset, so they can arrive in any order.
            incomingFile.writeChunk(ByteBuffer.wrap(nextFile.data), nextFile.startByte);
            connection.onFileUpdate(incomingFile.getLabel(), incomingFile.length(), nextFile.startByte);
            incomingFiles.put(nextFile.channel, incomingFile);
        } catch (TransferException e) {
            e.printStackTrace();
            // A chunk that can't be written fails its file, which is dropped, so that it is never
            // reported as received and doesn't hold back a deferred stop.
            incomingFiles.remove(nextFile.channel);
            return;
        }
        if (incomingFile.isComplete()) {
            // Removing before the callback means the file is reported once, and a removal that
            // finds nothing is logged instead.
            File removed = incomingFiles.remove(nextFile.channel);
            if (removed != null) {
                connection.onFileReceived(incomingFile.getLabel(), incomingFile.length(), nextFile.channel);
                log.info("FileReceiver",
                        "saveFileData: FILE "+incomingFile.getName()+" COMPLETE ... "
                                + incomingFile.formatStats()+" saved to "+incomingFile.getAbsolutePath());
                // This is the deferred stop: the last pending file has just finished and nothing
                // is queued, so clearing running ends run() at its next check.
                if (dataQueue.isEmpty() && incomingFiles.isEmpty() && stopRequested.get()) {
                    log.error("FileReceiver", "saveFileData: data queue is empty? " + dataQueue.isEmpty());
                    log.error("FileReceiver", "saveFileData: incoming file queue is empty? " + incomingFiles.isEmpty());
                    log.error("FileReceiver", "saveFileData: should stop? " + stopRequested.get());
                    running.set(false);
                }
            } else {
                log.error("FileReceiver", "saveFileData: FILE "+incomingFile.getName()+" ALREADY COMPLETED");
            }
        }
    }

    private boolean isValidData(OutgoingMessage data) {
        return data.channel != null && data.data != null;
    }

    /**
     * flag that we are about to receive a file of this size
     *
     * @param channel      - remote socket channel that will be sending data
     * @param fileName     - file name for incoming file data
     * @param downloadPath - path to download file storage folder
     * @param fileLength   - total length of file
     */
    public synchronized void addFile(SocketChannel channel, String fileName, String downloadPath, long fileLength) {
        log.debug("FileReceiver", "addFile: expecting file " + fileName + " on " + channel
                + ", downloadFilePath " + downloadPath + ", expected file size " + fileLength);
        fileCount++;
        // A file already registered for this channel is replaced, and its partly written state is
        // no longer tracked.
        incomingFiles.put(channel, new TransferFile(fileName, downloadPath, fileLength));
    }

    @Override
    public void run() {
        log.debug("FileReceiver", "run:");
        while (running.get()) {
            // Checked under the lock so a file being added or saved at the same moment can't be
            // missed; for example, with stopRequested set, an empty queue and one pending file,
            // the loop keeps running.
            synchronized (this) {
                if (stopRequested.get() && dataQueue.isEmpty() && incomingFiles.isEmpty()) {
                    running.set(false);
                    break;
                }
            }
            OutgoingMessage nextFile = pollNext();
            // The poll can wait up to a second, so running is checked again after it and a stop
            // ends the loop without handling the message just taken.
            if (!running.get()) {
                log.error("FileReceiver", "run: stopped running");
                break;
            }
            if (nextFile == null) continue;
            if (!isValidData(nextFile)) {
                log.error("FileReceiver", "run: not valid data");
                continue;
            }
            // Messages whose direction was 2 are forwarded to the connection. All other messages
            // are written to the pending file for their channel.
            if (nextFile.direction == 2) {
                // not file data - pass it on to the connection
                forwardData(nextFile);
            } else {
                saveFileData(nextFile);
            }
        }
        running.getAndSet(false);
        log.debug("FileReceiver", "run: stopped");
    }

    @Override
    public void start() {
        log.error("FileReceiver", "start:");
        // Clears a deferred stop left from before, so a restart doesn't end as soon as the queue
        // drains.
        stopRequested.set(false);
        // getAndSet makes sure only one caller submits run() to the executor while the receiver is
        // already running.
        boolean wasStarted = running.getAndSet(true);
        log.error("FileReceiver", "start: was started? " + wasStarted);
        if (!wasStarted) {
            executor.execute(this);
        }
        log.error("FileReceiver", "start: done");
    }

    @Override
    public void stop() {
        log.error("FileReceiver", "stop:");
        // Stops at once only when nothing is queued or expected. Otherwise run() or saveFileData()
        // clears the flag once the queue is empty and no file is pending.
        if (dataQueue.isEmpty() && incomingFiles.isEmpty()) {
            boolean wasStarted = running.getAndSet(false);
            log.error("FileReceiver", "stop: wasStarted? " + wasStarted);
        } else {
            stopRequested.set(true);
        }
        log.error("FileReceiver", "stop: done .. " + stopRequested.get());
    }

    @Override
    public void processData(SocketChannel channel, byte[] data, long startByte, int direction, ChannelCiphers ciphers) {
        if (!running.get()) {
            // not ready to process data
            log.error("FileReceiver", "processData: data ignored .. queues not running");
            return;
        }
        // Only direction 2 gets type 2. Everything else is tagged 3, so run() saves it as file
        // data.
        int dataType = direction == 2 ? MessagePart.MESSAGE_TYPE_MESSAGE_ENCODED : MessagePart.MESSAGE_TYPE_BINARY;
        try {
            long blocked = 0;
            // The time is taken only when the queue is already full; for example, with 10 messages
            // waiting, put blocks until run() takes one and the wait in nanoseconds is then
            // logged.
            if (dataQueue.remainingCapacity() == 0) blocked = System.nanoTime();
            dataQueue.put(new OutgoingMessage(channel, data, startByte,
                    dataType, direction, ciphers));
            if (blocked > 0) {
                log.error("FileReceiver", "processData: data queue blocked for "
                        + (System.nanoTime() - blocked) + " nanoSec");
            }
        } catch (InterruptedException e) {
            log.error("FileReceiver", "processData: " + e.toString());
        }
    }

    private OutgoingMessage pollNext() {
        try {
            // A one-second timeout lets run() come back regularly to check the stop conditions
            // even when no data arrives.
            return dataQueue.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("FileReceiver", "getNext: interrupted waiting for data");
        }
        return null;
    }

    /**
     * Send failures are only printed, so a message that can't be forwarded is lost and the loop
     * carries on.
     */
    private void forwardData(OutgoingMessage outgoingMessage) {
        try {
            connection.sendQueuedMessage(outgoingMessage);
        } catch (MessageException | IOException e) {
            e.printStackTrace();
        }
    }
}
