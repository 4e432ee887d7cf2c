/*
 * Turns raw bytes read from socket channels into complete message parts for the listener.
 * processData queues each read together with its channel and ciphers, and a single run loop polls
 * that queue and feeds the bytes to a per-channel IncomingMessages assembler. The assembler
 * carries a partial message over to that channel's next read, and each finished part goes to
 * listener.handOffMessage. The runner reference lets a loop started by a later start take over
 * from an older loop that has not yet noticed an earlier stop.
 */
package com.zenlerio.jio.wifi.transfer;

import com.zenlerio.jio.wifi.FileLogger;
import com.zenlerio.jio.wifi.NioChannelController;
import com.zenlerio.jio.wifi.transport.ChannelCiphers;
import com.zenlerio.jio.wifi.transport.IncomingMessages;
import com.zenlerio.jio.wifi.transport.MessageException;
import com.zenlerio.jio.wifi.transport.MessagePart;
import com.zenlerio.jio.wifi.transport.OutgoingMessage;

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
import java.util.concurrent.atomic.AtomicReference;

/**
 * Queues incoming message buffer.
 * Assembles messages and passes each message part to a registered listener.
 */
public class IncomingMessageQueue implements Runnable, ChannelProcessor {
    private static final FileLogger log = FileLogger.getInstance();

    private final NioChannelController listener;
    private final ThreadPoolExecutor executor;
    private final AtomicBoolean running;
    /**
     * The thread whose run loop currently owns the queue; an older loop exits once this no longer
     * points to it.
     */
    private final AtomicReference<Thread> runner;

    /**
     * Holds an assembler only while its channel has a partial message pending.
     */
    private final Map<SocketChannel, IncomingMessages> assemblersByChannel;
    private final BlockingQueue<OutgoingMessage> dataQueue;

    public IncomingMessageQueue(NioChannelController listener, ThreadPoolExecutor executor) {
        assemblersByChannel = new HashMap<>(5);
        // Bounded at 75 reads, so processData blocks the reading thread once the loop falls that
        // far behind.
        dataQueue = new LinkedBlockingQueue<>(75);
        this.listener = listener;
        this.executor = executor;
        this.running = new AtomicBoolean(false);
        this.runner = new AtomicReference<>();
    }

    private boolean isValid(OutgoingMessage transferData) {
        return transferData.channel != null && transferData.data != null;
    }

    /**
     * Accepts received data for reading
     *
     * @param channel the SocketChannel data came from
     * @param bytes the received data
     */
    @Override
    public void processData(SocketChannel channel, byte[] bytes, long startByte, int direction, ChannelCiphers ciphers) {
        if (!isRunning()) {
            log.error(IncomingMessageQueue.class.getSimpleName(), "processData: data ignored .. queue not running");
            return;
        }
        if (direction != 1) {
            log.error(IncomingMessageQueue.class.getSimpleName(), "ONLY READING SUPPORTED");
            return;
        }
        try {
            // Warns when fewer than 5 of the 75 slots are free; the put below still waits for
            // space.
            if (dataQueue.remainingCapacity() < 5) {
                log.error(IncomingMessageQueue.class.getSimpleName(), "processData: data queue has remaining capacity " + dataQueue.remainingCapacity());
            }
            // Message type 0 is passed here; the delivered parts take their type from the
            // assembler, not from this value.
            dataQueue.put(new OutgoingMessage(channel, bytes, startByte, 0, direction, ciphers));
        } catch (InterruptedException err) {
            log.error(IncomingMessageQueue.class.getSimpleName(), "processData: " + err.toString());
        }
    }

    /**
     * Assemble and deliver messages to listener as they become available
     */
    @Override
    public void run() {
        log.debug(IncomingMessageQueue.class.getSimpleName(), "run: start .. is running already " + isRunning());
        final Thread self = Thread.currentThread();
        // Claiming runner before looping makes any older loop fail its runner check and exit.
        runner.set(self);
        while (isRunning() && runner.get() == self) {
            OutgoingMessage transferData = pollData();
            if (!isRunning() || runner.get() != self) {
                break;
            }
            if (transferData != null) {
                if (!isValid(transferData)) {
                    log.error(IncomingMessageQueue.class.getSimpleName(), "run: not valid transferData "+transferData);
                    continue;
                }
                try {
                    assembleAndDeliver(transferData);
                } catch (MessageException err) {
                    log.error(IncomingMessageQueue.class.getSimpleName(), "run: PROBLEM " + err.toString());
                }
            }
        }
        // Short-circuit: only a loop that still owns runner clears running, so an old loop exiting
        // after a restart leaves the new loop running.
        boolean wasRunning = runner.compareAndSet(self, null) && setRunning(false);
        log.info("IncomingMessageQueue", "run: stopped .. was running? " + wasRunning);
    }

    @Override
    public void start() {
        log.error(IncomingMessageQueue.class.getSimpleName(), "start:");
        boolean wasRunning = setRunning(true);
        log.error(IncomingMessageQueue.class.getSimpleName(), "start: was started already? " + wasRunning);
        if (!wasRunning) {
            executor.execute(this);
        }
        log.error(IncomingMessageQueue.class.getSimpleName(), "start: done");
    }

    @Override
    public void stop() {
        log.error(IncomingMessageQueue.class.getSimpleName(), "stop:");
        boolean wasRunning = setRunning(false);
        log.error(IncomingMessageQueue.class.getSimpleName(), "stop: was started? " + wasRunning);
        if (wasRunning) {
            // Cleared only on a real stop, which discards partial messages and pending reads.
            assemblersByChannel.clear();
            dataQueue.clear();
        }
        log.error(IncomingMessageQueue.class.getSimpleName(), "stop: done");
    }

    private OutgoingMessage pollData() {
        OutgoingMessage transferData = null;
        try {
            transferData = dataQueue.poll(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException err) {
            log.error(IncomingMessageQueue.class.getSimpleName(),"run: interrupted waiting for data");
        }
        return transferData;
    }

    private void assembleAndDeliver(OutgoingMessage transferData) throws MessageException {
        // The assembler is removed first and put back only when a partial message remains. A
        // channel whose data ended on a message boundary therefore gets a new assembler, built
        // with that read's ciphers, the next time.
        IncomingMessages assembler = assemblersByChannel.remove(transferData.channel);
        if (assembler == null) {
            assembler = new IncomingMessages(transferData.ciphers);
        }
        assembler.appendBuffer(ByteBuffer.wrap(transferData.data));
        if (assembler.hasPartialMessage()) {
            assemblersByChannel.put(transferData.channel, assembler);
        }
        // Every complete part from this read is delivered in order. An IOException from one
        // delivery is logged and the remaining parts are still delivered.
        for (MessagePart message : assembler.messages) {
            try {
                if (message.getData() != null) {
                    listener.handOffMessage(message.getType(), message.getData(), transferData.channel);
                } else {
                    log.error(IncomingMessageQueue.class.getSimpleName(), "readMessage: got NULL bytes in message part");
                }
            } catch (IOException err) {
                log.error(IncomingMessageQueue.class.getSimpleName(), "readMessage: " + err.toString());
                err.printStackTrace();
            }
        }
        // Cleared so that a retained assembler does not deliver the same parts again with the
        // channel's next read.
        assembler.messages.clear();
    }

    /**
     * Returns the previous value, which start and stop use to act only on a real change.
     */
    private boolean setRunning(boolean shouldRun) {
        return running.getAndSet(shouldRun);
    }

    public boolean isRunning() {
        return running.get();
    }
}
