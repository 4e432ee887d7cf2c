/*
 * Base activity for the app's screens. It builds a shared navigation drawer with a profile header
 * and a footer, hosts one content fragment supplied by the subclass through createContentFragment,
 * and routes navigation through a main-thread Handler so that background code can show dialogs and
 * start screens. It watches connectivity through a broadcast receiver whose callback refreshes the
 * network flags and, when a transfer loses Wi-Fi, stops replication and raises a transfer-break
 * dialog. It also stores serialized objects in app-private files. The static drawer item list, the
 * live-activity counter and the please-wait flag are shared by every instance. onCreate must set
 * typefaceManager before setupDrawer runs, and subclasses must implement clearListeners, which
 * runs before every navigation.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.Marker;
import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JioNotificationManager;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.config.RemoteConfigManager;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.model.MediaItem;
import com.zenlerio.jio.jioswitch.model.NetworkStatus;
import com.zenlerio.jio.jioswitch.ui.controllers.DrawerAdapter;
import com.zenlerio.jio.jioswitch.ui.controllers.DrawerItem;
import com.zenlerio.jio.jioswitch.ui.fragments.AlertDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.AppRecommendDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelDownloadDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog2;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.HotspotEnableDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.PleaseWaitDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferBreakDialogFragment;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.AppMonitorService;
import com.zenlerio.jio.jioswitch.utils.BoxNetworkController;
import com.zenlerio.jio.jioswitch.utils.HotspotNetworkController;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jioswitch.utils.TrackerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Subclasses supply the content fragment and their own listener teardown; the dialog callback
 * interfaces listed here are answered mainly through onButtonPressed, which dispatches on the
 * button's resource-id tag.
 */
