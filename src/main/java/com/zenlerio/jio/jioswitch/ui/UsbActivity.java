/*
 * Runs the USB cable connection screen for a transfer between two devices. It starts the
 * replication service or reuses an existing one, registers its own message handler with the
 * replication client, and turns the handler's messages into icon, text, button and analytics
 * updates. The device's USB role (accessory 2, host 1) and the transfer direction (sending 0,
 * receiving 1) are kept in step, and each is derived from the other when only one is known. When
 * the link is ready, a receiver moves straight on to the next screen, while a sender gets a
 * continue button that chooses between preparing the transfer and picking data first. onCreate
 * binds the handler before the service starts, onNewIntent reconnects using the USB role carried
 * by the intent, and onDestroy unbinds the handler.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.HotspotNetworkController;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Locale;

public class UsbActivity extends JioBaseActivity
        implements HotspotNetworkController.HotspotListener {

    private static final FileLogger logger15 = FileLogger.getInstance();

    /**
     * Used to timestamp lifecycle log lines and to print the app's install and update times in
     * logDeviceInfo.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("EEE MMM d, HH:mm:ss", Locale.UK);
    private static final SimpleDateFormat timeFormat =
            new SimpleDateFormat("[mm:ss.SSSS]", Locale.UK);

    private static final AnalyticsEventSender eventSender = AnalyticsEventSender.getInstance();
    /**
     * One handler per activity instance. addListeners registers this object with the replication
     * client and clearListeners unregisters the same object.
     */
    private final Handler usbConnectionHandler = new UsbMessageHandler(this);
    // 2 = accessory mode, 1 = host mode, -1 = unknown
    private int usbMode = -1;
    /**
     * -1 means unknown and 1 means connected; updatePeerConnectionStatus treats any other value as
     * not connected. It changes only through updatePeerConnectionStatus, which handler message 12
     * feeds.
     */
    private int connectionState = -1;
    /**
     * Set in onResume when the transfer direction is still unknown. startCard then opens the
     * transfer session once and clears the flag, so a second launch does not open another one.
     */
    private boolean startTransferSession = false;
    private ImageView connectionStatusView;
    private TextView connectionMessageView;
    private Button continueButton;

    @Override
    protected Fragment createContentFragment() {
        // No fragment is used; initViews inflates the layout directly with setContentView.
        return null;
    }

    /**
     * Hotspot callbacks are required by the interface but do nothing on this screen.
     */
    @Override
    public void onStateChanged(boolean enabled) {
    }

    @Override
    public void onResult(boolean enabled) {
    }

    @Override
    protected void clearListeners() {
        // Unregisters the handler so the client stops posting UI updates to this activity;
        // onDestroy calls this.
        JioReplicationClient jioReplicationClient = JioReplicationClient.getInstance();
        jioReplicationClient.unsetUiHandler(usbConnectionHandler);
    }

    @Override
    public void onBackPressed() {
        logger15.error("UsbActivity", "onBackPressed");
        // Stops the app-wide replication service before the default back handling runs.
        JioSwitchApplication.stopReplicationService();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger15.info("UsbActivity",
                "onCreate: mTransferType="
                        + (this.transferType == 0 ? "sending" : this.transferType == 1 ? "receiving" : "UNKNOWN")
                        + " @" + dateFormat.format(new Date()));

        // Views must exist before any handler message arrives, because updatePeerConnectionStatus
        // writes to them without null checks. The handler is also registered before the service is
        // started.
        initViews();
        addListeners();
        startReplicationService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger15.debug("UsbActivity", "onDestroy");
        // Unbinding happens after super.onDestroy, so the handler stays registered until the very
        // end of teardown.
        clearListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger15.debug("UsbActivity", "onNewIntent: " + intent + " @" + dateFormat.format(new Date()));

        // The keys match UsbManager's EXTRA_ACCESSORY and EXTRA_DEVICE extras, so the mode comes
        // from whichever USB object the intent carries. If neither key is present, the mode is
        // reset to -1.
        this.usbMode = getUsbModeFromIntent(intent);
        logger15.debug("UsbActivity", "onNewIntent: this device is in " + (this.usbMode == 2 ? "Accessory Mode" : this.usbMode == 1 ? "Host Mode" : "Unknown"));

        // Registers the handler again so that this instance receives the replies to the connect
        // request below.
        addListeners();

        // The skeleton peer gets the opposite USB role. For example, this device in host mode (1)
        // asks for a peer in accessory mode (2), and an unknown mode gives -1.
        PeerDevice peerDevice = createSkeletonPeerUsbDevice();
        JioReplicationClient jioReplicationClient = JioReplicationClient.getInstance();
        jioReplicationClient.connectWithDevice(peerDevice);

        logger15.debug("UsbActivity", "onNewIntent: mTransferType=" + (this.transferType == 0 ? "sending" : this.transferType == 1 ? "receiving" : " UNKNWOWN"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger15.debug("UsbActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger15.debug("UsbActivity", "onResume: mTransferType " + this.transferType + ", mUsbMode=" + this.usbMode + ", mConnectionState=" + this.connectionState);

        // If the direction is still unknown at resume, startCard must open the transfer session
        // itself once a transfer screen is launched.
        if (this.transferType == -1) {
            this.startTransferSession = true;
        }
        // First fills in the USB mode from the direction, then redraws with the stored state. For
        // example, with transferType 0 and usbMode -1, the mode becomes 2 and connectionState -1
        // shows the USB-off icon with the continue button hidden. updatePeerConnectionStatus also
        // runs deriveTransferType through updateActionBar, so either value can fill in the other.
        deriveUsbMode();
        updatePeerConnectionStatus(this.usbMode, this.connectionState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger15.debug("UsbActivity", "onStart: mTransferType " + this.transferType);
        logDeviceInfo();
        logBatteryState();

        // Any direction other than 0, including unknown (-1), reports the receiver wait events.
        int resId = this.transferType == 0 ? R.array.otg_sender_wait : R.array.otg_receiver_wait;
        String[] messages = getResources().getStringArray(resId);
        eventSender.sendEvents(messages, getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger15.debug("UsbActivity", "onStop");
    }

    /**
     * Called from onCreate, from onNewIntent, and from startReplicationService when the client is
     * already bound.
     */
    protected void addListeners() {
        JioReplicationClient jioReplicationClient = JioReplicationClient.getInstance();
        logger15.error("UsbActivity", "addListeners: mUsbConnectionHandler " + this.usbConnectionHandler);
        jioReplicationClient.setUiHandler(this.usbConnectionHandler);
    }

    /**
     * Fills in only an unknown mode, and only when the direction is known. A mode that came from
     * an intent or a handler message is never overridden.
     */
    private void deriveUsbMode() {
        if (this.usbMode == -1) {
            if (this.transferType != -1) {
                // sender uses accessory mode, receiver uses host mode
                this.usbMode = this.transferType == 0 ? 2 : 1;
            }
        }
    }

    /**
     * Inverse of deriveUsbMode: accessory mode (2) means sending (0), and any other known mode
     * means receiving (1). An already known direction is left unchanged.
     */
    private void deriveTransferType() {
        if (this.transferType == -1) {
            if (this.usbMode != -1) {
                this.transferType = this.usbMode == 2 ? 0 : 1;
            }
        }
    }

    private int getUsbModeFromIntent(Intent intent) {
        int result = -1;
        if (intent.hasExtra("accessory")) {
            result = 2;
        } else if (intent.hasExtra("device")) {
            result = 1;
        }
        return result;
    }

    /**
     * Handles message 15. It stores the confirmed peer in the JioClassDefinitions singleton,
     * creating the singleton if it does not exist yet, so that startCard can later read the peer
     * back through getRemotePeerDevice. A missing or null peer is only logged.
     */
    private void handleConfirmedConnection(Bundle extras) {
        logger15.debug("UsbActivity", "receivedConfirmedConnection:");

        PeerDevice peerDevice = getPeerDeviceFromBundle(extras);
        logger15.info("UsbActivity", "receivedConfirmedConnection: peerDevice " + peerDevice);

        if (peerDevice == null) {
            logger15.error("UsbActivity", "receivedConfirmedConnection: no confirmed peer - can't do anything");
        } else {
            JioClassDefinitions jioClassDefinitions = JioClassDefinitions.getInstance();
            if (jioClassDefinitions == null) {
                logger15.debug("UsbActivity", "receivedConfirmedConnection: need to create a new instance of JioClassDefinitions");
                jioClassDefinitions = JioClassDefinitions.newInstance();
            }

            jioClassDefinitions.setRemoteDevice(peerDevice);
            logger15.debug("UsbActivity", "receivedConfirmedConnection: DONE");
        }
    }

    /**
     * Handles message 13. A receiver leaves immediately for the receiver list screen, and a sender
     * only gets its continue button enabled. With an unknown direction nothing happens.
     */
    private void onConnectionReady() {
        if (this.transferType == 1) {
            logger15.debug("UsbActivity", "onConnectionReady: as receiver");
            launchTransferScreen(ReceiverListMergeClassesActivity.class);
        } else if (this.transferType == 0) {
            logger15.debug("UsbActivity", "onConnectionReady: as sender");
            enableContinue();
        }
    }

    /**
     * Stores both values before anything else, because updateActionBar derives the direction from
     * the new mode. For example, arg1=1 and arg2=1 gives host mode: the OTG-on icon and connected
     * text, receiver-connected events, a hidden continue button, and the keyword search service
     * stopped.
     */
    private void updatePeerConnectionStatus(int usbMode, int connectionState) {
        logger15.debug("UsbActivity", "updatePeerConnectionStatus: mode " + usbMode + ", connected? " + (connectionState == -1 ? "UNKNOWN" : connectionState == 1 ? "CONNECTED" : "NOT CONNECTED"));
        this.usbMode = usbMode;
        this.connectionState = connectionState;
        updateActionBar();

        boolean isConnected = this.connectionState == 1;
        int resIdDeviceImage = -1;
        String connectionMessage = "";
        switch (this.usbMode) {
            case 2:
                logger15.error("UsbActivity", "updatePeerConnectionStatus: ACCESSORY MODE");
                resIdDeviceImage = isConnected ? R.drawable.ic_usb_on : R.drawable.ic_usb_off;
                connectionMessage = getString(isConnected ? R.string.message_usb_connected : R.string.message_usb_disconnected);
                // In accessory mode the continue button is visible only while connected. Whether
                // it can be tapped is controlled separately by enableContinue.
                this.continueButton.setVisibility(isConnected ? View.VISIBLE : View.GONE);
                logger15.error("UsbActivity", "updatePeerConnectionStatus: ACCESSORY MODE connected? " + isConnected);
                if (isConnected) {
                    // Every connected status in accessory mode asks the client to start the
                    // transfer, including the redraw that onResume triggers.
                    JioReplicationClient.getInstance().startTransfer();
                    eventSender.sendEvents(getResources().getStringArray(R.array.otg_sender_connected), getApplicationContext());
                    logger15.error("UsbActivity", "updatePeerConnectionStatus: connection request sent?");
                }
                break;
            case 1:
                logger15.error("UsbActivity", "updatePeerConnectionStatus: HOST MODE");
                resIdDeviceImage = isConnected ? R.drawable.ic_otg_on : R.drawable.ic_otg_off;
                connectionMessage = getString(isConnected ? R.string.message_otg_connected : R.string.message_otg_disconnected);
                logger15.error("UsbActivity", "updatePeerConnectionStatus: HOST MODE connected? " + isConnected);
                if (isConnected) {
                    eventSender.sendEvents(getResources().getStringArray(R.array.otg_receiver_connected), getApplicationContext());
                }
                // The continue button is only used on the sender side
                this.continueButton.setVisibility(View.GONE);
                break;
            default:
                // With an unknown mode the image stays -1, so the previous icon stays on screen
                // while the text changes.
                connectionMessage = getString(R.string.message_device_unknown);
                logger15.error("UsbActivity", "updatePeerConnectionStatus: UNKNOWN CONNECTION MODE " + this.usbMode);
                break;
        }

        // -1 marks that no icon was chosen, which keeps the current image.
        if (resIdDeviceImage != -1) {
            logger15.debug("UsbActivity", "updatePeerConnectionStatus: set mDeviceConnectionView to " + resIdDeviceImage);
            this.connectionStatusView.setImageResource(resIdDeviceImage);
        }
        logger15.debug("UsbActivity", "updatePeerConnectionStatus: set mConnectionMessageView to \"" + connectionMessage + "\"");

        Spannable spannable = typefaceManager.applyFormatSpans(connectionMessage, TextFormatter.darkGreyColor, 0, 1.5f);
        this.connectionMessageView.setText(spannable);
        // The keyword search service is stopped once any mode reports a connection.
        if (isConnected) {
            JioSwitchApplication.stopKeywordSearchService();
        }
    }

    /**
     * Only enables the button; it does not make it visible. A sender therefore needs both a
     * connected status (button visible) and a ready message (button enabled) before continuing.
     */
    private void enableContinue() {
        logger15.debug("UsbActivity", "enableContinue");
        this.continueButton.setEnabled(true);
    }

    private void updateActionBar() {
        // The direction is derived first so the title reflects a mode that may have just been
        // reported. A still unknown direction falls back to the generic OTG title.
        deriveTransferType();

        String title = "";
        switch (this.transferType) {
            case 0:
                title = getString(R.string.title_sender);
                break;
            case 1:
                title = getString(R.string.title_receiver);
                break;
            default:
                logger15.error("UsbActivity", "updateActionBar: TRANSFER TYPE IS UNKNOWN!!");
                title = getString(R.string.action_otg);
                break;
        }

        setDrawerLockAndTitle(1, title);
    }

    /**
     * Inflates the layout and caches the three views that updatePeerConnectionStatus writes to on
     * every redraw.
     */
    private void initViews() {
        setContentView(R.layout.activity_usb_tethering);
        this.connectionStatusView = findViewById(R.id.connectionStatus);
        this.connectionMessageView = findViewById(R.id.connectionMessage);
        this.continueButton = findViewById(R.id.continueButton);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToTransfer();
            }
        });
    }

    /**
     * Runs when the continue button is tapped. Only a sender continues, and the continue events
     * are sent before choosing the destination screen.
     */
    private void proceedToTransfer() {
        if (this.transferType != 0) {
            // This callback is meaningful only for SENDER
            logger15.info("UsbActivity", "proceedToTransfer: currently continue button is on sender only");
            return;
        }

        // If any category is selected then send user to start select data transfer otherwise send to select category screen
        int resId = R.array.otg_sender_continue;
        String[] messages = getResources().getStringArray(resId);
        eventSender.sendEvents(messages, getApplicationContext());
        // With data already selected, the user goes straight to transfer preparation; otherwise
        // the select-data events are logged and the category list screen opens.
        if (isDataSelected()) {
            launchTransferScreen(SenderTransferPrepareActivity.class);
        } else {
            eventSender.sendEvents(getResources().getStringArray(R.array.otg_sender_select_data), getApplicationContext());
            launchTransferScreen(SenderListMergeClassesActivity.class);
        }
    }

    /**
     * True only when at least one manager bit is set and the counts of all data class entries sum
     * to more than zero. The sum covers every entry, not only the selected ones. For example, bits
     * {2} with all counts at 0 gives false, and a null or empty BitSet gives false without reading
     * any counts.
     */
    private boolean isDataSelected() {
        boolean isDataSelected = false;
        BitSet managers = BasePeerTransferActivity.selectedManagers;
        logger15.debug("UsbActivity", "isDataSelected: selectedDataManagers? " + managers);

        if (managers != null && managers.cardinality() > 0) {
            long totalCount = 0;
            for (DataClassInfo info : BasePeerTransferActivity.dataClasses.values()) {
                logger15.debug("UsbActivity", "isDataSelected: send " + info.getCount() + " " + info.getLabel());
                totalCount += info.getCount();
            }
            logger15.debug("UsbActivity", "isDataSelected: sTransferManagers? " + BasePeerTransferActivity.transferManagers);

            isDataSelected = totalCount > 0;
        }
        return isDataSelected;
    }

    /**
     * Returns null when the key is absent or the parcel is null. Otherwise it sets the peer id to
     * the decimal string of the object's hashCode.
     */
    private PeerDevice getPeerDeviceFromBundle(Bundle extras) {
        if (!extras.containsKey("PEER DEVICE")) return null;
        final PeerDevice peerDevice = extras.getParcelable("PEER DEVICE");
        if (peerDevice != null) peerDevice.setPeerId(String.valueOf(peerDevice.hashCode()));
        return peerDevice;
    }

    /**
     * Builds a peer that carries only its transport details (type "usb", version 0) and the
     * opposite USB role, for connectWithDevice to use.
     */
    private PeerDevice createSkeletonPeerUsbDevice() {
        int mode = toPeerMode();
        logger15.debug("UsbActivity", "createSkeletonPeerUsbDevice: attached device is in " + (mode == 2 ? "Accessory Mode" : mode == 1 ? "Host Mode" : "Unknown"));

        PeerDevice peerDevice = new PeerDevice();
        peerDevice.setTransportType("usb");
        peerDevice.setTransportVersion(0);
        peerDevice.setUsbMode(mode);

        return peerDevice;
    }

    // The peer is in the opposite mode to this device
    private int toPeerMode() {
        // A mode of -1, or any other value, maps to -1.
        int mode = -1;
        switch (this.usbMode) {
            case 1:
                mode = 2;
                break;
            case 2:
                mode = 1;
                break;
        }
        return mode;
    }

    /**
     * If the client is not bound, the replication service is started with the activity's extras
     * plus a services flag. If it is bound but not yet on USB, the USB service is started on the
     * existing client. If it is already on USB, nothing is done.
     */
    private void startReplicationService() {
        JioReplicationClient jioReplicationClient = JioReplicationClient.getInstance();

        if (!jioReplicationClient.isEngineBound()) {
            logger15.debug("UsbActivity", "startReplicationService: we need to enable replication!");

            Bundle extras = getIntentExtras();
            logger15.debug("UsbActivity", "startReplicationService: current activity params " + extras);

            // getIntentExtras can return null, so a fresh bundle stands in to carry the services
            // flag.
            if (extras == null) extras = new Bundle();
            extras.putInt("SERVICES_TO_START", 4);

            boolean conntectionInitiated = JioSwitchApplication.startReplicationService(extras);
            logger15.debug("UsbActivity", "startReplicationService: replication service starting? " + (conntectionInitiated ? "YES" : "NO"));
        } else {
            logger15.debug("UsbActivity", "startReplicationService: client already bound");
            boolean usingUsb = jioReplicationClient.isUsingUsbService();
            logger15.debug("UsbActivity", "startReplicationService: client is using the usb service? " + usingUsb);

            if (!usingUsb) {
                // The handler is registered before the USB service starts so that this screen
                // receives its status messages.
                addListeners();
                jioReplicationClient.startUsbService();
                boolean hasServices = jioReplicationClient.hasDiscoveredDevices();
                logger15.debug("UsbActivity", "startReplicationService: is USB device available? " + hasServices);

                // Connects at once only if the client has already discovered a device; otherwise
                // the screen waits for handler messages.
                if (hasServices) {
                    PeerDevice peerDevice = createSkeletonPeerUsbDevice();
                    logger15.debug("UsbActivity", "startReplicationService: connect to peer " + peerDevice);
                    jioReplicationClient.connectWithDevice(peerDevice);
                }
            }
        }
    }

    /**
     * Logs diagnostics only. Exceptions from the package and memory lookups are swallowed so that
     * logging can never abort onStart.
     */
    private void logDeviceInfo() {
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            logger15.debug("UsbActivity", "App version: " + info.versionName);
            logger15.debug("UsbActivity", "App first installed: " + dateFormat.format(info.firstInstallTime));
            logger15.debug("UsbActivity", "App last updated: " + dateFormat.format(info.lastUpdateTime));
        } catch (Exception ignored) { }
        logger15.debug("UsbActivity", "Device manufacturer: " + Build.MANUFACTURER);
        logger15.debug("UsbActivity", "Device fingerprint: " + Build.FINGERPRINT);
        logger15.debug("UsbActivity", "Device host: " + Build.HOST);
        logger15.debug("UsbActivity", "Android build: " + Build.VERSION.RELEASE + ", SDK: " + Build.VERSION.SDK_INT);

        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            logger15.debug("UsbActivity", "System Memory: available " + formatBytes(mi.availMem));

            logger15.debug("UsbActivity", "JVM Memory: max " + formatBytes(Runtime.getRuntime().maxMemory()));
            logger15.debug("UsbActivity", "JVM Memory: total " + formatBytes(Runtime.getRuntime().totalMemory()));
            logger15.debug("UsbActivity", "JVM Memory: free " + formatBytes(Runtime.getRuntime().freeMemory()));
            logger15.debug("UsbActivity", "Processors: available " + Runtime.getRuntime().availableProcessors());
        } catch (Exception ignored) {
        }

        // These two files only record whether the USB accessory and host feature permission files
        // exist. The hasSystemFeature checks below do the actual capability logging.
        File file1 = new File("/system/etc/permissions/android.hardware.usb.accessory.xml");
        logger15.debug("UsbActivity", "USB Accessory permission file exists: " + (file1.exists() ? "YES" : "NO"));
        File file2 = new File("/system/etc/permissions/android.hardware.usb.host.xml");
        logger15.debug("UsbActivity", "USB Host permission file exists: " + (file2.exists() ? "YES" : "NO"));

        String supported = this.getString(R.string.message_supported);
        String not_supported = this.getString(R.string.message_not_supported);
        String hostCapable = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST) ? supported : not_supported;
        String accessoryCapable = pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY) ? supported : not_supported;
        String usbCapability = this.getString(R.string.message_usb_modes, hostCapable, accessoryCapable);
        logger15.debug("UsbActivity", usbCapability);
    }

    /**
     * Picks the unit by size, with two decimals in the lower part of each unit and one above it.
     * For example, 5000 gives 4.88KB, 2000000 gives 1.91MB, and 1048576000 reaches the GB branch
     * as 0.98GB. Negative values fall into the bytes branch.
     */
    private String formatBytes(long bytes) {
        String result = bytes + "B";
        if (bytes < 1024) {
            result = bytes + "B";
        } else if (bytes < 10240) {
            double value = bytes;
            value = value / 1024.0;
            result = String.format(Locale.US, "%.2fKB", value);
        } else if (bytes < 1048576) {
            double value = bytes;
            value = value / 1024.0;
            result = String.format(Locale.US, "%.1fKB", value);
        } else if (bytes < 10485760) {
            double value = bytes;
            value = value / (1024.0 * 1024.0);
            result = String.format(Locale.US, "%.2fMB", value);
        } else if (bytes < 1048576000) {
            double value = bytes;
            value = value / (1024.0 * 1024.0);
            result = String.format(Locale.US, "%.1fMB", value);
        } else {
            double value = bytes;
            value = value / (1024.0 * 1024.0 * 1024.0);
            result = String.format(Locale.US, "%.2fGB", value);
        }
        return result;
    }

    private void logBatteryState() {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without registering anything. A null result means no battery information is
        // available.
        Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            logger15.debug("UsbActivity", "no battery information available");
            return;
        }

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery is counted as charging, so the plug source is still reported.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // level*100 is computed in int and then divided as float. For example, level 45 and scale
        // 50 gives 90.0, which is logged as 90%.
        float batteryPct = level * 100 / (float) scale;

        logger15.debug("UsbActivity", "battery " + (isCharging ? ("is charging on " + (usbCharge ? "usb" : (acCharge ? "ac" : "unknown source"))) : "is not charging") + " .. " + Math.round(batteryPct) + "%");
    }

    private void showToast(String message) {
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, message, 1).show();
    }

    /**
     * Handles message 11. Mode 2 logs the sender permission events and mode 1 the receiver ones;
     * any other mode only logs.
     */
    private void onPermissionGranted(int mode) {
        logger15.debug("UsbActivity", "onPermissionGranted: for USB mode " + mode);
        switch (mode) {
            case 2:
                eventSender.sendEvents(getResources().getStringArray(R.array.otg_sender_permission), getApplicationContext());
                break;
            case 1:
                eventSender.sendEvents(getResources().getStringArray(R.array.otg_receiver_permission), getApplicationContext());
                break;
        }
    }

    /**
     * Runs before any transfer screen is launched. It opens the deferred session if onResume
     * flagged one, then logs the peer that handleConfirmedConnection stored.
     */
    private void startCard() {
        logger15.debug("UsbActivity", "startCard: mTransferType=" + this.transferType + ", mStartTransferSession? " + this.startTransferSession);

        if (this.startTransferSession) {
            startTransferSession(this.transferType, -1, "unknown");
            this.startTransferSession = false;
        }

        JioClassDefinitions jioClassDefs = JioClassDefinitions.getInstance();
        PeerDevice peerDevice = jioClassDefs.getRemotePeerDevice();
        logger15.debug("UsbActivity", "startCard: peerDevice=" + peerDevice);
        logPeerDevice(peerDevice);
    }

    /**
     * The launched screen gets this activity's extras plus the transfer direction and a peer-type
     * value.
     */
    private void launchTransferScreen(Class<?> activity) {
        logger15.debug("UsbActivity", "launchTransferScreen " + activity);

        startCard();
        Bundle bundle = getIntentExtras();
        if (bundle == null) bundle = new Bundle();

        bundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", this.transferType);
        bundle.putInt("com.zenlerio.jio.jioswitch.peer_type", 1);

        logger15.debug("UsbActivity", "launchTransferScreen: extras " + bundle);

        Intent intent = new Intent(this, activity);
        intent.putExtras(bundle);

        startNextActivity(intent, true);
    }

    /**
     * Holds the activity through a weak reference, so queued messages do not keep a destroyed
     * activity alive. Messages that arrive after the activity is collected are dropped. Its
     * Handler() constructor binds it to the looper of the thread that builds the activity.
     */
    private static class UsbMessageHandler extends Handler {
        private final WeakReference<UsbActivity> activityRef;

        UsbMessageHandler(UsbActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UsbActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            // 12 carries the mode in arg1 and the connection state in arg2, 14 carries the toast
            // text in obj, 13 signals ready, 15 carries the peer in its data bundle, and 11
            // carries the permitted mode in arg1.
            switch (msg.what) {
                case 12: {
                    int mMode = msg.arg1;
                    int mConnectionState = msg.arg2;
                    activity.updatePeerConnectionStatus(mMode, mConnectionState);
                    break;
                }
                case 14:
                    String message = (String) msg.obj;
                    activity.showToast(message);
                    break;
                case 13:
                    activity.onConnectionReady();
                    break;
                case 15:
                    activity.handleConfirmedConnection(msg.getData());
                    break;
                case 11:
                    int mode = msg.arg1;
                    activity.onPermissionGranted(mode);
                    break;
                default:
                    logger15.error("UsbActivity", "unknown message on UIHandler " + msg.what);
            }
        }
    }
}
