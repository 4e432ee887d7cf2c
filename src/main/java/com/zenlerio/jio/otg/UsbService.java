/*
 * Bound Android service that finds a USB accessory or an attached USB device, obtains the user's
 * permission, and hands the link to a controller that runs the peer session and file and JSON
 * transfers. Each bind sets the logging level and storage directory, then checkAndConnectDevices
 * prefers an accessory and otherwise tries the first attached device. For a device it checks
 * permission and queries the accessory protocol version. It then either sends identifying strings
 * and a start request to switch the device into accessory mode, or, if the device's ids show it is
 * already switched, connects as USB host. The single deviceController field holds either a host or
 * an accessory controller and receives whatever listeners setListeners stored. Detach broadcasts
 * lead to finish, which notifies the listener, cleans up once and stops the service.
 */
package com.zenlerio.jio.otg;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import com.zenlerio.jio.otg.accessory.SenderController;
import com.zenlerio.jio.otg.accessory.UsbAccessoryController;
import com.zenlerio.jio.otg.accessory.UsbHostController;
import com.zenlerio.jio.otg.transfer.AppInfo;
import com.zenlerio.jio.otg.transfer.UsbDeviceInterfaces;
import com.zenlerio.jio.otg.transfer.UsbInterfaceInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class UsbService extends Service {
    private static final String TAG = "UsbService";
    private static final String ACTION_USB_PERMISSION = "com.zenlerio.jio.otg.USB_PERMISSION";
    // directory where transferred files are stored
    public static File storageDirectory;
    private final static DebugLogger log = DebugLogger.getInstance();
    private final IBinder binder = new LocalBinder();
    /**
     * Opened by connectToAccessory and closed by disconnectFromAccessory; while it is non-null,
     * connectToAccessory skips opening the accessory and creating a controller, and only restarts
     * the peer session.
     */
    private ParcelFileDescriptor accessoryFileDescriptor;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    /**
     * Registered in onCreate under two filters, device detached and accessory detached, so both
     * detach kinds arrive here and go to handleUsbAction.
     */
    private final BroadcastReceiver usbAccessoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            log.info(TAG, "mUsbDeviceReceiver.onReceive: " + action);
            if (action != null) {
                handleUsbAction(action);
            }
        }
    };
    /**
     * Makes cleanup run at most once, since both finish and onDestroy call it and unregistering
     * the same receiver twice throws IllegalArgumentException.
     */
    private boolean cleanedUp;
    /**
     * Never reassigned in this class, so every controller created here gets
     * setDigestEnabled(true).
     */
    private boolean digestEnabled = true;
    /**
     * Receives the result of requestPermission through permissionIntent; an accessory extra is
     * checked before a device extra, and the mode passed to the listener is 2 for an accessory and
     * 1 for a device, the same numbering finish and getUsbModes use.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                log.info(TAG, action);
                // A missing extra defaults to false and is handled as a refusal.
                Boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                log.info(TAG, "permissionGranted? " + permissionGranted);
                if (permissionGranted) {
                    // For an accessory, handleAccessoryPermission checks hasPermission again
                    // before opening, so a grant that did not take effect leads to another request
                    // rather than a failed open.
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    log.info(TAG, "accessory " + accessory);
                    if (accessory != null) {
                        notifyPermissionGranted(2);
                        handleAccessoryPermission(accessory);
                    } else {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        log.info(TAG, "device " + device);
                        if (device != null) {
                            notifyPermissionGranted(1);
                            connectToDevice(device);
                        } else {
                            log.error(TAG, "unhandled action " + action);
                        }

                    }
                } else {
                    log.info(TAG, "PERMISSION REFUSED");
                }
            }
        }
    };
    private ProgressListener connectionListener;
    private StatsListener dataListener;
    /**
     * Holds one controller at a time, either a UsbHostController or a UsbAccessoryController; the
     * instanceof checks in finishAsHost and disconnectFromAccessory decide which of them cleans it
     * up.
     */
    private SenderController deviceController;
    /**
     * True once initAccessoryMode has sent every command successfully; while set, a
     * device-detached broadcast is ignored instead of finishing the service, and connectToDevice
     * clears it when the device appears with accessory-mode ids.
     */
    private boolean accessoryInitialising;

    public UsbService() {
        log.info(TAG, "new UsbService instance @" + Utils.timestamp());
    }

    private UsbAccessory findAccessory() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // get the list of attached accessories (USB peripherals)
        final UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        log.info(TAG, "checkForAccessory: accessory list " + Arrays.toString(accessoryList));
        // getAccessoryList returns null when nothing is attached; otherwise only the first
        // accessory is used.
        return accessoryList != null ? accessoryList[0] : null;
    }

    /**
     * Sends each app-info string as vendor request 0x34, using its SparseArray key as the index,
     * then request 0x35 with no data to start accessory mode; accessoryInitialising ends up true
     * only if every transfer succeeded.
     */
    private void initAccessoryMode(UsbDevice device) {
        if (device == null) {
            log.error(TAG, "UsbDevice cannot be null!");
            return;
        }
        // initialise the USB peripheral as an accessory
        log.info(TAG, "initialise " + device.getDeviceName() + " in accessory mode");
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
        if (usbDeviceConnection == null) {
            log.error(TAG, "failed to create a connection to the device");
            return;
        }
        SparseArray<String> appInfo = new AppInfo().getAppDetails();
        boolean ok = true;
        for (int i = 0; i < appInfo.size(); i++) {
            int item = appInfo.keyAt(i);
            String value = appInfo.valueAt(i);
            // Once one send fails, ok stays false and the && short-circuits, so later strings and
            // the start request are not sent, although the loop still logs each item as not sent.
            ok = ok && sendControlCommand(usbDeviceConnection, 0x34, item, value);
            log.info(TAG, String.format(Locale.US, "0x%s %s \"%s\" sent? %s", Integer.toHexString(0x34), item, value, ok));
        }
        ok = ok && sendControlCommand(usbDeviceConnection, 0x35, 0, null);
        log.info(TAG, String.format(Locale.US, "0x%s START sent? %s", Integer.toHexString(0x35), ok));
        accessoryInitialising = ok;
    }

    /**
     * Releases everything in a fixed order: receivers, then listeners (while the controller still
     * exists to drop them), then the host controller, then the accessory controller and its
     * descriptor.
     */
    private void cleanup() {
        log.info(TAG, "cleanup: cleaned? " + cleanedUp);
        if (cleanedUp) return;
        // unregister receivers
        unregisterReceiver(permissionReceiver);
        unregisterReceiver(usbAccessoryReceiver);
        // release listeners
        unsetListeners(dataListener, connectionListener);
        finishAsHost();
        log.info(TAG, "cleanup: finished as host");
        disconnectFromAccessory();
        log.info(TAG, "cleanup: disconnected from accessory");
        finishMtpSession();
        log.info(TAG, "cleanup: finished MTP session");
        finishAtSession();
        log.info(TAG, "cleanup: finished AT session");
        cleanedUp = true;
        log.info(TAG, "cleanup: DONE @" + Utils.timestamp());
    }

    private void disconnectFromAccessory() {
        // close the connection to the accessory
        if (deviceController != null && deviceController instanceof UsbAccessoryController) {
            log.info(TAG, "disconnectFromAccessory: mUsbAccessoryController=" + deviceController);
            deviceController.cleanup();  // finish current peer session (data transfer)
            deviceController = null;
        }
        if (accessoryFileDescriptor != null) {
            log.info(TAG, "disconnectFromAccessory: mAccessoryFileDescriptor=" + accessoryFileDescriptor);
            try {
                accessoryFileDescriptor.close();
            } catch (IOException e) {
                log.error(TAG, "exception closing accessory file descriptor " + e.toString());
            } finally {
                // Nulled in finally so that even after a failed close a later connectToAccessory
                // opens the accessory again instead of reusing a dead descriptor.
                accessoryFileDescriptor = null;
            }
        }
    }

    private void finishAtSession() {
        // nothing left to finish for the AT session
    }

    private void finishAsHost() {
        // close the connection to the usb device
        if (deviceController != null && deviceController instanceof UsbHostController) {
            log.info(TAG, "finishAsHost: mUsbDeviceController " + deviceController);
            deviceController.cleanup();  // finish current peer session (data transfer)
            deviceController = null;
        }
    }

    private void finishMtpSession() {
        // nothing left to finish for the MTP session
    }

    /**
     * Clears each listener only if the caller passes the instance currently stored, compared by
     * identity, so an old client unbinding does not remove listeners that a newer client set
     * afterwards.
     */
    public void unsetListeners(StatsListener statsListener, ProgressListener connectionListener) {
        log.info(TAG, "unsetListeners: expected listeners .. data " + statsListener + ", conn " + connectionListener);

        if (this.dataListener == statsListener) {
            this.dataListener = null;
            if (deviceController != null) {
                deviceController.unsetDataListener(statsListener);
            }
        }
        if (this.connectionListener == connectionListener) {
            this.connectionListener = null;
            if (deviceController != null) {
                deviceController.unsetConnectionListener(connectionListener);
            }
        }
        log.info(TAG, "unsetListeners: DONE data " + dataListener + ", conn " + this.connectionListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info(TAG, "onBind: " + intent);
        handleBind(intent);
        return binder;
    }

    @Override
    public void onCreate() {
        log.info(TAG, "onCreate");
        // find the usb manager that will manage the connection via a Peripheral.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // hook a listener for permission to use the usb device
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        // The same usbAccessoryReceiver is registered under two filters; the single
        // unregisterReceiver call in cleanup removes both registrations.
        registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        // hook a listener for disconnection of a usb device
        registerReceiver(usbAccessoryReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // hook a listener for disconnection of a usb accessory
        registerReceiver(usbAccessoryReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
    }

    @Override
    public void onDestroy() {
        log.info(TAG, "onDestroy");
        cleanup();
        log.info(TAG, "onDestroy: DONE");
    }

    @Override
    public void onRebind(Intent intent) {
        log.info(TAG, "onBind: " + intent);
        handleBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i1) {
        log.info(TAG, "onStartCommand(" + intent + "," + i + "," + i1 + ") .. START_NOT_STICKY");
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.info(TAG, "onUnbind: " + intent);
        log.info(TAG, "onUnbind: mUsbDeviceController " + deviceController);
        unsetListeners(dataListener, connectionListener);
        if (deviceController != null) deviceController.stopPeerSession(null);
        log.info(TAG, "onUnbind: DONE, is something attached? " + isSomethingAttached());
        return true;
    }

    /**
     * Turns any exception from openDevice into a null result, which callers treat the same as a
     * refused connection.
     */
    private UsbDeviceConnection openUsbDevice(UsbDevice usbDevice) {
        UsbDeviceConnection usbDeviceConnection = null;
        try {
            usbDeviceConnection = usbManager.openDevice(usbDevice);
        } catch (Exception e) {
            log.error(TAG, "openUsbDevice: PROBLEM " + e.toString());
        }
        return usbDeviceConnection;
    }

    // call this method before attempting to open a connection to the accessory
    public boolean hasAccessoryPermission(UsbAccessory usbAccessory) {
        return usbManager != null && usbAccessory != null && usbManager.hasPermission(usbAccessory);
    }

    /**
     * An existing host controller is reused as is and only restarted; a new one gets the current
     * listeners, the first interface with a bulk endpoint as access point, and the digest setting
     * before its session starts.
     */
    private void connectAsHost(UsbDevice device) {
        log.info(TAG, "connectAsHost: mUsbDeviceController=" + deviceController);
        if (deviceController == null || !(deviceController instanceof UsbHostController)) {
            deviceController = new UsbHostController(this);
            if (dataListener != null) {
                deviceController.setDataListener(dataListener);
            } else {
                log.error(TAG, "connectAsHost: mUsbDataListener is NULL");
            }
            if (connectionListener != null) {
                deviceController.setConnectionListener(connectionListener);
            } else {
                log.error(TAG, "connectAsHost: mUsbConnectionListener is NULL");
            }
            log.debug(TAG, "connectAsHost: now mUsbDeviceController=" + deviceController);
            UsbDeviceInterfaces usbDeviceInterfaces = new UsbDeviceInterfaces(device);
            // Uses the first interface with a bulk endpoint. If there is none, setAccessPoint() is skipped
            // but the controller is still kept.
            UsbInterfaceInfo iface = findInterfaceWithAccessory(usbDeviceInterfaces);
            if (iface != null) {
                log.debug(TAG, "connectAsHost: now connect to " + iface);
                deviceController.setAccessPoint(iface);
            } else {
                log.error(TAG, "connectAsHost: iface is NULL");
            }
            deviceController.setDigestEnabled(digestEnabled);
        }
        log.debug(TAG, "connectAsHost: " + this + " startPeerSession " + Thread.currentThread());
        deviceController.startPeerSession();
        log.debug(TAG, "connectAsHost: mUsbDeviceController=" + deviceController);
        log.info(TAG, "connectAsHost: DONE");
    }

    /**
     * Replaces both listeners even when null and pushes them to the current controller;
     * controllers created later pick them up in connectAsHost or connectToAccessory.
     */
    public void setListeners(StatsListener statsListener, ProgressListener connectionListener) {
        log.info(TAG, "setListeners: new listeners .. data " + statsListener + ", conn " + connectionListener);
        // in case a device was connected and operating, set the respective listeners now
        dataListener = statsListener;
        this.connectionListener = connectionListener;
        if (deviceController != null) {
            deviceController.setDataListener(statsListener);
            deviceController.setConnectionListener(connectionListener);
        }
    }

    /**
     * If permission is missing the system shows a dialog, and the answer arrives asynchronously in
     * permissionReceiver.
     */
    private void requestAccessoryPermission(UsbAccessory usbAccessory) {
        // we only need permission once per accessory
        final UsbManager accessoryManager = ((UsbManager) getSystemService(Context.USB_SERVICE));
        if (accessoryManager.hasPermission(usbAccessory)) {
            log.info(TAG, "we have permission already for " + usbAccessory.getManufacturer() + "/" + usbAccessory.getModel());
        } else {
            log.info(TAG, "must request permission to access usb accessory");
            accessoryManager.requestPermission(usbAccessory, permissionIntent);
        }
    }

    /**
     * As with accessories, the permission answer arrives later in permissionReceiver, which then
     * calls connectToDevice again.
     */
    private void requestDevicePermission(UsbDevice usbDevice) {
        // we only need permission once per device
        final UsbManager deviceManager = ((UsbManager) getSystemService(Context.USB_SERVICE));
        if (deviceManager.hasPermission(usbDevice)) {
            log.info(TAG, "we have permission already for " + usbDevice.getDeviceName());
        } else {
            log.info(TAG, "must request permission to access usb device");
            deviceManager.requestPermission(usbDevice, permissionIntent);
        }
    }

    public void cancelPeerSession(JSONObject sessionStateJson) {
        log.info(TAG, "cancelPeerSession: " + sessionStateJson);
        if (deviceController != null) deviceController.stopPeerSession(sessionStateJson);
    }

    /**
     * Sends vendor IN request 51 to read two bytes with a 100 ms timeout and converts them with
     * Utils.bytesToInt; -1 means the device could not be opened, and the controlTransfer result is
     * not checked, so a failed read leaves the buffer zeroed.
     */
    private int getAccessoryProtocolVersion(UsbDevice usbDevice) {
        log.info(TAG, "do we have permission to check for accessory protocol version? " + (hasDevicePermission(usbDevice) ? "YES" : "NO"));
        int accessoryVersion = -1;
        UsbDeviceConnection usbDeviceConnection = openUsbDevice(usbDevice);
        if (usbDeviceConnection == null) {
            log.error(TAG, "Problem connecting to the attached device - please reconnect the cable on both devices");
            return accessoryVersion;
        }
        final byte[] buffer = new byte[2];
        usbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, 51, 0, 0, buffer, buffer.length, 100);
        accessoryVersion = Utils.bytesToInt(buffer, 0, 1);
        log.info(TAG, "device response [" + buffer[1] + "][" + buffer[0] + "] => protocol revision is " + accessoryVersion);
        // The connection is closed before returning, so later steps open the device again
        // themselves.
        usbDeviceConnection.close();
        return accessoryVersion;
    }

    public boolean isSomethingAttached() {
        return findAccessory() != null || findAttachedDevice() != null;
    }

    /**
     * Returns a bit mask: 1 for USB host support, 2 for accessory support, 3 for both, and 0 when
     * pm is null.
     */
    public static int getUsbModes(PackageManager pm) {
        int result = 0;
        if (pm != null) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                result += 1;
            }
            if (pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)) {
                result += 2;
            }
        }
        return result;
    }

    private boolean isAccessoryModeDevice(UsbDevice usbDevice) {
        final int vendorId = usbDevice.getVendorId();
        final int productId = usbDevice.getProductId();
        log.info(TAG, "usb device attached: vendor 0x" + Integer.toHexString(vendorId) + "/ product 0x" + Integer.toHexString(productId));
        // vendor and product ids of a device already running in accessory mode
        return vendorId == 0x18D1 && (productId == 0x2D00 || productId == 0x2D01 || productId == 0x2D04 || productId == 0x2D05);
    }

    /**
     * Serves both the first discovery path and the permission broadcast, checking permission each
     * time before opening.
     */
    public void handleAccessoryPermission(UsbAccessory usbAccessory) {
        if (hasAccessoryPermission(usbAccessory)) {
            log.info(TAG, "now open this accessory");
            connectToAccessory(usbAccessory);
        } else {
            log.info(TAG, "need permission to access this accessory");
            requestAccessoryPermission(usbAccessory);
        }
    }

    /**
     * An attached accessory always wins; a device is tried only when no accessory is listed, and
     * in each case only the first one found.
     */
    public void checkAndConnectDevices() {
        log.debug(TAG, "checkAndConnectDevices:");
        UsbAccessory accessory = findAccessory();
        if (accessory != null) {
            log.info(TAG, "checkAndConnectDevices: found accessory " + accessory + ", do we have permission? " + hasAccessoryPermission(accessory));
            handleAccessoryPermission(accessory);
        } else {
            UsbDevice attached = findAttachedDevice();
            if (attached != null) {
                log.info(TAG, "checkAndConnectDevices: found device " + attached.getDeviceName() + ", do we have permission? " + hasDevicePermission(attached));
                connectToDevice(attached);
            } else {
                log.info(TAG, "checkAndConnectDevices: no accessory or device found");
            }
        }
        log.debug(TAG, "checkAndConnectDevices: DONE");
    }

    private UsbDevice findAttachedDevice() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        log.info(TAG, "checkForDevice: device list " + deviceList);
        // getDeviceList is a HashMap, so when several devices are attached, which one is returned
        // is not defined.
        return !deviceList.isEmpty() ? deviceList.values().iterator().next() : null;
    }

    /**
     * Any version of 0 or below, including -1 for an open failure, counts as no accessory support.
     */
    private boolean supportsAccessoryProtocol(UsbDevice usbDevice) {
        if (usbDevice == null) return false;
        final int protocolVersion = getAccessoryProtocolVersion(usbDevice);
        log.info(TAG, "usb device supports Accessory protocol " + (protocolVersion > 0 ? "YES v" + protocolVersion : "NO"));
        return protocolVersion > 0;
    }

    // call this method before attempting to open a connection to the device
    public boolean hasDevicePermission(UsbDevice usbDevice) {
        // we only need permission once per device
        return usbManager != null && usbDevice != null && usbManager.hasPermission(usbDevice);
    }

    /**
     * Synchronized on the service instance, so concurrent callers send one JSON object at a time
     * through the controller.
     */
    public synchronized boolean sendJson(JSONObject jsonObject) {
        boolean sent = false;
        if (deviceController != null) {
            sent = deviceController.trySendJson(jsonObject);
        } else {
            log.error(TAG, "sendJSON: no suitable device controller");
        }
        log.debug(TAG, "sendJSON: sent? " + sent + " on count 0");
        return sent;
    }

    private void notifyPermissionGranted(int mode) {
        if (connectionListener != null) {
            connectionListener.onPermissionGranted(mode);
        }
    }

    /**
     * Logging is configured first so the following steps log at the requested level, and the
     * storage directory is set before any connection starts transferring files into it.
     */
    private void handleBind(Intent intent) {
        applyLoggingPreference(intent);
        setupStorageDirectory(intent);
        log.info(TAG, "handleBind: transferred files will be stored at " + UsbService.storageDirectory.getAbsolutePath());
        log.info(TAG, "handleBind: isSomethingAttached? " + isSomethingAttached());
        checkAndConnectDevices();
    }

    /**
     * Three outcomes: no permission leads to a request and a later call from permissionReceiver; a
     * device with accessory protocol support but normal ids is switched with initAccessoryMode; a
     * device already showing accessory-mode ids is connected as host.
     */
    public void connectToDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            log.error(TAG, "need to specify a device !! TODO? .. throw error here");
            return;
        }
        log.info(TAG, "continueWithUsbDevice " + usbDevice.getDeviceName());
        if (!hasDevicePermission(usbDevice)) {
            // request permission
            log.info(TAG, "need permission to access this device");
            requestDevicePermission(usbDevice);
        } else if (supportsAccessoryProtocol(usbDevice)) {
            if (!isAccessoryModeDevice(usbDevice)) {
                // we need to initialise it - we will end up on the other side of this
                log.info(TAG, "attached usb device needs to be initialised as accessory");
                initAccessoryMode(usbDevice);
            } else {
                log.info(TAG, "attached usb device is initialised in accessory mode");
                // The device now shows accessory-mode ids, so the switch has finished and detach
                // broadcasts must again end the session.
                accessoryInitialising = false; // done it
                connectAsHost(usbDevice);
            }
        } else {
            log.error(TAG, "attached usb device does not support accessory mode .. " + usbDevice);
        }
    }

    /**
     * Uses the path from the intent extra if present, otherwise the public external directory
     * "otg_transfer"; the mkdirs result is ignored, so a failed creation is not reported here.
     */
    private void setupStorageDirectory(Intent intent) {
        if (intent.hasExtra("com.zenlerio.jio.otg.default_storage")) {
            UsbService.storageDirectory = new File(intent.getStringExtra("com.zenlerio.jio.otg.default_storage"));
        } else {
            UsbService.storageDirectory = Environment.getExternalStoragePublicDirectory("otg_transfer");
        }
        if (!UsbService.storageDirectory.exists())
            //noinspection ResultOfMethodCallIgnored
            UsbService.storageDirectory.mkdirs();
    }

    /**
     * Passes the mode together with a fixed state of 2.
     */
    private void notifyConnectionEvent(int mode) {
        // Called by finish with mode 1 for a device or 2 for an accessory, and with 2 when opening
        // an accessory throws.
        if (connectionListener != null) {
            connectionListener.onConnectionUpdate(mode, 2);
        }
    }

    /**
     * deviceName and fileSize are only logged; the controller receives just the request id, the
     * path and the JSON request.
     */
    public void requestFile(String deviceName, String requestId, String regFilePath, long fileSize, JSONObject widgetJson) {
        if (deviceController != null) {
            log.debug(TAG, "requestFile: ID:" + requestId + ", device " + deviceName + ", filePath " + regFilePath + ", expectedFileSize " + fileSize + ", jsonRequest " + widgetJson);
            deviceController.requestFile(requestId, regFilePath, widgetJson);
        } else {
            log.error(TAG, "requestFile: no suitable device controller");
        }
    }

    /**
     * startByte is passed through to the controller as the offset to send from.
     */
    public void sendFile(String path, long startByte) {
        if (deviceController != null) {
            deviceController.sendFile(path, startByte);
        } else {
            log.error(TAG, "sendFile: no suitable device controller");
        }
    }

    /**
     * With no open descriptor it opens the accessory and, unless an accessory controller already
     * exists, creates and configures one; it then starts the peer session only if the controller
     * is an accessory controller, so a host controller left in place is not started here.
     */
    public void connectToAccessory(UsbAccessory usbAccessory) {
        log.info(TAG, "connectToAccessory: UsbAccessory " + usbAccessory);
        log.debug(TAG, "connectToAccessory: before mAccessoryFileDescriptor=" + accessoryFileDescriptor);
        log.debug(TAG, "connectToAccessory: before mUsbDeviceController=" + deviceController);
        log.debug(TAG, "connectToAccessory: before mUsbDataListener=" + dataListener);
        log.debug(TAG, "connectToAccessory: before mUsbConnectionListener=" + connectionListener);
        if (accessoryFileDescriptor == null) {
            try {
                // open a connection via the accessory
                accessoryFileDescriptor = usbManager.openAccessory(usbAccessory);
                log.debug(TAG, "connectToAccessory: new mAccessoryFileDescriptor=" + accessoryFileDescriptor);
                // A controller is created even if openAccessory returned null; it then gets no
                // access point, and the descriptor stays null, so the next call tries to open the
                // accessory again.
                if (deviceController == null || !(deviceController instanceof UsbAccessoryController)) {
                    deviceController = new UsbAccessoryController();
                    if (dataListener != null) {
                        deviceController.setDataListener(dataListener);
                    } else {
                        log.error(TAG, "connectToAccessory: mUsbDataListener is NULL");
                    }
                    if (connectionListener != null) {
                        deviceController.setConnectionListener(connectionListener);
                    } else {
                        log.error(TAG, "connectToAccessory: mUsbConnectionListener is NULL");
                    }
                    if (accessoryFileDescriptor != null) {
                        deviceController.setAccessPoint(accessoryFileDescriptor.getFileDescriptor());
                    } else {
                        log.error(TAG, "connectToAccessory: mAccessoryFileDescriptor is NULL");
                    }
                    deviceController.setDigestEnabled(digestEnabled);
                    log.debug(TAG, "connectToAccessory: new mUsbDeviceController=" + deviceController);
                }
            } catch (Exception e) {
                log.error(TAG, "connectToAccessory: problem opening accessory\n==========\n" + e.toString() + "\n==========");
                e.printStackTrace();
                // An open failure is reported to the listener as an accessory event, but nothing
                // is cleaned up and the service keeps running.
                notifyConnectionEvent(2);
            }
        }
        if (deviceController != null && deviceController instanceof UsbAccessoryController) {
            log.debug(TAG, "connectToAccessory: " + this + " startPeerSession " + Thread.currentThread());
            deviceController.startPeerSession();
            log.debug(TAG, "connectToAccessory: started peer session");
        } else {
            log.error(TAG, "connectToAccessory: NO DEVICE CONTROLLER INSTANCE");
        }
        log.info(TAG, "connectToAccessory: DONE");
    }

    // host-pc sends commands so it initialises the protocol
    private boolean sendControlCommand(UsbDeviceConnection usbDeviceConnection, int controlCode, int index, String info) {
        byte[] data = info == null ? new byte[0] : info.getBytes();
        int sentData = usbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, controlCode, 0, index, data, data.length, 100);
        return sentData >= 0;
    }

    // copes with device and accessory
    private void handleUsbAction(String action) {
        // Switching on a String compares with equals, so only the two detach actions registered in
        // onCreate match.
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                log.info(TAG, "usb device detached");
                // A detach while switching to accessory mode is expected as the device
                // re-enumerates, so the service keeps running; the flag is left set until
                // connectToDevice clears it.
                if (accessoryInitialising) {
                    log.info(TAG, "usb device detached while being initialised in Accessory Mode");
                } else {
                    finish(1);
                }
                break;
            case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                log.info(TAG, "usb accessory detached");
                finish(2);
                break;
            default:
                log.error(TAG, "handleUSBAction: unknown action " + action);
                break;
        }
    }

    /**
     * The listener is notified before cleanup because cleanup clears connectionListener, so a
     * notification afterwards would reach no one.
     */
    private void finish(int mode) {
        log.info(TAG, "finish:");
        notifyConnectionEvent(mode);
        cleanup();
        stopSelf();
        log.info(TAG, "finish: usb device detached ... service being killed");
    }

    // traverse this peripheral looking for an interface with a bulk endpoint
    private UsbInterfaceInfo findInterfaceWithAccessory(UsbDeviceInterfaces usbDeviceInterfaces) {
        int interfaceCount = usbDeviceInterfaces.getInterfaceCount();
        // Logs the interface count through a plural string resource so the wording matches the
        // number.
        log.info(TAG, getResources().getQuantityString(ResourceIds.interface_count, interfaceCount, interfaceCount));
        for (UsbInterfaceInfo interfaceInfo : usbDeviceInterfaces.getInterfaces()) {
            if (interfaceInfo.hasBulkEndpoint()) {
                return interfaceInfo;
            }
        }
        return null;
    }

    /**
     * Changes the shared logger level only when the extra is present: true gives level 2, false
     * gives 0, and without the extra the previous level stays.
     */
    private void applyLoggingPreference(Intent serviceIntent) {
        if (serviceIntent.hasExtra("com.zenlerio.jio.otg.logging")) {
            boolean enableDebug = serviceIntent.getBooleanExtra("com.zenlerio.jio.otg.logging", false);
            DebugLogger.getInstance().setLevel(enableDebug ? 2 : 0);
        }
    }

    /**
     * Returned by onBind so clients in the same process can call getService and use this
     * instance's public methods directly.
     */
    public class LocalBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }
}
