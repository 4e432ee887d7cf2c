/*
 * Runs the sender's screen for choosing which data classes to send, either as a fresh selection or
 * as a send, resume or summary started from a transfer card. onCreate reads the card extras and
 * starts LoadTransferCountsTask, whose result configures every data class before
 * DataClassListFragment is rebuilt. Checkbox and button events pass through permission checks into
 * initItemCount, which counts through each data manager and hands the result to updateCountUi,
 * which refreshes the list or opens a per-type screen on the UI handler. Pressing start opens the
 * USB, receive or Wi-Fi Direct screen, or first recounts a card's classes through
 * initCardItemCounts.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.JioAudioManager;
import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.media.JioMediaManager;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.model.AppDescription;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.MediaItem;
import com.zenlerio.jio.jiocore.model.TrackItem;
import com.zenlerio.jio.jiocore.model.TransferItem;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.card.TransferCard;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.jioswitch.ui.fragments.AppSelectionFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.AudioSelectionFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.BasePeerTransferFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.CancelTransferDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.MediaSelectionFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.MediaSelectionFragment2;
import com.zenlerio.jio.jioswitch.ui.fragments.PhotoSelectFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.VideoSelectionFragment2;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.FileSelectionFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.BaseFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.Marker;
import com.zenlerio.jio.jioswitch.ui.fragments.PhotoSelectionFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TwoButtonDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.VideoSelectionFragment;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.StatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Displays the list of transferable data classes on the sender side.
 * <p>Works in conjunction with {@link com.zenlerio.jio.jioswitch.ui.fragments.DataClassListFragment}.
 */
