/*
 * Streams a file over a socket channel in three concurrent stages: a reader loads the file in 256
 * KiB buffers, an encrypter turns each buffer into an encrypted Packet, and a sender writes the
 * packets to the channel and reports progress. Requests arrive through processData, which hands an
 * OutgoingMessage straight to the control loop in run; each message carries the file path as UTF-8
 * bytes and a starting byte offset. The stages pass data through two small bounded queues. They
 * coordinate completion through a per-path status that moves from STARTED to READ, ENCRYPTED and
 * SENT, or to STOPPED. start must be called to launch the control loop, and stop clears the shared
 * running flag that each loop checks.
 */
package com.zenlerio.jio.wifi.transfer;

import com.zenlerio.jio.wifi.FileLogger;
import com.zenlerio.jio.wifi.NioChannelController;
import com.zenlerio.jio.wifi.WifiUtils;
import com.zenlerio.jio.wifi.transport.ChannelCiphers;
import com.zenlerio.jio.wifi.transport.MessageException;
import com.zenlerio.jio.wifi.transport.MessagePart;
import com.zenlerio.jio.wifi.transport.OutgoingMessage;
import com.zenlerio.jio.wifi.transport.Packet;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class FileSender implements Runnable, ChannelProcessor {
    private static final FileLogger log = FileLogger.getInstance();

    /**
     * Receives the file start and progress callbacks and performs the actual packet writes to the
     * socket channel.
     */
    private final NioChannelController listener;
    /**
     * Runs the control loop and the three per-transfer stage tasks, so it needs enough threads for
     * all four at once.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Shared stop signal for the control loop and every stage; once it is false, each loop exits
     * at its next check.
     */
    private final AtomicBoolean running;

    /**
     * A SynchronousQueue has no capacity, so each put in processData blocks until the control loop
     * polls the message.
     */
    private final BlockingQueue<OutgoingMessage> dataQueue;
    /**
     * Reader-to-encrypter queue; a capacity of 2 keeps at most two 256 KiB plaintext buffers
     * waiting.
     */
    private LinkedBlockingQueue<ByteBuffer> readQueue;
    /**
     * Encrypter-to-sender queue with room for five packets, so encryption can run a little ahead
     * of the network.
     */
    private LinkedBlockingQueue<Packet> encryptedQueue;
    /**
     * Keyed by file path and guarded by synchronizing on the map itself; stages read each other's
     * progress from it.
     */
    private final Map<String, String> statusByPath;

    /**
     * fileLength is set by the reader for the current file; transferOffset counts plaintext bytes
     * sent, starting from startByte.
     */
    private long fileLength, transferOffset;
    private int transferNumber;

    public FileSender(NioChannelController listener, ThreadPoolExecutor executor) {
        this.dataQueue = new SynchronousQueue<>();
        this.readQueue = new LinkedBlockingQueue<>(2);
        this.encryptedQueue = new LinkedBlockingQueue<>(2 + 3);
        this.statusByPath = new HashMap<>();
        this.listener = listener;
        this.executor = executor;
        this.running = new AtomicBoolean(false);
    }

    /**
     * Main control loop
     */
    @Override
    public void run() {
        boolean runState = running.get();
        log.info(FileSender.class.getSimpleName(), "run: running? " + runState);
        transferNumber = 0;
        // A null result only means the one-second poll timed out, so the loop retries; an invalid
        // message ends the control loop entirely.
        while (running.get()) {
            OutgoingMessage transferData = takeNextData();
            if (!running.get()) {
                break;
            }
            if (transferData == null) {
                continue;
            }
            if (!isValid(transferData)) {
                break;
            }
            // transferFile returns once the stages are launched, so the loop may take the next
            // request while the previous file is still streaming.
            transferFile(transferData.channel, transferData.data, transferData.startByte, transferData.ciphers);
        }
        boolean wasRunning = running.getAndSet(false);
        log.info(FileSender.class.getSimpleName(), "run: stopped, was running? "
                + wasRunning);
    }

    @Override
    public void start() {
        log.error(FileSender.class.getSimpleName(), "start:");
        // getAndSet makes start idempotent: only the call that flips false to true submits the
        // control loop, so at most one loop runs.
        boolean wasRunning = running.getAndSet(true);
        log.error(FileSender.class.getSimpleName(), "start: wasStarted? "
                + wasRunning);
        if (!wasRunning) {
            executor.execute(this);
        }
        log.error(FileSender.class.getSimpleName(), "start: done");
    }

    @Override
    public void stop() {
        log.error(FileSender.class.getSimpleName(), "stop:");
        boolean wasRunning = running.getAndSet(false);
        log.error(FileSender.class.getSimpleName(), "stop: done wasStarted? "
                + wasRunning);
    }

    private OutgoingMessage takeNextData() {
        OutgoingMessage transferData = null;
        try {
            // The one-second timeout lets the loop re-check running even when no request arrives.
            transferData = dataQueue.poll(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException err) {
            log.error(FileSender.class.getSimpleName(),"getNext: interrupted waiting for data");
        }
        return transferData;
    }

    @Override
    public void processData(SocketChannel channel, byte[] bytes, long startByte, int direction, ChannelCiphers ciphers) {
        try {
            // Every request is tagged as a binary message; the caller blocks here until the
            // control loop takes it.
            dataQueue.put(new OutgoingMessage(channel, bytes, startByte,MessagePart.MESSAGE_TYPE_BINARY, direction, ciphers));
        } catch (InterruptedException err) {
            log.error(FileSender.class.getSimpleName(), "processData: " + err.toString());
        }
    }

    private boolean isValid(OutgoingMessage transferData) {
        return transferData.channel != null && transferData.data != null;
    }

    private void transferFile(SocketChannel channel, byte[] data, long startByte, ChannelCiphers ciphers) {
        // The data bytes are the file path; a null decode aborts this request without touching the
        // queues.
        String filepath = WifiUtils.toUtf8String(data);
        if (filepath == null) {
            log.error(FileSender.class.getSimpleName(), "transferFile: not a valid filepath");
            return;
        }
        long startTime = System.currentTimeMillis();
        // Progress for this transfer counts from startByte, so a resumed transfer reports absolute
        // file offsets.
        transferOffset = startByte;
        transferNumber++;
        log.info(FileSender.class.getSimpleName(), "transferFile: #" + transferNumber + " filepath " + filepath + ", startByte " + startByte);
        // Leftovers from an earlier transfer are dropped before fresh queues are created.
        if (!encryptedQueue.isEmpty()) {
            log.error(FileSender.class.getSimpleName(),"transferFile: #" + transferNumber + " THERE ARE " + encryptedQueue.size() + " PARTS LEFT IN ENCRYPTED PART QUEUE");
            encryptedQueue.clear();
        }
        if (!readQueue.isEmpty()) {
            log.error(FileSender.class.getSimpleName(), "transferFile: #" + transferNumber + " THERE ARE " + readQueue.size() + " PARTS LEFT IN THE PART READ QUEUE");
            readQueue.clear();
        }
        // The queues must be replaced before the stage objects are built, because each stage
        // copies the current queue references in its field initializers; older stages keep their
        // own queues.
        readQueue = new LinkedBlockingQueue<>(2);
        encryptedQueue = new LinkedBlockingQueue<>(2 + 3);
        // sender takes parts from the encrypted queue
        FilePartSender partSender = new FilePartSender(channel, filepath, startTime);
        // The sender and encrypter start first and wait on empty queues; the reader is launched
        // last and feeds them.
        executor.execute(partSender);

        FilePartEncrypter encrypter = new FilePartEncrypter(filepath, startTime, ciphers);
        executor.execute(encrypter);

        // The reader reuses the encrypter's path and start time so that all three stages share one
        // status key and one timing base.
        FilePartReader reader = new FilePartReader(encrypter.filePath, encrypter.startTime, startByte);
        executor.execute(reader);
    }

    private void setStatus(String filepath, String status) {
        synchronized (statusByPath) {
            statusByPath.put(filepath, status);
        }
    }

    private String getStatus(String filepath) {
        synchronized (statusByPath) {
            String status = statusByPath.get(filepath);
            // A path with no recorded status reads as UNKNOWN, which matches none of the states
            // the stages wait for.
            return status == null ? "UNKNOWN": status;
        }
    }

    /**
     * Fills readingBuffer from the file at startOffset using positional reads, then flips it so
     * its limit equals the number of bytes read.
     */
    private ByteBuffer readFileBytes(File file, ByteBuffer readingBuffer, long startOffset) {
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile(file, "r");
            FileChannel channel = reader.getChannel();
            int readIndex = 0;
            // A single read may return fewer bytes than requested, so this loops until the buffer
            // is full, the file ends or the sender stops.
            while (readIndex < readingBuffer.capacity() && running.get()) {
                // The position advances by what has already been read, e.g. with startOffset
                // 524288 and 100000 bytes read, the next read begins at 624288.
                int readCount = channel.read(readingBuffer, readIndex + startOffset);
                if (readCount == -1) {
                    break;
                }
                readIndex += readCount;
            }
            ((Buffer) readingBuffer).flip();
        } catch (IOException problemErr) {
            ((Buffer) readingBuffer).limit(0);
            // Setting the limit to 0 on failure leaves the buffer with nothing remaining, which
            // makes the reader stop; the error is logged only while still running.
            if (running.get()) {
                log.error(FileSender.class.getSimpleName(), "readFileBytes: PROBLEM " + file.getAbsolutePath() + " >>" + problemErr.toString());
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {}
            }
        }
        return readingBuffer;
    }

    /**
     * First stage: walks the file from startOffset in 262144-byte buffers until fileLength is
     * reached, then marks the path READ.
     */
    private class FilePartReader implements Runnable {
        private final LinkedBlockingQueue<ByteBuffer> readQueue = FileSender.this.readQueue;
        private final String filePath;
        private final long startTime;
        private final long startOffset;

        FilePartReader(String filePath, long startTime, long startOffset) {
            this.filePath = filePath;
            this.startTime = startTime;
            this.startOffset = startOffset;
        }

        /**
         * Waits for room in the read queue, giving up if the sender stops or another stage changes
         * the status away from STARTED.
         */
        private boolean queuePart(ByteBuffer part) throws InterruptedException {
            while (!readQueue.offer(part, 1000L, TimeUnit.MILLISECONDS)) {
                if (!running.get() || !getStatus(filePath).equals("STARTED")) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void run() {
            // STARTED is written before any data is queued, so the encrypter cannot see READ until
            // this reader has finished.
            setStatus(filePath, "STARTED");
            File file = new File(filePath);
            // fileLength is read once at the start; a file that grows or shrinks afterwards is
            // still sent against this length.
            fileLength = file.length();
            listener.onFileStart(filePath, startOffset, fileLength);
            try {
                long readCount = startOffset;       // offset into file
                // For a 600000-byte file from offset 0, reads cover 262144, 262144 and 75712
                // bytes, after which readCount equals 600000 and the loop ends.
                while (readCount < fileLength && running.get()) {
                    ByteBuffer readingBuffer = ByteBuffer.allocate(262144);
                    readFileBytes(file, readingBuffer, readCount);
                    if (!running.get()) {
                        break;
                    }
                    // An empty buffer means end of file or a read error, and either one ends the
                    // read.
                    if (readingBuffer.hasRemaining()) {
                        if (!queuePart(readingBuffer)) {
                            break;
                        }
                        // Advancing by the limit (bytes actually read) keeps the offset correct
                        // when a buffer comes back partly filled.
                        readCount += readingBuffer.limit();
                    } else {
                        break;
                    }
                }
            } catch (Exception err) {
                if (running.get()) {
                    log.error(FileSender.class.getSimpleName(), "FilePartReader: #" + transferNumber + " PROBLEM " + err.toString());
                    err.printStackTrace();
                }
            }
            // READ tells the encrypter that no more buffers will arrive; STOPPED is used when the
            // flag was cleared.
            setStatus(filePath, running.get() ? "READ": "STOPPED");
            log.debug(FileSender.class.getSimpleName(), "FilePartReader: #" + transferNumber
                    + " " + (running.get() ? "completed": "stopped") + " file ("+fileLength+" bytes) reading after "
                    + (System.currentTimeMillis() - startTime) + " mS .. status " + getStatus(filePath));
        }
    }

    /**
     * Second stage: drains plaintext buffers, encrypts them into Packets and marks the path
     * ENCRYPTED once the reader is done and its queue is empty.
     */
    private class FilePartEncrypter implements Runnable {
        private final LinkedBlockingQueue<ByteBuffer> readQueue = FileSender.this.readQueue;
        private final LinkedBlockingQueue<Packet> encryptedQueue = FileSender.this.encryptedQueue;
        private final String filePath;
        private final long startTime;
        private final ChannelCiphers cipherConfig;

        FilePartEncrypter(String filePath, long startTime, ChannelCiphers cipherConfig) {
            this.filePath = filePath;
            this.startTime = startTime;
            this.cipherConfig = cipherConfig;
            log.error(FileSender.class.getSimpleName(), "FilePartEncrypter using " + cipherConfig);
        }

        private void encryptBuffer(ByteBuffer pendingCipherParts) throws BadPaddingException, IllegalBlockSizeException {
            // Since reader buffers are 262144 bytes and chunks are capped at the same size, each
            // buffer normally becomes exactly one packet.
            while (pendingCipherParts.hasRemaining() && running.get()) {
                Packet encPart = encryptChunk(pendingCipherParts);
                if (!running.get()) {
                    break;
                }
                queueEncryptedPart(encPart);
            }
            ((Buffer) pendingCipherParts).clear();
        }

        /**
         * Returns null on timeout or interrupt; the run loop treats null as nothing to encrypt
         * yet.
         */
        private ByteBuffer pollPart() {
            ByteBuffer part = null;
            try {
                part = readQueue.poll(1000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException err) {
                log.error(FileSender.class.getSimpleName(), "FilePartEncrypter.getNextPart: interrupted");
            }
            return part;
        }

        @Override
        public void run() {
            String action = "STOPPED";
            while(running.get()) {
                ByteBuffer part = pollPart();
                if (!running.get()) {
                    break;
                }
                if (part != null) {
                    try {
                        encryptBuffer(part);
                    } catch (Exception err) {
                        log.error(FileSender.class.getSimpleName(), "encryptPart PROBLEM " + err.toString());
                        err.printStackTrace();
                        // Any encryption failure ends this stage with status STOPPED, so the
                        // sender never sees ENCRYPTED and runs until the flag is cleared.
                        break;
                    }
                }
                // Checked even after an empty poll, so a file that ends exactly on a buffer
                // boundary still finishes once the queue drains.
                if (isReadFinished()) {
                    action = "ENCRYPTED";
                    break;
                }
            }
            // ENCRYPTED is what the sender waits for; it is written only after the last packet is
            // queued.
            setStatus(filePath, action);
            log.info(FileSender.class.getSimpleName(), "FilePartEncrypter: #" + transferNumber + ", " + (running.get() ? "completed": "stopped")
                    + " file encryption after " + (System.currentTimeMillis() - startTime)
                    + " mS .. status " + getStatus(filePath));
        }

        private boolean isReadFinished() {
            return getStatus(filePath).equals("READ") && readQueue.isEmpty();
        }


        /**
         * Extract the next chunk and encrypt it.
         */
        private Packet encryptChunk(ByteBuffer inputBuffer) throws BadPaddingException, IllegalBlockSizeException {
            // Takes up to 262144 bytes from the buffer's current position, advancing it so the
            // next call continues from there.
            int dataLen = Math.min(inputBuffer.remaining(), 262144);
            byte[] chunk = new byte[dataLen];
            inputBuffer.get(chunk);
            return encrypt(chunk);
        }

        private void queueEncryptedPart(Packet cipherPart) {
            if (cipherPart == null) {
                return;
            }
            try {
                // put blocks while the five-slot queue is full, which throttles encryption to the
                // sender's pace.
                encryptedQueue.put(cipherPart);
            } catch (Exception err) {
                if (running.get()) {    // if running false probably just stopped
                    log.error(FileSender.class.getSimpleName(), "FilePartEncrypter.queueSubPartForSending encryptPart FAILED " + err.toString());
                    err.printStackTrace();
                }
            }
        }

        private Packet encrypt(byte[] chunk) throws BadPaddingException, IllegalBlockSizeException {
            byte[] encrypted = cipherConfig.encrypt(chunk);
            // The packet keeps the plaintext length alongside the ciphertext so progress can be
            // reported in file bytes rather than encrypted bytes.
            return new Packet(chunk.length, encrypted);
        }
    }

    /**
     * Third stage: writes encrypted packets to the channel in order and finishes once encryption
     * is complete and its queue is empty.
     */
    private class FilePartSender implements Runnable {
        private final LinkedBlockingQueue<Packet> encryptedQueue = FileSender.this.encryptedQueue;
        private final SocketChannel channel;
        private final String filePath;
        private final long startTime;

        FilePartSender(SocketChannel channel, String filePath, long startTime) {
            this.channel = channel;
            this.filePath = filePath;
            this.startTime = startTime;
        }

        private boolean isEncryptionFinished() {
            return getStatus(filePath).equals("ENCRYPTED")
                    && encryptedQueue.isEmpty();
        }

        private Packet pollEncryptedPart() {
            Packet part = null;
            try {
                part = encryptedQueue.poll(1000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException err) {
                log.error(FileSender.class.getSimpleName(),"FilePartSender.getNextEncPart: mEncPartQueue interrupted");
            }
            return part;
        }

        @Override
        public void run() {
            String action = "STOPPED";
            int partCount = 0;
            // Kept across loop passes so that a packet whose send threw an IOException is retried
            // instead of being dropped.
            Packet encryptedPart = null;
            while (running.get()) {
                if (encryptedPart == null) {
                    encryptedPart = pollEncryptedPart();
                }
                if (!running.get()) {
                    break;
                }
                try {
                    if (encryptedPart != null) {
                        partCount++;
                        if (partCount == 1) {
                            log.debug(FileSender.class.getSimpleName(), "FilePartSender.run: #" + transferNumber + " start sending " + filePath);
                        }
                        sendPart(encryptedPart);
                        // Cleared only after a successful send; if sendPart throws, the same
                        // packet is sent again on the next pass.
                        encryptedPart = null;
                    }
                    // SENT is reached only after the encrypter has reported ENCRYPTED and every
                    // queued packet has been sent.
                    if (isEncryptionFinished()) {
                        action = "SENT";
                        break;
                    }
                } catch (IOException err) {
                    log.error(FileSender.class.getSimpleName(), "FAILED TO SEND PART .. WILL RETRY .. " + err.toString());
                    err.printStackTrace();
                } catch (MessageException err) {
                    log.error(FileSender.class.getSimpleName(),"FAILED TO SEND PART .. WILL NOT RETRY .. " + err.toString());
                    err.printStackTrace();
                    // A MessageException ends the transfer with status STOPPED, whereas an
                    // IOException falls through and retries.
                    break;
                }

            }
            // SENT, or STOPPED after a stop or a failed message, is the last status this transfer
            // records.
            setStatus(filePath, action);
            log.info(FileSender.class.getSimpleName(), "FilePartSender: #" + transferNumber + ", " + filePath + " " + (running.get() ? "sent in": "stopped after")
                    + " " + partCount + " parts after " + (System.currentTimeMillis() - startTime)
                    + " mS .. status " + getStatus(filePath));
        }

        private void sendPart(Packet cipherPart) throws IOException, MessageException {
            // Terminator packets are skipped without moving the offset, although the run loop
            // still counts them in partCount.
            if (cipherPart.isTerminator()) {
                log.error(FileSender.class.getSimpleName(), "sendPart: got empty part will not send");
                return;
            }
            listener.sendPacket(channel, cipherPart);
            // Advances by plaintext length, e.g. resuming at 262144 and sending one 262144-byte
            // chunk reports 524288 of fileLength.
            transferOffset += cipherPart.getPlainLength();
            listener.onFileUpdate(filePath, transferOffset, fileLength);
        }
    }
}
