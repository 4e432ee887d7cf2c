/*
 * Runs as a bound Android service that tracks partner and transferred apps through download,
 * install and activation, and records those events either with a bound transfer log service while
 * on the box network or in a user action log posted to a server otherwise. Each bind goes through
 * handleBinding, which reads the current network, rebuilds the pending-app maps from the app
 * repository and starts partner-app foreground tracking. Install requests launch the system
 * installer on a worker thread. The package receiver then passes each added package to
 * handleConfirmedInstall, which updates state, saves the lists and records the install. Replies go
 * through the single replyMessenger, which the most recent request that supplied one has set.
 * Connectivity broadcasts, alarms and tracker callbacks re-enter these same paths.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.media.PartnerActivationMonitor;
import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JioNotificationManager;
import com.zenlerio.jio.jiocore.support.ServiceBinder;
import com.zenlerio.jio.jiocore.support.network.NetworkException;
import com.zenlerio.jio.jiocore.support.network.NetworkManager;
import com.zenlerio.jio.jiocore.support.network.NetworkRequest;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.model.UserActionLog;
import com.zenlerio.jio.jioswitch.model.DeviceIdProvider;
import com.zenlerio.jio.jioswitch.model.NetworkStatus;
import com.zenlerio.jio.jioswitch.ui.ConsumerOfferActivity;
import com.zenlerio.jio.jioswitch.ui.JioAppsListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Service to manage download, installation, and
 * activation of apps
 */
public class AppMonitorService extends Service implements PartnerActivationMonitor.ActivationListener {

    private static final FileLogger LOGGER = FileLogger.getInstance();
    /**
     * Read once when the class loads, and passed as the destination device each time an install or
     * pre-install event is written to the transfer log service.
     */
    private static final PeerDevice replicationSession = JioReplicationEngine.getLocalDevice();

    private static final String CLASS_NAME = AppMonitorService.class.getSimpleName();

    /**
     * Static, so shared by every instance in the process. They hold -1 while the matching map has
     * not been created yet, and are overwritten each time getPendingDownloadCount or
     * getPendingInstallCount runs.
     */
    private static int lastPendingDownloadCount = -1;
    private static int lastPendingInstallCount = -1;

    /**
     * These network flags are written only by checkConnectionStatus, and only when the status
     * differs from the last one recorded. Every method that picks between the box path and the
     * server path reads them.
     */
    protected boolean onOpenNetwork;
    private boolean networkReceiverRegistered;
    TransferLogService transferLogService;
    PartnerActivationMonitor partnerAppTracker;
    /**
     * Every pending-app map is keyed by package name, so adding the same package again replaces
     * the earlier entry. Each map stays null until its add method first runs, and the lookup and
     * remove helpers treat null as empty.
     */
    private HashMap<String, AppObject> pendingDownloads;
    protected HashMap<String, AppObject> pendingInstalls;
    private HashMap<String, AppObject> pendingActivations;
    private HashMap<String, AppObject> pendingOfflineActivations;
    private HashMap<String, AppObject> pendingOfferActivations;
    private HashMap<String, AppObject> queuedActivations;
    private HashMap<String, AppObject> pendingTransferDownloads;
    private HashMap<String, AppObject> pendingTransferInstalls;
    /**
     * Replaced by showOffer, installApp and updateAppData, and by updateTransferredAppsFromFile
     * when it gets a non-null messenger. sendResponse drops the reply without error while this is
     * null.
     */
    Messenger replyMessenger;

    private JioNotificationManager notificationHelper;

    protected NetworkStatus currentNetworkStatus;
    protected boolean connected;
    protected boolean onWifi;
    protected boolean onBox;
    protected boolean onDeviceHotspot;

    /**
     * Holds queued user actions until postActionLogToServer sends them. NetworkListener.onSuccess
     * removes each one, so actions that failed to post stay queued and are sent again by the next
     * post.
     */
    private final UserActionLog activityLog = new UserActionLog();
    protected final AppManager appRepository = new AppManager();
    private final NetworkManager requestQueue = NetworkManager.getInstance();
    /**
     * Target list for notifyBoundObjects, which returns before building a message when the list is
     * empty.
     */
    private final ArrayList<Messenger> boundClients = new ArrayList<>();

    /**
     * When true, showActivationNotification still reschedules the reminder alarm but skips showing
     * the offer notification.
     */
    private boolean appVisible = false;

    /**
     * These flags make register and unregister idempotent, so a second call of either kind returns
     * without touching the framework.
     */
    private boolean packageReceiverRegistered = false;
    private boolean activationReceiverRegistered = false;

    /** Receiver to handle app installation and removal on device */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_PACKAGE_ADDED changes state here. Its data string has the form
            // package:name and is stripped in handleConfirmedInstall; removals are only logged.
            if (intent == null) { return; }

