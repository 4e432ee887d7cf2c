/*
 * Runs a non-blocking TCP server and client loop for peer-to-peer transfers: one selector thread
 * accepts and opens connections, writes framed buffers, and hands the bytes it reads, with the
 * channel's cipher, to an IncomingMessageQueue. Other threads send through per-channel processors
 * kept in a six-slot array for each channel. queueBuffer, callable from any thread, fills a
 * bounded queue per channel and asks the selector thread, through pendingChanges and a wakeup, to
 * add write interest. handOffMessage routes messages by type to key exchange, JSON, file or
 * connection-request handling, which records confirmed channels per peer and reports states and
 * data to the listeners. start must succeed before anything is sent, and stop or a closed selector
 * makes run exit and close everything.
 */
package com.zenlerio.jio.wifi;

import com.zenlerio.jio.wifi.transfer.ChannelProcessor;
import com.zenlerio.jio.wifi.transfer.ConnectionRequester;
import com.zenlerio.jio.wifi.transfer.FileReceiver;
import com.zenlerio.jio.wifi.transfer.FileSender;
import com.zenlerio.jio.wifi.transfer.IncomingMessageQueue;
import com.zenlerio.jio.wifi.transfer.JSONMessenger;
import com.zenlerio.jio.wifi.transfer.KeyExchanger;
import com.zenlerio.jio.wifi.transfer.TransferException;
import com.zenlerio.jio.wifi.transport.ChannelCiphers;
import com.zenlerio.jio.wifi.transport.ChannelEntry;
import com.zenlerio.jio.wifi.transport.ChannelException;
import com.zenlerio.jio.wifi.transport.MessageException;
import com.zenlerio.jio.wifi.transport.MessagePart;
import com.zenlerio.jio.wifi.transport.OutgoingMessage;
import com.zenlerio.jio.wifi.transport.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.PublicKey;
import java.util.ArrayDeque;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Implements Runnable so that start can hand the selector loop to the shared executor. Only run
 * selects on the selector, and only run calls handleRead, handleWrite, handleConnect and
 * acceptConnection. The other public and package methods are called from other threads and reach
 * the selector thread through pendingChanges, pendingData and wakeup.
 */
public class NioChannelController implements Runnable {

    private static final FileLogger log = FileLogger.getInstance();

    /**
     * Set by start from initServerSelector and read by run. It is null when start could not bind,
     * and in that case queueBuffer rolls back what it just queued.
     */
    private Selector selector;

    /**
     * JSON text with the local public key already added by setDefaultConnectionResponse.
     * getLocalConnectionInfo uses it as the base of each reply to an incoming connection request,
     * and starts from an empty object while it is null.
     */
    private String defaultConnectionResponse;
    private WifiP2pListener connectionListener;
    private WifiStatsListener dataTransferListener;

    /**
     * running is the start and stop switch, read by every loop and by the lazy processor getters.
     * transferCancelled is set only by markTransferCancelled. Once set, run and handleRead end or
     * close after I/O errors instead of carrying on.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean transferCancelled = new AtomicBoolean(false);
    /**
     * Registration and interest-op requests waiting for the selector thread. Access is
     * synchronized on the list itself, and run drains it at the start of every loop pass.
     */
    private final List<ChannelEntry> pendingChanges;
    /**
     * A FIFO of framed buffers waiting to be written, one per channel. Each queue holds at most 10
     * buffers, so producers in queueBuffer block when the selector thread falls behind. The map is
     * guarded by its own monitor, and the queues are thread-safe on their own.
     */
    private final Map<SocketChannel, BlockingQueue<ByteBuffer>> pendingData;
    /**
     * One ChannelCiphers per channel, created on first use by getCipherForChannel. Nothing in this
     * class removes entries, so a reused channel keeps the keys that shareSecretKey checks with
     * isInitialized.
     */
    private final Map<SocketChannel, ChannelCiphers> ciphers;
    /**
     * A six-slot processor array per channel. Slot 1 holds the KeyExchanger, slot 2 the
     * JSONMessenger, slot 3 either the FileReceiver or the FileSender, and slot 4 the
     * ConnectionRequester. The getters cast the slot contents to these types.
     */
    private final Map<SocketChannel, ChannelProcessor[]> transferStates;
    /**
     * Reusable write buffers, guarded by their own monitor. handleWrite clears a buffer and
     * returns it here only after writing it fully.
     */
    private final ArrayDeque<ByteBuffer> bufferPool;
    /**
     * One read buffer shared by all channels. This works because only handleRead, on the selector
     * thread, reads into it, and readBytesFromChannel copies the bytes out before the next read.
     */
    private final ByteBuffer readBuffer;
    /**
     * Maps a peer reference to its established channel. An entry is added when a key exchange is
     * confirmed, when a connection reply verifies, or directly by createSecurePeerTcpConnection
     * when a cached key exists. Every send and file method uses it to find the channel.
     */
    private final Map<String, SocketChannel> activeChannels;

    private ServerSocketChannel serverChannel;
    /**
     * serverPort stays -1 until initServerSelector registers the bound server socket.
     * closeAfterWrite is a one-shot request that handleWrite consumes when a channel's queue
     * empties.
     */
    private int serverPort;
    private AtomicBoolean closeAfterWrite;
    /**
     * Cached peer public keys, keyed by host address plus ':' plus port. With a cached key, a
     * later createSecurePeerTcpConnection to the same address and port skips the connection
     * request and goes straight to the key exchange.
     */
    private HashMap<String, PublicKey> peerPublicKeys;
    private final ThreadPoolExecutor executor;
    /**
     * Receives raw bytes from handleRead together with the channel's cipher. cleanupData stops it
     * and start restarts it.
     */
    private final IncomingMessageQueue incomingMessageQueue;

    /**
     * Preallocates 10 write buffers so early sends do not allocate, and binds the
     * IncomingMessageQueue to this controller and executor. The same executor later runs the
     * long-lived selector loop once start succeeds, so the pool needs a thread for that loop
     * besides the ones used for callbacks and hand-offs.
     */
    NioChannelController(ThreadPoolExecutor threadPoolExecutor) {
        serverPort = -1;
        pendingChanges = new LinkedList<>();

        pendingData = new HashMap<>();
        ciphers = new HashMap<>();
        transferStates = new HashMap<>();

        bufferPool = new ArrayDeque<>(10);
        readBuffer = ByteBuffer.allocate(262164);
        activeChannels = new HashMap<>();
        closeAfterWrite = new AtomicBoolean(false);
        peerPublicKeys = new HashMap<>();

        log.info(NioChannelController.class.getSimpleName(), NioChannelController.class.getSimpleName() + ": mRunning? " + isRunning());

        for (int i = 0; i < 10; i++) {
            bufferPool.add(ByteBuffer.allocate(262164));
        }
        executor = threadPoolExecutor;
        incomingMessageQueue = new IncomingMessageQueue(this, executor);
    }

    /**
     * Returns the FileReceiver in slot 3. While running, it creates and starts one when the slot
     * is empty or holds a FileSender, which the new receiver then overwrites. The array is put
     * back into transferStates because getTransferStates returns an unstored new array for an
     * unknown channel. While stopped, the slot's content is returned as it is, which is null for a
     * channel that has no processors.
     */
    private ChannelProcessor getFileReceiver(SocketChannel socketChannel) {
        ChannelProcessor[] transferStates = getTransferStates(socketChannel);
        ChannelProcessor fileReceiver = transferStates[3];
        if (fileReceiver == null || !(fileReceiver instanceof FileReceiver)) {
            if (isRunning()) {
                fileReceiver = new FileReceiver(this, executor);
                fileReceiver.start();
                transferStates[3] = fileReceiver;
                this.transferStates.put(socketChannel, transferStates);
            } else {
                NioChannelController.log.info(NioChannelController.class.getSimpleName(), "getFileReceiver: not running");
            }
        }
        return fileReceiver;
    }

    /**
     * Called from run after the loop ends. The incoming queue is stopped first, so no further
     * messages are handed off. Queued writes and selector changes are then dropped and every
     * active channel is closed. The values are copied to an array before the map is cleared, so
     * the loop does not iterate a map that is changing. A failed close is logged and the loop
     * moves on to the next channel.
     */
    private void cleanupData() {
        incomingMessageQueue.stop();
        synchronized (pendingData) {
            pendingData.clear();
        }
        synchronized (pendingChanges) {
            pendingChanges.clear();
        }
        // Close down the clients
        Object[] channels = activeChannels.values().toArray();
        activeChannels.clear();
        for (Object channel : channels) {
            SocketChannel socketChannel = (SocketChannel) channel;
            cleanupChannel(socketChannel);
            try {
                socketChannel.close();
            } catch (IOException e) {
                log.error(NioChannelController.class.getSimpleName(), "cleanupData: PROBLEM cleaning up " + channel + ": " + e.toString());
            }
        }
        log.info(NioChannelController.class.getSimpleName(), "cleanupData: DONE");
    }

