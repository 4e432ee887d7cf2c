/*
 * Runs the accessory side of a USB link over one file descriptor. setAccessPoint splits the
 * descriptor into an input stream, read here, and an output stream handed to a UsbMessageSender.
 * That sender drains a bounded queue of TransferReport entries on its own thread. startPeerSession
 * starts the sender thread and a controller thread running run(), which waits for a session,
 * repeats START.ACCESSORY until the handshake completes, then reads framed messages and dispatches
 * them as instructions, JSON or binary data. sendFile cuts files into queued chunks with an
 * optional MD5 digest, and stopPeerSession and cleanup tear the threads down in order.
 */
package com.zenlerio.jio.otg.accessory;

import com.zenlerio.jio.otg.DebugLogger;
import com.zenlerio.jio.otg.ProgressListener;
import com.zenlerio.jio.otg.StatsListener;
import com.zenlerio.jio.otg.Utils;
import com.zenlerio.jio.otg.transfer.FileDigest;
import com.zenlerio.jio.otg.transfer.FileHeader;
import com.zenlerio.jio.otg.transfer.HandshakeState;
import com.zenlerio.jio.otg.transfer.TransferReport;
import com.zenlerio.jio.otg.transfer.UsbMessage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the SenderController used by callers and as the Runnable body of the controller
 * thread. startPeerSession passes this same instance to new Thread(this), so run() and the public
 * methods execute on different threads and share the fields below.
 */
public class UsbAccessoryController implements SenderController, Runnable {
    private static final DebugLogger log = DebugLogger.getInstance();

    /**
     * Single reusable buffer that every readIncomingData call overwrites. readMessage therefore
     * copies bytes out, into the message or an overflow array, before the next read. Only the
     * controller thread reads into it.
     */
    private final byte[] readBuffer = new byte[1024];

    /**
     * Both locks are static and shared by every instance. Thread creation and teardown in one
     * controller serialize with those of any other instance, and a notifyAll on waitLock wakes
     * pause() calls in all instances.
     */
    private static final Object sendLock = new Object();
    private static final Object waitLock = new Object();

    /**
     * Holds two handshake flags: the first is logged as host connected and the second as accessory
     * connected. isComplete() ends the connection loop and decides which incoming data types
     * readMessage accepts.
     */
    private final HandshakeState connectionStatus = new HandshakeState();
    /**
     * running keeps the run() loops and the retry loop in addToSendingQueue going. sessionStarted
     * changes only through notifySessionStarted and clearSessionStarted, which also wake threads
     * parked in pause().
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean sessionStarted = new AtomicBoolean(false);

    private FileInputStream accessoryInStream;
    private StatsListener dataListener;
    /**
     * Read at the start of each sendFileToAccessory call and again before the digest message is
     * queued. Changing it mid-file only affects whether that final digest is sent.
     */
    private boolean digestEnabled;
    private Thread controllerThread;
    private ProgressListener connectionListener;
    private Thread messageSenderThread;

    /**
     * Bounded to 10 entries, so put() in addToSendingQueue blocks a producer such as
     * sendFileToAccessory until the sender thread takes an entry. At most ten chunks wait in
     * memory.
     */
    private final LinkedBlockingDeque<TransferReport> sendingQueue = new LinkedBlockingDeque<>(10);

    /**
     * Shared by every file sent. It is reset at the start of each digest-enabled send and consumed
     * by digest() at its end.
     */
    private MessageDigest md5Digest;

    private final UsbMessageSender messageSender;
    public UsbAccessoryController() {
        try {
            // If MD5 is unavailable, the exception is only printed and md5Digest stays null.
            this.md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        // The sender takes from the same sendingQueue instance, so every entry put by this
        // controller is written out on the sender's thread.
        messageSender = new UsbMessageSender(sendingQueue);

        log.info("UsbAccessoryController", "new UsbAccessoryController " + this);
    }

    private boolean isRunning() {
        return running.get();
    }

    /**
     * Runs under sendLock, so it cannot interleave with thread creation in startPeerSession. It
     * puts the sender into control-only mode and interrupts its thread. If the host flag is set,
     * it queues either the caller's cancel JSON or STOP.ACCESSORY. It then waits in 100 ms joins
     * until the queue is empty, so that message is written before stopPeerSession clears the
     * queue.
     */
    private void signalPeerToStop(final JSONObject cancellationRequest) {
        log.info("UsbAccessoryController", "signalPeerToStop: request .. " + cancellationRequest);
        synchronized (sendLock) {
            log.debug("UsbAccessoryController", "signalPeerToStop: mMessageSenderThread .. " + messageSenderThread);
            if (messageSenderThread != null) {
                messageSender.enableControlOnly();
                log.debug("UsbAccessoryController", "signalPeerToStop: mMessageSenderThread will stop sending files ");
                messageSenderThread.interrupt();
                log.debug("UsbAccessoryController", "signalPeerToStop: mMessageSenderThread interrupted? " + messageSenderThread.isInterrupted());
                // The peer is told to stop only when the first (host) flag is set; otherwise
                // nothing is queued.
                if (connectionStatus.isFirstFlagSet()) {
                    if (cancellationRequest != null) {
                        log.debug("UsbAccessoryController", "signalPeerToStop: send cancel JSON " + cancellationRequest);
                        trySendJson(cancellationRequest);
                        log.debug("UsbAccessoryController", "signalPeerToStop: cancel JSON sent? ");
                    } else {
                        log.debug("UsbAccessoryController", "signalPeerToStop: send instruction com.zenlerio.jio.otg.STOP.ACCESSORY");
                        sendInstruction("com.zenlerio.jio.otg.STOP.ACCESSORY", 1);
                        log.debug("UsbAccessoryController", "signalPeerToStop: instruction sent? com.zenlerio.jio.otg.STOP.ACCESSORY");
                    }
                }

                log.debug("UsbAccessoryController", "signalPeerToStop: current message queue .. " + sendingQueue);
                // Each join returns after at most 100 ms, and an interrupt of the calling thread
                // is only logged. The loop therefore keeps waiting until the sender has taken
                // every remaining entry.
                while (!sendingQueue.isEmpty()) {
                    try {
                        log.debug("UsbAccessoryController", "signalPeerToStop: join mMessageSenderThread " + messageSenderThread);
                        messageSenderThread.join(100);
                        log.debug("UsbAccessoryController", "signalPeerToStop: returned from join mMessageSenderThread " + messageSenderThread);
                        log.debug("UsbAccessoryController", "signalPeerToStop: now mSendingQueue " + sendingQueue);
                    } catch (InterruptedException ex) {
                        log.error("UsbAccessoryController", "signalPeerToStop: mMessageSenderThread join issue " + ex.toString());
                    }
                }
                log.info("UsbAccessoryController", "signalPeerToStop: message sender queue drained");
            }
        }
    }

    /**
     * Performs one blocking read into readBuffer and returns its length, or -1 when the read
     * throws. ENODEV after a completed handshake resets the handshake, tells the connection
     * listener and throws an exception whose message starts with STOP; run() and waitForConnection
     * leave their loops on that prefix. ENODEV before completion just returns -1. EIO is only
     * logged, and any other failure goes to the data listener with code 99.
     */
    private int readIncomingData() throws Exception {
        int incomingDataLen = -1;
        try {
            incomingDataLen = accessoryInStream.read(readBuffer);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg.contains("ENODEV")) {
                log.error("UsbAccessoryController", "handleIncomingData: ENODEV");
                log.error("UsbAccessoryController", "handleIncomingData: were we connected? " + connectionStatus.isComplete());
                log.error("UsbAccessoryController", "handleIncomingData: accessory connected? " + connectionStatus.isSecondFlagSet());
                log.error("UsbAccessoryController", "handleIncomingData: host connected? " + connectionStatus.isFirstFlagSet());
                if (connectionStatus.isComplete()) {
                    connectionStatus.reset();
                    notifyAccessoryDisconnected();
                    throw new Exception("STOP - NO SUCH DEVICE");
                }
            } else if(msg.contains("EIO")){
                // Thread.interrupted() clears the controller thread's interrupt flag as a side
                // effect of logging it.
                log.error("UsbAccessoryController", "handleIncomingData: current thread was interrupted? " + Thread.interrupted());
            }else {
                reportError(99, ex.getMessage());
            }
        }
        return incomingDataLen;
    }