public class SenderListMergeClassesActivity extends BasePeerTransferActivity implements BasePeerTransferFragment.OnButtonPressedListener,
        ExitConfirmDialog.OnButtonPressedListener, Marker, CancelTransferDialogFragment.CancelTransferListener,
        BaseFragment.BackHandler, TwoButtonDialogFragment.OnDialogButtonListener, FileSelectionFragment.FileSelectionListener,
        StatusListener {

    private static final FileLogger logger = FileLogger.getInstance();
    /**
     * Sends the per-data-class analytics events in updateAnalyticsEvents; shared by every
     * instance, like the logger above.
     */
    private static final AnalyticsEventSender eventSender = AnalyticsEventSender.getInstance();
    /**
     * true if the selection screen of a single data class is to be shown
     */
    private boolean needsIndividualScreen = false;
    /**
     * When true, a cancel received from the peer also writes a cancellation line to the transfer
     * log; onTransferCancel clears it on every cancel.
     */
    private boolean needToDiscoverPeers;
    /**
     * Set by onTransferCancel when isUIValid is false; onResume consumes it by clearing it and
     * calling onTransferCancelled, so a cancel is handled once.
     */
    private boolean cancelPendingOnResume;
    /**
     * the selection state of the data class whose checkbox was clicked last
     */
    private boolean allDataSelected = false;
    /**
     * true once the item counts for this screen have been loaded
     */
    private boolean countsLoaded = false;
    /**
     * true if the card action is a send (card action 1)
     */
    private boolean isSending = false;
    /**
     * true if resuming an incomplete transfer from a card (card action 4)
     */
    private boolean cardStatus = false;
    /**
     * true if showing the summary of a card (card action 2)
     */
    private boolean summaryStatus = false;
    /**
     * true after a data class checkbox was clicked, false after a button was pressed
     */
    private boolean individualMode = false;
    /**
     * Action requested by the card that started this activity.
     */
    int cardAction = 0;
    /**
     * The transfer card currently being repeated or resumed, if any.
     */
    TransferCard cardDetails;
    /**
     * id of the card being repeated or resumed
     */
    private long transferStartTime = 0L;
    /**
     * status of the card being repeated or resumed
     */
    private String cardStatusText = "unknown";
    /**
     * The callback interface handle for the current selection fragment
     */
    private BaseFragment transferCallback;
    /**
     * The item counts (key = data type) recorded for the card being repeated or resumed
     */
    public HashMap<Integer, Integer> dataClassCounts;
    /**
     * Document items cached for the file selection screens; filled from the document manager's
     * selected items only while empty, so later calls to prepareSelection,
     * showCardSelectionFragment and restoreDataClass share the same list.
     */
    ArrayList<TransferItem> selectedFiles = new ArrayList<>();
    /**
     * Number of card data classes whose counts are still outstanding in initCardItemCounts; -1
     * before that method runs, so onCardItemCountReady cannot act early. With three card types it
     * starts at 3 and the third decrement reaches 0.
     */
    int pendingItemCount = -1;
    /**
     * Set by the media counting callbacks of initCardItemCounts when a manager reports missing
     * files; once set it stays set and makes onCardItemCountReady show the deleted-files dialog
     * instead of the Wi-Fi Direct screen.
     */
    boolean needsRestart = false;
    /**
     * Set only when a card data class was already counted when initCardItemCounts visited it;
     * gates the call to finishTransferWithResult.
     */
    boolean hasDataClasses = false;

    public SenderListMergeClassesActivity() {
        // Passes the class name to the base activity.
        super("SenderListMergeClassesActivity");
    }

    /**
     * Initialises the item counts of every data class recorded for the card before the transfer is started.
     */
    private void initCardItemCounts() {
        // Requires dataClassCounts to be non-null, as set for card transfers by
        // LoadTransferCountsTask. The countdown starts at the number of card data types, and every
        // branch below decrements it exactly once per type, whether synchronously or in a
        // callback.
        if (transferManagers != null && dataClasses != null) {
            pendingItemCount = dataClassCounts.size();

            for (int dataType : dataClassCounts.keySet()) {

                DataClassInfo info = dataClasses.get(dataType);
                final DataManager manager = transferManagers.get(dataType);

                // An already counted manager is recorded straight away on this thread; its call to
                // onCardItemCountReady only acts if this was the last outstanding type.
                if (manager.countReady) {
                    hasDataClasses = true;
                    pendingItemCount--;
                    logger.debug("SenderListMergeClassesActivity", "dataClassListSize mIsDataInitialised=" + pendingItemCount);
                    // For type 7 the count and bytes come from the JioFileManager's current
                    // selection; every other type uses the manager's itemsTotal and bytesTotal.
                    int n = (dataType == 7)
                            ? ((JioFileManager) manager).getSelectedCount()
                            : manager.itemsTotal;
                    long b = (dataType == 7)
                            ? ((JioFileManager) manager).getSelectedBytes()
                            : manager.bytesTotal;
                    updateItemCountState(dataType, n, b);
                    onCardItemCountReady();
                } else {
                    logger.error("SenderListMergeClassesActivity", "initItemCount: for " + dataType + ", need to initialise .. data class info " + info);
                    final boolean isPermitted = info.isPermitted();

                    // Permitted non-record managers are cast to JioMediaManager and replicated in
                    // the background; the listener records the counts, decrements the countdown
                    // and notes missing files before checking for completion.
                    if (isPermitted && !manager.isRecordManager()) {
                        final JioMediaManager mediaManager = (JioMediaManager) manager;
                        mediaManager.replicateInBackground(new DataManager.ProgressListener() {
                            @Override
                            public void onProgress(final int dataType, final int items, final long bytes) {
                                DataClassInfo info = dataClasses.get(dataType);
                                logger.info("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync: info=" + info);
                                // A type absent from dataClasses is not recorded but still
                                // decrements the countdown below, so the completion check is
                                // reached either way.
                                if (info != null) {
                                    int n = (dataType == 7)
                                            ? ((JioFileManager) manager).getSelectedCount()
                                            : manager.itemsTotal;
                                    long b = (dataType == 7)
                                            ? ((JioFileManager) manager).getSelectedBytes()
                                            : manager.bytesTotal;
                                    updateItemCountState(dataType, n, b);
                                }
                                logger.debug("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + dataType + "] items = " + items + ", total items = " + totalItemsToTransfer);
                                logger.debug("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + dataType + "] bytes = " + bytes + ", total bytes = " + totalBytesToTransfer);

                                --pendingItemCount;

                                // Each media callback can only set needsRestart, so any media
                                // manager reporting missing files leads to the deleted-files
                                // dialog.
                                needsRestart |= mediaManager.hasMissingFiles();

                                onCardItemCountReady();
                            }
                        });
                    } else {
                        // Permitted record managers are counted asynchronously; their listener
                        // records the manager's totals rather than the items and bytes it
                        // receives.
                        if (isPermitted && manager.isRecordManager()) {
                            manager.countItemsAsync(new DataManager.ProgressListener() {
                                @Override
                                public void onProgress(int dataType, int items, long bytes) {
                                    DataClassInfo info2 = dataClasses.get(dataType);
                                    if (info2 != null) {
                                        logger.debug("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + dataType + "] items = " + items + ", total items = " + totalItemsToTransfer);
                                        updateItemCountState(dataType, manager.itemsTotal, manager.bytesTotal);
                                    }
                                    --pendingItemCount;

                                    onCardItemCountReady();
                                }
                            });
                        } else {
                            // A class without permission is not counted but still decremented, so
                            // it cannot hold up the completion check.
                            --pendingItemCount;
                            onCardItemCountReady();
                        }
                    }
                }
            }
        }
    }

    /**
     * Once the counts of all data classes are known, either asks about deleted files or continues to the
     * Wi-Fi Direct screen.
     */
    private void onCardItemCountReady() {

        // Only the final decrement acts. Example: two card types, one ready at once and one
        // counted in the background: the loop leaves 1, the callback leaves 0 and runs this block.
        if (pendingItemCount == 0) {
            turnOffPleaseWait(System.currentTimeMillis());
            // The transfer session is started only when hasDataClasses was set; the next screen is
            // chosen in either case.
            if (hasDataClasses) {
                finishTransferWithResult();
            }

            // needsRestart selects the Review / Send anyway dialog; its negative button later
            // opens the Wi-Fi Direct screen through onNegativeClick when there is something left
            // to send.
            if (needsRestart) {
                showFileDeleteDialog(false);
            } else {
                showWifiDirectActivity();
            }
        }
    }

    //////////////////////////////////////////////////////
    // Setup and lifecycle methods
    //////////////////////////////////////////////////////

    @Override
    protected Fragment createContentFragment() {
        // Builds the DataClassListFragment for this screen; getDataClassesForTransfer(true)
        // supplies the list, and the item and byte totals are whatever counting has accumulated so
        // far.
        ArrayList<DataClassInfo> supportedDataClassArrayList = getDataClassesForTransfer(true);
        logger.debug("SenderListMergeClassesActivity", "createFragment: supportedDataClassArrayList=" + supportedDataClassArrayList);
        Bundle args = new Bundle();

        // transfer type determines preliminary screen data and UI layout
        args.putInt("com.zenlerio.jio.jioswitch.transfer_type", transferType);
        args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytesToTransfer);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", supportedDataClassArrayList);
        // For a new transfer cardDetails may be null, with card_action 0 and both flags false
        // describing a fresh selection.
        args.putParcelable("card_details", cardDetails);
        args.putInt("card_action", cardAction);
        args.putBoolean("cardStatus", cardStatus);

        args.putBoolean("summaryStatus", summaryStatus);

        return DataClassListFragment.newInstance(args);
    }

    /**
     * @return true if this is neither a send, a resume nor a summary started from a card
     */
    boolean isNewTransfer() {
        // Example: cardAction 3 sets none of the three flags in initCardFlags, so it is treated as
        // a new transfer.
        return !isSending && !cardStatus && !summaryStatus;
    }

    /**
     * Derives the three mutually exclusive card flags from cardAction; any value other than 1, 2
     * or 4, including the default 0, leaves all three false.
     */
    void initCardFlags() {
        isSending = (cardAction == 1);
        cardStatus = (cardAction == 4);
        summaryStatus = (cardAction == 2);
    }

    /**
     * Resets and rebuilds the transfer state, then refreshes the list; called when the user
     * declines to resume, after the card's current transfer has been completed.
     */
    protected void updateUIForTransferRestart() {
        logger.error("SenderListMergeClassesActivity", "updateUIForTransferRestart");
        // The state is cleared before initTransferState rebuilds it, and the fragment is refreshed
        // only after both.
        clearTransferState();
        initTransferState(true);
        logger.error("SenderListMergeClassesActivity", "updateUIForTransferRestart: updateFragment");
        updateFragment();
        logger.error("SenderListMergeClassesActivity", "updateUIForTransferRestart: sendClassDefinitions");
    }

    /**
     * Counts the items of the given data type, unless they have been counted already, and then updates the UI.
     */
    public void initItemCount(final int dataType) {
        // Nothing happens until the base activity has created the managers and data classes.
        if (transferManagers != null && dataClasses != null) {
            final DataManager manager = transferManagers.get(dataType);
            // Already counted: in checkbox mode a card send or resume first reapplies the
            // checkbox's selection to the manager, then the UI update is handed to ThreadManager
            // instead of running on this thread.
            if (manager.countReady) {
                logger.error("SenderListMergeClassesActivity", "initItemCount: for " + dataType + ", data is initialised, dataManager.mClassItemsTotal=" + manager.itemsTotal);

                if (individualMode) {
                    if (isSending || cardStatus) {
                        restoreDataClass(dataType);
                    }
                }

                Runnable updateUI = new Runnable() {
                    @Override
                    public void run() {
                        // Type 7 passes its selected count, others their total; updateCountUi uses
                        // the value to decide whether to select all and whether to open the type's
                        // screen.
                        int n = (dataType == 7)
                                ? ((JioFileManager) manager).getSelectedCount()
                                : manager.itemsTotal;
                        updateCountUi(dataType, n);
                    }
                };
                ThreadManager.getInstance().execute(updateUI, "updateUIForCount");
            } else {

                DataClassInfo info = dataClasses.get(dataType);
                // A card send or resume in checkbox mode does not count a disabled class; it only
                // clears the please-wait started by the click.
                if (individualMode && (isSending || cardStatus) && !info.isEnabled()) {
                    turnOffPleaseWait(System.currentTimeMillis());
                } else {
                    logger.error("SenderListMergeClassesActivity", "initItemCount: for " + dataType + ", need to initialise .. data class info " + info);

                    final boolean isPermitted = info.isPermitted();
                    // Without permission nothing is counted here; handlePermissionResult marks the
                    // class permitted and calls this method again once permission is granted.
                    if (isPermitted) {
                        manager.countItemsAsync(
                                new DataManager.ProgressListener() {
                                    @Override
                                    public void onProgress(int dataType, int items, long bytes) {
                                        DataClassInfo info = dataClasses.get(dataType);
                                        logger.info("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync: info=" + info);
                                        if (info != null) {
                                            // Type 7 keeps the selection figures set elsewhere;
                                            // every other type resets its sent progress, takes the
                                            // counted items as count and selection index, takes
                                            // the bytes, and adds both to the totals when
                                            // supported.
                                            if (dataType != 7) {
                                                // set transfer status here where count is updated
                                                info.setItemsSent(0);
                                                info.setCount(items);
                                                info.setSelectionIndex(items);
                                                info.setBytesSent(0L);
                                                info.setBytes(bytes);

                                                if (info.isSupported()) {
                                                    addTotalItems(items);
                                                    addTotalBytes(bytes);
                                                }
                                            }
                                            // A class that counted no items is deselected, type 7
                                            // included.
                                            if (items <= 0) {
                                                info.setSelected(false);
                                            }
                                        }
                                        logger.debug("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + dataType + "] items = " + items + ", total items = " + totalItemsToTransfer);
                                        logger.debug("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + dataType + "] bytes = " + bytes + ", total bytes = " + totalBytesToTransfer);

                                        // Runs on whichever thread delivers the callback;
                                        // updateCountUi posts its UI work to the handler.
                                        updateCountUi(dataType, items);
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Opens the selection fragment of one data class for a card transfer after prepareSelection
     * has loaded its items; countsLoaded is cleared, so onResume does not call updateFragment
     * until it is set again.
     */
    void showCardSelectionFragment(int dataType) {

        prepareSelection(dataType);
        countsLoaded = false;

        switch (dataType) {
            case 7:
                final JioFileManager documentManager = (JioFileManager) transferManagers.get(7);
                // The document list is built once from the manager's selected items and then
                // reused.
                if (selectedFiles.isEmpty()) {
                    selectedFiles = new ArrayList<TransferItem>(documentManager.getSelectedItems().values());
                }
                Fragment fileSelectionFragmentInst = FileSelectionFragment.newInstance(cardAction, selectedFiles);
                replaceFragment(fileSelectionFragmentInst, "FileSelectionFragment");
                setDrawerLockAndTitle(1, getString(R.string.data_type_documents));
                break;
            case 12:
                // Each media type opens its card-mode fragment with cardAction and a tag; types
                // without a case change nothing.
                replaceFragment(MediaSelectionFragment2.newInstance(0L, 0, false, cardAction), "AUDIOLIST");
                break;
            case 13:
                replaceFragment(PhotoSelectFragment.newInstance(false, cardAction), "PHOTOLIST");
                break;
            case 14:
                replaceFragment(VideoSelectionFragment2.newInstance(false, cardAction), "VIDEOLIST");
                break;
            case 11:
                replaceFragment(MediaSelectionFragment.newInstance(0L, 0, false, cardAction), "APPLIST");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The active selection fragment, registered through setActiveFragment, gets first chance;
        // returning true keeps the activity open, otherwise it finishes.
        if (transferCallback == null || !transferCallback.onBackPressed()) {
            finish();
        }
    }

    /**
     * Reads the card extras, shows a please-wait and starts loading the item counts of the card.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * restore extras if needed
         */
        Bundle extras = getIntentExtras();
        // Without extras the card action stays 0 and every card flag false, so the screen runs as
        // a new transfer.
        if (extras != null) {
            cardAction = extras.getInt("card_action", 0);
            cardDetails = (TransferCard) extras.getParcelable("card_details");
            initCardFlags();
        }

        initTransferNotification(SenderListMergeClassesActivity.class, extras, 1);

        /*
         * show a please-wait while we configure for the given transfer type
         */
        long startTime = System.currentTimeMillis();
        logger.debug("SenderListMergeClassesActivity", "onCreate: turnOnPleaseWait: " + startTime);
        // The please-wait stays until LoadTransferCountsTask.onPostExecute turns it off.
        turnOnPleaseWait(startTime);

        // load the item counts recorded for the card
        if ((!isNewTransfer()) && (cardDetails != null)) {
            // Send, resume and summary cards pass on their id and status; a new transfer keeps id
            // 0 and status unknown. For card transfers applyItemCounts later hands both to each
            // counted manager.
            transferStartTime = cardDetails.getId();
            cardStatusText = cardDetails.getStatus();
        }

        // The card id is the task's only argument; loading runs off the main thread and the screen
        // is rebuilt only in onPostExecute.
        new LoadTransferCountsTask().execute(transferStartTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause also calls clearListeners, so both calls reach it while the activity closes.
        clearListeners();
    }

    /**
     * Detaches from listeners while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logger.debug("SenderListMergeClassesActivity", "onPause: isFinishing? " + isFinishing());

        // Every pause unsets the device discovery and client listeners and sends the transfer log.
        clearListeners();
    }

    /**
     * Processes the permission granted or denied for the data type given as request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logger.debug("SenderListMergeClassesActivity", "onRequestPermissionsResult: requestCode- " + requestCode + "permission " + permissions + "grantResult " + grantResults);
        // The request code is the data type that checkPermissions passed to requestAppPermissions.
        // Only the first result decides: a two-permission request answered {PERMISSION_GRANTED,
        // PERMISSION_DENIED} enables the class. An empty result array, as delivered when the
        // request is interrupted, changes nothing.
        if (grantResults.length > 0) {
            JioSwitchApplication.setPermissionAsked(requestCode);
            handlePermissionResult(requestCode, grantResults[0]);
        }
        logger.info("SenderListMergeClassesActivity", "onRequestPermissionsResult: permissions: " + Arrays.toString(permissions));
        logger.info("SenderListMergeClassesActivity", "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResults));
    }

    @Override
    protected void onResume() {
        logger.debug("SenderListMergeClassesActivity", "onResume");
        super.onResume();

        clearCountsOnRemove = false;

        // The list is rebuilt on resume only once the counts are loaded and while no single-type
        // screen is wanted.
        if (countsLoaded) {
            if (!needsIndividualScreen) {
                updateFragment();
            }
        }

        // A cancel that arrived while the UI was not valid is handled now.
        if (cancelPendingOnResume) {
            cancelPendingOnResume = false;
            onTransferCancelled();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * @param dataType the predefined integer constant default assigned to the data type
     */
    public void applySelectAll(int dataType) {
        // Dispatches select-all to the refresh method of the five selectable media and file types;
        // any other type is left unchanged. Each refresh applies allDataSelected, the state copied
        // at the last checkbox click.
        if (dataType == 14) {
            refreshVideoList();
        }
        if (dataType == 13) {
            refreshPhotoList();
        }
        if (dataType == 12) {
            refreshAudioList();
        }
        if (dataType == 11) {
            refreshAppList();
        }
        if (dataType == 7) {
            refreshDocumentList();
        }
    }

    /**
     * Shows a please-wait, then counts the type at once on older platforms or, from Marshmallow
     * on, after checking which of the given permissions still need granting.
     */
    protected void checkPermissions(final String[] permissions, final int dataType) {
        /*
         * show a please-wait while we check for other user permissions for this data class
         */
        long startTime = System.currentTimeMillis();
        logger.debug("SenderListMergeClassesActivity", "checkPermissions: turnOnPleaseWait: " + startTime);
        turnOnPleaseWait(startTime);

        // Before Marshmallow permissions are granted at install time, so counting starts directly.
        if (!isAtLeastMarshmallow()) {
            initItemCount(dataType);
        } else {
            final List<String> permissionList = Arrays.asList(permissions);
            // The check runs on a new plain thread; when nothing needs requesting it calls
            // initItemCount from that thread too, and the counting callbacks then lead to
            // updateCountUi, which ends the please-wait.
            Runnable checkPermissionsTask = new Runnable() {
                @Override
                public void run() {
                    logger.info("SenderListMergeClassesActivity", "checkPermissions: " + permissionList);
                    String[] toBeRequested = getPermissionsRequired(permissionList);
                    logger.info("SenderListMergeClassesActivity", "checkPermissions: " + Arrays.toString(toBeRequested));
                    if (toBeRequested.length > 0) {
                        // The data type doubles as request code, which onRequestPermissionsResult
                        // passes on to handlePermissionResult.
                        requestAppPermissions(toBeRequested, dataType);
                    } else {
                        initItemCount(dataType);
                    }
                }
            };
            new Thread(checkPermissionsTask).start();
        }
    }

    ///////////////////////////////////
    // FileSelectionFragment.FileSelectionListener methods
    ///////////////////////////////////

    @Override
    public void onDataTypeSelected(String description) {
        // Pops the file selection fragment pushed by replaceFragment, returning to whatever
        // fragment lies below it.
        getSupportFragmentManager().popBackStackImmediate();

        JioFileManager dataManager = (JioFileManager) transferManagers.get(7);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null && currentFragment instanceof DataClassListFragment) {
            DataClassListFragment fragment = (DataClassListFragment) currentFragment;
            int totalCount = dataManager.getSelectedCount();
            long totalLength = dataManager.getSelectedBytes();
            logger.info("SenderListMergeClassesActivity", "onCompleted: documentManager.totalItemsToTransfer " + totalCount);
            logger.info("SenderListMergeClassesActivity", "onCompleted: documentManager.totalBytesToTransfer " + totalLength);
            // The byte total is rebuilt from scratch over the selected classes. Example: documents
            // now 3 files of 2 MB in all and photos selected with 10 MB give 12 MB for the
            // estimate.
            totalBytesToTransfer = 0L;
            /*
                DataClassInfo required for checking if Checkbox is selected is updated
                with selected File Information
             */
            ArrayList<DataClassInfo> supportedDataClassArrayList = getDataClassesForTransfer(true);
            for (DataClassInfo info : supportedDataClassArrayList) {
                // The class is matched by its label, so description must equal a DataClassInfo
                // label for its count to change; a document selection of zero files deselects it.
                if (info.getLabel().equals(description)) {
                    info.setSelected(totalCount > 0);
                    info.setBytes(totalLength);
                    info.setCount(totalCount);
                    fragment.updateDataClassCount(description, totalCount);
                }
                if (info.isSelected()) {
                    totalBytesToTransfer += info.getBytes();
                }
            }
            logger.info("SenderListMergeClassesActivity", "onCompleted: supportedDataClassArrayList " + supportedDataClassArrayList);
            logger.info("SenderListMergeClassesActivity", "onCompleted: updateTransferTimeEstimate .. mTotalBytesToTransfer=" + totalBytesToTransfer);
            fragment.showTimeEstimate(totalBytesToTransfer);
        } else {
            // If another fragment is on top, the list is simply rebuilt.
            updateFragment();
        }
    }

    @Override
    public void searchFiles(String keyword) {
        // Filters the document manager's list by keyword and shows it in the current file
        // fragment, or pushes a new one when none is on top.
        JioFileManager dataManager = (JioFileManager) transferManagers.get(7);
        ArrayList<TransferItem> fileListByKeyword = dataManager.getFileList(keyword);

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null && currentFragment instanceof FileSelectionFragment) {
            logger.debug("SenderListMergeClassesActivity", "searchFiles: \"" + keyword + "\" update current fragment");
            FileSelectionFragment fragment = (FileSelectionFragment) currentFragment;
            fragment.setFileList(fileListByKeyword);
        } else {
            logger.debug("SenderListMergeClassesActivity", "searchFiles: \"" + keyword + "\" need new fragment");
            Fragment fileSelectionFragmentInst = FileSelectionFragment.newInstance(cardAction, fileListByKeyword);
            replaceFragment(fileSelectionFragmentInst, "FileSelectionFragment");
        }
    }

    @Override
    public void setKeepFiles(boolean keep) {
        logger.debug("SenderListMergeClassesActivity", "discardSelection: " + keep);
        final JioFileManager manager = (JioFileManager) transferManagers.get(7);
        // Keeping applies the manager's pending updates; discarding calls nextBatchToAnnounce
        // instead. Either way the file fragment reloads its list on the handler.
        if (keep) {
            manager.applyPendingUpdates();
        } else {
            manager.nextBatchToAnnounce();
        }
        refreshFileFragment();
    }

    /**
     * Both variants share the tag filedeletedialogtag, which onNegativeClick uses to route the
     * second button.
     */
    public void showFileDeleteDialog(boolean isAllFilesDeleteSucess) {

        String contentText = getResources().getString(R.string.resend_delete_dialog_msg);
        String positiveButton = null;
        String negativeButton = null;
        // true shows a single OK button with a null negative label; false offers Review as
        // positive and Send anyway as negative button.
        if (isAllFilesDeleteSucess) {
            positiveButton = getResources().getString(R.string.button_ok);
            TwoButtonDialogFragment yesNoDialog = TwoButtonDialogFragment.newInstance(null, contentText, positiveButton, negativeButton);
            yesNoDialog.show(getSupportFragmentManager(), "filedeletedialogtag");
        } else {
            positiveButton = getResources().getString(R.string.review_text);
            negativeButton = getResources().getString(R.string.send_anyway_text);
            TwoButtonDialogFragment yesNoDialog = TwoButtonDialogFragment.newInstance(null, contentText, positiveButton, negativeButton);
            yesNoDialog.show(getSupportFragmentManager(), "filedeletedialogtag");
        }
    }

    /**
     * Called once the items of a data type have been counted, to update the GUI to reflect the item count and
     * the estimated time to transfer.
     *
     * @param dataType  the id of the data class affected by this update
     * @param itemCount the number of items available on the local device for this data type
     */
    protected void updateCountUi(final int dataType, final int itemCount) {
        logger.info("SenderListMergeClassesActivity", "updateUIForCount: dataType=" + dataType + ", itemCount=" + itemCount + ", mNeedToShowIndividualScreen? " + needsIndividualScreen);
        // Select-all runs only for a new transfer with no single-type screen pending and, except
        // for type 7, only when items were counted. Example: photos counted at 0 are not selected;
        // documents at 0 are still refreshed.
        if (!needsIndividualScreen && ((itemCount > 0) || (dataType == 7)) && isNewTransfer()) {
            applySelectAll(dataType);
            updateSelectedSupportedLocalDataClasses();
        }
        final DataManager manager = transferManagers.get(dataType);
        logger.info("SenderListMergeClassesActivity", "updateUIForCount: after dataType=" + dataType + ", mClassItemsTotal=" + manager.itemsTotal);
        logger.info("SenderListMergeClassesActivity", "updateUIForCount: mTotalItemsToTransfer=" + totalItemsToTransfer);
        // The UI part runs on the handler, so fragment lookups and the please-wait change happen
        // there whichever thread reported the count.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                logger.debug("SenderListMergeClassesActivity", "updateUIForCount: turnOffPleaseWait: " + startTime);
                turnOffPleaseWait(startTime);

                // Checkbox mode only refreshes the list and its estimate; the estimate is skipped
                // once isManagerFinished reports the type finished.
                if (individualMode) {
                    DataClassListFragment fragment = (DataClassListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null) {
                        fragment.refreshAdapter();
                        if (!isManagerFinished(dataType)) {
                            fragment.showTimeEstimate(totalBytesToTransfer);
                        }
                    }
                } else {
                    // After a button press the type's own selection screen opens when one is
                    // wanted and the type has items; otherwise card transfers open the card-mode
                    // screen and a new transfer stays on the list.
                    if ((needsIndividualScreen) && (itemCount > 0)) {
                        showDataTypeFragment(dataType);
                    } else {
                        if ((isSending) || (cardStatus) || (summaryStatus)) {
                            showCardSelectionFragment(dataType);
                        }
                    }
                }
            }
        };
        handler.post(runnable);
    }

    @Override
    public void onCheckBoxPressed(DataClassCheckBox checkBox) {
        logger.info("SenderListMergeClassesActivity", "onCheckboxClicked: checkbox is selected? " + checkBox.isChecked());

        // The checkbox tag carries the DataClassInfo of its row; its selection state becomes
        // allDataSelected, which the refresh and restore methods later apply to every item of the
        // type.
        DataClassInfo info = (DataClassInfo) checkBox.getTag();
        int dataType = info.getType();
        boolean isPermitted = info.isPermitted();
        allDataSelected = info.isSelected();

        logger.info("SenderListMergeClassesActivity", "onCheckboxClicked: checkBoxID " + checkBox.getId() + " dataType " + dataType + ", permitted? " + isPermitted + ", all data selected? " + allDataSelected);
        // Checkbox mode makes initItemCount reapply the selection for card transfers and makes
        // updateCountUi refresh the list instead of opening a screen; onButtonPressed clears it.
        individualMode = true;
        switch (dataType) {
            // Each type asks for its own read and write permissions; the storage pair covers the
            // five media and file types, and unlisted types do nothing.
            case 3:
                requestPermissionsFor(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, dataType, isPermitted);
                break;
            case 6:
                requestPermissionsFor(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, dataType, isPermitted);
                break;
            case 9:
                requestPermissionsFor(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, dataType, isPermitted);
                break;
            case 8:
                requestPermissionsFor(new String[]{Manifest.permission.READ_SMS}, dataType, isPermitted);
                break;
            case 13:
            case 14:
            case 12:
            case 11:
            case 7:
                requestPermissionsFor(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, dataType, isPermitted);
                break;
            default:
                break;
        }
    }

    /**
     * Handles a cancel of the transfer signalled by the peer.
     */
    @Override
    public void onTransferCancel() {
        if (needToDiscoverPeers) {
            logTransferMessage("Cancelled data transfer.");
        }
        needToDiscoverPeers = false;

        // The log is finalised and the please-wait cleared even when the UI part must wait for
        // onResume.
        finaliseTransferLog();
        long endTime = System.currentTimeMillis();
        logger.error("SenderListMergeClassesActivity", "didReceiveTransferCancel: turnOffPleaseWait: " + endTime);
        turnOffPleaseWait(endTime);

        // if the UI is not valid yet, the cancel is handled later
        if (isUIValid()) {
            onTransferCancelled();
        } else {
            cancelPendingOnResume = true;
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // For the discard dialog the positive button calls hasSelection on the active fragment;
        // the Review button of the deleted-files dialog only dismisses it.
        if ("discarddialogtag".equals(dialog.getTag())) {
            transferCallback.hasSelection();
        }
        dialog.dismiss();
    }

    /**
     * Updates the item and byte counts of a data class and, if supported, adds them to the transfer totals.
     *
     * @param dataType  the data class ID
     * @param itemCount the count of items for this data class
     * @param bytes     the count of bytes for this data class
     */
    void updateItemCountState(int dataType, int itemCount, long bytes) {
        DataClassInfo info = dataClasses.get(dataType);
        logger.info("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync: info=" + info);
        // A type absent from dataClasses changes nothing but the log.
        if (info != null) {
            // set transfer status here where count is updated
            info.setItemsSent(0);
            info.setCount(itemCount);
            info.setSelectionIndex(itemCount);
            info.setBytesSent(0L);
            info.setBytes(bytes);

            // Each call adds to the running totals rather than replacing them, so reporting one
            // type twice counts it twice.
            if (info.isSupported()) {
                addTotalItems(itemCount);
                addTotalBytes(bytes);
            }
            // A class with no items is deselected.
            if (itemCount <= 0) {
                info.setSelected(false);
            }
        }
        logger.debug("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + dataType + "] items = " + itemCount + ", total items = " + totalItemsToTransfer);
        logger.debug("SenderListMergeClassesActivity", "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + dataType + "] bytes = " + bytes + ", total bytes = " + totalBytesToTransfer);
    }

    @Override
    public void setNeedsIndividualScreen(boolean showIndividualScreen) {
        needsIndividualScreen = showIndividualScreen;
    }


    /**
     * Reads the per-type counts recorded for the card on a background thread and applies them on
     * the main thread.
     */
    private class LoadTransferCountsTask extends AsyncTask<Long, Void, HashMap<Integer, Integer>> {
        @Override
        protected HashMap<Integer, Integer> doInBackground(Long... cardId) {
            // initTransferState(true) runs on the background thread before the card counts are
            // read.
            initTransferState(true);
            HashMap<Integer, Integer> result = null;
            // Send and summary cards use the actual counts recorded for card id cardId[0], a
            // resume card the expected counts; a new transfer gets null, which applyItemCounts
            // treats as no card data.
            if (!isNewTransfer() && !cardStatus) {
                result = CardManager.getInstance(SenderListMergeClassesActivity.this).getActualItemCounts(cardId[0]);
            } else if (cardStatus) {
                result = CardManager.getInstance(SenderListMergeClassesActivity.this).getExpectedItemCounts(cardId[0]);
            }

            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.unannounced_files"); //Remove any pending announce files for this run
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the task starts, so onResume does not rebuild the list until
            // onPostExecute sets it again.
            countsLoaded = false;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, Integer> result) {
            // Ends the please-wait started in onCreate.
            turnOffPleaseWait(System.currentTimeMillis());
            dataClassCounts = result;
            applyItemCounts();
            countsLoaded = true;
            // When the activity is not visible, onResume rebuilds the list later, now that
            // countsLoaded is true.
            if (isVisible) {
                updateFragment();
            }
        }
    }

    private void showWifiDirectActivity() {
        logger.info("SenderListMergeClassesActivity", "showWifiDirectScreen");
        Intent intent = new Intent(this, WifiDirectActivity.class);
        // Passes the transfer type, peer type, this activity's intent as return target and the
        // card state to WifiDirectActivity.
        intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
        intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
        intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        intent.putExtra("card_details", cardDetails);
        intent.putExtra("cardStatus", cardStatus);

        // The estimate for the current byte total is multiplied by 1000 and floored; it is only
        // logged.
        long transferTimeEstimate = (long) Math.floor(getTransferTimeEstimate(totalBytesToTransfer) * 1000L);
        logger.debug("SenderListMergeClassesActivity", "Transfer Estimate= " + transferTimeEstimate);

        startNextActivity(intent, false);
    }

    /**
     * Marks as supported only the data types recorded on the card, giving each its recorded count
     * and configuring its manager; other types become unsupported. Example: card counts {13: 20}
     * make type 13 supported with count 20 and every other type unsupported.
     */
    private void applyItemCounts() {
        if (dataClassCounts != null && dataClassCounts.size() > 0) {
            for (int dataType : dataClasses.keySet()) {
                if (dataClassCounts.containsKey(dataType)) {
                    int dataTypeTotal = dataClassCounts.get(dataType);
                    DataManager manager = transferManagers.get(dataType);
                    // The manager is verbose only for a send card, paused only for a summary card,
                    // and receives the card id and status.
                    manager.setVerbose(this.isSending);
                    manager.setPaused(summaryStatus);
                    manager.setStartTime(transferStartTime);
                    manager.setSourceName(cardStatusText);

                    DataClassInfo info = dataClasses.get(dataType);
                    info.setCount(dataTypeTotal);
                    info.setSupported(true);

                    // Send and resume cards preselect non-record classes; record classes keep
                    // their current selection.
                    if ((isSending || cardStatus) && !manager.isRecordManager()) {
                        info.setSelected(true);
                    }
                } else {
                    DataClassInfo info = dataClasses.get(dataType);
                    info.setSupported(false);
                }
            }
        } else {
            // A card with no recorded counts leaves no class supported; a new transfer keeps the
            // states from initTransferState.
            if (!isNewTransfer()) {
                for (int dataType : dataClasses.keySet()) {
                    DataClassInfo info = dataClasses.get(dataType);
                    info.setSupported(false);
                }
            }
        }
    }

    private void refreshFileFragment() {

        // Asks the file fragment, if on top, to reload its list; posted to the handler because it
        // is also called from the ThreadManager task in updateFileSelection.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (currentFragment != null && currentFragment instanceof FileSelectionFragment) {
                    FileSelectionFragment fragment = (FileSelectionFragment) currentFragment;
                    fragment.resetFileList();
                }
            }
        });
    }

    /**
     * Enables the data type and counts its items if the permission was granted, disables it otherwise.
     *
     * @param requestCode indicates the data type
     * @param permission  {@link PackageManager#PERMISSION_GRANTED} if the permission was granted
     */
    private void handlePermissionResult(int requestCode, int permission) {
        // A grant enables the class and counts it; a denial deselects it and reports zero items,
        // so updateCountUi still clears the please-wait and skips select-all for every type but 7.
        if (PackageManager.PERMISSION_GRANTED == permission) {
            setDataClassEnabled(true, requestCode);
            initItemCount(requestCode);
        } else {
            setDataClassEnabled(false, requestCode);
            int items = 0;
            updateCountUi(requestCode, items);
        }
    }

    /**
     * Applies allDataSelected to every app: selected takes the whole list and the manager's full
     * totals, unselected clears the list and zeroes them. Example: 12 apps of 300 MB give 12 and
     * 300 MB, or 0 and 0, which then feed initDataClass.
     */
    private void refreshAppList() {
        final AppManager manager = (AppManager) transferManagers.get(11);
        ArrayList<AppDescription> appsToTransfer = manager.getApps();
        for (final AppDescription description : appsToTransfer) {
            description.setUpdated(allDataSelected);
            description.setSelected(allDataSelected);
        }
        if (allDataSelected) {
            manager.setSelectedInstallApps(appsToTransfer);
            setDataManagerTotals(manager, manager.itemsTotal, manager.bytesTotal);
        } else {
            manager.setSelectedInstallApps((ArrayList<AppDescription>) null);
            setDataManagerTotals(manager, 0, 0L);
        }
        initDataClass(11, manager.selectedCount, manager.selectedBytes);
    }

    private void refreshAudioList() {
        final JioAudioManager manager = (JioAudioManager) transferManagers.get(12);
        // Audio follows the app pattern, starting from the manager's current transfer items.
        List<AudioItem> audioToTransfer = manager.getCurrentTransferItems();
        for (AudioItem item : audioToTransfer) {
            item.setSelected(allDataSelected);
            item.setPartiallySelected(allDataSelected);
        }
        if (allDataSelected) {
            manager.setFilesToTransfer(audioToTransfer);
            setDataManagerTotals(manager, manager.itemsTotal, manager.bytesTotal);
        } else {
            manager.setFilesToTransfer((List<AudioItem>) null);
            setDataManagerTotals(manager, 0, 0L);
        }
        initDataClass(12, manager.selectedCount, manager.selectedBytes);
    }

    private void refreshDocumentList() {
        final JioFileManager documentManager = (JioFileManager) transferManagers.get(7);
        // Documents delegate select-all to the manager, whose selectedCount and selectedBytes are
        // read afterwards.
        documentManager.setSelectAll(allDataSelected);
        initDataClass(7, documentManager.selectedCount, documentManager.selectedBytes);
    }

    private void refreshPhotoList() {
        final PhotoTransferManager manager = (PhotoTransferManager) transferManagers.get(13);
        // Photos follow the app pattern, using the batch returned by nextBatchToAnnounce as the
        // list to select.
        List<TrackItem> photosToTransfer = manager.nextBatchToAnnounce();
        for (TrackItem item : photosToTransfer) {
            item.setSelected(allDataSelected);
            item.setPartiallySelected(allDataSelected);
        }
        if (allDataSelected) {
            manager.setPhotosToSend(photosToTransfer);
            setDataManagerTotals(manager, manager.itemsTotal, manager.bytesTotal);
        } else {
            manager.setPhotosToSend((List<TrackItem>) null);
            setDataManagerTotals(manager, 0, 0L);
        }
        initDataClass(13, manager.selectedCount, manager.selectedBytes);
    }

    ///////////////////////////////////

    private void refreshVideoList() {
        final VideoManager manager = (VideoManager) transferManagers.get(14);
        // Videos follow the app pattern, using the manager's file list.
        List<MediaItem> videosToTransfer = manager.getFilesList();
        for (MediaItem item : videosToTransfer) {
            item.setSelected(allDataSelected);
            item.setPartiallySelected(allDataSelected);
        }
        if (allDataSelected) {
            manager.setSelectedItems(videosToTransfer);
            setDataManagerTotals(manager, manager.itemsTotal, manager.bytesTotal);
        } else {
            manager.setSelectedItems((List<MediaItem>) null);
            setDataManagerTotals(manager, 0, 0L);
        }
        initDataClass(14, manager.selectedCount, manager.selectedBytes);
    }

    /**
     * An unpermitted class goes through checkPermissions; a permitted one shows the please-wait
     * and counts at once.
     */
    private void requestPermissionsFor(String[] permissions, int dataType, boolean isPermitted) {
        if (!isPermitted) {
            checkPermissions(permissions, dataType);
        } else {
            long startTime = System.currentTimeMillis();
            turnOnPleaseWait(startTime);
            initItemCount(dataType);
        }
    }

    /**
     * Sets the permission state of the data class, and deselects it if not granted.
     *
     * @param isGranted true if the permission for the data class was granted
     * @param dataType  the requested data class
     */
    private void setDataClassEnabled(boolean isGranted, int dataType) {
        DataClassInfo info = dataClasses.get(dataType);
        info.setPermitted(isGranted);
        if (!isGranted) {
            info.setSelected(false);
        }
    }

    private void signalReceiverToCancel() {
        logger.info("SenderListMergeClassesActivity", "signalReceiverToCancel");
        // Asks the replication client to cancel; used by the cancel-confirm and exit buttons.
        JioReplicationClient.getInstance().cancelTransfer();
    }

    /**
     * Starts the transfer session for the card: a new one unless the card is a send whose recorded counts
     * all match or which was cancelled.
     */
    private void finishTransferWithResult() {
        // Starts as a new session; only a send card can reuse the card's session. Each non-record
        // type's recorded count is compared with the media manager's selectedCount: a mismatch on
        // a card not cancelled forces a new session, while a cancelled card stops at its first
        // non-record type and reuses the session.
        boolean newSession = true;
        if (cardDetails.isSending()) {
            newSession = false;
            for (int dataType : dataClassCounts.keySet()) {
                DataManager manager = transferManagers.get(dataType);
                if (!manager.isRecordManager()) {
                    JioMediaManager mediaManager = (JioMediaManager) manager;
                    final int items = dataClassCounts.get(dataType);
                    // Example: card counts {13: 5} with 5 photos selected and status completed
                    // keep the card session; 4 selected start a new one with id -1 and status
                    // unknown.
                    if ((items != mediaManager.selectedCount) && !cardDetails.getStatus().equalsIgnoreCase("cancelled")) {
                        newSession = true;
                        break;
                    }
                    if (cardDetails.getStatus().equalsIgnoreCase("cancelled")) {
                        break;
                    }
                }
            }
        }
        if (newSession) {
            startTransferSession(0, -1L, "unknown");
        } else {
            startTransferSession(0, cardDetails.getId(), cardDetails.getStatus());
        }
    }

    /**
     * Loads the items of an unselected data class and applies the current select-all state to them.
     */
    private void prepareSelection(int dataType) {
        // Only a class not yet selected is prepared, and each manager loads its items only when it
        // has no selection list yet, then takes allDataSelected. The selected-classes state is
        // updated in every case.
        if (!(transferManagers == null || dataClasses == null)) {
            DataClassInfo info = dataClasses.get(dataType);
            if (!info.isSelected()) {
                DataManager manager = transferManagers.get(dataType);
                if (dataType == 14) {
                    VideoManager videoManager = (VideoManager) manager;
                    if (videoManager.getSelectedItems() == null) {
                        videoManager.loadVideos();
                        videoManager.setAllSelected(allDataSelected);
                    }
                }
                if (dataType == 13) {
                    PhotoTransferManager photoManager = (PhotoTransferManager) manager;
                    if (photoManager.getSelectedPhotos() == null) {
                        photoManager.loadAllPhotos();
                        photoManager.setAllSelected(allDataSelected);
                    }
                }
                if (dataType == 12) {
                    JioAudioManager audioManager = (JioAudioManager) manager;
                    if (audioManager.getSelectedAudio() == null) {
                        audioManager.loadItems();
                        audioManager.setAllAudioSelected(allDataSelected);
                    }

                }
                if (dataType == 11) {
                    AppManager appManager = (AppManager) manager;
                    if (appManager.getSelectedInstallApps() == null) {
                        appManager.loadApps();
                        appManager.setAllSelected(allDataSelected);
                    }
                }

                if (dataType == 7) {
                    JioFileManager fileManager = (JioFileManager) manager;

                    // Document selection uses the cached selectedFiles, filled and marked only
                    // while the cache is empty.
                    if (selectedFiles.isEmpty()) {
                        selectedFiles = new ArrayList<TransferItem>(fileManager.getSelectedItems().values());
                        fileManager.setItemsSelected(allDataSelected, selectedFiles);
                    }
                }
            }
        }

        updateSelectedSupportedLocalDataClasses();
    }

    private void startTransferOverUSB() {
        // Opens SenderTransferPrepareActivity with the transfer type, peer type and this intent as
        // return target; reached when the replication client already uses the USB service.
        logger.info("SenderListMergeClassesActivity", "startTransferOverUSB");
        Intent intent = new Intent(this, SenderTransferPrepareActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
        intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
        intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        startNextActivity(intent, true);
    }

    private void restoreDataClass(int dataType) {
        // Reapplies allDataSelected to the type's whole manager without reloading items; type 7
        // applies it to the cached selectedFiles.
        if (!(transferManagers == null || dataClasses == null)) {
            DataManager manager = transferManagers.get(dataType);
            if (dataType == 14) {
                VideoManager videoManager = (VideoManager) manager;
                videoManager.setAllSelected(allDataSelected);
            }
            if (dataType == 13) {
                PhotoTransferManager photoManager = (PhotoTransferManager) manager;
                photoManager.setAllSelected(allDataSelected);
            }
            if (dataType == 12) {
                JioAudioManager audioManager = (JioAudioManager) manager;
                audioManager.setAllAudioSelected(allDataSelected);
            }
            if (dataType == 11) {
                AppManager appManager = (AppManager) manager;
                appManager.setAllSelected(allDataSelected);
            }

            if (dataType == 7) {
                JioFileManager fileManager = (JioFileManager) manager;
                fileManager.setItemsSelected(allDataSelected, selectedFiles);
            }

        }

        updateSelectedSupportedLocalDataClasses();
    }

    private void startReceiveActivity() {
        // Opens JioSnwFileShareActivity, reached only when the transfer type is 2, with the same
        // extras as the other screens but no card state.
        Intent recvIntent = new Intent(this, JioSnwFileShareActivity.class);
        recvIntent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
        recvIntent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
        recvIntent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        startNextActivity(recvIntent, false);
    }

    private void showDataTypeFragment(int dataType) {
        // The last fragment argument is 1 for a send card and 0 otherwise; the media fragments
        // also receive the current totals.
        boolean tick = (isSending) ? true : false;
        switch (dataType) {
            case 13:
                replaceFragment(PhotoSelectionFragment.newInstance(totalBytesToTransfer, totalItemsToTransfer, null, tick ? 1 : 0), "PHOTOLIST");
                break;
            case 14:
                replaceFragment(VideoSelectionFragment.newInstance(totalBytesToTransfer, totalItemsToTransfer, null, tick ? 1 : 0), "VIDEOLIST");
                break;
            case 12:
                replaceFragment(AudioSelectionFragment.newInstance(totalBytesToTransfer, totalItemsToTransfer, tick ? 1 : 0), "AUDIOLIST");
                break;
            case 11:
                replaceFragment(AppSelectionFragment.newInstance(totalBytesToTransfer, totalItemsToTransfer, tick ? 1 : 0), "APPLIST");
                break;
            case 7:
                // Documents open only for a new transfer, listing the top-level files.
                if (isNewTransfer()) {
                    final JioFileManager documentManager = (JioFileManager) transferManagers.get(7);
                    ArrayList<TransferItem> fileData = documentManager.getTopLevelFileList();
                    Fragment fragment = FileSelectionFragment.newInstance(cardAction, fileData);
                    replaceFragment(fragment, "FileSelectionFragment");
                    setDrawerLockAndTitle(1, getString(R.string.data_type_documents));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the analytics events for each selected data class of the transfer.
     */
    private void updateAnalyticsEvents() {

        // Each of the seven listed types is looked up in the shared dataClasses map and, when
        // selected, its string array of event names is sent.
        int dataClasses2 = BasePeerTransferActivity.dataClasses.size();
        logger.debug("SenderListMergeClassesActivity", "updateGoogleAnalyticsEvents sDataClasses = " + dataClasses2);
        if (BasePeerTransferActivity.dataClasses.get(13).isSelected()) {
            String[] EntriesListItemsPhotos = getResources().getStringArray(R.array.ds_check_item_Photos);
            eventSender.sendEvents(EntriesListItemsPhotos, getApplicationContext());
        }
        if (BasePeerTransferActivity.dataClasses.get(14).isSelected()) {
            String[] EntriesListItemsVideo = getResources().getStringArray(R.array.ds_check_item_Videos);
            eventSender.sendEvents(EntriesListItemsVideo, getApplicationContext());
        }
        if (BasePeerTransferActivity.dataClasses.get(12).isSelected()) {
            String[] EntriesListItemsAudio = getResources().getStringArray(R.array.ds_check_item_Music);
            eventSender.sendEvents(EntriesListItemsAudio, getApplicationContext());
        }
        //doucment check status
        if (BasePeerTransferActivity.dataClasses.get(7).isSelected()) {
            String[] documentAnalEvents = getResources().getStringArray(R.array.ds_check_item_Documents);
            eventSender.sendEvents(documentAnalEvents, getApplicationContext());
        }

        if (BasePeerTransferActivity.dataClasses.get(6).isSelected()) {
            String[] EntriesListItemsCalendar = getResources().getStringArray(R.array.ds_check_item_Calendar);
            eventSender.sendEvents(EntriesListItemsCalendar, getApplicationContext());
        }
        if (BasePeerTransferActivity.dataClasses.get(3).isSelected()) {
            String[] EntriesListItemsContacts = getResources().getStringArray(R.array.ds_check_item_Contacts);
            eventSender.sendEvents(EntriesListItemsContacts, getApplicationContext());
        }
        if (BasePeerTransferActivity.dataClasses.get(11).isSelected()) {
            String[] apppEvents = getResources().getStringArray(R.array.ds_check_item_Apps);
            eventSender.sendEvents(apppEvents, getApplicationContext());
        }
    }

    private void updateTransferCount(int dataType) {
        // Sets the class's selection index to the manager's itemsTotal; onProgressUpdate calls it
        // for card transfers.
        if (!(transferManagers == null || dataClasses == null)) {
            DataManager manager = transferManagers.get(dataType);
            DataClassInfo info = dataClasses.get(dataType);

            info.setSelectionIndex(manager.itemsTotal);
        }
    }

    private boolean isUsbConnected() {
        boolean result = JioReplicationClient.getInstance().isUsingUsbService();
        return result;
    }

    private boolean isReceiveMode() {
        int transferType = this.transferType;
        boolean result = (transferType == 2);
        return result;
    }

    /**
     * Removes this activity's listeners from the replication client.
     */
    @Override
    protected void clearListeners() {
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.unsetDeviceDiscoveryListener(this);
        client.unsetClientListener(this);
        // Sending the transfer log is part of every call, so it happens on each pause and on
        // destroy.
        sendTransferLog();
    }

    @Override
    public void onDataClassSelected(int dataType) {
        // Only the five storage-permission types react, by checking permissions before counting;
        // others are ignored.
        switch (dataType) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 7:
                checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, dataType);
                break;
            default:
                break;
        }
    }

    @Override
    public void openFolderById(long uniqueId) {
        // Lists the children of the folder with this id and shows them the same way searchFiles
        // does.
        JioFileManager documentManager = (JioFileManager) transferManagers.get(7);
        ArrayList<TransferItem> fileListById = documentManager.getFileListByParent(uniqueId);

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null && currentFragment instanceof FileSelectionFragment) {
            logger.debug("SenderListMergeClassesActivity", "listFiles: folder " + uniqueId + " .. update current fragment");
            FileSelectionFragment fragment = (FileSelectionFragment) currentFragment;
            fragment.setFileList(fileListById);
        } else {
            logger.debug("SenderListMergeClassesActivity", "listFiles: folder " + uniqueId + " .. need new fragment");
            Fragment fileSelectionFragmentInst = FileSelectionFragment.newInstance(cardAction, fileListById);
            replaceFragment(fileSelectionFragmentInst, "FileSelectionFragment");
        }
    }

    @Override
    public void updateFileSelection(TransferItem file, LinkedList<TransferItem> strackFolder) {
        final JioFileManager manager = (JioFileManager) transferManagers.get(7);
        long startTime = System.currentTimeMillis();

        // The please-wait is shown only while the manager reports itself locked.
        if (manager.isLocked()) {
            logger.error("SenderListMergeClassesActivity", "updateFileSelection: turnOffPleaseWait: " + startTime);
            turnOnPleaseWait(startTime);
        }

        // The selection update runs through ThreadManager; afterwards the file fragment reloads on
        // the handler and the wait ends if the manager is no longer locked.
        Runnable updateFileSelectionTask = new Runnable() {
            @Override
            public void run() {
                manager.updateFileSelection(file, strackFolder);
                refreshFileFragment();
                if (!manager.isLocked()) {
                    turnOffPleaseWait(startTime);
                }
            }
        };

        ThreadManager.getInstance().execute(updateFileSelectionTask, "updateFileSelection");
    }


    private void replaceFragment(Fragment fragment, String tag) {

        try {
            // Adds the fragment over the current one and records the step on the back stack, so
            // popBackStackImmediate in onDataTypeSelected and doNextStepTransaction returns to the
            // list. Nothing is added while finishing or while the container holds no fragment.
            if (!isFinishing()) {
                // The file fragment, if on top, is asked to reload before it is covered.
                refreshFileFragment();
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
                    return;
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.fragment_container, fragment, tag);
                t.addToBackStack(null);
                t.commit();
                t.show(fragment);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {

        if ("discarddialogtag".equals(dialog.getTag())) {
            // The discard dialog's negative button refreshes the active fragment's list.
            transferCallback.refreshList();
        } else if ("filedeletedialogtag".equals(dialog.getTag())) {
            // Send anyway proceeds to Wi-Fi Direct only with items and bytes left to send;
            // otherwise the list is rebuilt.
            if (totalBytesToTransfer > 0L && totalItemsToTransfer > 0) {
                showWifiDirectActivity();
            } else {
                updateFragment();
            }
        }
        dialog.dismiss();
    }

    @Override
    public void onDone() {

        // Asks whether to discard the selection; the answer returns through onPositiveClick or
        // onNegativeClick with tag discarddialogtag.
        String exit_title = getString(R.string.discard_dialog_title);
        String exit_msg = getString(R.string.discard_dialog_msg);
        String positiveButton = getString(R.string.discard_dialog_positive_button);
        String negativeButton = getString(R.string.discard_dialog_negative_button);
        TwoButtonDialogFragment yesNoDialog = TwoButtonDialogFragment.newInstance(exit_title, exit_msg, positiveButton, negativeButton);
        yesNoDialog.show(this.getSupportFragmentManager(), "discarddialogtag");
    }

    @Override
    public void onButtonPressed(Button button) {
        logger.debug("SenderListMergeClassesActivity", "onButtonPressed(" + button + ")");
        individualMode = false;
        // getButtonTag yields a data type for the data class buttons and a string resource id for
        // the others; both kinds share this switch.
        int buttonId = getButtonTag(button);
        switch (buttonId) {
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
                // Data class buttons check storage permissions, which lead to counting and then to
                // updateCountUi opening the type's screen.
                checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, buttonId);
                break;
            case R.string.button_cancel:
                logger.debug("SenderListMergeClassesActivity", "ask user if they really want to cancel the transfer?");
                showTransferCancelDialog();
                break;
            case R.string.dialog_broken_transfer_ok_button:
                // Each terminal dialog button logs a message and finalises the transfer log before
                // leaving the screen.
                logTransferMessage("Break during data transfer.");
                finaliseTransferLog();
                returnToStart(false);
                break;
            case R.string.dialog_cancel_transfer_cancel_button:
                logger.error("SenderListMergeClassesActivity", "cancel transfer");
                logTransferMessage("Cancelled data transfer.");
                signalReceiverToCancel();
                finaliseTransferLog();
                logger.error("SenderListMergeClassesActivity", "onButtonPressed signalReceiverToCancel");
                // After signalling the peer, the local cancel handling runs at once.
                onTransferCancelled();
                break;
            case R.string.dialog_cancel_transfer_continue_button:
            case R.string.exit_confirm_no:
                logger.error("SenderListMergeClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;
            case R.string.dialog_connection_loss_ok_button:
                logTransferMessage("Connection lost during data transfer.");
                finaliseTransferLog();
                gotoConnectionControl();
                break;
            case R.string.dialog_hotspot_failure_button:
                logTransferMessage("HotSpot failed.");
                finaliseTransferLog();
                logger.error("SenderListMergeClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                returnToStart(false);
                break;
            case R.string.dialog_transfer_resume_no:
                // Declining a resume completes the card's current transfer and restarts the
                // selection from fresh state.
                CardManager.getInstance(SenderListMergeClassesActivity.this).completeCurrentTransfer();
                updateUIForTransferRestart();
                break;
            case R.string.dialog_transfer_resume_yes:
                // Accepting restores the sender state saved for the interrupted transfer;
                // countsLoaded is cleared, so onResume skips rebuilding the list until it is set
                // again.
                initSenderStateFromFile();
                countsLoaded = false;
                logTransferMessage("Resumed transfer. ");
                updateFragment();
                break;
            case R.string.receive_files_from_computer:
                logger.error("SenderListMergeClassesActivity", "onButtonPressed: start Receive ..");
                if (isReceiveMode()) {
                    startReceiveActivity();
                }
                // falls through
            case R.string.done:
                // Reached by both Done and the receive button; either finishes the activity only
                // for a summary card.
                if (summaryStatus) {
                    finish();
                }
                break;
            case R.string.exit_confirm_yes:
                logTransferMessage("User exit during data transfer");
                finaliseTransferLog();
                logger.error("SenderListMergeClassesActivity", "signalReceiverToCancel EXIT");
                signalReceiverToCancel();
                logger.error("SenderListMergeClassesActivity", "exitApp EXIT");
                exitApp(true);
                break;
            case R.string.transfer_start:
                logger.error("SenderListMergeClassesActivity", "onButtonPressed: start transfer .. do we have a USB connection already?");
                // USB takes priority; otherwise a new selection goes to the receive or Wi-Fi
                // Direct screen, and a card transfer marks its current transfer and recounts its
                // classes, continuing in onCardItemCountReady.
                if (isUsbConnected()) {
                    createTransferLogArray();
                    startTransferOverUSB();
                } else if (!isSending && !cardStatus) {
                    if (isReceiveMode()) {
                        startReceiveActivity();
                    } else {
                        createTransferLogArray();
                        showWifiDirectActivity();
                    }
                } else {
                    turnOnPleaseWait(System.currentTimeMillis());
                    // A resume cancels the card's current transfer, a send completes it, before
                    // initCardItemCounts recounts.
                    if (cardStatus) {
                        CardManager.getInstance(SenderListMergeClassesActivity.this).cancelCurrentTransfer();
                        logTransferMessage("Resumed transfer. ");
                    } else {
                        CardManager.getInstance(SenderListMergeClassesActivity.this).completeCurrentTransfer();
                    }
                    initCardItemCounts();
                }
                // countsLoaded is set and analytics are sent on every start path.
                countsLoaded = true;
                updateAnalyticsEvents();
                break;
            default:
                super.onButtonPressed(button);
                break;
        }
    }

    /**
     * Sets the item and byte totals to be transferred by the given manager.
     */
    private void setDataManagerTotals(JioMediaManager manager, int n, long b) {
        manager.selectedCount = n;
        manager.selectedBytes = b;
    }

    @Override
    public void setActiveFragment(BaseFragment callback) {
        // The registered fragment receives back presses and the discard dialog's answers.
        this.transferCallback = callback;
    }

    @Override
    public void setSelectionEnabled(boolean isActive2) {
    }

    @Override
    public void setNewTransfer(boolean isNewTransfer) {
    }

    @Override
    public void doNextStepTransaction(int itemCount, String categoryName) {

        // Returns from the per-type screen to the list, then, for a new transfer, passes the
        // chosen count to the list fragment, updates that class's selection and rebuilds the byte
        // total from all selected classes.
        getSupportFragmentManager().popBackStackImmediate();
        if (isNewTransfer()) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment instanceof DataClassListFragment) {
                DataClassListFragment fragmentInstance = (DataClassListFragment) currentFragment;
                if (currentFragment != null) {
                    logger.info("SenderListMergeClassesActivity", "doNextStepTransaction: updateTransferTimeEstimate(" + totalBytesToTransfer + ")");
                    fragmentInstance.updateDataClassCount(categoryName, itemCount);
                }

                ArrayList<DataClassInfo> supportedDataClassArrayList = getDataClassesForTransfer(true);
                // Example: photos selected with 50 MB and videos returned with 0 items: videos are
                // deselected and the total becomes 50 MB.
                totalBytesToTransfer = 0L;
                // Zero deselects the class and shows its full count again; a negative count
                // changes no selection.
                if (itemCount == 0) {
                    for (DataClassInfo info : supportedDataClassArrayList) {
                        if (info.getLabel().equals(categoryName)) {
                            info.setSelected(false);
                            if (fragmentInstance != null) {
                                fragmentInstance.updateDataClassCount(categoryName, info.getCount());
                            }
                        }
                    }
                } else if (itemCount > 0) {
                    for (DataClassInfo info : supportedDataClassArrayList) {
                        if (info.getLabel().equals(categoryName)) {
                            info.setSelected(true);
                        }
                    }
                }
                for (DataClassInfo info : supportedDataClassArrayList) {
                    if (info.isSelected()) {
                        addTotalBytes(info.getBytes());
                    }
                }
                updateFragment();
                if (fragmentInstance != null) {
                    fragmentInstance.showTimeEstimate(totalBytesToTransfer);
                }
            }
        }
    }

    @Override
    public void onProgressUpdate(int dataType, boolean updateCount,
            int itemsSent, long bytesSent, int totalItems, long totalBytes) {
        // Count updates refresh the class's totals and sent progress and select the class exactly
        // when at least one item was sent.
        if (updateCount) {
            updateDataClassInfo(dataType, totalItems, itemsSent, totalBytes, bytesSent);
            updateDataClassSelection(dataType, itemsSent > 0);
            updateSelectedSupportedLocalDataClasses();
        }
        // For card transfers the selection index also follows the manager's itemsTotal.
        if (!isNewTransfer()) {
            updateTransferCount(dataType);
        }

    }

}
