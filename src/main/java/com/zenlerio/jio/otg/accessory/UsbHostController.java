package com.zenlerio.jio.otg.accessory;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zenlerio.jio.otg.DebugLogger;
import com.zenlerio.jio.otg.ProgressListener;
import com.zenlerio.jio.otg.StatsListener;
import com.zenlerio.jio.otg.Utils;
import com.zenlerio.jio.otg.transfer.FileChunk;
import com.zenlerio.jio.otg.transfer.FileDigest;
import com.zenlerio.jio.otg.transfer.FileHeader;
import com.zenlerio.jio.otg.transfer.HandshakeState;
import com.zenlerio.jio.otg.transfer.TransferFile;
import com.zenlerio.jio.otg.transfer.UsbInterfaceInfo;
import com.zenlerio.jio.otg.transfer.UsbMessage;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host side of a USB link to a peer device. run() executes on usbControllerThread and reads framed
 * messages: type 1 carries instruction strings, type 2 JSON (file headers, digests, other
 * messages) and type 3 binary file data, which is queued to fileSaver on filePartSaverThread. A
 * session begins in startPeerSession() and ends in stopPeerSession(); cleanup() ends the session and
 * closes the device.
 */
public class UsbHostController implements SenderController, Runnable {
    private static final DebugLogger LOG = DebugLogger.getInstance();
    private static final Object THREAD_LOCK = new Object();
    /**
     * Static, so one lock is shared by every instance in the process; a notifyAll from any
     * instance wakes the pauses of all of them.
     */
    private static final Object WAIT_LOCK = new Object();
    private static final Object BYTE_LOCK = new Object();

    private final Context context;
    private final BlockingQueue<FileChunk> fileSaveQueue;
    private final FileSaver fileSaver;
    /**
     * One 16 KB buffer reused for every read. Only the controller thread reads into it, and
     * leftover bytes are copied out before the next read overwrites it.
     */
    private final byte[] readBuffer = new byte[16384];
    private final HandshakeState connectionStatus = new HandshakeState();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean sessionStarted = new AtomicBoolean(false);
    private final HashMap<String, TransferFile> transferringFiles = new HashMap<>();
    private UsbInterfaceInfo usbInterface;
    private UsbDeviceConnection usbConnection;
    private Thread usbControllerThread;
    private Thread filePartSaverThread;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private TransferFile currentReceivingFile;
    private StatsListener dataListener;
    private ProgressListener controllerListener;
    private int fileCount;
    private long totalBytes;
    private long startTimeNanos;
    private boolean digestEnabled = true;
    private HashMap<String, String> requestedFileNames = new HashMap<>();

    /**
     * Queue bound example: 50 chunks of at most 163832 bytes each keep queued file data under
     * about 8.2 MB.
     */
    public UsbHostController(final Context context) {
        super();

        this.context = context;

        // limit in memory number of file chunks being saved to reduce use of memory resources
        this.fileSaveQueue = new ArrayBlockingQueue<>(50);

        // create file saver to use with instances of this class
        this.fileSaver = new FileSaver(fileSaveQueue);

        LOG.info("UsbHostController", "new UsbHostController instance @" + Utils.timestamp() + " " + this);
    }

    /**
     * Opens and claims the device once, and reuses the open connection on later calls. Any failure
     * reports code 99, marks the controller not running and returns null. On success, index 0 is
     * the read endpoint and index 1 the write endpoint.
     */
    private UsbEndpoint[] openEndpoints() {

        if (usbInterface == null) {
            reportError(99, "no interface set!");
            markNotRunning();
            return null;
        }

        UsbDevice usbDevice = usbInterface.getDevice();

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        LOG.debug("UsbHostController", "we have permission to open " + usbDevice.getDeviceName());

        if (usbConnection == null) {
            usbConnection = usbManager.openDevice(usbDevice);
            if (null == usbConnection) {
                reportError(99, "no connection available to device " + usbDevice);
                markNotRunning();
                return null;
            }
            LOG.debug("UsbHostController", "connection created " + usbConnection);

            UsbInterface usbInterface = this.usbInterface.getInterface();
            LOG.debug("UsbHostController", "we will try claim interface " + usbInterface);

            // force=true asks Android to detach any kernel driver bound to the interface before
            // claiming it.
            if (!usbConnection.claimInterface(usbInterface, true)) {
                reportError(99, "unable to claim interface " + usbInterface + " for device " + usbDevice);
                markNotRunning();
                return null;
            }
        }

        HashMap<String, UsbEndpoint> endpoints = usbInterface.getEndpointsByDirection();
        UsbEndpoint read = endpoints.get("reading");
        UsbEndpoint write = endpoints.get("writing");
        if (read == null || write == null) {
            reportError(99, "unable to get endpoint for " + (read == null ? "read " : "") + "" + (write == null ? "write" : ""));
            markNotRunning();
            return null;
        }

        return new UsbEndpoint[]{
                read,
                write
        };
    }

    private boolean isRunning() {
        return running.get();
    }

    private boolean isSessionStarted() {
        return sessionStarted.get();
    }

    private void notifyControllerConnected() {
        if (controllerListener != null) {
            controllerListener.onConnectionUpdate(1, 1);
        }
    }

    private void markRunning() {
        running.set(true);
    }

    private void markSessionStarted() {
        sessionStarted.set(true);
        synchronized (WAIT_LOCK) {
            WAIT_LOCK.notifyAll();
        }
    }

    private void startTransferSession() {
        // requestedFileNames maps a requested path to its transfer id, filled by requestFile. The
        // entry is removed so each request is matched only once. With no entry, the file is
        // registered under a null id, which HashMap accepts.
        String fileId = requestedFileNames.remove(currentReceivingFile.getFilePath());
        LOG.debug("UsbHostController", "startTransferSession: fileId " + fileId);
        transferringFiles.put(fileId, currentReceivingFile);
        currentReceivingFile.setTransferId(fileId);
        currentReceivingFile.notifyStarted();
        LOG.debug("UsbHostController", "startTransferSession: " + currentReceivingFile);
    }