    /**
     * Only the false-to-true change notifies, so repeated startPeerSession calls add no extra
     * wake-ups. notifyAll ends any pause() in progress, such as the 2 second wait in
     * waitForPeerSession.
     */
    private void notifySessionStarted() {
        if (!sessionStarted.getAndSet(true)) {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
    }

    /**
     * The field is copied into a local so the null check and the call use the same listener even
     * if another thread unsets it in between.
     */
    private void notifyAccessoryConnected() {
        ProgressListener listener = connectionListener;
        if (listener != null) {
            listener.onConnectionUpdate(2, 1);
        }
    }

    /**
     * Called only from readIncomingData, on ENODEV after a completed handshake.
     */
    private void notifyAccessoryDisconnected() {
        ProgressListener listener = connectionListener;
        if (listener != null) {
            listener.onConnectionUpdate(2, 2);
        }
    }

    /**
     * getAndSet serves as a plain set; the previous value is ignored.
     */
    private void startRunning() {
        running.getAndSet(true);
    }

    /**
     * The stream is taken into a local so the check and close act on one object. The field is
     * cleared in finally even if close throws, so run() finds no stream on its next start.
     */
    private void closeAccessoryInStream() {
        FileInputStream inStream = accessoryInStream;
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ex) {
                log.error("UsbAccessoryController", "exception closing in stream " + ex.toString());
            } finally {
                accessoryInStream = null;
            }
        }
    }

    /**
     * Clearing running ends the run() loops at their next check and makes addToSendingQueue stop
     * retrying.
     */
    private void stopRunning() {
        running.getAndSet(false);
    }

    /**
     * Mirror of notifySessionStarted. Only a true-to-false change notifies, letting paused threads
     * see the session end without waiting the full delay.
     */
    private void clearSessionStarted() {
        if (sessionStarted.getAndSet(false)) {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
    }

    /**
     * Handshake loop of the controller thread. While a session is active it queues START.ACCESSORY
     * and then reads one message. The peer's echo of START.ACCESSORY reaches
     * handleTransferInstruction, which sets the second flag, and once isComplete() is true the
     * loop ends. If queueing fails it pauses 250 ms and retries. Bytes read past one message are
     * carried into the next readMessage call.
     */
    private void waitForConnection() {
        log.info("UsbAccessoryController", "waitForConnection: connection confirmed? "
                + connectionStatus.isComplete() + " .. " + Thread.currentThread());
        connectionStatus.clearSecondFlag(); // only remember host connection state while we are waiting
        boolean accessoryTransferInstructionSent;
        ByteBuffer incomingOverflow = null;
        while (isSessionStarted() && isRunning()) {
            accessoryTransferInstructionSent = sendInstruction("com.zenlerio.jio.otg.START.ACCESSORY", 1);
            log.debug("UsbAccessoryController", "waitForConnection: " + this + " \"com.zenlerio.jio.otg.START.ACCESSORY\" sent? " +
                    accessoryTransferInstructionSent + " .. " + Thread.currentThread());
            if (accessoryTransferInstructionSent) {
                try {
                    log.debug("UsbAccessoryController", "waitForConnection: " + this + " \"com.zenlerio.jio.otg.START.ACCESSORY\""
                            + " handleIncomingData .. " + Thread.currentThread());
                    // The instruction is queued again before every read, so while the peer stays
                    // silent START.ACCESSORY is repeated once per read attempt.
                    incomingOverflow = readMessage(incomingOverflow);
                    if (connectionStatus.isComplete()) {
                        log.debug("UsbAccessoryController", "waitForConnection: " + this + " \"com.zenlerio.jio.otg.START.ACCESSORY\"" +
                                " connection confirmed .. " + Thread.currentThread());
                        break;
                    }
                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    log.error("UsbAccessoryController", "waitForConnection: PROBLEM \"" +
                            msg + "\"");
                    // getMessage() can be null, hence the check before startsWith. Only a STOP
                    // message ends the session; other failures just repeat the loop.
                    if (msg != null && msg.startsWith("STOP")) {
                        log.error("UsbAccessoryController", "waitForConnection: break now");
                        clearSessionStarted();
                        break;
                    }
                }
            } else {
                log.debug("UsbAccessoryController", "waitForConnection: wait and send again .. " + Thread.currentThread());
                pause(250);
            }
        }
    }

    /**
     * Polls every 2 seconds until startPeerSession marks the session started or the controller
     * stops. The notifyAll in notifySessionStarted cuts the wait short.
     */
    private void waitForPeerSession() {
        log.debug("UsbAccessoryController", "waitForPeerSession: session has started? " + isSessionStarted() +
                ", mUsbControllerThread " + controllerThread);
        while (!isSessionStarted() && isRunning()) {
            log.debug("UsbAccessoryController", "waitForPeerSession: wait for session to start, mUsbControllerThread " + controllerThread);
            pause(2000);
            log.debug("UsbAccessoryController", "waitForPeerSession: wait finished .. isRunning? "
                    + isRunning() + ", mUsbControllerThread " + controllerThread);
        }
        log.debug("UsbAccessoryController", "waitForPeerSession: wait over .. session started? " +
                isSessionStarted() + ", running? " + isRunning() + ", mUsbControllerThread " + controllerThread);
    }

    @Override
    public void unsetDataListener(final StatsListener dataListener) {
        log.verbose("UsbAccessoryController", "unsetDataListener required dataListener " + dataListener);
        log.verbose("UsbAccessoryController", "unsetDataListener existing mUsbDataListener " + this.dataListener);
        // Identity comparison: only the listener currently registered is removed, so a caller
        // holding an older listener cannot clear a newer one.
        if (this.dataListener == dataListener) {
            this.dataListener = null;
            messageSender.removeListener(dataListener);
        }
    }

    /**
     * Controller thread body. It needs an input stream from setAccessPoint; without one it clears
     * the second flag and exits at once. Otherwise it sets running and loops: wait for a session,
     * complete the handshake, then read messages while the handshake, session and running hold. A
     * STOP exception clears only the session, which sends the outer loop back to
     * waitForPeerSession; the thread ends only after stopRunning.
     */
    @Override
    public void run() {
        // thread runs loop indefinitely until we are stopped or disconnected
        if (accessoryInStream == null) {
            log.error("UsbAccessoryController", "run: PROBLEM there is no accessory stream available");
            connectionStatus.clearSecondFlag();
            return;
        }
        startRunning();
        log.info("UsbAccessoryController", "run: communicate with the host device .. running? " +
                isRunning() + ", connection confirmed? " + connectionStatus.isComplete());
        while (isRunning()) {
            // before we can send a file we need connection confirmation
            waitForPeerSession();
            waitForConnection();
            // Overflow starts empty for each connected phase. Bytes carried over inside
            // waitForConnection are not passed in here.
            ByteBuffer incomingOverflow = null;
            while (connectionStatus.isComplete() && isSessionStarted() && isRunning()) {
                try {
                    // read is blocking on the incoming data stream
                    incomingOverflow = readMessage(incomingOverflow);
                } catch (Exception ex) {
                    log.debug("UsbAccessoryController", "run: mConnectionStatus.isConnectionConfirmed? " + connectionStatus.isComplete());
                    log.debug("UsbAccessoryController", "run: isSessionStarted? " + isSessionStarted());
                    log.debug("UsbAccessoryController", "run: isRunning? " + isRunning());
                    String msg = ex.getMessage();
                    log.error("UsbAccessoryController", "run: PROBLEM \"" + msg + "\"");
                    if (msg != null && msg.startsWith("STOP")) {
                        // leave the read loop
                        log.error("UsbAccessoryController", "run: break now");
                        clearSessionStarted();
                        break;
                    }
                }
            }
        }

        /*
         Returns:
         true if the current thread has been interrupted;
         false otherwise.
         See Also:
         isInterrupted()
         */
        log.debug("UsbAccessoryController", "run: " + this + " was thread interrupted? " +
                (Thread.interrupted() ? "YES" : "NO"));
        // On exit only the second (accessory) flag is cleared; the first flag is left as it was.
        connectionStatus.clearSecondFlag();
        log.debug("UsbAccessoryController", "run: " + this + " stopped, is running? "
                + isRunning() + ", session started? " + isSessionStarted()
                + ", connection confirmed? " + connectionStatus.isComplete());
        log.info("UsbAccessoryController", "run: " + this + " accessory controller has stopped");
    }

    /**
     * Runs on its own short-lived thread started by readMessage. FILE and DIGEST objects are only
     * logged, and every other JSON object goes to the data listener if one is set. A JSONException
     * while reading a nested object is reported with code 90.
     */
    private void handleJsonMessage(final JSONObject json) {
        try {
            if (json.has("FILE")) {
                JSONObject fv = json.getJSONObject("FILE");
                log.error("UsbAccessoryController", "handleJSONMessage: .. \"" +
                        "FILE" + "\" TO BE IMPLEMENTED .. " + fv);
            } else if (json.has("DIGEST")) {
                JSONObject digest = json.getJSONObject("DIGEST");
                log.error("UsbAccessoryController", "handleJSONMessage: .. \"" +
                        "DIGEST" + "\" TO BE IMPLEMENTED .. " + digest);
            } else if (dataListener != null) {
                dataListener.onJsonMessage(json);
            }
        } catch (JSONException ex) {
            reportError(90, "handling JSON message .. " + ex.toString());
        }
    }

    @Override
    public boolean trySendJson(JSONObject jObj) {
        // Queues the JSON at the tail of the queue with state 1. It returns false only when the
        // controller is not running, or stops, before the entry could be put.
        return enqueueMessage(new TransferReport(new UsbMessage(jObj), 1));
    }

    /**
     * Builds a FileHeader from the path and start offset. If the file exists, it streams the file
     * synchronously on the caller's thread through sendFileToAccessory, which blocks whenever the
     * bounded queue is full. A file that is not present is reported with code 90 and nothing is
     * queued.
     */
    @Override
    public boolean sendFile(final String path, final long startByte) {
        log.info("UsbAccessoryController", "sendFile: START " + path + " from byte " + startByte);
        FileHeader fv = new FileHeader(path, startByte);
        boolean isAbleToSend = fv.isFilePresent();
        if (isAbleToSend) {
            try {
                long sent = sendFileToAccessory(fv);
                log.debug("UsbAccessoryController", "sendFile: DONE " + path + " sent " + sent +
                        " bytes .. start " + startByte + " length " + fv.getSize());
                // The value is the final file position, including bytes skipped to reach
                // startByte. Example: startByte 500 on a 500-byte file makes skip return 500, the
                // loop queues no chunk, and true is returned.
                return sent > 0;
            } catch (Exception ex) {
                reportError(99, "failed to send "+ path + ": "+ ex.toString());
                return false;
            }
        } else {
            log.error("UsbAccessoryController", "sendFile: PROBLEM invalid header " + fv.toString());
            reportError(90, "invalid file, will not send. " + fv.toString());
        }
        return false;
    }

    @Override
    public void setConnectionListener(final ProgressListener connectionListener) {
        log.verbose("UsbAccessoryController", "setConnectionListener: new listener " + connectionListener);
        log.verbose("UsbAccessoryController", "setConnectionListener: existing mUsbConnectionListener " + this.connectionListener);
        log.verbose("UsbAccessoryController", "setConnectionListener: confirmed connection " + connectionStatus.isComplete());
        // The new listener immediately receives the current accessory state: (2, 1) when the
        // second flag is set, otherwise (2, 2). These are the same values notifyAccessoryConnected
        // and notifyAccessoryDisconnected send.
        this.connectionListener = connectionListener;
        this.connectionListener.onConnectionUpdate(2,
                (connectionStatus.isSecondFlagSet() ? 1 : 2));

    }

    /**
     * Starts or resumes both worker threads under sendLock, then marks the session started. A
     * Thread cannot be started twice, so only a null or TERMINATED thread is replaced. An existing
     * sender thread gets messageSender.start() instead, and an existing controller thread just has
     * running set again. notifySessionStarted comes last, so waitForPeerSession wakes after both
     * threads exist.
     */
    @Override
    public void startPeerSession() {
        log.info("UsbAccessoryController", "startPeerSession: " + this +
                " CURRENT ACTIVE THREAD .. " + Thread.currentThread());
        log.debug("UsbAccessoryController", "startPeerSession: running? .. "
                + isRunning() + " @" + Utils.timestamp());
        log.debug("UsbAccessoryController", "startPeerSession: session started? " + isSessionStarted());
        log.debug("UsbAccessoryController", "startPeerSession: connection confirmed ? " + connectionStatus.isComplete());
        log.debug("UsbAccessoryController", "startPeerSession: current message sender .. " + messageSender);
        log.debug("UsbAccessoryController", "startPeerSession: current message sender .. " + messageSender.describe());
        log.debug("UsbAccessoryController", "startPeerSession: current message queue .. " + sendingQueue);
        log.info("UsbAccessoryController", "startPeerSession: existing mMessageSenderThread " + messageSenderThread
                + ", state " + (messageSenderThread == null ? "-" : messageSenderThread.getState()));
        log.info("UsbAccessoryController", "startPeerSession: existing mUsbControllerThread " + controllerThread
                + ", state " + (controllerThread == null ? "-" : controllerThread.getState()));


        // only recreate message sender thread if it is null or TERMINATED
        synchronized (sendLock) {
            if (messageSenderThread == null || messageSenderThread.getState().equals(Thread.State.TERMINATED)) {
                messageSenderThread = new Thread(messageSender);
                // The millisecond timestamp keeps the names of successive threads distinct in
                // logs.
                messageSenderThread.setName("UsbAccessoryController.MessageSenderThread." +
                        System.currentTimeMillis());
                log.debug("UsbAccessoryController", "startPeerSession: new " +
                        "mMessageSenderThread " + messageSenderThread + ", state " +
                        messageSenderThread.getState());
                messageSenderThread.start();
            } else {
                messageSender.start();
            }
            log.info("UsbAccessoryController", "startPeerSession: mMessageSenderThread " +
                    messageSenderThread + ", state " + messageSenderThread.getState());
        }

        // only recreate controller thread if it is null or TERMINATED
        synchronized (sendLock) {
            // Same rule as for the sender thread. A live controller thread is still inside its
            // outer loop, so setting running again is enough for it to continue.
            if (controllerThread == null || controllerThread.getState().equals(Thread.State.TERMINATED)) {
                controllerThread = new Thread(this);
                controllerThread.setName("UsbAccessoryController.mUsbControllerThread." +
                        System.currentTimeMillis());
                log.debug("UsbAccessoryController", "startPeerSession: new " +
                        "mUsbControllerThread " + controllerThread + ", state " +
                        controllerThread.getState());
                controllerThread.start();
            } else {
                startRunning();
            }
            log.info("UsbAccessoryController", "startPeerSession: mUsbControllerThread " + controllerThread
                    + ", state " + controllerThread.getState());
        }
        notifySessionStarted();
        log.debug("UsbAccessoryController", "startPeerSession: controller running .. "
                + isRunning() + " @" + Utils.timestamp());
        log.debug("UsbAccessoryController", "startPeerSession: session started .. "
                + isSessionStarted());
        log.debug("UsbAccessoryController", "startPeerSession: confirmed connection .. "
                + connectionStatus.isComplete());
        log.debug("UsbAccessoryController", "startPeerSession: message sender .. "
                + messageSender);
        log.debug("UsbAccessoryController", "startPeerSession: message sender .. "
                + messageSender.describe());
        log.debug("UsbAccessoryController", "startPeerSession: message queue .. " + sendingQueue);
        log.info("UsbAccessoryController", "startPeerSession: DONE @" + Utils.timestamp()
                + " .. " + Thread.currentThread());
    }

    @Override
    public void requestFile(final String requestId, final String path, final JSONObject request) {
        // All arguments are ignored; only an error is logged.
        log.error("UsbAccessoryController", "requestFile: TO BE IMPLEMENTED");
    }

    /**
     * Accepts only a FileDescriptor and opens both streams on it: the input side for readMessage,
     * the output side for the sender. Any other object is logged and leaves both streams
     * unchanged. It must run before startPeerSession, because run() exits at once when
     * accessoryInStream is null.
     */
    @Override
    public void setAccessPoint(final Object accessPoint) {
        if (accessPoint instanceof FileDescriptor) {
            final FileDescriptor fileDescriptor = (FileDescriptor) accessPoint;
            accessoryInStream = new FileInputStream(fileDescriptor);
            log.debug("UsbAccessoryController", "setAccessPoint: " +
                    "mAccessoryInStream " + accessoryInStream);
            FileOutputStream fos = new FileOutputStream(fileDescriptor);
            messageSender.setOutputStream(fos);
            log.debug("UsbAccessoryController", "setAccessPoint: mUsbMessageSender " +
                    messageSender);
        } else {
            log.error("UsbAccessoryController",
                    "UsbAccessoryController requires a FileDescriptor to access the device");
        }
    }

    @Override
    public void setDataListener(final StatsListener dataListener) {
        log.verbose("UsbAccessoryController", "setDataListener new dataListener " + dataListener);
        log.verbose("UsbAccessoryController", "setDataListener existing mUsbDataListener " + this.dataListener);
        // Replaces the listener unconditionally and gives the same listener to the sender, so
        // callbacks from both threads reach one place.
        this.dataListener = dataListener;
        messageSender.setListener(dataListener);
    }

    private boolean isSessionStarted() {
        return sessionStarted.get();
    }


    @Override
    public void unsetConnectionListener(final ProgressListener connectionListener) {
        log.verbose("UsbAccessoryController", "unsetConnectionListener: required listener " +
                connectionListener);
        log.verbose("UsbAccessoryController", "unsetConnectionListener: " +
                "existing mUsbConnectionListener " + this.connectionListener);
        // Same identity rule as unsetDataListener, but the sender is not told.
        if (this.connectionListener == connectionListener) {
            this.connectionListener = null;
        }
    }

    /**
     * Takes effect at the next file sent; a send in progress only rechecks it before queueing the
     * digest.
     */
    @Override
    public void setDigestEnabled(final boolean digestEnabled) {
        this.digestEnabled = digestEnabled;
    }

    /**
     * Drops both listeners first, so no callbacks fire during teardown. It then stops the session,
     * closes the input stream and lets the sender release its resources. stopPeerSession returns
     * early if no session was started. After cleanup, setAccessPoint must be called again before
     * run() can read.
     */
    @Override
    public void cleanup() {
        log.debug("UsbAccessoryController", "cleanup: running? " + isRunning());
        log.debug("UsbAccessoryController", "cleanup: session started? "
                + isSessionStarted());
        log.debug("UsbAccessoryController", "cleanup: connection confirmed? "
                + connectionStatus.isComplete());
        dataListener = null;
        connectionListener = null;
        stopPeerSession(null);
        closeAccessoryInStream();
        if (messageSender != null) {
            messageSender.cleanup();
        }
        log.info("UsbAccessoryController", "cleanup: DONE");
    }

    /**
     * Queues a plain text transfer instruction for the peer.
     *
     * @param transferInstruction e.g. "com.zenlerio.jio.otg.START.ACCESSORY"
     * @param priority            passed on to {@link #addToSendingQueue(TransferReport, int)}
     */
    private boolean sendInstruction(final String transferInstruction, int priority) {
        log.info("UsbAccessoryController", "sendInstruction: priority " + priority);
        // The entry always carries state 1; priority does not change it.
        TransferReport statusReport = new TransferReport(
                new UsbMessage(transferInstruction), 1);
        log.debug("UsbAccessoryController", "sendInstruction: SenderQueueEntry " + statusReport);
        log.debug("UsbAccessoryController", "sendInstruction: mUsbMessageSender " +
                messageSender.describe());
        return addToSendingQueue(statusReport, priority);
    }

    /**
     * {@link #addToSendingQueue(TransferReport, int)}
     *
     * @param entry an object witch either contains the JSON object to be sent, or a FIleHeader which can be used to create it
     * @return true if adding the entry to the sending queue was successful, false if it failed
     */
    private boolean enqueueMessage(final TransferReport entry) {
        // Every caller in this class queues with priority 1, so this is the shared entry point for
        // messages.
        return addToSendingQueue(entry, 1);
    }

    /**
     * add a message to the sending queue, retrying while the controller is running
     *
     * @param entry    an object witch either contains the JSON object to be sent, or a FIleHeader which can be used to create it
     * @param priority only logged by the caller, the entry is always added at the tail of the queue
     * @return true if message was queued
     */
    private boolean addToSendingQueue(final TransferReport entry, final int priority) {
        log.info("UsbAccessoryController", "addMessageToSendingQueue: running? " + isRunning()
                + ", current queue size " + sendingQueue.size() + ", capacity " +
                sendingQueue.remainingCapacity());
        log.debug("UsbAccessoryController",
                "addMessageToSendingQueue: connection confirmed? "
                        + connectionStatus.isComplete() +
                        ", session started? " + isSessionStarted());
        boolean done = false;
        int attempt = 0;
        // Retries only while running. An interrupt during a blocking put counts an attempt,
        // reports code 90 and tries again, while stopRunning makes the loop give up and return
        // false. If running is already false, the entry is never queued.
        while (!done && isRunning()) {
            try {
                sendingQueue.put(entry);
                log.debug("UsbAccessoryController", "addMessageToSendingQueue: now queue size "
                        + sendingQueue.size() + ", capacity " + sendingQueue.remainingCapacity());
                done = true;
            } catch (InterruptedException ex) {
                attempt++;
                log.error("UsbAccessoryController", "addMessageToSendingQueue: tried " + attempt
                        + " sending queue size was " + sendingQueue.size()
                        + " now " + sendingQueue.size() + " .. " + ex.toString());
                reportError(90, "problem adding message to queue " + ex.toString());
            }
        }
        log.debug("UsbAccessoryController", "addMessageToSendingQueue: entry queued? "
                + done + ", thread running? " + isRunning());
        return done;
    }


    /**
     * Stops the peer session and the threads serving it.
     *
     * @param cancellationRequest cancel message to send to the peer, or null to send the stop instruction
     */
    @Override
    public void stopPeerSession(final JSONObject cancellationRequest) {
        // Called from cleanup with null as well as by callers that want to cancel; a null request
        // means STOP.ACCESSORY is sent when the host flag is set.
        log.info("UsbAccessoryController", "stopPeerSession: CURRENT ACTIVE THREAD .. " + Thread.currentThread());
        log.info("UsbAccessoryController", "stopPeerSession: cancel request? "
                + (cancellationRequest != null));
        log.info("UsbAccessoryController", "stopPeerSession: session started .. "
                + isSessionStarted());

        // nothing to stop if the session has not started
        if (!isSessionStarted()) {
            log.info("UsbAccessoryController", "stopPeerSession: mMessageSenderThread " +
                    (messageSenderThread == null ? "-" : messageSenderThread.getName() + " " +
                            messageSenderThread.getState()));
            log.info("UsbAccessoryController", "stopPeerSession: mUsbControllerThread " +
                    (controllerThread == null ? "-" : controllerThread.getName() + " " +
                            controllerThread.getState()));
            log.info("UsbAccessoryController", "stopPeerSession: session already stopped");
            return;
        }

        log.debug("UsbAccessoryController", "stopPeerSession: controller running .. "
                + isRunning() + " @" + Utils.timestamp());
        log.debug("UsbAccessoryController", "stopPeerSession: session started .. "
                + isSessionStarted());
        log.debug("UsbAccessoryController", "stopPeerSession: current message sender .. " +
                messageSender);
        log.debug("UsbAccessoryController", "stopPeerSession: current message sender .. " +
                messageSender.describe());
        log.debug("UsbAccessoryController", "stopPeerSession: confirmed connection .. " +
                connectionStatus.isComplete());
        log.debug("UsbAccessoryController", "stopPeerSession: host connected .. " +
                connectionStatus.isFirstFlagSet());
        log.debug("UsbAccessoryController", "stopPeerSession: accessory " +
                "connected .. " + connectionStatus.isSecondFlagSet());

        // The order matters. The peer is signalled and the queue drained while running is still
        // true, because addToSendingQueue queues nothing once running is false. Only then are the
        // handshake reset, running cleared and the session ended, which lets the controller's
        // loops exit.
        signalPeerToStop(cancellationRequest);
        connectionStatus.reset();
        stopRunning();
        clearSessionStarted();

        // stop the message sender thread and wait for it to finish
        synchronized (sendLock) {
            log.info("UsbAccessoryController", "stopPeerSession: mMessageSenderThread " + messageSenderThread);
            if (messageSenderThread != null) {
                // The sender is stopped and interrupted, entries still queued are discarded, and
                // the caller then waits up to 2 seconds for the thread to end. The field is
                // cleared only if the thread actually terminated, so startPeerSession will not
                // start a second sender while this one lingers.
                messageSender.stop();
                log.debug("UsbAccessoryController", "stopPeerSession: message sender is sending? " +
                        messageSender.isRunning());

                messageSenderThread.interrupt();
                log.debug("UsbAccessoryController", "stopPeerSession: " +
                        "mMessageSenderThread after cleanup .. is interrupted? " + messageSenderThread.isInterrupted());
                log.debug("UsbAccessoryController", "stopPeerSession: current message queue .. "
                        + sendingQueue);
                sendingQueue.clear();
                log.debug("UsbAccessoryController", "stopPeerSession: cleared current message queue .. "
                        + sendingQueue);

                log.debug("UsbAccessoryController", "stopPeerSession: mMessageSenderThread is alive ? " +
                        messageSenderThread.isAlive());
                log.debug("UsbAccessoryController", "stopPeerSession: mMessageSenderThread state "
                        + messageSenderThread.getState());

                if (messageSenderThread.isAlive()) {
                    try {
                        log.info("UsbAccessoryController", "stopPeerSession: join mMessageSenderThread " + messageSenderThread);
                        messageSenderThread.join(2000);
                        log.debug("UsbAccessoryController", "stopPeerSession: " +
                                "returned from join mMessageSenderThread " + messageSenderThread);
                    } catch (InterruptedException ex) {
                        // the goal is to be sure that the mMessageSenderThread has terminated
                        log.error("UsbAccessoryController", "stopPeerSession: mUsbControllerThread " + ex.toString());
                    }
                }

                log.debug("UsbAccessoryController", "stopPeerSession: " +
                        "mMessageSenderThread is interrupted? " + messageSenderThread.isInterrupted());
                log.debug("UsbAccessoryController", "stopPeerSession: mMessageSenderThread is now alive ? " +
                        messageSenderThread.isAlive());
                log.debug("UsbAccessoryController", "stopPeerSession: mMessageSenderThread state "
                        + messageSenderThread.getState());

                if(messageSenderThread.getState().equals(Thread.State.TERMINATED)){
                    messageSenderThread = null;
                } else {
                    log.error("UsbAccessoryController", "stopPeerSession: MESSAGE SENDER THREAD IS NOT TERMINATED YET!!!");
                }
            }
        }

        // cleanup controller thread
        synchronized (sendLock) {
            log.info("UsbAccessoryController", "stopPeerSession: mUsbControllerThread " + controllerThread);
            if (controllerThread != null) {
                // The interrupt can end a pause() on the controller thread, and the join waits up
                // to 2 seconds. A read blocked on the FileInputStream does not respond to
                // interrupts, so the thread may outlive the join; it then stays referenced and an
                // error is logged.
                controllerThread.interrupt();
                log.debug("UsbAccessoryController", "stopPeerSession: " +
                        "mUsbControllerThread is interrupted? " + controllerThread.isInterrupted());

                log.debug("UsbAccessoryController", "stopPeerSession: mUsbControllerThread is alive? " +
                        controllerThread.isAlive());
                log.debug("UsbAccessoryController", "stopPeerSession: mUsbControllerThread state "
                        + controllerThread.getState());

                if (controllerThread.isAlive()) {
                    try {
                        log.info("UsbAccessoryController", "stopPeerSession: join mUsbControllerThread " + controllerThread);
                        controllerThread.join(2000);
                        log.debug("UsbAccessoryController", "stopPeerSession: " +
                                "returned from join mUsbControllerThread " + controllerThread);
                    } catch (InterruptedException ex) {
                        log.error("UsbAccessoryController", "stopPeerSession: mUsbControllerThread " + ex.toString());
                    }
                }
                log.debug("UsbAccessoryController", "stopPeerSession: " +
                        "mUsbControllerThread is now interrupted? " + controllerThread.isInterrupted());
                log.debug("UsbAccessoryController", "stopPeerSession: mUsbControllerThread is now alive? " +
                        controllerThread.isAlive());
                log.debug("UsbAccessoryController", "stopPeerSession: mUsbControllerThread state "
                        + controllerThread.getState());
                if(controllerThread.getState().equals(Thread.State.TERMINATED)){
                    controllerThread = null;
                } else {
                    log.error("UsbAccessoryController", "stopPeerSession: USB CONTROLLER THREAD IS NOT TERMINATED YET!!!");
                }
            }
        }

        log.debug("UsbAccessoryController", "stopPeerSession: controller " +
                "running .. " + isRunning() + " @" + Utils.timestamp());
        log.debug("UsbAccessoryController", "stopPeerSession: session started .. "
                + isSessionStarted());
        log.debug("UsbAccessoryController", "stopPeerSession: confirmed connection .. "
                + connectionStatus.isComplete());
        log.debug("UsbAccessoryController", "stopPeerSession: message sender .. " +
                messageSender.describe());
        log.debug("UsbAccessoryController", "stopPeerSession: message queue .. " + sendingQueue);
        log.info("UsbAccessoryController", "stopPeerSession: DONE @" + Utils.timestamp()
                + " .. " + Thread.currentThread());
    }

    /**
     * Streams a file into the send queue and returns the final position, or 0 after any exception.
     * It skips to the start byte, reports onFileStart and queues the header JSON. It then queues
     * chunks while the session lasts and the position is below size, finally adding an MD5 digest
     * message when enabled. Skipped bytes bypass DigestInputStream's read, so the digest covers
     * only bytes read after startByte.
     */
    private long sendFileToAccessory(final FileHeader header) {
        log.verbose("UsbAccessoryController", "sendFileToAccessory: " + header);
        long pos = 0;

        DigestInputStream digestInputStream = null;
        try {
            String id = header.getId();
            String path = header.getPath();
            long size = header.getSize();
            long skipTo = header.getStartByte();

            if (digestEnabled) {
                // Reset only when digesting; with on(false) set below, no bytes are added to the
                // digest anyway.
                md5Digest.reset();
            }
            digestInputStream = new DigestInputStream(
                    new FileInputStream(new File(path)), this.md5Digest);
            digestInputStream.on(digestEnabled);
            // skip can return fewer bytes than requested; pos starts from the actual count, so
            // chunk positions follow what was really skipped.
            pos = digestInputStream.skip(skipTo);
            if (dataListener != null) {
                dataListener.onFileStart(id, pos, size);
            }

            // queue the file header message
            UsbMessage usbMessage = new UsbMessage(header.toJson());
            // The header entry goes in before any chunk, and the queue is FIFO, so the sender
            // takes the header first.
            enqueueMessage(new TransferReport(header.getId(), header.getSize(), pos, usbMessage,
                    1));
            int n;
            int state;
            long written;
            while (isSessionStarted()) {
                // A new array is allocated on every pass, so an array handed to a queued full-size
                // UsbMessage is never reused by the next read.
                byte[] b = new byte[163832];
                n = digestInputStream.read(b, 0, b.length);
                UsbMessage usbMsg;
                // Example with size 400000 and reads that fill the buffer: reads of 163832, 163832
                // and 72336 bytes give positions 163832, 327664 and 400000 with states 2, 2 and 1.
                // On the next pass pos equals size and the loop ends.
                if (n != -1 && (pos < size)) {
                    if ((b.length - n) != 0) { // only the last buffer is likely to be smaller
                        byte[] shrunkBytes = new byte[n];
                        System.arraycopy(b, 0, shrunkBytes, 0, n);
                        usbMsg = new UsbMessage(shrunkBytes);
                    } else {
                        usbMsg = new UsbMessage(b);
                    }
                    written = pos + n;
                    // State is 1 once written reaches size, so a short final read still ends with
                    // 1. If the file holds fewer bytes than size, read returns -1 first and the
                    // last queued chunk keeps state 2.
                    state = (written >= size) ? 1 : 2;

                    enqueueMessage(new TransferReport(id, size, pos, usbMsg, state));

                    pos = written;
                    if (dataListener != null) {
                        dataListener.onFileChunk(id, size, pos);
                    }
                } else {
                    break;
                }
            }
            // Skipped when the session ended during the loop, so a digest of a partial read is
            // never queued.
            if (digestEnabled && isSessionStarted()) {
                FileDigest fileDigest = new FileDigest(id, md5Digest.digest());
                UsbMessage digestMsg = new UsbMessage(fileDigest.toJson());
                enqueueMessage(new TransferReport(id, size, pos, digestMsg,
                        1));
            }
            log.verbose("UsbAccessoryController", "sendFileToAccessory: sent " + id + " DONE");
        } catch (Exception e) {
            log.error("UsbAccessoryController", "sendFileToAccessory: error " + e.toString());
            reportError(99, "failed to send " + header.getPath() + ": " + e.toString());
            // The position is reported as 0, so sendFile returns false even if chunks were already
            // queued.
            pos = 0;
        } finally {
            try {
                if (digestInputStream != null) {
                    digestInputStream.close();
                }
            } catch (IOException ex) {
                // ignored, the file has been read
            }
        }
        return pos;
    }

    /**
     * Possible data types are 1 (plain instruction), 2 (JSON) or 3 (binary data).
     *
     * @param dataType one of the 3 possible incoming data types
     * @return true if dataType matches one of the expected data types for the state the
     * application is in - return false otherwise
     */
    private boolean isValidDataType(final int dataType) {
        // Before the handshake completes, only plain instructions (type 1) pass, so early JSON or
        // binary data is dropped by readMessage. Afterwards types 1 to 3 are accepted.
        log.info("UsbAccessoryController", "validDataType: " + dataType);
        log.verbose("UsbAccessoryController", "validDataType: connection confirmed? "
                + connectionStatus.isComplete());
        if (!connectionStatus.isComplete()) {
            return dataType == 1;
        } else {
            return (dataType == 3 ||
                    dataType == 2 ||
                    dataType == 1);
        }
    }

    /**
     * Timed wait on the shared waitLock, so session notifications end it early. An interrupt also
     * ends it; catching InterruptedException leaves the thread's interrupt flag cleared.
     */
    private void pause(long delay) {
        synchronized (waitLock) {
            try {
                waitLock.wait(delay);
            } catch (InterruptedException ex) {
                // cleaning up or other .. don't care
                log.error("UsbAccessoryController", "pause: waiting interrupted");
            }
        }
    }

    /**
     * reads data incoming from the microUSB port
     *
     * reads data into the 1024 byte buffer. Data types:
     * <ul>
     *     <li>1 = plain instruction</li>
     *     <li>2 = JSON</li>
     *     <li>3 = binary data</li>
     * </ul>
     *
     * @param bytesToRead bytes left over from the previous read, or null
     * @return bytes read beyond the end of this message, or null
     */
    private ByteBuffer readMessage(final ByteBuffer bytesToRead) throws Exception {
        // Each frame has 8 header bytes holding a type and a payload length, followed by the
        // payload. Without carried-over bytes, the header comes from a fresh read; with them, it
        // comes from the overflow buffer. The payload is then filled from further reads. Anything
        // read past its end is returned, and the loops in run() and waitForConnection pass it back
        // in on the next call.
        long start = System.currentTimeMillis();
        // read data type
        int incomingDataLen;
        int dataType;
        ByteBuffer result = null;
        ByteBuffer message;
        if (bytesToRead == null) {
            incomingDataLen = readIncomingData();
            // A failed or empty read leaves nothing to parse; the short pause keeps a repeatedly
            // failing read from spinning.
            if (incomingDataLen <= 0) {
                pause(10);
                return null;
            } else {
                // fine to decode incoming data type from the buffer now
                dataType = Utils.bytesToInt(readBuffer, 0, 2);
                if (!isValidDataType(dataType)) {
                    log.error("UsbAccessoryController", "handleIncomingData: " +
                            "DATA MESSAGE TYPE " + dataType + " INVALID ... IGNORE "
                            + this + " .. " + Thread.currentThread());
                    return null;
                }
                // The payload starts after the 8-byte header. In a fresh read, type and length are
                // decoded from fixed offsets 0 and 4.
                int offset = 8;
                // get the length of the data to read
                int toRead = Utils.bytesToInt(readBuffer, 4, 2);
                // Example: a 1024-byte read with a 100-byte payload gives 1016 data bytes. 100 go
                // into message, and bytes 108 to 1023 (916 bytes) become the returned overflow.
                // With a 2000-byte payload, all 1016 go in and the loop below reads the remaining
                // 984.
                int dataReadInitialBuffer = incomingDataLen - offset;
                message = ByteBuffer.allocate(toRead);
                if (toRead >= dataReadInitialBuffer) {
                    message.put(readBuffer, offset, dataReadInitialBuffer);
                } else {
                    message.put(readBuffer, offset, toRead);
                    byte[] dataOverflow = new byte[dataReadInitialBuffer - toRead];
                    System.arraycopy(readBuffer, toRead + offset, dataOverflow, 0, dataOverflow.length);
                    result = ByteBuffer.wrap(dataOverflow);
                }
            }
        } else {
            // a header split across reads is completed with bytes from the next read
            if (bytesToRead.remaining() < 8) {
                // Fewer than 8 bytes cannot hold a header, so another read is appended and the
                // joined buffer is returned unparsed for the caller to pass back in. If that read
                // fails, the same bytes are returned and tried again.
                incomingDataLen = readIncomingData();
                if (incomingDataLen <= 0) {
                    pause(10);
                    return bytesToRead;
                }
                // Example: 5 leftover bytes and a 1024-byte read make a 1029-byte buffer. flip
                // sets position 0 and limit 1029 for the next call.
                ByteBuffer joined = ByteBuffer.allocate(bytesToRead.remaining() + incomingDataLen);
                joined.put(bytesToRead);
                joined.put(readBuffer, 0, incomingDataLen);
                ((Buffer) joined).flip();
                return joined;
            }
            // fine to decode data type from existing buffer
            dataType = bytesToRead.getInt();
            if (!isValidDataType(dataType)) {
                log.error("UsbAccessoryController", "handleIncomingData: " +
                        "FROM OVERFLOW DATA MESSAGE TYPE " + dataType + " INVALID ... IGNORE "
                        + this + " .. " + Thread.currentThread());
                return null;
            }
            int toRead = bytesToRead.getInt();
            int dataReadOverflowBuffer = bytesToRead.remaining();
            message = ByteBuffer.allocate(toRead);
            // If the overflow holds no more than the payload, all of it goes in and reading
            // continues below. Otherwise the payload is copied from the backing array at the
            // current position, and the rest becomes the next overflow.
            if (toRead >= dataReadOverflowBuffer) {
                message.put(bytesToRead);
            } else {
                byte[] overflow = bytesToRead.array();
                // skip the type and length already read from the overflow
                int dataStart = bytesToRead.position();
                message.put(overflow, dataStart, toRead);
                byte[] dataOverflow = new byte[dataReadOverflowBuffer - toRead];
                System.arraycopy(overflow, dataStart + toRead, dataOverflow, 0, dataOverflow.length);
                result = ByteBuffer.wrap(dataOverflow);
            }
        }
        // read data until we have a complete message
        while (message.hasRemaining()) {
            incomingDataLen = readIncomingData();
            if (incomingDataLen <= 0) {
                if (!isRunning()) {
                    return null;
                }
                pause(10);
                continue;
            }
            int toRemove = message.remaining();
            // Example: with 300 payload bytes missing and a 1024-byte read, 300 bytes complete the
            // message and the other 724 become the overflow.
            if (incomingDataLen > toRemove) {
                // fill the incoming message buffer
                message.put(readBuffer, 0, toRemove);
                byte[] dataOverflow = new byte[incomingDataLen - toRemove];
                System.arraycopy(readBuffer, toRemove, dataOverflow, 0, dataOverflow.length);
                result = ByteBuffer.wrap(dataOverflow);
            } else {
                // add the incoming data to the incoming message buffer
                message.put(readBuffer, 0, incomingDataLen);
            }
        }

        ((Buffer) message).flip();
        // flip switches message from filling to draining, so remaining() equals the payload
        // length.
        byte[] dst = new byte[message.remaining()];
        message.get(dst);
        switch (dataType) {
            case 1:
                try {
                    // Instructions are handled on the controller thread itself, so handshake flags
                    // change before readMessage returns to a loop that checks isComplete().
                    String plain = new String(dst, "UTF-8");
                    handleTransferInstruction(plain);
                } catch (Exception ex) {
                    reportError(90, "handleUsbData: PLAIN " + ex.toString());
                }
                break;
            case 2:
                // A malformed payload throws from here to the caller's catch, which logs it and
                // keeps reading unless the message starts with STOP.
                final JSONObject json = new JSONObject(new String(dst, "UTF-8"));
                // JSON messages are handled on a separate thread
                Thread handleJSONThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleJsonMessage(json);
                        } catch (Exception ex) {
                            reportError(90, "handleUsbData: JSON " + ex.toString());
                        }
                    }
                });
                handleJSONThread.setName("HANDLE JSON MESSAGE");
                handleJSONThread.start();
                break;
            case 3:
                // The whole payload is passed on; handleBinaryData only logs its length.
                handleBinaryData(dst);
                break;
            default:
                log.error("UsbAccessoryController", "handleIncomingData: read UNKNOWN" +
                        " .. " + Thread.currentThread());
                reportError(90, "unknown data type " + dataType);
                break;
        }
        log.debug("UsbAccessoryController", "handleIncomingData: DONE after " +
                (System.currentTimeMillis() - start) + "mSec .. " + Thread.currentThread());
        // Null unless bytes beyond this message were read.
        return result;


    }

    /**
     * @param instruction a special instruction which must match one of the available instruction strings to work
     */
    private void handleTransferInstruction(final String instruction) {
        // Text from the first '@' on is dropped before matching, unless '@' is the first
        // character. Example: "com.zenlerio.jio.otg.START.HOST@abc" matches the START.HOST case.
        if (instruction == null) {
            return;
        }
        String received = (instruction.indexOf("@") > 0)
                ? instruction.substring(0, instruction.indexOf("@")) : instruction;
        switch (received) {
            case "com.zenlerio.jio.otg.STOP.HOST":
                log.info("UsbAccessoryController", "handleTransferInstruction: "
                        + "com.zenlerio.jio.otg.STOP.HOST" + " @" + Utils.timestamp() + " on " + Thread.currentThread());
                // STOP.HOST clears only the host flag; the session and threads keep running.
                connectionStatus.clearFirstFlag();
                log.debug("UsbAccessoryController", "handleTransferInstruction:" +
                        " accessory connected? " + connectionStatus.isSecondFlagSet());
                log.debug("UsbAccessoryController", "handleTransferInstruction:" +
                        " host connected? " + connectionStatus.isFirstFlagSet());
                break;
            case "com.zenlerio.jio.otg.START.HOST":
                log.info("UsbAccessoryController", "handleTransferInstruction: got com.zenlerio.jio.otg.START.HOST on " + Thread.currentThread());
                log.debug("UsbAccessoryController", "handleTransferInstruction:" +
                        " accessory connected? " + connectionStatus.isSecondFlagSet());
                log.debug("UsbAccessoryController", "handleTransferInstruction:" +
                        " host connected? " + connectionStatus.isFirstFlagSet());

                // echo the instruction back to the host
                boolean sent = sendInstruction(received, 1);
                log.debug("UsbAccessoryController", "handleTransferInstruction: " +
                        "echo instruction \"" + received + "\" .. queued? " + sent);
                // The host flag is set only after the echo has been queued, and the connected
                // callback fires only when setFlag returns true.
                if(sent && connectionStatus.setFlag(0)){
                    notifyAccessoryConnected();
                }
                log.debug("UsbAccessoryController", "handleTransferInstruction: got HOST start instruction .. now connection confirmed? " + connectionStatus.isComplete());
                break;
            case "com.zenlerio.jio.otg.START.ACCESSORY":
                log.info("UsbAccessoryController", "handleTransferInstruction: got " +
                        "com.zenlerio.jio.otg.START.ACCESSORY" + " response .. connection status was " + connectionStatus.isComplete());
                log.debug("UsbAccessoryController", "handleTransferInstruction:" +
                        " accessory connected? " + connectionStatus.isSecondFlagSet());
                log.debug("UsbAccessoryController", "handleTransferInstruction:" +
                        " host connected? " + connectionStatus.isFirstFlagSet());
                // The peer echoing START.ACCESSORY is what waitForConnection waits for; setFlag(1)
                // records it and may complete the handshake.
                if(connectionStatus.setFlag(1)){
                    notifyAccessoryConnected();
                }
                log.debug("UsbAccessoryController", "handleTransferInstruction: " +
                        "got ACCESSORY response .. now connection confirmed? " +
                        connectionStatus.isComplete());
                break;
            default:
                log.error("UsbAccessoryController", "handleTransferInstruction: don't recognise \"" + received + "\"");
                break;
        }
    }

    /**
     * The payload is not kept; only its length is logged.
     */
    private void handleBinaryData(final byte[] binary) {
        log.error("UsbAccessoryController", "handleBinaryData: TO BE IMPLEMENTED .. received " + binary.length + " bytes");
    }

    /**
     * @param errorCode error type passed to the data listener
     * @param message   contains information which can be of use in diagnosing / fixing the issue
     */
    private void reportError(final int errorCode, final String message) {
        // A local copy keeps the check and the call on one listener if another thread unsets it.
        // Without a data listener, errors passed here reach no one.
        StatsListener listener = dataListener;
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }
}
