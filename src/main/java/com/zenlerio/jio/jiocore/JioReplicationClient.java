package com.zenlerio.jio.jiocore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;

import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.utils.BoxNetworkController;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class is a singleton object that binds to a JioReplicationEngine instance, exposing the ReplicationEngine's
 * functionality to the owner of this JioReplicationClient.
 */
public class JioReplicationClient implements ReplicationEventListener {

    /**
     * JioReplicationClient logger
     */
    private static final FileLogger logger = FileLogger.getInstance();

    /**
     * Whether or not a "Cancel Transfer" has been received... but no ClientListener had been set yet
     */
    private boolean cancelReceived;

    /**
     * Reference to a ClientListener implementation
     */
    private ClientListener clientListener;

    /**
     * The current JioReplicationEngine data type being transferred
     */
    private int currentDataType;

    /**
     * Reference to a JioReplicationEngine
     */
    private JioReplicationEngine replicationEngine;

    /**
     * Reference to a Handler to use in posting Messages back to the UI
     */
    private Handler uiHandler;

    /**
     * Whether or not a "Prepare to Receive" has been received... but no ClientListener had been set yet
     */
    private boolean progressSetupReceived;

    /**
     * If we need to remember which TransferProgress was received
     */
    private TransferProgress progressSetup;

    /**
     * If a "Show Screen" is not being handled by a ClientListener, we save the screen type
     */
    private int pendingScreenType;

    /**
     * Whether or not a "Show Screen" has been received... but no ClientListener had been set yet
     */
    private boolean showScreenReceived;

    /**
     * Reference to a JioReplicationClient.ProgressListener
     */
    private ProgressListener progressListener;

    /**
     * TransferListeners, keyed by the data type they support
     */
    private SparseArray<TransferListener> transferListeners = new SparseArray<>();

    /**
     * Reference to a device discovery listener
     */
    private Marker deviceDiscoveryListener;

    /**
     * Whether or not loading devices was requested
     */
    private boolean loadDevicesRequested;

    /**
     * A device which clients want us to attempt to connect with; if they want it before we are bound to a JioReplicationEngine
     */
    private PeerDevice peerDevice;

    /**
     * Whether or not we are currently bound to a JioReplicationEngine service
     */
    private boolean engineBound;

    /**
     * The last host getActiveHost found
     */
    private String activeHost;

