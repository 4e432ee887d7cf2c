package com.zenlerio.jio.wifi.transfer;

import com.zenlerio.jio.wifi.FileLogger;
import com.zenlerio.jio.wifi.NioChannelController;
import com.zenlerio.jio.wifi.transport.ChannelCiphers;
import com.zenlerio.jio.wifi.transport.MessageException;
import com.zenlerio.jio.wifi.transport.MessagePart;
import com.zenlerio.jio.wifi.transport.OutgoingMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/*
 * connection .. n. the condition existing between things that are connected
 *
 * This is a communication interface for a temporary two-way connection
 * The requester has already connected to the owner device and sent it's device id
 * The responder has accepted the connection and wrapped it in a NioChannelController
 * - a higher level message exchange interface
 *
 * basically, the remote requesting device sends of it's id
 * the responding device accepts the request and replies with it's own device id
 * the connection is set up and registered with the NioChannelController
 */
public class ConnectionRequester implements ChannelProcessor, Runnable {
    private static final FileLogger log = FileLogger.getInstance();
    /**
     * Matches a request line anywhere in the text, e.g. "GET /id HTTP/1.1"; the reluctant ".*?"
     * stops at the first " HTTP/" that follows.
     */
    private final Pattern httpGetPattern = Pattern.compile("GET\\s.*?\\sHTTP/");
    /**
     * A hand-off queue with no buffering: processData() blocks its caller until run() takes the
     * message or the requester stops.
     */
    private final BlockingQueue<OutgoingMessage> requestQueue = new SynchronousQueue<OutgoingMessage>();
    private final NioChannelController connection;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final String peerId;
    private final ThreadPoolExecutor executor;
    /**
     * The default 4 is the dataType that run() treats as a connection request; setType() changes
     * what every later message is tagged with.
     */
    private int type = MessagePart.MESSAGE_TYPE_CONNECTION_REQUEST;
    private byte[] responseBytes;

    public ConnectionRequester(NioChannelController client, String peerId, ThreadPoolExecutor executor) {
        this.connection = client;
        this.peerId = peerId;
        this.executor = executor;
    }

    /**
     * format message to standard HTTP format
     */
    private byte[] formatAsHttp(byte[] data) {
        try {
            String body = new String(data, "UTF-8");
            String response = "HTTP/1.0 200 OK" + "\r\n"
                    + "Access-Control-Allow-Origin: *" + "\r\n"
                    + "Access-Control-Allow-Methods: GET" + "\r\n"
                    + "Access-Control-Allow-Credentials: true" + "\r\n"
                    + "Content-Type: text/plain; charset=UTF-8" + "\r\n"
                    + "Content-Length: " + String.valueOf(body.length()) + "\r\n"
                    + "\r\n"
                    + body + "\r\n";
            log.debug("ConnectionRequester", "formatAsHTTP: reply with " + response);
            data = response.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // keep the unformatted bytes
        }
        return data;
    }

    private OutgoingMessage nextRequest() {
        try {
            return requestQueue.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("ConnectionRequester", "getNext: interrupted waiting for data");
        }
        return null;
    }

    /**
     * reply to the request with a local id string
     *
     * @param reply response message
     */
    public void setConnectionResponse(String reply) {
        try {
            // A null reply becomes an empty array. run() reads these bytes when a request arrives,
            // so they must be set before then.
            responseBytes = (reply == null ? new byte[0] : reply.getBytes("UTF-8"));
        } catch (Exception e) {
            log.error("ConnectionRequester", "setConnectionResponse: "+e.toString());
        }
    }

    @Override
    public void run() {
        // Handles a single request. Every path that gets past the null check ends in break or
        // stop(), so one conversation ends this worker.
        while (running.get()) {
            OutgoingMessage nextMessage = nextRequest();
            // Checked again after the poll, which can wait up to a second, so a stop() during the
            // wait ends the loop without handling the message.
            if (!running.get()) break;
            if (nextMessage == null) continue;
            if (!isValidRequest(nextMessage)) {
                break;
            }
            // Anything other than direction 1 is passed straight on unread and ends the
            // conversation.
            if (nextMessage.direction != 1) {
                sendMessage(nextMessage);
                break;
            }
            String requestMessage = getRequestString(nextMessage);
            log.debug("ConnectionRequester", "run: request " + requestMessage);
            if (requestMessage == null || !running.get()) {
                // make sure we stop immediately
                log.error("ConnectionRequester", "run: no id received from peer - can't go any further");
                stop();
                break;
            }
            // validate that this is a conversation we can deal with
            if (nextMessage.dataType == MessagePart.MESSAGE_TYPE_CONNECTION_REQUEST) {
                log.debug("ConnectionRequester", "run: got CONNECTION_REQUEST");
                // give this channel a register
                connection.setActiveChannelForPeer(requestMessage, nextMessage.channel);
                // send my info
                sendMessage(new OutgoingMessage(nextMessage.channel, responseBytes, 0,
                        nextMessage.dataType, 2, nextMessage.ciphers));
            } else if (httpGetPattern.matcher(requestMessage).find()) {
                log.debug("ConnectionRequester", "run: got HTTP_GET_REQUEST");
                String fromId = extractDeviceDescription(requestMessage);
                if (fromId != null) {
                    connection.onConnectionRequested(nextMessage.channel, fromId);
                }
                // send response to user
                sendMessage(new OutgoingMessage(nextMessage.channel, formatAsHttp(responseBytes), 0,
                        nextMessage.dataType, 2, nextMessage.ciphers));
                // go away now
                disconnect();
            } else {
                log.error("ConnectionRequester", "run: not a HTTP GET request\n============\n"
                        + requestMessage.trim() + "\n============");
            }
            // close this requesting conversation
            stop();
        }
        // Leaves the flag false on every break path, so a later start() can hand this runnable to
        // the executor again.
        running.getAndSet(false);
        log.info("ConnectionRequester", "run: stopped");
    }