    private void markNotRunning() {
        running.set(false);
    }

    private void markSessionStopped() {
        sessionStarted.set(false);
        synchronized (WAIT_LOCK) {
            WAIT_LOCK.notifyAll();
        }
    }

    /**
     * Handshake loop for one session. It sends START.HOST, then reads one message, and repeats
     * until the handshake completes or the session or controller stops. A failed send retries
     * after 10 ms without reading. Each read can block for up to 10 s. Leftover bytes are carried
     * between rounds.
     */
    private void waitForConnection() {

        // Clearing the first flag makes every new session wait for a fresh START.HOST reply, even
        // if the flag was set before.
        connectionStatus.clearFirstFlag();

        ByteBuffer dataBuffer = null;

        while (isRunning() && isSessionStarted()) {
            if (!sendInstruction("com.zenlerio.jio.otg.START.HOST")) {
                LOG.info("UsbHostController", "waitForConnection: wait and send again");
                pause(10L);
                continue;
            }

            // get any data available
            dataBuffer = handleIncomingData(dataBuffer);

            if (connectionStatus.isComplete()) {
                break;
            }
        }
    }

    /**
     * Blocks the controller thread between sessions. Returns once a session starts, or as soon as
     * the controller is marked not running.
     */
    private void waitForPeerSession() {

        while (!isSessionStarted()) {
            LOG.debug("UsbHostController", "waitForPeerSession: " + this + " wait for session to start");
            // pause(0) has no timeout. This thread sleeps until markSessionStarted or
            // markSessionStopped notifies WAIT_LOCK, or until it is interrupted, and then rechecks
            // both flags.
            synchronized (WAIT_LOCK) {
                if (!isSessionStarted()) {
                    pause(0);
                }
            }
            if (!isRunning()) {
                // if the connection terminates quit the loop
                break;
            }
        }
        LOG.debug("UsbHostController", "waitForPeerSession: " + this + " wait over. " + usbControllerThread);
    }

    // this runs in a background thread so we can execute blocking code
    @Override
    public void run() {

        // prepare readEndpoint and writeEndpoint on mUsbInterface
        UsbEndpoint[] endpoints = openEndpoints();
        // The thread ends here before any session. The next startPeerSession() finds it terminated and
        // starts a new one.
        if (endpoints == null) {
            reportError(99, "we can't get working endpoints to the peer device");
            return;
        } else {
            LOG.info("UsbHostController", "run: we can start communicating with the accessory device");
            markRunning();
        }

        readEndpoint = endpoints[0];
        writeEndpoint = endpoints[1];

        // One iteration per session: wait for it, complete the handshake, then read until the
        // session stops, the handshake is undone or running is cleared. The loop ends only once
        // running is cleared.
        while (isRunning()) {

            // wait until our session is started
            waitForPeerSession();

            // uses mInterface and notifies UI
            waitForConnection();

            // Starts from a fresh read; leftover bytes from the handshake rounds are not carried
            // over.
            ByteBuffer dataBuffer = null;

            // and now a similar loop waiting for incoming data
            while (connectionStatus.isComplete() && isSessionStarted() && isRunning()) {

                dataBuffer = handleIncomingData(dataBuffer);
            }
        }
        LOG.debug("UsbHostController", "run: mConnectionStatus.isConnectionConfirmed? " + connectionStatus.isComplete());
        LOG.debug("UsbHostController", "run: isSessionStarted? " + isSessionStarted());
        LOG.debug("UsbHostController", "run: isRunning? " + isRunning());

        // Clears the host flag so a later run starts the handshake from scratch.
        connectionStatus.clearFirstFlag();
        LOG.info("UsbHostController", "run: host controller has stopped");
    }

