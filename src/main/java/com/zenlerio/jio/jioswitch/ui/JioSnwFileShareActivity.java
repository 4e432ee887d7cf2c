/*
 * Offers the user's selected items to another device from one screen, in one of two modes: a Wi-Fi
 * Direct peer service, or a hotspot plus a web server on port 9999. onCreate picks the layout and
 * title from SharingState, clears and re-copies the web assets, then picks the mode through
 * isWifiDirectCompatible. Both start paths run collectSelectedItems on a worker thread, which
 * fills itemJsonList with one JSON entry and thumbnail per item while the network side comes up.
 * Access-point details arrive through ActivityHandler (message 28) or onHotSpotReady.
 * updateAccessPoint then shows them with a QR code and starts one FileShareManager fed with the
 * shared lists. The stop button, the exit confirmation and the stop dialog each stop the active
 * mode, delete the thumbnails folder, and either finish or return to StartActivity.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GifTypeRequest;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.hotspot.FileShareManager;
import com.zenlerio.jio.jiocore.hotspot.HotSpotManager;
import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.JioAudioManager;
import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jiocore.model.AppDescription;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.TrackItem;
import com.zenlerio.jio.jiocore.model.TransferItem;
import com.zenlerio.jio.jiocore.model.MediaItem;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.wifidirect.JioWifiDirectManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.elements.AppIconLoader;
import com.zenlerio.jio.jioswitch.ui.fragments.ExitConfirmDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.HotspotEnableDialog;
import com.zenlerio.jio.jioswitch.ui.fragments.PleaseWaitDialogFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.TransferResultDialogFragment;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class JioSnwFileShareActivity extends BasePeerTransferActivity
        implements HotSpotManager.StatusListener, HotspotEnableDialog.OnCancelListener,
        HotspotEnableDialog.OnDismissListener, ExitConfirmDialog.OnButtonPressedListener,
        TransferResultDialogFragment.TransferResultListener{
    private static final FileLogger logger8 = FileLogger.getInstance();
    /**
     * Read once when the class loads; every thumbnail, web-asset and contacts path below is built
     * under this root.
     */
    private static final String storageRoot8 = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Static, so it is shared by all instances: onPleaseWaitShown replaces it and
     * onPleaseWaitDismissed dismisses whichever dialog it holds at that moment.
     */
    private static PleaseWaitDialogFragment waitDialog;
    private static final AnalyticsEventSender buttonHelper = AnalyticsEventSender.getInstance();
    /**
     * Static, and assigned only in startFileSharing. The hotspot-mode stop paths call
     * stopFileSharing on it, so they rely on that method having run.
     */
    private static HotSpotManager shareServer = null;
    /**
     * Generated once per activity instance. startFileSharing passes it as the hotspot password and
     * onHotSpotReady displays it.
     */
    private final String accessPassword = generatePassword();
    /**
     * Created during construction on the main thread, so the handler is bound to the main looper;
     * it is given to JioWifiDirectManager in Wi-Fi Direct mode.
     */
    private final Handler messageHandler = new ActivityHandler(this);
    /**
     * Filled by the collection worker. This same list object is what shareServer.configure and
     * FileShareManager.setPendingFutures receive, possibly while the worker is still adding to it.
     */
    List<JSONObject> itemJsonList = new ArrayList<JSONObject>();
    /**
     * Holds one map per selected data type, with string values for "dataType" and "count".
     * buildSharingSummary appends to it on the UI thread, and FileShareManager.setFileList
     * receives it.
     */
    List<HashMap<String,String>> itemSummaryList = new ArrayList<HashMap<String,String>>();
    /**
     * Only a starting value: startFileSharing replaces it with the built display name before
     * configuring the hotspot, and onHotSpotReady shows the replaced value.
     */
    private String ACCESS_SSID = "JS-WebShare";
    /**
     * Only assigned in Wi-Fi Direct mode (startHotspotSharing), so it stays null in hotspot mode
     * and stopSharing checks for that.
     */
    private JioWifiDirectManager hotspotManager;
    private ImageView qrCodeView;
    private TextView serverAddressView;
    private TextView hotspotNameView;
    private FileShareManager mFileShareManager;
    /**
     * Set true only by onHotSpotReady. Together with isHotspotEnabled() it decides whether the
     * stop button, back key and stop dialog may stop hotspot sharing or only show a wait toast.
     */
    private boolean hotspotEnabled = false;
    /**
     * Set by the stop paths on the UI thread and polled by collectSelectedItems after each added
     * entry, so collection ends early once sharing stops.
     */
    private boolean mSharingStopped = false;
    /**
     * Read from the "total_contacts_count" extra only when a transfer is active. Otherwise it
     * stays 0, and the summary then adds no contacts text.
     */
    private int mContactsCount = 0;
    private TextView hotspotPasswordView;
    /**
     * Called only from FileShareManager's onServerStopped callback. It just logs, at error level,
     * so a server stop changes nothing on this screen.
     */
    private void logCanStopSharing() {
        // don't do anything special - previous code had a 5sec delay before
        // stopping hotspot and webserver
        logger8.error("JioSnwFileSharing", "canStopSharing - previous code had a 5sec delay before stopping hotspot and webserver");
    }

    /**
     * Despite its name, this is the Wi-Fi Direct start path. Item collection runs on its own
     * thread while the peer service starts at once, so access-point details can arrive before the
     * item list is complete.
     */
    private void startHotspotSharing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When sharing is enabled the screen is in its receive layout (stop text
                    // receiver_stop, note about SharedFiles), so there is nothing to collect.
                    if (!SharingState.isSharingEnabled()) {
                        collectSelectedItems();
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }).start();
        hotspotManager = new JioWifiDirectManager(this, null, 2);
        // The handler is set before the service starts so that the service's messages, including
        // the access-point message 28, are routed to ActivityHandler.
        hotspotManager.setUiHandler(messageHandler);
        hotspotManager.startPeerConnectionService();
    }

    /**
     * Removes the whole thumbnails tree, including the www assets copied by copyAssets and every
     * saved thumbnail. Every stop path calls it, and checkPermissions calls it before onCreate
     * copies the assets again.
     */
    private void deleteThumbnails() {
        deleteRecursively(new File( storageRoot8+ "/JioSwitch/thumbnails/"));
    }

    private static String generatePassword() {
        int n = 90000000;
        SecureRandom rand_num = new SecureRandom();
        // nextInt(90000000) returns 0 to 89999999, and adding 10000000 gives 10000000 to 99999999,
        // so the password always has eight digits; a draw of 42 yields "10000042".
        n = rand_num.nextInt(n) + 10000000;
        return String.valueOf(n);
    }

    /**
     * Runs on a worker thread started by startHotspotSharing or startFileSharing. Adds one
     * JSON entry per item, for each data type that is selected, supported and permission-granted;
     * the transfer-finished flag is only logged. Does nothing when transferManagers is null, and
     * returns early with a partial list once mSharingStopped is set.
     */
    private void collectSelectedItems() throws ExecutionException, InterruptedException {
        // With no managers, nothing is collected and the servers are given an empty item list.
        if (BasePeerTransferActivity.transferManagers == null) {
            return;
        }

        // Iterates the managers in the map's own order, so entries of different types appear in
        // itemJsonList in that order.
        for (final DataManager manager : BasePeerTransferActivity.transferManagers.values()) {
            final int dataType = manager.getDataType();
            DataClassInfo dataClassInfo = BasePeerTransferActivity.dataClasses.get(dataType);

            logger8.debug("JioSnwFileSharing", "getSelectedFileDetails: dataType " + dataType + ", dataManager " + manager);
            logger8.debug("JioSnwFileSharing", "getSelectedFileDetails: dataType " + dataType + ", dataClassInfo " + dataClassInfo);
            // The Boolean from selectedManagers is unboxed here.
            final boolean isSelectedByUser = BasePeerTransferActivity.selectedManagers.get(dataType);
            logger8.debug("JioSnwFileSharing", "getSelectedFileDetails: dataType " + dataType + " selectedByUser? " + isSelectedByUser);
            boolean isSupported = dataClassInfo.isSupported();
            logger8.debug("JioSnwFileSharing", "getSelectedFileDetails: dataType " + dataType + " isSupported? " + isSupported);
            boolean permissionGranted = dataClassInfo.isPermitted();
            logger8.debug("JioSnwFileSharing", "getSelectedFileDetails: dataType " + dataType + " permissionGranted? " + permissionGranted);
            boolean manTransferFinished = manager.isFinished();
            logger8.debug("JioSnwFileSharing", "getSelectedFileDetails: dataType " + dataType + " transferFinished? " + manTransferFinished);

            // All three checks must pass; otherwise this data type adds no entries at all.
            if (isSelectedByUser && isSupported && permissionGranted) {
                int dataType2 = manager.getDataType();
                switch (dataType2) {
                    // Entries come from JioFileManager.selectedItems, and every one shares the
                    // generic file_icon.png copied in with the www images. Each thumbnail path is
                    // URL-encoded as UTF-8 before it goes into the JSON.
                    case 7:
                        Uri uri = Uri.parse( storageRoot8+"/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                        for (final TransferItem transferItem : ((JioFileManager)manager).selectedItems.values()) {
                            JSONObject obj = new JSONObject();
                            // A failed put is only printed; the object is still added below with
                            // whichever keys were set before the failure.
                            try {
                                obj.put("path", new File(transferItem.getPath()));
                                obj.put("fileName", new File(transferItem.getFileName()));
                                obj.put("fileSize", new File(transferItem.getSize()));
                                obj.put("dataType", 7);
                                obj.put("thumbnail", URLEncoder.encode(uri.toString(), "UTF-8"));
                                obj.put("identifier", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            itemJsonList.add(obj);

                            // The check runs after each add, so at most the item being processed
                            // when sharing stops is still appended before the method returns.
                            if (mSharingStopped) { return; }
                        }
                        break;
                    // One placeholder drawable is rendered and saved once, and all audio entries
                    // share it. If no bitmap or saved file results, the entries have no
                    // "thumbnail" key at all rather than a fallback icon.
                    case 12:
                        Uri thumbnailUri    = null;
                        Drawable drawable = DrawableLoader.loadDrawable(this, R.xml.ic_audio_placeholder);
                        Bitmap bitmapAudio = drawableToBitmap(drawable);

                        if (bitmapAudio != null) {
                            // The file name is a timestamp to the second (pattern
                            // yyyy.MM.dd.HH.mm.ss). saveThumbnail returns null when that file
                            // already exists, so a second collection within the same second leaves
                            // the audio entries without thumbnails.
                            thumbnailUri = saveThumbnail(bitmapAudio, new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date()));
                        }
                        // getSelectedAudio() is called again on each pass and for each field, so
                        // every field reads the list as it is at that moment.
                        for (int i = 0; i < ((JioAudioManager)manager).getSelectedAudio().size(); i++) {

                            JSONObject obj = new JSONObject();
                            try {
                                if (thumbnailUri != null) {
                                    obj.put("thumbnail", URLEncoder.encode(thumbnailUri.toString(), "UTF-8"));
                                }
                                obj.put("path", new File(((AudioItem) ((JioAudioManager) manager).getSelectedAudio().get(i)).getPath()));
                                obj.put("fileName", new File(((AudioItem) ((JioAudioManager) manager).getSelectedAudio().get(i)).getFileName()));
                                obj.put("fileSize", new File(((AudioItem) ((JioAudioManager) manager).getSelectedAudio().get(i)).getSize()));
                                obj.put("dataType", 12);
                                obj.put("identifier", "");
                            }catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            itemJsonList.add(obj);


                            if (mSharingStopped) { return; }
                        }
                        break;
                    // Each photo gets its own 100×100 thumbnail. It falls back to the generic icon
                    // when Glide yields no bitmap, or when saveThumbnail returns null because the
                    // file exists or the write failed.
                    case 13:

                        for (int i = 0; i <((PhotoTransferManager)manager).getSelectedPhotos().size(); i++) {
                            File img = new File(((TrackItem) ((PhotoTransferManager) manager).getSelectedPhotos().get(i)).getPath());
                            // loadThumbnail blocks this worker thread until Glide finishes
                            // decoding the image.
                            Bitmap bitmapPhoto = loadThumbnail(img);
                            Uri imgUri = null;
                            if( bitmapPhoto == null){
                                imgUri = Uri.parse( storageRoot8+"/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                            }else {
                                // saveThumbnail appends ".jpg" to the file name, so "IMG_1.jpg" is
                                // saved as "IMG_1.jpg.jpg". A second photo with the same name from
                                // another folder then gets null and falls back to the generic
                                // icon.
                                imgUri = saveThumbnail(bitmapPhoto, img.getName());
                                if (imgUri == null) {
                                    imgUri = Uri.parse(storageRoot8 + "/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                                }
                            }
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("path", new File(((TrackItem) ((PhotoTransferManager) manager).getSelectedPhotos().get(i)).getPath()));
                                obj.put("fileName", new File(((TrackItem) ((PhotoTransferManager) manager).getSelectedPhotos().get(i)).getFileName()));
                                obj.put("fileSize", new File(((TrackItem) ((PhotoTransferManager) manager).getSelectedPhotos().get(i)).getSize()));
                                obj.put("dataType", 13);
                                obj.put("thumbnail", URLEncoder.encode(imgUri.toString(), "UTF-8"));
                                obj.put("identifier", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            itemJsonList.add(obj);

                            if (mSharingStopped) { return; }
                        }


                        break;
                    // Videos follow the same steps as photos, using the VideoManager items and a
                    // 100×100 Glide thumbnail.
                    case 14:

                        for (int i = 0; i < ((VideoManager)manager).getSelectedItems().size(); i++) {
                            File video = new File(((MediaItem) ((VideoManager) manager).getSelectedItems().get(i)).getPath());
                            Bitmap bitmapVideo = loadThumbnail(video);
                            Uri videoUri = null;
                            if( bitmapVideo == null){
                                videoUri =  Uri.parse( storageRoot8 +"/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                            }
                            else {
                                videoUri = saveThumbnail(bitmapVideo, video.getName());
                                if (videoUri == null) {
                                    videoUri = Uri.parse(storageRoot8 + "/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                                }
                            }
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("path", new File(((MediaItem) ((VideoManager) manager).getSelectedItems().get(i)).getPath()));
                                obj.put("fileName", new File(((MediaItem) ((VideoManager) manager).getSelectedItems().get(i)).getFileName()));
                                obj.put("fileSize", new File(((MediaItem) ((VideoManager) manager).getSelectedItems().get(i)).getSize()));
                                obj.put("dataType", 14);
                                obj.put("thumbnail", URLEncoder.encode(videoUri.toString(), "UTF-8"));
                                obj.put("identifier", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            itemJsonList.add(obj);

                            if (mSharingStopped) { return; }
                        }

                        break;
                    // Each app's icon is read from the APK at its source directory and saved under
                    // the app name. The entry's fileName is a plain string, the app name plus
                    // ".apk".
                    case 11:
                        for (int i = 0; i <((AppManager)manager).getSelectedInstallApps().size(); i++) {
                            Bitmap bitmapApk = getApkIcon(new File(((AppDescription) ((AppManager)manager).getSelectedInstallApps().get(i)).getSourceDir()));
                            Uri apkUri = null;
                            if( bitmapApk == null ){
                                apkUri = Uri.parse(storageRoot8 + "/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                            }
                            else {
                                // saveThumbnail strips '+' from the app name before adding ".jpg",
                                // so "A+B" is saved as "AB.jpg".
                                apkUri = saveThumbnail(bitmapApk, ((AppDescription) ((AppManager) manager).getSelectedInstallApps().get(i)).getAppName());
                                if( apkUri == null ){
                                    apkUri = Uri.parse(storageRoot8 + "/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                                }
                            }
                            JSONObject obj = new JSONObject();
                            try {
                                if (apkUri != null) {
                                    obj.put("thumbnail", URLEncoder.encode(apkUri.toString(), "UTF-8"));
                                }
                                obj.put("path", new File(((AppDescription) ((AppManager) manager).getSelectedInstallApps().get(i)).getSourceDir()));
                                obj.put("fileName", ((AppDescription) ((AppManager) manager).getSelectedInstallApps().get(i)).getAppName() + ".apk");
                                obj.put("fileSize", new File(String.valueOf(((AppDescription) ((AppManager) manager).getSelectedInstallApps().get(i)).getSize())));
                                obj.put("dataType", 11);
                                obj.put("identifier", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            itemJsonList.add(obj);


                            if (mSharingStopped) { return; }
                        }
                        break;
                    // Contacts add a single entry for the fixed JP_Contacts.vcf file, not one per
                    // contact. File.length() gives 0 when that file does not exist.
                    case 3:
                        Uri contactUri = Uri.parse( storageRoot8 +"/JioSwitch/thumbnails/www/" + "images/" + "file_icon.png");
                        JSONObject obj2 = new JSONObject();
                        try {
                            File exportedContacts = new File(storageRoot8 +"/JioSwitch/contacts/JP_Contacts.vcf");
                            obj2.put("path", new File(exportedContacts.getAbsolutePath()));
                            obj2.put("fileName", new File(exportedContacts.getName()));
                            obj2.put("fileSize", new File(String.valueOf(exportedContacts.length())));
                            obj2.put("dataType", 3);
                            obj2.put("thumbnail",URLEncoder.encode(contactUri.toString(),"UTF-8"));
                            obj2.put("identifier","");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        itemJsonList.add(obj2);


                        {
                            // There is only one contacts entry, so this check just ends the scan
                            // of the remaining managers.
                            if (mSharingStopped) { return; }
                        }

                        break;
                }
            }
        }
    }

    /**
     * Builds the label shown under the icons and fills itemSummaryList as it goes. Every selected
     * type adds a map even when its count is 0, but only counts above 0 add text; with nothing
     * counted the result stays "Sharing ".
     */
    private String buildSharingSummary() {
        if (BasePeerTransferActivity.transferManagers == null) {
            return "";
        }
        String summary = "Sharing ";

        for (final DataManager manager : BasePeerTransferActivity.transferManagers.values()) {
            // Types that are not selected add neither a map nor any text.
            boolean selectedByUser = BasePeerTransferActivity.selectedManagers.get(manager.getDataType());
            if( selectedByUser ){
                if( manager.getDataType() == 7 ){
                    final int fileCount = ((JioFileManager)manager).selectedItems.size();
                    HashMap<String,String> itemObject = new HashMap<String,String>();
                    itemObject.put("dataType",String.valueOf(7));
                    itemObject.put("count",String.valueOf(fileCount));
                    itemSummaryList.add(itemObject);

                    if( fileCount > 0) {
                        summary += String.valueOf(fileCount) + (fileCount > 1 ? " Files, " : " File, ");
                    }

                }
                else if( manager.getDataType() == 13 ){
                    final int photoCount = ((PhotoTransferManager)manager).getSelectedPhotos().size();
                    HashMap<String,String> itemObject = new HashMap<String,String>();
                    itemObject.put("dataType",String.valueOf(13));
                    itemObject.put("count",String.valueOf(photoCount));
                    itemSummaryList.add(itemObject);
                    if( photoCount > 0) {
                        summary += String.valueOf(photoCount) + (photoCount > 1 ? " Photos, " : " Photo, ");
                    }
                }
                else if( manager.getDataType() == 14 ){
                    final int videoCount = ((VideoManager)manager).getSelectedItems().size();
                    HashMap<String,String> itemObject = new HashMap<String,String>();
                    itemObject.put("dataType",String.valueOf(14));
                    itemObject.put("count",String.valueOf(videoCount));
                    itemSummaryList.add(itemObject);

                    if( videoCount > 0) {
                        summary += String.valueOf(videoCount) + (videoCount > 1 ? " Videos, " : " Video, ");
                    }
                }
                else if( manager.getDataType() == 11 ){

                    final int appCount = ((AppManager)manager).getSelectedInstallApps().size();
                    HashMap<String,String> itemObject = new HashMap<String,String>();
                    itemObject.put("dataType",String.valueOf(11));
                    itemObject.put("count",String.valueOf(appCount));
                    itemSummaryList.add(itemObject);
                    if( appCount > 0) {
                        summary += String.valueOf(appCount) + (appCount > 1 ? " Apps, " : " App, ");
                    }


                }
                else if( manager.getDataType() == 12 ){
                    final int musicCount = ((JioAudioManager)manager).getSelectedAudio().size();
                    HashMap<String,String> itemObject = new HashMap<String,String>();
                    itemObject.put("dataType",String.valueOf(12));
                    itemObject.put("count",String.valueOf(musicCount));
                    itemSummaryList.add(itemObject);
                    if( musicCount > 0) {
                        summary += String.valueOf(musicCount) + (musicCount > 1 ? " Music files, " : " Music file, ");
                    }

                }
                else if( manager.getDataType() == 3 ){
                    HashMap<String,String> itemObject = new HashMap<String,String>();
                    itemObject.put("dataType",String.valueOf(3));
                    itemObject.put("count",String.valueOf(mContactsCount));
                    itemSummaryList.add(itemObject);
                    if( mContactsCount > 0) {
                        summary += String.valueOf(mContactsCount) + (mContactsCount > 1 ? " Contacts, " : " Contact, ");
                    }

                }



            }
        }

        // Drops the separator after the last part. For example, 2 photos and 1 video give "Sharing
        // 2 Photos, 1 Video, ", which becomes "Sharing 2 Photos, 1 Video".
        if( summary.endsWith(", ") ){
            summary = summary.substring(0,summary.length()-2);
        }
        return summary;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing StartActivity in the task and closes the
     * activities above it, this one included.
     */
    private void openStartActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Binds views that both layouts provide. uploadView and downloadView are looked up, and used,
     * only when a transfer is active, so they stay null otherwise.
     */
    private void initViews() {
        serverAddressView     = (TextView) findViewById(R.id.serverAddress);
        hotspotNameView       = (TextView) findViewById(R.id.hotspotname);
        hotspotPasswordView   = (TextView) findViewById(R.id.hotspot_password);
        qrCodeView            = (ImageView) findViewById(R.id.qrcodePC);
        // 90 dp in pixels sets the size of the GIF animation; see dpToPx for the conversion.
        final int mIconSize   = (int) dpToPx(90, this);
        TextView serverAddressText = (TextView) findViewById(R.id.serverAddressText);
        TextView sharingItemsView  = (TextView) findViewById(R.id.sharing_items);
        TextView connectionTextView = (TextView) findViewById(R.id.connectionText);
        TextView noteView = (TextView) findViewById(R.id.note_file_save);
        ImageView leftIconView = (ImageView) findViewById(R.id.imgView1);
        ImageView rightIconView = (ImageView) findViewById(R.id.imgView3);
        ImageView uploadView = null, downloadView = null;
        Button button = (Button) findViewById(R.id.stopButton);
        Drawable drawableweb = androidx.appcompat.content.res.AppCompatResources.getDrawable((Context) this, R.drawable.web_mobile_sender);
        // Below API 21 the drawable is wrapped and mutated, so this instance gets its own state
        // instead of sharing the constant state of other users of the same resource.
        if ( Build.VERSION.SDK_INT < 21 )
            drawableweb  = androidx.core.graphics.drawable.DrawableCompat.wrap(drawableweb).mutate();

        Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable((Context) this, R.drawable.ic_mobile_sender_web);
        if ( Build.VERSION.SDK_INT < 21 )
            drawable  = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();


        Drawable drawableJioPhone = androidx.appcompat.content.res.AppCompatResources.getDrawable((Context) this, R.drawable.ic_jiophone);
        if ( Build.VERSION.SDK_INT < 21 )
            drawableJioPhone = androidx.core.graphics.drawable.DrawableCompat.wrap(drawableJioPhone).mutate();
        boolean istransferactive = SharingState.isTransferActive();
        // While a transfer is active, the app view and the server-address label and value are
        // hidden, and the connection text is switched to the note for that kind of transfer.
        if( istransferactive ) {

            uploadView= (ImageView) findViewById(R.id.uploadView);
            downloadView = (ImageView) findViewById(R.id.downloadView);
            View appView = findViewById(R.id.appView);
            appView.setVisibility(View.GONE);
            serverAddressText.setVisibility(View.GONE);
            serverAddressView.setVisibility(View.GONE);
            connectionTextView.setText(R.string.file_share_note_with_jiophone);
        }
        else{
            connectionTextView.setPadding(0,20,0,0);

        }
        // This covers four cases. With sharing enabled and a transfer active, the receive text,
        // left icon and receive GIF are shown; with sharing enabled alone, only the web icon goes
        // on the left. When sharing is not enabled, the item summary and the sender icon on the
        // left are shown, and the right side gets either the second-device icon with the send GIF
        // or the web icon.
        if(SharingState.isSharingEnabled()){
            button.setText(R.string.receiver_stop);
            noteView.setText("Note : Files are saved at  /JioSwitch/SharedFiles/");
            if(SharingState.isTransferActive()){
                sharingItemsView.setText(R.string.receive_jiophone);
                leftIconView.setImageDrawable(drawableJioPhone);
                downloadView.setVisibility(View.VISIBLE);

                // Glide loads the GIF resource and sizes it to an mIconSize square before placing
                // it in the view.
                GifTypeRequest<Integer> myCustomQualitySignature =
                        Glide.with(this)
                        .load(Integer.valueOf(R.drawable.jioswitch_receive))
                                .asGif();
                myCustomQualitySignature.override(mIconSize, mIconSize);
                myCustomQualitySignature.into(downloadView);
            }
            else{
                leftIconView.setImageDrawable(drawableweb);
            }
            rightIconView.setImageDrawable(drawable);
        }
        else {
            button.setText(R.string.transfer_stop);
            sharingItemsView.setText(buildSharingSummary());
            leftIconView.setImageDrawable(drawable);
            if(SharingState.isTransferActive()){
                rightIconView.setImageDrawable(drawableJioPhone);
                uploadView.setVisibility(View.VISIBLE);
                GifTypeRequest<Integer> myCustomQualitySignature =
                        Glide.with(this)
                                .load(Integer.valueOf(R.drawable.jioswitch_send))
                                .asGif();
                myCustomQualitySignature.override(mIconSize, mIconSize);
                myCustomQualitySignature.into(uploadView);

            }
            else{
                rightIconView.setImageDrawable(drawableweb);
            }
        }


        // In Wi-Fi Direct mode, stopSharing finishes this activity. In hotspot mode, the hotspot
        // and web server are stopped here without waiting, which differs from the exit
        // confirmation. Before the hotspot is reported ready, the click only shows a short toast
        // (duration 0 is LENGTH_SHORT) and returns, with no event sent and no flag set.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isWifiDirectCompatible()) {
                    SharingState.setTransferActive(false);
                    stopSharing();
                } else if (isHotspotEnabled() || hotspotEnabled) {
                    SharingState.setTransferActive(false);
                    shareServer.stopFileSharing();
                    if (mFileShareManager != null) mFileShareManager.stopServer();
                }
                else{
                    Context context = JioSnwFileShareActivity.this;
                    Toast.makeText(context, context.getString(R.string.creating_hotspot_wait), 0).show();
                    return;
                }
                buttonHelper.sendEvents(getResources().getStringArray(R.array.ws_stop_send_receive_button),getApplicationContext());
                // Setting this flag stops the collection worker. Thumbnails are deleted before
                // StartActivity opens, and in Wi-Fi Direct mode this also runs after finish() has
                // already been called.
                mSharingStopped = true;
                deleteThumbnails();
                openStartActivity();
            }
        });
    }

    /**
     * Both checks are needed because hotspotManager exists only in Wi-Fi Direct mode and
     * mFileShareManager only after access-point details have arrived. onDestroy calls this too
     * when in Wi-Fi Direct mode.
     */
    private void stopSharing() {
        if( hotspotManager != null) {
            hotspotManager.stopPeerConnectionService();
        }

        if( mFileShareManager != null) {
            mFileShareManager.stopServer();
        }
        finish();
    }

    @Override
    protected Fragment createContentFragment() {
        return null;
    }

    public boolean checkNeedToShowWifiEnablePopup() {
        logger8.debug("JioSnwFileSharing", "checkNeedToshowWifiEnablePopup(" + handler + ")");
        // True only on API 25 (N_MR1) while the hotspot is off.
        return !isHotspotEnabled() && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }


    @Override
    protected void clearListeners() {

    }


    /**
     * Below Android M it returns without touching the thumbnails. If any permission is still
     * missing, StartActivity is opened, but onCreate continues after this returns. With all
     * permissions held, the stale thumbnails tree is deleted before onCreate copies the assets
     * again.
     */
    protected void checkPermissions() {
        if (!isAtLeastMarshmallow()) {
            return;
        }
        criticalPermissions = new ArrayList<>();
        logger8.info("JioSnwFileSharing", "checkPermissions");
        ArrayList<String> permissions = new ArrayList<>();
        // READ_PHONE_STATE is requested only on retail builds.
        if (JioSwitchApplication.isRetailBuild())
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String[] needValidPermissions = getPermissionsRequired(permissions);
        if (needValidPermissions.length > 0) {
            logger8.info("JioSnwFileSharing", "checkPermissions: we require " + needValidPermissions.length + " permissions");
            openStartActivity();
        } else {
            deleteThumbnails();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With a transfer active, the contacts count is read and the layout for a transfer with a
        // second device is used. Otherwise the web-share layout and title are used.
        if(SharingState.isTransferActive()){
            mContactsCount = getIntent().getIntExtra("total_contacts_count",0);
            if(SharingState.isSharingEnabled()){
                setDrawerLockAndTitle(2, getString(R.string.receive_files_from_jiophone));
            }
            else {
                setDrawerLockAndTitle(2, getString(R.string.JioShare));
            }
            setContentView(R.layout.activity_jiophone_share);
        }
        else{
            setDrawerLockAndTitle(2, getString(R.string.WebShare));
            setContentView(R.layout.activity_file_share);
        }
        checkPermissions();
        // The selected data classes are refreshed before initViews, whose summary reads the
        // selections. This is skipped when sharing is enabled, the receive case.
        if (!SharingState.isSharingEnabled()) {
            updateSelectedMediaDataClasses();
            updateSelectedSupportedLocalDataClasses();

        }

        // The web assets are needed only in browser mode, so they are copied only when no transfer
        // is active. checkPermissions has just cleared the old copies.
        if (!SharingState.isTransferActive()) {
            copyAssets("www/css/", "www/css");
            copyAssets("www/js/", "www/js");
            copyAssets("www/images/", "www/images");
            copyAssets("www/fonts/", "www/fonts");
        }

        initViews();

        logger8.debug("JioSnwFileSharing", "onCreate: isWifiDirectCompatible: " + isWifiDirectCompatible());

        // For example, on API 24 with a transfer active, isWifiDirectCompatible is false, so the
        // hotspot path runs. That path starts through the write-settings check from Android M on
        // and directly below it.
        if (isWifiDirectCompatible()) {
            startHotspotSharing();
        } else {
            // otherwise start the hotspot and web server, asking for the
            // write-settings permission first where it is needed
            if( isAtLeastMarshmallow())
                checkSystemWritePermission();
            else
                startFileSharing();
        }
    }

    /**
     * Only Wi-Fi Direct mode is stopped here. Hotspot mode is stopped only through the stop
     * button, exit confirmation or stop dialog.
     */
    @Override
    public void onDestroy() {
        Log.d("JioSnwFileSharing", "onDestroy called");
        if (isWifiDirectCompatible()) {
            stopSharing();
        }
        super.onDestroy();
        Log.d("JioSnwFileSharing", "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The hotspot dialog is offered only in hotspot mode, with settings writable, the hotspot
        // off, on API 25 (see checkNeedToShowWifiEnablePopup), and while hotspotDialogShown is false.
        if (!isWifiDirectCompatible()) {
            logger8.debug("JioSnwFileSharing", "isHotspotEnabled()=" + (isHotspotEnabled()));
            // show the hotspot dialog only when settings are writable and the hotspot is off
            if( canWriteSettings() && !isHotspotEnabled() && checkNeedToShowWifiEnablePopup() && !hotspotDialogShown) {
                showHotspotEnableDialog();
            }

        }
    }
    @SuppressLint("InlinedApi")
    protected boolean canWriteSettings() {
        if( !isAtLeastMarshmallow())
            return true;
        boolean canWrite = Settings.System.canWrite(this);
        if(!canWrite) {
            return false;
        }
        return true;
    }
    /**
     * Polls isHotspotEnabled on the caller's thread every 100 ms; it returns once the hotspot reads
     * as off, or after a second, since stopFileSharing has already waited for it to go off.
     */
    void waitForHotspotOff() {
        int polls = 0;
        while (isHotspotEnabled() && polls++ < 10) {
            logger8.debug("JioSnwFileSharing", "waitForHotSpotToDisable: isHotSpotEnabled: " + hotspotEnabled);
            sleepQuietly(100);
        }
    }
    /**
     * Returns false only below API 26 (O) with a transfer active; every other branch and the
     * fallback return true. For example, API 24 with no transfer gives true, and API 24 with a
     * transfer gives false.
     */
    boolean isWifiDirectCompatible() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SharingState.isTransferActive()){
            return true;
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && SharingState.isTransferActive()) {
            return false;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !SharingState.isTransferActive()){
            return true;
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !SharingState.isTransferActive()){
            return true;
        }
        return true;
    }

    /**
     * resultCode is ignored because checkSystemWritePermission checks canWrite again; a denied grant just
     * asks again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used when checkSystemWritePermission opens the write-settings
        // screen.
        if(requestCode == 100){
            checkSystemWritePermission();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("JioSnwFileSharing", "onBackPressed Called");
        if (isWifiDirectCompatible()) {
            gotoExitConfirmation();
        } else if (isHotspotEnabled() || hotspotEnabled) {
            gotoExitConfirmation();
        }else {
            Context context = this;
            Toast.makeText(context, context.getString(R.string.creating_hotspot_wait), 0).show();
            return;
        }

    }

    /**
     * Requests a 100×100 bitmap from Glide and blocks on the future until it is ready. An
     * interruption or decode failure returns null, and the callers then use the generic icon.
     */
    private Bitmap loadThumbnail(File img) {
        Future<Bitmap> fi = Glide.with(getBaseContext())
                .load(Uri.fromFile(img))
                .asBitmap()

                .into(100,100);
        Bitmap bitmap =null;
        if( null != fi) {
            try {
                bitmap = fi.get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Reads the archive's package info, then points sourceDir and publicSourceDir at the APK so
     * its resources can be loaded from that file. From API 26 the icon comes from AppIconLoader by
     * package name. Below that, an icon that is not a BitmapDrawable throws ClassCastException,
     * and the method returns null.
     */
    private Bitmap getApkIcon(File apk){
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            try {
                final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                applicationInfo.sourceDir = apk.getAbsolutePath();
                applicationInfo.publicSourceDir = apk.getAbsolutePath();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return AppIconLoader.getIconBitmap(getPackageManager(), packageInfo.packageName);
                } else {
                    return ((BitmapDrawable) applicationInfo.loadIcon(getPackageManager())).getBitmap();
                }
            }catch (ClassCastException ex){
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }


    }
    /**
     * src serves both as the asset path prefix for opening files and as the target folder under
     * the thumbnails root; sroucePath, without the trailing slash, is what gets listed. For
     * example, ("www/css/", "www/css") lists "www/css", opens "www/css/" + name, and writes to
     * thumbnails/www/css/name.
     */
    private void copyAssets(String src,String sroucePath) {

        String thumbnailPath = storageRoot8 + "/JioSwitch/thumbnails/"+src;
        File tPath = new File(thumbnailPath);
        if(!tPath.exists()){
            tPath.mkdirs();
        }
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            // An IOException here or while copying stops the rest of this folder; files already
            // copied stay in place.
            files = assetManager.list(sroucePath);

            for (String filename : files) {
                logger8.debug("JioSnwFileSharing", "current file uploaded :: " + thumbnailPath + filename);
                InputStream in = null;
                OutputStream out = null;
                in = assetManager.open(src+filename);
                out = new FileOutputStream(thumbnailPath + filename);
                // Copies in 1 KB chunks until read() returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A static class holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; messages that arrive after it is gone are logged and dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<JioSnwFileShareActivity> activityRef;

        ActivityHandler(JioSnwFileShareActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            JioSnwFileShareActivity activity = activityRef.get();
            logger8.debug("JioSnwFileSharing", "mActivity.get()= " + activityRef.get());
            if (activity == null) {
                logger8.error("JioSnwFileSharing", "handleMessage: activity no longer exists");
                return;
            }
            logger8.debug("JioSnwFileSharing", "handleMessage: " + inputMessage);
            switch (inputMessage.what) {
                // Message 28 carries access-point details in its data bundle. A missing SSID,
                // PASSWORD or IP key becomes null, which updateAccessPoint shows as empty text and
                // which keeps it from creating FileShareManager.
                case 28:
                    Bundle data = inputMessage.getData();
                    final String ssid = data.containsKey("SSID") ? data.getString("SSID") : null;
                    final String password = data.containsKey("PASSWORD") ? data.getString("PASSWORD") : null;
                    final String ip = data.containsKey("IP") ? data.getString("IP") : null;
                    activity.updateAccessPoint(ssid, password, ip);
                    break;
                default:
                    logger8.debug("JioSnwFileSharing", "handleMessage: unhandled message type " + inputMessage.what);
                    break;
            }
        }
    }

    @Override
    public void onActiveChanged(boolean enabled) {
    }

    /**
     * From Android M on, sharing starts only once Settings.System.canWrite is true. Until then the
     * user is sent to this app's write-settings page. The result comes back through
     * onActivityResult with request code 100, which calls this method again. Below M this returns
     * without starting anything, so onCreate calls startFileSharing directly there.
     */
    protected void checkSystemWritePermission(){
        if( !isAtLeastMarshmallow())
            return;
        boolean canWrite = Settings.System.canWrite(this);
        if(!canWrite) {
            showMessage(getResources().getString(R.string.change_system_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent mIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens this app's own entry on the write-settings screen. If
                    // no activity resolves the intent, nothing happens and sharing does not start.
                    mIntent.setData(Uri.parse("package:" + JioSwitchApplication.getAppContext().getPackageName()));
                    if (mIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(mIntent, 100);
                    }

                }
            });
        }
        else {
            startFileSharing();
        }
    }
    /**
     * Hotspot mode. The collection worker starts first. Then any running hotspot is turned off,
     * the SSID is built, and the server is configured with the password, port 9999 and both shared
     * lists before it starts. The status listener that receives onHotSpotReady is attached last. A
     * RuntimeException is only printed, and hotspotEnabled then stays false.
     */
    public void startFileSharing() {
        shareServer = HotSpotManager.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if( !SharingState.isSharingEnabled()){
                        collectSelectedItems();
                    }
                }  catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
        try {
            shareServer.disableHotspotIfEnabled();
            boolean appendJS=true;
            // With appendJS true, the display name is built from the local device name and becomes
            // the hotspot SSID.
            ACCESS_SSID = JioReplicationEngine.buildDisplayName(appendJS,JioReplicationClient.getLocalDeviceName());
            shareServer.configure(ACCESS_SSID, accessPassword,9999, itemJsonList, itemSummaryList,this);
            shareServer.startFileSharing();
            if (checkNeedToShowWifiEnablePopup() && !hotspotDialogShown) {
                showHotspotEnableDialog();
            }
            shareServer.setStatusListener(JioSnwFileShareActivity.this);
        }catch (RuntimeException e) {
            e.printStackTrace();
        }


    }

    /**
     * Scales by density over the 160 dpi baseline; for example, 90 dp at 480 dpi gives 90 × 480 /
     * 160 = 270 px.
     */
    public float dpToPx(float dp, Context context){
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
    @Override
    public void onOkClicked(androidx.fragment.app.DialogFragment dialog) {
        dialog.dismiss();

    }

    /**
     * Called from ActivityHandler in Wi-Fi Direct mode and from onHotSpotReady in hotspot mode.
     * Null values become empty text, and the password is shown with a "Password- " prefix.
     */
    private void updateAccessPoint(String ssid, String password, String ip) {
        logger8.debug("JioSnwFileSharing", "updateAccessPointDetails: " + ssid + "/" + password + " @" + ip);
        if (hotspotNameView != null) {
            hotspotNameView.setText(ssid == null ? "" : ssid);
        }
        if (hotspotPasswordView != null) {
            hotspotPasswordView.setText(password == null ? "" : "Password- "+password);
        }

        if (serverAddressView != null) {
            String address = "";
            if (ip != null) {
                address = "http://" + ip+":9999";
            }
            serverAddressView.setText(address);
            final String addres = address;
            // new Handler() binds to the calling thread's looper, so the QR bitmap is made after
            // the current message finishes rather than inside it.
            Handler handle = new Handler();
            handle.post(new Runnable() {
                @Override
                public void run() {
                    // When ip is null the code is built from an empty string. The QR layout is
                    // shown only when a bitmap comes back.
                    Bitmap bitmapQRCode = generateQrCode(addres);
                    if( bitmapQRCode != null) {
                        LinearLayout qrcode_layout = (LinearLayout) findViewById(R.id.qrcode_layout_pc);
                        if( qrcode_layout != null)
                            qrcode_layout.setVisibility(View.VISIBLE);
                        if( qrCodeView != null )
                            qrCodeView.setImageBitmap(bitmapQRCode);
                    }
                }
            });
        }

        logger8.debug("JioSnwFileSharing", "updateAccessPointDetails: mFileShareManager " + mFileShareManager);
        // FileShareManager is created at most once per activity, and only when both ssid and ip
        // are known; later calls just refresh the views.
        if (mFileShareManager == null && ssid != null && ip != null) {
            mFileShareManager = new FileShareManager(this, new FileShareManager.ShareStatusListener() {
                @Override
                public void onServerStopped() {
                    logger8.debug("JioSnwFileSharing", "onDownloadComplete: download finished");
                    logCanStopSharing();
                }

                @Override
                public void onPleaseWaitShown() {
                    try {
                        // Replaces the static dialog reference, so a later onPleaseWaitDismissed
                        // closes this newest dialog. If show() fails after the activity saved its
                        // state, the error is only printed.
                        waitDialog = new PleaseWaitDialogFragment();
                        waitDialog.show(getSupportFragmentManager(), "PleaseWaitDialogFragment");
                    }catch (IllegalStateException ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPleaseWaitDismissed() {
                    waitDialog.dismissSafely();
                }

                @Override
                public void onTransferStatus(String transferType, String fileshareItem, String completePartialStatus) {
                    try {

                    Bundle bundle = new Bundle();
                    bundle.putString("transfertype",transferType);
                    bundle.putString("sharingItems",fileshareItem);
                    bundle.putString("complitionStatus",completePartialStatus);
                    TransferResultDialogFragment mTransferResultListener = new TransferResultDialogFragment();
                    mTransferResultListener.setArguments(bundle);
                    mTransferResultListener.show(getSupportFragmentManager(), "WebShareSuccessDialog");
                    }catch (IllegalStateException ex){
                        ex.printStackTrace();
                    }
                }
            });
            // Both lists are handed over before startServer.
            mFileShareManager.setFileList(itemSummaryList);
            mFileShareManager.setPendingFutures(itemJsonList);
            mFileShareManager.startServer();
        }
    }
    @Override
    public void onHotSpotReady(String ip) {
        hotspotEnabled = true;
        if (!isWifiDirectCompatible()) {
            releaseHotspotDialog();
        }
        updateAccessPoint(ACCESS_SSID,accessPassword,ip);
    }

    @Override
    public void onHotSpotProgress() { }

    @Override
    public void onButtonPressed(Button button) {
        int action = getButtonTag(button);
        switch (action) {
            case R.string.exit_confirm_yes:
                mSharingStopped = true;
                if (isWifiDirectCompatible()) {
                    stopSharing();
                }
                else {
                    // shareServer is non-null here only if startFileSharing ran, which is true in
                    // hotspot mode.
                    shareServer.stopFileSharing();
                    // The server is stopped only after this returns, that is once
                    // isHotspotEnabled reports the hotspot off, or after a second.
                    waitForHotspotOff();
                    if (mFileShareManager != null) mFileShareManager.stopServer();
                }

                deleteThumbnails();
                // The transfer flag is cleared only after the stop steps, which read it through
                // isWifiDirectCompatible.
                SharingState.setTransferActive(false);
                finish();
                break;
            case R.string.exit_confirm_no:
            case R.string.dialog_hotspot_cancel_button:
            case R.string.confirm_sharing:
                Log.d("JioSnwFileSharing", "Nothing to do stay on the screen");
                break;
            case R.string.dialog_hotspotShare_failure_button:
                // The failure button stops only the hotspot side, with no wait, then finishes.
                shareServer.stopFileSharing();
                mSharingStopped = true;
                deleteThumbnails();
                finish();
                break;
            default: Log.e("JioSnwFileSharing", "unknown tag: " + action + ", button: " + button);
                Toast.makeText(this, "I'm afraid I can't do that.", Toast.LENGTH_LONG).show();
            }
    }
    @Override
    public void onDismissed(String related) {
        // Any other value leaves hotspotDialogShown set, so onResume and startFileSharing will not
        // show the enable dialog again.
        if(related.equalsIgnoreCase("dismissed")){
            hotspotDialogShown = false;
        }
    }
    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn at its
     * intrinsic width and height onto a new ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap (Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        Bitmap bitmap;

        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * '+' characters are removed and ".jpg" is appended, so "a+b" becomes "ab.jpg". It returns
     * null if the file already exists or the JPEG write fails. On success, the returned Uri is the
     * bare absolute path with no scheme.
     */
    private Uri saveThumbnail(Bitmap bitmap, String nameOfImage){

        String thumbnailPath = storageRoot8 + "/JioSwitch/thumbnails/";
        File imageFile = new File(thumbnailPath);
        if ( !imageFile.exists() ) {
            imageFile.mkdirs();
        }
        if( nameOfImage.contains("+")){
            nameOfImage = nameOfImage.replace("+","");
        }
        nameOfImage = nameOfImage+".jpg";
        File image = new File(imageFile,nameOfImage);
        Uri imageUri = null;
        if( ! image.exists()) {
            boolean success = false;
            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(image);
                // Quality 100 is the maximum JPEG quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (success) {
                imageUri = Uri.parse(image.getAbsolutePath());
            }
        }
        return imageUri;
    }

    /**
     * Deletes the children first, because File.delete fails on a non-empty directory. Any
     * exception, such as a null from listFiles, is printed and ends the deletion. Each directory
     * deleted logs its status under the thumbnails message.
     */
    private void deleteRecursively(File file){
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    for (File child : file.listFiles()) {
                        if (child.isDirectory()) {
                            deleteRecursively(child);
                        } else {
                            child.delete();
                        }
                    }
                }
                boolean status = file.delete();
                logger8.error("JioSnwFileSharing", "Deleting /JioSwitch/thumbnails/ Folder ::" + status);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStopClicked(androidx.fragment.app.DialogFragment dialog) {
        if (isWifiDirectCompatible()) {
            stopSharing();
        } else if (isHotspotEnabled() || hotspotEnabled) {
            shareServer.stopFileSharing();
            if (mFileShareManager != null) mFileShareManager.stopServer();
        } else{
            Context context = this;
            Toast.makeText(context, context.getString(R.string.creating_hotspot_wait), 0).show();
        }
        buttonHelper.sendEvents(getResources().getStringArray(R.array.ws_stop_send_receive_button),getApplicationContext());
        mSharingStopped = true;
        deleteThumbnails();
        SharingState.setTransferActive(false);
        openStartActivity();

    }



}
