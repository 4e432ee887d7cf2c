/*
 * Keeps a queue of transfer log records, saves it to the private file transfer.json, and posts it
 * over HTTPS to a box endpoint or a server endpoint, chosen from the current connection. Clients
 * bind to the service, and every bind or rebind runs setUp, which creates the notification helper,
 * registers the connectivity receiver, loads the saved queue and installs the foreground callback.
 * A record is built by calling startLogging, then the add and update methods, then stopLogging,
 * which seals it, queues it and saves the queue. Connectivity broadcasts lead to sendLogs, which
 * starts a worker thread that makes up to three posting passes. The worker then notifies the
 * listener, saves or deletes the file, and asks the application to stop the service. The main
 * thread and worker threads share logQueue, the posting flag and the network flags.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.model.DeviceIdProvider;
import com.zenlerio.jio.jioswitch.model.NetworkStatus;
import com.zenlerio.jio.jioswitch.ui.ReportSendingActivity;
import com.zenlerio.jio.jioswitch.ui.StartActivity;
import com.zenlerio.jio.jiocore.TlsSocketFactory;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JioNotificationManager;
import com.zenlerio.jio.jiocore.support.ServiceBinder;
import com.zenlerio.jio.jiocore.support.network.BoxSslContextFactory;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferLogService extends Service {

    private static final String TAG = "TransferLogService";
    /**
     * Endpoint selectors passed to getTargetURL. Any other value is logged and gives a null URL.
     */
    private static final int TARGET_SERVER = 1;
    private static final int TARGET_BOX = 2;

    private static final FileLogger log = FileLogger.getInstance();
    /**
     * The record being filled. It is non-null only between startLogging and stopLogging, and while
     * it is set requiresForeground is true.
     */
    private DeviceIdProvider transferLog;
    /**
     * Last status seen by checkConnectionStatus. The two network flags are recomputed only when a
     * new status differs from this one.
     */
    private NetworkStatus networkStatus;
    /**
     * Pending records. It stays null until loadQueueFromFile runs, and from then on it is never
     * reassigned to null. It is saved as its toString text and read back through parseLogs.
     */
    private ArrayList<DeviceIdProvider> logQueue;
    private boolean onBoxNetwork;
    private boolean onOpenNetwork;
    /**
     * Set on the calling thread before a worker starts and cleared by the worker when it finishes.
     * While it is set, postLogsToBox and postLogsToServer return without posting.
     */
    private boolean posting;
    /**
     * Follows whether registerReceiver returned a sticky intent. unregisterConnectionListener acts
     * only when this is true.
     */
    private boolean receiverRegistered;
    /**
     * Single result listener. If it is a ReportSendingActivity, handleNetworkConnectionChange does
     * not allow server posting.
     */
    private ResultListener listener;
    private JioNotificationManager notificationHelper;
    /**
     * Created only by postLogsToServer. postLog uses it for HTTPS connections made while not on
     * the box network.
     */
    private TlsSocketFactory socketFactory = null;
    private final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Re-reads the connection on every CONNECTIVITY_ACTION broadcast. That can trigger a send even
     * when the status has not changed.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            log.debug(TAG, "mNetworkBroadcastReceiver.onReceive intent:" + intent + ", action:"
                          + (intent == null ? "-" : intent.getAction()));
            checkConnectionStatus(); // update the network information
        }
    };
    // the binder handed out to clients of this service
    private final TransferLogBinder binder = new TransferLogBinder();

    /**
     * setUp installs this callback on the binder and onUnbind removes it. Foreground state depends
     * on whether there is unfinished logging work.
     */
    private final ServiceBinder.ForegroundCallback foregroundCallback = new ServiceBinder.ForegroundCallback() {

        @Override
        public void onStartForeground() {
            // Example: with one queued record and no open record, this is true, so the service
            // goes foreground with the transfer notification, but only if setUp has already
            // created notificationHelper.
            boolean foreground = requiresForeground();
            log.debug(TAG, "startForeground: "
                           + TransferLogService.this
                           + " "
                           + (foreground ? "requires" : "does not require")
                           + " foreground status");
            if (notificationHelper != null && foreground) {
                startForeground(3, notificationHelper.getTransferNotification());
            }
        }

        @Override
        public void onStopForeground() {
            log.debug(TAG, "stopForeground");
            stopForeground(true /* remove notification */);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        log.error(TAG, "onBind: mVisibilityListener " + foregroundCallback);
        // All setup happens on bind and rebind, not in onCreate. The queue and receiver exist only
        // after a client has bound.
        setUp(intent);
        return binder;
    }

    @Override
    public void onCreate() {
        log.debug(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        // Removes the connectivity receiver, if one was registered, before the service goes away.
        unregisterConnectionListener(); // cleanup
        super.onDestroy();
        log.debug(TAG, "onDestroy");
    }

    @Override
    public void onRebind(final Intent intent) {
        log.error(TAG, "onRebind:");
        setUp(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        log.info(TAG, "onStartCommand(" + intent + "," + flags + "," + startId + ")");
        log.debug(TAG, "onStartCommand(" + intent + "," + flags + "," + startId + ") START_NOT_STICKY");
        // The system does not restart the service after it is killed. Pending records survive only
        // through transfer.json.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        log.error(TAG, "onUnbind:");
        // Once unbound, the binder no longer has a callback to change this service's foreground
        // state.
        binder.setForegroundCallback(null);
        return true; // we want onRebind to be called
    }

    // react to the action received by the receiver
    private void checkConnectionStatus() {
        final ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info can be null when there is no network. It is passed unchanged
        // into NetworkStatus.
        final NetworkInfo info = manager.getActiveNetworkInfo();
        final NetworkStatus newStatus = new NetworkStatus(info);
        log.debug(TAG, "checkConnectionStatus: network update: " + newStatus);

        if (newStatus.isWifi()) {
            final WifiManager wman = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            final WifiInfo winfo = wman.getConnectionInfo();
            log.debug(TAG, "checkConnectionStatus: wifiInfo: " + winfo);
            // The network name is set only for Wi-Fi connections, using the SSID reported by
            // WifiManager.
            newStatus.setNetworkName(winfo.getSSID());
        }

        log.debug(TAG, "checkConnectionStatus: network update: " + newStatus + ", mCurrentNetworkStatus: " + networkStatus);
        if (newStatus.isDifferentFrom(networkStatus)) {
            networkStatus = newStatus;
            onBoxNetwork = newStatus.isBoxConnected();
            onOpenNetwork = newStatus.isConnectedDirect();
        }
        // This check uses the flags as they now stand, so sending is tried on every broadcast
        // while either flag is set, not only when the status changes.
        if ((onBoxNetwork) || (onOpenNetwork)) {
            handleNetworkConnectionChange();
        }
    }

    private synchronized void deleteQueueFile() {
        // Uses the same file name as loadQueueFromFile and saveQueueToFile. Deleting a missing
        // file just logs false.
        final boolean deleted = JioSwitchApplication.getAppContext().deleteFile("transfer.json");
        log.error(TAG, "deleteQueueFile: deleted queue file transfer.json? " + deleted);
    }

    /**
     * A null box base is formatted as the text "null", giving "null/snw/users/1/transferlogs". new
     * URL rejects that because it has no protocol, so getTargetURL returns null and postLogsToBox
     * stops.
     */
    private String getBoxLogURL() {
        final String url = JioSwitchApplication.getBox();
        log.debug(TAG, "getBoxLogURL boxPath=" + url);
        return String.format("%s/snw/users/1/transferlogs", url);
    }

    private String getServerLogURL() {
        final String url = JioSwitchApplication.getServerUrl();
        log.debug(TAG, "getServerLogURL serverPath="  + url);
        return String.format("%s/snw/mob/reports/transfer", url);
    }

    private void handleNetworkConnectionChange() {
        log.debug(TAG, "handleNetworkConnectionChange: listener=" + listener);
        log.debug(TAG, "handleNetworkConnectionChange: mLogQueue=" + logQueue);
        // The instanceof test also rejects a null listener, so with no listener server posting is
        // allowed.
        if (listener != null && listener instanceof ReportSendingActivity) {
            sendLogs(false); // do NOT allow server posting
        } else {
            sendLogs(true); // allows server posting
        }
    }

    private void initNotificationManager() {
        log.info(TAG, "initNotificationManager:");
        notificationHelper = new JioNotificationManager(this);
        notificationHelper.showTransferNotification(StartActivity.class, null, 4);
    }

    private boolean requiresForeground() {
        return transferLog != null || (logQueue != null && logQueue.size() > 0);
    }

    /**
     * An in-memory queue that already holds records is kept as is, so a rebind does not overwrite
     * records that may not have been written out yet. When this method returns, logQueue is never
     * null.
     */
    private void loadQueueFromFile() {

        if (logQueue != null && logQueue.size() > 0) {
            log.info(TAG, "loadQueueFromFile: mLogQueue=" + logQueue);
        } else {
            FileInputStream fis = null;
            try {
                fis = JioSwitchApplication.getAppContext().openFileInput("transfer.json");

                final byte[] data = readBytes(fis);
                final String dataString = new String(data, "UTF-8");
                // parseLogs drops entries it cannot read, so a damaged file gives fewer records
                // instead of an exception.
                logQueue = parseLogs(dataString);
                log.debug(TAG, "loadQueueFromFile: " + logQueue);

            } catch (final FileNotFoundException e) {
                log.error(TAG, "loadQueueFromFile: file not found, there are no logs queued");
            } catch (final RuntimeException e) {
                log.error(TAG, "loadQueueFromFile: need permission? " + e.toString());
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (final IOException e) {
                    }
                }
            }
            // Covers a missing file, a read failure and a parse failure: each leaves an empty,
            // usable queue.
            if (logQueue == null) {
                logQueue = new ArrayList<DeviceIdProvider>();
            }
        }
    }

    private void postLogsToBox() {

        log.info(TAG, "postLogsToBox: there are " + (logQueue == null ? "-" : logQueue.size()) + " logs in queue");
        // Only one post runs at a time. A call made while another is running does nothing; it does
        // not wait and retry.
        if (posting) {
            log.info(TAG, "postLogsToBox: already posting");
            return;
        }

        // get the end point
        final URL postUrl = getTargetURL(TARGET_BOX);
        if (postUrl == null) {
            log.error(TAG, "YOU NEED TO PROVIDE A BOX URL FOR THE LOG");
            return;
        }

        // get SSL context to create an SSL socket
        SSLContext ctx = null;
        try {
            // If this throws, ctx stays null. postLogs still runs, and in postLog the failure
            // becomes a 500 response inside its try block.
            ctx = BoxSslContextFactory.createSslContext();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Box posts send the records with their app data kept.
        postLogs(postUrl, ctx, false/*stripPrivateData */);
    }

    private void postLogsToServer() {

        log.info(TAG, "postLogsToServer: there are " + (logQueue == null ? "-" : logQueue.size()) + " logs in queue");
        if (posting) {
            log.info(TAG, "postLogsToServer: already posting");
            return;
        }

        // get the end point
        final URL postUrl = getTargetURL(TARGET_SERVER);
        if (postUrl == null) {
            log.error(TAG, "YOU NEED TO PROVIDE A SERVER URL FOR THE LOG");
            return;
        }

        // get SSL context to create an SSL socket
        SSLContext ctx = null;
        try {
            // The new factory goes into the field that postLog reads. ctx comes from a static
            // call, and postLog does not use it when not on the box network.
            socketFactory = new TlsSocketFactory();
            ctx = TlsSocketFactory.getTlsSocketFactory();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        postLogs(postUrl, ctx, true/*stripPrivateData */);
    }

    private boolean registerConnectionListener() {
        // register for connectivity changes
        final Intent result = registerReceiver(getNetworkReceiver(), connectivityFilter);
        log.info(TAG, "registerConnectionListener: intent=" + result);
        // Registration is judged by the returned sticky intent, so a null return leaves the flag
        // false.
        receiverRegistered = result != null;
        return result != null;
    }

    /**
     * The file is written on a new thread, and the queue text is taken only when that thread runs.
     * An empty or null queue writes nothing and leaves any older file in place.
     */
    private synchronized void saveQueueToFile() {
        if (logQueue != null && logQueue.size() > 0) {
            final Runnable saveTask = new Runnable() {
                public void run() {
                    FileOutputStream fos = null;
                    try {
                        // ArrayList.toString wraps the elements' toString output in "[...]" with
                        // ", " between them. The file parses as a JSON array only if each record's
                        // toString is a JSON object, which parseLogs relies on.
                        final String data = logQueue.toString();
                        log.debug(TAG, "saveQueueToFile: " + data);
                        // MODE_PRIVATE replaces the earlier file contents, so the file always
                        // holds the latest snapshot.
                        fos = JioSwitchApplication.getAppContext().openFileOutput("transfer.json", Context.MODE_PRIVATE);
                        fos.write(data.getBytes("UTF-8"));
                        fos.flush();
                        log.debug(TAG, "saveQueueToFile: done");
                    } catch (final RuntimeException e) {
                        log.error(TAG, "saveQueueToFile: need permission? " + e.toString());
                    } catch (final Exception e) {
                        log.error(TAG, "saveQueueToFile: problem " + e.toString());
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (final IOException e) {
                            }
                        }
                    }
                }
            };
            final Thread t = new Thread(saveTask);
            t.start();
        } else {
            log.error(TAG, "saveQueueToFile: THERE ARE NO LOGS");
        }
    }

    /**
     * Exceptions from unregisterReceiver are ignored, and the flag is cleared either way, so a
     * second call does nothing.
     */
    private void unregisterConnectionListener() {
        log.info(TAG, "unregisterConnectionListener: mNetworkBroadcastReceiverRegistered? " + receiverRegistered);
        if (receiverRegistered) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (final Exception e) {
            }
            receiverRegistered = false;
        }
    }

    public synchronized void startLogging() {
        log.debug(TAG, "startLogging: existing mTransferLog=" + transferLog);
        // A second call while a record is open keeps the existing record and does not start a new
        // one.
        if (transferLog == null) {
            transferLog = new DeviceIdProvider();
            transferLog.open();
        }
    }

    /**
     * Works only on the box network, and returns false otherwise without changing anything. Unlike
     * addListener, it sets the listener even when it is null. A true result means a box post was
     * requested, not that it succeeded.
     */
    public boolean sendTransferInitiatedLog(final PeerDevice pd, ResultListener listener) {
        log.debug(TAG, "sendTransferInitiatedLog");
        if (onBoxNetwork) {
            this.listener = listener;
            // If a record was already open, the device and comment go into that running record,
            // and this call queues it.
            startLogging(); // start tracking the current transfer
            addDevice(pd, "dest", "destinationDevice");
            addComment("Transfer initiated");
            stopLogging(false); // stop tracking and queue the log
            log.error(TAG, "sendTransferInitiatedLog: postLogsToBox");
            postLogsToBox(); // send the log(s) to the box
            return true;
        }
        return false;
    }

    /**
     * Needs logQueue to have been loaded by setUp first, since the record is added with no null
     * check. When stripping, app data is removed after close and before seal.
     */
    public synchronized void stopLogging(final boolean stripPrivateData) {
        log.debug(TAG, "stopLogging: was already stopped? " + (transferLog == null ? "YES" : "NO"));
        if (transferLog != null) {
            if (stripPrivateData) {
                transferLog.close();
                transferLog.stripAppData();
            } else {
                transferLog.close();
            }
            transferLog.seal();
            logQueue.add(transferLog);
            log.debug(TAG, "stopLogging: there are now "
                           + logQueue.size()
                           + " logs in the queue");

            saveQueueToFile(); // save the queue to file
            // stop tracking
            transferLog = null;
        }
    }

    public void addListener(ResultListener l) {
        log.debug(TAG, "addListener: listener=" + l);
        // A null argument is ignored, so removeListener is the only way to clear the listener.
        if (l != null) {
            listener = l;
        }
    }

    /**
     * Example: on both networks with two queued records, the box post sets posting at once, so the
     * server post that follows in the same call logs "already posting" and returns. If the box URL
     * is null, posting stays false and the server post goes ahead.
     */
    public void sendLogs(final boolean allowServerPosting) {

        log.debug(TAG, "sendLogs: there are " + (logQueue == null ? "-" : logQueue.size())
                       + " logs in the queue, mIsOnBoxNetwork? " + onBoxNetwork
                       + ", mIsOnOpenNetwork? " + onOpenNetwork
                       + ", mListener=" + listener);
        if (logQueue != null && logQueue.size() > 0) {

            if (onBoxNetwork) {
                // The preferred SSID is only logged and does not affect where records are sent.
                final String ssid = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid", null);
                log.info(TAG, "preferredSSID=" + ssid);
                log.error(TAG, "sendLogs: postLogsToBox");
                postLogsToBox();
            }

            if (onOpenNetwork && allowServerPosting) { // callers can decide if they want to
                                                       // send logs via a server post
                log.error(TAG, "sendLogs: postLogsToServer");
                postLogsToServer();
            }

        } else {
            // Also reached while logQueue is still null. The service is asked to stop only when
            // the finished preference is true.
            final boolean isFinished = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.finished");
            log.info(TAG, "sendLogs: THERE ARE NO LOGS TO SEND, is snw finished? " + isFinished);
            if (isFinished) {
                log.error(TAG, "sendLogs: REQUEST SERVICE TO STOP");
                JioSwitchApplication.stopTransferLogService(); // request service be stopped if necessary
            }
        }
    }

    public void removeListener(final ResultListener l) {
        log.debug(TAG, "removeListener: remove listener=" + l);
        // Compared by identity, so only the exact listener instance that was registered is
        // cleared.
        if (listener == l) {
            listener = null;
            log.debug(TAG, "removeListener: removed");
        }
    }

    /**
     * Counts go to the open record as source counts. They are ignored when no record is open.
     */
    public synchronized void updateItemCounts(final int itemCount, final int fileCount) {
        if (transferLog != null) {
            transferLog.addSrcCount(itemCount, fileCount);
        }

    }

    /**
     * Null or empty text, or text that is not a JSON array, gives an empty list. Example: "[{...},
     * 5]" gives one record, because getJSONObject fails on the 5 and that entry is skipped.
     */
    private ArrayList<DeviceIdProvider> parseLogs(final String data) {
        final ArrayList<DeviceIdProvider> result = new ArrayList<DeviceIdProvider>();
        if (data != null && data.length() != 0) {
            try {
                final JSONArray logs = new JSONArray(data);
                for (int i = 0, count = logs.length(); i < count; i++) {
                    try {
                        final JSONObject logJson = logs.getJSONObject(i);
                        // This local name hides the static logger inside the try block, so the
                        // logger is reached as TransferLogService.log there. In the catch block,
                        // log again means the logger.
                        final DeviceIdProvider log = new DeviceIdProvider(logJson);
                        TransferLogService.log.info(TAG, "jioLogObj: " + log.toString());
                        result.add(log);
                    } catch (final JSONException e) {
                        log.debug(TAG, "problem reading log from JSON: " + e.toString());
                    }
                }
            } catch (final JSONException e) {
                log.error(TAG, "cannot parse logs: " + e.toString());
            }
        }
        return result;
    }

    public synchronized void addDevice(final PeerDevice pd,
                                       final String keyName,
                                       final String keyValue) {
        log.debug(TAG, "addDevice("
                       + pd + ","
                       + keyName + ","
                       + keyValue
                       + ") mTransferLog is "
                       + (transferLog != null ? "open" : " NOT OPEN!!!!"));
        // Without an open record the device is dropped, and only the debug line records that.
        if (transferLog != null) {
            transferLog.addDevice(pd, keyName, keyValue);
        }
    }

    /**
     * Counts go to the open record as destination counts.
     */
    public synchronized void updateTotalCounts(final int itemCount, final int fileCount) {
        if (transferLog != null) {
            transferLog.addDestCount(itemCount, fileCount);
        }
    }

    public synchronized void addInstalledApp(final int userId, final String packageName, final int lastUpdateTime) {
        log.debug(TAG, "addInstalledApp(" + userId + "," + packageName + "," + lastUpdateTime
                       + ") mTransferLog is "
                       + (transferLog != null ? "open" : " NOT OPEN!!!!"));
        if (transferLog != null) {
            transferLog.addInstalledApp(userId, packageName, lastUpdateTime);
        }
    }

    public synchronized void addPreInstalledApp(final int versionCode, final String timestamp, final String apps) {
        log.debug(TAG, "addPreInstalledApp("
                       + versionCode + ","
                       + timestamp + ","
                       + apps
                       + ") mTransferLog is "
                       + (transferLog != null ? "open" : " NOT OPEN!!!!"));
        if (transferLog != null) {
            transferLog.addPreInstalledApp(versionCode, timestamp, apps);
        }
    }

    public synchronized void addComment(final String comment) {
        log.debug(TAG, "addComment("
                       + comment
                       + ") mTransferLog is "
                       + (transferLog != null ? "open" : " NOT OPEN!!!!"));
        if (transferLog != null) {
            transferLog.addComment(comment);
        }
    }

    /**
     * The foreground callback is installed last, after notificationHelper and logQueue, both of
     * which it reads, have been set.
     */
    private void setUp(final Intent intent) {
        initNotificationManager();
        registerConnectionListener();
        loadQueueFromFile();
        log.debug(TAG, "onCreate: mLogQueue=" + logQueue);
        binder.setForegroundCallback(foregroundCallback);
    }

    /**
     * With an empty queue, no thread is started: the listener gets a made-up 204 response at once
     * on the caller's thread, and posting is left unchanged.
     */
    private void postLogs(final URL u, final SSLContext ctx, final boolean stripAppData) {

        log.info(TAG, "postLogs: " + u.getHost());
        if (logQueue == null || logQueue.size() <= 0) {
            log.error(TAG, "postLogs: THERE ARE NO LOGS");
            log.debug(TAG, "postLogs: registered listener: " + listener);
            if (listener != null) {
                final NetworkResponse fakeResponse = new NetworkResponse();
                fakeResponse.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT);
                fakeResponse.setMessage("there are no logs to send");
                listener.onResult(fakeResponse);
            } else {
                log.error(TAG, "postLogs: no one is listening - save the response?");
            }
            return;
        }

        final Runnable postTask = new Runnable() {
            public void run() {
                NetworkResponse lastResponse = null;
                // Already set by the caller before start. Setting it again keeps it set for the
                // whole time the worker runs.
                posting = true;
                // post from a copy of the queue so that removing logs from mLogQueue
                // does not disturb the entries still to be posted
                ArrayList<DeviceIdProvider> postingQueue = (ArrayList<DeviceIdProvider>) logQueue.clone();
                // Pass counter. Passes stop after three, or earlier once logQueue is empty.
                // Example: a record that fails every time is still queued after pass two and then
                // saved to file, unless it is discardable.
                int j = 0;

                // we will try to send the log entries 3 times
                while (j < 3 && !logQueue.isEmpty()) {
                    j++; // keep track of our iterations
                    log.debug(TAG, "postLogs: #" + j);
                    // The copy is shallow, so each entry here is the same object held in logQueue.
                    // That is why logQueue.remove(log) finds it.
                    for (int i = 0; i < postingQueue.size(); i++) {
                        // Each pass walks postingQueue while logQueue keeps the entries still
                        // owed; a log leaves logQueue only after a success, a last try, or an
                        // invalid log that was stripped.
                        final DeviceIdProvider log = postingQueue.get(i);
                        TransferLogService.log.debug(TAG, "postLogs: processing " + log);

                        TransferLogService.log.debug(TAG,
                                                     "postLogs: processing log ["
                                                     + i
                                                     + "], mLogQueue now has "
                                                     + (logQueue == null ? "no" : logQueue.size())
                                                     + " entries");
                        TransferLogService.log.debug(TAG,
                                                     "postLogs: processing log ["
                                                     + i
                                                     + "], mPostingQueue has "
                                                     + (postingQueue == null ? "no" : postingQueue.size())
                                                     + " entries");

                        if (log != null) {
                            boolean strippedPrivateData = false;

                            if (stripAppData) {
                                // Stripping changes the shared record itself, so what gets saved
                                // later is also stripped.
                                strippedPrivateData = log.stripAppData();
                                TransferLogService.log.error(TAG,
                                                             "postLogs: we "
                                                             + (strippedPrivateData ? "STRIPPED" : "DID NOT STRIP ANY")
                                                             + " app data from log");
                            }

                            // try to send the log if we are on the right kind of network
                            if (log.isValid(onBoxNetwork)) {
                                // postLog returns a response on every path, so lastResponse is
                                // non-null after this line.
                                lastResponse = postLog(log, u, ctx);
                                // Giving up happens only on the third pass, and only for records
                                // that report themselves discardable.
                                final boolean lastTry = j == 3 && log.isDiscardable();
                                TransferLogService.log.debug(TAG,
                                                             "postLogs: we will "
                                                             + (lastTry ? "not " : "")
                                                             + "retry this log if bad response");
                                if (!isSuccessCode(lastResponse.getStatusCode()) && !lastTry) {
                                    // don't remove it from the queue - we'll try to send again
                                    TransferLogService.log.error(TAG, "postLogs: will need to retry");
                                } else {
                                    // either the post succeeded or this log will not be retried
                                    logQueue.remove(log);
                                }
                            } else {
                                // An invalid record is removed only if stripping changed it.
                                // Otherwise it stays in logQueue, is checked again on each pass,
                                // and is saved to file afterwards.
                                TransferLogService.log.error(TAG,
                                                             "postLogs: log data is NOT valid " + log.toString());
                                // remove it from our queue since continued attempts are useless
                                if (strippedPrivateData) {
                                    if (logQueue.contains(log)) {
                                        logQueue.remove(log);
                                    }
                                }
                            }
                        }
                    }
                    TransferLogService.log.debug(TAG,
                                                 "postLogs: #"
                                                 + j
                                                 + ", mLogQueue has "
                                                 + (logQueue == null ? "no" : logQueue.size())
                                                 + " entries");
                    TransferLogService.log.debug(TAG,
                                                 "postLogs: #"
                                                 + j
                                                 + ", mPostingQueue has "
                                                 + (postingQueue == null ? "no" : postingQueue.size())
                                                 + " entries");

                    // retry the logs still in the queue on the next pass
                    if (!logQueue.isEmpty()) {
                        // The next pass walks only the records that remain.
                        postingQueue = (ArrayList<DeviceIdProvider>) logQueue.clone();
                    }
                }
                log.debug(TAG,
                          "postLogs: after #" + j + " tries, there are now " + logQueue.size() + " logs left to post");
                // Cleared before the listener is called, so the listener can start a new post
                // right away.
                posting = false;

                // callback the listener if we have one
                if (listener != null) {
                    log.debug(TAG,
                              "postLogs: registered listener: " + listener);
                    // This is the response of the last record posted. It is null if no record was
                    // valid in any pass, and the listener gets null in that case.
                    listener.onResult(lastResponse);
                }

                // after sending, is there anything left in our queue?
                if (!logQueue.isEmpty()) {
                    // logs remain - save them to disk
                    saveQueueToFile();
                } else {
                    // nothing left - just delete the file
                    deleteQueueFile();
                }

                // ask the application to stop the service if it can
                JioSwitchApplication.stopTransferLogService();
            }
        };

        // Set on the calling thread before the worker starts, so a following postLogsToBox or
        // postLogsToServer call sees it at once.
        posting = true;
        final Thread t = new Thread(postTask);
        t.start();
    }

    /**
     * Every path returns a response. Missing bytes and any exception while posting each give a 500
     * status with a message.
     */
    private NetworkResponse postLog(final DeviceIdProvider l, final URL u, final SSLContext ctx) {
        final NetworkResponse response = new NetworkResponse();
        log.info(TAG, "postLog to " + u.getHost() + ": transferLog " + l);

        final byte[] data = l.toBytes();
        if (data == null) {
            log.error(TAG, "postLog: cannot get bytes from log data: " + l);
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            response.setMessage("cannot get bytes from log data");
            return response;
        }

        HttpURLConnection urlConnection = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            urlConnection = (HttpURLConnection) u.openConnection();
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);

            // the regular response body is used unless an error body was read
            boolean determineSuccess = true;

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(30 * 1000); // timeout to 30s
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            // The length is the exact size of the serialized record, which the copy loop below
            // sends in full.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));

            // On the box network, ctx's socket factory is used; otherwise the TlsSocketFactory
            // field is used. Plain HTTP URLs skip this step.
            if (urlConnection instanceof HttpsURLConnection) {
                if (onBoxNetwork) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(ctx.getSocketFactory());
                } else {
                    socketFactory.getSupportedCipherSuites();
                    socketFactory.createSocket();
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(socketFactory);
                }
            }

            bos = new BufferedOutputStream(urlConnection.getOutputStream());
            final byte[] dataBuf = new byte[8192];
            int count = 0;
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the array.
            while ((count = bais.read(dataBuf)) > -1) {
                bos.write(dataBuf, 0, count);
            }

            bos.flush();
            bais.close();

            // Sends the request and reads the status. An exception from here on becomes a 500
            // response in the catch block.
            final int code = urlConnection.getResponseCode();
            log.debug(TAG, "postLog: HTTP response code: " + code);
            response.setStatusCode(code);
            response.setHeaders(urlConnection.getHeaderFields());
            // read the error body if the server sent one
            try {
                // A non-null error stream means the server sent an error body. That body becomes
                // the response body, and the normal body is then read but not stored.
                final InputStream err = urlConnection.getErrorStream();
                if (err != null) {
                    try {
                        bis = new BufferedInputStream(err);
                        final byte[] errBuf = readBytes(bis);
                        final String responseString = new String(errBuf);
                        log.debug(TAG, "postLog: error responseString=" + responseString);
                        response.setBody(responseString);
                        err.close();
                    } catch (final Exception e) {
                    }
                    determineSuccess = false;
                }
            } catch (final Exception e) {
            }

            try {
                final InputStream inStream = urlConnection.getInputStream();
                if (inStream != null) {
                    bis = new BufferedInputStream(inStream);
                    final byte[] buf = readBytes(bis);
                    final String responseString = new String(buf);
                    log.debug(TAG, "postLog: responseString=" + responseString);
                    // Stores the normal body only when no error body was found. For error statuses
                    // getInputStream throws, and the empty catch ignores it.
                    if (determineSuccess) {
                        response.setBody(responseString);
                    }
                    inStream.close();
                }
            } catch (final Exception e) {
            }

            // only 200, 201, 202 and 204 are considered good
            if (!isSuccessCode(code)) {
                // The message is set only for non-success codes. The code and headers are already
                // stored, whatever the outcome.
                final String message = urlConnection.getResponseMessage();
                response.setMessage(message);
                log.error(TAG, "postLog: bad response code from server " + code + ", " + message);
            }

        } catch (final Exception e) {
            // A connection, write or timeout failure replaces any earlier status with 500.
            // postLogs then treats it as a failure to retry.
            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            response.setMessage(e.getMessage());
            log.error(TAG, "postLog: error in posting " + e.toString());
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (final IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (final IOException e) {
                }
            }
            if (urlConnection != null) {
                // Closes the connection on every exit path, since the Connection: close header
                // asks for no reuse.
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Returns null for an unknown endpoint or for text that new URL rejects. Both callers stop
     * posting when they get null.
     */
    private URL getTargetURL(final int endpoint) {
        String urlText = null;
        switch (endpoint) {
            case TARGET_BOX:
                urlText = getBoxLogURL();
                break;
            case TARGET_SERVER:
                urlText = getServerLogURL();
                break;
            default:
                log.error(TAG, "getTargetURL(" + endpoint + ") UNKNOWN END POINT");
                break;
        }

        URL posturl = null;
        if (urlText != null) {
            try {
                posturl = new URL(urlText);
            } catch (final MalformedURLException e) {
                log.error(TAG, "getTargetURL("
                               + endpoint
                               + ") problem with url ["
                               + urlText
                               + "] : " + e.toString());
            }
        }
        return posturl;
    }

    /**
     * Reads in blocks of 2048 bytes until the end of the stream. It closes only its own buffer;
     * the caller closes the input stream.
     */
    private byte[] readBytes(final InputStream is) throws IOException {
        final byte[] buf = new byte[2048];
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            int count = 0;
            // The loop ends when read returns -1, which is the end of the stream. With a non-empty
            // buffer, read does not return 0.
            while ((count = is.read(buf)) > 0) {
                bos.write(buf, 0, count);
            }
            final byte[] allBytes = bos.toByteArray();
            return allBytes;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * Package-private accessor used when registering the connectivity receiver.
     */
    BroadcastReceiver getNetworkReceiver() {
        return networkReceiver;
    }

    /**
     * Example: 200, 201, 202 and 204 return true; 203, 206 and any redirect or error code return
     * false.
     */
    private boolean isSuccessCode(final int httpResponseCode) {
        switch (httpResponseCode) {
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_OK:
                return true;
        }
        return false;
    }

    public class TransferLogBinder extends ServiceBinder {

        /**
         * Gives bound clients the service object itself, so they call its public methods directly.
         */
        public TransferLogService getService() {
            return TransferLogService.this;
        }
    }

    public interface ResultListener {
        /**
         * Called on the worker thread after posting, or on the caller's thread with a made-up 204
         * when the queue is empty. The response can be null.
         */
        public void onResult(NetworkResponse response);
    }

}