    private void handleJSONMessage(final JSONObject json) {

        if (json == null) {
            return;
        }
        try {

            if (json.has("FILE")) {

                LOG.error("UsbHostController", "handleJSONMessage: new file");

                FileHeader fileHeader = new FileHeader(json.getJSONObject("FILE"));
                LOG.debug("UsbHostController", "handleJSONMessage: new file: file header <" + fileHeader + ">");

                // Only one incoming file at a time. A new FILE header while another file is open
                // is logged and skipped, and binary data keeps going to the open file.
                if (currentReceivingFile != null) {
                    LOG.error("UsbHostController", "handleJSONMessage: new file: WE ALREADY HAVE A FILE BEING RECEIVED .. " + currentReceivingFile);
                    LOG.error("UsbHostController", "handleJSONMessage: new file: mTransferringFiles " + transferringFiles);
                    return;
                }

                try {

                    // Files are numbered from 1 per controller instance. digestEnabled is read here,
                    // so setDigestEnabled affects only files whose header arrives later.
                    currentReceivingFile = new TransferFile(++fileCount, fileHeader, digestEnabled, new TransferListener() {
                        @Override
                        public void onStart(final String fileId, final long bytesWritten, final long expectedSize) {

                            // Set once, at the first start report, and never reset in this
                            // class, so the overall rate below spans every file received since
                            // then.
                            if (startTimeNanos == 0) {
                                startTimeNanos = System.nanoTime();
                            }

                            LOG.debug("UsbHostController", "handleJSONMessage.onStart: expected size " + expectedSize + ", current size " + bytesWritten);

                            if (dataListener != null) {
                                dataListener.onFileStart(fileId, bytesWritten, expectedSize);
                            }
                        }

                        @Override
                        public void onChunkWritten(final String fileId, final long bytesWritten, final long expectedSize) {
                            if (dataListener != null) {
                                dataListener.onFileChunk(fileId, bytesWritten, expectedSize);
                            }
                        }

                        @Override
                        public void onProgress(final String fileId, final long bytesWritten, final long expectedSize) {
                            if (dataListener != null) {
                                dataListener.onFileProgress(fileId, bytesWritten, expectedSize);
                            }
                        }

                        @Override
                        public void onComplete(final String fileId, final long bytes, final double fileRunningAverage, final double[] timeWindowAverage) {

                            // totalBytes is the byte total across all files; the overall rate is
                            // computed from it and startTimeNanos.
                            synchronized (BYTE_LOCK) {
                                totalBytes += bytes;
                            }

                            LOG.debug("UsbHostController", "handleJSONMessage: .onComplete .. signal completion of " + fileId + " to " + dataListener);

                            // remove from the list of transferring/received files
                            finishTransferSession(fileId, null);

                            if (dataListener != null) {
                                dataListener.onFileComplete(fileId, bytes);
                            }


                            double dataRunningAverage;
                            dataRunningAverage = Utils.computeRate(startTimeNanos, System.nanoTime(), totalBytes);
                            LOG.info("UsbHostController", "handleJSONMessage: .onComplete: file: " + fileId + ", size: " + bytes + " @" + fileRunningAverage + "MB/s");

                            if (dataListener != null) {
                                dataListener.onRates(dataRunningAverage, fileRunningAverage, timeWindowAverage[0], timeWindowAverage[1]);
                            }
                        }

                        @Override
                        public void onError(final String fileId, final String message) {
                            reportError(90, "problem transferring " + fileId + " .. " + message);
                        }
                    });

                    //update transfer id etc and notify listener to start progress bar
                    startTransferSession();
                    currentReceivingFile.notifyStarted();

                    LOG.error("UsbHostController", "handleJSONMessage: new file: now mTransferringFiles " + transferringFiles);


                } catch (FileNotFoundException | NoSuchAlgorithmException ex) {
                    LOG.error("UsbHostController", "handleJSONMessage: problem instantiating TransferFile " + ex.toString());
                    reportError(90, "Problem transferring file #" + fileCount + " .. " + fileHeader.toString());
                }

            } else if (json.has("DIGEST")) {
                LOG.debug("UsbHostController", "handleJSONMessage: got a new file digest .. mCurrentReceivingFile=" + currentReceivingFile);
                LOG.debug("UsbHostController", "handleJSONMessage: mTransferringFiles=" + transferringFiles);
                LOG.debug("UsbHostController", "handleJSONMessage: json " + json);
                LOG.debug("UsbHostController", "handleJSONMessage: key DIGEST, value " + json.get("DIGEST"));
                FileDigest fileDigest = new FileDigest(json.getJSONObject("DIGEST"));
                LOG.debug("UsbHostController", "handleJSONMessage: digest file id " + fileDigest.getFileId());
                // The digest is applied to the file currently being received, keyed by its
                // transfer id; the id inside the digest is only logged. With no file open this
                // throws, and the catch below reports it. Clearing currentReceivingFile lets the
                // next FILE header start a new file.
                finishTransferSession(currentReceivingFile.getTransferId(), fileDigest);
                currentReceivingFile = null;
            } else {
                LOG.debug("UsbHostController", "handleJSONMessage: mUsbDataListener " + dataListener);
                LOG.debug("UsbHostController", "handleJSONMessage: json message " + json.getString("methodName"));
                if (dataListener != null) {
                    dataListener.onJsonMessage(json);
                }
            }
        } catch (Exception ex) {
            reportError(90, "handleJSONMessage: " + ex.toString());
        }

    }

    @Override
    public void unsetDataListener(StatsListener dataListener) {

        if (this.dataListener == dataListener) {
            this.dataListener = null;
        }
    }

    /**
     * Sends only while a session is started, with a 1 s timeout. Any non-negative count counts as
     * sent, so a partial write returns true. Outside a session it returns false without touching
     * the device.
     */
    @Override
    public boolean trySendJson(JSONObject json) {

        UsbMessage usbMessage = new UsbMessage(json);
        //here we'll try to send the json with timeout
        byte[] message = usbMessage.toBytes();

        int sent = -1;

        // don't do anything if we have completed shutting down
        if (sessionStarted.get()) {
            long then = System.nanoTime();
            sent = usbConnection.bulkTransfer(writeEndpoint, message, message.length, 1000);
            if (sent < 0) {
                LOG.error("UsbHostController", "sendJSON: " + sent + " bytes written @" + (System.nanoTime() - then) + "nSec");
                LOG.error("UsbHostController", "sendJSON: failed to send " + message.length + " bytes .. " + usbMessage.describe());
                LOG.error("UsbHostController", "sendJSON: mConnection .. " + usbConnection);
                LOG.error("UsbHostController", "sendJSON: mConnection .. file descriptor " + (usbConnection == null ? "-" : usbConnection.getFileDescriptor()));
                LOG.error("UsbHostController", "sendJSON: mConnection .. serial " + (usbConnection == null ? "-" : usbConnection.getSerial()));
                LOG.error("UsbHostController", "sendJSON: mEndpointWrite .. " + (writeEndpoint == null ? "-" : writeEndpoint.toString()));
                LOG.error("UsbHostController", "sendJSON: connection confirmed? " + connectionStatus.isComplete());
                LOG.error("UsbHostController", "sendJSON: session started? " + isSessionStarted());
                LOG.error("UsbHostController", "sendJSON: is running? " + isRunning());
            }
        }

        return sent >= 0;
    }

    /**
     * Stores the listener and reports state at once: (1, 1) when the host flag is set, (1, 2)
     * otherwise. The argument must not be null.
     */
    @Override
    public void setConnectionListener(ProgressListener controllerListener) {
        this.controllerListener = controllerListener;

        controllerListener.onConnectionUpdate(
                1,
                connectionStatus.isFirstFlagSet() ? 1 : 2
        );
    }

