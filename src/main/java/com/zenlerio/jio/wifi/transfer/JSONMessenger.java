/*
 * Moves JSON messages in both directions through a pair of bounded queues, each served by its own
 * worker. processData routes direction 1 to readQueue, where JSONReader parses the bytes and
 * passes the JSONObject to listener.onJsonMessageReceived. Every other direction goes to
 * writeQueue, where JSONWriter hands the message to listener.sendQueuedMessage. Both workers share
 * the running flag, so stop, or either worker ending, stops both within about one poll timeout.
 */
package com.zenlerio.jio.wifi.transfer;

import com.zenlerio.jio.wifi.FileLogger;
import com.zenlerio.jio.wifi.NioChannelController;
import com.zenlerio.jio.wifi.transport.ChannelCiphers;
import com.zenlerio.jio.wifi.transport.JsonParser;
import com.zenlerio.jio.wifi.transport.MessageException;
import com.zenlerio.jio.wifi.transport.MessagePart;
import com.zenlerio.jio.wifi.transport.OutgoingMessage;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JSONMessenger implements ChannelProcessor {
    private static final FileLogger log = FileLogger.getInstance();

    private final NioChannelController listener;
    private final ThreadPoolExecutor executor;
    private final AtomicBoolean running;

    /**
     * Each queue holds up to 20 messages; processData blocks while the target queue is full.
     */
    private final BlockingQueue<OutgoingMessage> readQueue;
    private final BlockingQueue<OutgoingMessage> writeQueue;

    public JSONMessenger(NioChannelController listener, ThreadPoolExecutor executor) {
        this.listener = listener;
        this.executor = executor;
        this.running = new AtomicBoolean(false);
        this.readQueue = new LinkedBlockingQueue<>(20);
        this.writeQueue = new LinkedBlockingQueue<>(20);
    }

    @Override
    public void start() {
        // Only the call that flips running to true starts the two workers, so repeated starts add
        // no workers.
        boolean alreadyStarted = running.getAndSet(true);
        if (!alreadyStarted) {
            executor.execute(new JSONReader());
            executor.execute(new JSONWriter());
        }
    }

    @Override
    public void stop() {
        log.error(JSONMessenger.class.getSimpleName(), "stop:");
        boolean wasRunning = running.getAndSet(false);
        log.error(JSONMessenger.class.getSimpleName(), "stop: wasStarted? "
                + wasRunning);
        // Pending messages in both queues are discarded rather than processed.
        if (wasRunning) {
            readQueue.clear();
            writeQueue.clear();
        }
        log.error(JSONMessenger.class.getSimpleName(), "stop: done");
    }

    @Override
    public void processData(SocketChannel channel, byte[] bytes, long startByte, int direction, ChannelCiphers ciphers) {
        if (!running.get()) {
            log.error(JSONMessenger.class.getSimpleName(), "processData: data ignored .. queues not running");
            return;
        }
        // Both directions are wrapped with the encoded-message type before routing.
        OutgoingMessage data = new OutgoingMessage(channel, bytes, startByte,MessagePart.MESSAGE_TYPE_MESSAGE_ENCODED, direction, ciphers);
        if (direction == 1) {
            try {
                // Warning only; put still waits for space.
                if (readQueue.remainingCapacity() < 2) {
                    log.error(JSONMessenger.class.getSimpleName(), "processData: reading queue has remaining capacity of "
                            + readQueue.remainingCapacity());
                }
                readQueue.put(data);
            } catch (InterruptedException err) {
                log.error(JSONMessenger.class.getSimpleName(), "processData: " + err.toString());
            }
        } else {
            try {
                if (writeQueue.remainingCapacity() < 2) {
                    log.error(JSONMessenger.class.getSimpleName(), "processData: writing queue has remaining capacity of " + writeQueue.remainingCapacity());
                }
                writeQueue.put(data);
            } catch (InterruptedException err) {
                log.error(JSONMessenger.class.getSimpleName(), "processData: " + err.toString());
            }
        }
    }

    private boolean isValid(OutgoingMessage transferData) {
        return transferData.channel != null && transferData.data != null;
    }

    public boolean isRunning() {
        return running.get();
    }

    private class JSONWriter implements Runnable {
        private OutgoingMessage pollWriteData() {
            OutgoingMessage transferData = null;
            try {
                // Returns null after one second with nothing queued, or on interrupt, and the loop
                // treats that as waiting again.
                transferData = writeQueue.poll(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException err) {
                log.error(JSONMessenger.class.getSimpleName(), "JSONWriter.run: interrupted waiting for data");
            }
            return transferData;
        }

        public void run() {
            while (running.get()) {
                OutgoingMessage transferData = pollWriteData();
                if (!running.get()) {
                    break;
                } else if (transferData == null) {
                    continue;
                }
                // A message with no channel or no data ends the writer, and clearing running below
                // stops the reader too.
                if (!isValid(transferData)) {
                    log.error(JSONMessenger.class.getSimpleName(), "JSONWriter: transfer data " + transferData);
                    break;
                }
                writeData(transferData);
            }
            // Clears running whatever the reason for leaving the loop.
            running.getAndSet(false);
            log.info(JSONMessenger.class.getSimpleName(), "JSONWriter: stopped");
        }

        private void writeData(OutgoingMessage outgoingMessage) {
            try {
                // Send failures are printed and the message is dropped; the writer carries on with
                // the next one.
                listener.sendQueuedMessage(outgoingMessage);
            } catch (MessageException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class JSONReader implements Runnable {
        private OutgoingMessage pollReadData() {
            OutgoingMessage transferData = null;
            try {
                transferData = readQueue.poll(1000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException err) {
                log.error(JSONMessenger.class.getSimpleName(),"JSONReader.run: interrupted waiting for data");
            }
            return transferData;
        }

        public void run() {
            while (running.get()) {
                OutgoingMessage transferData = pollReadData();
                if (!running.get()) {
                    break;
                } else if (transferData == null) {
                    continue;
                }
                // An invalid message ends the reader, and the compareAndSet below then clears
                // running, which stops the writer too.
                if (!isValid(transferData)) {
                    break;
                }
                readData(transferData);
            }
            running.compareAndSet(true, false);
            log.info(JSONMessenger.class.getSimpleName(), "JSONReader: stopped");
        }

        private void readData(OutgoingMessage transferData) {
            try {
                // A new parser is created for each message, so no parse state carries over between
                // messages.
                JsonParser parser = new JsonParser();
                JSONObject message = parser.parse(transferData.data);
                // A null parse result is skipped without notifying the listener.
                if (message != null) {
                    listener.onJsonMessageReceived(transferData.channel, message);
                }
            } catch (MessageException err) {
                err.printStackTrace();
                log.error(JSONMessenger.class.getSimpleName(), "readMessage: need to handle this error " + err.toString());
                // On a parse error the listener is still called for that channel, with a null
                // message.
                listener.onJsonMessageReceived(transferData.channel, null);
            }
        }
    }
}