    /**
     * Wakes the selector first so a select in progress returns. It then closes and cancels each
     * registered channel, which includes the server channel and any connection missing from
     * activeChannels, and finally closes the selector. The keys are copied to an array first. A
     * concurrent change or an already closed selector is logged, and the selector close still
     * runs.
     */
    private void cleanupSelector() {
        try {
            // Close every channel registered with the selector, then the selector itself
            if (selector != null && selector.isOpen()) {
                selector.wakeup();

                try {
                    Object[] keys = selector.keys().toArray();
                    for (Object key1 : keys) {
                        SelectionKey key2 = ((SelectionKey) key1);
                        SelectableChannel channel = key2.channel();
                        channel.close();
                        key2.cancel();
                    }
                } catch (ConcurrentModificationException e) {
                    log.error(NioChannelController.class.getSimpleName(), "cleanupSelector: as we are closing down is it ok to ignore this? " + e.toString());
                    e.printStackTrace();

                } catch (ClosedSelectorException | CancelledKeyException e) {
                    log.error(NioChannelController.class.getSimpleName(), "cleanupSelector: selector FINISHED " + e.toString());
                }

                selector.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        log.info(NioChannelController.class.getSimpleName(), "cleanupSelector: DONE");
    }

    /**
     * The field is nulled even when close fails, so the next initServerSelector sees an invalid
     * channel and opens a new one.
     */
    private void closeServerSocketChannel() {
        // Cleanup the server
        if (serverChannel != null) {
            log.debug(NioChannelController.class.getSimpleName(), "closeServerSocketChannel: mServerSocketChannel " + serverChannel);
            try {
                log.debug(NioChannelController.class.getSimpleName(), "closeServerSocketChannel: close");
                serverChannel.close();
            } catch (IOException e) {
                log.error(NioChannelController.class.getSimpleName(), "closeServerSocketChannel: " + e.toString());
            } finally {
                serverChannel = null;
            }
            log.debug(NioChannelController.class.getSimpleName(), "closeServerSocketChannel: DONE");
        }
    }

    /**
     * Opens an unbound server channel. Binding and selector registration happen in
     * initServerSelector. Non-blocking mode must be set before a channel can be registered with a
     * selector, so it is set here.
     */
    private void createServerSocketChannel() throws IOException {
        log.debug(NioChannelController.class.getSimpleName(),
                "createServerSocketChannel: current mServerSocketChannel " + serverChannel + ", active thread " + Thread.currentThread());
        serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);
        log.debug(NioChannelController.class.getSimpleName(),
                "createServerSocketChannel: NEW mServerSocketChannel=" + serverChannel + ", running? " + isRunning() + " .. " + "active thread "
                + Thread.currentThread());
    }


    /**
     * Falls back to a fresh buffer of the same size when the pool is empty. Returned buffers are
     * offered to an unbounded deque, so such extra buffers join the pool after use and the pool
     * can grow past its first 10.
     */
    private ByteBuffer takeBuffer() {
        synchronized (bufferPool) {
            if (bufferPool.isEmpty()) {
                return ByteBuffer.allocate(262164);
            }
            return bufferPool.poll();
        }
    }

    /**
     * Reuses the server channel while it is still open and otherwise replaces it, binds it if
     * needed, and registers it for OP_ACCEPT on a new selector. Returns null when the controller
     * is not running or stops during setup, and also when the socket ends up unbound, because
     * newSelector then stays null. Address reuse is enabled before the bind because enabling it
     * after binding has no defined effect.
     */
    private Selector initServerSelector() throws IOException {
        // Create a new non-blocking server socket and a selector
        Selector newSelector = null;
        if (isRunning()) {
            log.info(NioChannelController.class.getSimpleName(), "initServerSelector: this " + this + ", current thread " + Thread.currentThread());
            if (!isServerChannelValid()) {
                closeServerSocketChannel();
                createServerSocketChannel();
            }

            log.debug(NioChannelController.class.getSimpleName(),
                    "initServerSelector: mServerSocketChannel=" + serverChannel + ", running? " + isRunning() + " .. " + "active thread " + Thread.currentThread());

            if (isRunning()) {
                ServerSocket serverSocket = serverChannel.socket();
                serverSocket.setReuseAddress(true);

                log.info(NioChannelController.class.getSimpleName(), "initServerSelector: receive buffer size " + serverSocket.getReceiveBufferSize());
                log.info(NioChannelController.class.getSimpleName(), "initServerSelector: try to bind to any available address:port");

                log.debug(NioChannelController.class.getSimpleName(),
                        "initServerSelector: serverSocket is " + (serverSocket.isBound() ? "" : "NOT ") + "bound");
                if (!serverSocket.isBound()) {
                    // Binds the wildcard address on the fixed port 64242. onConnectionRequested
                    // assumes peers listen on this same port. Off a phone, the system property
                    // jioswitch.wifi.port gives another, so that two ends can run on one machine.
                    InetSocketAddress theAddress = new InetSocketAddress(Integer.getInteger("jioswitch.wifi.port", 64242));
                    serverSocket.bind(theAddress);

                    log.info(NioChannelController.class.getSimpleName(),
                            "initServerSelector: receive buffer size: " + serverSocket.getReceiveBufferSize());
                    log.info(NioChannelController.class.getSimpleName(),
                            "initServerSelector: so timeout: " + serverSocket.getSoTimeout());
                    log.info(NioChannelController.class.getSimpleName(),
                            "initServerSelector: bound to " + serverSocket.getInetAddress().getHostAddress()
                            + " local port " + serverSocket.getLocalPort());
                } else {
                    // we're already running
                    log.error(NioChannelController.class.getSimpleName(),
                            "initServerSelector: WE ARE ALREADY BOUND. mSelector=" + selector + ", mServerSocketChannel=" + serverChannel);
                }

                // serverPort takes the port actually bound, which differs from 64242 only when the
                // system property names another.
                if (serverSocket.isBound()) {
                    newSelector = Selector.open();

                    // register this channel to accept connections
                    log.debug(NioChannelController.class.getSimpleName(), "initServerSelector: register to ACCEPT connections");

                    serverChannel.register(newSelector, SelectionKey.OP_ACCEPT);
                    serverPort = serverSocket.getLocalPort();

                    log.debug(NioChannelController.class.getSimpleName(), "initServerSelector: mServerSocketPort " + serverPort);
                    log.debug(NioChannelController.class.getSimpleName(), "initServerSelector: mServerSocketPort " + serverSocket.getLocalSocketAddress());
                    log.debug(NioChannelController.class.getSimpleName(), "initServerSelector: mServerSocketPort " + serverSocket.getInetAddress());
                } else {
                    log.error(NioChannelController.class.getSimpleName(),
                            "initServerSelector: NOT BOUND can't register to accept connections");
                }

            } else {
                return null;
            }
        } else {
            // we need to start running already
            log.error(NioChannelController.class.getSimpleName(), "initServerSelector: NioChannelController STOPPED");
            return null;
        }

        log.debug(NioChannelController.class.getSimpleName(),
                "initServerSelector: DONE running? " + isRunning() + ", mServerSocketChannel=" + serverChannel + ", valid ops=" + (serverChannel == null ? "-" : serverChannel.validOps()) + ", selector=" + newSelector);

        return newSelector;
    }

    /**
     * A ServerSocketChannel reports OP_ACCEPT as its only valid operation, so the check comes down
     * to the channel existing and being open.
     */
    private boolean isServerChannelValid() {
        log.debug(NioChannelController.class.getSimpleName(),
                "validServerSocketChannel: mServerSocketChannel=" + serverChannel + ", open? "
                + (serverChannel == null ? "-" : serverChannel.isOpen()) + ", registered? "
                + (serverChannel == null ? "-" : serverChannel.isRegistered()) + ", valid ops: " + (serverChannel != null ? serverChannel.validOps() : "-"));
        return (serverChannel != null && serverChannel.isOpen() && serverChannel.validOps() == SelectionKey.OP_ACCEPT);
    }

    /**
     * setRunning returns the previous value, so only a caller that changes it from false to true
     * goes on, and a second start while running is logged and ignored. The selector is created
     * before the loop is submitted, so run starts with it in place. When no selector can be made,
     * running is switched back off so a later start can retry. The message queue is stopped and
     * started again so that a queue left over from an earlier run begins fresh.
     */
    public void start() {
        log.debug(NioChannelController.class.getSimpleName(),
                "start: " + this + ", running? " + isRunning() + ", current thread " + Thread.currentThread());
        if (!setRunning(true)) {
            try {
                selector = initServerSelector();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (selector != null) {
                log.info(NioChannelController.class.getSimpleName(),
                        "start: " + this + " socket is running on port " + serverPort);

                log.info(NioChannelController.class.getSimpleName(),
                        "start: " + this + " running already? " + isRunning());

                // The loop occupies one executor thread until it ends.
                executor.execute(this);
                log.info(NioChannelController.class.getSimpleName(),
                        "start: " + this + " mIncomingMessageQueue running already? " + incomingMessageQueue.isRunning());
                if (incomingMessageQueue.isRunning()) {
                    incomingMessageQueue.stop();
                }
                incomingMessageQueue.start();
                log.info(NioChannelController.class.getSimpleName(),
                        "start: " + this + " mIncomingMessageQueue running already? " + incomingMessageQueue.isRunning());
            } else {
                log.error(NioChannelController.class.getSimpleName(), "start: CANNOT START .. NO SELECTOR");
                setRunning(false);
            }
        } else {
            log.error(NioChannelController.class.getSimpleName(), "start: WON'T START .. RUNNING ALREADY");
        }
    }

    /**
     * Only the call that turns running from true to false does the work. Taking one buffer from
     * each non-empty write queue frees a place, so a thread blocked in queueBuffer's put can
     * return. The wakeup makes a select in progress return, so run sees running as false and
     * cleans up. Channels and the selector are closed by run, not here.
     */
    public void stop() {
        log.info(NioChannelController.class.getSimpleName(), "stop: is running? " + isRunning());
        if (setRunning(false)) {
            synchronized (pendingData) {
                for (BlockingQueue<ByteBuffer> queue : pendingData.values()) {
                    log.info(NioChannelController.class.getSimpleName(),
                            "stop: queue current has " + queue.size() + " items");
                    if (!queue.isEmpty()) {
                        try {
                            queue.poll(100, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                log.info(NioChannelController.class.getSimpleName(), "stop: mPendingData " + pendingData);
            }

            if (selector != null && selector.isOpen()) {
                selector.wakeup();
            }
        }
        log.info(NioChannelController.class.getSimpleName(), "stop: done .. is running? " + isRunning());
    }

    /**
     * The selector loop. Each pass applies queued registration changes, waits up to one second for
     * readiness, and dispatches each selected key. Most I/O exceptions are logged and the loop
     * goes on. It exits when running turns false, when the selector closes, or on a connection or
     * socket error after markTransferCancelled. Cleanup follows the loop on this same thread.
     */
    @Override
    public void run() {
        log.info(NioChannelController.class.getSimpleName(), "RUN START " + this + ", current thread " + Thread.currentThread());
        while (isRunning()) {
            try {
                // Process any pending changes
                synchronized (pendingChanges) {
                    // Registration and interest changes are applied here, on the selector thread.
                    // SelectableChannel.register called from another thread blocks while a select
                    // is in progress, so other threads queue a ChannelEntry and wake the selector
                    // instead. changeType 1 registers the channel with ops as its interest
                    // set. changeType 2 replaces the interest set of an existing key and is skipped
                    // if the channel has no key. Other values are ignored.
                    Iterator<ChannelEntry> changes = this.pendingChanges.iterator();
                    while (changes.hasNext()) {
                        ChannelEntry item = changes.next();
                        changes.remove();
                        switch (item.changeType) {
                            case 1:

                                // register the channel with the selector
                                item.channel.register(selector, item.ops);
                                break;
                            case 2:

                                // update the read and write state of the socket
                                SelectionKey socketServerSelectionKey = item.channel.keyFor(selector);
                                if (socketServerSelectionKey != null) {
                                    socketServerSelectionKey.interestOps(item.ops);
                                }
                                break;
                        }
                    }
                    pendingChanges.clear();
                }

                // Wait for something to happen
                if (isRunning()) {
                    // The one-second timeout also limits how long a registration queued by
                    // initiateConnection waits, since that method queues the change without waking
                    // the selector. A null or closed selector ends the loop and reports error code
                    // 0.
                    int channels = 0;
                    try {
                        channels = selector.select(1000);
                    } catch (NullPointerException | ClosedSelectorException e) {
                        log.error(NioChannelController.class.getSimpleName(), "run: selector FINISHED " + e.toString());
                        signalError(0, "selector finished " + e.toString());
                        break;
                    }
                    if (isRunning()) {
                        if (channels != 0) {
                            // Get a key representing one of bits of I/O activity
                            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                            // The key is removed from the selected set first, because the selector
                            // does not remove it itself. Connect and accept readiness are each
                            // handled on their own. Otherwise a key ready for both read and write
                            // is read first and then written in the same pass.
                            while (selectedKeys.hasNext()) {
                                SelectionKey key = selectedKeys.next();
                                selectedKeys.remove();

                                if (!key.isValid()) {
                                    log.error(NioChannelController.class.getSimpleName(), "run: key " + key + " is not valid");
                                } else {
                                    // Check what event is available and deal with it
                                    if (key.isConnectable()) {
                                        handleConnect(key);
                                    } else if (key.isAcceptable()) {
                                        acceptConnection(key);
                                    } else {
                                        if (key.isReadable()) {
                                            handleRead(key);
                                        }
                                        if (key.isWritable()) {
                                            handleWrite(key);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } catch (ChannelException e) {
                // handleConnect has already cancelled the key, closed the failed channel and
                // reported state 5, so here the loop only decides whether to carry on.
                log.error(NioChannelController.class.getSimpleName(), "run: CONNECTION PROBLEM due to " + e.toString());
                if (transferCancelled.get()) {
                    break;
                }
                // else carry on
            } catch (ClosedSelectorException e) {
                log.error(NioChannelController.class.getSimpleName(),
                        "run: STOPPING  .. THIS SELECTOR WAS NO USE TO US .. " + e.toString());
                if (!transferCancelled.get()) {
                    signalError(0, "selector finished " + e.toString());
                }
                break;
            } catch (CancelledKeyException e) {
                // A key cancelled between select and its handling, for example by a close on
                // another thread, is logged and the loop continues.
                log.error(NioChannelController.class.getSimpleName(), "run: THIS KEY WAS NO USE TO US .. " + e.toString()
                        + ", selector open? " + selector.isOpen() + ", still running? " + isRunning() + ", cancelled? " + transferCancelled.get());
            } catch (SocketException e) {
                log.error(NioChannelController.class.getSimpleName(), "run: THIS SOCKET IS NO USE NOW? " + e.toString()
                        + " .. " + e.toString() + ", selector open? " + selector.isOpen() + ", still running? " + isRunning() + ", cancelled? " + transferCancelled.get());
                if (transferCancelled.get()) {
                    break;
                }
            } catch (IOException e) {
                // Covers read, write and accept failures. The loop continues, and the stack trace
                // is printed only when no cancellation was requested.
                log.error(NioChannelController.class.getSimpleName(), "run: THIS CONNECTION IS NO USE NOW? " + e.toString()
                        + " .. " + e.toString() + ", selector open? " + selector.isOpen() + ", still running? " + isRunning() + ", cancelled? " + transferCancelled.get());
                if (!transferCancelled.get()) {
                    e.printStackTrace();
                }
            }
        }

        // stop the loop and cleanup
        log.info(NioChannelController.class.getSimpleName(), "run: stopping");
        // Marks the controller stopped even when the loop ended because the selector closed rather
        // than through stop, so senders and the lazy getters see the stop before channels close.
        // The order matters. cleanupData stops processors and closes the known channels.
        // cleanupSelector closes anything else still registered, including the server channel.
        // closeServerSocketChannel nulls the field so the next start builds a new one.
        setRunning(false);
        cleanupData();
        cleanupSelector();
        closeServerSocketChannel();
        log.info(NioChannelController.class.getSimpleName(), "RUN STOPPED");
    }

    /**
     * Returns slot 1 without creating anything. Null means this side has not started a key
     * exchange on the channel.
     */
    private KeyExchanger getKeyExchanger(final SocketChannel socketChannel) {
        final ChannelProcessor[] transferStates = getTransferStates(socketChannel);
        return ((transferStates[1] != null)
                ? (KeyExchanger) transferStates[1] : null);
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns slot 4 without creating anything. Null means this side has not sent a connection
     * request on the channel, and handleConnectionRequestMessage then treats the incoming data as
     * a request.
     */
    private ConnectionRequester getPeerConnector(final SocketChannel socketChannel) {
        final ChannelProcessor[] transferStates = getTransferStates(socketChannel);
        return ((transferStates[4] != null)
                ? (ConnectionRequester) transferStates[4] : null);
    }

    int getServerPort() {
        return serverPort;
    }

    /**
     * A null response starts from an empty object. If the text is not valid JSON or the key cannot
     * be added, the exception is printed and the previous value stays in place.
     */
    void setDefaultConnectionResponse(final String response) {
        log.debug(NioChannelController.class.getSimpleName(), "setDefaultConnectionResponse: " + response);
        // we have to embed the public key into the response
        try {
            JSONObject json = ((response == null) ? new JSONObject() : new JSONObject(response));
            json.put("publicKey", ChannelCiphers.getPublicKeyBase64());
            log.debug(NioChannelController.class.getSimpleName(), "setDefaultConnectionResponse: json " + json.toString(2));
            defaultConnectionResponse = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the peer's channel, which falls back to any active channel, and makes sure a
     * started FileReceiver sits in slot 3. With no active channel at all, the MessageException is
     * logged and nothing else happens.
     */
    void startReceivingFiles(final String peerReference) {
        NioChannelController.log.info(NioChannelController.class.getSimpleName(), "startReceivingFiles: " + peerReference);

        try {
            SocketChannel socketChannel = getSocketChannelForPeer(peerReference);

            final ChannelProcessor fileReceiver = getFileReceiver(socketChannel);
            log.info(NioChannelController.class.getSimpleName(),
                    "startReceivingFiles: fileReceiver " + fileReceiver);
            if (fileReceiver != null) {
                fileReceiver.start();
            }
            NioChannelController.log.info(NioChannelController.class.getSimpleName(), "startReceivingFiles: DONE");
        } catch (MessageException e) {
            NioChannelController.log.info(NioChannelController.class.getSimpleName(), "startReceivingFiles: PROBLEM " + e.toString());
        }
    }

    void setConnectionListener(final WifiP2pListener connectionListener) {
        log.info(NioChannelController.class.getSimpleName(), "setConnectionListener: " + connectionListener);
        this.connectionListener = connectionListener;
    }

    /**
     * Progress is delivered on the executor, so the caller does not wait for the listener. When
     * the pool has more than one thread, updates for the same file can reach the listener out of
     * order or at the same time.
     */
    public void onFileUpdate(final String fileReference, final long bytesDone, long bytesTotal) {
        if (dataTransferListener == null) {
            log.error(NioChannelController.class.getSimpleName(),
                    "onFileUpdate: no data transfer listener " +
                            ".. did you forget to set one?");
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    dataTransferListener.onFileProgress(fileReference, bytesDone, bytesTotal);
                }
            };
            executor.execute(runnable);
        }
    }

    /**
     * Stops the whole controller first, so running is false before the processors are stopped and
     * the lazy getters cannot create replacements. The peer's processor array is then removed from
     * the map and each non-null processor is stopped. The channel itself is left for run's cleanup
     * to close.
     */
    void stopTransferringFiles(String peerReference) {
        NioChannelController.log.info(NioChannelController.class.getSimpleName(), "stopTransferringFiles: " + peerReference);
        NioChannelController.log.info(NioChannelController.class.getSimpleName(), "stopTransferringFiles: running? " + isRunning());
        stop();
        try {
            SocketChannel socketChannel = getSocketChannelForPeer(peerReference);
            NioChannelController.log.info(NioChannelController.class.getSimpleName(), "stopTransferringFiles: for " + socketChannel);

            ChannelProcessor[] transferStates = this.transferStates.remove(socketChannel);
            if (transferStates != null) {
                for (ChannelProcessor state : transferStates) {
                    NioChannelController.log.info(NioChannelController.class.getSimpleName(), "stopTransferringFiles: state " + state);
                    if (state != null) {
                        state.stop();
                    }
                }
            }
        } catch (MessageException e) {
            NioChannelController.log.error(NioChannelController.class.getSimpleName(), "stopTransferringFiles: PROBLEM " + e.toString());
        }
    }

    /**
     * File progress, completion and JSON delivery all need this listener. Without it those events
     * are logged and dropped.
     */
    void setDataTransferListener(WifiStatsListener dataTransferListener) {
        log.info(NioChannelController.class.getSimpleName(), "setDataTransferListener: " + dataTransferListener);
        this.dataTransferListener = dataTransferListener;
    }

    /**
     * Runs on the selector thread. At end of stream it closes the channel, cancels its key and
     * reports state 4. An I/O error cancels the key so the channel is not selected again, and the
     * channel is closed only when a cancellation was requested.
     */
    private void handleRead(SelectionKey key) throws IOException {
        long theTime = System.currentTimeMillis();
        // Read whatever is currently available on the channel and hand it to the incoming message queue.
        SocketChannel socketChannel = (SocketChannel) key.channel();
        try {
            byte[] theData = readBytesFromChannel(socketChannel);
            if (theData == null) {
                log.error(NioChannelController.class.getSimpleName(),
                        "read: NO BYTES .. close channel, cancelling the key .. we are not connected");
                key.channel().close();
                key.cancel();
                signalConnectionUpdate(4);
            } else {
                // Each chunk is passed on with the channel's cipher. The fourth argument is 1 on
                // every incoming path in this class and 2 on every outgoing one.
                ChannelCiphers cipher = getCipherForChannel(socketChannel);
                incomingMessageQueue.processData(socketChannel, theData, 0, 1, cipher);
            }

        } catch (IOException e) {
            log.error(NioChannelController.class.getSimpleName(),
                    "read: " + key + " abrupt finish to reading .. closing channel at " + (System.currentTimeMillis() - theTime) + " mS");
            log.error(NioChannelController.class.getSimpleName(),
                    "read: " + key + " still running? " + isRunning());
            log.error(NioChannelController.class.getSimpleName(),
                    "read: " + key + " cancelled? " + transferCancelled.get());
            log.error(NioChannelController.class.getSimpleName(),
                    "read: " + key + " " + e.toString());
            key.cancel();
            if (transferCancelled.get()) {
                socketChannel.close();
            }
        }
    }

    /**
     * Returns the previous value, with the get and the set done as one atomic step. start and stop
     * rely on this to act only when the value really changes.
     */
    public boolean setRunning(boolean value) {
        log.error(NioChannelController.class.getSimpleName(), "setRunning: " + value);
        return running.getAndSet(value);
    }

    /**
     * Frames data into one pooled buffer: a 4-byte header holding the length shifted left by 8
     * with the type in the low byte, then the payload. For 10 bytes of type 3 the header is (10 <<
     * 8) | 3 = 2563. Socket-connect messages go out without a header, and null data is skipped.
     * The payload plus header must fit in the buffer, or put throws BufferOverflowException.
     */
    private void queueMessage(SocketChannel socketChannel, byte[] data, int type) throws MessageException {
        if (data == null) return;

        ByteBuffer theBuffer = takeBuffer();

        // header: the data length in the upper bits, the message type in the lowest byte
        if (type != MessagePart.MESSAGE_TYPE_SOCKET_CONNECT) {
            theBuffer.putInt((data.length << 8) | type);
        }
        theBuffer.put(data);
        // Nio Buffers need to be flipped after writing into them
        theBuffer.flip();

        queueBuffer(socketChannel, theBuffer);
    }

    /**
     * Returns slot 2, creating and starting a messenger while running when the slot is empty.
     * Unlike the file getters, it does not check the slot's type. While stopped with an empty slot
     * it returns null, and the callers then do nothing.
     */
    private JSONMessenger getJSONMessenger(final SocketChannel socketChannel) {
        final ChannelProcessor[] transferStates = getTransferStates(socketChannel);
        JSONMessenger jsonMessenger = null;
        if (transferStates[2] == null) {
            if (isRunning()) {
                jsonMessenger = new JSONMessenger(this, executor);
                jsonMessenger.start();
                log.info(NioChannelController.class.getSimpleName(),
                        "getJSONMessenger: new " + jsonMessenger + " is running? " + jsonMessenger.isRunning());
                transferStates[2] = jsonMessenger;
                this.transferStates.put(socketChannel, transferStates);
            } else {
                log.info(NioChannelController.class.getSimpleName(), "getJSONMessenger: not running");
            }
        } else {
            jsonMessenger = (JSONMessenger) transferStates[2];
        }
        return jsonMessenger;
    }



    /**
     * A read of -1 means the peer closed its side and gives null. A read of 0 bytes gives an empty
     * array, which is still handed on. Clearing before the read and flipping after it leave
     * exactly the bytes from this read remaining in the buffer.
     */
    private byte[] readBytesFromChannel(SocketChannel socketChannel) throws IOException {
        readBuffer.clear();
        // Attempt to read off the channel
        int length = socketChannel.read(readBuffer);
        if (length == -1) {
            log.debug(NioChannelController.class.getSimpleName(), "readBytesFromChannel: read -1 from " + socketChannel);
            return null;
        }

        readBuffer.flip();

        // a single read may return only part of what the peer sent
        byte[] data = new byte[readBuffer.remaining()];
        readBuffer.get(data);

        return data;
    }


    /*

    Abstracted socket network comms.

     */

    public void sendPacket(SocketChannel socketChannel, Packet packet) throws MessageException {
        // Packets are framed as binary messages, with the length and type header.
        queueMessage(socketChannel, packet.getPayload(), MessagePart.MESSAGE_TYPE_BINARY);
    }

    public void sendQueuedMessage(final OutgoingMessage dataToSend) throws MessageException, IOException {
        // Uses whatever type the message carries, so a socket-connect message goes out unframed.
        queueMessage(dataToSend.channel, dataToSend.data, dataToSend.dataType);
    }

    /**
     * The mirror of getFileReceiver. Slot 3 holds whichever direction was used last, so a
     * FileReceiver there is replaced by a new, started FileSender, and the updated array is put
     * back into the map.
     */
    private ChannelProcessor getFileSender(SocketChannel socketChannel) {
        ChannelProcessor fileSender;
        final ChannelProcessor[] transferStates = getTransferStates(socketChannel);
        fileSender = transferStates[3];
        if (fileSender == null || !(fileSender instanceof FileSender)) {
            if (isRunning()) {
                log.error(NioChannelController.class.getSimpleName(),
                        "getFileSender: " + socketChannel + " instantiate new FileSender");
                fileSender = new FileSender(this, executor);
                fileSender.start();
                transferStates[3] = fileSender;
                this.transferStates.put(socketChannel, transferStates);
                log.info(NioChannelController.class.getSimpleName(), "getFileSender: mTransferStates " + this.transferStates);
            } else {
                log.info(NioChannelController.class.getSimpleName(), "getFileSender: not running");
            }
        }
        return fileSender;
    }

    /**
     * Callable from any thread. Writes for one channel keep their order because they pass through
     * a single FIFO queue, and handleWrite finishes one buffer before taking the next. The
     * interest change is queued only for a connected channel; a channel still connecting gets
     * write interest from handleConnect instead. An interrupted put logs and drops the buffer.
     * While stopped, the buffer stays queued and no wakeup is sent.
     */
    public void queueBuffer(SocketChannel socketChannel, ByteBuffer theBuffer) throws MessageException {
        if (socketChannel == null) throw new MessageException("NO SOCKET CHANNEL FOR THIS REQUEST");

        // Queue the data we want written and indicate we want the server to change to write ops
        // we process data on a queue so it remains in order on the wire
        BlockingQueue<ByteBuffer> queue;
        synchronized (pendingData) {
            queue = pendingData.get(socketChannel);
            if (queue == null) {
                // Create a blocking queue for pending requests
                queue = new LinkedBlockingQueue<>(10);
                pendingData.put(socketChannel, queue);
            }

        }
        // put is blocking, so we guard the system against too much data being handled
        // and put sleeps till there is some space in the queue.
        try {
            queue.put(theBuffer);
        } catch (InterruptedException e) {
            log.error(NioChannelController.class.getSimpleName(),
                    "send: put buffer in data queue interrupted .. " + e.toString());
        }

        if (!isRunning()) return;

        if (socketChannel.isConnected()) {
            synchronized (pendingChanges) {
                pendingChanges.add(new ChannelEntry(socketChannel, 2, SelectionKey.OP_READ | SelectionKey.OP_WRITE));
            }
        }

        // Finally, wake up our selecting thread so it can make the required changes
        if (selector != null) {
            selector.wakeup();
        } else {
            // Without a selector nothing would drain the queue. So this buffer goes back to the
            // pool, the channel's queue and map entry are dropped, and the last queued change is
            // removed.
            log.error(NioChannelController.class.getSimpleName(),
                    "send: NULL SELECTOR!");
            theBuffer.clear();
            synchronized (bufferPool) {
                bufferPool.offer(theBuffer);
            }
            queue.clear();
            synchronized (pendingData) {
                pendingData.remove(socketChannel);
            }
            synchronized (pendingChanges) {
                pendingChanges.remove(pendingChanges.size() - 1);
            }
        }
    }

    /**
     * A channel without an entry gets a new empty array that is not stored. Callers that fill a
     * slot must put the array back, as setTransferState and the lazy getters do, so reading an
     * empty slot leaves the map unchanged.
     */
    private ChannelProcessor[] getTransferStates(SocketChannel socketChannel) {
        ChannelProcessor[] transferStateArray = transferStates.get(socketChannel);
        if (transferStateArray == null) {
            transferStateArray = new ChannelProcessor[6];
        }
        return transferStateArray;
    }

    /**
     * Creates the channel's cipher on first request. Both the sending and the receiving paths call
     * this, so they share one instance per channel.
     */
    private ChannelCiphers getCipherForChannel(final SocketChannel socketChannel) {
        if (!ciphers.containsKey(socketChannel)) {
            ChannelCiphers cipherForChannel = new ChannelCiphers();
            ciphers.put(socketChannel, cipherForChannel);
            log.debug(NioChannelController.class.getSimpleName(),
                    "getCipherForChannel: created new cipher for channel "
                    + socketChannel + " .. " + cipherForChannel);
        }
        return ciphers.get(socketChannel);
    }

    /**
     * Writes at most one buffer per call. After a partial write the loop retries the same buffer
     * until it is fully written, and then returns the buffer to the pool. While more buffers
     * remain, the key keeps write interest, so the next select calls this again; three queued
     * buffers take three writable events. An empty poll ends the loop. Once the queue is empty,
     * the channel goes back to read interest, or is closed if markCloseAfterWrite was called.
     */
    private void handleWrite(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        BlockingQueue<ByteBuffer> queue = null;
        synchronized (pendingData) {
            queue = pendingData.get(socketChannel);
            if (queue == null) {
                // Nothing queued for this channel yet, so go back to reading.
                key.interestOps(SelectionKey.OP_READ);
                return;
            }
        }

        ByteBuffer theBuffer = null;
        while (!queue.isEmpty() || theBuffer != null) {
            if (theBuffer == null) {
                try {
                    theBuffer = queue.poll(1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Stopping ends the loop before the next write and leaves the rest of the queue
            // unwritten.
            if (!isRunning()) {
                break;
            }
            if (theBuffer == null) continue;

            socketChannel.write(theBuffer);
            // so we're done with this buffer, put it back on the buffer pool
            if (!theBuffer.hasRemaining()) {
                theBuffer.clear();
                synchronized (bufferPool) {
                    bufferPool.offer(theBuffer);
                }
                break;
            }
        }
        if (queue.isEmpty()) {
            // We wrote away all data, so we're no longer interested in writing on this socket. Switch back to waiting for data.
            if (closeAfterWrite.getAndSet(false)) {
                socketChannel.close();
            } else {
                key.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    /**
     * On a non-blocking channel, connect usually returns before the connection is made, so the
     * channel is registered for OP_CONNECT and handleConnect finishes it. The registration is
     * queued without a wakeup, so it takes effect on the next loop pass, within about a second.
     */
    private SocketChannel initiateConnection(InetAddress address, int port) throws IOException {
        log.info(NioChannelController.class.getSimpleName(),
                "initiateConnection: " + address + ":" + port);

        // Create a non-blocking socket channel
        SocketChannel socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);

        // Kick off connection establishment
        socketChannel.connect(new InetSocketAddress(address, port));

        log.info(NioChannelController.class.getSimpleName(),
                "initiateConnection: register for CONNECT");
        // Queue a channel registration since the caller is not the
        // selecting thread.
        synchronized (pendingChanges) {
            pendingChanges.add(new ChannelEntry(socketChannel, 1, SelectionKey.OP_CONNECT));
        }

        return socketChannel;
    }

    /**
     * A known peer gets its own channel. An unknown peer gets the first value of a HashMap, whose
     * order is not defined, so with two or more active channels any one of them may be chosen;
     * with only one, that one is returned. With no active channel at all it throws
     * MessageException, which each caller in this class catches.
     */
    private SocketChannel getSocketChannelForPeer(String peerReference) throws MessageException {
        log.debug(NioChannelController.class.getSimpleName(), "getSocketChannelForPeer: "
                + peerReference + " .. " + activeChannels.get(peerReference));

        // If we have an active socket, then try to reuse it
        if (activeChannels.containsKey(peerReference)) {
            return activeChannels.get(peerReference);
        }
        log.debug(NioChannelController.class.getSimpleName(),
                "getSocketChannelForPeer: " + peerReference +
                " .. mPeerSocketChannelMapping.size: " + activeChannels.size());

        // No channel recorded for this peer, so fall back to the first active channel
        log.debug(NioChannelController.class.getSimpleName(),
                "getSocketChannelForPeer: " + peerReference + " .. no channel exists, "
                + "so getting first value from mPeerSocketChannelMapping");
        if (activeChannels.isEmpty()) {
            throw new MessageException("There is no socket for this peer " + peerReference);
        }

        return (SocketChannel) activeChannels.values().toArray()[0];
    }

    /**
     * Sets a flag that nothing in this class clears. From then on, handleRead closes channels
     * after read errors, run ends on ChannelException or SocketException, and run no longer
     * reports a closed selector.
     */
    void markTransferCancelled(String peerReference) {
        boolean wasCancelled = transferCancelled.getAndSet(true);
        log.info(NioChannelController.class.getSimpleName(),
                "transferCancelled: was cancelled already? " + wasCancelled);
    }

    /**
     * The KeyExchanger in slot 1 tells the two roles apart. With none, this side did not start the
     * exchange, so the data is the peer's key exchange; a new exchanger, not stored in slot 1,
     * processes it as incoming. With one, the data answers our exchange and confirmMarker checks
     * it. On success the exchanger stops, the channel becomes active for the exchanger's peer and
     * state 2 is reported. On failure the peer's active entry is removed and state 5 is reported.
     */
    private void handlePrivateKeyExchangeMessage(SocketChannel socketChannel, byte[] theData) {
        ChannelCiphers cipher = getCipherForChannel(socketChannel);
        log.debug(NioChannelController.class.getSimpleName(),
                "handlePrivateKeyExchangeMessage: ciphers instance " + cipher);

        KeyExchanger keyExchanger = getKeyExchanger(socketChannel);
        if (keyExchanger == null) {
            keyExchanger = new KeyExchanger(this, "unknown", executor);
            keyExchanger.start();
            log.info(NioChannelController.class.getSimpleName(),
                    "handlePrivateKeyExchangeMessage: received private key");
            keyExchanger.processData(socketChannel, theData, 0, 1, cipher);
        } else {
            // we must confirm the exchange;
            // if it fails we remove the active channel from the map
            final String peerReference = keyExchanger.getName();
            if (cipher.confirmMarker(theData)) {
                log.debug(NioChannelController.class.getSimpleName(),
                        "handlePrivateKeyExchangeMessage: confirmed. Record channel "
                        + socketChannel + " as active for peer " + peerReference);
                keyExchanger.stop();
                setActiveChannelForPeer(peerReference, socketChannel);
                signalConnectionUpdate(2);
            } else {
                log.error(NioChannelController.class.getSimpleName(),
                        "handlePrivateKeyExchangeMessage: failed to confirm. Remove channel "
                        + socketChannel + " which was active for peer " + peerReference);
                removeActiveChannelForPeer(peerReference);
                signalConnectionUpdate(5);
            }
        }
    }

    /**
     * Runs on the selector thread when an outgoing connection becomes connectable. On failure the
     * key is cancelled, the channel closed, state 5 reported and ChannelException thrown to run.
     * On success, if any data is queued, data queued for every other channel is discarded and all
     * queued selector changes are dropped. Interest then switches to write, so anything queued
     * while connecting goes out; handleWrite turns it back to read when nothing is queued.
     */
    private void handleConnect(SelectionKey key) throws ChannelException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        log.info(NioChannelController.class.getSimpleName(),
                "connect(" + key + ") socketChannel=" + socketChannel);

        // Finish the connection. If the connection operation failed
        // this will raise an IOException.
        try {
            socketChannel.finishConnect();
            log.info(NioChannelController.class.getSimpleName(),
                    "connect(" + key + ") socketChannel finished? ");
        } catch (IOException e) {
            // Cancel the channel's registration with our selector
            log.error(NioChannelController.class.getSimpleName(),
                    "connect(" + key + ") PROBLEM " + e.toString());
            key.cancel();
            try {
                socketChannel.close();
            } catch (IOException ignored) {
            }
            signalConnectionUpdate(5);
            throw new ChannelException(e.getMessage());
        }

        log.info(NioChannelController.class.getSimpleName(),
                "connect(" + key + ") set WRITE on socketChannel="
                + socketChannel);

        // Drop data queued for other channels, then set the interest ops to writing
        synchronized (pendingData) {
            log.info(NioChannelController.class.getSimpleName(),
                    "connect(" + key + ") mPendingData " + pendingData);
            if (!pendingData.isEmpty()) {
                Iterator<Map.Entry<SocketChannel, BlockingQueue<ByteBuffer>>> it = pendingData.entrySet().iterator();

                while (it.hasNext()) {
                    if (!it.next().getKey().equals(socketChannel)) {
                        it.remove();
                    }
                }

                // We also clear the pending changes.
                pendingChanges.clear();
            }

        }
        key.interestOps(SelectionKey.OP_WRITE);
    }

    /**
     * Reports state 5 to the connection listener on the calling thread.
     */
    public void signalDisconnect() {
        signalConnectionUpdate(5);
    }

    /**
     * The flag is not tied to a channel. The next handleWrite, on any channel, that empties its
     * queue consumes it and closes that channel.
     */
    public void markCloseAfterWrite() {
        closeAfterWrite.set(true);
    }

    /**
     * The listener is called on the calling thread, so that a file's start is reported before its
     * completion, which goes through the executor. Without a listener the event is dropped.
     */
    public void onFileStart(final String fileReference, final long bytesDone, final long bytesTotal) {
        if (dataTransferListener == null) {
            log.error(NioChannelController.class.getSimpleName(),
                    "onFileStart: no data transfer " +
                    "listener .. did you forget to set one?");
        } else {
            // startedAt lets the log show how long the listener call took.
            final long startedAt = System.currentTimeMillis();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    dataTransferListener.onFileStart(fileReference, fileReference, bytesDone, bytesTotal);
                    log.info(NioChannelController.class.getSimpleName(),
                            "onFileStart: " + fileReference
                            + " .. DONE after " + (System.currentTimeMillis() - startedAt) + "mSec");

                }
            };
            runnable.run();
        }
    }

    /**
     * The listener is called on the executor. Without a listener the completion is dropped.
     */
    public void onFileReceived(final String fileReference, final long totalBytes, SocketChannel socketChannel) {
        log.info(NioChannelController.class.getSimpleName(),
                "onFileReceived: File ID " + fileReference
                + " completed " + totalBytes + " bytes on " + socketChannel);

        if (dataTransferListener == null) {
            log.error(NioChannelController.class.getSimpleName(),
                    "onFileReceived: no data transfer " +
                            "listener .. did you forget to set one?");
        } else {
            // Taken when the task is queued, so the logged time includes the wait for a pool
            // thread as well as the listener call.
            final long startedAt = System.currentTimeMillis();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    dataTransferListener.onFileComplete(fileReference, totalBytes);
                    log.info(NioChannelController.class.getSimpleName(),
                            "onFileReceived: " + fileReference
                            + " .. DONE after " + (System.currentTimeMillis() - startedAt) + "mSec");

                }
            };
            executor.execute(runnable);
        }
    }

    /**
     * Runs on the executor through handOffMessage. While stopped with slot 2 empty, the data is
     * dropped after getJSONMessenger logs that it is not running.
     */
    private void handleJSONReceived(SocketChannel socketChannel, byte[] theData) {
        JSONMessenger jsonMessenger = getJSONMessenger(socketChannel);
        if (jsonMessenger != null) {
            ChannelCiphers cipher = getCipherForChannel(socketChannel);
            log.info(NioChannelController.class.getSimpleName(),
                    "handleJSONReceived: cipherForChannel " + cipher);
            jsonMessenger.processData(socketChannel, theData, 0, 1, cipher);
        }
    }

    /**
     * A verified reply goes to the listener as JSON, together with the peer reference. A failed
     * verification gives null here, and that becomes state 5.
     */
    private void signalConnection(String peerReference, JSONObject response) {
        if (connectionListener != null) {
            log.error(NioChannelController.class.getSimpleName(), "signalConnection: got connection " + response);
            if (response != null) {
                connectionListener.onJsonMessage(peerReference, response);
            } else {
                connectionListener.onStateChanged(5);
            }
        } else {
            log.error(
                    NioChannelController.class.getSimpleName(),
                    "signalConnection: did you forget to set a " +
                            "connection listener? ignoring response " + response);
        }
    }

    /**
     * Runs on the executor so the caller is not held up. The connection is only started here, and
     * messages queued before it completes wait in pendingData until handleConnect sets write
     * interest. With a cached public key for this address and port, the channel is recorded as
     * active and the key exchange starts at once, before the peer confirms. Without one, a
     * connection request is sent first to obtain the key. A failure to open or start the
     * connection reports state 5.
     */
    void createSecurePeerTcpConnection(final String localReference,
                                       final String peerReference,
                                       final InetAddress address,
                                       final int port,
                                       final boolean reconnectSupported) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    log.debug(NioChannelController.class.getSimpleName(),
                            "createSecurePeerTcpConnection: connect to " + address + ":" + port);
                    SocketChannel socketChannel = initiateConnection(address, port);
                    log.debug(NioChannelController.class.getSimpleName(),
                            "createSecurePeerTcpConnection: connected to " + address + ":" + port + " on " + socketChannel);

                    PublicKey peerPublicKey = getPeerPublicKey(address, port);
                    if (peerPublicKey == null) {
                        requestPeerTcpConnection(localReference, peerReference, socketChannel);
                        log.debug(NioChannelController.class.getSimpleName(),
                                "createSecurePeerTcpConnection: public key requested");
                    } else {
                        log.debug(NioChannelController.class.getSimpleName(),
                                "createSecurePeerTcpConnection: " +
                                        "we already have a public key .. secure the connection now");
                        log.debug(NioChannelController.class.getSimpleName(), "createSecurePeerTcpConnection: peerReference " + peerReference);
                        log.debug(NioChannelController.class.getSimpleName(), "createSecurePeerTcpConnection: peerPublicKey " + peerPublicKey);
                        final ChannelCiphers cipher = getCipherForChannel(socketChannel);
                        cipher.setPeerPublicKey(peerPublicKey);
                        setActiveChannelForPeer(peerReference, socketChannel);
                        shareSecretKey(localReference, peerReference, socketChannel, reconnectSupported);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    signalConnectionUpdate(5);
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Stored under host address plus ':' plus port, the same key that getPeerPublicKey builds, so
     * a lookup matches only the exact port used here.
     */
    private void setPeerPublicKey(final InetAddress peerIpAddress, final int peerPort, final PublicKey peerPublicKey) {
        log.error(NioChannelController.class.getSimpleName(),
                "setPeerPublicKey: peerIpAddress " + peerIpAddress + ", peerPort "
                + peerPort);
        final String ipAddress = peerIpAddress.getHostAddress() + ":" + peerPort;
        // and we add it to the mPeerPublicKeys. Now later on reestablished connections can be done when we meet the same peer again
        peerPublicKeys.put(ipAddress, peerPublicKey);
        log.error(NioChannelController.class.getSimpleName(),
                "setPeerPublicKey: mPeerPublicKeys " + peerPublicKeys);

    }

    /**
     * Returns null for an address and port not seen before. createSecurePeerTcpConnection then
     * sends a connection request instead of a key exchange.
     */
    private PublicKey getPeerPublicKey(InetAddress peerIpAddress, int peerPort) {
        log.error(NioChannelController.class.getSimpleName(),
                "getPeerPublicKey: peerIpAddress " + peerIpAddress + ", peerPort "
                + peerPort);
        log.error(NioChannelController.class.getSimpleName(),
                "getPeerPublicKey: mPeerPublicKeys " + peerPublicKeys);
        final String ipAddress = peerIpAddress.getHostAddress() + ":" + peerPort;
        return peerPublicKeys.get(ipAddress);
    }


    /**
     * Runs the key exchange on the executor over an existing channel for the peer, or over the
     * fallback channel from getSocketChannelForPeer. With no active channel at all, the attempt is
     * logged and dropped, and no state is reported.
     */
    void securePeerTcpConnection(final String localReference, final String peerReference, final boolean reconnectSupported) {
        log.debug(NioChannelController.class.getSimpleName(),
                "securePeerTcpConnection: try secure connection from " + localReference + " to "
                + peerReference + ", reconnection supported? " + reconnectSupported);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SocketChannel socketChannel = null;
                try {
                    socketChannel = getSocketChannelForPeer(peerReference);
                } catch (MessageException e) {
                    log.error(NioChannelController.class.getSimpleName(),
                            "securePeerTcpConnection: PROBLEM " + e.toString());
                }
                if (socketChannel != null) {
                    shareSecretKey(localReference, peerReference, socketChannel, reconnectSupported);
                } else {
                    log.error(NioChannelController.class.getSimpleName(),
                            "securePeerTcpConnection: no channel available");
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Sends the local reference as UTF-8, marked as a connection request, through a
     * ConnectionRequester created with the peer reference. No cipher is passed, because on this
     * path no public key for the peer is known yet.
     */
    private void requestPeerTcpConnection(String localReference, String peerReference, SocketChannel socketChannel) {
        log.debug(NioChannelController.class.getSimpleName(),
                "requestPeerTcpConnection: from " + localReference + " to "
                + peerReference + " via socketChannel " + socketChannel);
        try {
            ConnectionRequester peerConnector = new ConnectionRequester(this, peerReference, executor);
            peerConnector.setType(MessagePart.MESSAGE_TYPE_CONNECTION_REQUEST);
            // Slot 4 routes the peer's reply to the else branch of handleConnectionRequestMessage,
            // so it is set before the request goes out. Any exception, including an encoding
            // failure, reports state 5.
            setTransferState(socketChannel, peerConnector, 4);
            peerConnector.start();
            peerConnector.processData(socketChannel, localReference.getBytes("UTF-8"), 0,
                    2, null);

        } catch (Exception e) {
            log.error(NioChannelController.class.getSimpleName(),
                    "requestPeerTcpConnection: PROBLEM " + e.toString());
            signalConnectionUpdate(5);
        }
    }

    /**
     * Encrypts the JSON text with the channel's cipher on the calling thread and passes the
     * ciphertext to the channel's messenger as outgoing. isSent becomes true once a channel is
     * found and encryption returns, whether or not a messenger was available. No channel, or a
     * failure reported as MessageException, gives false.
     */
    boolean sendJSON(final String peerReference, final JSONObject json) {
        log.debug(NioChannelController.class.getSimpleName(),
                "sendJSON: to peer "
                        + peerReference + " ... json " + json);
        boolean isSent = false;

        try {
            SocketChannel socketChannel = getSocketChannelForPeer(peerReference);
            log.debug(NioChannelController.class.getSimpleName(),
                    "sendJSON: on channel "
                            + socketChannel);
            if (socketChannel != null) {

                ChannelCiphers cipher = getCipherForChannel(socketChannel);
                log.debug(NioChannelController.class.getSimpleName(),
                        "sendJSON: encrypt using "
                                + cipher);
                byte[] theData = cipher.encryptString(json.toString());
                JSONMessenger jsonMessenger = getJSONMessenger(socketChannel);
                log.debug(NioChannelController.class.getSimpleName(),
                        "sendJSON: jsonMessenger "
                                + jsonMessenger);
                if (jsonMessenger != null) {
                    jsonMessenger.processData(socketChannel, theData, 0, 2, cipher);
                }

                isSent = true;
            } else {
                log.error(NioChannelController.class.getSimpleName(),
                        "sendJSON: there's no socket channel for peer "
                                + peerReference);
            }
        } catch (MessageException e) {
            log.error(NioChannelController.class.getSimpleName(),
                    "sendJSON: PROBLEM " + e.toString());
        }
        return isSent;
    }

    /**
     * Stores the processor in the given slot and puts the array back, which matters for a channel
     * whose array getTransferStates has just created.
     */
    private void setTransferState(SocketChannel socketChannel, ChannelProcessor processor, int transferState) {
        ChannelProcessor[] transferStateArray = getTransferStates(socketChannel);
        transferStateArray[transferState] = processor;
        transferStates.put(socketChannel, transferStateArray);
    }

    /**
     * Stops the non-null processors of this channel, then clears the map for every channel, not
     * only this one. A later call for another channel therefore gets a new empty array from
     * getTransferStates.
     */
    private void cleanupChannel(SocketChannel socketChannel) {
        // Stop the processors of this socket and forget all transfer states
        ChannelProcessor[] states = getTransferStates(socketChannel);
        for (ChannelProcessor state : states) {
            if (state != null) {
                state.stop();
            }
        }
        transferStates.clear();
    }

    /**
     * The file is registered with the receiver, with its download path and expected size, before
     * the encrypted request goes out, so the receiver already knows it when the peer's bytes
     * arrive. Returns false when there is no channel, or no receiver because the controller is
     * stopped and the slot is empty.
     */
    boolean requestFile(final String peerReference,
                        final String fileReference,
                        final String downloadFilePath,
                        long fileSize,
                        final String request) {
        log.info(NioChannelController.class.getSimpleName(),
                "requestFile: [" + fileReference + "] " + downloadFilePath + " expected file size " + fileSize);
        boolean isRequested = false;

        try {
            SocketChannel socketChannel = getSocketChannelForPeer(peerReference);
            ChannelCiphers cipher = getCipherForChannel(socketChannel);
            ChannelProcessor fileReceiver = getFileReceiver(socketChannel);
            if (fileReceiver != null) {
                ((FileReceiver) fileReceiver).addFile(socketChannel, fileReference, downloadFilePath, fileSize);
                // we have to encrypt the request and send that over the wire
                log.debug(NioChannelController.class.getSimpleName(),
                        "requestFile: encrypt using "
                                + cipher);
                byte[] encryptedRequest = cipher.encryptString(request);
                fileReceiver.processData(socketChannel, encryptedRequest, 0, 2, cipher);
                isRequested = true;
            }
        } catch (MessageException e) {
            log.error(NioChannelController.class.getSimpleName(),
                    "requestFile: " + downloadFilePath + " PROBLEM " + e.toString());
        }
        return isRequested;
    }

    boolean sendFile(final String peerReference,
                     final String filePath,
                     final long startByte) {
        boolean isSent = false;
        try {
            SocketChannel socketChannel = getSocketChannelForPeer(peerReference);
            ChannelCiphers cipher = getCipherForChannel(socketChannel);
            // getFileSender replaces a FileReceiver in slot 3, so sending and receiving on one
            // channel take turns in that slot.
            ChannelProcessor fileSender = getFileSender(socketChannel);
            if (fileSender != null) {
                // Sent as UTF-8 bytes together with startByte. Any exception, including having no
                // channel, returns false.
                fileSender.processData(socketChannel, filePath.getBytes("UTF-8"), startByte, 2, cipher);
                isSent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSent;
    }

    /**
     * Null messages, and messages arriving with no listener, are logged and dropped. Other
     * messages reach the listener on the executor, so the caller returns before the listener runs.
     */
    public void onJsonMessageReceived(final SocketChannel socketChannel, final JSONObject message) {
        if (message == null) {
            log.error(NioChannelController.class.getSimpleName(), "onJsonMessageReceived: no message received");
            return;
        }
        if (dataTransferListener == null) {
            log.error(NioChannelController.class.getSimpleName(),
                    "onJsonMessageReceived: no data transfer listener .. did you forget to set one?");
            return;
        }
        log.debug(NioChannelController.class.getSimpleName(), "onJsonMessageReceived: " + message);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log.debug(NioChannelController.class.getSimpleName(), "onJsonMessageReceived: pass to " + dataTransferListener);
                dataTransferListener.onJsonReceived(message);
            }
        };
        executor.execute(runnable);
    }

    /**
     * Replaces any earlier channel for the peer without closing it.
     */
    public void setActiveChannelForPeer(String peerReference, SocketChannel socketChannel) {
        log.debug(NioChannelController.class.getSimpleName(), "setActiveChannelForPeer: " + peerReference + " / " + socketChannel);
        activeChannels.put(peerReference, socketChannel);
    }

    /**
     * Returns the removed channel, or null if the peer had none. The channel is not closed here.
     */
    public SocketChannel removeActiveChannelForPeer(String peerReference) {
        log.debug(NioChannelController.class.getSimpleName(), "removeActiveChannelForPeer: " + peerReference);
        return activeChannels.remove(peerReference);
    }

    /**
     * The work runs on the executor, not the calling thread, except for file bytes, which are
     * queued on the calling thread so that the parts of a file keep their order. Messages arriving
     * while stopped are dropped. Type 1 is key exchange, 2 is JSON, 3 is file bytes, and 4 and 5
     * are connection requests that keep their type.
     */
    public void handOffMessage(final int type, final byte[] bytes, final SocketChannel socketChannel) throws IOException {
        // The check happens only at hand-off. A task already given to the executor still runs if
        // stop comes afterwards.
        if (!isRunning()) {
            log.error(NioChannelController.class.getSimpleName(), "handOffMessage: not running");
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case MessagePart.MESSAGE_TYPE_MESSAGE:
                        handlePrivateKeyExchangeMessage(socketChannel, bytes);
                        break;
                    case MessagePart.MESSAGE_TYPE_MESSAGE_ENCODED:
                        handleJSONReceived(socketChannel, bytes);
                        break;
                    case MessagePart.MESSAGE_TYPE_BINARY:
                        handleFileBytes(socketChannel, bytes);
                        break;
                    case MessagePart.MESSAGE_TYPE_CONNECTION_REQUEST:
                    case MessagePart.MESSAGE_TYPE_SOCKET_CONNECT:
                        handleConnectionRequestMessage(socketChannel, bytes, type);
                        break;
                    default:
                        log.error(NioChannelController.class.getSimpleName(), "UNKNOWN MESSAGE TYPE " + type);
                        break;
                }
            }
        };
        if (type == MessagePart.MESSAGE_TYPE_BINARY) {
            runnable.run();
        } else {
            executor.execute(runnable);
        }

    }

    /**
     * verifyAndSetPublicKey checks the requester's data and returns null when the check fails. On
     * success, the peer's public key is cached under its remote IP with port 64242 rather than
     * this socket's remote port. A later createSecurePeerTcpConnection finds the key only when it
     * connects to that port. The listener gets onInfo whether or not verification succeeded.
     */
    public void onConnectionRequested(SocketChannel socketChannel, String requester) {
        log.error(NioChannelController.class.getSimpleName(), "onConnectionRequested: got connection request on " + socketChannel + " from " + requester);
        final ChannelCiphers cipherForChannel = getCipherForChannel(socketChannel);

        log.error(NioChannelController.class.getSimpleName(),
                "onConnectionRequested: socketChannel "
                        + socketChannel + ", cipherForChannel " + cipherForChannel);

        // we verify the public key and store it against the connecting peer
        final JSONObject response = cipherForChannel.verifyAndSetPublicKey(requester);
        if (response != null) {
            PublicKey publicKey = cipherForChannel.getPeerPublicKey();
            SocketAddress socketAddress = socketChannel.socket().getRemoteSocketAddress();
            log.error(NioChannelController.class.getSimpleName(),
                    "onConnectionRequested: got public key "
                    + publicKey + " on " + socketAddress);
            log.error(NioChannelController.class.getSimpleName(),
                    "onConnectionRequested: inetAddress "
                    + socketChannel.socket().getInetAddress());
            final InetAddress peerIpAddress = socketChannel.socket().getInetAddress();
            final int peerPort = 64242;
            setPeerPublicKey(peerIpAddress, peerPort, publicKey);
        }
        if (connectionListener != null) {
            connectionListener.onInfo(requester);
        } else {
            log.error(NioChannelController.class.getSimpleName(),
                    "onConnectionRequested: did you forget to set a connection listener? ignoring request from "
                    + requester);
        }
    }

    /**
     * Runs on the selector thread, so the new channel is registered directly instead of through
     * pendingChanges. A non-blocking accept returns null when no connection is pending; that is
     * logged and ignored. The accepted channel starts with read interest only, and queueBuffer
     * adds write interest once data is queued for it.
     */
    private void acceptConnection(SelectionKey key) throws IOException {
        log.info(NioChannelController.class.getSimpleName(),
                "accept(" + key + ")");

        // For an accept to be pending the channel must be a server socket channel.
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

        // Accept the connection and make it non-blocking
        SocketChannel socketChannel = serverSocketChannel.accept();
        log.info(NioChannelController.class.getSimpleName(),
                "accept(" + key + ") socketChannel=" + socketChannel);
        if (socketChannel == null) {
            log.error(NioChannelController.class.getSimpleName(),
                    "accept(" + key + ") socketChannel is NULL after accepting");
            return;
        }
        socketChannel.socket();

        socketChannel.configureBlocking(false);

        // Register the new SocketChannel with our Selector, indicating
        // we'd like to be notified when there's data waiting to be read
        log.info(NioChannelController.class.getSimpleName(),
                "accept(" + key + ") register READ on socketChannel="
                + socketChannel);
        socketChannel.register(selector, SelectionKey.OP_READ);
    }

    // send our key exchange to the peer, unless keys were already shared and the peer supports reconnection
    private void shareSecretKey(final String localReference, final String peerReference, final SocketChannel socketChannel, final boolean reconnectSupported) {
        log.info(NioChannelController.class.getSimpleName(),
                "shareSecretKey: this device " + localReference
                + " with peer device "
                + peerReference
                + " on " + socketChannel);

        // Create key exchange message and send it to peerReference.
        try {
            ChannelCiphers currentCipherForChannel = getCipherForChannel(socketChannel);
            log.info(NioChannelController.class.getSimpleName(),
                    "shareSecretKey: current ciphers (" + currentCipherForChannel + ") is initialised already? "
                    + currentCipherForChannel.isInitialized());
            log.info(NioChannelController.class.getSimpleName(),
                    "shareSecretKey: current ciphers (" + currentCipherForChannel + ") peerSupportsReconnect? "
                    + reconnectSupported);
            // An initialised cipher on this channel and a peer that supports reconnection mean the
            // keys from an earlier exchange are reused. State 2 is reported at once and nothing is
            // sent.
            if (currentCipherForChannel.isInitialized() && reconnectSupported) {
                log.error(NioChannelController.class.getSimpleName(),
                        "shareSecretKey: we have already shared keys");
                signalConnectionUpdate(2);
                return;
            }

            ByteBuffer keyExchange = currentCipherForChannel.buildKeyExchange(localReference);

            // The remaining bytes are copied into an array because processData takes one. get
            // advances the buffer's position, so this consumes keyExchange.
            final byte[] bytes = new byte[keyExchange.remaining()];
            keyExchange.get(bytes);

            KeyExchanger keyExchanger = new KeyExchanger(this, peerReference, executor);
            // Storing the exchanger in slot 1 routes the peer's reply to the confirm branch of
            // handlePrivateKeyExchangeMessage. It is stored before the exchange goes out, since
            // on a fast link the reply can be read before processData returns.
            setTransferState(socketChannel, keyExchanger, 1);
            keyExchanger.start();
            keyExchanger.processData(socketChannel, bytes, 0, 2, currentCipherForChannel);

        } catch (TransferException e) {
            log.error(NioChannelController.class.getSimpleName(),
                    "shareSecretKey: PROBLEM " + e.toString());
            signalConnectionUpdate(5);
        }
    }

    /**
     * Builds the reply to an incoming connection request: the default response, which carries the
     * public key, with this socket's local IP and port added. For a default holding only publicKey
     * and a socket on local port 64242, the result holds publicKey, ipAddress and port 64242. Any
     * failure, such as invalid stored JSON, is printed and gives null, and that null is still
     * passed to the new ConnectionRequester.
     */
    private String getLocalConnectionInfo(final Socket socket) {
        try {
            InetAddress localSocketAddress = socket.getLocalAddress();
            int port = socket.getLocalPort();

            JSONObject rm = ((defaultConnectionResponse == null) ? new JSONObject() : new JSONObject(defaultConnectionResponse));

            rm.put("ipAddress", localSocketAddress.getHostAddress());
            rm.put("port", port);

            return rm.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Slot 4 tells the two roles apart. With no ConnectionRequester, this side is being asked: a
     * new requester with no peer id gets the local connection info as its response and the
     * incoming type, either connection request or socket connect, and processes the data as
     * incoming; it is not stored in slot 4. With one, the data replies to our request. Data that
     * cannot be decoded is ignored and the requester keeps waiting. Otherwise the requester stops,
     * the reply's key is verified, the channel becomes active on success, and signalConnection
     * reports the result.
     */
    private void handleConnectionRequestMessage(final SocketChannel socketChannel, final byte[] theData, int type) {
        ChannelCiphers cipherForChannel = getCipherForChannel(socketChannel);
        log.info(NioChannelController.class.getSimpleName(),
                "handleConnectionRequestMessage: socketChannel "
                + socketChannel + ", cipherForChannel " + cipherForChannel);

        ConnectionRequester peerConnector = getPeerConnector(socketChannel);

        if (peerConnector == null) {
            final String response = getLocalConnectionInfo(socketChannel.socket());

            peerConnector = new ConnectionRequester(this, null, executor);
            peerConnector.setConnectionResponse(response);
            peerConnector.setType(type);
            peerConnector.start();

            log.info(
                    NioChannelController.class.getSimpleName(),
                    "handleConnectionRequestMessage: got request type "
                            + type + " for connection .. " + (theData == null ? "-" : theData.length + " bytes"));


            peerConnector.processData(socketChannel, theData, 0, 1, cipherForChannel);
        } else {
            // so we're confirming either the connection or disconnection here
            final String requestJson = peerConnector.decodeUtf8(theData);

            if (requestJson != null) {
                peerConnector.stop();
                final String peerReference = peerConnector.getPeerId();
                final JSONObject response = cipherForChannel.verifyAndSetPublicKey(requestJson);
                log.info(NioChannelController.class.getSimpleName(),
                        "handleConnectionRequestMessage: got peer response " + response);
                if (response != null) {
                    setActiveChannelForPeer(peerReference, socketChannel);
                }

                signalConnection(peerReference, response);
            }
        }
    }

    /**
     * Runs on the thread that called handOffMessage, since binary data is not sent to the
     * executor, so the bytes reach the receiver in arrival order. getFileReceiver replaces a
     * FileSender in slot 3 with a receiver.
     */
    private void handleFileBytes(SocketChannel socketChannel, byte[] theData) {
        ChannelProcessor fileReceiver = getFileReceiver(socketChannel);
        if (fileReceiver != null) {
            fileReceiver.processData(socketChannel, theData, 0, 1, getCipherForChannel(socketChannel));
        } else {
            log.error(NioChannelController.class.getSimpleName(), "handleBytesReceived: no FileReceiver can't process the data received");
        }
    }

    /**
     * The listener runs on the calling thread, which is the selector thread for handleRead and
     * handleConnect, so a slow listener holds up all channel I/O.
     */
    private void signalConnectionUpdate(final int connectionState) {
        if (connectionListener != null) {
            connectionListener.onStateChanged(connectionState);
        } else {
            log.error(NioChannelController.class.getSimpleName(), "signalConnectionUpdate: did you forget to set a connection listener?");
        }
    }

    /**
     * Also called from run on the selector thread, with code 0 when the selector is gone.
     */
    private void signalError(int error, String errorMessage) {
        if (connectionListener != null) {
            connectionListener.onErrorCode(error, errorMessage);
        } else {
            log.error(NioChannelController.class.getSimpleName(), "signalError: did you forget to set a connection listener?");
        }
    }
}