    /**
     * Starts a session. It (re)creates the saver and controller threads, then sets the session
     * flag, which wakes a controller thread waiting in waitForPeerSession. Threads still alive
     * from before are reused through fileSaver.start() and markRunning() rather than replaced, so
     * at most one of each exists.
     */
    @Override
    public void startPeerSession() {
        LOG.info("UsbHostController", "startPeerSession: " + this + " current active thread .. " + Thread.currentThread());
        LOG.debug("UsbHostController", "startPeerSession: running? .. " + isRunning() + " @" + Utils.timestamp());
        LOG.debug("UsbHostController", "startPeerSession: session started? " + isSessionStarted());
        LOG.debug("UsbHostController", "startPeerSession: connection confirmed ? " + connectionStatus.isComplete());
        LOG.debug("UsbHostController", "startPeerSession: mFileSaver " + fileSaver);
        LOG.debug("UsbHostController", "startPeerSession: transferring files " + transferringFiles);
        LOG.debug("UsbHostController", "startPeerSession: file part saving queue " + fileSaveQueue);
        LOG.info("UsbHostController", "startPeerSession: existing mFilePartSaverThread " + filePartSaverThread + ", state " + (filePartSaverThread == null ? "-" : filePartSaverThread.getState()));
        LOG.info("UsbHostController", "startPeerSession: existing mUsbControllerThread " + usbControllerThread + ", state " + (usbControllerThread == null ? "-" : usbControllerThread.getState()));


        // (re)start background thread processing incoming (file) data
        synchronized (THREAD_LOCK) {
            // A terminated Thread cannot be started again, so a new one is created. THREAD_LOCK
            // keeps this check-and-create from racing with the teardown in stopPeerSession.
            if (filePartSaverThread == null || filePartSaverThread.getState().equals(Thread.State.TERMINATED)) {
                filePartSaverThread = new Thread(fileSaver);
                filePartSaverThread.setName("UsbHostController.FilePartSaverThread." + System.currentTimeMillis());
                LOG.info("UsbHostController", "startPeerSession: new mFilePartSaverThread " + filePartSaverThread + ", state " + filePartSaverThread.getState());
                filePartSaverThread.start();
            } else {
                fileSaver.start();
            }
            LOG.info("UsbHostController", "startPeerSession: mFilePartSaverThread " + filePartSaverThread + ", state " + filePartSaverThread.getState());
        }

        // (re)start background thread to transfer accessory data
        synchronized (THREAD_LOCK) {
            if (usbControllerThread == null || usbControllerThread.getState().equals(Thread.State.TERMINATED)) {
                usbControllerThread = new Thread(this);
                usbControllerThread.setName("UsbHostController.mUsbControllerThread." + System.currentTimeMillis());
                LOG.info("UsbHostController", "startPeerSession: new mUsbControllerThread " + usbControllerThread + ", state " + usbControllerThread.getState());
                usbControllerThread.start();

            } else {
                // A live controller thread is reused; setting running keeps the outer loop in
                // run() from exiting.
                markRunning();
            }

            LOG.info("UsbHostController", "startPeerSession: mUsbControllerThread " + usbControllerThread + ", state " + usbControllerThread.getState());
        }

        // this will start establishing contact with the other peer
        markSessionStarted();

        LOG.debug("UsbHostController", "startPeerSession: controller running .. " + isRunning() + " @" + Utils.timestamp());
        LOG.debug("UsbHostController", "startPeerSession: session started .. " + isSessionStarted());
        LOG.debug("UsbHostController", "startPeerSession: confirmed connection .. " + connectionStatus.isComplete());
        LOG.info("UsbHostController", "startPeerSession: DONE @" + Utils.timestamp() + " " + Thread.currentThread());
    }

    @Override
    public boolean sendFile(String path, long startByte) {

        FileHeader fileHeader = new FileHeader(path, startByte);
        LOG.debug("UsbHostController", "sendFile: .. TO BE IMPLEMENTED .. " + fileHeader);


        return false;
    }

    /**
     * Records the transfer id for path before sending the request, so the id is in place
     * when the FILE header arrives.
     */
    @Override
    public void requestFile(String requestId, String path, JSONObject json) {

        requestedFileNames.put(path, requestId);
        boolean requested = trySendJson(json);
        LOG.error("UsbHostController", "requestFile: DONE? " + requested);

    }


    @Override
    public void setAccessPoint(Object arg) {
        if (arg instanceof UsbInterfaceInfo) {
            usbInterface = (UsbInterfaceInfo) arg;
        } else {
            LOG.error("UsbHostController", "UsbHostController requires a JioUsbInterface to access the device");
        }
    }

    @Override
    public void setDataListener(StatsListener dataListener) {

        this.dataListener = dataListener;

    }

    @Override
    public void unsetConnectionListener(ProgressListener controllerListener) {
        if (this.controllerListener == controllerListener) {
            this.controllerListener = null;
        }
    }

    @Override
    public void setDigestEnabled(boolean digestEnabled) {
        this.digestEnabled = digestEnabled;
    }

    /**
     * Tears the link down. Listeners are cleared first, so errors raised during shutdown are not
     * reported. The session is then stopped, giving the controller thread up to 2 s to finish,
     * before the interface is released and the connection closed.
     */
    @Override
    public void cleanup() {

        LOG.debug("UsbHostController", "cleanup: " + this);

        dataListener = null;
        controllerListener = null;

        LOG.debug("UsbHostController", "cleanup: mConnection " + usbConnection + " .. mConnectionConfirmed? " + connectionStatus.isComplete());

        // stop the session, sending a stop instruction to the receiver if it is connected
        stopPeerSession(null);

        // release the interface and close the connection
        synchronized (connectionStatus) {
            // Setting usbConnection to null makes the next openEndpoints() open and claim the
            // device again.
            if (usbConnection != null) {
                UsbInterface interfaceToRelease = (usbInterface == null ? null : usbInterface.getInterface());
                LOG.info("UsbHostController", "cleanup: iface " + interfaceToRelease);
                if (interfaceToRelease != null) {
                    boolean ok = usbConnection.releaseInterface(interfaceToRelease);
                    LOG.info("UsbHostController", "cleanup: iface released? " + ok);
                }

                usbConnection.close();
                usbConnection = null;
                LOG.info("UsbHostController", "cleanup: connection closed");
            }
        }

        LOG.debug("UsbHostController", "cleanup: mConnection " + usbConnection + " .. DONE");
        LOG.info("UsbHostController", "cleanup: DONE");
    }