    @Override
    public void start() {
        log.info("ConnectionRequester", "start: " + this);
        // getAndSet(true) lets only the caller that finds the flag false submit this runnable.
        // That gives at most one run() per start/stop cycle.
        synchronized (running) {
            boolean wasStarted = running.getAndSet(true);
            log.info("ConnectionRequester", "start: wasStarted? " + wasStarted);
            if (!wasStarted) {
                executor.execute(this);
            }
        }
        log.info("ConnectionRequester", "start: done");
    }

    @Override
    public void stop() {
        log.info("ConnectionRequester", "stop:");
        boolean wasStarted = running.getAndSet(false);
        log.info("ConnectionRequester", "stop: wasStarted? " + wasStarted);
    }

    private boolean isValidRequest(OutgoingMessage data) {
        return data.channel != null && data.data != null;
    }

    public String decodeUtf8(byte[] theBytes) {
        try {
            return new String(theBytes, "UTF-8");
        } catch (Exception e) {
            log.error("ConnectionRequester", "getConnectionResponse: did not get a valid response string");
            return null;
        }
    }

    public void setType(int type) {
        this.type = type;
        log.error("ConnectionRequester", "setType: set to " + this.type);
    }

    public String getPeerId() {
        return peerId;
    }

    @Override
    public void processData(SocketChannel channel, byte[] data, long startByte, int direction, ChannelCiphers ciphers) {
        if (!running.get()) {
            // not ready to process data
            log.error("ConnectionRequester", "processData: data ignored .. queue not running");
            return;
        }
        try {
            OutgoingMessage message = new OutgoingMessage(channel, data, startByte, type, direction, ciphers);
            while (running.get() && !requestQueue.offer(message, 1000, TimeUnit.MILLISECONDS)) {
                // wait for run() to take it, or give up once stopped
            }
        } catch (InterruptedException e) {
            log.error("ConnectionRequester", "processData: " + e.toString());
        }
    }

    private String getRequestString(OutgoingMessage nextMessage) {
        String requestMessage = null;
        try {
            requestMessage = new String(nextMessage.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return requestMessage;
    }

    private void sendMessage(OutgoingMessage nextMessage) {
        try {
            connection.sendQueuedMessage(nextMessage);
        } catch (MessageException | IOException e) {
            log.error("ConnectionRequester", "sendMessage: " + e.toString());
            e.printStackTrace();
        }
    }

    private void disconnect() {
        // close this channel after it is written
        // this client is done
        connection.markCloseAfterWrite();
    }

    /*
     * join the "device_Part_" header values of the request and decode them
     *
     * @param request = HTTP request text
     * @return the decoded description between the first '{' and the last '}', or null if there are no parts or braces
     */
    private String extractDeviceDescription(String request) {
        int bodyOffset = request.indexOf("\r\n\r\n");
        // With no blank line, or one at the very start, the whole request is scanned as header.
        if (bodyOffset <= 0) {
            bodyOffset = request.length();
        }
        String header = request.substring(0, bodyOffset).trim();
        HashMap<String, String> entries = new HashMap<>();
        // Each header line must start with "device_Part_" and an index. The text before the first
        // ':' is the key and the text after it is the value.
        for (String param : header.split("\r\n")) {
            // "device_Part_" + i : part1
            if (param.startsWith("device_Part_") ) {
                String[] keyValue = param.split(":");
                if (keyValue.length < 2) {
                    continue;
                }
                log.debug("ConnectionRequester",
                        "extractDeviceDescription: KEY["+keyValue[0]+"] VALUE["+ ChannelCiphers.base64Decode(keyValue[1])+"]");
                entries.put(keyValue[0], keyValue[1]);
            }
        }
        StringBuilder buffer = new StringBuilder();
        // Indexes run from 0 to the entry count, so parts numbered from 0 or from 1 both join in
        // order. With 3 parts this looks up device_Part_0 to device_Part_3. A missing index is
        // skipped.
        for (int i = 0; i <= entries.size(); i++) {
            String part = entries.get("device_Part_" + i);
            if(part != null) {
                buffer.append(part);
            }
        }
        if (buffer.length() > 0) {
            // The joined parts are decoded as one string, so a part need not end on a whole base64
            // group.
            String decoded = ChannelCiphers.base64Decode(buffer.toString());
            int open = decoded.indexOf('{');
            int close = decoded.lastIndexOf('}', decoded.length());
            if (open < 0 || close < open) {
                return null;
            }
            return decoded.substring(open, close + 1);
        }
        return null;
    }
}