    /**
     * Contains connection details/status for the JioReplicationEngine service
     */
    private final ServiceConnection connection = new ServiceConnection() {
        /**
         * @see android.content.ServiceConnection#onBindingDied(android.content.ComponentName)
         */
        @Override
        public void onBindingDied(ComponentName componentName)
        {
            logger.info("JioReplicationClient", "ServiceConnection.onBindingDied(" + componentName
                          + ") mConnection=" + connection
                          + ", mReplicationEngine=" + replicationEngine
                          + ", mIsEngineBound? " + engineBound);
            // Only the flag is cleared; replicationEngine keeps its old reference, and every
            // method checks engineBound before using it.
            engineBound = false;
        }

        /**
         * @see ServiceConnection#onServiceConnected(ComponentName, IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A null binder is ignored, so engineBound stays false and every engine-backed call
            // keeps returning early or its fallback.
            if (service == null) return;
            // The cast assumes the binder comes from JioReplicationEngine in this process; any
            // other binder type throws ClassCastException here.
            replicationEngine = ((JioReplicationEngine.LocalBinder) service).getService();
            // Delegate, discovery listener and UI handler are handed over before engineBound is
            // set, so any call gated on engineBound finds the engine fully wired.
            replicationEngine.setDelegate(JioReplicationClient.this);
            logger.info("JioReplicationClient", "ServiceConnection.onServiceConnected: "
                          + "setDeviceDiscoveryListener=" + deviceDiscoveryListener);
            replicationEngine.setDeviceDiscoveryListener(deviceDiscoveryListener);
            logger.info("JioReplicationClient", "ServiceConnection.onServiceConnected: "
                          + "mUiHandler=" + uiHandler);
            replicationEngine.setUiHandler(uiHandler);

            // From here on, the setters forward straight to the engine instead of only keeping the
            // value for this callback.
            engineBound = true;
            logger.info("JioReplicationClient", "ServiceConnection.onServiceConnected: mPeerDevice="
                          + peerDevice);
            logger.info("JioReplicationClient", "ServiceConnection.onServiceConnected: "
                          + "mFlagLoadDevicesRequested=" + loadDevicesRequested);
            // A device requested through connectWithDevice before binding finished is connected
            // now, on a worker thread rather than the binder callback thread.
            if (peerDevice != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run()
                    {
                        // peerDevice is read when the task runs, not when it is queued, so a later
                        // connectWithDevice made before then changes which device is used.
                        replicationEngine.connectWithDevice(peerDevice);
                        peerDevice = null;  // no longer need to keep this
                    }
                };
                ThreadManager.getInstance().execute(r, "connect");
            }

            logger.info("JioReplicationClient", "ServiceConnection.onServiceConnected: mConnection="
                          + connection
                          + ", mReplicationEngine=" + replicationEngine
                          + ", mIsEngineBound? " + engineBound);
        }

        /**
         * @see ServiceConnection#onServiceDisconnected(ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logger.info("JioReplicationClient", "ServiceConnection.onServiceDisconnected(" + arg0
                          + ") mConnection=" + connection
                          + ", mReplicationEngine=" + replicationEngine
                          + ", mIsEngineBound? " + engineBound);
            // As with onBindingDied, the engine reference is kept but stops being used because the
            // gating flag is false.
            engineBound = false;
        }
    };

    /**
     * Get information about the device upon which our code is running
     * @return - a PeerDevice object describing the "this" device
     */
    public static PeerDevice getDefaultDevice()
    {
        return JioReplicationEngine.getLocalDevice();
    }

    /**
     * Get the local device's ID
     * @return - a String value containing the local device's ID
     */
    public static String getLocalDeviceId()
    {
        return JioReplicationEngine.getDeviceName();
    }

    /**
     * Get the local device's name
     * @return - a String value containing the local device's name
     */
    public static String getLocalDeviceName()
    {
        return JioReplicationEngine.getDeviceInfo();
    }

    /**
     * Get whether or not we are using WiFi Direct
     * @return - true if we are using WiFi Direct P2P networking, false otherwise
     */
    public boolean isUsingWifiDirect()
    {
        logger.debug("JioReplicationClient", "isUsingWifiDirectService: mIsEngineBound? "
                + engineBound);
        // Returns false while unbound rather than touching a possibly stale engine.
        return engineBound && replicationEngine.isUsingWifiDirectService();
    }

    /**
     * Get the base URL of the host that takes our requests: the in-store box while its Wi-Fi is
     * joined, the server otherwise
     * @param aForceCheck - true to look at the current network again rather than use the last answer
     * @return - the host's base URL
     */
    public String getActiveHost(boolean aForceCheck)
    {
        if (aForceCheck || activeHost == null) {
            activeHost = BoxNetworkController.isBoxNetwork(JioSwitchApplication.getWifiSsid())
                    ? JioSwitchApplication.getBox() : JioSwitchApplication.getServerUrl();
        }
        return activeHost;
    }

    /**
     * Resume the transfer in this JioReplicationClient's JioReplicationEngine instance
     */
    public void resumeTransfer()
    {
        // Calls made while unbound are dropped, not queued for when binding completes.
        if (engineBound) {
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    replicationEngine.resumeTransfer();
                }
            };
            // Runs on a ThreadManager worker; startTransfer and cancelTransfer, in contrast, run
            // on the caller's thread.
            ThreadManager.getInstance().execute(r, "resumeTransfer");
        }
    }

    /**
     * Start a transfer in this JioReplicationClient's JioReplicationEngine instance
     */
    public void startTransfer()
    {
        if (engineBound) {
            replicationEngine.sendConnectionRequest();
        }
    }

    /**
     * Cancel the current list of data being transferred by this JioReplicationClient's JioReplicationEngine instance
     * to the destination device
     */
    public void cancelTransfer()
    {
        if (engineBound) {
            replicationEngine.sendTransferCancel();
        }
    }

    /**
     * Tell the destination device that the transfer is complete
     */
    public void completeTransfer()
    {
        if (engineBound) {
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    replicationEngine.sendTransferComplete();
                }
            };
            ThreadManager.getInstance().execute(r, "sendTransferBegin");
        }
    }

    /**
     * Bind to the JioReplicationEngine service
     */
    public void start()
    {
        logger.info("JioReplicationClient", "JioReplicationClient.start mReplicationEngine="
                      + replicationEngine);
        if (connection != null) {
            Context ctx = JioSwitchApplication.getAppContext();
            // BIND_AUTO_CREATE creates the service if needed; engineBound only becomes true later,
            // in onServiceConnected, not on a true return here.
            boolean fRet = ctx.bindService(new Intent(ctx, JioReplicationEngine.class), connection,
                    Context.BIND_AUTO_CREATE);
            logger.info("JioReplicationClient", "JioReplicationClient() are we bound/binding to "
                          + "the replication engine? " + fRet + ", mIsEngineBound=" + engineBound);
        }
        else {
            logger.error("JioReplicationClient", "JioReplicationClient() mConnection is NULL - "
                           + "CANNOT BIND TO REPLICATION ENGINE");
        }
    }

    /**
     * Start the use of USB as the peer connection service (to be used for peer device
     * discovery and connection)
     */
    public void startUsbService()
    {
        logger.debug("JioReplicationClient", "startUsbService: mIsEngineBound? " + engineBound);
        if (engineBound) {
            replicationEngine.useUsbManager();
        }
    }

    /**
     * Create a WiFi Direct "group"
     */
    public void createWifiDirectGroup()
    {
        if (engineBound) {
            replicationEngine.createWifiDirectGroup();
        }
    }

    /**
     * Stop the peer connection service being used
     */
    public void stopPeerConnectionService()
    {
        if (engineBound) {
            replicationEngine.stopPeerConnectionService();
        }
    }

    /**
     * Unbind from the JioReplicationEngine service
     */
    public void unbind() {
        logger.debug("JioReplicationClient", "unbind: Replication mConnection: "
                + connection + ", mReplicationEngine: " + replicationEngine + ", mIsEngineBound? "
                + engineBound);
            // Skipped when not bound, so calling unbind twice, or before onServiceConnected, does
            // nothing.
            if (engineBound)
            {
                try {
                    // If unbindService throws IllegalArgumentException, engineBound stays true
                    // because the assignment below is skipped.
                    JioSwitchApplication.getAppContext().unbindService(connection);
                    engineBound = false;
                }
                catch (IllegalArgumentException iae) {
                    logger.error("JioReplicationClient", "problem unbinding " + iae.toString());
                }
            }
    }

    /**
     * Private so the only instance is the one created by SingletonHolder.
     */
    private JioReplicationClient()
    {
        logger.info("JioReplicationClient", "JioReplicationClient()");
    }

    /**
     * Unregister an existing Handler to use in posting Messages back to the UI
     * @param aUiHandler - the Handler used in posting Messages back to the UI
     */
    public void unsetUiHandler(Handler aUiHandler)
    {
        logger.info("JioReplicationClient", "unsetUiHandler: " + aUiHandler);
        // The local handler is cleared only if it is the same instance; the engine is told to
        // unset the given handler either way.
        if (uiHandler == aUiHandler) {
            uiHandler = null;
        }
        if (engineBound) {
            replicationEngine.unsetUiHandler(aUiHandler);
        }
    }

    /**
     * Set the data type currently being received, so we can redirect
     * the handling to a relevant TransferListener for the content
     * @param aDataType - the data type currently being received
     */
    public void setCurrentDataType(int aDataType)
    {
        currentDataType = aDataType;
    }

    /**
     * Get whether or not this JioReplicationClient is bound to a JioReplicationEngine
     * @return - true if we are bound, false otherwise
     */
    public boolean isEngineBound()
    {
        return engineBound;
    }

    /**
     * Called when we receive a "Cancel" notification from the other device
     */
    @Override
    public void onTransferCancel()
    {
        // If no ClientListener is set, the cancel is remembered and replayed by setClientListener;
        // the TransferListener below is notified either way.
        logger.info("JioReplicationClient", "didReceiveTransferCancel: mClientListener="
                      + clientListener);
        if (clientListener != null) {
            clientListener.onTransferCancel();
        }
        else
            cancelReceived = true;
        // Routed by currentDataType, which onObjectReceived and setCurrentDataType set; after
        // clearDataType resets it to 0, no listener is found unless one registered type 0.
        TransferListener tl = transferListeners.get(currentDataType);
        logger.info("JioReplicationClient", "didReceiveTransferCancel: transferListener=" + tl);
        if (tl != null) {
            tl.onTransferStart();
        }
    }

    /**
     * Get whether or not any known devices have been discovered by a JioReplicationEngine
     * @return - true if at least 1 PeerDevice has been discovered, false otherwise
     */
    public boolean hasDiscoveredDevices()
    {
        // Returns false while unbound, whatever the engine has discovered.
        return engineBound && !replicationEngine.getPeerDevices().isEmpty();
    }

    /**
     * Get whether or not we are using USB
     * @return - true if we are using USB peer-to-peer networking, false otherwise
     */
    public boolean isUsingUsbService()
    {
        logger.debug("JioReplicationClient", "isUsingUsbService: mIsEngineBound? "
                + engineBound);
        return engineBound && replicationEngine.isUsingUsbService();
    }

    /**
     * Get the max batch size we currently use in batch replication transfers
     * @return max batch size we currently use in batch replication transfers
     */
    public int getMaxBatchSize()
    {
        logger.debug("JioReplicationClient", "getMaxBatchSize: mIsEngineBound? "
                + engineBound);
        // Falls back to 50 while unbound.
        return engineBound ? replicationEngine.getMaxBatchSize() : 50;
    }

    /**
     * Start the use of WiFi Direct as the peer connection service, in the given operation mode
     * @param aOperationMode - the WiFi Direct operation mode (2 makes this device an access point)
     */
    public void startWifiDirectService(int aOperationMode)
    {
        if (engineBound) {
            replicationEngine.useWifiDirectManager(aOperationMode);
        }
    }

    /**
     * Use the given Handler to in posting Messages back to the UI
     * @param aUiHandler - the Handler used in posting Messages back to the UI
     */
    public void setUiHandler(Handler aUiHandler)
    {
        logger.info("JioReplicationClient", "setUiHandler: " + aUiHandler);
        // A null handler is ignored; use unsetUiHandler to clear the current one.
        if (aUiHandler == null) {
            return;
        }

        logger.info("JioReplicationClient", "setUiHandler: mIsEngineBound? " + engineBound);
        // Kept so onServiceConnected can pass it to the engine if binding completes later.
        uiHandler = aUiHandler;
        if (engineBound) {
            replicationEngine.setUiHandler(aUiHandler);
        }
    }

    /**
     * Unset the device discovery listener
     * @param aListener - the device discovery listener to remove
     */
    public void unsetDeviceDiscoveryListener(Marker aListener)
    {
        logger.debug("JioReplicationClient", "unsetDeviceDiscoveryListener(" + aListener
                + ") mDeviceDiscoveryListener=" + deviceDiscoveryListener);
        // Cleared only if it is the same instance, so a newer listener is not dropped by an older
        // owner.
        if (deviceDiscoveryListener == aListener) deviceDiscoveryListener = null;
        logger.debug("JioReplicationClient", "unsetDeviceDiscoveryListener "
                + "mReplicationEngine=" + replicationEngine + ", mIsEngineBound=" + engineBound);
        if (engineBound) {
            replicationEngine.unsetDeviceDiscoveryListener(aListener);
        }
    }

    /**
     * Set the device discovery listener
     * @param aListener - the listener to add
     */
    public void setDeviceDiscoveryListener(Marker aListener)
    {
        logger.debug("JioReplicationClient", "setDeviceDiscoveryListener(" + aListener
                + ") mReplicationEngine=" + replicationEngine + ", mIsEngineBound="
                + engineBound);
        // Kept so onServiceConnected can give it to the engine once bound.
        deviceDiscoveryListener = aListener;
        if (engineBound) {
            replicationEngine.setDeviceDiscoveryListener(aListener);
        }
    }

    /**
     * Remove a client listener
     * @param aListener - client listener to remove
     */
    public void unsetClientListener(ClientListener aListener)
    {
        // Only the currently set listener can be removed; passing an older one leaves the current
        // listener in place.
        if (clientListener == aListener)
        {
            logger.debug("JioReplicationClient", "unsetClientListener: unset listener="
                    + clientListener);
            clientListener = null;
        }
    }

    /**
     * Register/set a ClientListener so calling code can be notified about transfer-related events
     * @param aClientListener - a ClientListener implementation
     */
    public void setClientListener(ClientListener aClientListener)
    {
        logger.debug("JioReplicationClient", "setClientListener: set listener="
                + aClientListener);
        // Replaces any earlier listener; there is only one ClientListener at a time.
        clientListener = aClientListener;

        logger.debug("JioReplicationClient", "setClientListener: mCancelReceived? " + cancelReceived);
        logger.debug("JioReplicationClient", "setClientListener: mProgressSetupReceived? " + progressSetupReceived);
        logger.debug("JioReplicationClient", "setClientListener: mShowScreenReceived? " + showScreenReceived);

        // See if we missed processing any events that were received BEFORE this ClientListener was set
        if (cancelReceived) {
            // Only one pending event is replayed per call, in the order cancel,
            // prepare-to-receive, show-screen; the others stay flagged until the next
            // setClientListener.
            cancelReceived = false;
            clientListener.onTransferCancel();
        }
        else if (progressSetupReceived) {
            // progressSetup is not cleared here, so it keeps the last saved TransferProgress.
            progressSetupReceived = false;
            clientListener.onPrepareToReceive(progressSetup);
        }
        else if (showScreenReceived) {
            showScreenReceived = false;
            clientListener.onShowScreen(pendingScreenType);
        }
    }

    /**
     * Remove a progress listener
     * @param aListener - progress listener to remove
     */
    public void unsetProgressListener(ProgressListener aListener)
    {
        if (progressListener == aListener) progressListener = null;
    }

    /**
     * Set the given type to be completed - it is no longer being transferred (just in case)
     * @param aDataType - the type that has been completed
     */
    public void clearDataType(int aDataType)
    {
        // 0 is used as "no current type"; a different type passed here leaves currentDataType
        // unchanged.
        if (currentDataType == aDataType) currentDataType = 0;
    }

    /**
     * Send the given JioTransferObject to the destination device
     * @param aObj - the JioTransferObject to replicate to the device
     * @return - true if the object was queued up for transfer, false otherwise
     */
    public boolean replicate(JioTransferObject aObj)
    {
        if (engineBound) {
            // Returns false while unbound, so callers can tell a queued object from a dropped one.
            return replicationEngine.sendMessage(aObj);
        }
        logger.error("JioReplicationClient", "replicate: engine not bound");
        return false;
    }

    /**
     * Handle notification that the transport has started on the given file
     * @param aItemId - the ID for the progressing item
     * @param aItemCount - the number of items transferred so far
     * @param aTotalItems - the total number of items to be transferred
     */
    @Override
    public void onFileStart(String aItemId, long aItemCount, long aTotalItems)
    {
        // A file start for a data type with no registered TransferListener is silently dropped.
        TransferListener tl = transferListeners.get(currentDataType);
        if (tl != null) tl.onFileDone(aItemId, aItemCount, aTotalItems);
    }

    /**
     * Called when we receive a JioReplicationEngine.TRANSFER_COMPLETE message from the destination
     * device - this indicates that the other device under appears to be done with replication
     * traffic/messages coming in
     */
    @Override
    public void onTransferComplete()
    {
        logger.info("JioReplicationClient",
                "didReceiveTransferComplete: mClientListener : " + clientListener);
        // The ClientListener is not saved for replay here: a completion received before
        // setClientListener is not delivered later.
        if (clientListener != null) {
            clientListener.onTransferComplete();
        }
        TransferListener tl = transferListeners.get(currentDataType);
        logger.info("JioReplicationClient",
                "didReceiveTransferComplete: transferListener : " + tl);
        if (tl != null) {
            tl.onTransferFinished();
        }
    }

    /**
     * Set a progress listener
     * @param aListener - progress listener to set
     */
    public void setProgressListener(ProgressListener aListener)
    {
        progressListener = aListener;
    }

    /**
     * Register the given TransferListener for each data type it supports
     * @param aListener - the TransferListener to add
     */
    public void addTransferListener(TransferListener aListener)
    {
        // A null listener throws NullPointerException; an empty array registers nothing.
        int[] types = aListener.getDataTypes();
        logger.info("JioReplicationClient", "addTransferListener(" + aListener
                + ") supports " + types.length + " data types");
        for (int ii = 0; ii < types.length; ii++) {
            logger.info("JioReplicationClient", "addTransferListener(" + aListener
                    + ") for " + types[ii]);
            // A later listener for the same type replaces the earlier one; a listener supporting
            // several types is stored once per type.
            transferListeners.put(types[ii], aListener);
        }
    }

    /**
     * Attempt to connect to a destination device at the given address
     * @param aDevice - the PeerDevice object describing the other device to connect to
     */
    public void connectWithDevice(final PeerDevice aDevice)
    {
        // aDevice must be non-null; it is dereferenced for the log before the bound check.
        logger.debug("JioReplicationClient", "connectWithDevice("
                + aDevice.getWifiDirectAddress() + ") mIsEngineBound? " + engineBound
                +", mReplicationEngine="+ replicationEngine);
        if (engineBound) {
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    replicationEngine.connectWithDevice(aDevice);
                }
            };
            ThreadManager.getInstance().execute(r, "connect");
        }
        else {
            // While unbound only the latest device is kept; onServiceConnected connects with it
            // and then clears it.
            peerDevice = aDevice;
        }
    }

    /**
     * Send the given JSONObject to the destination device
     * @param aObj - the JSONObject to send to the device
     * @return - true if the object was written to the datastream, false otherwise
     */
    public boolean batchReplicate(JSONObject aObj)
    {
        if (engineBound) {
            // Returns false while unbound; otherwise the engine's result is returned as is.
            return replicationEngine.sendJson(aObj);
        }
        logger.error("JioReplicationClient", "batchReplicate: engine not bound");
        return false;
    }

    /**
     * Attempt to replicate the files at the given paths to the destination device
     * @param aFilePaths - the (String) paths to the files to replicate to the destination device
     * @return - an ArrayList of (String) paths returned by the engine, or null if not bound
     */
    public ArrayList<String> replicateFiles(ArrayList<String> aFilePaths)
    {
        if (engineBound) {
            return replicationEngine.replicateFiles(aFilePaths);
        }
        // Callers must handle null, which only means the engine is not bound.
        return null;
    }

    /**
     * Tell the destination device we are about to begin transferring data
     * @param aProgressSetup - the transfer manifest, a TransferProgress as JSON text
     */
    public void sendProgressSetup(final String aProgressSetup)
    {
        if (engineBound) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // aProgressSetup is final so the worker-thread task can capture it.
                    replicationEngine.sendTransferBegin(aProgressSetup);
                }
            };
            ThreadManager.getInstance().execute(r, "sendTransferBegin");
        }
    }

    /**
     * Delegate method for notifying interested parties that the other device wants us to prepare
     * to receive content of the given type
     * @param aSetup - a "throw-away" TransferProgress instance describing the amount of data about to be transferred
     */
    @Override
    public void onPrepareToReceive(TransferProgress aSetup)
    {
        logger.info("JioReplicationClient", "didReceivePrepareToReceive: mClientListener "
                      +clientListener);
        if (clientListener != null) {
            clientListener.onPrepareToReceive(aSetup);
        }
        else     // in case ClientListener is set after this transfer has been notified 
        {
            logger.error("JioReplicationClient", "didReceivePrepareToReceive: no ClientListener set yet!!!");
            // Both fields are set together so setClientListener can replay this exact setup; a
            // second call before a listener exists overwrites the first.
            progressSetupReceived = true;
            progressSetup = aSetup;
        }
    }

    /**
     * Delegate method for notifying interested parties that the other device wants us to show a "wait" screen to the user
     * @param aScreenType - the type of "screen" that should be shown
     */
    @Override
    public void onShowScreen(int aScreenType)
    {
        if (clientListener != null) {
            clientListener.onShowScreen(aScreenType);
        }
        else {
            // Only the latest screen type is kept while no ClientListener is set.
            showScreenReceived = true;
            pendingScreenType = aScreenType;
        }
    }

    /**
     * Delegate method for notifying interested parties that we've received a JioTransferObject from another device
     * @param aObj - the JioTransferObject that was received
     */
    @Override
    public void onObjectReceived(JioTransferObject aObj)
    {
        // Set before the lookup, so later file and progress callbacks route to this type even when
        // no listener supports it.
        currentDataType = aObj.getDataType();
        TransferListener tl = (transferListeners != null ? transferListeners.get(aObj.getDataType())
                : null);
        if (tl != null) {
            tl.onObjectReceived(aObj);
        }
        else {
            logger.error("JioReplicationClient", "didReceiveObject: UNSUPPORTED JioTransferObject: "
                           +aObj.toJsonString());
        }
    }

    /**
     * Delegate method for notifying interested parties that we've received a file we were expecting from another device
     * @param aFileName - the name of the file that was received
     * @param aNumItemsLeft - the number of items remaining that need to be received for the current transfer
     */
    @Override
    public void onFileConfirmed(String aFileName, long aNumItemsLeft)
    {
        TransferListener tl = transferListeners.get(currentDataType);
        logger.debug("JioReplicationClient", "handleFileConfirmed(" + aFileName
                + "," + aNumItemsLeft + ") transferListener=" + tl);
        if (tl != null) {
            tl.onFileChunk(aFileName, aNumItemsLeft);
        }
    }

    /**
     * Delegate method for notifying interested parties that we've received more bytes of a file we were expecting from another device
     * @param aFileName - the name of the file that status is being tracked
     * @param aLength - the total number of bytes for the item
     * @param aLengthLeft - the number of bytes left to receive for the item
     */
    @Override
    public void onFileProgress(String aFileName, long aLength, long aLengthLeft) {
        TransferListener tl = transferListeners.get(currentDataType);
        if (tl != null) tl.onFileProgress(aFileName, aLength, aLengthLeft);
    }

    /**
     * Delegate method for notifying interested parties about a file that was received
     * @param aFileName - the name of the file that was received
     * @param aDataType - the data received with the file
     * @param aFileSize - the number of bytes read for the file
     * @param aMessageId - the ID of the message originating the file's save
     * @return a File object for the saved file, or null if no TransferListener handles the current data type
     */
    @Override
    public File processFile(String aFileName, byte[] aDataType, long aFileSize, int aMessageId)
    {
        // Returns null when no TransferListener handles the current type, so the engine receives
        // no File for it.
        TransferListener tl = transferListeners.get(currentDataType);
        if (tl != null) {
            return tl.createFile(aFileName.replaceAll(" ", "\\ "), aDataType, aFileSize, aMessageId);
        }
        else {
            return null;
        }
    }

    /**
     * Delegate method for notifying interested parties that the other device has confirmed the end of
     * the transfer, so both sides are done
     */
    @Override
    public void onTransferCompleteConfirmed()
    {
        // Unlike cancel, prepare and show-screen, onTransferCompleteConfirmed is not saved for later when no
        // ClientListener is set.
        if (clientListener != null) {
            clientListener.onTransferCompleteConfirmed();
        }
    }

    /**
     * Marker interface for progress listeners registered with a JioReplicationClient
     */
    public interface ProgressListener {}

    /**
     * Receives transfer events for the data types it supports
     */
    public interface TransferListener
    {
        /**
         * Get an array of the data type keys this object supports
         */
        int[] getDataTypes();

        /**
         * Handle receiving a JioTransferObject from another device
         * @param aObj - the JioTransferObject that was received
         */
        void onObjectReceived(JioTransferObject aObj);

        /**
         * Notify the TransferListener which file has been received
         * @param aFileName - the name of the file that was received
         * @param aNumItemsLeft - the number of items remaining that need to be received for the current transfer
         */
        void onFileChunk(String aFileName, long aNumItemsLeft);

        /**
         * Notify the TransferListener how many bytes of a file have been received
         * @param aFileName - the name of the file that status is being tracked
         * @param aLength - the total number of bytes for the item
         * @param aLengthLeft - the number of bytes left to receive for the item
         */
        void onFileProgress(String aFileName, long aLength, long aLengthLeft);

        /**
         * Notify the TransferListener that a file was received
         * @param aFileName - the name of the file that was received
         * @param aDataType - the data received with the file
         * @param aFileSize - the size of the file
         * @param aMessageId - the ID of the message that originated the sending of the file
         */
        File createFile(String aFileName, byte[] aDataType, long aFileSize, int aMessageId);

        /**
         * Handle notification that some progress has been made with the given item
         * @param aItemId - the ID for the progressing item
         * @param aItemCount - the number of items transferred so far
         * @param aTotalItems - the total number of items to be transferred
         */
        void onFileDone(String aItemId, long aItemCount, long aTotalItems);

        /**
         * Handle notification that the current transfer has been completed
         */
        void onTransferFinished();

        /**
         * Handle notification that the current transfer has received a cancel message
         */
        void onTransferStart();
    }

    /**
     * The instance is created on first getInstance call; JVM class initialisation makes this lazy
     * and thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final JioReplicationClient instance = new JioReplicationClient();
    }

    public static JioReplicationClient getInstance()
    {
        return SingletonHolder.instance;
    }
}