    /**
     * Ends the current session and does nothing if none is started. A message goes to the peer
     * only when the accessory side has confirmed (second flag): either the given JSON followed by
     * a 500 ms wait, or STOP.HOST when json is null. Then the flags are cleared, both threads are
     * interrupted and joined for up to 2 s each, queued chunks are discarded and the current file
     * is closed.
     */
    @Override
    public void stopPeerSession(final JSONObject json) {
        LOG.info("UsbHostController", "stopPeerSession: current active thread .. " + Thread.currentThread());
        LOG.debug("UsbHostController", "stopPeerSession: cancel request? " + (json != null));
        LOG.debug("UsbHostController", "stopPeerSession: session started? " + isSessionStarted());

        if (!isSessionStarted()) {
            LOG.debug("UsbHostController", "stopPeerSession: mFilePartSaverThread " + (filePartSaverThread == null ? "-" : (filePartSaverThread.getName() + " " + filePartSaverThread.getState())));
            LOG.debug("UsbHostController", "stopPeerSession: mUsbControllerThread " + (usbControllerThread == null ? "-" : (usbControllerThread.getName() + " " + usbControllerThread.getState())));
            LOG.info("UsbHostController", "stopPeerSession: session already stopped");
            return;
        }

        LOG.debug("UsbHostController", "stopPeerSession: controller running .. " + isRunning() + " @" + Utils.timestamp());
        LOG.debug("UsbHostController", "stopPeerSession: session started? " + isSessionStarted());
        LOG.debug("UsbHostController", "stopPeerSession: confirmed connection .. " + connectionStatus.isComplete());
        LOG.debug("UsbHostController", "stopPeerSession: host connected .. " + connectionStatus.isFirstFlagSet());
        LOG.debug("UsbHostController", "stopPeerSession: accessory connected .. " + connectionStatus.isSecondFlagSet());

        // sends a shutdown instruction to the receiver
        if (connectionStatus.isSecondFlagSet()) {
            if (json != null) {
                LOG.debug("UsbHostController", "stopPeerSession: send JSON " + json);
                boolean sent = trySendJson(json);
                LOG.debug("UsbHostController", "stopPeerSession: JSON sent? " + json);
                // give the peer some time to respond
                if (sent) {
                    // The wait is on WAIT_LOCK, so it can end early if another thread notifies.
                    pause(500);
                }
                LOG.debug("UsbHostController", "stopPeerSession: wait over .. cancelling ok?");
            } else {
                // send a simple command to stop
                sendInstruction("com.zenlerio.jio.otg.STOP.HOST");
            }
        }


        // mark service as not running so we can stop the background controller thread and clear session variables
        connectionStatus.reset();
        // Running is cleared before the session flag. The notifyAll in markSessionStopped then
        // wakes waitForPeerSession, which sees the controller is not running and leaves, ending
        // run().
        markNotRunning();
        markSessionStopped();


        // stop background receiving message thread for accessory data transfers
        synchronized (THREAD_LOCK) {
            LOG.info("UsbHostController", "stopPeerSession: mUsbControllerThread " + usbControllerThread);
            if (usbControllerThread != null) {
                // The interrupt ends a pause in progress. The join below waits at most 2 s, so the
                // thread may still be alive afterwards.
                usbControllerThread.interrupt();
                LOG.debug("UsbHostController", "stopPeerSession: mUsbControllerThread is interrupted? " + usbControllerThread.isInterrupted());
                LOG.debug("UsbHostController", "stopPeerSession: mUsbControllerThread is alive? " + usbControllerThread.isAlive());
                LOG.debug("UsbHostController", "stopPeerSession: mUsbControllerThread state " + usbControllerThread.getState());
                if (usbControllerThread.isAlive()) {
                    try {
                        LOG.debug("UsbHostController", "stopPeerSession: join mUsbControllerThread " + usbControllerThread);
                        // wait a couple of seconds
                        usbControllerThread.join(2000);
                        LOG.debug("UsbHostController", "stopPeerSession: returned from join mUsbControllerThread " + usbControllerThread);
                    } catch (InterruptedException ex) {
                        LOG.error("UsbHostController", "stopPeerSession: mUsbControllerThread " + ex.toString());
                    }
                }
                LOG.debug("UsbHostController", "stopPeerSession: mUsbControllerThread is now interrupted? " + usbControllerThread.isInterrupted());
                LOG.debug("UsbHostController", "stopPeerSession: mUsbControllerThread is now alive? " + usbControllerThread.isAlive());
                LOG.debug("UsbHostController", "stopPeerSession: mUsbControllerThread state " + usbControllerThread.getState());
                // a terminated thread cannot be started again, so only drop it once it has terminated
                if (usbControllerThread.getState().equals(Thread.State.TERMINATED)) {
                    // A thread that outlives the join keeps its reference, so startPeerSession() reuses
                    // it instead of starting a second controller thread.
                    usbControllerThread = null;
                } else {
                    LOG.error("UsbHostController", "stopPeerSession: WE SHOULD NOT BE HERE UNLESS STATE IS TERMINATED!!!");
                }
            }
        }


        // stop background file saving thread
        LOG.debug("UsbHostController", "stopPeerSession: file saver saving? " + fileSaver.isRunning());
        LOG.debug("UsbHostController", "stopPeerSession: file part saving queue " + fileSaveQueue);
        synchronized (THREAD_LOCK) {
            LOG.info("UsbHostController", "stopPeerSession: mFilePartSaverThread " + filePartSaverThread);
            if (filePartSaverThread != null) {
                // stop file saver
                fileSaver.stop();

                //empty the queue
                fileSaveQueue.clear();

                // The saver is stopped and the queue emptied before the interrupt. Emptying also
                // frees room for a put in handleBinaryData that is blocked on a full queue. Chunks
                // not yet saved are lost.
                filePartSaverThread.interrupt();
                LOG.debug("UsbHostController", "stopPeerSession: mFilePartSaverThread is interrupted? " + filePartSaverThread.isInterrupted());
                LOG.debug("UsbHostController", "stopPeerSession: mFilePartSaverThread is alive ? " + filePartSaverThread.isAlive());
                LOG.debug("UsbHostController", "stopPeerSession: mFilePartSaverThread state " + filePartSaverThread.getState());
                if (filePartSaverThread.isAlive()) {
                    try {
                        LOG.debug("UsbHostController", "stopPeerSession: join mFilePartSaverThread " + filePartSaverThread);
                        // wait a couple of seconds
                        filePartSaverThread.join(2000);
                        LOG.debug("UsbHostController", "stopPeerSession: returned from join mFilePartSaverThread " + filePartSaverThread);
                    } catch (InterruptedException ex) {
                        LOG.error("UsbHostController", "stopPeerSession: mFilePartSaverThread " + ex.toString());
                    }
                }
                LOG.debug("UsbHostController", "stopPeerSession: mFilePartSaverThread is interrupted? " + filePartSaverThread.isInterrupted());
                LOG.debug("UsbHostController", "stopPeerSession: mFilePartSaverThread is alive ? " + filePartSaverThread.isAlive());
                LOG.debug("UsbHostController", "stopPeerSession: mFilePartSaverThread state " + filePartSaverThread.getState());
                // note that once the thread has terminated we cannot start it again
                if (filePartSaverThread.getState().equals(Thread.State.TERMINATED)) {
                    // Same rule as for the controller thread: only a terminated saver thread is
                    // dropped, and a surviving one is reused by startPeerSession().
                    filePartSaverThread = null;
                } else {
                    LOG.error("UsbHostController", "stopPeerSession: WE SHOULD NOT BE HERE UNLESS STATE IS TERMINATED!!!");
                }
            }
        }


        // forget any files still being received
        LOG.debug("UsbHostController", "stopPeerSession: clear current transferring files .. " + transferringFiles);
        transferringFiles.clear();
        LOG.debug("UsbHostController", "stopPeerSession: now current transferring files .. " + transferringFiles);

        // close the file being received, if any
        LOG.debug("UsbHostController", "stopPeerSession: mCurrentReceivingFile " + currentReceivingFile);
        if (currentReceivingFile != null) {
            currentReceivingFile.cleanup();
            LOG.debug("UsbHostController", "stopPeerSession: now mCurrentReceivingFile " + currentReceivingFile);
            currentReceivingFile = null;
        }


        LOG.debug("UsbHostController", "stopPeerSession: controller running .. " + isRunning() + " @" + Utils.timestamp());
        LOG.debug("UsbHostController", "stopPeerSession: session started .. " + isSessionStarted());
        LOG.debug("UsbHostController", "stopPeerSession: confirmed connection .. " + connectionStatus.isComplete());
        LOG.debug("UsbHostController", "stopPeerSession: file saver saving? " + fileSaver.isRunning());

        LOG.info("UsbHostController", "stopPeerSession: " + this + " DONE @" + Utils.timestamp() + " " + Thread.currentThread());
    }