            String action = intent.getAction();
            LOGGER.debug(CLASS_NAME, "APP INSTALL mPkgMngrBroadcastReceiver.onReceive() action: " + action);
            if (action == null) { return; }

            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                String packageAdded = intent.getDataString();
                LOGGER.debug(CLASS_NAME, "APP INSTALL mPkgMngrBroadcastReceiver.onReceive() we have installed " + packageAdded);
                handleConfirmedInstall(packageAdded);
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String packageRemoved = intent.getDataString();
                LOGGER.debug(CLASS_NAME, "APP INSTALL mPkgMngrBroadcastReceiver.onReceive() PACKAGE REMOVED: " + packageRemoved);
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager in registerActivationListener, so it receives only
     * broadcasts sent inside this app's process.
     */
    private final BroadcastReceiver activationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) { return; }

            String action = intent.getAction();
            LOGGER.debug(CLASS_NAME, "mAppActivationBroadcastReceiver.onReceive() action: " + action);
            if (action == null) { return; }

            Bundle activationData = intent.getExtras();
            // Bundle.getInt returns 0 for a missing key. An intent without APP_ID therefore
            // reaches handleConfirmedActivation with appId 0, which recordActivation accepts
            // because it rejects only -1.
            if (activationData != null) {
                int appId = activationData.getInt("APP_ID");
                int offerId = activationData.getInt("OFFER_ID");
                String appPackage = activationData.getString("APP_PACKAGE");

                if (action.equals("com.zenlerio.jio.jioswitch.APP_ACTIVATED")) {
                    LOGGER.debug(CLASS_NAME, "mAppActivationBroadcastReceiver.onReceive() we have activated app " + appId + " (" + appPackage + ")");
                    handleConfirmedActivation(appId, offerId, appPackage);
                }
            }
        }
    };

    /**
     * Filter for CONNECTIVITY_ACTION, used by registerConnectionListener and matched against
     * networkReceiver.
     */
    private final IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Broadcast receiver to monitor network state
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String handlerClassSimpleName = "mNetworkBroadcastReceiver.onReceive";

            LOGGER.error(CLASS_NAME, handlerClassSimpleName);

            // checkConnectionStatus returns early when nothing changed, so a burst of connectivity
            // broadcasts for the same network causes at most one list rebuild.
            checkConnectionStatus();
        }
    };
    // Flag to indicate whether the app has connected to the TransferLogService
    boolean transferLogBound = false;

    /**
     * Sets transferLogService and transferLogBound once binding completes. logInstallToBox and
     * logPreInstallToBox use the service only while the flag is true; otherwise they just log a
     * message.
     */
    private ServiceConnection loggingConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOGGER.info(CLASS_NAME, "onServiceConnected(" + className + ") binder=" + service);
            // A null binder leaves transferLogBound false, so install events recorded on the box
            // network only produce a log line.
            if (service == null) { return; }

            // We've bound to the service and can now cast the IBinder and get the service instance.
            TransferLogService.TransferLogBinder serviceBinder = (TransferLogService.TransferLogBinder) service;
            AppMonitorService.this.transferLogService = serviceBinder.getService();
            transferLogBound = true;
            LOGGER.info(CLASS_NAME, "onServiceConnected(" + className + ") mTransferLogService=" + AppMonitorService.this.transferLogService + ", mTransferLogServiceConnected=" + transferLogBound);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LOGGER.info(CLASS_NAME, "onServiceDisconnected(" + arg0 + ")");
            // Both fields are cleared together, so later box-logging calls take the not-bound
            // branch instead of calling a stale service.
            transferLogBound = false;
            transferLogService = null;
            LOGGER.info(CLASS_NAME, "onServiceDisconnected(" + arg0 + ") mTransferLogService: " + transferLogService + ", mTransferLogServiceConnected=" + transferLogBound);
        }
    };

    /**
     * Returned from onBind. handleBinding attaches serviceCallbacks to it and onUnbind detaches
     * them again.
     */
    private final LocalBinder serviceBinder = new LocalBinder();

    private final ServiceBinder.ForegroundCallback serviceCallbacks = new ServiceBinder.ForegroundCallback() {

        private AppMonitorService service = AppMonitorService.this;

        @Override
        public void onStartForeground() {
            // startForeground runs only when isForegroundRequired returns true and
            // initNotifications has already created the helper; the notification is posted with id
            // 1.
            boolean foreground = isForegroundRequired();
            LOGGER.info(CLASS_NAME, "startForeground: " + service + " " + (foreground ? "requires" : "does not require") + " foreground status");
            if (notificationHelper != null && foreground) {
                Notification activation = notificationHelper.getTransferNotification();
                AppMonitorService.this.startForeground(1, activation);
            }
        }

        @Override
        public void onStopForeground() {
            LOGGER.info(CLASS_NAME, "stopForeground");
            // Passing true also removes the notification posted by startForeground.
            stopForeground(true);
        }
    };

    /**
     * Show the activation notification unless the app is visible
     */
    private void showActivationNotification() {
        // The reminder alarm is rescheduled before the visibility check, so the next day's
        // reminder is queued even when the app is showing and no notification appears now.
        LOGGER.debug(CLASS_NAME, "showActivationNotification()");

        setNotificationAlarm();

        if (!appVisible) {
            notificationHelper.showOfferNotification();
        } else {
            LOGGER.debug(CLASS_NAME, "app is visible - not showing notification");
        }
    }

    /**
     * Called on every bind and after each partner install. The tracker is started first and then
     * given this service as listener, so onPartnerAppDetected, onActivationCountChanged and
     * onMonitoringStopped arrive here.
     */
    private void startPartnerAppForegroundTracking() {
        LOGGER.error(CLASS_NAME, "startPartnerAppForegroundTracking");
        partnerAppTracker.startForegroundTracking();
        partnerAppTracker.setActivationListener(this);
    }

    /**
     * Unregister activation listener
     */
    private synchronized void unregisterActivationListener() {
        // Only in-process receivers are registered through LocalBroadcastManager, so unregistering
        // goes through the same manager.
        if (activationReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(activationReceiver);
            activationReceiverRegistered = false;
        }
    }

    /**
     * Unregister network state listener
     */
    private void unregisterConnectionListener() {
        LOGGER.info(CLASS_NAME, "unregisterConnectionListener: mNetworkBroadcastReceiverRegistered? " + networkReceiverRegistered);
        if (networkReceiverRegistered) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                // the receiver is treated as no longer registered
            }
            networkReceiverRegistered = false;
        }
    }

    /**
     * Unregister package listener
     */
    private synchronized void unregisterPackageManagerListener() {
        if (packageReceiverRegistered) {
            try {
                unregisterReceiver(packageReceiver);
            } catch (Exception e) {
                // the receiver is treated as no longer registered
            }

            packageReceiverRegistered = false;
            LOGGER.debug(CLASS_NAME, "unregisterPackageManagerListener DONE");
        }
    }

    /**
     * Returns false while pendingInstalls is still null, so recordInstallerActivation treats the
     * package as not yet pending install.
     */
    private synchronized boolean isPendingInstall(String packageName) {
        return pendingInstalls != null && pendingInstalls.containsKey(packageName);
    }

    /**
     * Bind to transfer log service
     */
    private void bindToTransferLogService() {
        // BIND_AUTO_CREATE creates TransferLogService if it is not running. onServiceConnected
        // arrives later on the main thread, so transferLogBound is still false right after
        // onCreate returns.
        LOGGER.info(CLASS_NAME, "bindToTransferLogService: mLoggingConnection=" + loggingConnection);
        if (loggingConnection != null) {
            Intent loggingIntent = new Intent(this, TransferLogService.class);
            bindService(loggingIntent, loggingConnection, Context.BIND_AUTO_CREATE);
        } else {
            LOGGER.info(CLASS_NAME, "bindToTransferLogService: mConnection is NULL - CANNOT BIND TO APP MONITOR SERVICE");
        }

        LOGGER.info(CLASS_NAME, "bindToTransferLogService DONE");
    }

    /**
     * Add transfer app to list of apps to be installed
     * @param app the transferred app
     */
    private synchronized void addTransferAppPendingInstall(AppObject app) {
        // Lazily created so that removeTransferAppPendingInstall and isTransferAppPendingInstall
        // can tell an empty map from one never used.
        if (pendingTransferInstalls == null) {
            pendingTransferInstalls = new HashMap<>();
        }
        pendingTransferInstalls.put(app.getPackageName(), app);

        LOGGER.info(CLASS_NAME, "addTransferAppPendingInstall: " + app.getPackageName() + " added? " + (pendingTransferInstalls.get(app.getPackageName()) != null));
    }

    /**
     * Runs only on the box network and only until PREINSTALLED_APPS_DONE is set.
     * getPartnerAppsList also sets that preference whenever it finds apps, so after the first bind
     * with a non-empty list this check no longer runs.
     */
    private void checkPreInstalledApps() {
        boolean preInstalledAppsDone = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.PREINSTALLED_APPS_DONE", false);
        LOGGER.info(CLASS_NAME, "checkPreInstalledApps() preInstalledAppsDone? " + preInstalledAppsDone + ", mIsOnBoxNetwork=" + onBox);
        if (!preInstalledAppsDone && onBox) {
            appRepository.fetchFullPartnerApps(new AppManager.Callback() {
                @Override
                public void onResult(Object... result) {
                    boolean hasApps = false;
                    // The callback passes a Boolean availability flag first and the app list
                    // second. A missing or differently typed first element counts as no apps, and
                    // the preference is then left unset so a later bind tries again.
                    if (result.length > 0 && result[0] instanceof Boolean) {
                        hasApps = (Boolean) result[0];
                    }

                    if (hasApps) {
                        if (result.length > 1 && result[1] instanceof ArrayList) {
                            ArrayList<AppObject> partnerApps = (ArrayList<AppObject>) result[1];
                            for (AppObject app : partnerApps) {
                                boolean exists = app.isInstalled();
                                LOGGER.debug(CLASS_NAME, "checkPreInstalledApps() " + app.getName() + " is installed? " + (exists ? "YES" : "NO"));
                                if (exists) {
                                    logPreInstallToBox(app);
                                }
                            }
                        }

                        JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.PREINSTALLED_APPS_DONE", true);
                    }

                    LOGGER.debug(CLASS_NAME, "checkPreInstalledApps() available? " + (hasApps ? "YES" : "NO"));
                }
            });
        }
    }

    /**
     * Set system alarm to show activation notification to this user
     */
    private void setNotificationAlarm() {
        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = getPackageManager();
        // Worked count: the stored count defaults to 0. A call reading 10 passes the check,
        // schedules alarm number 11 and stores 11. The next call reads 11, which is greater than
        // 10, and disables the reminders, unless the tracker is tracking, in which case the count
        // keeps rising.
        int alarmCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", 0);
        LOGGER.info(CLASS_NAME, "NOTIFICATION alarmCount=" + alarmCount);
        if (alarmCount > 10 && !partnerAppTracker.isTracking()) {
            LOGGER.error(CLASS_NAME, "NOTIFICATION we have hit the maximum number of notifications we will show: 10");
            // Passing 0 rather than DONT_KILL_APP allows the system to kill the app process when
            // it changes the component state; the enable path below passes DONT_KILL_APP.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME");
            JioSwitchApplication.disableNotificationReminders();
            return;
        }
        ++alarmCount;
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // one day from now
        long when = System.currentTimeMillis() + 86400000L;
        LOGGER.info(CLASS_NAME, "NOTIFICATION alarm #" + alarmCount + " will be set to " + new Date(when));
        // The due time is stored next to the count; the limit branch above and cancelAlarm remove
        // it again.
        JioSwitchApplication.recordLongPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME", when);
        Intent i = new Intent(this, AppMonitorService.class);
        i.setAction("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION");
        // The request code and intent are the same on every call, so this PendingIntent matches
        // any alarm set earlier. Cancelling it first leaves at most one reminder scheduled, and
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        if (useExactTiming()) {
            // RTC does not wake the device, so the alarm is delivered at the first wake after the
            // due time. setExact keeps the time from being batched, which set() allows from KitKat
            // on.
            am.setExact(AlarmManager.RTC, when, pi);
        } else {
            am.set(AlarmManager.RTC, when, pi);
        }
        JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", alarmCount);

        LOGGER.info(CLASS_NAME, "NOTIFICATION create alarm #" + alarmCount + " done");
    }

    private synchronized int getPendingActivationCount() {
        // Unlike the two counts below, a missing map counts as 0 here and no static field is
        // touched.
        return pendingActivations == null ? 0 : pendingActivations.size();
    }

    private synchronized int getPendingDownloadCount() {
        // Yields -1 rather than 0 for a map that was never created, and caches the value in the
        // static field as a side effect.
        lastPendingDownloadCount = pendingDownloads == null ? -1 : pendingDownloads.size();
        return lastPendingDownloadCount;
    }

    private synchronized int getPendingInstallCount() {
        lastPendingInstallCount = pendingInstalls == null ? -1 : pendingInstalls.size();
        return lastPendingInstallCount;
    }

    /**
     * Initialise the notifications that may be shown to this user
     */
    private void initNotifications() {
        // Called from onCreate. showActivationNotification and onStartForeground both use this
        // helper, so neither may run before onCreate.
        notificationHelper = new JioNotificationManager(this);
    }

    private synchronized void registerActivationListener() {
        // Returns early when already registered, so showOffer can call this for every offer
        // without adding duplicate receivers.
        if (activationReceiverRegistered) { return; }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenlerio.jio.jioswitch.APP_ACTIVATED");

        LocalBroadcastManager.getInstance(this).registerReceiver(activationReceiver, filter);

        activationReceiverRegistered = true;
    }

    /**
     * Register handler to monitor network state changes
     * @return whether the receiver returned a sticky intent
     */
    private boolean registerConnectionListener() {
        // registerReceiver returns the current sticky connectivity intent, if there is one. The
        // registered flag follows that return value, and unregisterConnectionListener reads it.
        Intent stickyData = registerReceiver(networkReceiver, networkFilter);
        LOGGER.info(CLASS_NAME, "registerConnectionListener intent=" + stickyData);
        networkReceiverRegistered = stickyData != null;
        return stickyData != null;
    }

    /**
     * Whether AlarmManager exact timing APIs are available
     * @return true from KitKat on
     */
    private boolean useExactTiming() {
        // KITKAT is API level 19, the first level where set() may be inexact and setExact exists.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    /**
     * Empties the six partner maps and the tracker's app list before a rebuild. The transfer
     * download and install maps are left alone, so a transfer install started before a network
     * change is still recognised by handleConfirmedInstall.
     */
    void clearAppLists() {
        if (pendingDownloads != null) {
            pendingDownloads.clear();
        }
        if (pendingInstalls != null) {
            pendingInstalls.clear();
        }
        if (pendingActivations != null) {
            pendingActivations.clear();
        }
        if (pendingOfflineActivations != null) {
            pendingOfflineActivations.clear();
        }
        if (pendingOfferActivations != null) {
            pendingOfferActivations.clear();
        }
        if (queuedActivations != null) {
            queuedActivations.clear();
        }

        partnerAppTracker.clearApps();
    }

    public ArrayList<AppObject> getPartnerAppsList() {
        LOGGER.info(CLASS_NAME, "getPartnerAppsList: mIsConnected=" + connected);

        // The connected flag is passed to the repository, so the same call can yield a different
        // list online and offline.
        ArrayList<AppObject> appsList = appRepository.getFilteredPartnerAppsList2(connected);

        if (appsList == null || (appsList.size() == 0)) {
            LOGGER.info(CLASS_NAME, "getPartnerAppsList: there are no partner apps available");

            // An empty or null list also drops APPS_UPDATED, and the method returns before
            // clearAppLists, so the pending maps keep their previous contents.
            JioSwitchApplication.removePreference("APPS_UPDATED");

            return null;
        }

        LOGGER.info(CLASS_NAME, "getPartnerAppsList: there are " + appsList.size() + " apps available");

        // Cleared before refilling so apps no longer in the repository's list do not linger in the
        // pending maps.
        clearAppLists();

        for (AppObject app : appsList) {
            // Branch order matters. An app with a parent id always waits for install, a
            // non-partner app waits for download, a partner not yet installed or ready waits for
            // install, and an installed partner goes to offline activation, plus pending
            // activation while it is not active.
            if (hasParentApp(app)) {
                addPartnerAppPendingInstall(app);
            } else if (!app.isPartner()) { // it is a transfer app
                addAppPendingDownload(app);
            } else if (!app.isInstalled() && !app.isReady()) {
                addPartnerAppPendingInstall(app);
            } else if (!app.isActive()) {
                addPartnerAppPendingActivation(app);
                addPartnerAppPendingOfflineActivation(app);
            } else if (app.isActive()) {
                addPartnerAppPendingOfflineActivation(app);
            } else if (app.getState() == 9) {
                addPartnerAppPendingOfferActivation(app); // activation pending
            } else if (app.getState() == 2) {
                addQueuedPartnerApp(app);
            } else {
                LOGGER.error(CLASS_NAME, "getPartnerAppsList: what to do with this app? " + app);
            }

            // Apps of type 10 are also handed to the tracker, on top of whichever map the branches
            // above chose.
            if (app.getAppType() == 10) {
                partnerAppTracker.addApp(app);
            }
        }

        // These count calls also refresh the static last-count fields as a side effect of logging.
        LOGGER.info(CLASS_NAME, "getPartnerAppsList: we have " + getPendingDownloadCount() + " app pending download: " + pendingDownloads);
        LOGGER.info(CLASS_NAME, "getPartnerAppsList: we have " + getPendingInstallCount() + " app pending install: " + pendingInstalls);
        LOGGER.info(CLASS_NAME, "getPartnerAppsList: we have " + getPendingActivationCount() + " app pending activation: " + pendingActivations);
        LOGGER.info(CLASS_NAME, "getPartnerAppsList: we have " + appsList.size() + " apps in total");

        if (queuedActivations != null) {
            LOGGER.info("queued getPartnerAppsList", queuedActivations.toString());
        } else {
            LOGGER.info("queued getPartnerAppsList ", "null");
        }

        // A pending activation stored under this exact package is activated at once. activateApp
        // acts only on packages with the matching prefix, and it removes the entry again through
        // handleConfirmedActivation.
        if (getPendingActivationCount() > 0 && pendingActivations.containsKey("com.madme.sdkclient")) {
            activateApp(pendingActivations.get("com.madme.sdkclient"));
        }

        JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.PREINSTALLED_APPS_DONE", true);

        // Replies with code 6, and arg1 is 1 when any installed app in the list has an offer.
        // isAppWithOfferInstalled also stores that answer as the show_online_reminder preference.
        sendResponse(6, isAppWithOfferInstalled(appsList));

        return appsList;
    }

    public ArrayList<AppObject> getTransferredAppList() {
        LOGGER.info(CLASS_NAME, "APP LIST getTransferredAppList");

        // Only a null list returns null. An empty list is returned as is and adds nothing.
        ArrayList<AppObject> appsList = appRepository.getTransferredAppList();
        if (appsList == null) {
            LOGGER.info(CLASS_NAME, "APP LIST there are no transferred apps available");
            return null;
        }

        LOGGER.info(CLASS_NAME, "APP LIST getTransferredAppList there are " + appsList.size() + " apps");

        // Only transferred apps that are not partner apps and are neither installed nor ready are
        // queued for download. The map is not cleared first, so entries from earlier calls remain
        // and same-package entries are replaced.
        for (AppObject app : appsList) {
            if (app.isPartner() || app.isInstalled() || app.isReady()) {
                continue;
            }
            addTransferAppPendingDownload(app);
        }

        LOGGER.info(CLASS_NAME, "getTransferredAppList we have " + appsList.size() + " transferred apps in total");
        return appsList;
    }

    /**
     * Update app lists and pending activation data after a network change
     */
    protected void handleNetworkConnectionChange() {
        LOGGER.debug(CLASS_NAME, "handleNetworkConnectionChange connected? " + connected
                        + ", on wifi? " + onWifi + ", on box? " + onBox
                        + ", on device hotspot? " + onDeviceHotspot
                        + ", on open network? " + onOpenNetwork
        );

        // The repository is told about the network here and again at the end of
        // checkConnectionStatus, after the tracker has been updated.
        appRepository.handleNetworkUpdate(onBox, onOpenNetwork);

        // Lists are rebuilt and queued actions resent only on an open network. The
        // NOTIFICATION_SHOWN value read below is only logged.
        if (onOpenNetwork) {
            ArrayList<AppObject> apps = getPartnerAppsList();

            boolean hasPartnerApps = ((apps != null) && (apps.size() != 0));
            LOGGER.error(CLASS_NAME, "there are" + (hasPartnerApps ? "" : " no") + " partner apps");

            boolean notificationShown = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN", false);
            LOGGER.error(CLASS_NAME, "handleNetworkConnectionChange: was notification shown already? " + notificationShown);

            // When RESEND_OFFLINE_ACTIVATION_DATA is set, every queued action is posted, not only
            // offline activations; the flag itself is not cleared here.
            boolean hasActivation = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.RESEND_OFFLINE_ACTIVATION_DATA", false);
            if (hasActivation) {
                postActionLogToServer();
            }
        }
    }

    public File getAppFile(AppObject app) {
        // Looks up the received copy through findReceivedAppFile, while getApkFile and isAppValid
        // use resolveTargetFile.
        return appRepository.findReceivedAppFile(app);
    }

    /**
     * Check that the downloaded apk has the size declared in the app list
     * @param app the app to check
     * @return true if the apk exists and has the declared size
     */
    public boolean isAppValid(AppObject app) {
        File apkFile = appRepository.resolveTargetFile(app);
        // Worked case: an app list declaring 1048576 bytes against a file of 1048000 bytes is
        // invalid. A missing file or a null path is also invalid, and the log then shows "-" for
        // the size.
        boolean valid = apkFile != null && apkFile.exists() && apkFile.length() == app.getFileSize();
        if (!valid) {
            LOGGER.error(CLASS_NAME, "isAppValid: PROBLEM file: " + apkFile + ", size on disk:"
                    + (apkFile == null ? "-" : String.valueOf(apkFile.length()))
                    + " bytes, declared in app list to be " + app.getFileSize() + " bytes");
        }
        return valid;
    }

    /**
     * Does the app have a parent app?
     * @param app the app to check
     * @return true if a parent id is set
     */
    boolean hasParentApp(AppObject app) {
        String parentId = app.getParentId();
        // Worked case: null, "" and "NULL" all count as no parent, because the literal text null
        // is compared ignoring case; "1234" counts as a parent.
        return (parentId != null) && (parentId.length() > 0) && (!app.getParentId().equalsIgnoreCase("null"));
    }

    void unbindFromTransferLogService() {
        LOGGER.info(CLASS_NAME, "unbindFromTransferLogService: mLoggingConnection=" + loggingConnection);
        // The flag is cleared before unbindService, so box-logging calls that run afterwards take
        // the not-bound branch. Unbinding is skipped when onServiceConnected never ran.
        if (transferLogBound) {
            transferLogBound = false;
            unbindService(loggingConnection);
        }

        LOGGER.info(CLASS_NAME, "unbindFromTransferLogService: DONE");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.info(CLASS_NAME, "onBind: " + intent);
        // onBind runs only for the first bind after creation. Because onUnbind returns true, later
        // binds arrive through onRebind, which runs the same setup.
        handleBinding(intent);
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        LOGGER.debug(CLASS_NAME, "onCreate");

        // partnerAppTracker and notificationHelper are created here and used without null checks
        // by handleBinding, onDestroy and the receivers. The framework calls onCreate before
        // onBind or any broadcast delivery to this service.
        bindToTransferLogService();

        registerConnectionListener();

        initNotifications();

        partnerAppTracker = new PartnerActivationMonitor(this);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the tracker stops, so no broadcast can reach
        // handleConfirmedInstall or checkConnectionStatus while the service is being torn down.
        unregisterConnectionListener();

        unregisterActivationListener();

        unregisterPackageManagerListener();

        unbindFromTransferLogService();

        partnerAppTracker.stop();

        super.onDestroy();

        LOGGER.info(CLASS_NAME, "onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        LOGGER.info(CLASS_NAME, "onRebind: " + intent);

        handleBinding(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOGGER.info(CLASS_NAME, "onUnbind: " + intent);

        // Detaching the callback means a binder client can no longer move this service to the
        // foreground until the next bind attaches it again.
        serviceBinder.setForegroundCallback(null);

        // Returning true asks the framework to call onRebind, rather than onBind, when a client
        // binds again later.
        return true;
    }

    /**
     * Delete the apk of an installed app
     * @param app the installed app
     */
    private void removeApkFile(AppObject app) {
        LOGGER.error(CLASS_NAME, "removeApkFile");

        // Called at the end of handleConfirmedInstall for both transferred and partner apps. A
        // failed delete is only logged, and the install still counts as confirmed.
        File apkFile = appRepository.resolveTargetFile(app);
        if (apkFile != null) {
            boolean result = apkFile.delete();
            LOGGER.error(CLASS_NAME, "removeApkFile() " + apkFile.getAbsolutePath() + " was " + (result ? "" : "not ") + "deleted.");
        }
    }

    public void cancelNotifications() {
        NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // Cancels only the notification with id 2; the notification posted with id 1 by
        // onStartForeground is left alone.
        notificationManager.cancel(2);

        LOGGER.info(CLASS_NAME, "cancelNotifications: DONE");
    }

    /**
     * Record current network status
     */
    protected void checkConnectionStatus() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        NetworkStatus networkStatus = new NetworkStatus(activeNetwork);

        LOGGER.error(CLASS_NAME, "checkConnectionStatus: network update: " + networkStatus);

        // For Wi-Fi the network name is taken from WifiManager, since that is where the SSID comes
        // from here, so comparisons in isDifferentFrom can include the network name.
        if (networkStatus.isConnectedWifi()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            LOGGER.debug(CLASS_NAME, "JioBaseActivity.checkConnectionStatus: wifiInfo: " + wifiInfo);
            networkStatus.setNetworkName(wifiInfo.getSSID());
        }

        LOGGER.debug(CLASS_NAME, "JioBaseActivity.checkConnectionStatus: network update: " + networkStatus + ", mCurrentNetworkStatus: " + currentNetworkStatus);

        // Returns early when the status matches the last one recorded, so repeated broadcasts for
        // the same network leave the flags, lists and tracker untouched.
        if (!networkStatus.isDifferentFrom(currentNetworkStatus)) { return; }

        currentNetworkStatus = networkStatus;

        // All flags are updated before handleNetworkConnectionChange and the tracker run, because
        // both read them and they must see the new network.
        connected = networkStatus.isConnected();
        onBox = networkStatus.isBoxConnected();
        onOpenNetwork = networkStatus.isConnectedDirect();
        onWifi = networkStatus.isConnectedWifi();
        onDeviceHotspot = networkStatus.isHotspotConnected();

        handleNetworkConnectionChange();
        partnerAppTracker.updateNetworkState(connected, onBox, onOpenNetwork);

        appRepository.handleNetworkUpdate(onBox, onOpenNetwork);
    }

    /**
     * Puts the app in queuedActivations, which clearAppLists empties on each rebuild of the
     * partner lists.
     */
    synchronized void addQueuedPartnerApp(AppObject app) {
        LOGGER.info(CLASS_NAME, "addPartnerAppPendingActivation " + app.getPackageName());
        if (queuedActivations == null) {
            queuedActivations = new HashMap<>();
        }
        Log.e("queued ", app.getName());
        queuedActivations.put(app.getPackageName(), app);
    }

    public void recordStartFromNotification() {
        // The count is read only for logging. The click is always queued in the action log, but
        // posted only off the box network; on the box it waits in the log for a later post.
        int alarmCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", -1);
        LOGGER.error(CLASS_NAME, "RECORD START FROM NOTIFICATION. alarmCount=" + alarmCount + ", on box network? " + onBox);
        activityLog.logNotificationClick();
        if (!onBox) {
            postActionLogToServer();
            LOGGER.error(CLASS_NAME, "RECORDED START FROM NOTIFICATION?");
        }
    }

    public void updateApp(AppObject app) {
        // Only forwards to the repository; the pending maps change only at the next
        // getPartnerAppsList.
        appRepository.addPartnerApp(app);
    }

    /**
     * Handle intent sent to show an offer
     * @param data the offer data
     * @param replyTo messenger to send responses to
     */
    public void showOffer(Bundle data, Messenger replyTo) {
        replyMessenger = replyTo;

        // The activation receiver is registered before the offer is fetched, so an APP_ACTIVATED
        // broadcast sent once the user acts on the offer is already caught.
        registerActivationListener();

        getOfferFromServer(data);
    }

    /**
     * Register broadcast receiver to monitor app installation
     */
    public synchronized void registerPackageManagerListener() {
        if (packageReceiverRegistered) { return; }

        LOGGER.debug(CLASS_NAME, "registerPackageManagerListener");

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: URIs, and an IntentFilter without a data scheme does
        // not match intents that have data, so this line is what lets the receiver fire.
        packageFilter.addDataScheme("package");

        Intent stickyData = registerReceiver(packageReceiver, packageFilter);

        LOGGER.debug(CLASS_NAME, "registerPackageManagerListener DONE");

        packageReceiverRegistered = true;
    }

    /**
     * Post the log of app-related activities to the server
     */
    protected void postActionLogToServer() {
        LOGGER.info(CLASS_NAME, "postActionLogToServer: POST ACTION LOG TO SERVER");

        // Every queued action is sent as its own POST to the same URL with JSON headers. Worked
        // case: three queued actions give three requests; if the second fails, one action stays in
        // the log after all callbacks have run.
        final String serverUrl = JioSwitchApplication.getServerUrl() + "/snw/mob/useractions";
        LOGGER.debug(CLASS_NAME, "postActionLogToServer: serverUrl: " + serverUrl);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Connection", "close");

        // each request is tagged with its action so the response can remove it from the log
        for (String action : activityLog.getActions()) {
            NetworkRequest request = new NetworkRequest(serverUrl, null, headers, action, new NetworkListener());
            // The request type is set before doPost because NetworkManager reads it when sending.
            request.setRequestType(1);
            request.setBody(action);
            LOGGER.info(CLASS_NAME, "postActionLogToServer: " + request.toString());
            requestQueue.doPost(request);
        }
    }

    /**
     * Launch the package installer for the app in the bundle
     * @param appData the app data
     * @return true if the installer was launched
     */
    private boolean launchInstaller(Bundle appData) {
        boolean appInstallLaunchResult = false;

        // Without a URI in the bundle, the method returns false and doAppInstall notifies bound
        // clients with command -1.
        Uri uri = (Uri) appData.getParcelable("org.reliance.jio.APP_URI");
        if (uri == null) {
            return false;
        }

        Intent intent = new Intent();
        // NEW_TASK is needed to start an activity from a service context, and the read grant lets
        // the installer open a content URI owned by this app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);

        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(uri, "*/*");
        }
        TaskStackBuilder tbs = TaskStackBuilder.create(this);

        //Adding parent class as JioAppsListActivity
        tbs.addParentStack(JioAppsListActivity.class);
        tbs.addNextIntent(intent);

        // Returns true as soon as startActivity returns, without waiting for the install; the
        // install is confirmed later by the package receiver.
        startActivity(intent);

        appInstallLaunchResult = true;

        LOGGER.info(CLASS_NAME, "APP INSTALL install appPackageName=" + appData.getString("org.reliance.jio.APP_PACKAGE_NAME"));

        return appInstallLaunchResult;
    }

    private void logInstallToBox(AppObject app) {
        if (transferLogBound) {
            // The calls follow a fixed order: start a log session, add the device, add the event,
            // stop with true, then send. Each install is therefore sent as its own session.
            transferLogService.startLogging();
            transferLogService.addDevice(replicationSession, "dest", "destinationDevice");

            int appId = app.getId();
            String appName = app.getName();
            int appListType = app.getListType();
            LOGGER.error(CLASS_NAME, "LOG INSTALL TO BOX [" + appId + "," + appName + "," + appListType + "]");
            transferLogService.addInstalledApp(appId, appName, appListType);
            transferLogService.stopLogging(true);
            transferLogService.sendLogs(false);
        } else {
            LOGGER.error(CLASS_NAME, "NEED TO HOLD INSTALL DATA UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
        }
    }

    private void cancelAlarm() {
        LOGGER.info(CLASS_NAME, "cancelAlarm");
        // Storing 11 makes the next setNotificationAlarm call take its limit branch, since 11 is
        // greater than 10, unless the tracker is tracking. The due-time preference is removed as
        // well.
        JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", 11);

        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME");
    }

    /**
     * Refresh the app data from the server
     * @param userAttributes device and user attributes
     * @param actionRequiredAfterAppUpdatedOnServer response code sent when done
     */
    void updateAppDataFromServer(Bundle userAttributes, final int actionRequiredAfterAppUpdatedOnServer) {
        LOGGER.debug(CLASS_NAME, "updateAppDataFromServer requestCode=" + actionRequiredAfterAppUpdatedOnServer);

        // The attribute headers are added only when userAttributes is non-null; otherwise the
        // refresh is requested with an empty header map.
        HashMap<String, String> headers = new HashMap<>();
        if (userAttributes != null) {
            DeviceIdProvider idProvider = new DeviceIdProvider();

            String deviceId = idProvider.getTransferId();
            headers.put("brand", userAttributes.getString("com.zenlerio.jio.jioswitch.manufacturer"));
            headers.put("gender", JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "all"));
            headers.put("ageGroup", JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", "all"));
            headers.put("version", String.valueOf(Build.VERSION.SDK_INT));
            headers.put("storeId", JioSwitchApplication.getStoreId());
            headers.put("vId", deviceId);
            headers.put("deviceLifespan", JioSwitchApplication.getDeviceClassification());
        }

        appRepository.refreshAppsFromServer(headers, new AppManager.Callback() {
            @Override
            public void onResult(Object... results) {
                LOGGER.debug(CLASS_NAME, "updateAppDataFromServer updateAvailable " + results);

                boolean updateAvailable = false;
                NetworkException error = null;

                // Worked case: results of true and 0 cancel the reminder alarm, record
                // APPS_UPDATED as true and reply with the caller's code and arg1 1. A
                // NetworkException first records false and replies with code 11 instead.
                if (results != null) {
                    if (results.length > 0 && results[0] instanceof Boolean) {
                        updateAvailable = (Boolean) results[0];
                        LOGGER.debug(CLASS_NAME, "updateAppDataFromServer.refreshOffersFromServer available? " + updateAvailable);
                    }
                    if (results.length > 0 && results[0] instanceof NetworkException) {
                        error = (NetworkException) results[0];
                        LOGGER.debug(CLASS_NAME, "updateAppDataFromServer.refreshOffersFromServer service error: " + error);
                    }
                    if (results.length > 1 && results[1] instanceof Integer) {
                        int offerCount = (Integer) results[1];
                        LOGGER.debug(CLASS_NAME, "updateAppDataFromServer.refreshOffersFromServer offerCount? " + offerCount);
                        if (offerCount == 0) {
                            cancelAlarm();
                        }
                    }
                }
                // Written before the reply, so a client that reads APPS_UPDATED on receiving the
                // response sees the new value.
                JioSwitchApplication.recordBooleanPreference("APPS_UPDATED", updateAvailable);

                if (error != null) {
                    LOGGER.error(CLASS_NAME, "SERVICE ERROR");
                    sendResponse(11, false);
                } else {
                    sendResponse(actionRequiredAfterAppUpdatedOnServer, updateAvailable);
                }
            }
        });

        LOGGER.debug(CLASS_NAME, "updateAppDataFromServer request queued");
    }

    /**
     * Record an app install, on the box or on the server
     * @param app the installed app
     */
    protected void recordInstall(AppObject app) {
        if (app == null) {
            LOGGER.error(CLASS_NAME, "CANNOT RECORD NULL APP");
            return;
        }

        LOGGER.error(CLASS_NAME, "RECORD INSTALL. On box network? " + onBox);

        // On the box network the install goes straight to the transfer log service and never
        // enters the action log. Elsewhere it is queued and every queued action is posted.
        if (onBox) {
            logInstallToBox(app);
        } else {
            int appId = app.getId();
            int listType = app.getListType();
            LOGGER.error(CLASS_NAME, "RECORD INSTALL [" + appId + "," + listType + "]. On box network? " + onBox);
            activityLog.logInstallation(appId, listType, app.isApiAssisted());

            postActionLogToServer();

            LOGGER.error(CLASS_NAME, "RECORDED INSTALL [" + appId + "]?");
        }
    }

    /**
     * Set up monitoring when a client binds
     * @param intent the binding intent
     */
    private void handleBinding(Intent intent) {
        LOGGER.info(CLASS_NAME, "handleBinding:");

        // The order is needed: checkConnectionStatus sets onBox and onOpenNetwork, which
        // checkPreInstalledApps and the action handling read, and getPartnerAppsList fills the
        // maps before tracking starts.
        serviceBinder.setForegroundCallback(serviceCallbacks);

        checkConnectionStatus();

        checkPreInstalledApps();

        ArrayList<AppObject> partnerApps = getPartnerAppsList();

        boolean appsAvailable = (partnerApps != null) && (partnerApps.size() != 0);
        LOGGER.info(CLASS_NAME, "handleBinding: here are" + (appsAvailable ? "" : " no") + " partner apps");

        // Intent actions are handled only when partner apps exist. A SHOW_NOTIFICATION intent off
        // an open network clears NOTIFICATION_SHOWN instead of showing anything.
        if (intent != null && appsAvailable) {
            String action = intent.getAction();
            LOGGER.debug(CLASS_NAME, "handleBinding action: " + action);
            if (action != null && (action.equals("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION"))) {
                if (onOpenNetwork) {
                    // Passing false keeps the stored notification count, so this path stays under
                    // the limit in setNotificationAlarm.
                    triggerActivationNotification(false);
                } else {
                    JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN");
                }
            }

            if (action != null && (action.equals("com.zenlerio.jio.jioswitch.SEND_OFFLINE_ACTIVATION_DATA"))) {
                handleOfflineActivationRequest(intent);
            }
        }

        startPartnerAppForegroundTracking();

        LOGGER.info(CLASS_NAME, "handleBinding: DONE");
    }

    private void activateApp(AppObject app) {
        if (app == null) {
            return;
        }

        String packageName = app.getPackageName();
        LOGGER.info(CLASS_NAME, "activateApp: packageName=" + packageName);
        // Only packages with this prefix are activated directly. They get a wake-up broadcast and
        // are then treated as activated at once, with offer id -1 when the app has no offer.
        if (packageName.startsWith("com.madme.")) {
            sendWakeUp();

            OfferObject offer = app.getOffer();
            int offerId = offer != null ? offer.getOfferId() : -1;
            handleConfirmedActivation(app.getId(), offerId, packageName);
        }
    }

    public HashMap<String, AppObject> getPendingOfflineActivations() {
        // Returns the live map, not a copy; it is null before any offline activation was added,
        // and clearAppLists empties it in place.
        return pendingOfflineActivations;
    }

    public String getAppUrl(AppObject app) {
        return appRepository.getAppSource(app);
    }

    public File getApkFile(AppObject app) {
        return appRepository.resolveTargetFile(app);
    }

    // Stores apps downloaded and registered to be installed
    synchronized void addPartnerAppPendingInstall(AppObject app) {
        // Apps land here either from getPartnerAppsList or when recordInstallerActivation moves
        // them out of pendingDownloads. handleConfirmedInstall recognises a partner install only
        // when its package is in this map.
        if (pendingInstalls == null) {
            pendingInstalls = new HashMap<>();
        }
        pendingInstalls.put(app.getPackageName(), app);

        LOGGER.info(CLASS_NAME, "addPartnerAppPendingInstall: " + app.getPackageName() + " added? " + (pendingInstalls.get(app.getPackageName()) != null));
    }

    // Stores apps installed and registered for activation
    synchronized void addPartnerAppPendingActivation(AppObject app) {
        LOGGER.info(CLASS_NAME, "addPartnerAppPendingActivation " + app.getPackageName());
        if (pendingActivations == null) {
            pendingActivations = new HashMap<>();
        }
        pendingActivations.put(app.getPackageName(), app);
    }

    private boolean canActivateOnline(String masterAppName) {
        // Worked case: connected off the box with master name "abc" gives true; on the box,
        // offline, or with the name "" or "Null" gives false.
        return (connected && !onBox && (masterAppName != null) && (masterAppName.length() > 0) && (!masterAppName.equalsIgnoreCase("null")));
    }

    /**
     * Get offer data via service call
     * @param data the offer and app ids
     */
    private void getOfferFromServer(final Bundle data) {
        LOGGER.info(CLASS_NAME, "getOfferFromServer(" + data + ") OFFERS");

        // Null or empty data and a missing offer id both reply with code 10 and false, and no
        // request is made.
        if (data == null || data.isEmpty()) {
            LOGGER.debug(CLASS_NAME, "getOfferFromServer: OFFERS showPleaseWait(false)");
            sendResponse(10, false);
            return;
        }

        int offerId = data.getInt("org.reliance.jio.OFFER_ID", -1);
        if (offerId == -1) {
            LOGGER.error(CLASS_NAME, "THERE IS NO OFFER!");
            sendResponse(10, false);
            return;
        }
        // A missing app id is sent as -1. recordOfferView, reached later through showOfferDetails,
        // accepts -1 and queues it like any other id.
        int appId = data.getInt("org.reliance.jio.APP_ID", -1);

        appRepository.fetchOfferCode(offerId, appId, new AppManager.Callback() {
            @Override
            public void onResult(Object... results) {
                NetworkException error = null;
                OfferObject offer = null;

                // A NetworkException first means failure and replies with code 11. Any other
                // result, even none, still opens the offer screen, with a null offer when no
                // OfferObject came back.
                if (results.length > 0 && results[0] instanceof NetworkException) {
                    error = (NetworkException) results[0];
                }

                if (error != null) {
                    LOGGER.error(CLASS_NAME, "getOfferFromServer: OFFERS got service error response: " + error);
                    sendResponse(11, false);
                } else {
                    if (results.length > 0 && results[0] instanceof OfferObject) {
                        offer = (OfferObject) results[0];
                    }

                    showOfferDetails(data, offer);
                }
            }
        });
    }

    // Stores apps registered for download
    synchronized void addAppPendingDownload(AppObject app) {
        // Non-partner apps from getPartnerAppsList are stored here, and recordInstallerActivation
        // moves them to pendingInstalls when their installer is launched for list type 2.
        if (pendingDownloads == null) {
            pendingDownloads = new HashMap<>();
        }
        pendingDownloads.put(app.getPackageName(), app);
    }

    private void logPreInstallToBox(AppObject app) {
        if (transferLogBound) {
            // Same session order as logInstallToBox, but it records the package name instead of
            // the list type.
            transferLogService.startLogging();
            transferLogService.addDevice(replicationSession, "dest", "destinationDevice");

            int appId = app.getId();
            String appName = app.getName();
            String appPackage = app.getPackageName();
            LOGGER.error(CLASS_NAME, "LOG PRE-INSTALL TO BOX [" + appId + "," + appName + "," + appPackage + "]");
            transferLogService.addPreInstalledApp(appId, appName, appPackage);
            transferLogService.stopLogging(true);
            transferLogService.sendLogs(false);
        } else {
            LOGGER.error(CLASS_NAME, "NEED TO HOLD PRE-INSTALL DATA UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
        }
    }

    /**
     * Handle the installation of a package that was expected from the transfer or partner app lists
     * @param pkgName the package data string, "package:" followed by the package name
     */
    protected void handleConfirmedInstall(String pkgName) {
        if (pkgName == null) {
            return;
        }

        // Worked case: "package:com.example.app" becomes "com.example.app"; a string without a
        // colon gives indexOf -1, so substring(0) keeps the whole string.
        String packageName = pkgName.substring(pkgName.indexOf(':') + 1);
        LOGGER.info(CLASS_NAME, "handleConfirmedInstall() were we expecting \"" + packageName + "\"?");

        // Transfer installs are checked first, with type 1. Only when the package is not there is
        // the partner map tried, with type 2. A package in neither map is ignored, and its APK
        // file is not deleted.
        AppObject app = removeTransferAppPendingInstall(packageName);
        LOGGER.debug(CLASS_NAME, "handleConfirmedInstall() \"" + packageName + "\" was" + (app == null ? " not " : " ") +
                "in transfer app list");

        int appType = 1;
        if (app == null) {
            app = removePartnerAppPendingInstall(packageName);
            LOGGER.debug(CLASS_NAME, "handleConfirmedInstall() \"" + packageName + "\" was" + (app != null ? " " : " not ") +
                    "in partner app list");

            appType = 2;
        }

        if (app == null) {
            return;
        }

        String appPackage = app.getPackageName();
        String parent = app.getParentId();
        // Both list types move to state 6 before the type-specific steps, so the lists saved below
        // include the new state.
        updateAppState(appPackage, 6, appType);

        if (appType == 1) {
            LOGGER.info(CLASS_NAME, "handleConfirmedInstall() have installed a Transferred app: " + appPackage);

            saveAppListToFile(1);

            sendResponse(1, true);

        } else {
            // State 1 is set on the in-memory app before the partner list is saved on a background
            // thread.
            if (canActivateOnline(parent)) {
                app.setState(1);
            }

            saveAppListToFile(2);

            // A package configured for auto-activation and an app flagged auto-activated take the
            // same steps. A package without a launch intent is not started, but it is still logged
            // and tracked.
            if (JioSwitchApplication.isAutoActiveApp(packageName)) {
                Intent runableApp = getPackageManager().getLaunchIntentForPackage(packageName);
                if (runableApp != null) {
                    runableApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(runableApp);
                }

                activityLog.logOfflineActivation(app.getId(), app.getListType(), partnerAppTracker.getSessionId(), app.isApiAssisted());

                partnerAppTracker.trackLaunchedApp(packageName);

            } else if (app.isAutoActivated()) {
                Intent runableApp = getPackageManager().getLaunchIntentForPackage(packageName);
                if (runableApp != null) {
                    runableApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(runableApp);
                }

                activityLog.logOfflineActivation(app.getId(), app.getListType(), partnerAppTracker.getSessionId(), app.isApiAssisted());

                partnerAppTracker.trackLaunchedApp(packageName);
            }

            // Stores offline activation state 10 and saves the partner list synchronously on this
            // thread, on top of the background save just queued.
            updateAppOfflineActivationState(appPackage, 10);

            boolean notificationRequired = app.hasOffer();
            LOGGER.info(CLASS_NAME, "handleConfirmedInstall() is a Partner app notification required? " + (notificationRequired ? "YES" : "NO"));
            // Only apps with an offer set the reminder preference and reply with code 6.
            if (notificationRequired) {
                JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.show_online_reminder", notificationRequired);
                sendResponse(6, true);
            }

            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN");

            // The app must be in pendingActivations before activateApp runs, because activateApp
            // calls handleConfirmedActivation, which removes it from that map and moves it to
            // state 7.
            addPartnerAppPendingActivation(app);

            partnerAppTracker.addApp(app);

            startPartnerAppForegroundTracking();

            activateApp(app);

            addPartnerAppPendingOfflineActivation(app);

            // recordInstall picks between the box log and the server post using the current onBox
            // flag.
            recordInstall(app);
        }

        removeApkFile(app);
    }

    /**
     * Receive communication from parent activities about app installation events
     * @param data the app data
     * @param replyTo messenger to send responses to
     */
    public void installApp(Bundle data, Messenger replyTo) {
        LOGGER.info(CLASS_NAME, "installApp in list type: " + data.getInt("org.reliance.jio.APP_LIST_TYPE"));

        replyMessenger = replyTo;

        // The package listener is registered before the installer starts, so the
        // ACTION_PACKAGE_ADDED broadcast that confirms the install cannot be missed.
        registerPackageManagerListener();

        doAppInstall(data);
        LOGGER.info(CLASS_NAME, "installApp DONE");
    }

    private synchronized AppObject removePendingActivation(String packageName) {
        return pendingActivations == null ? null : pendingActivations.remove(packageName);
    }

    private void recordInstallerActivation(Bundle data) {
        String appPackageName = data.getString("org.reliance.jio.APP_PACKAGE_NAME");
        int listType = data.getInt("org.reliance.jio.APP_LIST_TYPE");
        LOGGER.info(CLASS_NAME, "APP INSTALL recordInstallerActivation() appPackageName=" + appPackageName + ", list type: " + listType);

        // List type 2 moves the package from pendingDownloads to pendingInstalls; any other type
        // moves it from pendingTransferDownloads to pendingTransferInstalls. This runs on the
        // installer thread in doAppInstall.
        if (listType == 2) {
            boolean isInstallQualified = isPendingInstall(appPackageName);

            // A null download map or an empty package name leaves the maps unchanged, and
            // handleConfirmedInstall will then ignore that install unless it was already pending.
            if (pendingDownloads == null || TextUtils.isEmpty(appPackageName)) {
                return;
            }

            // Skipped when the package is already pending install, so a second install attempt
            // does not replace the stored app.
            if (!isInstallQualified && (pendingDownloads.containsKey(appPackageName))) {
                AppObject app = pendingDownloads.remove(appPackageName);
                LOGGER.info(CLASS_NAME, "PARTNER APP INSTALL recordInstallerActivation() from pending downloads app=" + app);
                addPartnerAppPendingInstall(app);
            }

        } else {
            boolean isInstallQualified = isTransferAppPendingInstall(appPackageName);

            if (!isInstallQualified && pendingTransferDownloads != null
                    && (pendingTransferDownloads.containsKey(appPackageName))) {
                AppObject app = pendingTransferDownloads.remove(appPackageName);
                LOGGER.info(CLASS_NAME, "PARTNER APP INSTALL recordInstallerActivation() from pending downloads app=" + app);
                addTransferAppPendingInstall(app);
            }

            LOGGER.info(CLASS_NAME, "TRANSFER APP INSTALL recordInstallerActivation() app should be pending install? " + isInstallQualified);
        }
    }

    /**
     * Save current app list to file
     * @param appListType 1 for the transferred app list, otherwise the partner app list
     */
    public void saveAppListToFile(final int appListType) {
        LOGGER.info(CLASS_NAME, "saveAppListToFile(" + appListType + ")");

        // Each call starts a new thread, and the method returns before the list is written; type 1
        // saves the transferred list and any other value saves the partner list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (appListType == 1) {
                    appRepository.saveTransferredAppsList();
                } else {
                    appRepository.savePartnerAppsList();
                }
            }
        }).start();
    }

    protected synchronized AppObject removeTransferAppPendingInstall(String appPackage) {
        // Removing the app also means a second ACTION_PACKAGE_ADDED for the same package is
        // ignored by handleConfirmedInstall.
        return pendingTransferInstalls == null ? null : pendingTransferInstalls.remove(appPackage);
    }

    // Stores apps installed and registered for offline activation
    synchronized void addPartnerAppPendingOfflineActivation(AppObject app) {
        LOGGER.info(CLASS_NAME, "addPartnerAppPendingActivation " + app.getPackageName());
        // Filled both by getPartnerAppsList for installed partner apps and by
        // handleConfirmedInstall after each partner install.
        if (pendingOfflineActivations == null) {
            pendingOfflineActivations = new HashMap<>();
        }
        pendingOfflineActivations.put(app.getPackageName(), app);
    }

    public void updateTransferredAppsFromFile(final int appListType, Messenger replyTo) {
        LOGGER.debug(CLASS_NAME, "updateTransferredAppsFromFile(" + appListType + "," + replyTo + ")");

        // A null messenger keeps the previous one, unlike the other public request methods, which
        // always replace it.
        if (replyTo != null) {
            replyMessenger = replyTo;
        }

        appRepository.getTransferredAppListFromFile(new AppManager.Callback() {
            @Override
            public void onResult(Object... results) {
                // A reply is sent only when new apps are available, with the list type itself as
                // the message code and arg1 1; otherwise the client gets no message.
                if (results[0] instanceof Boolean) {
                    boolean newAppsAvailable = (Boolean) results[0];
                    LOGGER.debug(CLASS_NAME, "updateTransferredAppsFromFile: mAppManager.getTransferredAppListFromFile.updateAvailable? "
                            + newAppsAvailable);
                    if (newAppsAvailable) {
                        sendResponse(appListType, newAppsAvailable);
                    }
                }

                LOGGER.debug(CLASS_NAME, "updateTransferredAppsFromFile: mAppManager.getTransferredAppListFromFile showPleaseWait(false)");
            }
        });
    }

    public void updateAppData(Bundle data, Messenger replyTo, int requestType) {
        replyMessenger = replyTo;
        LOGGER.info(CLASS_NAME, "updateAppData mIsOnBoxNetwork? " + onBox + ", mIsOnOpenNetwork? " + onOpenNetwork);

        // The box network wins over a server connection. When neither the box nor any connection
        // is available, nothing is requested and no reply is sent.
        if (onBox) {
            updateAppDataFromBox(data, requestType);
        } else if (connected) {
            updateAppDataFromServer(data, requestType);
        }
    }

    /**
     * Broadcast a wake up to the partner app with the user's attributes
     */
    public void sendWakeUp() {
        Bundle args = new Bundle();
        // Only preferences that are set go into the extras, so the wake-up broadcast may carry
        // none at all.
        String ageGroup = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", null);
        if (ageGroup != null) {
            args.putString("age", ageGroup);
        }
        String gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", null);
        if (gender != null) {
            args.putString("gender", gender);
        }
        String storeId = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", null);
        if (storeId != null) {
            args.putString("store", storeId);
        }
        broadcastAction("com.madme.WAKE_UP", args);
    }

    /**
     * Refresh the app data from the box
     * @param data device attributes
     * @param requestCode response code sent when done
     */
    void updateAppDataFromBox(Bundle data, final int requestCode) {
        LOGGER.debug(CLASS_NAME, "APP LIST updateAppDataFromBox()");

        // The box request uses age and osrev headers where the server request uses ageGroup and
        // version, and it sends no store or device id.
        HashMap<String, String> headers = new HashMap<>();
        if (data != null) {
            headers.put("brand", data.getString("com.zenlerio.jio.jioswitch.manufacturer"));
            headers.put("gender", JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "all"));
            headers.put("age", JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", "all"));
            headers.put("osrev", String.valueOf(Build.VERSION.SDK_INT));
            headers.put("deviceLifespan", JioSwitchApplication.getDeviceClassification());
        }

        appRepository.refreshAppsFromBox(headers, new AppManager.Callback() {
            @Override
            public void onResult(Object... results) {
                boolean newAppsAvailable = false;

                // There is no error branch here: the reply always uses the caller's request code,
                // with arg1 0 unless the first result is true.
                if (results[0] instanceof Boolean) {
                    newAppsAvailable = (Boolean) results[0];
                    LOGGER.debug(CLASS_NAME, "updateAppDataFromBox() APP LIST requestCode: " + requestCode + ", got app updates? " + newAppsAvailable);
                }

                JioSwitchApplication.recordBooleanPreference("APPS_UPDATED", newAppsAvailable);

                sendResponse(requestCode, newAppsAvailable);
            }
        });

        LOGGER.debug(CLASS_NAME, "APP LIST updateAppDataFromBox() requested updates");
    }

    // Stores transferred apps that are not yet downloaded or installed
    synchronized void addTransferAppPendingDownload(AppObject app) {
        if (pendingTransferDownloads == null) {
            pendingTransferDownloads = new HashMap<>();
        }
        // Filled only by getTransferredAppList. recordInstallerActivation moves entries from here
        // to pendingTransferInstalls.
        pendingTransferDownloads.put(app.getPackageName(), app);
    }

    /**
     * Persist the offline activation state of an app
     * @param appPackage the app package
     * @param activationState the new state
     */
    private void updateAppOfflineActivationState(String appPackage, int activationState) {
        LOGGER.info(CLASS_NAME, "updateAppOfflineActivationState(" + appPackage + "," + activationState + ")");
        // Unlike saveAppListToFile, the partner list is written on the calling thread before this
        // returns.
        appRepository.updatePartnerAppState(appPackage, activationState);

        appRepository.savePartnerAppsList();
    }

    private synchronized boolean isTransferAppPendingInstall(String packageName) {
        // A null map counts as no pending install, so recordInstallerActivation may then move the
        // app in from the transfer downloads.
        return pendingTransferInstalls != null && pendingTransferInstalls.containsKey(packageName);
    }

    /**
     * Read the re-send activation request type from the intent and post the log when required
     * @param intent the request intent
     */
    private void handleOfflineActivationRequest(Intent intent) {
        String reSendActivationDataRequest = intent.getStringExtra("com.zenlerio.jio.jioswitch.SERVER_SEND_REQUEST_TYPE ");
        // The power-plug request posts only on Wi-Fi while connected and off the box. The alarm
        // request first clears the stored alarm time and the tracker's alarm, then posts only when
        // the tracker still has offline activations pending and the service is off the box.
        if (reSendActivationDataRequest.equals("com.zenlerio.jio.jioswitch.REQUEST_FROM_POWER_PLUG_RECEIVER")) {
            Log.d("JioAnalyticManager", "REQUEST_FROM_POWER_PLUG_RECEIVER");
            if (onWifi && !onBox && connected) {
                postActionLogToServer();
            }
        } else if (reSendActivationDataRequest.equals("com.zenlerio.jio.jioswitch.REQUEST_FROM_ALARM ")) {
            Log.d("JioAnalyticManager", "REQUEST_FROM_ALARM");
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.OFFLINE_ACTIVATION_ALARM_TIME  ");
            partnerAppTracker.clearOfflineActivationAlarm();
            if (partnerAppTracker.hasPendingOfflineActivations() && !onBox) {
                postActionLogToServer();
            }
        }
    }

    /**
     * Launch the installer on a background thread
     * @param appData the app data
     */
    protected void doAppInstall(final Bundle appData) {
        LOGGER.info(CLASS_NAME, "doAppInstall: APP INSTALL");

        // Null or empty data returns without starting a thread or notifying anyone.
        if (appData == null || appData.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (launchInstaller(appData)) {
                    LOGGER.info(CLASS_NAME, "doAppInstall: APP INSTALL installer launched for " + appData.getString("org.reliance.jio.APP_PACKAGE_NAME"));
                    recordInstallerActivation(appData);
                } else {
                    LOGGER.error(CLASS_NAME, "doAppInstall: APP INSTALL problem launching installer");
                    // Bound clients receive command -1 with the app data, and arg1 is taken from
                    // APP_INDEX.
                    notifyBoundObjects(-1, appData);
                }
            }
        }).start();

        LOGGER.info(CLASS_NAME, "doAppInstall: APP INSTALL app installer started");
    }

    /**
     * Show the offer activity and record the offer view
     * @param data the offer data
     * @param offer the offer, if any
     */
    private void showOfferDetails(Bundle data, OfferObject offer) {
        LOGGER.info(CLASS_NAME, "showOfferDetails(" + data + "," + offer + ")");

        // Null or empty data replies with code 10 and false without opening the offer screen.
        if (data == null || data.isEmpty()) {
            sendResponse(10, false);
            return;
        }

        Intent offerIntent = new Intent(this, ConsumerOfferActivity.class);

        // The offer is attached and the view recorded only when the server returned one; the
        // screen opens either way.
        if (offer != null) {
            data.putParcelable("org.reliance.jio.OFFER", offer);

            int offerId = data.getInt("org.reliance.jio.OFFER_ID", -1);
            recordOfferView(data.getInt("org.reliance.jio.APP_ID", -1), offerId);
        }

        offerIntent.putExtras(data);
        offerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(offerIntent);

        // The reply with code 10 and false is sent after the activity starts, on both the offer
        // and the no-offer paths.
        sendResponse(10, false);

        LOGGER.info(CLASS_NAME, "showOfferDetails: APP ACTIVATE launched consumer offer activity");
    }

    private void sendResponse(int requestCode, boolean status) {
        LOGGER.error(CLASS_NAME, "sendResponse(" + requestCode + "," + status + ") to " + replyMessenger);
        if (replyMessenger == null) {
            return;
        }

        try {
            // Worked case: sendResponse(6, true) sends a message with what 6 and arg1 1; false
            // gives arg1 0. A RemoteException is only logged.
            Message msg = Message.obtain(null, requestCode);
            msg.arg1 = status ? 1 : 0;
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            LOGGER.error(CLASS_NAME, "sendResponse(" + requestCode + "," + status + ") to " + replyMessenger + " PROBLEM: " + e.toString());
        }
    }

    /**
     * Notify clients of application state changes
     * @param command the message code
     * @param data the message data
     */
    private void notifyBoundObjects(int command, Bundle data) {
        LOGGER.info(CLASS_NAME, "notifyBoundObjects(" + command + "," + data + ") there are " + boundClients.size() + " bound clients");

        if (boundClients.size() == 0) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = command;
        if (data != null) {
            // arg1 is 0 when APP_INDEX is missing, because Bundle.getInt returns 0 for a missing
            // key.
            msg.arg1 = data.getInt("org.reliance.jio.APP_INDEX");
            msg.setData(data);
        }

        for (Messenger callbacks : boundClients) {
            try {
                // Each client gets its own copy from Message.obtain(msg), because a Message handed
                // to send belongs to its target and cannot be sent again.
                callbacks.send(Message.obtain(msg));
            } catch (Exception e) {
                LOGGER.error(CLASS_NAME, "notifyBoundObjects() problem sending message to " + callbacks + ": " + e.toString());
            }
        }

        LOGGER.debug(CLASS_NAME, "notifyBoundObjects() all clients notified");
    }

    protected synchronized AppObject removePartnerAppPendingInstall(String appPackage) {
        // Called only after the transfer map missed, so a package present in both maps is
        // confirmed as a transfer install.
        return pendingInstalls == null ? null : pendingInstalls.remove(appPackage);
    }

    // Stores apps registered for offer activation
    synchronized void addPartnerAppPendingOfferActivation(AppObject app) {
        // Filled by getPartnerAppsList and emptied by clearAppLists.
        LOGGER.info(CLASS_NAME, "addPartnerAppPendingActivation " + app.getPackageName());
        if (pendingOfferActivations == null) {
            pendingOfferActivations = new HashMap<>();
        }
        pendingOfferActivations.put(app.getPackageName(), app);
    }

    /**
     * Is an app with an offer installed?
     * @param apps the apps to check
     * @return true if an installed app has an offer
     */
    private synchronized boolean isAppWithOfferInstalled(ArrayList<AppObject> apps) {
        LOGGER.debug(CLASS_NAME, "isAppWithOfferInstalled");

        boolean showOfferReminder = false;

        if (apps != null) {
            for (AppObject app : apps) {
                // Stops at the first installed app with an offer. A null list stores false as the
                // reminder preference.
                if (app.isInstalled() && app.hasOffer()) {
                    showOfferReminder = true;
                    break;
                }
            }
        }

        JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.show_online_reminder", showOfferReminder);
        LOGGER.debug(CLASS_NAME, "isAppWithOfferInstalled? " + showOfferReminder);

        return showOfferReminder;
    }

    /**
     * Show the activation notification and record that it was shown
     * @param clearNotification whether to reset the notification count first
     */
    private synchronized void triggerActivationNotification(boolean clearNotification) {
        // Passing true removes the stored count, so the next setNotificationAlarm call reads the
        // default 0 and starts counting again.
        if (clearNotification) {
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT");
        }
        showActivationNotification();
        // NOTIFICATION_SHOWN is set even when the app is visible and showActivationNotification
        // skipped the notification.
        JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN", true);
    }

    private void broadcastAction(String action, Bundle args) {
        Intent intent = new Intent();
        intent.setAction(action);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that are in the stopped
        // state, which implicit broadcasts skip by default.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (args != null && !args.isEmpty()) {
            intent.putExtras(args);
        }
        LOGGER.debug(CLASS_NAME, "broadcastAction: " + action + " with extras " + args);
        sendBroadcast(intent);

        LOGGER.info(CLASS_NAME, "broadcastAction: started app?");
    }

    /**
     * Update the state of an app
     * @param appPackage the app package
     * @param transferState the new state
     * @param listType the app list type
     */
    private void updateAppState(String appPackage, int transferState, int listType) {
        LOGGER.info(CLASS_NAME, "updateAppState(" + appPackage + "," + transferState + ")");
        // Only the package and state reach the repository. Callers pass state 6 after an install
        // and 7 after an activation.
        appRepository.setAppState(appPackage, transferState);
    }

    /**
     * Update the state of an app that has been activated and record the activation
     * @param appId the app id
     * @param offerId the offer id
     * @param activatedApp the package of the activated app
     */
    protected void handleConfirmedActivation(int appId, int offerId, String activatedApp) {
        if (activatedApp == null) {
            return;
        }

        boolean apiAssisted = false;
        // An app not waiting for activation still has its activation recorded, with apiAssisted
        // false, but its state, the saved list and the reply are left unchanged.
        AppObject app = removePendingActivation(activatedApp);

        LOGGER.debug(CLASS_NAME, "handleConfirmedActivation() " + activatedApp + " was" + (app == null ? " not " : " ") +
                "in partner app list");

        if (app != null) {
            // Moves the app to state 7, saves the partner list on a background thread and replies
            // with code 1 and arg1 1.
            updateAppState(activatedApp, 7, 2);

            saveAppListToFile(2);

            sendResponse(1, true);
            apiAssisted = app.isApiAssisted();
        }

        recordActivation(appId, offerId, apiAssisted);
    }

    /**
     * Record an app activation and post it to the server when not on the box
     * @param appId the app id
     * @param offerId the offer id
     * @param apiActivation whether the activation came through the API
     */
    private void recordActivation(int appId, int offerId, boolean apiActivation) {
        // Only -1 is rejected; any other id, including 0 from a missing extra, is queued and
        // posted off the box network.
        if (appId == -1) {
            LOGGER.error(CLASS_NAME, "CANNOT RECORD INVALID APP");
            return;
        }

        LOGGER.error(CLASS_NAME, "RECORD ACTIVATION [" + appId + "," + offerId + "]. On box network? " + onBox);

        activityLog.logOfferActivation(appId, offerId, apiActivation);

        if (!onBox) {
            postActionLogToServer();

            LOGGER.error(CLASS_NAME, "RECORDED ACTIVATION [" + appId + ", " + offerId + "]?");
        }
    }

    /**
     * Record an offer view and post it to the server when not on the box
     * @param appId the app id
     * @param offerId the offer id
     */
    public void recordOfferView(int appId, int offerId) {
        LOGGER.error(CLASS_NAME, "RECORD OFFER VIEW [" + appId + ", " + offerId + "]. On box network? " + onBox);
        // The view is always queued, but posted only off the box network; on the box it waits in
        // the action log for a later post.
        activityLog.logOfferView(appId, offerId);

        if (!onBox) {
            postActionLogToServer();

            LOGGER.error(CLASS_NAME, "RECORDED OFFER VIEW [" + appId + ", " + offerId + "]?");
        }
    }

    @Override
    public void onPartnerAppDetected(int appId, int offerId, String packageName, boolean newSession) {
        // The detection is only queued; it goes out with the next postActionLogToServer call, and
        // NetworkListener reports its result back to the tracker.
        activityLog.logOfflineActivation(appId, offerId, packageName, newSession);
    }

    @Override
    public void onActivationCountChanged(String packageName, int result) {
        // The state is saved synchronously by updateAppOfflineActivationState, then the whole
        // partner list is saved again on a new thread.
        updateAppOfflineActivationState(packageName, result);

        saveAppListToFile(2);
    }

    @Override
    public void onMonitoringStopped() {
        // stopSelf does not destroy the service while clients are still bound; onDestroy runs only
        // once they have all unbound.
        stopSelf();
    }

    /**
     * Does the service need foreground status?
     * @return always false
     */
    private boolean isForegroundRequired() {
        return false;
    }

    /**
     * Handler for action log requests
     */
    private class NetworkListener implements NetworkManager.ResponseListener {

        @Override
        public void onFailure(String response, NetworkResponse errorResponse) {
            // Actions of type "O" report their outcome to the tracker. A failed action stays in
            // the action log, so the next post sends it again.
            if (activityLog.parseActionType(response).equals("O")) {
                Log.d("JioAnalyticManager", "handleError " + response);
                partnerAppTracker.onActivationReportFailed();
            }

            String errorString = errorResponse == null ? "-" : errorResponse.getMessage();
            LOGGER.error(CLASS_NAME, "postActionLogToServer COULD NOT POST TO SERVER!! " + errorString);
        }

        @Override
        public void onSuccess(String response, NetworkResponse successResponse) {
            LOGGER.debug(CLASS_NAME, "postActionLogToServer POST " + response + " TO SERVER COMPLETED");

            if (activityLog.parseActionType(response).equals("O")) {
                Log.d("JioAnalyticManager", "handleSuccess " + response);
                partnerAppTracker.onActivationReported();
            }

            // Removing the action only after success keeps failed posts queued for the next
            // attempt.
            activityLog.removeAction(response);
        }
    }

    /**
     * Class to allow clients to bind to the service
     */
    public class LocalBinder extends ServiceBinder {

        /**
         * Get service instance so that clients can get access to service callbacks
         * @return this service
         */
        public AppMonitorService getService() {
            // Clients in the same process cast the binder and call the public methods directly, so
            // those methods run on the caller's thread.
            return AppMonitorService.this;
        }
    }
}
