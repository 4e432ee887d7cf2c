/*
 * Hands each piece of channel data from processData to one background loop through a
 * SynchronousQueue, so a caller blocks until run() takes the message or the exchanger stops. start
 * submits run() to the executor at most once per running period. stop only clears the flag, which
 * run() sees within one one-second poll. An incoming message (direction 1) goes through readMarker
 * and is answered once, after which the exchanger stops. Any other direction is passed on through
 * the controller and also ends the loop.
 */
package com.zenlerio.jio.wifi.transfer;

import com.zenlerio.jio.wifi.FileLogger;
import com.zenlerio.jio.wifi.NioChannelController;
import com.zenlerio.jio.wifi.transport.ChannelCiphers;
import com.zenlerio.jio.wifi.transport.MessageException;
import com.zenlerio.jio.wifi.transport.MessagePart;
import com.zenlerio.jio.wifi.transport.OutgoingMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

// KeyExchanger is a ChannelProcessor that receives a marker from a peer,
// decodes it with the ciphers that came with the data, records the channel
// as the active channel for the peer named by the marker and sends the
// encoded marker back to the peer, after which it stops.
public class KeyExchanger implements ChannelProcessor, Runnable {
    private static final FileLogger log = FileLogger.getInstance();
    /**
     * Has no capacity: an offer succeeds only while run() is waiting in poll, which is why
     * processData retries with a timeout.
     */
    private final BlockingQueue<OutgoingMessage> queue = new SynchronousQueue<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final NioChannelController manager;
    private final String name;
    private final ThreadPoolExecutor executor;

    public KeyExchanger(NioChannelController manager, String name, ThreadPoolExecutor executor) {
        this.manager = manager;
        this.name = name;
        this.executor = executor;
    }


    private OutgoingMessage pollNext() {
        try {
            // The one-second timeout lets run() recheck running regularly; an interrupt is logged
            // and then treated like a timeout.
            return queue.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("KeyExchanger", "getNext: interrupted waiting for data");
        }
        return null;
    }

    private boolean isValid(OutgoingMessage message) {
        // Both must be set; a message that fails this check ends run().
        return message.channel != null && message.data != null;
    }

    public String getName() { return name; }

    @Override
    public void run() {
        while (running.get()) {
            OutgoingMessage outgoingMsg = pollNext();
            // Rechecked after the wait, so a stop during the poll ends the loop without handling a
            // message taken just then.
            if (!running.get()) { break;}
            if (outgoingMsg != null) {
                if (isValid(outgoingMsg)) {
                    if (outgoingMsg.direction == 1) {
                        byte[] markerBytes = readMarker(outgoingMsg);
                        if (markerBytes != null && running.get()) {
                            // The reply reuses the incoming channel and ciphers, starts at byte 0
                            // and is marked direction 2.
                            OutgoingMessage reply = new OutgoingMessage(outgoingMsg.channel, markerBytes, 0, MessagePart.MESSAGE_TYPE_MESSAGE, 2, outgoingMsg.ciphers);
                            sendMessage(reply);
                        } else {
                            log.error("KeyExchanger", "no marker received from peer - can't go any further");
                            // With no decoded marker no peer can be recorded, so the controller is
                            // asked to disconnect.
                            closeManager();
                        }
                        // Reached on both paths, so at most one incoming marker is handled per
                        // start.
                        stop();
                    } else {
                        sendMessage(outgoingMsg);
                        break;
                    }
                } else {
                    break;
                }
            } else {
                log.debug("KeyExchanger", "run: loop");
            }
        }
        // Also clears the flag when the loop ends by break, so a later start() can submit the loop
        // again.
        running.getAndSet(false);
        log.info("KeyExchanger", "run: stopped");
    }

    @Override
    public void start() {
        synchronized (running) {
            // Only the call that flips the flag from false to true submits this, so repeated
            // starts don't run two loops.
            if (!running.getAndSet(true)) executor.execute(this);
        }
    }

    @Override
    public void stop() {
        log.error("KeyExchanger", "stop:");
        // Does not interrupt run(); the loop exits after its current poll, up to one second later.
        boolean wasStarted = running.getAndSet(false);
        log.error("KeyExchanger", "stop: done .. wasStarted? " + wasStarted);
    }

    private void closeManager() {
        manager.signalDisconnect();
    }

    @Override
    public void processData(SocketChannel channel, byte[] data, long startByte, int direction, ChannelCiphers ciphers) {
        // Data arriving before start() or after stop() is dropped, not queued.
        if (!running.get()) {
            log.error("KeyExchanger", "processData: data ignored .. queue not running");
            return;
        }
        try {
            OutgoingMessage message = new OutgoingMessage(
                    channel, data, startByte, MessagePart.MESSAGE_TYPE_MESSAGE, direction, ciphers
            );
            // Blocks the caller in one-second slices until run() takes the message; if the
            // exchanger stops meanwhile, the message is dropped.
            while (running.get() && !queue.offer(message, 1000, TimeUnit.MILLISECONDS)) {
                // wait for run() to take it, or give up once stopped
            }
        } catch (InterruptedException e) {
            // On interrupt the message is dropped after logging.
            log.error("KeyExchanger", "processData: " + e.toString());
        }
    }

    private void sendMessage(OutgoingMessage message) {
        try {
            manager.sendQueuedMessage(message);
        } catch (MessageException | IOException e) {
            log.error("KeyExchanger", "sendMessage: " + e.toString());
            e.printStackTrace();
        }
    }

    /** readMarker decodes the marker carried in the passed in OutgoingMessage with its ciphers and
     *  records the message's channel as the active channel for the peer named by the marker.
     *
     *  @param outgoingMessage containing marker, ciphers and channel to the peer
     *  @return byte[] containing the marker encoded with the ciphers for the reply, or null
     */
    private byte[] readMarker(OutgoingMessage outgoingMessage) {
        ChannelCiphers ciphers = outgoingMessage.ciphers;
        log.error("KeyExchanger", "readMarkerFromBuffer: ciphers " + ciphers);
        byte[] marker = null;
        try {
            // Any exception from decoding leaves marker null, and readMarker then returns null.
            marker = ciphers.parseKeyExchangeMessage(ByteBuffer.wrap(outgoingMessage.data));
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (marker != null) {
            try {
                // The decoded bytes are read as UTF-8 and used as the peer name under which the
                // channel is recorded.
                String markerName = new String(marker, "UTF-8");
                log.info("KeyExchanger", "readMarkerFromBuffer: Marker received from Sender: \"" + markerName + "\"");
                // Host address of the remote end, used only for logging.
                String peerAddress = outgoingMessage.channel.socket().getInetAddress().getHostAddress();
                log.info("KeyExchanger", "readMarkerFromBuffer: peer public key " + peerAddress);
                manager.setActiveChannelForPeer(markerName, outgoingMessage.channel);
                log.info("KeyExchanger", "readMarkerFromBuffer: record " + outgoingMessage.channel + " as active channel for peer @" + markerName);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // The reply is the received marker encoded again with the same ciphers and Base64.
                // A padding or block-size failure returns null, so run() disconnects even though
                // the channel is already recorded for the peer.
                return ciphers.encryptBase64(marker);
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