public abstract class JioBaseActivity extends androidx.appcompat.app.AppCompatActivity implements Marker, com.zenlerio.jio.jioswitch.ui.fragments.Marker,
        TransferBreakDialogFragment.TransferBreakListener, ExitConfirmDialog.OnButtonPressedListener,
        ExitConfirmDialogFragment.OnExitConfirmListener, AlertDialogFragment.OnAlertButtonListener {
    /**
     * Name of the app-private file holding a serialized ArrayList of MediaItem entries;
     * getUnsupportedContentItems reads it and updateUnsupportedContentButton writes the filtered
     * list back under the same name.
     */
    private static final String FILENAME_UNSUPPORTED_CONTENT_LIST = "unsupported_videos";
    /**
     * Request code shared by openUsageAccessSettings, which passes the same value 102 as a
     * literal, and onActivityResult, which resumes the recommended-apps flow when it sees it.
     */
    private static final int REQUEST_CODE_ACTION_ENABLE_USAGE_STATS_SETTINGS = 102;
    /**
     * Static, so every activity shares one list, built once by initDrawerItems. Indexes are fixed
     * by insertion order: 4 is recommended apps, 5 old apps, 6 unsupported content, 7 store code.
     * Because the profile header sits at list position 0, a tapped list position p maps to
     * drawerItems.get(p - 1).
     */
    protected static ArrayList<DrawerItem> drawerItems;
    private static final FileLogger logger = FileLogger.getInstance();
    private static final AnalyticsEventSender buttonTracker = AnalyticsEventSender.getInstance();
    /**
     * Incremented in onCreate and decremented in onDestroy across all subclasses; when it drops
     * back to 0 the application is marked idle.
     */
    private static int activeActivityCount = 0;
    /**
     * Static while pleaseWaitDialog is per instance, so once any activity has shown its
     * please-wait dialog, another activity asking to show one skips it until some activity clears
     * the flag.
     */
    private static boolean pleaseWaitShown;
    static boolean unusedFlag = false;
    androidx.appcompat.app.ActionBar actionBar;
    /**
     * True between onResume and onPause; updateUIForConnectionFailure and updateUIForTransferBreak
     * use it to choose between showing a dialog now and recording a preference flag for later.
     */
    protected boolean isVisible;
    /**
     * Read by handleNetworkConnectionChange together with isOnWifi and isHotspotEnabled; this
     * class never writes it.
     */
    protected boolean isTransferring;
    protected NetworkStatus currentNetworkStatus;
    /**
     * Written by refreshConnectionStatus from status.isConnected(), so it is true for any
     * connected network, not just a mobile one.
     */
    protected boolean isOnMobileData;
    protected boolean isOnWifi;
    protected boolean isOnBox;
    protected boolean isOnHotspot;
    protected boolean isHotspotEnabled;
    /**
     * Guards unregisterConnectionListener so unregisterReceiver is only attempted after
     * registerConnectionListener has run.
     */
    private boolean isReceiverRegistered;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    public ViewGroup headerView;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private Tracker tracker;
    private MenuItem progressMenuItem;
    protected FrameLayout fragmentContainer;
    private ImageView avatarView;
    public HotspotEnableDialog hotspotDialog;
    /**
     * Created lazily by addCriticalPermission; holds human-readable permission labels from string
     * resources, each at most once, in insertion order.
     */
    protected ArrayList<String> criticalPermissions;
    EditText userNameEdit;
    private ImageView editIcon;
    protected boolean hotspotDialogShown;
    DrawerAdapter drawerAdapter;
    protected JioNotificationManager notificationManager;
    /**
     * Set under the handler lock when updateFragment queues work and cleared once the posted
     * transaction finishes; it is only read for logging.
     */
    private boolean isUpdatingFragment;
    public TextFormatter typefaceManager;
    private boolean isEditingProfile;
    /**
     * 0 for sender list merge, 1 for Wi-Fi direct, 2 for web share, as set by the goto methods;
     * onCreate sets -1 when extras exist but lack the key, and it stays 0 when there are no
     * extras.
     */
    protected int transferType;
    /**
     * 1 is labelled "Android " and 2 "iPhone " by getPeerTypeLabel; only an Android peer (1) makes
     * the send and web-share paths stop the monitor and logging services.
     */
    protected int peerType;
    protected PeerDevice peerDevice;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity; dialogs, the please-wait screen and activity starts are posted
     * through it, which lets worker threads call those methods.
     */
    protected final Handler handler;
    protected String connectionStatus;
    /**
     * Matches the platform connectivity-change broadcast; registerConnectionListener registers
     * each new receiver with this filter.
     */
    private final IntentFilter connectivityFilter;
    private BroadcastReceiver networkReceiver;
    protected String logTag;
    /**
     * One dialog per activity instance; showPleaseWaitScreen also uses it as its lock object.
     */
    public final PleaseWaitDialogFragment pleaseWaitDialog;
    protected boolean isAppLaunchPending;

    public JioBaseActivity() {
        this.handler = new Handler();
        this.connectionStatus = "not connected";
        this.connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.networkReceiver = null;
        this.logTag = "JioBaseActivity";
        this.pleaseWaitDialog = new PleaseWaitDialogFragment();
        this.isAppLaunchPending = false;
    }

    /**
     * Runs the same defaults as the no-argument constructor, then replaces the default log tag
     * with the subclass's own so that log lines show which screen wrote them.
     */
    public JioBaseActivity(String logTag) {
        this.handler = new Handler();
        this.connectionStatus = "not connected";
        this.connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.networkReceiver = null;
        this.logTag = "JioBaseActivity";
        this.pleaseWaitDialog = new PleaseWaitDialogFragment();
        this.isAppLaunchPending = false;
        this.logTag = logTag;
    }

    /**
     * Inflates the footer with drawerList as parent but unattached so its layout params resolve,
     * styles the terms link and app-info text, and adds it as a non-selectable footer. It needs
     * drawerList and typefaceManager set, which setupDrawer and onCreate ensure.
     */
    public void addFooterView() {
        View footer = getLayoutInflater().inflate(R.layout.footer, this.drawerList, false);
        setupTandCLink(this.typefaceManager.toTextView(footer.findViewById(R.id.tandcLink), TextFormatter.regularTypeface));
        setAppInfoText(this.typefaceManager.toTextView(footer.findViewById(R.id.appInfo), TextFormatter.regularTypeface));
        this.drawerList.addFooterView(footer, null, false);
    }

    /**
     * Toggles drawer item 4 (recommended apps) from the application's install setting; like the
     * other add* methods it does nothing when drawerItems has not been built yet.
     */
    void addInstallRecommendedAppsButton() {
        boolean isInstallRequired = JioSwitchApplication.isAppInstallsEnabled();
        logger.error(this.logTag, "addInstallRecommendedAppsButton: is app install required? " + isInstallRequired);
        if (isInstallRequired) {
            setDrawerItemEnabled(4, true);
        } else {
            setDrawerItemEnabled(4, false);
        }
    }

    /**
     * Item 5 is enabled when the preference key exists at all, whatever value it holds.
     */
    void addInstallTransferredAppsButton() {
        boolean oldAppsAvailable = JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.local_apps_available");
        logger.debug(this.logTag, "addInstallTransferredAppsButton: oldAppsAvailable? " + oldAppsAvailable);
        if (oldAppsAvailable) {
            setDrawerItemEnabled(5, true);
        } else {
            setDrawerItemEnabled(5, false);
        }
    }

    void addUnsupportedContentButton() {
        updateUnsupportedContentButton();
    }

    /**
     * A missing file (null) disables item 6 and writes nothing. An empty list disables it but is
     * still written back. For example, 3 saved items of which 1 no longer exists gives an enabled
     * item and a 2-item file.
     */
    private void updateUnsupportedContentButton() {
        ArrayList<MediaItem> items = getUnsupportedContentItems();
        if (items == null) {
            setDrawerItemEnabled(6, false);
            return;
        }
        if (items.isEmpty()) {
            setDrawerItemEnabled(6, false);
        } else {
            setDrawerItemEnabled(6, true);
        }
        // store the list again so that items which are gone are dropped
        saveObjToFile(FILENAME_UNSUPPORTED_CONTENT_LIST, items);
    }

    /**
     * Runs from exitApp's delayed task. It clears the error and completion flags so that stale
     * transfer-break or connection-loss state is not shown on the next start, releases box
     * priority before disabling the box network, and finally records that the app finished.
     */
    private void cleanUp() {
        logger.info(this.logTag, "JioBaseActivity.cleanUp");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.connection_loss");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.hotspot_loss");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.transfer_completed");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.restriction_message_shown");
        releaseBoxPriority();
        logger.info(this.logTag, "JioBaseActivity.cleanUp disconnect box");
        disconnectBoxNetwork();
        JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.finished", true);
        logger.info(this.logTag, "JioBaseActivity.cleanup() DONE");
    }

    /**
     * notificationManager is never assigned in this class, so the null check lets onResume call
     * this on screens that do not set it.
     */
    protected void cancelNotifications() {
        logger.error(this.logTag, "JioBaseActivity.cancelNotifications: mNotificationMgr " + this.notificationManager);
        JioNotificationManager jioNotificationManager = this.notificationManager;
        if (jioNotificationManager != null) {
            jioNotificationManager.cancelTransferNotification();
            this.notificationManager.cancelDownloadNotification();
        }
    }

    /**
     * Returns null for a null or empty message or when encoding throws. Otherwise each cell of the
     * 250 by 250 matrix becomes one black or white pixel: 62,500 ints, with row y starting at
     * index y * width, copied into an ARGB_4444 bitmap.
     */
    protected Bitmap generateQrCode(String message) {
        if (message == null || message.length() <= 0) {
            return null;
        }
        try {
            com.google.zxing.common.BitMatrix bitMatrix = new com.google.zxing.MultiFormatWriter().encode(message, com.google.zxing.BarcodeFormat.QR_CODE, 250, 250, null);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[(width * height)];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? getColorCompat(R.color.black) : getColorCompat(R.color.white);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, 250, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Buttons are tagged with an Integer resource id; a null button or missing tag gives -1, which
     * onButtonPressed treats as unknown.
     */
    protected int getButtonTag(Button button) {
        if (button != null) {
            Object tag = button.getTag();
            if (tag != null) {
                return ((Integer) tag).intValue();
            }
        }
        return -1;
    }

    protected int getColorCompat(int id) {
        return androidx.core.content.ContextCompat.getColor(this, id);
    }

    protected Bundle getIntentExtras() {
        Intent intent = getIntent();
        return intent != null ? intent.getExtras() : null;
    }

    public MenuItem getProgressMenuItem() {
        return this.progressMenuItem;
    }

    public androidx.appcompat.app.ActionBar getAppActionBar() {
        return this.actionBar;
    }

    /**
     * Maps peerType to a display prefix: 1 gives "Android ", 2 gives "iPhone ", and any other
     * value, including the -1 and 0 defaults, gives an empty string.
     */
    protected String getPeerTypeLabel() {
        int type = this.peerType;
        if (type != 1) {
            if (type != 2) {
                return "";
            }
            return "iPhone ";
        }
        return "Android ";
    }

    /**
     * Returns null if nothing was saved. Otherwise returns a new list holding only the MediaItem
     * entries that still report exists(). Other element types are dropped without a log.
     */
    ArrayList<MediaItem> getUnsupportedContentItems() {
        Object obj = retrieveObjFromFile(FILENAME_UNSUPPORTED_CONTENT_LIST);
        // A missing or unreadable file makes retrieveObjFromFile return null, which is logged and
        // passed on so that callers can tell "never saved" from an empty list.
        if (obj == null || !(obj instanceof ArrayList)) {
            logger.error(this.logTag, "addViewUnsupportedContentButton: " + (obj != null ? obj : "THERE IS NONE!"));
            return (ArrayList) obj;
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        for (Object o : (ArrayList) obj) {
            if (o instanceof MediaItem) {
                MediaItem item = (MediaItem) o;
                if (item.exists()) {
                    items.add(item);
                } else {
                    logger.error(this.logTag, "addViewUnsupportedContentButton: " + item.toString() + " is no longer available");
                }
            }
        }
        return items;
    }

    /**
     * Restarts the flow at StartActivity with the given launch flags and finishes this activity.
     */
    public void gotoActivityRestart() {
        logger.debug(this.logTag, "JioBaseActivity.gotoActivityRestart");
        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(67108864);
        startNextActivity(intent, true);
    }

    /**
     * Starts from the current intent's extras so transfer and peer type carry over, then asks the
     * Wi-Fi screen to show its network list with open networks not yet accepted.
     */
    protected void gotoConnectionControl() {
        logger.debug(this.logTag, "JioBaseActivity.gotoConnectionControl");
        Bundle args = getIntentExtras();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("SHOW_WIFI_LIST", true);
        args.putBoolean("com.zenlerio.jio.jioswitch.open_networks_accepted", false);
        Intent intent = new Intent(this, WifiConnectionActivity.class);
        intent.putExtras(args);
        startNextActivity(intent, false);
    }

    /**
     * Showing a DialogFragment after the activity has saved its state throws
     * IllegalStateException; that case is logged with the visibility flag instead of crashing.
     */
    protected void gotoExitConfirmation() {
        try {
            new ExitConfirmDialog().show(getSupportFragmentManager(), "ExitConfirmDialogFragment");
        } catch (IllegalStateException e) {
            logger.error(this.logTag, "gotoExitConfirmation: mIsVisible? " + this.isVisible + ", problem .. " + e.toString());
        }
    }

    protected void showMobileDataEnabledDialog() {
        new ExitConfirmDialog2().show(getSupportFragmentManager(), "MobileDataEnabledDialogFragment");
    }

    /**
     * Passes this screen's own intent as return_to_activity so the next screen's onBackPressed can
     * restart this one.
     */
    public void gotoSnwFileShare() {
        SharingState.setSharingEnabled(true);
        Intent intent = new Intent(this, JioSnwFileShareActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", this.transferType);
        intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", this.peerType);
        intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        startNextActivity(intent, false);
    }

    /**
     * Marks a send-merge transfer (type 0). For an Android peer it stops the app monitor, the
     * transfer log service and the connectivity receiver before the screen change.
     */
    protected void gotoSenderListMerge() {
        this.transferType = 0;
        if (this.peerType == 1) {
            stopAppMonitorService();
            JioSwitchApplication.stopTransferLogService();
            JioSwitchApplication.disableConnectivityReceiver();
        }
        showSenderListMergeScreen();
    }

    /**
     * Opens a transfer session of type 2 with size -1 and store id "unknown" before switching to
     * web share; the Android-peer teardown matches gotoSenderListMerge.
     */
    protected void gotoWebShareScreen() {
        startTransferSession(2, -1L, "unknown");
        this.transferType = 2;
        if (this.peerType == 1) {
            stopAppMonitorService();
            JioSwitchApplication.stopTransferLogService();
            JioSwitchApplication.disableConnectivityReceiver();
        }
        showWebShareSelectionScreen();
    }

    protected void gotoWifiDirectScreen() {
        this.transferType = 1;
        showWifiDirectScreen();
    }

    /**
     * Dismisses only when the dialog is resumed, so a dialog that is still attaching or already
     * stopped is left alone.
     */
    protected void dismissNetworkInterruptDialog() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("NetworkInterruptDialogFragment");
        if (dialog != null && dialog.isResumed()) {
            ((androidx.fragment.app.DialogFragment) dialog).dismiss();
        }
    }

    protected void disconnectBoxNetwork() {
        logger.debug(this.logTag, "JioBaseActivity.disconnectBoxNetwork: box network controller turned off? " + (BoxNetworkController.getInstance().disable() ? "YES" : "NO"));
    }

    /**
     * hideSoftInputFromWindow needs a window token, which comes from the focused view; with no
     * focus there is nothing to hide.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Any exception from the hotspot controller counts as hotspot off.
     */
    protected boolean isHotspotEnabled() {
        boolean enabled;
        try {
            enabled = HotspotNetworkController.getInstance().isHotspotEnabled();
        } catch (Exception e) {
            logger.error(this.logTag, "isHotspotEnabled: error checking if Hotspot is enabled: " + e.toString());
            enabled = false;
        }
        return enabled;
    }

    public boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Takes the joined list built by enforceCriticalPermissions, where each entry is prefixed with
     * " - "; for example a list containing " - Access to your phone's location" matches. The same
     * three markers choose the warning text in getPermissionWarningResId.
     */
    protected boolean isExitPermissionMissing(String permission) {
        return permission.contains(" - Reading/Writing files") || permission.contains(" - Access to your phone's location") || permission.contains(" - Manage your phone");
    }

    /**
     * Plain prefix checks on the market scheme and the store host over https or http; the
     * comparison is case-sensitive.
     */
    boolean isPlayStoreUrl(String url) {
        return url.startsWith("market://") || url.startsWith("https://play.google.com/") || url.startsWith("http://play.google.com/");
    }

    /**
     * The content is valid only when a fragment sits in the container and is resumed; a missing
     * fragment counts as invalid.
     */
    protected boolean isUIValid() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean valid = fragment != null && fragment.isResumed();
        logger.debug(this.logTag, "JioBasesActivity.isUIValid? fragment=" + fragment + ", fragment.isResumed()? " + (fragment == null ? "-" : Boolean.valueOf(fragment.isResumed())) + ", valid? " + valid);
        return valid;
    }

    /**
     * Launched for a result with request code 7; onActivityResult here only acts on code 102, so
     * this result is just logged.
     */
    void openStoreCodeActivity(String storeCodeId) {
        Intent i = new Intent(this, StoreCodeActivity.class);
        i.putExtra("StoreCodeId", storeCodeId);
        startActivityForResult(i, 7);
    }

    /**
     * Each log* method forwards to the per-context CardManager, which keeps the transfer record;
     * the logger line is only a trace.
     */
    protected void logTransferFiles(int category, String categoryFileName, long total, String statusMsg, int batchNumber) {
        logger.error(this.logTag, "logTransferFiles: dataClass=" + category + ", path=" + categoryFileName + ", size=" + total);
        CardManager.getInstance(this).logTransferFileBatch(category, categoryFileName, total, statusMsg, batchNumber);
    }

    protected void logTransferStatus(String status) {
        logger.error(this.logTag, "logTransferEnd: status=" + status);
        CardManager.getInstance(this).endTransfer(status);
    }

    protected void logTransferItemCompleted(int category, int quantity) {
        CardManager.getInstance(this).logTransferItemActual(category, quantity);
    }

    protected void logTransferItemExpected(int category, int quantity) {
        logger.error(this.logTag, "logTransferItemExpected: dataClass=" + category + ", expectedQuantity=" + quantity);
        CardManager.getInstance(this).logTransferItemExpected(category, quantity);
    }

    protected void logPeerDevice(PeerDevice peerDevice) {
        logger.error(this.logTag, "logPeerDevice: peerDevice=" + peerDevice);
        CardManager.getInstance(this).logPeerDevice(peerDevice);
    }

    /**
     * Does nothing when usage-stats access is already granted. resolveActivity avoids launching on
     * devices with no such settings screen; SecurityException and ActivityNotFoundException are
     * logged. The result comes back to onActivityResult under code 102.
     */
    private void openUsageAccessSettings() {
        if (!JioSwitchApplication.hasUsageStatsAccess()) {
            try {
                Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 102);
                }
            } catch (ActivityNotFoundException e) {
                logger.debug(this.logTag, "ACTION_USAGE_ACCESS_SETTINGS Activity not found");
            } catch (SecurityException e2) {
                logger.debug(this.logTag, "ACTION_USAGE_ACCESS_SETTINGS SecurityException: Permission Denial");
            }
        }
    }

    protected void showAppListExitDialog() {
        new CancelDownloadDialogFragment().show(getSupportFragmentManager(), "OnAppListExitDialogFragment");
    }

    protected void showAppRecommendDialog() {
        new AppRecommendDialog().show(getSupportFragmentManager(), "AppRecommendFragment");
    }

    /**
     * The builder is prepared on the calling thread and shown later on the handler, so callers on
     * any thread get a non-cancelable dialog. Button colors are set after show because the
     * dialog's buttons exist only once it is showing.
     */
    protected void showMessageWithRetry(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener retryListener) {
        logger.error(this.logTag, "showMessage(" + message + "," + okListener + ")");
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.button_ok), okListener);
        builder.setNegativeButton(getString(R.string.retry), retryListener);
        builder.create();
        builder.setCancelable(false);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog dialog = builder.show();
                dialog.getButton(-1).setTextColor(JioBaseActivity.this.getResources().getColor(R.color.blue));
                dialog.getButton(-2).setTextColor(JioBaseActivity.this.getResources().getColor(R.color.blue));
                JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "showMessage: dialog showing? " + dialog);
            }
        });
    }

    /**
     * Returns false when external storage is not mounted and true when the check itself throws, so
     * an error never blocks a transfer. Below API 18 free space is blocks times block size. With
     * 10 GB free the limit is 9.5 GB, so a 9.6 GB transfer does not fit.
     */
    @SuppressLint({"NewApi"})
    protected boolean checkFileFits(long totalSize) {
        try {
            String filePath = StoragePaths.transferDir.getAbsolutePath();
            logger.debug(this.logTag, "JioBaseActivity.defaultTransferDirectory: " + filePath);
            String state = Environment.getExternalStorageState();
            logger.debug(this.logTag, "JioBaseActivity.checkFileFits external storage state=" + state);
            if (!"mounted".equals(state)) {
                return false;
            }
            StatFs stat = new StatFs(filePath);
            long avail = Build.VERSION.SDK_INT < 18 ? ((long) stat.getAvailableBlocks()) * stat.getBlockSize() : stat.getAvailableBytes();
            // keep 5% of the free space in reserve
            return ((double) totalSize) < ((double) avail) * 0.95d;
        } catch (Exception e) {
            logger.error(this.logTag, "JioBaseActivity.checkFileFits problem: " + e.toString());
            return true;
        }
    }

    /**
     * Lookup by exact package name; NameNotFoundException is the only not-installed signal used.
     */
    public boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 128);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Records terms acceptance, refreshes the network flags so that isOnWifi is current, and asks
     * for box priority only on Wi-Fi. It then opens app list 2, which finishes this activity.
     */
    protected void onInstallRecommendedAppsClick() {
        acceptTnCs();
        refreshConnectionStatus();
        logger.error(this.logTag, "mInstallRecommendedAppsButton.click mIsOnWifiNetwork? " + this.isOnWifi + ", ");
        if (this.isOnWifi) {
            requestBoxPriority();
        }
        showAppsListActivity(2, null);
        buttonTracker.sendEvents(getResources().getStringArray(R.array.hs_install_button), getApplicationContext());
    }

    /**
     * The access check runs on a new thread, so onInstallRecommendedAppsClick may run off the main
     * thread; its navigation and showMessage are posted through the handler. Below API 21 the
     * install flow starts without the access check.
     */
    protected void startRecommendedAppsInstall() {
        // When usage stats access is not required, the install flow starts directly.
        if (JioSwitchApplication.isUsageStatsAccessRequired()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (JioSwitchApplication.hasUsageStatsAccess()) {
                            JioBaseActivity.this.onInstallRecommendedAppsClick();
                            return;
                        }
                        JioBaseActivity.this.showMessage(JioBaseActivity.this.getResources().getString(R.string.change_data_usage_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                JioBaseActivity.this.openUsageAccessSettings();
                            }
                        });
                        return;
                    }
                    JioBaseActivity.this.onInstallRecommendedAppsClick();
                }
            }).start();
        } else {
            onInstallRecommendedAppsClick();
        }
    }

    /**
     * Uses the same tag that dismissNetworkInterruptDialog looks up; showing after the state has
     * been saved is caught and logged.
     */
    protected void showNetworkInterruptDialog() {
        try {
            new ExitConfirmDialogFragment().show(getSupportFragmentManager(), "NetworkInterruptDialogFragment");
        } catch (IllegalStateException e) {
            logger.error(this.logTag, "Failed to load network interrupt confirmation " + e);
        }
    }

    /**
     * If any of the three exit-causing markers appears, the warning that announces the app will
     * exit is chosen; otherwise the variant without that sentence.
     */
    protected int getPermissionWarningResId(String missingPermissions) {
        return !missingPermissions.contains(" - Reading/Writing files") && !missingPermissions.contains(" - Access to your phone's location") && !missingPermissions.contains(" - Manage your phone")
                ? R.string.permissions_warning_without_exit_message
                : R.string.permissions_warning;
    }

    /**
     * Teardown order: show please-wait, stop replication, release the process network binding,
     * record the exit flag and clean the thread pool. After 1500 ms the posted task runs cleanUp
     * and clearListeners, hides please-wait and returns to start, finishing when
     * shutdownThreadPool is true. The parameter is copied into a final local for the anonymous
     * task.
     */
    protected void exitApp(boolean shutdownThreadPool) {
        final long now = System.currentTimeMillis();
        logger.info(this.logTag, "JioBaseActivity.exitApp " + now);
        showPleaseWaitScreen(true, now);
        stopReplication();
        unbindProcessFromNetwork();
        JioSwitchApplication.recordBooleanPreference("exitApp", true);
        logger.info(this.logTag, "JioBaseActivity.exitApp shutdown the threadpool? " + shutdownThreadPool);
        ThreadManager.getInstance().cleanUp(shutdownThreadPool);
        final boolean z = shutdownThreadPool;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JioBaseActivity.logger.info(JioBaseActivity.this.logTag, "JioBaseActivity.exitApp cleanup");
                JioBaseActivity.this.cleanUp();
                JioBaseActivity.logger.info(JioBaseActivity.this.logTag, "JioBaseActivity.exitApp clear listeners");
                JioBaseActivity.this.clearListeners();
                JioBaseActivity.logger.info(JioBaseActivity.this.logTag, "JioBaseActivity.exitApp stop please wait");
                JioBaseActivity.this.showPleaseWaitScreen(false, now);
                JioBaseActivity.logger.info(JioBaseActivity.this.logTag, "JioBaseActivity.exitApp finish");
                JioBaseActivity.this.returnToStart(z);
                JioBaseActivity.logger.info(JioBaseActivity.this.logTag, "JioBaseActivity.exitApp gone");
            }
        }, 1500);
        JioSwitchApplication.markAppIdle();
        logger.info(this.logTag, "JioBaseActivity.exitApp DONE");
        logger.close();
    }

    /**
     * setDrawableOnView must run first because it stores the avatar ImageView in avatarView, which
     * setAvatarColor then colors with palette entry 0. The name field starts disabled until the
     * edit icon is tapped. The header is added non-selectable, which shifts every drawer row down
     * by one list position.
     */
    public void initProfileHeader() {
        new Random();
        this.headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.header, this.drawerList, false);
        setDrawableOnView(this.headerView, R.drawable.ic_profile_mobile_icon_01, R.id.avatar);
        logger.debug(this.logTag, "profileHeader iconIndex " + 0);
        this.userNameEdit = (EditText) this.headerView.findViewById(R.id.userName);
        this.editIcon = (ImageView) this.headerView.findViewById(R.id.cancel_image);
        this.editIcon.setImageDrawable(DrawableLoader.create(this, R.xml.ic_jsedit));
        setAvatarColor(this.avatarView, ColorPalette.COLORS[0].intValue());
        this.userNameEdit.setEnabled(false);
        this.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While editing, a tap on the close icon clears the text and leaves edit mode but
                // keeps the field enabled. Otherwise it enables the field, puts the cursor at the
                // end and swaps in the close icon.
                if (JioBaseActivity.this.isEditingProfile) {
                    JioBaseActivity.this.userNameEdit.setText("");
                    JioBaseActivity.this.isEditingProfile = false;
                } else {
                    JioBaseActivity.this.userNameEdit.setEnabled(true);
                    EditText editText = JioBaseActivity.this.userNameEdit;
                    editText.setSelection(editText.getText().toString().length());
                    JioBaseActivity.this.userNameEdit.setFocusable(true);
                    JioBaseActivity.this.editIcon.setImageDrawable(DrawableLoader.create(JioBaseActivity.this, R.xml.ic_close_icon));
                    JioBaseActivity.this.isEditingProfile = true;
                }
                JioBaseActivity.buttonTracker.sendEvents(JioBaseActivity.this.getResources().getStringArray(R.array.hbm_edit_profile), JioBaseActivity.this.getApplicationContext());
            }
        });
        this.userNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 = EditorInfo.IME_ACTION_DONE
                if (actionId == 6) {
                    JioBaseActivity.this.saveProfileName(JioBaseActivity.this.userNameEdit.getText().toString(), JioBaseActivity.this.userNameEdit, JioBaseActivity.this.editIcon);
                }
                // Returning false lets the keyboard's default handling of the action continue
                // after the name has been saved.
                return false;
            }
        });
        this.drawerList.addHeaderView(this.headerView, null, false);
    }

    public void launchApp(Intent intent) {
        logger.debug(this.logTag, "launchApp: Notification received");
        if (intent.hasExtra("url") && intent.hasExtra("package")) {
            String url = intent.getStringExtra("url");
            String packageName = intent.getStringExtra("package");
            logger.debug(this.logTag, "url: " + url + "   package   :" + packageName);
            // Both extras must be non-empty; an empty url or package drops the notification
            // silently.
            if (!url.equalsIgnoreCase("") && !packageName.equalsIgnoreCase("")) {
                if (isPackageInstalled(packageName)) {
                    logger.debug(this.logTag, "url: " + url + "   package   :" + packageName);
                    startActivityAndFinish(getPackageManager().getLaunchIntentForPackage(packageName));
                } else {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent intent2 = new Intent();
                    intent2.setAction("android.intent.action.VIEW");
                    intent2.setData(Uri.parse(url));
                    startActivityAndFinish(intent2);
                }
            }
        } else if (intent.hasExtra("url") && !intent.hasExtra("package")) {
            String uri2 = intent.getStringExtra("url");
            if (!uri2.startsWith("http://") && !uri2.startsWith("https://")) {
                uri2 = "http://" + uri2;
            }
            Intent intent3 = new Intent();
            intent3.setAction("android.intent.action.VIEW");
            intent3.setData(Uri.parse(uri2));
            startActivityAndFinish(intent3);
        } else if (intent.hasExtra("url") || !intent.hasExtra("package")) {
            logger.debug(this.logTag, "launchApp: Notification received ... nothing to do");
        } else {
            String packageName2 = intent.getStringExtra("package");
            logger.debug(this.logTag, "package   :" + packageName2);
            if (isPackageInstalled(packageName2)) {
                startActivityAndFinish(getPackageManager().getLaunchIntentForPackage(packageName2));
            }
        }
    }

    /**
     * The dismissedByUser flag is reset after show and set to true only by releaseHotspotDialog,
     * so the dialog sees true when this activity closes it. hotspotDialogShown records that it was
     * shown at least once.
     */
    protected void showHotspotEnableDialog() {
        this.hotspotDialog = new HotspotEnableDialog();
        this.hotspotDialog.show(getSupportFragmentManager(), "HotspotEnableConfirmDialog");
        this.hotspotDialog.dismissedByUser = false;
        this.hotspotDialogShown = true;
    }

    /**
     * Returns null on any Exception. FileNotFoundException is the normal "never saved" case,
     * InvalidClassException means the stored class no longer matches its serialized form, and
     * other runtime failures are logged. Each path closes the three streams and ignores close
     * errors; Errors are rethrown after closing.
     */
    protected Object retrieveObjFromFile(String filename) {
        Object obj = null;
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = openFileInput(filename);
            bis = new BufferedInputStream(fis);
            inputStream = new ObjectInputStream(bis);
            obj = inputStream.readObject();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e2) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e3) {
                }
            }
        } catch (FileNotFoundException e4) {
            logger.info(this.logTag, "retrieveObjFromFile: file not found: " + e4.toString());
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e5) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e6) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e7) {
                }
            }
        } catch (RuntimeException e8) {
            logger.info(this.logTag, "retrieveObjFromFile: permission required? " + e8.toString());
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e9) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e10) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e11) {
                }
            }
        } catch (InvalidClassException e12) {
            logger.info(this.logTag, "retrieveObjFromFile: has class been changed? " + e12.toString());
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e13) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e14) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e15) {
                }
            }
        } catch (Exception e16) {
            logger.info(this.logTag, "retrieveObjFromFile: exception: " + e16.toString());
            e16.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e17) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e18) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e19) {
                }
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e20) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e21) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e22) {
                }
            }
            throw th;
        }
        return obj;
    }

    /**
     * Write failures are logged and swallowed, so callers cannot tell whether the file was
     * updated. A null data argument serializes a null reference, which reads back as null. Closing
     * the object stream first flushes the buffer through to the file before the outer streams
     * close.
     */
    protected void saveObjToFile(String filename, Object data) {
        String str = this.logTag;
        StringBuilder append = new StringBuilder().append("saveObjToFile: ").append(filename).append(" of type ");
        Object obj = data == null ? "-" : data.getClass().getName();
        logger.debug(str, append.append(obj).toString());
        OutputStream os = null;
        ObjectOutputStream oos = null;
        BufferedOutputStream bos = null;
        try {
            os = openFileOutput(filename, 0);
            bos = new BufferedOutputStream(os);
            oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            oos.close();
            logger.error(this.logTag, "saveObjToFile: " + filename + " DONE");
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                }
            }
        } catch (RuntimeException e7) {
            logger.info(this.logTag, "saveObjToFile: permission required? " + e7.toString());
            e7.printStackTrace();
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e8) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e9) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e10) {
                }
            }
        } catch (Exception e3) {
            logger.error(this.logTag, "saveObjToFile: EXCEPTION " + e3.toString());
            StringBuilder append2 = new StringBuilder().append("saveObjToFile: EXCEPTION ").append(filename).append(" of type ");
            Object toString = data == null ? "-" : data.getClass().getName();
            logger.error(this.logTag, append2.append(toString).toString());
            logger.error(this.logTag, "saveObjToFile: EXCEPTION " + data);
            e3.printStackTrace();
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e4) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e5) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e6) {
                }
            }
        } catch (Throwable th) {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e11) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e12) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e13) {
                }
            }
            throw th;
        }
    }

    /**
     * Counterpart of requestBoxPriority; cleanUp calls it before disabling the box network.
     */
    protected void releaseBoxPriority() {
        logger.error(this.logTag, "releaseBoxPriority");
        BoxNetworkController.getInstance().signalBoxUsage(false);
    }

    /**
     * Marks the dismissal as programmatic before dismissing so that the dialog's flag reads true;
     * it is a no-op when no dialog was ever created.
     */
    protected void releaseHotspotDialog() {
        HotspotEnableDialog dialog = this.hotspotDialog;
        if (dialog != null) {
            dialog.dismissedByUser = true;
            dialog.dismiss();
        }
    }

    /**
     * Resolves the resource id to its text and keeps each label once, in the order added;
     * enforceCriticalPermissions shows them in that order.
     */
    protected void addCriticalPermission(int id) {
        if (this.criticalPermissions == null) {
            this.criticalPermissions = new ArrayList<>();
        }
        String permission = getResources().getString(id);
        if (!this.criticalPermissions.contains(permission)) {
            this.criticalPermissions.add(permission);
        }
    }

    /**
     * For two missing labels a and b it builds " - a\n - b", gets the plural count text for 2 and
     * fills both placeholders of the chosen warning. On OK the app exits when an exit-causing
     * permission is listed; otherwise the dialog closes. The list is never cleared here, so later
     * calls show the same entries.
     */
    protected void enforceCriticalPermissions() {
        logger.info(this.logTag, "enforceCriticalPermissions: mCriticalPermissionMissing=" + this.criticalPermissions);
        if (this.criticalPermissions != null) {
            logger.info(this.logTag, "enforceCriticalPermissions: mCriticalPermissionMissing: " + this.criticalPermissions);
            int missing = this.criticalPermissions.size();
            logger.info(this.logTag, "enforceCriticalPermissions: count=" + missing);
            if (missing > 0) {
                final String permissionQuantity = getResources().getQuantityString(R.plurals.permissions_count, missing, new Object[]{Integer.valueOf(missing)});
                final StringBuilder sb = new StringBuilder();
                for (String p : this.criticalPermissions) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(" - ").append(p);
                }
                final String permissionList = sb.toString();
                String message = getResources().getString(getPermissionWarningResId(sb.toString()), new Object[]{permissionQuantity, sb.toString()});
                logger.info(this.logTag, "enforceCriticalPermissions: message=" + message);
                showMessage(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int x) {
                        if (JioBaseActivity.this.isExitPermissionMissing(permissionList)) {
                            JioBaseActivity.this.exitApp(true);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Only from API 23. It binds the whole process to the first connected Wi-Fi network that
     * accepts the binding, trying the next one after a refusal or exception. Below 23, or with no
     * connected Wi-Fi, it returns false. unbindProcessFromNetwork undoes the binding.
     */
    protected boolean enforceWifiBind() {
        String str = this.logTag;
        StringBuilder append = new StringBuilder().append("enforceWifiBind ? ");
        logger.error(str, append.append(Build.VERSION.SDK_INT >= 23).toString());
        boolean bindResult = false;
        if (Build.VERSION.SDK_INT >= 23) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(network);
                logger.debug(this.logTag, "enforceWifiBind: available network #" + network.toString() + " " + info);
                // 1 = ConnectivityManager.TYPE_WIFI
                if (info.isConnected() && info.getType() == 1) {
                    try {
                        bindResult = cm.bindProcessToNetwork(network);
                        str = this.logTag;
                        append = new StringBuilder().append("enforceWifiBind: ").append(info.getTypeName()).append(" ").append(info.getExtraInfo()).append(" is ");
                        Object obj = bindResult ? "" : "NOT ";
                        logger.debug(str, append.append(obj).append("bound").toString());
                        if (bindResult) {
                            break;
                        }
                    } catch (Exception e) {
                        logger.error(this.logTag, "enforceWifiBind: PROBLEM " + e.toString());
                    }
                }
            }
        }
        return bindResult;
    }

    /**
     * Any previous receiver is unregistered first, so at most one is active. The new receiver
     * captures wiFiConnectionsOnly and passes it to handleConnectionUpdate on every broadcast. The
     * return value is true only when registerReceiver hands back a current sticky broadcast for
     * the filter.
     */
    protected boolean registerConnectionListener(final boolean wiFiConnectionsOnly) {
        logger.debug(this.logTag, "JioBaseActivity.registerConnectionListener mNetworkBroadcastReceiver=" + this.networkReceiver);
        if (this.networkReceiver != null) {
            unregisterConnectionListener();
        }
        this.networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JioBaseActivity.logger.debug(JioBaseActivity.this.logTag, "JioBaseActivity.mNetworkBroadcastReceiver.onReceive: intent=" + intent);
                JioBaseActivity.this.handleConnectionUpdate(wiFiConnectionsOnly);
            }
        };
        Intent intent = registerReceiver(this.networkReceiver, this.connectivityFilter);
        logger.debug(this.logTag, "JioBaseActivity.registerConnectionListener mNetworkBroadcastReceiver=" + this.networkReceiver + ", intent=" + intent);
        this.isReceiverRegistered = true;
        return intent != null;
    }

    /**
     * itemPosition indexes ColorPalette.COLORS directly; the call does nothing until
     * initProfileHeader has built the header.
     */
    public void setAvatarIcon(int itemPosition) {
        if (this.headerView != null) {
            setDrawableOnView(this.headerView, R.drawable.ic_profile_mobile_icon_01, R.id.avatar);
            setAvatarColor((ImageView) this.headerView.findViewById(R.id.avatar), ColorPalette.COLORS[itemPosition].intValue());
        }
    }

    /**
     * Pulls the shape layer out of the layer-list resource, sets its fill color and uses that
     * shape alone as the view's background; setBackgroundDrawable covers API levels below 16.
     */
    public void setAvatarColor(ImageView drawerCircularImage, int color) {
        GradientDrawable avatarShape = (GradientDrawable) ((LayerDrawable) androidx.core.content.ContextCompat.getDrawable(this, R.drawable.layer_list)).findDrawableByLayerId(R.id.your_shape);
        avatarShape.setColor(color);
        if (Build.VERSION.SDK_INT < 16) {
            drawerCircularImage.setBackgroundDrawable(avatarShape);
        } else {
            drawerCircularImage.setBackground(avatarShape);
        }
    }

    protected void requestBoxPriority() {
        logger.error(this.logTag, "requestBoxPriority");
        BoxNetworkController.getInstance().signalBoxUsage(true);
    }

    protected void requestAppPermissions(String[] permission, int requestCode) {
        logger.info(this.logTag, "JioBaseActivity.requestPermissions(" + Arrays.toString(permission) + "," + requestCode + ")");
        androidx.core.app.ActivityCompat.requestPermissions(this, permission, requestCode);
    }

    /**
     * With destroy true this activity just finishes. Otherwise StartActivity is brought forward by
     * clearing the activities above it, and this activity finishes.
     */
    protected void returnToStart(boolean destroy) {
        if (destroy) {
            finish();
            return;
        }
        Intent startIntent = new Intent(this, StartActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        startIntent.addFlags(603979776);
        startNextActivity(startIntent, true);
    }

    /**
     * The active network info may be null when nothing is connected; NetworkStatus is built from
     * it either way. The Wi-Fi flag comes from the SSID being non-null, and the SSID becomes the
     * network name only when not connected. This method updates the connection flags and
     * connectionStatus, while currentNetworkStatus is changed only by handleConnectionUpdate.
     */
    protected NetworkStatus refreshConnectionStatus() {
        ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService("connectivity");
        NetworkInfo netInfo = conn.getActiveNetworkInfo();
        logger.debug(this.logTag, "JioBaseActivity.refreshConnectionStatus: netInfo: " + netInfo);
        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService("wifi")).getConnectionInfo();
        NetworkStatus status = new NetworkStatus(netInfo);
        status.setWifi(info.getSSID() != null);
        if (status.isNotConnected()) {
            logger.debug(this.logTag, "JioBaseActivity.refreshConnectionStatus: wifiInfo: " + info);
            status.setNetworkName(info.getSSID());
        }
        logger.debug(this.logTag, "JioBaseActivity.refreshConnectionStatus: network update: " + status + ", mCurrentNetworkStatus: " + this.currentNetworkStatus);
        this.isOnMobileData = status.isConnected();
        status.getTypeName();
        this.isOnWifi = status.isConnectedWifi();
        this.isOnBox = status.isBoxConnected();
        this.connectionStatus = status.getNetworkName();
        return status;
    }

    /**
     * An empty input restores the saved name and leaves the field as it was. A non-empty one locks
     * the field, shows the name as the action-bar title, stores it, pushes it to the local
     * replication device and restores the edit icon.
     */
    protected void saveProfileName(String storeProfileNameInput, EditText editTextView, ImageView editImage) {
        if (!storeProfileNameInput.isEmpty()) {
            editTextView.setText(storeProfileNameInput);
            editTextView.setEnabled(false);
            this.isEditingProfile = false;
            setDrawerLockAndTitle(0, editTextView.getText().toString());
            JioSwitchApplication.recordStringPreference("StoreProfileName", storeProfileNameInput);
            JioReplicationEngine.getLocalDevice().setProfileName(storeProfileNameInput);
            editImage.setImageDrawable(DrawableLoader.create(this, R.xml.ic_jsedit));
        } else {
            editTextView.setText(JioSwitchApplication.getStringPreference("StoreProfileName", ""));
        }
    }

    /**
     * The span covers the whole title, from 0 to its length.
     */
    public SpannableString styleTitle(String title) {
        SpannableString spannableTitle = new SpannableString(title);
        spannableTitle.setSpan(new TypefaceSpan("fonts/JioType-Medium.ttf"), 0, spannableTitle.length(), 33);
        return spannableTitle;
    }

    /**
     * The extras passed here are the contract for the next screen: transfer type, peer type and
     * this intent as the back target.
     */
    public void showSenderListMergeScreen() {
        logger.info(this.logTag, "showSenderListMergeScreen");
        Intent mergeIntent = new Intent(this, SenderListMergeClassesActivity.class);
        mergeIntent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", this.transferType);
        mergeIntent.putExtra("com.zenlerio.jio.jioswitch.peer_type", this.peerType);
        mergeIntent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        startNextActivity(mergeIntent, false);
    }

    private void showUnsupportedContentActivity(ArrayList<MediaItem> missingVideos) {
        Intent videoIntent = new Intent(this, UnsupportedContentActivity.class);
        videoIntent.putExtra("com.zenlerio.jio.jioswitch.list_content", missingVideos);
        startNextActivity(videoIntent, false);
    }

    private void showWifiDirectScreen() {
        logger.info(this.logTag, "showWifiDirectScreen");
        Intent mIntent = new Intent(this, WifiDirectActivity.class);
        mIntent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", this.transferType);
        mIntent.putExtra("com.zenlerio.jio.jioswitch.peer_type", this.peerType);
        mIntent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        startNextActivity(mIntent, false);
    }

    /**
     * pos indexes drawerItems, not list rows. The adapter is set again and notified so that the
     * ListView redraws the item's enabled state.
     */
    void setDrawerItemEnabled(int pos, boolean enabled) {
        if (drawerItems != null) {
            ((DrawerItem) drawerItems.get(pos)).setEnabled(enabled);
            this.drawerList.setAdapter(this.drawerAdapter);
            this.drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The title becomes the store code label, " - " and the id. Item 7 is list position 8, which
     * is the row the drawer click handler sends to openStoreCodeActivity.
     */
    void setStoreCodeItem(boolean enabled, String storeCodeId) {
        String storeCodeStr = getString(R.string.store_code_lable) + " - " + storeCodeId;
        setDrawerItemEnabled(7, enabled);
        if (drawerItems != null && !TextUtils.isEmpty(storeCodeStr)) {
            ((DrawerItem) drawerItems.get(7)).setTitle(storeCodeStr);
            this.drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built and shown on the handler so it works from any thread; the positive button is colored
     * in the show listener because it only exists once the dialog is showing.
     */
    protected void showTitledMessage(String title, final String message, final DialogInterface.OnClickListener okListener) {
        logger.error(this.logTag, "showMessage(" + title + "," + okListener + ")");
        final String str = title;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(JioBaseActivity.this);
                builder.setTitle(str);
                builder.setPositiveButton("OK", okListener);
                builder.setCancelable(false);
                builder.setMessage(message);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface di) {
                        dialog.getButton(-1).setTextColor(JioBaseActivity.this.getResources().getColor(R.color.blue));
                    }
                });
                dialog.show();
                JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "showMessage: dialog showing? " + dialog);
            }
        });
    }

    /**
     * Same non-cancelable single-button dialog as showTitledMessage but without a title; the
     * background thread in startRecommendedAppsInstall relies on it being posted.
     */
    protected void showMessage(String message, final DialogInterface.OnClickListener okListener) {
        logger.error(this.logTag, "showMessage(" + message + "," + okListener + ")");
        final String str = message;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(JioBaseActivity.this);
                builder.setMessage(str);
                builder.setPositiveButton("OK", okListener);
                builder.setCancelable(false);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface di) {
                        dialog.getButton(-1).setTextColor(JioBaseActivity.this.getResources().getColor(R.color.blue));
                    }
                });
                dialog.show();
                JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "showMessage: dialog showing? " + dialog);
            }
        });
    }

    /**
     * Checks each permission and keeps those whose check result is not 0. For example, wanted [A,
     * B] with only B lacking gives [B]. An empty input or all granted gives an empty array, which
     * callers can use to skip the request.
     */
    protected String[] getPermissionsRequired(List<String> permissionsWanted) {
        List<String> permissionsRequired = new ArrayList<>(permissionsWanted.size());
        for (String permission : permissionsWanted) {
            logger.info(this.logTag, "JioBaseActivity.getPermissionsRequired: check " + permission);
            int result = androidx.core.content.ContextCompat.checkSelfPermission(this, permission);
            String str = this.logTag;
            StringBuilder append = new StringBuilder().append("JioBaseActivity.getPermissionsRequired: hasPermission? ");
            logger.info(str, append.append(result == 0).toString());
            if (result != 0) {
                permissionsRequired.add(permission);
            }
        }
        if (permissionsRequired.size() > 0) {
            logger.error(this.logTag, "JioBaseActivity.getPermissionsRequired: NEEDS " + permissionsRequired);
        }
        String[] permissions = new String[permissionsRequired.size()];
        permissionsRequired.toArray(permissions);
        return permissions;
    }

    /**
     * Synchronized on this instance's dialog but guarded by the static flag, so a repeated show
     * request is skipped while any activity's dialog is marked shown. Hiding always calls
     * dismissSafely and clears the flag. Exceptions such as showing after state save are logged.
     */
    protected void showPleaseWaitScreen(boolean visible, long sessionId) {
        try {
            synchronized (this.pleaseWaitDialog) {
                if (visible) {
                    if (pleaseWaitShown) {
                        logger.debug(this.logTag, "JioBaseActivity.showPleaseWaitScreen(" + visible + "," + sessionId + ") " + this.pleaseWaitDialog + " is already added");
                    } else {
                        pleaseWaitShown = true;
                        this.pleaseWaitDialog.show(getSupportFragmentManager(), "PleaseWaitDialogFragment");
                        logger.debug(this.logTag, "JioBaseActivity.showPleaseWaitScreen(" + visible + "," + sessionId + ") " + this.pleaseWaitDialog + " added");
                    }
                } else {
                    this.pleaseWaitDialog.dismissSafely();
                    pleaseWaitShown = false;
                    logger.debug(this.logTag, "JioBaseActivity.showPleaseWaitScreen(" + visible + "," + sessionId + ") " + this.pleaseWaitDialog + " closed");
                }
            }
        } catch (Exception e) {
            logger.error(this.logTag, "JioBaseActivity.showPleaseWaitScreen(" + visible + "," + sessionId + ") problem: " + e.toString());
        }
    }

    /**
     * Posts showPleaseWaitScreen so that worker threads can call it; sessionId only tags the log
     * lines.
     */
    protected void turnOnPleaseWait(final long sessionId) {
        logger.info(this.logTag, "JioBaseActivity.turnOnPleaseWait [" + sessionId + "] " + this.pleaseWaitDialog);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                JioBaseActivity.this.showPleaseWaitScreen(true, sessionId);
                JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "JioBaseActivity.turnOnPleaseWait: waiting started [" + sessionId + "]");
            }
        });
    }

    protected void turnOffPleaseWait(final long sessionId) {
        logger.debug(this.logTag, "JioBaseActivity.turnOffPleaseWait [" + sessionId + "] " + this.pleaseWaitDialog);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                JioBaseActivity.this.showPleaseWaitScreen(false, sessionId);
                JioBaseActivity.logger.debug(JioBaseActivity.this.logTag, "JioBaseActivity.turnOffPleaseWait: waiting stopped [" + sessionId + "]");
            }
        });
    }

    private void showWebShareSelectionScreen() {
        logger.info(this.logTag, "showWebShareSelectionScreen");
        Intent intent = new Intent(this, WebShareSelectionActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", this.transferType);
        intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", this.peerType);
        intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        startNextActivity(intent, false);
    }

    /**
     * Extras from the passed intent are merged last, so they override the keys set above. This
     * screen is finished when the list opens.
     */
    private void showAppsListActivity(int whichAppList, Intent intent) {
        logger.debug(this.logTag, "showAppsListActivity()");
        Intent mIntent = new Intent(this, JioAppsListActivity.class);
        mIntent.putExtra("com.zenlerio.jio.jioswitch.which_app_list", whichAppList);
        mIntent.putExtra("com.zenlerio.jio.jioswitch.finishing", false);
        mIntent.putExtra("com.zenlerio.jio.jioswitch.manufacturer", Build.MANUFACTURER);
        mIntent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        logger.debug(this.logTag, "manufacturer: " + Build.MANUFACTURER + ", brand: " + Build.BRAND + ", model: " + Build.MODEL);
        logger.debug(this.logTag, "device: " + Build.DEVICE + ", product: " + Build.PRODUCT + ", display: " + Build.DISPLAY);
        if (intent != null) {
            mIntent.putExtras(intent);
        }
        startNextActivity(mIntent, true);
    }

    /**
     * The version stays empty if the package lookup fails; the second placeholder of the app-info
     * string is always filled with an empty string.
     */
    private void setAppInfoText(TextView txtAppInfo) {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        txtAppInfo.setText(getString(R.string.app_info, new Object[]{version, ""}));
    }

    /**
     * Order matters: items first, then the views, the header (which also sets the avatar), the
     * footer, and only then the adapter, so that header and footer exist before the adapter is
     * set. The drawer indicator is turned off so that the navigation click listener toggles the
     * drawer; only StartActivity shows the indicator, other screens show a back arrow.
     */
    private void setupDrawer() {
        initDrawerItems();
        this.fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerList = (ListView) findViewById(R.id.left_drawer);
        initProfileHeader();
        addFooterView();
        this.drawerAdapter = new DrawerAdapter(this, drawerItems, this.typefaceManager);
        this.drawerList.setAdapter(this.drawerAdapter);
        this.actionBar = getSupportActionBar();
        int amplitudeColor = getResources().getColor(R.color.actionbar_color);
        this.actionBar.setBackgroundDrawable(new ColorDrawable(amplitudeColor));
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setDisplayShowHomeEnabled(false);
        this.actionBar.setElevation(0.0f);
        this.drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                JioBaseActivity.buttonTracker.sendEvents(JioBaseActivity.this.getResources().getStringArray(R.array.hs_hamburger_button), JioBaseActivity.this.getApplicationContext());
                JioBaseActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer abandons any unfinished name edit by restoring the saved name
                // and the edit icon.
                super.onDrawerClosed(drawerView);
                JioBaseActivity.this.invalidateOptionsMenu();
                JioBaseActivity.this.hideSoftKeyboard();
                JioBaseActivity.this.isEditingProfile = false;
                JioBaseActivity.this.editIcon.setImageDrawable(DrawableLoader.create(JioBaseActivity.this, R.xml.ic_jsedit));
                JioBaseActivity.this.userNameEdit.setText(JioSwitchApplication.getStringPreference("StoreProfileName", ""));
            }
        };
        // Posting syncState defers it until the drawer layout has been laid out; it is also called
        // directly after the indicator is configured.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                JioBaseActivity.this.drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(this.drawerToggle);
        this.drawerToggle.setDrawerIndicatorEnabled(false);
        this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 8388611 = Gravity.START
                if (JioBaseActivity.this.drawerLayout.isDrawerOpen(8388611)) {
                    JioBaseActivity.this.drawerLayout.closeDrawer(8388611);
                } else {
                    JioBaseActivity.this.drawerLayout.openDrawer(8388611);
                }
            }
        });
        if (this instanceof StartActivity) {
            this.drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            DrawableLoader upArrow = DrawableLoader.create(this, R.xml.back_for_actionbar);
            this.drawerToggle.setHomeAsUpIndicator(upArrow);
        }
        this.drawerToggle.syncState();
        this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (JioBaseActivity.this.drawerLayout.isDrawerOpen(8388611)) {
                    JioBaseActivity.this.drawerLayout.closeDrawer(8388611);
                }
                // Positions 2, 3 and 4 are send, receive and web share (items 1 to 3), and
                // position 8 is the store code (item 7); these are chosen by position, while the
                // later checks match titles.
                if (position == 2) {
                    JioBaseActivity.this.acceptTnCs();
                    JioBaseActivity.buttonTracker.sendEvents(JioBaseActivity.this.getResources().getStringArray(R.array.hbm_send_button), JioBaseActivity.this.getApplicationContext());
                    JioBaseActivity.this.gotoSenderListMerge();
                } else if (position == 3) {
                    if (JioBaseActivity.this instanceof StartActivity) {
                        ((StartActivity) JioBaseActivity.this).logTransferStart();
                    }
                    JioBaseActivity.this.acceptTnCs();
                    JioBaseActivity.buttonTracker.sendEvents(JioBaseActivity.this.getResources().getStringArray(R.array.hbm_receive_button), JioBaseActivity.this.getApplicationContext());
                    JioBaseActivity.this.gotoWifiDirectScreen();
                } else if (position == 4) {
                    SharingState.setTransferActive(false);
                    JioBaseActivity.this.acceptTnCs();
                    JioBaseActivity.buttonTracker.sendEvents(JioBaseActivity.this.getResources().getStringArray(R.array.hbm_web_share_button), JioBaseActivity.this.getApplicationContext());
                    JioBaseActivity.this.gotoWebShareScreen();
                } else if (position == 8) {
                    JioBaseActivity.this.openStoreCodeActivity(JioSwitchApplication.getStringPreference("StoreCodeId", ""));
                }
                // position 0 is the profile header
                DrawerItem drawerItem = (DrawerItem) JioBaseActivity.drawerItems.get(position - 1);
                if (drawerItem.getTitle().equals(JioBaseActivity.this.getString(R.string.home_screen_button_install_recommended_apps))) {
                    JioBaseActivity.this.startRecommendedAppsInstall();
                } else if (drawerItem.getTitle().equals(JioBaseActivity.this.getString(R.string.home_screen_button_install_old_apps))) {
                    JioBaseActivity.this.showAppsListActivity(1, null);
                } else if (drawerItem.getTitle().equals(JioBaseActivity.this.getString(R.string.home_screen_button_view_unsupported_content))) {
                    ArrayList<MediaItem> cannotHandleCollection = JioBaseActivity.this.getUnsupportedContentItems();
                    if (cannotHandleCollection != null) {
                        JioBaseActivity.this.showUnsupportedContentActivity(cannotHandleCollection);
                    }
                }
            }
        });
    }

    private void setupTandCLink(TextView link) {
        final Intent intent = new Intent(this, TandCsActivity.class);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JioBaseActivity.this.startNextActivity(intent, false);
            }
        });
    }

    /**
     * An interrupt ends the sleep early and is only logged.
     */
    protected void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            logger.debug(this.logTag, "sleep interrupted " + e.toString());
        }
    }

    /**
     * clearListeners runs before the new activity starts, then this one finishes.
     */
    public void startActivityAndFinish(Intent intent) {
        // A package without a launch intent gives null; nothing is started then.
        if (intent == null) {
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        intent.setFlags(603979776);
        clearListeners();
        startActivity(intent);
        finish();
    }

    protected void startNextActivity(Intent next, boolean finishCurrent) {
        startNextActivityDelayed(next, finishCurrent, 0);
    }

    /**
     * delay goes to postAtTime, which takes an absolute uptime; startNextActivity passes 0, a time
     * already past, so the task runs at the next turn of the queue. clearListeners runs before
     * startActivity so this screen's callbacks stop first, and the fade transition is applied
     * right after the start.
     */
    protected void startNextActivityDelayed(final Intent next, final boolean finishCurrent, long delay) {
        this.handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                JioBaseActivity.logger.debug(JioBaseActivity.this.logTag, "JioBaseActivity.startNextActivity(" + String.valueOf(next) + "," + finishCurrent + ")");
                JioBaseActivity.this.clearListeners();
                JioBaseActivity.this.startActivity(next);
                JioBaseActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                if (finishCurrent) {
                    JioBaseActivity.this.finish();
                }
                JioBaseActivity.logger.debug(JioBaseActivity.this.logTag, "JioBaseActivity.startNextActivity(" + String.valueOf(next) + "," + finishCurrent + ") DONE");
            }
        }, delay);
    }

    /**
     * Forwards to CardManager to open the transfer record; the second argument is logged under the
     * label cardId although it is passed as the size.
     */
    protected void startTransferSession(int transferType, long transferSize, String storeId) {
        logger.info(this.logTag, "startTransferSession: transferType=" + transferType + ", cardId=" + transferSize);
        CardManager.getInstance(this).startTransfer(transferType, transferSize, storeId);
    }

    /**
     * Static and uses the application context, so it works without a live activity; stopService
     * returns whether a running service was stopped.
     */
    private static void stopAppMonitorService() {
        logger.debug("JioBaseActivity", "stopAppMonitorService");
        Context context = JioSwitchApplication.getAppContext();
        boolean keepgoing = context.stopService(new Intent(context, AppMonitorService.class));
        logger.error("JioBaseActivity", "stopAppMonitorService: DONE? " + keepgoing);
    }

    /**
     * The client is unbound before the service is stopped.
     */
    protected void stopReplication() {
        logger.info(this.logTag, "JioBaseActivity.stopReplication: unbind client");
        JioReplicationClient.getInstance().unbind();
        logger.info(this.logTag, "JioBaseActivity.stopReplication: stop replication service");
        JioSwitchApplication.stopReplicationService();
    }

    /**
     * In this class it only logs; handleNetworkConnectionChange calls it before stopReplication
     * when a transfer loses its connection.
     */
    protected void stopTransfers() {
        logger.error(this.logTag, "JioBaseActivity.stopTransfers");
    }

    /**
     * Passing null clears the process binding made by enforceWifiBind; below API 23 no binding
     * exists.
     */
    protected void unbindProcessFromNetwork() {
        if (Build.VERSION.SDK_INT >= 23) {
            ((ConnectivityManager) getSystemService("connectivity")).bindProcessToNetwork(null);
        }
    }

    /**
     * Unregistration errors are ignored, and the receiver reference and flag are reset either way,
     * so registerConnectionListener can always start fresh.
     */
    protected void unregisterConnectionListener() {
        logger.debug(this.logTag, "JioBaseActivity.unregisterConnectionListener: mNetworkBroadcastReceiver=" + this.networkReceiver);
        if (this.isReceiverRegistered) {
            try {
                unregisterReceiver(this.networkReceiver);
            } catch (Exception e) {
            }
            this.networkReceiver = null;
            this.isReceiverRegistered = false;
        }
    }

    /**
     * The transaction is posted so that callers on any thread reach the fragment manager on the
     * handler's thread. An empty container gets add and an occupied one replace, both with a new
     * fragment from createContentFragment and a back-stack entry. Commit failures, such as after
     * state save, are logged, and the flag is cleared either way.
     */
    protected void updateFragment() {
        synchronized (this.handler) {
            String str = this.logTag;
            StringBuilder append = new StringBuilder().append("JioBasesActivity.updateFragment UPDATING ALREADY? ");
            logger.debug(str, append.append(this.isUpdatingFragment ? "YES" : "NO").toString());
            this.isUpdatingFragment = true;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!JioBaseActivity.this.isVisible) {
                    JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "JioBasesActivity.updateFragment: ACTIVITY IS NOT VISIBLE can screen be updated?");
                }
                androidx.fragment.app.FragmentManager fm = JioBaseActivity.this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment previous = fm.findFragmentById(R.id.fragment_container);
                try {
                    JioBaseActivity.logger.debug(JioBaseActivity.this.logTag, "JioBasesActivity.updateFragment: fragment=" + previous
                            + ", resumed? " + (previous == null ? "-" : Boolean.valueOf(previous.isResumed()))
                            + ", is visible? " + (previous != null ? Boolean.valueOf(previous.isVisible()) : "-"));
                    if (previous == null) {
                        ft.add(R.id.fragment_container, JioBaseActivity.this.createContentFragment());
                    } else {
                        ft.replace(R.id.fragment_container, JioBaseActivity.this.createContentFragment());
                    }
                    ft.addToBackStack((String) null);
                    ft.commit();
                } catch (Exception e) {
                    JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "JioBasesActivity.updateFragment: problem creating/updating fragment " + e.toString());
                }
                JioBaseActivity.this.isUpdatingFragment = false;
                JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "JioBasesActivity.updateFragment UPDATE COMPLETE");
            }
        });
    }

    /**
     * When hidden, the failure is stored as a preference flag instead of shown. When visible, the
     * flag is cleared, an already open dialog with the same tag stops a second one, please-wait is
     * hidden, and a non-cancelable alert is built from string resources; the button argument is a
     * resource id.
     */
    protected void updateUIForConnectionFailure() {
        logger.debug(this.logTag, "JioBaseActivity.updateUIForConnectionFailure: mIsVisible? " + this.isVisible);
        if (this.isVisible) {
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.connection_failure");
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("ConnectionFailureDialog");
            logger.error(this.logTag, "JioBaseActivity.updateUIForConnectionFailure: dialog open? " + fragment);
            if (fragment != null) {
                return;
            }
            turnOffPleaseWait(0L);
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.connection_failure_title));
            args.putString("message", getResources().getString(R.string.connection_failure_message));
            args.putInt("button", R.string.connection_failure_button);
            try {
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "ConnectionFailureDialog");
                dialog.setCancelable(false);
            } catch (IllegalStateException e) {
                logger.error(this.logTag, "JioBaseActivity.updateUIForConnectionFailure: " + e.toString());
            }
        } else {
            logger.debug(this.logTag, "JioBaseActivity.updateUIForConnectionFailure: record that there was a break");
            JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.error.connection_failure", true);
        }
    }

    /**
     * The lookup and show run on the handler. showNow commits immediately, so a second queued call
     * finds the tag and does not add a second dialog. When hidden, the break is recorded so that
     * it can be handled later.
     */
    protected void updateUIForTransferBreak() {
        logger.debug(this.logTag, "JioBaseActivity.updateUIForTransferBreak: mIsVisible? " + this.isVisible);
        if (this.isVisible) {
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Fragment tbdf = JioBaseActivity.this.getSupportFragmentManager().findFragmentByTag("TransferBreakDialogFragment");
                    JioBaseActivity.logger.debug(JioBaseActivity.this.logTag, "JioBaseActivity.updateUIForTransferBreak: tbdf=" + tbdf
                            + ", tbdf is visible? " + (tbdf == null ? "-" : Boolean.valueOf(tbdf.isVisible()))
                            + ", tbdf is resumed? " + (tbdf != null ? Boolean.valueOf(tbdf.isResumed()) : "-"));
                    if (tbdf == null) {
                        try {
                            new TransferBreakDialogFragment().showNow(JioBaseActivity.this.getSupportFragmentManager(), "TransferBreakDialogFragment");
                        } catch (Exception e) {
                            JioBaseActivity.logger.error(JioBaseActivity.this.logTag, "updateUIForTransferBreak: " + e.toString());
                        }
                    }
                }
            });
        } else {
            logger.debug(this.logTag, "JioBaseActivity.updateUIForTransferBreak: record that there was a break");
            JioSwitchApplication.recordBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", true);
        }
    }

    /**
     * Stores the date of the first acceptance only; later calls keep the original value.
     */
    protected void acceptTnCs() {
        if (JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.tandc_accepted", null) == null) {
            logger.info(this.logTag, "acceptTnCs");
            JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.tandc_accepted", new Date().toString());
        }
    }

    /**
     * Built once per process because the list is static; insertion order fixes the indexes used
     * elsewhere. The first four items start enabled, and the last four stay disabled until the
     * add* methods or setStoreCodeItem enable them.
     */
    protected void initDrawerItems() {
        if (drawerItems == null) {
            drawerItems = new ArrayList<>();
            drawerItems.add(new DrawerItem(getString(R.string.home), "", DrawableLoader.create(this, R.xml.ic_home), true));
            drawerItems.add(new DrawerItem(getString(R.string.send), "", DrawableLoader.create(this, R.xml.ic_send), true));
            drawerItems.add(new DrawerItem(getString(R.string.receive), "", DrawableLoader.create(this, R.xml.ic_menu_receiver), true));
            drawerItems.add(new DrawerItem(getString(R.string.WebShare), "", DrawableLoader.create(this, R.xml.ic_web_share), true));
            drawerItems.add(new DrawerItem(getString(R.string.home_screen_button_install_recommended_apps), "", DrawableLoader.create(this, R.xml.ic_app_recommended_icon), false));
            drawerItems.add(new DrawerItem(getString(R.string.home_screen_button_install_old_apps), "", DrawableLoader.create(this, R.xml.ic_app_transfer_icon), false));
            drawerItems.add(new DrawerItem(getString(R.string.home_screen_button_view_unsupported_content), "", DrawableLoader.create(this, R.xml.ic_unsupported_file_icon), false));
            drawerItems.add(new DrawerItem(getString(R.string.store_code_lable), "", DrawableLoader.create(this, R.xml.ic_storecode), false));
        }
    }

    /**
     * Below API 21 the drawable is wrapped and mutated so that later tinting does not affect other
     * users of the resource. As a side effect the found ImageView becomes avatarView.
     */
    public void setDrawableOnView(View view, int drawableId, int imageId) {
        Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, drawableId);
        if (Build.VERSION.SDK_INT < 21) {
            drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
        }
        this.avatarView = (ImageView) view.findViewById(imageId);
        this.avatarView.setImageDrawable(drawable);
    }

    public void setDrawerLockAndTitle(int mode, String name) {
        this.drawerLayout.setDrawerLockMode(mode);
        this.actionBar.setTitle(styleTitle(name));
    }

    /**
     * Called on every updateFragment, which adds or replaces with the returned fragment.
     */
    protected abstract Fragment createContentFragment();

    /**
     * Example: with wifiConnectionsOnly true and a non-Wi-Fi update, the update is ignored,
     * although refreshConnectionStatus has already refreshed the flags. Otherwise
     * currentNetworkStatus is replaced and handleNetworkConnectionChange runs only when the new
     * status differs from it.
     */
    protected void handleConnectionUpdate(boolean wifiConnectionsOnly) {
        logger.debug(this.logTag, "JioBaseActivity.handleConnectionUpdate: current connection: " + this.currentNetworkStatus);
        NetworkStatus updatedConnectionStatus = refreshConnectionStatus();
        if (!wifiConnectionsOnly || updatedConnectionStatus.isWifi()) {
            logger.debug(this.logTag, "JioBaseActivity.handleConnectionUpdate: connection update: " + updatedConnectionStatus);
            if (updatedConnectionStatus.isDifferentFrom(this.currentNetworkStatus)) {
                logger.info(this.logTag, "JioBaseActivity.handleConnectionUpdate: connection changed");
                this.currentNetworkStatus = updatedConnectionStatus;
                handleNetworkConnectionChange();
                return;
            }
            return;
        }
        logger.debug(this.logTag, "JioBaseActivity.handleConnectionUpdate: can ignore this update. We are only interested in WiFi updates");
    }

    /**
     * A break is raised only when all three hold: not on Wi-Fi, hotspot flag off and a transfer
     * running. Transfers and replication stop before the UI is updated.
     */
    protected void handleNetworkConnectionChange() {
        logger.debug(this.logTag, "JioBaseActivity.handleNetworkConnectionChange is the activity visible? " + this.isVisible + ", is on wifi? " + this.isOnWifi
                + ", is on box? " + this.isOnBox + ", is on hotspot? " + this.isOnHotspot + ", mHotspotEnabled? " + this.isHotspotEnabled + ", is transferring? " + this.isTransferring);
        if (!this.isOnWifi && !this.isHotspotEnabled && this.isTransferring) {
            logger.debug(this.logTag, "JioBaseActivity.handleNetworkConnectionChange show TransferBreakDialogFragment");
            stopTransfers();
            stopReplication();
            updateUIForTransferBreak();
        }
    }

    /**
     * The tag is the string resource id of the pressed button. Yes on exit and the
     * invalid-transport button exit with thread-pool shutdown; the negative and cancel answers do
     * nothing; the back-press yes stops replication; connection loss goes to the Wi-Fi screen; a
     * broken transfer restarts at StartActivity. Untagged or unknown buttons show a toast.
     */
    @Override
    public void onButtonPressed(Button button) {
        int tag = getButtonTag(button);
        switch (tag) {
            case R.string.exit_confirm_yes:
                exitApp(true);
                return;
            case R.string.exit_confirm_no:
            case R.string.cancel_download_yes:
            case R.string.cancel_download_no:
            case R.string.network_interrupt_yes:
                return;
            case R.string.back_pressed_yes:
                stopReplication();
                return;
            case R.string.dialog_connection_loss_ok_button:
                gotoConnectionControl();
                return;
            case R.string.dialog_broken_transfer_ok_button:
                gotoActivityRestart();
                return;
            case R.string.invalid_transport_button:
                Fragment dialog = getSupportFragmentManager().findFragmentByTag("InvalidTransportDialog");
                logger.error(this.logTag, "onButtonPressed: invalid_transport_button, dialog open? " + dialog);
                if (dialog != null) {
                    ((androidx.fragment.app.DialogFragment) dialog).dismiss();
                }
                exitApp(true);
                return;
            default:
                logger.error(this.logTag, "unknown tag: " + tag + ", button: " + button);
                Toast.makeText(this, "I'm afraid I can't do that.", Toast.LENGTH_LONG).show();
                return;
        }
    }

    /**
     * Only the usage-access request is acted on, and the response code is only logged, so
     * returning from that settings screen proceeds to the app list whether or not access was
     * granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        logger.debug(this.logTag, "onActivityResult(" + requestCode + "," + responseCode + "," + data + ")");
        if (responseCode != -1) {
            logger.debug(this.logTag, "onActivityResult user cancelled?");
        }
        if (requestCode == REQUEST_CODE_ACTION_ENABLE_USAGE_STATS_SETTINGS) {
            logger.debug(this.logTag, "onActivityResult: REQUEST_CODE_ACTION_ENABLE_USAGE_STATS_SETTINGS");
            onInstallRecommendedAppsClick();
        }
    }

    /**
     * Screens started by the goto methods carry their caller's intent, so back restarts that
     * caller and finishes this screen; without one, back just finishes.
     */
    @Override
    public void onBackPressed() {
        logger.info(this.logTag, "JioBasesActivity.onBackPressed: this intent=" + getIntent());
        Intent returnTo = (Intent) getIntent().getParcelableExtra("com.zenlerio.jio.jioswitch.return_to_activity");
        logger.debug(this.logTag, "JioBasesActivity.onBackPressed: return intent=" + returnTo);
        if (returnTo != null) {
            startNextActivity(returnTo, true);
        } else {
            finish();
        }
    }

    /**
     * The screen is kept on for the whole activity. typefaceManager must be set before
     * setupDrawer, whose footer uses it, and the tracker is needed by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // 128 = FLAG_KEEP_SCREEN_ON
        getWindow().addFlags(128);
        Bundle args = getIntentExtras();
        if (args != null) {
            this.transferType = args.getInt("com.zenlerio.jio.jioswitch.transfer_type", -1);
            this.peerType = args.getInt("com.zenlerio.jio.jioswitch.peer_type", -1);
        }
        logger.info(this.logTag, "JioBasesActivity.onCreate: transfer type=" + this.transferType + ", peer type=" + this.peerType);
        this.typefaceManager = TextFormatter.getInstance(this);
        this.tracker = TrackerManager.getInstance(getApplicationContext()).getTracker();
        activeActivityCount++;
        setupDrawer();
    }

    /**
     * The progress item is kept for subclasses through getProgressMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.progressMenuItem = menu.findItem(R.id.action_progress);
        logger.error(this.logTag, "onCreateOptionsMenu: menuItem = " + this.progressMenuItem);
        return true;
    }

    /**
     * When the last live activity is destroyed, the counter returns to 0 and the app is marked
     * idle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info(this.logTag, "JioBasesActivity.onDestroy");
        activeActivityCount--;
        if (activeActivityCount == 0) {
            JioSwitchApplication.markAppIdle();
        }
    }

    /**
     * On StartActivity and SenderTransferMergeClassesActivity the home button toggles the drawer;
     * elsewhere it acts as back. The drawer toggle then gets a chance to consume the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if ((this instanceof StartActivity) || (this instanceof SenderTransferMergeClassesActivity)) {
                if (this.drawerLayout.isDrawerOpen(8388611)) {
                    this.drawerLayout.closeDrawer(8388611);
                } else {
                    this.drawerLayout.openDrawer(8388611);
                }
            } else {
                onBackPressed();
            }
        }
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clearing isVisible makes later connection-failure and transfer-break events be stored as
     * preference flags instead of shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logger.info(this.logTag, "JioBaseActivity.onPause");
        this.isVisible = false;
        JioSwitchApplication.resumeBoundServices();
        JioSwitchApplication.getBooleanPreference("exitApp", false);
    }

    /**
     * Runs each time the menu is prepared, which the drawer open and close callbacks trigger
     * through invalidateOptionsMenu, so items 4 to 6 are re-evaluated and the unsupported-content
     * file is re-read and rewritten each time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.drawerLayout.isDrawerOpen(this.drawerList);
        addInstallTransferredAppsButton();
        addInstallRecommendedAppsButton();
        addUnsupportedContentButton();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.info(this.logTag, "JioBasesActivity.onRestoreInstanceState");
    }

    /**
     * Becoming visible clears pending notifications and pauses bound services, then reports a
     * screen view named after the subclass. After the remote config fetch, cards are saved only if
     * a CardManager instance already exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logger.info(this.logTag, "JioBasesActivity.onResume");
        this.isVisible = true;
        cancelNotifications();
        JioSwitchApplication.pauseBoundServices();
        Log.i(this.logTag, "Setting screen name: " + getClass().getSimpleName());
        this.tracker.setScreenName(getClass().getSimpleName());
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        RemoteConfigManager.getInstance().fetch(new RemoteConfigManager.FetchCallback() {
            @Override
            public void onFetchComplete() {
                CardManager cm = CardManager.peekInstance();
                if (cm != null) {
                    int count = cm.saveCardsFromRemoteConfig();
                    JioBaseActivity.logger.info(JioBaseActivity.this.logTag, "RemoteConfigManager.onUpdate: processed " + count + " cards");
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        logger.info(this.logTag, "onSaveInstanceState: finishing? " + isFinishing() + ", is activity visible? " + this.isVisible);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.info(this.logTag, "JioBasesActivity.onStop");
    }

    /**
     * Called before every navigation through startNextActivityDelayed and startActivityAndFinish,
     * and during exitApp's delayed cleanup, so subclasses detach their callbacks here.
     */
    protected abstract void clearListeners();
}