    /**
     * Decides which message types are accepted. Until the handshake is complete only type 1
     * (instructions) is accepted; afterwards types 1, 2 and 3 are. Every other value is rejected
     * in both states.
     */
    private boolean isValidDataType(final int dataType) {

        boolean result = false;
        // in/out during confirmation of connection
        if (!connectionStatus.isComplete()) {
            if (dataType == 1) {
                result = true;
            }
        } else {
            // for known data types
            switch (dataType) {
                // once the connection is established, strings may need to be sent
                case 1:
                case 2:
                case 3:
                    result = true;
                    break;
            }
        }

        return result;
    }

    private ByteBuffer handleIncomingData(ByteBuffer previousDataBuffer) {
        int dataType;
        int declaredLength;
        int receivedSize;
        // Holds the bytes read past the end of this message, which begin at the next message's
        // header. The caller passes them back in as previousDataBuffer, so the next call parses
        // them without a new USB read.
        ByteBuffer bytesToReturn = null;
        ByteBuffer dataBuffer = null;
        if (previousDataBuffer == null) {
            //read the length specified in the header first
            receivedSize = usbConnection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 10000);

            // dont do anything if there is no data
            if (receivedSize <= 0) {
                // wait a bit just in case there were concurrency issues
                pause(10);
                return null;
            }

            dataType = Utils.bytesToInt(readBuffer, 0, 2);
            // Header layout as read here: type at offset 0, declared payload length at offset 4,
            // payload from offset 8. Lengths from 1 to 163832 are accepted. Any other length
            // discards this whole read, including any further message inside it.
            declaredLength = Utils.bytesToInt(readBuffer, 4, 2);

            // protect against overruns as well as crazy incorrect header site
            if (declaredLength <= 0 || declaredLength > 163832) {
                LOG.error("UsbHostController", "handleIncomingData: declared length is outside valid limits [1,163832] will ignore");
                return null;
            }

            // initialise len bytes to read all the data after we've read 8 bytes
            dataBuffer = ByteBuffer.allocate(declaredLength);

            // how much actual data we read from the buffer
            int actualDataSize = receivedSize - 8;

            // Example: a read of 16384 bytes leaves 16376 payload bytes after the header. With
            // declaredLength 20000, all 16376 go in and the loop below reads the remaining 3624.
            // With declaredLength 100, only bytes 8 to 107 go in, and the other 16276 bytes become
            // bytesToReturn.
            if (declaredLength >= actualDataSize) {
                // we've read all the data we may have
                dataBuffer.put(readBuffer, 8, actualDataSize);
            } else {
                //dont't read more than we declared
                dataBuffer.put(readBuffer, 8, declaredLength);
                // captures any data we've already read
                int remainingDataSize = actualDataSize - declaredLength;
                byte[] prefixedData = new byte[remainingDataSize];
                System.arraycopy(readBuffer, 8 + declaredLength, prefixedData, 0, prefixedData.length);
                bytesToReturn = ByteBuffer.wrap(prefixedData);
            }
        } else {
            // a header split across reads is completed with bytes from the next read
            while (previousDataBuffer.remaining() < 8) {
                receivedSize = usbConnection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 10000);
                if (receivedSize <= 0) {
                    pause(10);
                    return previousDataBuffer;
                }
                ByteBuffer joined = ByteBuffer.allocate(previousDataBuffer.remaining() + receivedSize);
                joined.put(previousDataBuffer);
                joined.put(readBuffer, 0, receivedSize);
                ((Buffer) joined).flip();
                previousDataBuffer = joined;
            }
            // continue with data left over from the previous read
            dataBuffer = previousDataBuffer;
            // The leftover buffer starts with the next header, read here as two 4-byte ints
            // (ByteBuffer is big-endian by default). Unlike a fresh read, the type is checked
            // before the length, and an unaccepted type drops the leftover bytes.
            dataType = dataBuffer.getInt();
            if (!isValidDataType(dataType)) {
                LOG.error("UsbHostController", "handleIncomingData: DATA MESSAGE TYPE " + dataType + " INVALID ... IGNORE");
                return null;
            }

