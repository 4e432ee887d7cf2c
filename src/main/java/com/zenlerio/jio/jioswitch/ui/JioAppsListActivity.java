/*
 * Lists installable apps (transferred apps for list type 1, partner apps otherwise) and downloads
 * the selected files on a pool of three threads. It checks each finished file's SHA-256 against
 * the server value and passes the file to a bound AppMonitorService to install or to show an
 * offer. Control starts when the service binds: the connection callback asks the service for the
 * transferred list, follows a deep link, or calls initUI, and the service replies through
 * localMessenger. Download tasks and other code report progress and state by posting numbered
 * messages through sendUiMessage to UiMessageHandler, which updates the AppsListFragment or the
 * download notification on the thread that built the activity. The queue of app ids and the static
 * downloadFutures list are kept index-aligned and are changed only while holding an activity
 * monitor. App states are plain ints, and stopAllDownloads rewrites in-flight states before the
 * service saves the list to file.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.TlsSocketFactory;
import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JioNotificationManager;
import com.zenlerio.jio.jiocore.support.network.BoxSslContextFactory;
import com.zenlerio.jio.jiocore.support.network.NetworkException;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.AppsListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelDownloadDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ContentMarker;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog2;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialogFragment;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.AppMonitorService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class JioAppsListActivity extends JioBaseActivity implements AppsListFragment.AppsListCallbacks, AlertDialogFragment.OnAlertButtonListener,
        ContentMarker, CancelDownloadDialogFragment.OnCancelDownloadListener, ExitConfirmDialog2.ButtonPressedListener, ExitConfirmDialogFragment.OnExitConfirmListener {
    private static final FileLogger LOG = FileLogger.getInstance();
    private static final AnalyticsEventSender eventSender = AnalyticsEventSender.getInstance();
    /**
     * Static, so a pending View Offer request blocks further taps across activity instances until
     * a please-wait message with arg1 0 clears it.
     */
    private static boolean viewOfferClicked = false;
    /**
     * Static, so once the user continues on mobile data the confirmation dialog is skipped for the
     * rest of the process, even in a new activity instance.
     */
    private static boolean mobileDataAllowed = false;
    /**
     * Used as the preference key that guards the one-time wake-up in broadcastWakeUpOnce.
     */
    public static final String noKey = null;
    /**
     * Static and public, so every instance shares it. Entries line up index for index with
     * downloadQueue, and are added, removed and cleared only inside synchronized code.
     */
    public static List<Future> downloadFutures = new ArrayList<>();
    private AppMonitorService appMonitorService;
    /**
     * Reply target handed to the service and the sink for sendUiMessage; its handler holds the
     * activity only through a weak reference.
     */
    private final Messenger localMessenger = new Messenger(new UiMessageHandler(this));
    /**
     * Created lazily by onDownloadRequested and set back to null when the last task of a batch
     * finishes or stopAllDownloads runs, so the next request builds a fresh pool.
     */
    private ExecutorService downloadExecutor = null;
    /**
     * Filled by createContentFragment, which uses an empty list when the service gives none;
     * stopAllDownloads returns early while it is still null.
     */
    private ArrayList<AppObject> appList = null;
    // app ids in the same order as downloadFutures
    private ArrayList<Integer> downloadQueue;
    /**
     * Selection handed over by the fragment; installSelectedApps walks it by position with keyAt,
     * not by key order.
     */
    SparseArray<AppObject> selectedApps = null;
    private AppObject selectedApp;
    /**
     * Sum of file sizes for the current batch and the denominator of the notification percentage;
     * onCancelDownload subtracts a cancelled app's size.
     */
    private long totalFileSize = 0L;
    /**
     * Last percentage pushed to the notification, so the bar is updated only when the value rises
     * by at least one point.
     */
    private int lastPercent;
    /**
     * Bytes received across all tasks, added from message 4 on the handler's thread only.
     */
    private long overallBytes;
    private TlsSocketFactory sslFactory = null;
    /**
     * 1 selects the transferred apps list, any other value the partner list; onResume reads it
     * from the extras with 2 as the default.
     */
    private int appListType;
    private boolean appMonitorConnected = false;
    private boolean jioSwitchAvailable;
    private boolean exitConfirmed = false;
    private boolean startedFromNotification;
    private boolean startedFromDeepLink = false;
        /**
         * Binding callback. The service reference is set only here, and the list type and the
         * intent action decide what happens next.
         */
        private ServiceConnection appMonitorConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // With a null binder appMonitorConnected stays false, so a later
            // bindToAppMonitorService call will try to bind again.
            if (service == null) return;
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            appMonitorService = ((AppMonitorService.LocalBinder) service).getService();
            appMonitorConnected = true;
            // The service reads the transferred list from file and replies to localMessenger; the
            // fragment is built when that reply arrives, not here.
            if (appListType == 1) {
                // send the transferred apps list
                LOG.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected: service connected show transferred apps list: mLocalMessenger=" + localMessenger);

                // expect app list to be sent via mLocalMessenger
                appMonitorService.updateTransferredAppsFromFile(2, localMessenger);
            } else {
                // A view intent means a deep link, which replaces the normal list setup.
                if (JioAppsListActivity.this.getIntent().getAction() != null && JioAppsListActivity.this.getIntent().getAction() == Intent.ACTION_VIEW) {
                    handleDeepLink();
                } else {
                    LOG.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected are we connected? " + isOnMobileData);
                    // The notification start can be recorded only once the service is bound.
                    // onResume does the same when the bind already exists, and clearing the flag
                    // keeps the start from being recorded twice.
                    if (startedFromNotification) {
                        // since we can now handle the message, record success in terms of processing the notification
                        appMonitorService.recordStartFromNotification();
                        // reset
                        startedFromNotification = false;
                        int alarmCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", -1);
                        LOG.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected: NOTIFICATION alarmCount=" + alarmCount);
                    }

                    LOG.debug("JioAppsListActivity", "mAppMonitorServiceConnection.onServiceConnected() call initUI");
                    initUI();
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            appMonitorService = null;
            appMonitorConnected = false;
        }
    };

    public JioAppsListActivity() {
        super("JioAppsListActivity");
    }

    /**
     * Sends the wake-up only once: after sending, the boolean preference under noKey is set true,
     * and later calls see it and skip. Without a bound service nothing is sent and the flag stays
     * false, so a later call tries again.
     */
    private void broadcastWakeUpOnce() {
        boolean noKeyValue = JioSwitchApplication.getBooleanPreference(noKey, false);
        if ((appMonitorService != null) && !noKeyValue) {
            appMonitorService.sendWakeUp();
            JioSwitchApplication.recordBooleanPreference(noKey, true);
        }
    }

    /**
     * The flag check keeps repeated calls from stacking bindings. BIND_AUTO_CREATE starts the
     * service if needed, and the result arrives later in appMonitorConnection.
     */
    private void bindToAppMonitorService() {
        LOG.debug("JioAppsListActivity", "bindToAppMonitorService: mAppMonitorServiceConnected? " + appMonitorConnected);
        if (appMonitorConnected) return;

        LOG.debug("JioAppsListActivity", "bindToAppMonitorService: mConnection: " + appMonitorConnection);
        if (appMonitorConnection != null) {
            bindService(new Intent(this, AppMonitorService.class), appMonitorConnection, Context.BIND_AUTO_CREATE);
        } else {
            LOG.error("JioAppsListActivity", "bindToAppMonitorService: mConnection is NULL - CANNOT BIND TO APP MONITOR SERVICE");
        }
        LOG.debug("JioAppsListActivity", "bindToAppMonitorService CALLED");
    }

    /**
     * Returns null when the digest cannot be created, after logging; computeSha256 passes whatever
     * it gets on to DigestInputStream.
     */
    private MessageDigest createSha256Digest() {
        // Create SHA 256 Hash
        MessageDigest sba;
        try {
            sba = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException anEx) {
            sba = null;
            LOG.error("JioAppsListActivity", "problem getting SHA256 Digest: " + anEx.toString());
        }
        return sba;
    }

    /**
     * Fallback whenever this screen cannot go on: cancelled results, deep-link failures and most
     * dialog confirmations.
     */
    private void goToStartScreen() {
        Intent start = new Intent(this, StartActivity.class);
        startNextActivity(start, true);
    }

    /**
     * Deep-link path. It shows please-wait while the service is bound, rechecks connectivity, then
     * looks up the app named by the link's pn query parameter among the service's pending offline
     * activations. A match leads to the offer fetch, no match opens the offer screen with install
     * status 0, and an empty map or no mobile data returns to the start screen.
     */
    private void handleDeepLink() {
        LOG.debug("JioAppsListActivity", "handleIntentForDeepLink: showPleaseWaitScreen(" + appMonitorConnected + ")");
        if (appMonitorConnected) {
            long time = System.currentTimeMillis();
            LOG.error("JioAppsListActivity", "handleIntentForDeepLink: turnOnPleaseWait [" + time + "]");
            turnOnPleaseWait(time);
        } else {
            long time = System.currentTimeMillis();
            LOG.error("JioAppsListActivity", "handleIntentForDeepLink: turnOffPleaseWait [" + time + "]");
            turnOffPleaseWait(time);
        }
        LOG.debug("JioAppsListActivity", "handleIntentForDeepLink: mIsConnected=" + isOnMobileData + ", mIsOnBoxNetwork=" + isOnBox + ", mIsOnDeviceHotspot=" + isOnHotspot);

        //check if internet available
        refreshConnectionStatus();
        LOG.debug("JioAppsListActivity", "handleIntentForDeepLink: after refresh .. mIsConnected=" + isOnMobileData + ", mIsOnBoxNetwork=" + isOnBox + ", mIsOnDeviceHotspot=" + isOnHotspot);

        // The offer fetch needs the server, so being on a hotspot or without mobile data ends the
        // flow here.
        if (isOnMobileData && !isOnHotspot) {
            // The map is keyed by package name, so the pn parameter from the link is used directly
            // as the lookup key.
            HashMap<String, AppObject> appList = appMonitorService.getPendingOfflineActivations();
            if (appList != null && appList.size() > 0) {
                // Get the app package name from the deep link
                String packageName = null;
                if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                    Uri data = getIntent().getData();
                    packageName = data.getQueryParameter("pn");
                }

                // get the app in the list
                AppObject selectedApp = appList.get(packageName);
                if (selectedApp != null) {
                    //create bundle for consumer offer activity
                    String iconUrl = getIconUrl(selectedApp);
                    LOG.debug("JioAppsListActivity", "handleIntentForDeepLink: appIconPath for notification: " + selectedApp.getIcon());

                    // Uses the same keys as onOfferClicked, so the offer screen gets the same
                    // fields on both paths. OFFER_ID is left out when the app has no offer, and
                    // getOfferFromServer2 then shows its no-offer toast.
                    Bundle activateParams = new Bundle();
                    activateParams.putInt("org.reliance.jio.APP_LIST_TYPE", appListType);
                    activateParams.putInt("org.reliance.jio.APP_ID", selectedApp.getId());
                    activateParams.putBoolean("org.reliance.jio.APP_ACTIVATED", selectedApp.isInstalled());
                    activateParams.putString("org.reliance.jio.APP_NAME", selectedApp.getName());
                    activateParams.putString("org.reliance.jio.APP_PACKAGE_NAME", selectedApp.getPackageName());
                    activateParams.putString("org.reliance.jio.APP_ICON_PATH", iconUrl);
                    if (selectedApp.getOffer() != null) {
                        activateParams.putInt("org.reliance.jio.OFFER_ID", selectedApp.getOffer().getOfferId());
                    }

                    getOfferFromServer2(activateParams);
                } else {
                    long time = System.currentTimeMillis();
                    LOG.error("JioAppsListActivity", "handleIntentForDeepLink: turnOffPleaseWait [" + time + "]");
                    turnOffPleaseWait(time);
                    LOG.debug("JioAppsListActivity", "handleIntentForDeepLink: App is not installed " + packageName);
                    Toast.makeText(getApplicationContext(), "App is not installed on device", Toast.LENGTH_LONG).show();
                    // Install status 0 with no offer still opens the offer screen, and
                    // showOfferDetails2 then finishes this activity.
                    Bundle b = new Bundle();
                    b.putInt("org.reliance.jio.APP_INSTALL_STATUS", 0);
                    showOfferDetails2(b, null);
                }
            } else {
                LOG.debug("JioAppsListActivity", "handleIntentForDeepLink: No app instaaled ");
                Toast.makeText(getApplicationContext(), "No app installed", Toast.LENGTH_LONG).show();
                goToStartScreen();
            }
        } else {
            LOG.debug("JioAppsListActivity", "handleIntentForDeepLink: No internet connection ");
            Toast.makeText(getApplicationContext(), "No internet", Toast.LENGTH_LONG).show();
            goToStartScreen();
        }
    }

    /**
     * Replaces any earlier manager, so after onActivityResult progress goes to a newly built
     * download notification.
     */
    private void initDownloadNotification() {
        // build a notification for the downloads
        notificationManager = new JioNotificationManager(this);
        notificationManager.initDownloadNotification();
    }

    /**
     * With mobile data, shows please-wait and asks the service to refresh app data using the
     * current extras, with the reply going to localMessenger. Offline, only the partner list (type
     * 2) is handled: it waits for the service bind or, once bound, rebuilds the fragment from
     * cached data. Type 1 does nothing offline.
     */
    private void initUI() {
        LOG.debug("JioAppsListActivity", "initUI mIsConnected? " + isOnMobileData);

        if (isOnMobileData) {
            LOG.debug("JioAppsListActivity", "initUI mIsConnected");

            LOG.debug("JioAppsListActivity", "initUI: mAppMonitorService=" + appMonitorService);
            long time = System.currentTimeMillis();
            LOG.error("JioAppsListActivity", "initUI: updateAppData turnOnPleaseWait [" + time + "]");
            turnOnPleaseWait(time);
            // Needs the bound service; before the bind it does nothing and leaves the one-time
            // flag unset.
            broadcastWakeUpOnce();

            if (appMonitorService != null) {
                Bundle extras  = getIntentExtras();
                LOG.debug("JioAppsListActivity", "crash initUI mAppMonitorService=" + appMonitorService + ", extras: " + extras);
                appMonitorService.updateAppData(extras, localMessenger, 2);
            }
        } else {
            LOG.debug("JioAppsListActivity", "initUI: mAppMonitorServiceConnected=" + appMonitorConnected + ", turnOnPleaseWait?");

            if (appListType == 2) {
                // show please wait for the promoted app list
                if (!appMonitorConnected) {
                    long time = System.currentTimeMillis();
                    LOG.error("JioAppsListActivity", "initUI: turnOnPleaseWait [" + time + "]");
                    turnOnPleaseWait(time);
                } else {
                    updateAppsListFragment();
                }
            }
        }
    }

    /**
     * Downloads one app's file on an executor thread. It resumes from a partial file when the
     * app's stored id matches its id, and reports the outcome through onPostDownload. Outcomes
     * inside the request handling call onPostDownload directly; exceptions only set failed, and
     * onPostDownload runs after the connection is released.
     */
    public class AppDownloadTask implements Runnable {
        private final AppObject app;
        /**
         * Size passed in by the caller. It is only logged; progress uses app.getFileSize().
         */
        private long fileSize;

        public AppDownloadTask(final AppObject app, long fileSize) {
            this.app = app;
            this.fileSize = fileSize;
        }

        /**
         * Called immediately after download completes.
         *
         * @param filePath the file was saved in or <code>null</code> if not ok
         */
        private void onPostDownload(final String filePath) {
            LOG.debug("JioAppsListActivity", "AppDownloadTask:onPostDownload, file downloaded to " + filePath);

            // On success the list shows the install button first (message 5 with arg2 2, which
            // leaves the notification label empty), then the hash check runs.
            if (filePath != null) {
                sendUiMessage(5, app, 2);
                app.setMediaFilePath(filePath);

                final File srcFile = new File(filePath);
                // Hashes the file as it is now on disk, which for a resumed download includes the
                // bytes saved by earlier attempts.
                String hashfile = computeSha256(srcFile);
                // check whether the file is corrupted by comparing its sha256 with the server's
                String hashserver = app.getSha256();
                // toHex writes lowercase hex and equals is case-sensitive, so the server value
                // must be lowercase to match. A missing hash on either side also marks the app
                // failed (state 8).
                if (hashfile == null || hashserver == null || !hashfile.equals(hashserver)) {
                    LOG.error("AppDownloadTask:onPostDownload APP ERROR", "sha256 not matched hashfile " + hashfile + "hashServer " + hashserver);
                    app.setState(8);
                } else {
                    app.setState(4);
                    // Stores the id as the app id so a later run treats the file on disk as the
                    // same version and resumes or reuses it.
                    app.setAppId(app.getId());
                }


            } else {
                // Message 5 with arg2 0 shows the install button and, while the list is in the
                // background, labels the notification as interrupted.
                sendUiMessage(5, app, 0);
                LOG.error("JioAppsListActivity", "AppDownloadTask:onPostDownload APP ERROR: no file downloaded" + "appname " + app.getName());
                // States 9 and 2 are kept as they are; any other state becomes 8.
                if (app.getState() != 9 && app.getState() != 2)
                    app.setState(8);

            }

            // Runs after success and failure alike: the service stores the new state, and
            // onInstallApp then installs a valid file or shows the retry message.
            appMonitorService.updateApp(app);
            onInstallApp(app);
            // Same monitor as queueOrDownloadApp, installSelectedApps and stopAllDownloads, so the
            // two parallel lists are not changed under each other.
            synchronized (JioAppsListActivity.this) {
                if (downloadQueue != null) {
                    // indexOf boxes the id and compares with equals; -1 means stopAllDownloads has
                    // already cleared the lists.
                    int appIndex = downloadQueue.indexOf(app.getId());
                    if (appIndex != -1) {
                        // remove(int) drops by position, which keeps both lists aligned; passing a
                        // boxed Integer would remove by value instead.
                        downloadFutures.remove(appIndex);
                        downloadQueue.remove(appIndex);
                    }
                }
                // Last task of the batch: report completion (arg2 1), stop the pool, let the
                // fragment show its finished state (message 13) and mark the app idle.
                if (downloadFutures.isEmpty()) {

                    sendUiMessage(5, app, 1);
                    if (downloadExecutor != null) {
                        // The pool is dropped here so that onDownloadRequested builds a new one
                        // for the next batch.
                        downloadExecutor.shutdownNow();
                    }
                    if (downloadQueue != null) {
                        downloadQueue.clear();
                    }
                    downloadExecutor = null;
                    sendUiMessage(13, null);
                    JioSwitchApplication.markAppIdle();
                }
            }

            LOG.debug("JioAppsListActivity", "AppDownloadTask:onPostDownload, downloading next app? queue is " + (downloadQueue == null ? "empty" : downloadQueue.size()));
        }

        @Override
        public void run() {
            LOG.error("totalfilesize run ", String.valueOf(fileSize));

            LOG.error("JioAppsListActivity", "AppDownloadTask currently downloading app: " + app.getPackageName() + " : state=" + app.getState());
            HttpURLConnection c = null;
            BufferedInputStream in = null;
            FileOutputStream out = null;
            boolean failed = false;

            // Target file from the service; when resuming, its current length becomes the start
            // offset.
            File appFile = appMonitorService.getApkFile(app);

            try {
                // Store id sent as the sid parameter; when the preference is unset the string -1
                // is sent.
                String storeCode = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", "-1");
                String serverAppFile = app.getFile();
                String reqFile;
                // the file path may already carry a query string
                if (!serverAppFile.contains("?"))
                    reqFile = serverAppFile + "?sid=" + storeCode;
                else
                    reqFile = serverAppFile + "&sid=" + storeCode;
                // On the box network the file comes from the box, otherwise from the server;
                // reqFile is then resolved relative to that base.
                URL baseUrl = null;

                //select correct base url
                if (!isOnBox) {
                    baseUrl = new URL(JioSwitchApplication.getServerUrl());
                } else {
                    baseUrl = new URL(JioSwitchApplication.getBox());
                }

                //update filepath with domain name
                URL url = new URL(baseUrl, reqFile);

                LOG.error("JioAppsListActivity", "AppDownloadTask file url: " + url.toExternalForm());
                c = (HttpURLConnection) url.openConnection();
                // Only HTTPS connections get a custom socket factory: the box factory on the box
                // network, TlsSocketFactory otherwise.
                if (c instanceof HttpsURLConnection) {
                    if (isOnBox) {
                        SSLContext sc = BoxSslContextFactory.createSslContext();
                        ((HttpsURLConnection) c).setSSLSocketFactory(sc.getSocketFactory());
                    } else {
                        sslFactory = new TlsSocketFactory();
                        TlsSocketFactory.getTlsSocketFactory();
                        sslFactory.getSupportedCipherSuites();
                        sslFactory.createSocket();
                        ((HttpsURLConnection) c).setSSLSocketFactory(sslFactory);
                    }
                }

                c.setRequestMethod("GET");
                //let box know that it need not reuse the connection again
                c.setRequestProperty("Connection", "close");
                // Starts at 0 and becomes the partial file length when resuming, so the percentage
                // counts bytes already on disk.
                long fileLength = 0;

                // Local device description, sent as the X-SNW-DEVICE header.
                PeerDevice local = JioReplicationClient.getDefaultDevice();
                String firstBytePos = null;
                if (appFile.exists() && (app.getAppId() == app.getId())) //if app exist and offer code is same that refers of same version is available
                {
                    fileLength = appFile.length();
                    firstBytePos = Long.toString(fileLength);
                }
                // X-Range carries only the byte offset, for example 4000000 when that many bytes
                // are already saved.
                if (firstBytePos != null) {
                    c.setRequestProperty("X-Range", firstBytePos);//for resumable download
                }
                c.setRequestProperty("X-SNW-DEVICE", local.toHeaderString());
                c.setDoInput(true);
                c.setDoOutput(false);
                c.connect();

                int responseCode = c.getResponseCode();
                String responseMessage = c.getResponseMessage();

                // Content-Length is parsed before the response code is checked; a missing header
                // makes Long.valueOf throw NumberFormatException, which ends in the
                // RuntimeException catch and is reported as a failure.
                long total = Long.valueOf(c.getHeaderField("Content-Length"));
                LOG.error("JioAppsListActivity", "AppDownloadTask responseCode=" + responseCode + ", responseMessage=" + responseMessage);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // send message to start progress indicator, or re-start
                    // to ensure that we have the proper appId attribute
                    app.setAppId(app.getId());
                    app.setState(3);
                    sendUiMessage(4, app, 0);

                    appMonitorService.updateApp(app);
                    // This local shadows the task's fileSize field and holds the app's declared
                    // full size.
                    long fileSize = app.getFileSize();
                    LOG.debug("JioAppsListActivity", "AppDownloadTask save file to " + appFile);

                    // A Content-Length different from the full size is taken as the rest of a
                    // resumed download and appended: a 10000000-byte app with 4000000 saved and a
                    // 6000000 response appends. An equal length rewrites the file from the start.
                    if (fileSize != total) {
                        out = new FileOutputStream(appFile, true); //resumable download
                    } else {
                        out = new FileOutputStream(appFile);
                    }
                    in = new BufferedInputStream(c.getInputStream());

                    // Bytes since the last progress message; it starts at -1 and is reset to 0
                    // after each message.
                    int currProgress = -1;
                    int percent = 0;

                    byte[] bytes = new byte[80 * 1024];
                    int count;
                    // With full 80 KiB reads, 512000 / 81920 = 6.25, so a progress message goes
                    // out about every seventh read; shorter reads stretch that.
                    final int threshold = 500 * 1024;
                    while (true) {
                        // The interrupt check follows a successful read, so a cancel is noticed on
                        // the next chunk, and that chunk is not written.
                        count = in.read(bytes);
                        if (count != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                // interrupt will only be sent on a non-stopped thread
                                onPostDownload(null);
                                break;
                            }
                            out.write(bytes, 0, count);
                            currProgress += count;
                            fileLength += count;
                            // keep up with how much you are reading from the network
                            percent = (int) (fileLength * 100 / app.getFileSize());
                            if (currProgress >= threshold) {
                                // sendUiMessage puts currProgress in arg2 and percent in arg1,
                                // which is how case 4 of the handler reads them.
                                sendUiMessage(4, app, currProgress, percent);
                                currProgress = 0;
                            }
                        } else {
                            // Closed and nulled before onPostDownload so the hash sees every byte
                            // and the finally block does not close it again.
                            out.close();
                            out = null;
                            LOG.error("post dwnldtask ", "progress " + percent + " app " + app.getName());
                            onPostDownload(appFile.getAbsolutePath());
                            break;
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // 404, 304 and every other non-200 code are reported as a failure the same
                    // way; the two named cases only log differently.
                    LOG.error("JioAppsListActivity", "AppDownloadTask: let user know that the app is no longer available");
                    onPostDownload(null);
                } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    LOG.error("JioAppsListActivity", "AppDownloadTask: let user know they have the most up to date version already");
                    onPostDownload(null);
                } else {
                    onPostDownload(null);
                }
            } catch (final UnknownHostException anEx) {
                // Exceptions only set failed here; onPostDownload runs after the finally block has
                // closed the streams and disconnected.
                anEx.printStackTrace();
                failed = true;
            } catch (final MalformedURLException anEx) {
                anEx.printStackTrace();
                failed = true;
            } catch (final FileNotFoundException anEx) {
                anEx.printStackTrace();
                failed = true;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                failed = true;
            } catch (final RuntimeException rte) {
                // Also covers runtime failures such as the NumberFormatException from the
                // Content-Length parse.
                rte.printStackTrace();
                LOG.error("JioAppsListActivity", "saveQueueToFile: need permission? " + rte.toString());
                failed = true;
            } catch (final Exception inpe) {
                inpe.printStackTrace();
                failed = true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (c != null) {
                    c.disconnect();
                }
            }
            // the download did not complete: report it once the connection is released
            if (failed) {
                // Reports the failure with a null path, which sets state 8 unless the app is in
                // state 9 or 2.
                onPostDownload(null);
                LOG.error("downloadfailed for ", "appname " + app.getName());
            }
        }
    }

    /**
     * True only while a pool exists and has not been shut down; installSelectedApps and
     * createContentFragment use it to tell whether a batch is running.
     */
    private boolean isDownloadExecutorActive() {
        if (downloadExecutor == null) {
            return false;
        } else if (downloadExecutor.isTerminated() || downloadExecutor.isShutdown()) {
            return false;
        }
        return true;
    }

    // save the app states before the app list is written to file
    private void saveAppStates() {
        // Rewrites in-flight states before saving. A downloading app (3) becomes failed (8), and
        // an app that is not active, not ready and not in 8 or 9 becomes 1. For example, a queued
        // app in state 2 becomes 1, while an app in state 3 becomes 8 and then stays 8.
        for (AppObject currentapp : appList) {
            if (currentapp.getState() == 3)
                currentapp.setState(8);
            if (!currentapp.isActive() && !currentapp.isReady() && currentapp.getState() != 8 && currentapp.getState() != 9)
                currentapp.setState(1);
            appMonitorService.updateApp(currentapp);
        }
        // Saved once, after every app has been pushed to the service.
        appMonitorService.saveAppListToFile(appListType);
    }

    /**
     * Both filters go back to all on each create.
     */
    private void resetAgeGenderFilters() {
        JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.age_group", "all");
        JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.gender", "all");
    }

    /**
     * Shows at most one alert, found by its tag, and only while visible; please-wait is turned off
     * either way.
     */
    private void showServiceError() {
        long time = System.currentTimeMillis();
        LOG.error("JioAppsListActivity", "showServiceError: turnOffPleaseWait [" + time + "]");
        turnOffPleaseWait(time);
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialogFrag = fm.findFragmentByTag("AlertDialogFragment");
        LOG.debug("JioAppsListActivity", "showServiceError: " + dialogFrag + ", resumed? " + (dialogFrag == null ? "-" : dialogFrag.isResumed()) + ", visible? " + isVisible);
        if (dialogFrag == null && isVisible) {
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.service_error_title));
            args.putString("message", getResources().getString(R.string.service_error_message));
            AlertDialogFragment frag = new AlertDialogFragment();
            frag.setArguments(args);
            frag.show(fm, "AlertDialogFragment");
        }
    }

    /**
     * The flag keeps a second call, for example from onDestroy after the back-pressed
     * confirmation, from unbinding twice.
     */
    private void unbindAppMonitorService() {
        LOG.debug("JioAppsListActivity", "SERVICE BIND: unbindFromAppMonitorService() mConnection: " + appMonitorConnection);
        if (appMonitorConnected) {
            unbindService(appMonitorConnection);
            appMonitorConnected = false;
        }
    }

    /**
     * Builds a fresh fragment from createContentFragment on the handler. It replaces the one in
     * the container, or adds one after resetToStart when the container is empty, then hides
     * please-wait.
     */
    private void updateAppsListFragment() {
        LOG.error("JioAppsListActivity", "updateAppsListFragment: APP LIST mIsVisible? " + (isVisible ? "YES" : "NO"));
        // don't create a new fragment if the activity is not visible, it will cause a lifecycle problem when resuming!
        if (isVisible) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    JioSwitchApplication.setUnusedFlag(isOnBox);
                    final AppsListFragment frag = createContentFragment();
                    final FragmentManager fm = getSupportFragmentManager();
                    final FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentById(R.id.fragment_container);
                    if (prev != null) {
                        LOG.debug("JioAppsListActivity", "crash updateAppsListFragment: replace fragment");
                        ft.replace(R.id.fragment_container, frag);
                    } else {
                        LOG.debug("JioAppsListActivity", "crash updateAppsListFragment: reset & add new fragment");
                        frag.resetToStart();
                        ft.add(R.id.fragment_container, frag);
                    }
                    ft.commit();
                    long time = System.currentTimeMillis();
                    LOG.error("JioAppsListActivity", "crash updateAppsListFragment: turnOffPleaseWait [" + time + "]");
                    turnOffPleaseWait(time);
                }
            });
            LOG.error("JioAppsListActivity", "updateAppsListFragment: DONE");
        }
    }

    /**
     * Called from message 4 only while the fragment is not resumed. Percent is overallBytes over
     * totalFileSize, for example 3000000 * 100 / 12000000 = 25, and the bar changes only when this
     * is at least one point above lastPercent.
     */
    private void updateProgressNotification() {
        if (notificationManager == null) {
            LOG.error("JioAppsListActivity", "updateProgressNotification: missing instance of JioNotificationManager initialised for Download");
            return;
        }

        int currPercent = 0;
        long totalFileSize = this.totalFileSize;
        // make sure that the total file size is not zero (division by zero)
        if (totalFileSize == 0) {
            currPercent = 0;
        } else {
            currPercent = Math.round(overallBytes * 100.0F / totalFileSize);

        }

        // if we are done prevent the Downloading message from appearing
        if (currPercent < 100) {
            String titleTemplate;
            String appName = selectedApp == null ? "" : selectedApp.getName();
            titleTemplate = getString(R.string.notification_downloading, appName);
            notificationManager.setDownloadLabel(titleTemplate);
        }

        if (currPercent - lastPercent >= 1) {
            notificationManager.updateDownloadProgress(currPercent);
            lastPercent = currPercent;
        }
    }

    /**
     * The download notification is always cancelled; the service's own notifications are cancelled
     * only when the flag is true, as in onResume.
     */
    private void cancelNotifications(boolean cancelServiceNotification) {
        // Local copies keep each null check and the call on the same reference.
        JioNotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancelDownloadNotification();
        }
        AppMonitorService appMonitorService = this.appMonitorService;
        if (appMonitorService != null && cancelServiceNotification) {
            appMonitorService.cancelNotifications();
        }
    }

    /**
     * When isPlayStoreUrl allows it, the URL opens in another app, or nothing happens if no
     * app can handle it. Other URLs go to the in-app web view.
     */
    private void openStoreUrl(String url) {
        if (isPlayStoreUrl(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(805568512);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, JioSwitchWebView.class);
            intent.putExtra("playstore_url", url);
            startActivity(intent);
        }
    }

    /**
     * Drawer title follows the list type: recommended apps for type 2, old apps for any other
     * value.
     */
    void setupDrawer() {
        if (appListType == 2) {
            setDrawerLockAndTitle(0, getString(R.string.home_screen_button_install_recommended_apps));
        } else {
            setDrawerLockAndTitle(0, getString(R.string.home_screen_button_install_old_apps));
        }
    }

    /**
     * Any network change stops all running downloads and saves app states through
     * stopAllDownloads before the list is rebuilt. The promoted list (type 2) needs
     * mobile data, so its interrupt dialog is shown while offline, and only when the activity is
     * visible.
     */
    @Override
    protected void handleNetworkConnectionChange() {
        LOG.debug("JioAppsListActivity", "handleNetworkConnectionChange() ");
        LOG.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsConnected? " + isOnMobileData);
        LOG.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsOnWifiNetwork? " + isOnWifi);
        LOG.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsOnBoxNetwork? " + isOnBox);
        LOG.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsOnDeviceHotspot? " + isOnHotspot);
        LOG.debug("JioAppsListActivity", "handleNetworkConnectionChange() mActiveNetworkName=" + connectionStatus);

        LOG.error("JioAppsListActivity", "handleNetworkConnectionChange() call initUI");
        if (!isOnMobileData && (appListType == 2)) {
            if (isVisible) {
                showNetworkInterruptDialog();
            }
        } else {
            if (appListType == 2) {
                dismissNetworkInterruptDialog();
            }
        }
        // Running downloads are stopped and their states saved before initUI reloads data for the
        // new network.
        stopAllDownloads();
        initUI();
    }

    /**
     * A non-OK result goes to the start screen. Otherwise the result's extras are merged and the
     * result intent becomes the activity's intent, so later getIntent calls read it. Then a new
     * download notification is built and the list rebuilt.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOG.debug("JioAppsListActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        if (resultCode != RESULT_OK) {
            LOG.debug("JioAppsListActivity", "onActivityResult user cancelled?");
            goToStartScreen();
            return;
        }
        if (data != null) {
            final Bundle extras = data.getExtras();
            getIntent().putExtras(extras);
            setIntent(data);
        }
        // resume downloading all apps
        initDownloadNotification();
        updateAppsListFragment();
    }

    /**
     * Leaves directly only when no pool exists or it is both shut down and terminated; while
     * downloads run, the exit dialog asks first. The exit_on_back preference is only logged.
     */
    @Override
    public void onBackPressed() {
        boolean appIsActive = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.exit_on_back", false);
        LOG.debug("JioAppsListActivity", "onBackPressed mIsStartedfromDeepLink? " + startedFromDeepLink);
        LOG.debug("JioAppsListActivity", "onBackPressed exitOnBack? " + appIsActive);
        if (downloadExecutor == null || (downloadExecutor.isShutdown() && downloadExecutor.isTerminated()))
            super.onBackPressed();
        else
            showAppListExitDialog();

    }

    /**
     * The connection listener is registered first, then the asynchronous service bind, the
     * notification, connectivity and filters; the list itself is built after the bind and in
     * onResume.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("JioAppsListActivity", "onCreate() mIsOnBoxNetwork? " + isOnBox + ", mIsConnected? " + isOnMobileData);
        registerConnectionListener(false);
        LOG.debug("JioAppsListActivity", "onCreate: registerConnectionListener");

        bindToAppMonitorService();
        LOG.debug("JioAppsListActivity", "onCreate: bindToAppMonitorService");

        // get the notifications here
        initDownloadNotification();
        LOG.debug("JioAppsListActivity", "onCreate: initDownloadNotification");

        refreshConnectionStatus();

        resetAgeGenderFilters();
    }

    /**
     * Unless the user confirmed exit, only the download notification is cancelled. Downloads are
     * stopped and states saved before the service is unbound, since saving goes through the
     * service.
     */
    @Override
    public void onDestroy() {
        if (!exitConfirmed)
            cancelNotifications(false);
        stopAllDownloads();		// save the app list before exiting ...

        JioSwitchApplication.markAppIdle();
        unbindAppMonitorService();
        unregisterConnectionListener();
        super.onDestroy();
        LOG.debug("JioAppsListActivity", "onDestroy()");

    }

    /**
     * onResume, which follows, reads the list type and start flags from whatever intent is set
     * here.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // always update with new intent
        setIntent(intent);
        LOG.debug("JioAppsListActivity", "onNewIntent(" + intent + ")");
    }

    /**
     * Dismisses the network dialog before the base class pauses, and saves the list through the
     * service on each pause.
     */
    @Override
    public void onPause() {
        dismissNetworkInterruptDialog();
        super.onPause();
        LOG.debug("JioAppsListActivity", "onPause");
        if (appMonitorService != null) {
            appMonitorService.saveAppListToFile(appListType);
        }
        clearListeners();
    }

    /**
     * Reads the list type and start flags from the current extras, then sets up the drawer,
     * refreshes connectivity and calls initUI. With no extras, the earlier list type and
     * availability value stay as they were.
     */
    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("JioAppsListActivity", "onResume: mIsOnBoxNetwork? " + isOnBox);

        // cancel the notifications, since the user is back in the app
        cancelNotifications(true);

        if (!isOnMobileData && appListType == 2 && isVisible) {
            showNetworkInterruptDialog();
        }

        Bundle extras = getIntentExtras();
        if (extras != null) {

            // Type 2 is used when the extra is missing.
            appListType = extras.getInt("com.zenlerio.jio.jioswitch.which_app_list", 2);

            startedFromNotification = checkIfStartedFromNotification(extras);
            startedFromDeepLink = checkIfStartedFromDeepLink(extras);

            if (startedFromNotification) {
                LOG.debug("JioAppsListActivity", "onResume: mIsStartedFromNotification, mAppMonitorServiceConnected?" + appMonitorConnected);
                if (appMonitorConnected) {
                    // success, we can handle the notification because the service is connected
                    appMonitorService.recordStartFromNotification();
                    // reset again
                    startedFromNotification = false;
                }
                // Set for starts from a notification; the back_pressed_yes button removes it
                // again.
                JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.exit_on_back", true);
            } else if (startedFromDeepLink && appMonitorConnected) {

                if (getIntent().getAction() != null && getIntent().getAction() == Intent.ACTION_VIEW) {
                    handleDeepLink();
                }
            }

            int alarmCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", -1);
            LOG.debug("JioAppsListActivity", "onResume: alarmCount=" + alarmCount);

            // Defaults to true whenever extras exist. The extra is consumed here, so a later
            // resume with the same intent falls back to true.
            jioSwitchAvailable = true;
            if (extras.containsKey("JIOSWITCH_AVAILABLE")) {
                jioSwitchAvailable = extras.getBoolean("JIOSWITCH_AVAILABLE");
                getIntent().removeExtra("JIOSWITCH_AVAILABLE");
            }
            LOG.debug("JioAppsListActivity", "onResume: mJioSwitchAvailable=" + jioSwitchAvailable);
        }

        LOG.debug("JioAppsListActivity", "onResume: mIsStartedFromNotification: " + (startedFromNotification ? "YES" : "NO"));
        LOG.info("JioAppsListActivity", "crash onResume: need to call initUI");
        setupDrawer();
        refreshConnectionStatus();
        initUI();
    }

    @Override
    public void onStart() {
        super.onStart();	// Always call superclass first
        LOG.debug("JioAppsListActivity", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.debug("JioAppsListActivity", "onStop");
    }

    // stops all running downloads and saves the app states
    public void stopAllDownloads() {
        // Does nothing until a list has been built. Both lists are cleared under the monitor, so
        // running tasks find no entry in onPostDownload; shutdownNow interrupts them, and the
        // states are then saved.
        if (appList == null) {
            return;
        }
        synchronized (this) {
            if (downloadFutures != null) {
                downloadFutures.clear();
            }
            if (downloadQueue != null) {
                downloadQueue.clear();
            }


            if (downloadExecutor != null) {
                downloadExecutor.shutdownNow();
                // now reset so that a new download operation can be started
                downloadExecutor = null;
            }
        }

        // now save the app list and be done with it
        saveAppStates();
    }

    // whether the mobile network is connected
    protected boolean isMobileDataConnected() {
        // Looks only at the mobile network type, so a Wi-Fi or box connection alone returns false.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    /**
     * Reads the flag, then removes it from both the given bundle and the intent, so a later resume
     * does not count the same start again.
     */
    private boolean checkIfStartedFromNotification(Bundle extras) {

        boolean cfn = extras.getBoolean("com.zenlerio.jio.jioswitch.start_from_notification");
        LOG.info("JioAppsListActivity", "checkIfStartedFromNotification: " + (cfn ? "YES" : "NO"));
        extras.remove("com.zenlerio.jio.jioswitch.start_from_notification");
        getIntent().removeExtra("com.zenlerio.jio.jioswitch.start_from_notification");
        return cfn;
    }

    /**
     * From API 24 a content URI from the app's FileProvider is used, since file URIs passed to
     * other apps fail there. Older versions get a file URI, and with no local file the service's
     * app URL is parsed instead.
     */
    private Uri getAppUri(AppObject selectedApp) {
        File appFile = appMonitorService.getAppFile(selectedApp);
        Uri appUri;
        if (appFile != null) {
            if (Build.VERSION.SDK_INT > 23) {
                appUri = FileProvider.getUriForFile(this, "com.zenlerio.jio.jioswitch.fileprovider", appFile);
                Log.d("JioAppsListActivity", "appURI " + appUri);
            } else {
                appUri = Uri.fromFile(appFile);
            }

        } else {
            appUri = Uri.parse(appMonitorService.getAppUrl(selectedApp));
        }
        return appUri;
    }

    /**
     * Nothing to clear here; onPause still calls it.
     */
    @Override
    protected void clearListeners() {
    }

    /**
     * Maps the download state to a label: 0 interrupted, 1 one app completed and 3 all downloads
     * completed, the last two setting lastPercent to 100. Other values such as 2 keep the empty
     * string. The bar is then set to lastPercent.
     */
    private void updateDownloadNotification(final int downloadState) {
        if (notificationManager == null) {
            LOG.error("JioAppsListActivity", "updateProgressNotification: missing instance of JioNotificationManager initialised for Download");
            return;
        }

        int resourceId = R.string.empty;
        if (downloadState == 0) {
            resourceId = R.string.notification_download_interrupted;
        } else if (downloadState == 1) {
            resourceId = R.string.notification_download_completed;
            lastPercent = 100;
        } else if (downloadState == 3) {
            resourceId = R.string.notification_downloads_completed;
            lastPercent = 100;
        }
        notificationManager.setDownloadLabel(getResources().getString(resourceId));
        notificationManager.updateDownloadProgress(lastPercent);
    }

    /**
     * Rebuilds appList from the service on each call. For partner lists with no queue yet, every
     * app goes to queueOrDownloadApp, which keeps only states 2 and 3. Without a service, or with
     * jioSwitchAvailable false, the fragment gets an empty list that it fills when data arrives.
     */
    @Override
    protected AppsListFragment createContentFragment() {
        LOG.debug("JioAppsListActivity", "createFragment() APP LIST should be " + (appListType == 1 ? "transferred" : "partner") + " apps");
        appList = null;
        LOG.debug("JioAppsListActivity", "createFragment() APP LIST mAppMonitorService=" + appMonitorService + ", mJioSwitchAvailable? " + jioSwitchAvailable);
        if (appMonitorService != null && jioSwitchAvailable) {
            if (appListType == 1) {
                appList = appMonitorService.getTransferredAppList();
                LOG.debug("JioAppsListActivity", "createFragment() there are " + (appList == null ? "no" : appList.size()) + " transferred apps available");
                if (appList == null) {
                    LOG.debug("JioAppsListActivity", "we need to get transferred apps list from file: mLocalMessenger=" + localMessenger);
                    // start getting transferred app list from file
                    appMonitorService.updateTransferredAppsFromFile(2, localMessenger);
                }
            } else {
                appList = appMonitorService.getPartnerAppsList();
                LOG.debug("JioAppsListActivity", "createFragment() APP LIST there are " + (appList == null ? "-" : appList.size()) + " partner apps available. mIsOnBoxNetwork? " + (isOnBox ? "YES" : "NO"));
                // Runs while downloadQueue is still null; the queue is created by the first app
                // that qualifies and is never set back to null here.
                if (appList != null && downloadQueue == null) {
                    LOG.debug("JioAppsListActivity", "createFragment() APP LIST " + " there are " + appList.size() + " apps, we are on the box, so rebuild download queue");
                    for (AppObject currentapp : appList) {
                        queueOrDownloadApp(currentapp, currentapp.getFileSize());
                    }
                }
            }
        }
        // make sure we remember this choice
        JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.which_app_list", appListType);

        if (appList == null) {
            appList = new ArrayList<>();
        }
        // even though there are no apps passed to the fragment, it will be waiting for there to be some
        AppsListFragment frag = AppsListFragment.newInstance(
                appList,
                appListType == 1,
                jioSwitchAvailable,
                isOnBox,
                isOnMobileData,
                isDownloadExecutorActive()
        );
        LOG.debug("JioAppsListActivity", "createFragment APP LIST return new instance created");
        return frag;
    }

    /**
     * Clears the two lists only when no pool is running, so selecting more apps during a batch
     * adds to it.
     */
    public void installSelectedApps(long totalFileSize) {
        // install the requested apps and be done with it
        int selectedSize = selectedApps.size();

        // clean the download queues prior to queueing apps to be downloaded
        synchronized (this) {
            if (downloadQueue != null && !isDownloadExecutorActive()) {
                downloadQueue.clear();
            }

            if (downloadFutures != null && !isDownloadExecutorActive()) {
                downloadFutures.clear();
            }
        }

        for (int j = 0; j < selectedSize; j++) {
            // keyAt gives the SparseArray key at position j, and get looks the app up by that key.
            int key = selectedApps.keyAt(j);
            AppObject installedApp = selectedApps.get(key);

            LOG.debug("JioAppsListActivity", "APP INSTALL onInstallApps() app[" + j + "] " + key + ":" + installedApp.getPackageName() + " state: " + installedApp.getState());
            // Java binds && before ||, so an app is installed directly when it is neither queued
            // nor failed, or when its state is 9; otherwise it is set to 2 and sent to
            // onDownloadRequested.
            if (!installedApp.isQueued() && (!installedApp.isFailed()) || installedApp.getState() == 9)
                onInstallApp(installedApp);
            else {

                installedApp.setState(2);
                // queued is false because the batch total was already set by onDownloadSelected.
                onDownloadRequested(installedApp, totalFileSize, false);
                LOG.error("onApp install totalFileSize ", String.valueOf(totalFileSize));

            }

        }
        LOG.debug("JioAppsListActivity", "APP INSTALL onInstallApps() downloadThread / install finished");
    }

    /**
     * With a tracking URL the store page opens and the service watches package changes. Otherwise
     * a valid local file goes to the service with ACTION 1, with the reply going to
     * localMessenger, and an invalid one shows the retry message unless the app is in state 9, 2
     * or 1.
     */
    @Override
    public void onInstallApp(final AppObject selectedApp) {
        LOG.debug("JioAppsListActivity", "APP INSTALL onInstallApp");
        eventSender.sendEvents(getResources().getStringArray(R.array.ras_install_button), getApplicationContext());
        String trackingUrl = selectedApp.getTrackingUrl();
        // The literal string null counts as no URL.
        if (!TextUtils.isEmpty(trackingUrl) && !trackingUrl.equalsIgnoreCase("null")) {
            String url = fillUrlPlaceholders(trackingUrl, selectedApp.getId());
            openStoreUrl(url);
            appMonitorService.registerPackageManagerListener();
        } else {
            if (appMonitorService.isAppValid(selectedApp)) {
                sendUiMessage(14, selectedApp);
                Uri appUri = getAppUri(selectedApp);
                String appIconUri = getIconUrl(selectedApp);
                LOG.debug("JioAppsListActivity", "APP INSTALL onInstallApp: appUri: " + appUri + ", appIconUri: " + appIconUri);
                Bundle activateParams = new Bundle();
                activateParams.putInt("org.reliance.jio.ACTION", 1);
                activateParams.putInt("org.reliance.jio.APP_LIST_TYPE", appListType);
                activateParams.putInt("org.reliance.jio.APP_ID", selectedApp.getId());
                activateParams.putString("org.reliance.jio.APP_PACKAGE_NAME", selectedApp.getPackageName());
                activateParams.putString("org.reliance.jio.APP_NAME", selectedApp.getName());
                activateParams.putString("org.reliance.jio.APP_ICON_PATH", appIconUri);
                activateParams.putBoolean("org.reliance.jio.APP_HAS_OFFER", selectedApp.hasOffer());
                activateParams.putParcelable("org.reliance.jio.APP_URI", appUri);
                appMonitorService.installApp(activateParams, localMessenger);
            } else {
                if ((selectedApp.getState() != 9) && (selectedApp.getState() != 2) && (selectedApp.getState() != 1)) {
                    LOG.error("JioAppsListActivity", "APP INSTALL onInstallApp: PROBLEM: selectedApp " + selectedApp.getName() + ": filePath=" + selectedApp.getFilePath() + " is invalid!!");
                    sendUiMessage(8, selectedApp);
                }
                selectedApp.getState();
            }
        }
        LOG.debug("JioAppsListActivity", "APP INSTALL onInstallApp - app passed to monitor service");
    }

    /**
     * Resolves the app logo against the box or server base the way java.net.URL does: a relative
     * path joins the base, and an absolute URL replaces it. Any failure is logged and gives null.
     */
    private String getIconUrl(AppObject app) {
        if (app == null) {
            return null;
        }
        String icon = app.getLogo();
        URL url = null;
        String iconUrl = null;
        try {
            URL baseUrl = null;
            if (isOnBox) {
                baseUrl = new URL(JioSwitchApplication.getBox());
            } else {
                baseUrl = new URL(JioSwitchApplication.getServerUrl());
            }
            url = new URL(baseUrl, icon);
        } catch (Exception e) {
            LOG.error("JioAppsListActivity", "problem getting icon url: " + e.toString());
        }
        if (url != null) {
            iconUrl = url.toExternalForm();
        }
        return iconUrl;
    }

    /**
     * This is the callback for the Download button
     * when the user has selected the apps and wants to start downloading
     */
    @Override
    public void onInstallAllClicked() {
        eventSender.sendEvents(getResources().getStringArray(R.array.ras_install_apps_button), getApplicationContext());
        // On mobile data without prior consent, the mobile data dialog asks first; otherwise the
        // fragment starts the downloads directly.
        if (!mobileDataAllowed && isMobileDataConnected()) {
            showMobileDataEnabledDialog();
        } else {

            AppsListFragment frag = (AppsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (frag != null) {
                frag.startSelectedDownloads();
            }
        }
    }

    /**
     * Replaces each token wherever it occurs; for example {APP_ID} with id 42 becomes 42.
     */
    String fillUrlPlaceholders(String url, int id) {
        if (url.contains("{STORE_CODE}")) {
            url = url.replace("{STORE_CODE}", JioSwitchApplication.getStoreCode());
        }
        if (url.contains("{GA_ID}")) {
            url = url.replace("{GA_ID}", JioSwitchApplication.getGoogleAdId());
        }
        if (url.contains("{APP_ID}")) {
            url = url.replace("{APP_ID}", Integer.toString(id));
        }
        return url;
    }

    /**
     * This is the callback for the View Offer button
     */
    @Override
    public void onOfferClicked(int index, AppObject selectedApp) {
        LOG.error("JioAppsListActivity", "onViewOffer(" + index + "," + selectedApp.getName() + ") mIsViewOfferClicked? " + viewOfferClicked);
        eventSender.sendEvents(getResources().getStringArray(R.array.ras_view_offer), getApplicationContext());
        // The static flag drops repeat taps until the service's please-wait message with arg1 0
        // clears it. The request goes to the service with ACTION 2, and the reply comes back to
        // localMessenger.
        if (viewOfferClicked) {
            return;
        }
        viewOfferClicked = true;
        long time = System.currentTimeMillis();
        LOG.error("JioAppsListActivity", "onViewOffer: turnOnPleaseWait [" + time + "]");
        turnOnPleaseWait(time);
        //create bundle for consumer offer activity
        String iconUrl = getIconUrl(selectedApp);
        LOG.debug("JioAppsListActivity", "onViewOffer: appIconPath for notification: " + selectedApp.getIcon());

        Bundle params = new Bundle();
        params.putInt("org.reliance.jio.ACTION", 2);
        params.putInt("org.reliance.jio.APP_LIST_TYPE", appListType);
        params.putInt("org.reliance.jio.APP_INDEX", index);
        params.putInt("org.reliance.jio.APP_ID", selectedApp.getId());
        params.putBoolean("org.reliance.jio.APP_ACTIVATED", selectedApp.isInstalled());
        params.putString("org.reliance.jio.APP_NAME", selectedApp.getName());
        params.putString("org.reliance.jio.APP_PACKAGE_NAME", selectedApp.getPackageName());
        params.putString("org.reliance.jio.APP_ICON_PATH", iconUrl);
        params.putInt("org.reliance.jio.OFFER_ID", selectedApp.getOffer().getOfferId());

        LOG.debug("JioAppsListActivity", "onViewOffer: app params: " + params);
        appMonitorService.showOffer(params, localMessenger);
    }

    /**
     * A view action counts as a deep link even without the extra. The extra is removed from both
     * the bundle and the intent, so it is read only once.
     */
    private boolean checkIfStartedFromDeepLink(Bundle extras) {

        boolean cfn = extras.getBoolean("com.zenlerio.jio.jioswitch.start_from_deeplink");
        if (getIntent().getAction() != null && getIntent().getAction() == Intent.ACTION_VIEW)
            cfn = true;
        LOG.info("JioAppsListActivity", "checkIfStartedFromDeepLink: " + (startedFromNotification ? "YES" : "NO"));

        extras.remove("com.zenlerio.jio.jioswitch.start_from_deeplink");
        getIntent().removeExtra("com.zenlerio.jio.jioswitch.start_from_deeplink");
        return cfn;
    }

    /**
     * Only states 2 and 3 are queued. The id always goes into downloadQueue; a future is added
     * only when a pool exists and has not terminated, appended at the end like the id. The method
     * is synchronized on the activity, the same monitor as the blocks in stopAllDownloads,
     * installSelectedApps and onPostDownload.
     */
    private synchronized void queueOrDownloadApp(AppObject selectedApp, long filesize) {
        LOG.error("downloadOrQueueApp filesize ", String.valueOf(filesize));
        int appState = selectedApp.getState();
        if (appState != 2 && appState != 3) {
            // not a request to install this app
            return;
        }
        if (downloadQueue == null) {
            LOG.info("JioAppsListActivity", "downloadOrQueueApp() mDownloadQueue is null - create");
            downloadQueue = new ArrayList<Integer>(20);
        }
        LOG.debug("JioAppsListActivity", "downloadOrQueueApp - app(" + selectedApp.getPackageName() + ") should be queued now");

        LOG.debug("JioAppsListActivity", "downloadOrQueueApp - mDownloadQueue has now " + downloadQueue.size() + " items");
        AppDownloadTask downloadTask = new AppDownloadTask(selectedApp, filesize);
        downloadQueue.add(selectedApp.getId());
        if (downloadExecutor != null && !downloadExecutor.isTerminated()) {
            Future future = downloadExecutor.submit(downloadTask);
            downloadFutures.add(downloadFutures.size(), future);
        }
    }

    // Install all the apps which are downloaded or currently downloading
    @Override
    public void onDownloadSelected(SparseArray<AppObject> selApps, long totalfileSize) {
        // Records the batch size and the selection, saves the list, stops the keyword search
        // service and starts installSelectedApps.
        totalFileSize = totalfileSize;
        selectedApps = selApps;
        appMonitorService.saveAppListToFile(appListType);
        LOG.debug("JioAppsListActivity", "APP INSTALL onInstallApps() there are " + selectedApps.size() + " selected or downloaded apps");

        selectedApps.size();
        JioSwitchApplication.stopKeywordSearchService();
        installSelectedApps(totalfileSize);
    }

    /**
     * A queued request adds its size to the batch total. A pool is created when none exists or the
     * old one has terminated; a shut-down pool that has not yet terminated is kept.
     */
    @Override
    public void onDownloadRequested(AppObject selectedApp, long filesize, boolean queued) {
        LOG.debug("JioAppsListActivity", "onDownloadApp() APP INSTALL selectedApp=" + selectedApp);
        LOG.debug("JioAppsListActivity", "onDownloadApp() filesize" + filesize);


        if (queued)
            totalFileSize += filesize;
        if (downloadExecutor == null || downloadExecutor.isTerminated()) {
            downloadExecutor = Executors.newFixedThreadPool(3);
        }

        downloadApp2(selectedApp, filesize);
    }

    /**
     * The space check comes first: if the declared size does not fit, the app fails (state 8,
     * message 9) unless it is in state 9. Next the fragment marks the start (message 3). An
     * existing local file skips the download: the state is raised to at least 4 and the row
     * refreshes (message 1). Otherwise the service's URL decides: null fails the app unless its
     * state is 9, anything else is queued. The service is updated on every path but the early
     * space return.
     */
    private void downloadApp2(AppObject selectedApp, long fileSize) {
        LOG.info("JioAppsListActivity", "downloadApp() filesize: " + fileSize);

        LOG.info("JioAppsListActivity", "downloadApp() app: " + selectedApp.getPackageName());
        if (!checkFileFits(selectedApp.getFileSize())) {

            Toast.makeText(this, "There is not enough space on this device", Toast.LENGTH_LONG).show();
            if (selectedApp.getState() != 9) {
                selectedApp.setState(8);
                sendUiMessage(9);
            }
            return;
        }
        LOG.info("JioAppsListActivity", "downloadApp() app: " + selectedApp.getPackageName() + " is it supported? " + selectedApp.isSupported());
        sendUiMessage(3, selectedApp);

        Toast toast = Toast.makeText(this, "There is no file available!", Toast.LENGTH_LONG);
        File appFile = appMonitorService.getAppFile(selectedApp);
        if (appFile != null) {
            if (selectedApp.getState() < 4) {
                selectedApp.setState(4);
            }
            selectedApp.setMediaFilePath(appFile.getAbsolutePath());
            sendUiMessage(1, selectedApp);
            LOG.info("JioAppsListActivity", "downloadApp() send message to show install option");
        } else {
            String path = appMonitorService.getAppUrl(selectedApp);
            LOG.debug("JioAppsListActivity", "downloadApp() get app " + selectedApp.getPackageName() + " from " + path);
            if (path == null && (selectedApp.getState() != 9)) {
                toast.show();
                selectedApp.setState(8);
                sendUiMessage(9);
            } else {
                LOG.debug("JioAppsListActivity", "downloadApp() need to download app file: " + selectedApp.getFileName());
                queueOrDownloadApp(selectedApp, fileSize);
            }
        }
        appMonitorService.updateApp(selectedApp);
    }

    /**
     * Dispatches on the string resource used as the button's tag; unknown tags go to the base
     * class.
     */
    @Override
    public void onButtonPressed(final Button button) {
        final int tag = getButtonTag(button);
        LOG.info("JioAppsListActivity", "onButtonPressed: tag=" + tag);
        switch (tag) {
            case R.string.button_ok:
                LOG.debug("JioAppsListActivity", "go to start screen");
                goToStartScreen();
                break;
            case R.string.button_done:
                goToStartScreen();
                break;
            case R.string.done_confirm:
                goToStartScreen();
                break;
            case R.string.mobile_data_cancel:
                break;
            case R.string.mobile_data_continue:
                // Static, so the mobile data dialog is not shown again in this process.
                mobileDataAllowed = true;
                AppsListFragment frag = (AppsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (frag != null) {
                    frag.startSelectedDownloads();
                }
                break;
            // Marks the app idle, stops and saves all downloads, then exits.
            case R.string.exit_confirm_yes:
                LOG.error("JioAppsListActivity", "exit confirmed - will try kill running downloads");
                JioSwitchApplication.markAppIdle();
                stopAllDownloads();
                exitApp(true);
                break;
            case R.string.dialog_connection_loss_ok_button:
                final FragmentManager fm = getSupportFragmentManager();
                Fragment connectionLossDialogFragment = fm.findFragmentByTag("ConnectionLossDialogFragment");
                if (connectionLossDialogFragment != null && connectionLossDialogFragment.isResumed()) {
                    ((DialogFragment) connectionLossDialogFragment).dismiss();
                }
                gotoConnectionControl();
                break;
            case R.string.back_pressed_yes:
                // Sets exitConfirmed so onDestroy skips cancelling the notification; downloads are
                // stopped and saved before the unbind.
                exitConfirmed = true;
                stopAllDownloads();
                JioSwitchApplication.markAppIdle();
                unbindAppMonitorService();
                JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.exit_on_back");
                System.gc();
                break;

            default:
                super.onButtonPressed(button);
                break;
        }
    }

    /**
     * Finds the future by the position of the app id in downloadQueue. cancel(true) interrupts a
     * running task, which stops at its next read and reports through onPostDownload. Only when the
     * cancel takes effect is the size taken off the batch total and the list saved.
     */
    @Override
    public void onCancelDownload(AppObject selectedApp) {
        if (!downloadFutures.isEmpty()) {
            int futureno = downloadQueue.indexOf(selectedApp.getId());
            if (futureno != -1) {
                Future future = downloadFutures.get(futureno);
                if (future != null) {
                    future.cancel(true);

                    if (future.isCancelled()) {
                        totalFileSize -= selectedApp.getFileSize();
                        appMonitorService.updateApp(selectedApp);
                        appMonitorService.saveAppListToFile(appListType);
                    }
                }
            }
        }
    }

    // post a UI update message: what, obj, arg2, arg1
    private void sendUiMessage(Object... args) {
        if (args.length == 0) return;

        // Message.obtain reuses pooled messages; the messenger posts them to UiMessageHandler on
        // the activity's thread.
        Message msg = Message.obtain();

        // Int slots are cast from Object, so callers must pass Integer values; for example
        // sendUiMessage(4, app, 81920, 37) yields arg2 81920 and arg1 37.
        msg.what = (int) args[0];
        if (args.length > 1) msg.obj = args[1];
        if (args.length > 2) msg.arg2 = (int) args[2];
        if (args.length > 3) msg.arg1 = (int) args[3];

        try {
            localMessenger.send(msg);
        } catch (final RemoteException anEx) {
            LOG.error("JioAppsListActivity", "problem sending UI update message: " + anEx.toString());
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class UiMessageHandler extends Handler {
        private final WeakReference<JioAppsListActivity> activityRef;

        UiMessageHandler(final JioAppsListActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message m) {
            final JioAppsListActivity activity = activityRef.get();
            if (activity == null) return;
            // The fragment is looked up for each message, so a replaced fragment gets later
            // updates; most cases do nothing while it is null.
            AppsListFragment frag = (AppsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            AppObject selectedApp = m.obj == null ? null : (AppObject) m.obj;
            switch (m.what) {
                // Sent by downloadApp2 when the file is already on disk.
                case 1:
                    LOG.debug("JioAppsListActivity", "handleMessage: refresh the view for " + (selectedApp != null ? selectedApp.getPackageName() : "-") + "? fragment is not null?" + (frag == null ? false : true));
                    if (frag != null) {
                        frag.refreshView(selectedApp);
                    }
                    break;
                // Rebuilds the whole fragment through updateAppsListFragment, which is skipped
                // while the activity is hidden.
                case 2:
                    LOG.debug("JioAppsListActivity", "handleMessage: REFRESH_LIST fragment=" + frag);
                    activity.updateAppsListFragment();
                    break;
                // Sent by downloadApp2 before it checks for a local file.
                case 3:
                    LOG.debug("JioAppsListActivity", "handleMessage: show progress bar @" + (selectedApp != null ? selectedApp.getPackageName() : "-"));
                    if (frag != null) {
                        frag.markDownloadStarted(selectedApp);
                    }
                    break;
                // arg1 holds the percent and arg2 the bytes since the last message; the bytes are
                // added to overallBytes on this thread only.
                case 4:
                    int currProgress = m.arg1;
                    activity.overallBytes += m.arg2;
                    LOG.error("JioAppsListActivity", "currProgress " + currProgress + ", overallbytes " + activity.overallBytes);
                    // When frag.isResumed() is false, the system notification is updated instead of the
                    // list.
                    if (frag != null && frag.isResumed()) {
                        frag.updateDownloadProgress(selectedApp, currProgress);
                    } else {
                        activity.updateProgressNotification();
                    }
                    break;
                // arg2 picks the background notification label: 0 interrupted, 1 completed, 2
                // empty.
                case 5:
                    if (frag != null) {
                        frag.showInstallButton(selectedApp);
                        if (!frag.isResumed()) {
                            activity.updateDownloadNotification(m.arg2);
                        }
                    }
                    break;
                case 6:
                    LOG.debug("JioAppsListActivity", "handleMessage: GO_ONLINE_SHOW fragment=" + frag);
                    if (frag != null) {
                        boolean show = m.arg1 != 0;
                        LOG.error("JioAppsListActivity", "handleMessage: GO_ONLINE_SHOW show=" + show);
                        frag.showOnlineReminderMessage(show);
                    }
                    break;
                // Batch cancelled; in the background the notification gets the label for state 3.
                case 7:
                    if (frag != null) {
                        frag.onDownloadsCancelled();
                        if (!frag.isResumed()) {
                            activity.updateDownloadNotification(3);
                        }
                    }
                    break;
                // Sent by onInstallApp when the local file is invalid.
                case 8:
                    LOG.debug("JioAppsListActivity", "handleMessage: show retry message for @" + (selectedApp != null ? selectedApp.getPackageName() : "-"));
                    if (frag != null) {
                        frag.showRetryMessage(selectedApp);
                    }
                    break;
                // Sent for space or missing-file failures in downloadApp2, and handled like a
                // cancelled batch.
                case 9:
                    LOG.debug("JioAppsListActivity", "handleMessage: show error message");
                    if (frag != null) {
                        frag.onDownloadsCancelled();
                    }
                    break;
                // Only arg1 0 hides please-wait and re-enables View Offer taps; other values do
                // nothing.
                case 10:
                    long time = System.currentTimeMillis();
                    if (m.arg1 == 0) {
                        viewOfferClicked = false;
                        LOG.error("JioAppsListActivity", "PLEASE_WAIT_SHOW: turnOffPleaseWait [" + time + "]");
                        activity.turnOffPleaseWait(time);
                    }
                    break;
                // showServiceError avoids a second dialog when one is already shown.
                case 11:
                    LOG.debug("JioAppsListActivity", "handleMessage: show SERVICE ERROR message");
                    activity.showServiceError();
                    break;
                // Sent by the last task of a batch in onPostDownload.
                case 13:
                    if (frag != null) {
                        frag.updateUiForDownloadsFinished();
                    }
                    break;
                // Sent by onInstallApp just before the install request goes to the service.
                case 14:
                    if (frag != null) {
                        frag.refreshView(selectedApp);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // fetch the offer for the app, then show its details
    public void getOfferFromServer2(Bundle activateParams) {
        LOG.info("JioAppsListActivity", "getOfferFromServer(" + activateParams + ") OFFERS");
        // Empty params, or no OFFER_ID (read as -1), end with please-wait off, and the second case
        // also shows a toast. Otherwise AppManager fetches the offer, with the app id as the offer
        // code id.
        if (activateParams == null || activateParams.isEmpty()) {
            long time = System.currentTimeMillis();
            LOG.error("JioAppsListActivity", "getOfferFromServer: turnOffPleaseWait [" + time + "]");
            turnOffPleaseWait(time);
            return;
        }
        int offerId = activateParams.getInt("org.reliance.jio.OFFER_ID", -1);
        if (offerId != -1) {
            int offerCodeId = activateParams.getInt("org.reliance.jio.APP_ID", -1);
            AppManager am = new AppManager();
            am.fetchOfferCode(offerId, offerCodeId, new AppManager.Callback() {
                @Override
                public void onResult(Object... args) {

                    long time = System.currentTimeMillis();
                    LOG.debug("JioAppsListActivity", "getOfferFromServer.updateAvailable: OFFERS showPleaseWait(false) [" + time + "]");
                    turnOffPleaseWait(time);
                    OfferObject newOffer = null;
                    // The callback's first argument is either a NetworkException, shown as a
                    // service error, or the offer. Anything else passes null, and the details
                    // screen still opens.
                    NetworkException se = args.length > 0 && args[0] instanceof NetworkException ? (NetworkException)args[0] : null;
                    if (se != null) {
                        // update failed - show a network error alert
                        LOG.error("JioAppsListActivity", "getOfferFromServer: OFFERS got service error response: " + se);
                        showServiceError();
                    } else {
                        newOffer = args.length > 0 && args[0] instanceof OfferObject ? (OfferObject)args[0] : null;
                        showOfferDetails2(activateParams, newOffer);
                    }
                }
            });
        } else {
            long time = System.currentTimeMillis();
            LOG.error("JioAppsListActivity", "getOfferFromServer: turnOffPleaseWait [" + time + "]");
            turnOffPleaseWait(time);

            Toast.makeText(this, "THERE IS NO OFFER!", Toast.LENGTH_SHORT).show();
            LOG.error("JioAppsListActivity", "THERE IS NO OFFER!");
        }
    }

    /**
     * Reads the whole file through a DigestInputStream in 16 KiB chunks; the empty loop only feeds
     * the digest. Returns lowercase hex, or null when the file cannot be read.
     */
    public String computeSha256(File file) {
        MessageDigest sba = createSha256Digest();
        DigestInputStream dis = null;
        String hexDigest = null;
        try {
            byte[] buf = new byte[1024 * 16];
            dis = new DigestInputStream(new BufferedInputStream(new FileInputStream(file), buf.length), sba);
            while (dis.read(buf) != -1) {
            }
            // Create SHA 256 Hash
            byte[] sha256Hash = sba.digest();
            hexDigest = toHex(sha256Hash);
        } catch (FileNotFoundException anEx) {
            anEx.printStackTrace();
        } catch (IOException anEx) {
            anEx.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException anEx) {
                anEx.printStackTrace();
            }
        }
        return hexDigest;
    }


    // convert a byte array to a hex string, two chars per byte
    public String toHex(byte[] digest) {
        StringBuilder hexHash = new StringBuilder();
        for (byte b : digest) {
            // Masking gives 0 to 255, so byte -1 becomes 255 and is written ff. Values under 16
            // get a leading 0, so a 32-byte SHA-256 gives 64 characters.
            int val = b & 0xff;
            if (val < 0x10) hexHash.append("0");
            hexHash.append(Integer.toHexString(val));
        }
        return hexHash.toString();
    }

    /**
     * Null or empty params do nothing. Otherwise the offer is added when present, this intent's
     * action is copied, and the offer screen starts with NEW_TASK and CLEAR_TOP and a fade before
     * this activity finishes.
     */
    private void showOfferDetails2(Bundle p, OfferObject offer) {
        LOG.info("JioAppsListActivity", "showOfferDetails(" + p + "," + offer + ")");
        if (p == null || p.isEmpty()) {
            return;
        }
        Intent offerIntent = new Intent(this, ConsumerOfferActivity.class);
        if (offer != null) {
            p.putParcelable("org.reliance.jio.OFFER", offer);
        }
        offerIntent.putExtras(p);
        offerIntent.setAction(getIntent().getAction());
        offerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(offerIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
        LOG.info("JioAppsListActivity", "showOfferDetails: APP ACTIVATE launched consumer offer activity");
    }
}