            declaredLength = dataBuffer.getInt();
            int actualDataSize = dataBuffer.remaining();

            // protect against overruns as well as crazy incorrect header site
            if (declaredLength <= 0 || declaredLength > 163832) {
                LOG.error("UsbHostController", "handleIncomingData: declared length is outside valid limits [1,163832] will ignore");
                return previousDataBuffer;
            }

            // initialise len bytes to read all the data after we've read 8 bytes
            dataBuffer = ByteBuffer.allocate(declaredLength);

            if (declaredLength >= actualDataSize) {
                // we've read all the data we may have have
                dataBuffer.put(previousDataBuffer);
            } else {
                byte[] receivedData = previousDataBuffer.array();
                //dont't read more than we declared
                dataBuffer.put(receivedData, previousDataBuffer.position(), declaredLength);
                // captures any data we've already read
                int remainingDataSize = actualDataSize - declaredLength;
                byte[] prefixedData = new byte[remainingDataSize];
                System.arraycopy(receivedData, previousDataBuffer.position() + declaredLength, prefixedData, 0, prefixedData.length);
                bytesToReturn = ByteBuffer.wrap(prefixedData);
            }
        }

        // then read ensuring we have excactly the bytes in the data part of the message
        int remainingDataSize;
        if (dataBuffer != null) {
            // Fills the payload until the declared length is reached. If the session stops first,
            // the loop ends with a partial payload, which is still flipped and dispatched below.
            // Empty or failed reads retry after 2 ms, and each read blocks for up to 10 s.
            while (dataBuffer.hasRemaining() && isSessionStarted()) {

                //read data into readBuffer
                receivedSize = usbConnection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 10000);

                // if nothing was read, wait and try again
                if (receivedSize <= 0) {
                    pause(2);
                    continue;
                }

                // if we have more data than that expected for this message, send the rest to the next part
                remainingDataSize = dataBuffer.remaining();

                if (receivedSize <= remainingDataSize) {
                    dataBuffer.put(readBuffer, 0, receivedSize);
                } else {
                    // we've read enough data, create a new buffer holding the remainder following the amount our currentMessage needs
                    dataBuffer.put(readBuffer, 0, remainingDataSize);
                    // Example: with 500 bytes still missing and 16384 read, 500 complete this
                    // message. The other 15884 bytes, which begin with the next header, are handed
                    // back to the caller.
                    byte[] excessData = new byte[receivedSize - remainingDataSize];
                    System.arraycopy(readBuffer, remainingDataSize, excessData, 0, excessData.length);
                    bytesToReturn = ByteBuffer.wrap(excessData);
                }
            }

            // flip the buffer so it can be read from the begining
            ((Buffer) dataBuffer).flip();

            // The flip above goes through Buffer because ByteBuffer's own flip override exists
            // only on newer Java runtimes. Calling it through Buffer keeps the call resolvable on
            // older ones.
            byte[] outgoingData = new byte[dataBuffer.remaining()];
            dataBuffer.get(outgoingData);

            // For a fresh read this is the only type check. Before the handshake completes only
            // type 1 is dispatched. A rejected message is dropped only after its payload has been
            // consumed, so the stream stays aligned on the next header.
            if (isValidDataType(dataType)) {
                switch (dataType) {
                    case 1:
                        // handle transfer instructions such as START.HOST and START.ACCESSORY
                        handleTransferInstruction(Utils.bytesToString(outgoingData));
                        break;
                    case 2:
                        // file headers, digests and other JSON messages
                        handleJSONMessage(Utils.toJSONObject(outgoingData));
                        break;
                    case 3:
                        // handle binary file data
                        handleBinaryData(outgoingData);
                        break;
                    default:
                        reportError(90, "unknown data type " + dataType);
                }
            } else {
                LOG.error("UsbHostController", "handleIncomingData: DATA MESSAGE TYPE " + dataType + " INVALID ... IGNORE");
            }
        }

        // any excess data
        return bytesToReturn;
    }

    /**
     * Waits on the shared WAIT_LOCK instead of sleeping, so markSessionStarted and
     * markSessionStopped can end any pause early with notifyAll. A duration of 0 waits with no
     * timeout until such a notify or an interrupt. An interrupt only ends the wait: it is logged
     * and the thread's interrupt status stays cleared.
     */
    private void pause(long duration) {
        synchronized (WAIT_LOCK) {
            try {
                WAIT_LOCK.wait(duration);
            } catch (InterruptedException e) {
                LOG.error("UsbHostController", "pause: waiting interrupted");
            }
        }
    }

    /**
     * A transfer stays in transferringFiles until isDigestMatched() is true. This runs both when
     * the digest arrives and from the onComplete callback, so whichever comes later can remove it. A
     * null digest leaves any stored digest as it is, and unknown ids are ignored.
     */
    private void finishTransferSession(String fileToFinish, FileDigest digest) {

        TransferFile savingFile = transferringFiles.get(fileToFinish);
        LOG.debug("UsbHostController", "finishTransferSession: savingFile " + savingFile);

        // we may find we don't have the TransferFile if file is not being saved
        if (savingFile != null) {

            // associate the digest, and remove the transfer when the associated write is complete
            if (digest != null) {
                savingFile.setExpectedDigest(digest.getValue());
            }

            if (savingFile.isDigestMatched()) {
                // remove from the transferring list
                transferringFiles.remove(fileToFinish);
            }
        }
        LOG.debug("UsbHostController", "finishTransferSession: DONE");
    }

    /**
     * Instructions may carry extra data after an '@', which is stripped before matching; an '@' at
     * position 0 is not stripped.
     */
    private void handleTransferInstruction(String transfer) {

        if (transfer == null) {
            return;
        }

        if (transfer.indexOf("@") > 0) {
            // we may have additional data
            transfer = transfer.substring(0, transfer.indexOf("@"));
        }

        switch (transfer) {

            case "com.zenlerio.jio.otg.START.HOST":
                LOG.debug("UsbHostController", "handleTransferInstruction: got HOST response .. connection status was " + connectionStatus.isComplete());
                LOG.debug("UsbHostController", "handleTransferInstruction: accessory connected? " + connectionStatus.isSecondFlagSet());
                LOG.debug("UsbHostController", "handleTransferInstruction: host connected? " + connectionStatus.isFirstFlagSet());
                // START.HOST coming back from the peer sets flag 0. The listener is notified only
                // when setFlag returns true.
                if (connectionStatus.setFlag(0)) {
                    notifyControllerConnected();
                }
                LOG.debug("UsbHostController", "handleTransferInstruction: got HOST response .. now connection confirmed? " + connectionStatus.isComplete());
                break;

            case "com.zenlerio.jio.otg.START.ACCESSORY":
                LOG.debug("UsbHostController", "handleTransferInstruction: com.zenlerio.jio.otg.START.ACCESSORY @" + Utils.timestamp() + " on " + Thread.currentThread());
                LOG.debug("UsbHostController", "handleTransferInstruction: accessory connected? " + connectionStatus.isSecondFlagSet());
                LOG.debug("UsbHostController", "handleTransferInstruction: host connected? " + connectionStatus.isFirstFlagSet());
                LOG.debug("UsbHostController", "handleTransferInstruction: session started? " + isSessionStarted());
                // this means the receiver is preparing to start and can accept files
                // echo the ACCESSORY back over USB
                boolean echoed = sendInstruction(transfer);
                // Flag 1 is set whether or not the echo was sent.
                LOG.debug("UsbHostController", "handleTransferInstruction: echo instruction \"" + transfer + "\" .. sent? " + echoed);
                if (connectionStatus.setFlag(1)) {
                    notifyControllerConnected();
                }
                LOG.debug("UsbHostController", "handleTransferInstruction: got ACCESSORY start instruction .. now connection confirmed? " + connectionStatus.isComplete());
                break;

            case "com.zenlerio.jio.otg.STOP.ACCESSORY":
                LOG.debug("UsbHostController", "handleTransferInstruction: com.zenlerio.jio.otg.STOP.ACCESSORY @" + Utils.timestamp() + " on " + Thread.currentThread());
                // this means the receiver is done with the current session
                connectionStatus.clearSecondFlag();
                // With flag 1 cleared, stopPeerSession no longer sends a stop message to the peer.
                LOG.debug("UsbHostController", "handleTransferInstruction: accessory connected? " + connectionStatus.isSecondFlagSet());
                LOG.debug("UsbHostController", "handleTransferInstruction: host connected? " + connectionStatus.isFirstFlagSet());
                break;
            default:
                LOG.error("UsbHostController", "handleTransferInstruction: don't recognise \"" + transfer + "\"");
                break;
        }
    }

    /**
     * Sends the instruction as a bare string message, not JSON. Blocks for up to 1 s, and counts
     * as sent only if every byte went out.
     */
    private boolean sendInstruction(String instruction) {

        // no need to imbed instruction in JSON just send it in bytes
        UsbMessage usbMessage = new UsbMessage(instruction);

        final byte[] message = usbMessage.toBytes();

        int sent = usbConnection.bulkTransfer(writeEndpoint, message, message.length, 1000);
        LOG.debug("UsbHostController", "sendInstruction: send " + message.length + " bytes \"" + new String(message, 0, message.length) + "\"");
        return sent >= message.length;
    }

    /**
     * Data arriving with no file open is dropped. Bytes are counted on the file when queued,
     * before they are written. put() blocks while 50 chunks are waiting, which stalls the USB read
     * loop until the saver catches up. If interrupted while waiting, the chunk is dropped and
     * reported.
     */
    private void handleBinaryData(final byte[] data) {

        if (currentReceivingFile == null) {
            // problem .. we don't have a current receiving file
            LOG.error("UsbHostController", "handleBinaryData: THERE IS NO CURRENT RECEIVING FILE!!!!");
            return;
        }

        // track the bytes received for this file
        currentReceivingFile.addBytesWritten(data.length);

        try {
            fileSaveQueue.put(new FileChunk(currentReceivingFile, data));
        } catch (InterruptedException ex) {
            reportError(90, "Problem saving to file " + currentReceivingFile.getTransferId() + ": " + ex.getMessage());
        }
    }

    /**
     * Errors are dropped when no stats listener is set, as after cleanup() clears it.
     */
    private void reportError(int code, String info) {
        if (dataListener != null) {
            dataListener.onError(code, info);
        }
    }
}
