/*
 * Collects the user-installed applications on this device and sends each one to a peer as a
 * JioAppObject descriptor, optionally followed by its APK file. On the receiving side it records
 * the arrived apps and their install state. A count pass (initItemCountAsync) fills
 * mInstalledApps, which doP2PTransfer then walks, and the inherited file callbacks update counters
 * and report progress through mDataManagerInterface. A background task separately downloads a
 * category list of recommended apps into a private file, and getRecommendedAppsList merges that
 * file into the stored recommended list. Received and recommended lists persist as one JSON object
 * per line in app-private files.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jiocore.utils.SnwTransferLog;
import com.zenlerio.jio.jiocore.utils.net.BoxSSLContext;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mBytesTotal, mClassItemsTotal, mTransferStatus, mFilesToTransfer,
 * mFilesTransferred and mDataManagerInterface are declared in the superclass; the transfer methods
 * here read and write them directly, so this state is shared with JioMediaManager.
 */
public class JioAppManager extends JioMediaManager {

	/**
	 * Callback for getUpdatesFromServer; it receives true only when a non-empty app list was
	 * downloaded and written to the update file.
	 */
	public interface ApplicationUpdateListener {
		public void appUpdateAvailable(boolean haveUpdates);
	}

	private static final Logging LOG = Logging.getInstance();

	public static final String RECOMMENDED_APPS_FILENAME = "recommended_apps.json";

	private static final String TAG = "JioAppManager";

	/**
	 * Static, so the mode chosen by setTransferMode applies to every instance; true, the default,
	 * sends only descriptors, while false also queues and announces the APK files.
	 */
	private static boolean isTransferAsLight = true;

	private final static int CLASS_TYPE = 11;

	private static final int CLASS_VERSION = 1;

	private static final String CLASS_LABEL = "Applications";

	/**
	 * The only data class this manager handles; getSupportedDataTypes hands out this same array
	 * object on every call.
	 */
	private static final int[] SUPPORTED_DATA_TYPES = { CLASS_TYPE };

	/**
	 * Both market templates take one %s argument; getAppSource lower-cases the whole formatted
	 * result.
	 */
	private static final String GOOGLE_PLAY_DETAILS = "market://details?id=%s";

	private static final String GOOGLE_PLAY_SEARCH = "market://search?q=%s&c=apps";

	/**
	 * Compared against PackageManager.getInstallerPackageName values to decide whether a market
	 * details link can be built.
	 */
	private static final String GOOGLE_PLAY_INSTALLER = "com.android.vending";

	/**
	 * Private file of received apps, one JSON object per line, written by
	 * saveTransferredAppListToFile and read back by getTransferredAppListFromFile.
	 */
	private static final String TRANSFERRED_APPS_FILENAME = "received_apps.json";

	/**
	 * Raw server response saved by the download task and later consumed, then deleted, by
	 * applyUpdates.
	 */
	private static final String APPS_LIST_JSON_FILE = "apps_list.json";

	private static final String DEFAULT_BOX_ID = "1";

	private static final String DEFAULT_USER_ID = "1";

	/**
	 * Formatted with the user id and then the box id, both "1" here, giving
	 * /snw/users/1/apps?switchBoxId=1&os=android&osrev= followed by this device's SDK level, which
	 * is fixed when the class loads.
	 */
	private static final String DEFAULT_PATH_APPS = "/snw/users/%s/apps?switchBoxId=%s&os=android&osrev="
			+ Build.VERSION.SDK_INT;

	/**
	 * True from getUpdatesFromServer until the download task finishes or is cancelled.
	 */
	private boolean mLoading;

	/**
	 * Keyed by package name, so a package appears at most once; insertion order is kept, but
	 * callers receive a sorted copy.
	 */
	private LinkedHashMap<String, JioAppObject> mRecommendedApps = new LinkedHashMap<String, JioAppObject>(50);

	/**
	 * Filled by initItemCountAsync and iterated by doP2PTransfer; it holds only apps whose APK was
	 * readable when counting.
	 */
	private ArrayList<ApplicationInfo> mInstalledApps = new ArrayList<ApplicationInfo>();

	/**
	 * Receiver-side list of arrived apps, kept in step with the received-apps file.
	 */
	private ArrayList<JioAppObject> mTransferredApps = new ArrayList<JioAppObject>();

	/**
	 * Counts every received file callback, whether or not the file landed, so class completion can
	 * still be detected when some files fail.
	 */
	private int mClassItemsProcessed = 0;

	/**
	 * Incremented per replicated descriptor in LIGHT mode, and per confirmed or received file
	 * otherwise.
	 */
	private int mClassItemsTransferred = 0;

	private long mBytesTransferred = 0;

	/**
	 * Only logs when the transfer directory is missing and cannot be created, or is not writable;
	 * construction never fails because of it.
	 */
	public JioAppManager() {
		// check that we can write to files
		boolean ok = BusHandler.TRANSFER_DIR.exists();
		if (!ok)
			ok = BusHandler.TRANSFER_DIR.mkdirs();
		if (ok) {
			ok = BusHandler.TRANSFER_DIR.canWrite();
		}
		if (!ok) {
			// this is a bad sign..
			LOG.e(TAG, "no writable storage available @ " + BusHandler.TRANSFER_DIR.getAbsolutePath());
		}
	}

	/**
	 * Read several times inside doP2PTransfer, so it should be set before a transfer begins;
	 * changing it mid-run can mix the LIGHT and HEAVY completion paths.
	 */
	public void setTransferMode(boolean asLight) {
		isTransferAsLight = asLight;
		LOG.i(TAG, "transferring as " + (asLight ? "LIGHT" : "HEAVY"));
	}

	/**
	 * Destination for an incoming APK: the descriptor's file path taken as given, else the file
	 * name inside the transfer directory; the file is neither created nor checked.
	 */
	public File getNewAppFile(JioAppObject app) {
		File file = null;
		String filePath = app.getFilePath();
		if (filePath != null)
			file = new File(filePath);
		else
			file = new File(BusHandler.TRANSFER_DIR, app.getFileName());
		return file;
	}

	/**
	 * Returns a file only when one exists with exactly the descriptor's size, trying up to two
	 * places. For filePath "/data/app/x.apk" it tries that path, then TRANSFER_DIR joined with it;
	 * with no filePath it tries only TRANSFER_DIR plus the file name. A partly written file fails
	 * the size test, giving null.
	 */
	public File getExistingAppFile(JioAppObject app) {
		File file = null;
		String filePath = app.getFilePath();
		if (filePath != null) {
			file = new File(filePath);
			if (file.exists() && file.length() == app.getFileSize()) {
				return file;
			} else {
				file = new File(BusHandler.TRANSFER_DIR, filePath);
				if (file.exists() && file.length() == app.getFileSize()) {
					return file;
				} else
					return null;
			}
		} else {
			file = new File(BusHandler.TRANSFER_DIR, app.getFileName());
			if (file.exists() && file.length() == app.getFileSize()) {
				return file;
			} else
				return null;
		}
	}

	/**
	 * Replaces any entry with the same package name in memory only; saveRecommendedAppsListToFile
	 * must be called to keep the change.
	 */
	public void updateRecommendedApp(JioAppObject app) {
		mRecommendedApps.put(app.getPackageName(), app);
	}

	@Override
	public int[] getSupportedDataTypes() {
		return SUPPORTED_DATA_TYPES;
	}

	@Override
	public int classType() {
		return CLASS_TYPE;
	}

	@Override
	public int classVersion() {
		return CLASS_VERSION;
	}

	@Override
	public String classLabel() {
		return CLASS_LABEL;
	}

	/**
	 * Rebuilds mInstalledApps and the item and byte totals from the installed-package list, then
	 * reports both totals to the listener. It must run before doP2PTransfer, which sends exactly
	 * what was collected here. Any exception is printed and swallowed, leaving the totals as
	 * counted so far and the listener uncalled.
	 */
	@Override
	public void initItemCountAsync(JioDataManager.DataManagerListener dataInterface) {
		Context context = JioSwitchApplication.getAppContext();
		File file = null;
		try {
			mBytesTotal = 0;
			mClassItemsTotal = 0;
			mInstalledApps.clear();

			PackageManager pm = context.getPackageManager();

			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo packageInfo : packages) {
				// FLAG_SYSTEM is the bit value 1, so this test drops packages flagged as system
				// apps.
				if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
					if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1) {
						// This app's own package is never offered for transfer.
						if (!packageInfo.packageName.equals(context.getPackageName())) {
							LOG.i(TAG, "app name: " + packageInfo.name + ", package name: " + packageInfo.packageName);
							LOG.i(TAG, "data dir: " + packageInfo.dataDir);
							LOG.i(TAG, "native library dir: " + packageInfo.nativeLibraryDir);
							LOG.i(TAG, "public source dir: " + packageInfo.publicSourceDir);
							LOG.i(TAG, "source dir: " + packageInfo.sourceDir);
							LOG.i(TAG, "min sdk version: " + packageInfo.targetSdkVersion);
							Bundle bundle = packageInfo.metaData;
							if (bundle != null) {
								Set<String> keys = bundle.keySet();
								for (String key : keys) {
									LOG.i(TAG, "meta data: " + key + "=" + bundle.get(key));
								}
							}
							// An app is counted only if its APK at sourceDir is readable, and its
							// size feeds mBytesTotal; for example, APKs of 3,000,000 and 500,000
							// bytes give a total of 3,500,000.
							file = new File(packageInfo.sourceDir);
							if (file.exists() && file.canRead()) {
								mInstalledApps.add(packageInfo);
								mClassItemsTotal++;
								mBytesTotal = mBytesTotal + file.length();
								LOG.i(TAG, "file[" + mClassItemsTotal + "] exists at " + file.getAbsolutePath()
										+ ", size:" + file.length());
							} else {
								LOG.e(TAG, "App has no accesiblefile - ignore it: " + packageInfo);
							}
						}
					}
				}

			}

			// provide these so that they can be displayed in the UI
			dataInterface.initialiseClassCount(CLASS_TYPE, mClassItemsTotal);
			dataInterface.initialiseByteCount(CLASS_TYPE, mBytesTotal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks mInstalledApps, turning each app into a JSON descriptor and replicating it. In LIGHT
	 * mode each replicated descriptor counts as one transferred item, and completion is reported
	 * in the finally block. In HEAVY mode the APK paths queued in the loop are announced
	 * afterwards, and completion is left to the file-confirmation callbacks.
	 */
	@Override
	public void doP2PTransfer() {
		long startTime = System.nanoTime();
		LOG.d(TAG, "TX doP2PTransfer() BEGIN");
		// Status and counter start fresh; cancel() or error() may overwrite the status while the
		// loop runs.
		mTransferStatus = 0;
		mClassItemsTransferred = 0;

		/* get the singleton instance of the ReplicationClient */
		JioReplicationClient repClient = JioReplicationClient.getInstance();

		Context context = JioSwitchApplication.getAppContext();

		String jAppName = null;
		String jPackage = null;
		long jFileSize = 0;
		String jAppOS = String.valueOf(2);
		String jFilePath = "";
		PackageManager pm = context.getPackageManager();

		try {

			// Recomputed from the list itself so the total matches exactly what the loop will
			// visit.
			mClassItemsTotal = mInstalledApps.size();

			LOG.i(TAG,
					"there are " + mClassItemsTotal + " class items, which we will transfer as "
							+ (isTransferAsLight ? "LIGHT" : "HEAVY"));

			// We only transfer data if the selection is non-empty
			if (mClassItemsTotal > 0) {

				if (!isTransferAsLight) {
					// Signals that a file-bearing transfer of this class is starting; the matching
					// null status is sent after the files are announced.
					mDataManagerInterface.transferClassStatus(CLASS_TYPE, "");
				}

				int appsCount = 0;

				for (ApplicationInfo appInfo : mInstalledApps) {

					// Status 3 is what cancel() sets; the check runs once per app, so an app
					// already being processed completes before the loop stops.
					if (mTransferStatus == 3) {
						LOG.i(TAG, "cancel at " + appsCount);
						break;
					}

					try {
						// app descriptor which we will turn into JSON to
						// transfer to the target device

						jAppName = appInfo.loadLabel(pm).toString();
						jPackage = appInfo.packageName;
						// The icon travels inside the descriptor as Base64 PNG text, shrunk by
						// getIconAsByteString to at most 100000 characters.
						String jAppIcon = getIconAsByteString(appInfo.loadIcon(pm));
						CharSequence jAppDesc = appInfo.loadDescription(pm);
						String jAppInstaller = pm.getInstallerPackageName(appInfo.packageName);
						int jOSRevision = appInfo.targetSdkVersion;

						jFileSize = 0;
						jFilePath = appInfo.sourceDir;

						File file = new File(jFilePath);
						// An unreadable APK still produces a descriptor, with appFileSize 0.
						if (file.exists() && file.canRead()) {
							jFileSize = file.length();
							LOG.i(TAG,
									"announce file at " + file.getAbsolutePath() + ", size:" + jFileSize);
						}

						Bundle bundle = appInfo.metaData;
						if (bundle != null) {
							Set<String> keys = bundle.keySet();
							for (String key : keys) {
								LOG.i(TAG, "meta data: " + key + "=" + bundle.get(key));
							}
						}

						JSONObject descriptor = new JSONObject();

						descriptor.put("appName", jAppName);
						descriptor.put("appPackage", jPackage);
						descriptor.put("appOSName", jAppOS);
						descriptor.put("key.app.icon", jAppIcon);
						descriptor.put("appDescription", jAppDesc);
						descriptor.put("key.app.installer", jAppInstaller);
						descriptor.put("key.app.filepath", jFilePath);
						descriptor.put("appFileSize", jFileSize);
						// majorVersion carries the app's targetSdkVersion.
						descriptor.put("majorVersion", jOSRevision);

						JioAppObject appObject = new JioAppObject(descriptor);

						boolean replicated = repClient.replicate(appObject);

						// Only a successfully replicated descriptor queues its APK path in
						// mFilesToTransfer; on failure only the descriptor's JSON length is
						// logged. Paths are queued in both modes, but only HEAVY mode announces
						// them.
						if (replicated) {
							LOG.e(TAG, "JioAppObject for (" + jAppName + "," + jPackage + ") replicated");
							mFilesToTransfer.add(jFilePath);
						} else {
							LOG.e(TAG, "JioAppObject for (" + jAppName + "," + jPackage + ") is "
									+ appObject.toJsonString().length() + " bytes long");
						}

						LOG.i(TAG, "apps: " + mClassItemsTransferred + "apps transferred there are now "
								+ mFilesToTransfer.size() + " files to transfer");

						// note only if we are transferring LIGHT do we want
						// transferClassProgress to be called for each file
						// we replicate
						if (isTransferAsLight) {
							mClassItemsTransferred++;
							mDataManagerInterface.transferClassProgress(CLASS_TYPE, mClassItemsTransferred);
						}
					} catch (Exception e) {
						// A failure on one app is logged and the loop moves on, so one bad package
						// does not stop the rest.
						LOG.e(TAG, "problem transferring application: " + appInfo);
					}

				}

				// now allow time for the ReplicationEngine to transmit the
				// replicated metadata
				if (!isTransferAsLight) {
					LOG.i(TAG, "replication done, now transfer files.");
					announceFiles("APP REPLICATION");

					// now allow time for the thread which sends the files to do
					// its work and terminate, after it's all transferred, the
					// transferCompleteForDataClass will be sent
					mDataManagerInterface.transferClassStatus(CLASS_TYPE, null);

				}
			}
		} catch (Exception e) {
			// Any failure outside the per-app handler marks the transfer with status 4, the same
			// value error() sets.
			LOG.e(TAG, "problem replicating appls: " + e.toString());
			mTransferStatus = 4;
		} finally {
			// Only LIGHT mode reports completion here; the sent count is saved as a preference
			// only when at least one item went out.
			if (isTransferAsLight) {
				mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
				if (mClassItemsTransferred > 0)
					JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.local_apps_sent",
							mClassItemsTransferred);
			}
		}

		long endTime = System.nanoTime();
		long totalTime = (endTime - startTime);
		LOG.i(TAG,
				"doP2PTransfer() DONE time taken: " + (totalTime / 1000000000) + "mS, mTransferStatus is "
						+ mTransferStatus);

	}

	@Override
	public void cancel() {
		LOG.d(TAG, "CANCEL TRANSFER");
		// Observed by doP2PTransfer before each app; it does not stop file transfers that were
		// already announced.
		mTransferStatus = 3;
	}

	@Override
	public void error() {
		LOG.d(TAG, "ERROR IN TRANSFER");
		mTransferStatus = 4;
	}

	@Override
	public void reset() {
		LOG.d(TAG, "RESET TRANSFER was mClassItemsTransferred=" + mClassItemsTransferred + ", mBytesTransferred="
				+ mBytesTransferred);
		mClassItemsTransferred = 0;
		mBytesTransferred = 0;
		mClassItemsProcessed = 0;
	}

	@Override
	public void handleObjectReceived(JioTransferObject transferObject) {

		mDataManagerInterface.transferClassStatus(CLASS_TYPE, "");

		JioAppObject jioApp = (JioAppObject) transferObject;
		LOG.i(TAG, "handleObjectReceived() " + jioApp.getPackageName() + ", installer: "
				+ jioApp.installer());
		LOG.i(TAG, "handleObjectReceived() filename: " + jioApp.getFileName() + ", filepath: "
				+ jioApp.getFilePath() + ", size: " + jioApp.getFileSize());
		saveTransferredAppInMemory(jioApp);

		LOG.i(TAG, "handleObjectReceived() done");
		saveTransferredAppListToFile();
	}

	@Override
	public void handleFileProgress(long bytes) {
		super.handleFileProgress(CLASS_TYPE, bytes);
	}

	@Override
	public void handleFileConfirmed(String filename, long filesize) {
		LOG.i(TAG, "handleFileConfirmed(" + filename + "," + filesize
				+ ") are we waiting on files? mWaitThread=" + mWaitThread);
		if (mFilesToTransfer.contains(filename))
			mFilesToTransfer.remove(filename);
		mFilesTransferred.add(filename);
		if (filesize != -1L) {
			mClassItemsTransferred++;
			LOG.d(TAG, "handleFileConfirmed() we have sent " + mClassItemsTransferred + " of "
					+ mClassItemsTotal + " items");
			LOG.i(TAG, "handleFileConfirmed() there are now " + mFilesToTransfer.size() + " files left");
			LOG.i(TAG, "handleFileConfirmed() there are now " + mFilesTransferred.size() + " files done");
			mDataManagerInterface.transferCompleteforFile(CLASS_TYPE, filesize);
			// The sent count is re-recorded after every confirmed file, so the preference tracks
			// progress even if the transfer stops partway.
			JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.local_apps_sent",
					mClassItemsTransferred);
			if (mFilesToTransfer.size() == 0) {
				mDataManagerInterface.transferClassStatus(CLASS_TYPE, null);
			}
		}
	}

	@Override
	public void handleFilesConfirmed() {
		LOG.i(TAG, "handleFilesConfirmed()");
		super.handleFilesConfirmed(CLASS_TYPE, "PHOTO REPLICATION");
	}

	@Override
	public void handleFileSent(String filename, byte[] hash, long filesize, int status) {
		// Logs only; the hash bytes are turned into a String with the platform charset purely for
		// this log line.
		LOG.d(TAG, "handleFileSent(" + filename + "," + new String(hash) + "," + filesize + "," + status + ")");
	}

	@Override
	public void handleFileReceived(String filename, byte[] hash, long filesize, int status) {
		LOG.e(TAG, "handleFileReceived(" + filename + ") size=" + filesize + ", status=" + status);

		if (status != 12) {

			File file = new File(BusHandler.TRANSFER_DIR, filename);

			LOG.i(TAG, "handleFileReceived(" + filename + ") file downloaded to " + file.getAbsolutePath()
					+ ", mDataManagerInterface=" + mDataManagerInterface);

			if (file.exists()) {
				mClassItemsTransferred++;
				if (mDataManagerInterface != null) {
					mDataManagerInterface.transferClassProgress(CLASS_TYPE, mClassItemsTransferred);
					mDataManagerInterface.transferCompleteforFile(CLASS_TYPE, file.length());
				}
			} else {
				LOG.e(TAG, "app file failed to transfer! check " + file);
			}

			// Counted even for missing files, so a failed file still lets the equality below be
			// reached.
			mClassItemsProcessed++;

			if (mClassItemsProcessed == mClassItemsTotal) {
				LOG.i(TAG, "handleFileReceived() data class completed");
				mDataManagerInterface.transferClassStatus(CLASS_TYPE, null);
				mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
			}

		}
	}

	public String getAppSource(JioAppObject app) {
		String appSource = app.getFilePath();
		if (appSource == null) {
			String installer = app.installer();
			if (installer == null) {
				appSource = app.getFileUrl();
			} else {
				String packageName = app.getPackageName();
				if (packageName != null && packageName.length() > 0) {
					if (installer.equals(GOOGLE_PLAY_INSTALLER)) {
						appSource = String.format(GOOGLE_PLAY_DETAILS, packageName).toLowerCase(Locale.US);
					}
				} else {
					appSource = String.format(GOOGLE_PLAY_SEARCH, app.getName()).toLowerCase(Locale.US);
				}
			}
		}
		LOG.i(TAG, "selected app source: " + appSource);
		return appSource;
	}

	/**
	 * Replaces an equal entry in place, keeping its position, or else appends; equality is
	 * whatever JioAppObject.equals defines.
	 */
	public void saveTransferredAppInMemory(JioAppObject app) {
		int position = mTransferredApps.indexOf(app);
		if (position != -1)
			mTransferredApps.set(position, app);
		else
			mTransferredApps.add(app);
	}

	/**
	 * Rewrites the whole file, one descriptor's JSON per line, and records the count in the
	 * local_apps_available preference. An empty list writes nothing and removes that preference
	 * instead, leaving any existing file as it is.
	 */
	public void saveTransferredAppListToFile() {
		if (mTransferredApps != null && mTransferredApps.size() != 0) {
			FileOutputStream fos = null;
			FileWriter fw = null;
			BufferedWriter bw = null;

			try {
				// MODE_PRIVATE replaces the previous content, so the file mirrors the current
				// in-memory list.
				fos = JioSwitchApplication.getAppContext().openFileOutput(TRANSFERRED_APPS_FILENAME, Context.MODE_PRIVATE);
				fw = new FileWriter(fos.getFD());
				bw = new BufferedWriter(fw);

				String appJSON;
				LOG.i(TAG, "saveTransferredAppListToFile() there were " + mTransferredApps.size()
						+ " apps transfered from old phone");
				for (JioAppObject app : mTransferredApps) {
					appJSON = app.toJsonString();
					bw.write(appJSON);
					bw.newLine();
				}

				bw.flush();
				JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.local_apps_available",
						mTransferredApps.size());
			} catch (IOException e) {
				LOG.e(TAG, "saveTransferredAppListToFile() problem writing received apps to file: " + e.toString());
				e.printStackTrace();
			} finally {
				// Each stream is closed in its own try, so a failure in one close still lets the
				// others run.
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
					}
				}
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}

		} else {
			LOG.i(TAG, "saveTransferredAppListToFile() there no received apps");
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_available");
		}
	}

	/**
	 * Reloads mTransferredApps from the received-apps file, refreshing each app's state against
	 * the package manager and the transfer directory. When no entry is left outside state 6, which
	 * testAppState assigns to installed packages, the preference and the file are removed. Returns
	 * the shared list itself, sorted, not a copy.
	 */
	public ArrayList<JioAppObject> getTransferredAppListFromFile() {
		LOG.i(TAG, "getTransferredAppListFromFile");

		FileInputStream fis = null;
		FileReader fr = null;
		BufferedReader br = null;

		JSONObject jsonObj = null;
		JioAppObject receivedApp = null;

		int remainingItems = 0;
		boolean updated = false;

		try {

			fis = JioSwitchApplication.getAppContext().openFileInput(TRANSFERRED_APPS_FILENAME);
			fr = new FileReader(fis.getFD());
			br = new BufferedReader(fr);

			String line = null;

			// Cleared only after the file opens; if opening fails, the earlier in-memory list is
			// kept and remainingItems stays 0, so the cleanup below still runs.
			mTransferredApps.clear();

			while ((line = br.readLine()) != null) {
				try {
					jsonObj = new JSONObject(line);
					receivedApp = new JioAppObject(jsonObj);
					if (receivedApp != null) {

						// State is refreshed before storing, so the list reflects whether each app
						// has since been installed or its file has arrived.
						receivedApp = updateCurrentInstallState(receivedApp);
						saveTransferredAppInMemory(receivedApp);

						int currentState = receivedApp.getState();
						LOG.d(TAG,
								"refreshAppListFromFile() app " + receivedApp.getPackageName() + " state is "
										+ currentState + " size: " + receivedApp.getFileSize());
						if (currentState != 6)
							remainingItems++;

						// A state change is only logged below; the file is not rewritten in this
						// method.
						if (receivedApp.isStateChanged())
							updated = true;

					}
				} catch (JSONException e) {
					LOG.e(TAG, "refreshAppListFromFile() problem parsing apps from file: " + e.toString());
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			LOG.e(TAG, "refreshAppListFromFile() problem reading received apps from file: " + e.toString());
			e.printStackTrace();
		} finally {

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		// Example: three lines, two in state 6 and one in state 4, leave remainingItems at 1, so
		// the file is kept; all three in state 6 give 0 and the file is deleted.
		if (remainingItems == 0) {
			LOG.i(TAG, "all transferred apps installed");
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_available");
			JioSwitchApplication.getAppContext().deleteFile(TRANSFERRED_APPS_FILENAME);
		} else if (updated) {
			LOG.i(TAG, "state changed save app list ?");
		}

		LOG.i(TAG, "mTransferredApps=" + mTransferredApps);

		// Requires JioAppObject to be Comparable; sorting reorders the shared list in place.
		Collections.sort(mTransferredApps);

		if (mTransferredApps != null) {
			return mTransferredApps;
		} else
			return new ArrayList<JioAppObject>();

	}

	/**
	 * Writes mRecommendedApps in map order, one JSON line per app; an empty map deletes the file
	 * instead of leaving an empty one.
	 */
	public void saveRecommendedAppsListToFile() {
		if (mRecommendedApps.size() == 0) {
			JioSwitchApplication.getAppContext().deleteFile(RECOMMENDED_APPS_FILENAME);
		} else {
			FileOutputStream fos = null;
			FileWriter fw = null;
			BufferedWriter bw = null;

			try {
				fos = JioSwitchApplication.getAppContext().openFileOutput(RECOMMENDED_APPS_FILENAME, Context.MODE_PRIVATE);
				fw = new FileWriter(fos.getFD());
				bw = new BufferedWriter(fw);

				Set<Map.Entry<String, JioAppObject>> entries = mRecommendedApps.entrySet();
				JioAppObject appObj = null;
				for (Map.Entry<String, JioAppObject> entry : entries) {
					appObj = entry.getValue();
					bw.write(appObj.toJsonString());
					bw.newLine();
				}

				bw.flush();
			} catch (IOException e) {
				LOG.e(TAG, "saveRecommendedAppsListToFile() problem writing apps to file: " + e.toString());
				e.printStackTrace();
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
					}
				}
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}

		}
	}

	/**
	 * Derives an app's state: 6 if the package is installed now, otherwise starting from the
	 * stored state. When the package is not installed, a stored state above 1 drops to 0, and a
	 * file of exactly fileSize bytes then raises it to 4. Examples: stored 5 with no file gives 0;
	 * stored 5 or 1 with a matching file gives 4; stored 1 with no file stays 1.
	 */
	public int testAppState(String pkg, File file, long fileSize, int storedState) {

		int currentState = storedState;

		try {

			Context context = JioSwitchApplication.getAppContext();
			PackageManager pm = context.getPackageManager();
			// Called only for its NameNotFoundException; the returned info is ignored.
			pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);

			// the package is installed
			currentState = 6;

		} catch (PackageManager.NameNotFoundException nnfe) {

			if (storedState > 1)
				currentState = 0;
			if (file != null && file.exists()) {
				if (file.length() == fileSize)
					currentState = 4;
			}
		}
		LOG.i(TAG, "testAppState(" + pkg + "," + file.getAbsolutePath() + "," + fileSize + "," + storedState
				+ ") state now: " + currentState);
		return currentState;
	}

	/**
	 * Order matters: read and refresh the stored list, merge any downloaded updates, persist the
	 * result, then return a sorted copy. mRecommendedApps is replaced by the merged map.
	 */
	public ArrayList<JioAppObject> getRecommendedAppsList() {
		LinkedHashMap<String, JioAppObject> existingRecommendedApps = getRecommendedAppListFromFile();
		mRecommendedApps = applyUpdates(existingRecommendedApps);
		saveRecommendedAppsListToFile();

		ArrayList<JioAppObject> sortedAppsList = new ArrayList<JioAppObject>(mRecommendedApps.values());
		Collections.sort(sortedAppsList);
		return sortedAppsList;
	}

	/**
	 * Builds a package-keyed map from the recommended-apps file, refreshing each app's install
	 * state and dropping apps in the System Apps category, ignoring case. Returns an empty map if
	 * the file is absent or unreadable, and skips bad lines individually.
	 */
	public LinkedHashMap<String, JioAppObject> getRecommendedAppListFromFile() {
		LinkedHashMap<String, JioAppObject> apps = new LinkedHashMap<String, JioAppObject>(50);

		// The presence check is a substring search in the printed file list, so any private file
		// whose name contains recommended_apps.json also counts.
		String files = Arrays.deepToString(JioSwitchApplication.getAppContext().fileList());
		int pos = files.indexOf(RECOMMENDED_APPS_FILENAME);
		LOG.i(TAG, "current private files contains recommended list? " + ((pos >= 0) ? "YES" : "NO"));
		if (pos >= 0) {

			LOG.i(TAG, "current build sdk: " + Build.VERSION.SDK_INT);

			FileInputStream fis = null;
			FileReader fr = null;
			BufferedReader br = null;

			JSONObject jsonObj = null;
			JioAppObject recommendedApp = null;

			try {

				fis = JioSwitchApplication.getAppContext().openFileInput(RECOMMENDED_APPS_FILENAME);
				fr = new FileReader(fis.getFD());
				br = new BufferedReader(fr);

				String line = null;

				while ((line = br.readLine()) != null) {
					try {
						jsonObj = new JSONObject(line);
						recommendedApp = new JioAppObject(jsonObj);
						if (recommendedApp != null) {

							recommendedApp = updateCurrentInstallState(recommendedApp);

							// apps labelled as system apps are left out
							String categoryLabel = recommendedApp.getCategoryLabel();
							if (!"System Apps".equalsIgnoreCase(categoryLabel))
								apps.put(recommendedApp.getPackageName(), recommendedApp);
						}
					} catch (JSONException e) {
						LOG.e(TAG, "getRecommendedAppListFromFile() problem parsing apps from file: " + e.toString());
					}
				}

			} catch (IOException e) {
				LOG.e(TAG, "getRecommendedAppListFromFile() problem reading received apps from file: " + e.toString());
			} finally {

				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			LOG.i(TAG, "current list read");
		}
		return apps;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Starts the download on an AsyncTask; the listener is called on the main thread when the task
	 * finishes, and isLoading stays true until then. The downloaded list takes effect only at the
	 * next getRecommendedAppsList.
	 */
	public void getUpdatesFromServer(ApplicationUpdateListener listener) {
		mLoading = true;
		AppsListDownloadTask task = new AppsListDownloadTask();
		task.execute(listener);
		LOG.i(TAG, ":APP UPDATES: task to get app list is " + task.getStatus());
	}

	/**
	 * doInBackground runs off the main thread and only touches the network and the update file;
	 * mLoading and the listener are handled in onPostExecute or onCancelled.
	 */
	private class AppsListDownloadTask extends AsyncTask<ApplicationUpdateListener, Void, Boolean> {

		ApplicationUpdateListener mListener;

		@Override
		protected Boolean doInBackground(ApplicationUpdateListener... listener) {
			// Only the first listener passed to execute is kept.
			mListener = listener[0];
			String activeHost = null;
			try {
				// Any failure to obtain a host ends the task with false before any request is
				// made.
				activeHost = JioReplicationClient.getInstance().getActiveHost(false);
			} catch (Exception e) {
				LOG.e(TAG, ":APP UPDATES: AppsListDownloadTask need an active network connection! " + e.toString());
				return false;
			}
			LOG.i(TAG, ":APP UPDATES: AppsListDownloadTask downloading apps list changes from " + activeHost);

			// Stays 0 until an update has been applied, because setLastSync runs only in
			// applyUpdates; the timestamp advances when changes are merged, not when they are
			// merely downloaded.
			long lastSync = getLastSync("last_app_sync");

			LOG.d(TAG, ":APP UPDATES: AppsListDownloadTask downloading apps list changes since " + lastSync);

			String urlPath = String.format(DEFAULT_PATH_APPS, DEFAULT_USER_ID, DEFAULT_BOX_ID);

			URL url = null;
			try {
				url = new URL(activeHost + urlPath);
			} catch (MalformedURLException e) {
				LOG.e(TAG, ":APP UPDATES: AppsListDownloadTask.doInBackground() ERROR creating url " + e.toString());
				return false;
			}

			LOG.d(TAG, ":APP UPDATES: AppsListDownloadTask request: " + url.toExternalForm());

			// Starts with no cookies and a redirect count of 0; a null result from an error, a 304
			// or any other code makes saveAppListToFile return false.
			String updatedAppList = getUpdatedAppsListFromServer(url, lastSync, null, 0);

			LOG.i(TAG, ":APP UPDATES: apps list : " + updatedAppList);

			boolean result = saveAppListToFile(updatedAppList);

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LOG.i(TAG, "AppsListDownloadTask.onPostExecute() request succeeded? " + result);
			// Runs on the main thread after doInBackground has written the file, so the listener
			// sees the final result.
			mLoading = false;
			mListener.appUpdateAvailable(result);
		}

		@Override
		protected void onCancelled(Boolean result) {
			LOG.i(TAG, "AppsListDownloadTask.onCancelled() request succeeded? " + result);
			// A cancelled task clears the flag but never calls the listener.
			mLoading = false;
		}

	}

	/**
	 * Performs one GET and follows 301, 302 and 303 responses by calling itself with the Location
	 * URL and any Set-Cookie value. Returns the UTF-8 body for 200, and null for 304, other codes,
	 * too many redirects or any exception.
	 */
	private String getUpdatedAppsListFromServer(URL url, long timestamp, String cookies, int count) {

		LOG.i(TAG, "getUpdatedAppsListFromServer() url=" + url.toExternalForm());

		String result = null;
		URLConnection con = null;
		try {

			// A static, process-wide setting on HttpURLConnection, so it affects every other
			// connection in the app too.
			HttpURLConnection.setFollowRedirects(true);

			con = url.openConnection();

			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setInstanceFollowRedirects(true);
				((HttpsURLConnection) con).setRequestMethod("GET");

				// HTTPS connections use the socket factory from BoxSSLContext rather than the
				// default one.
				SSLContext ctx = BoxSSLContext.getSSLContext();
				((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
			} else {
				((HttpURLConnection) con).setInstanceFollowRedirects(true);
				((HttpURLConnection) con).setRequestMethod("GET");
			}

			con.setDoInput(true);
			con.setDoOutput(false);
			// The header value is the stored millisecond count as plain digits, 0 on the first
			// sync.
			con.setRequestProperty("If-Modified-Since", String.valueOf(timestamp));
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Connection", "close");

			JioPeerDevice myDevice = JioReplicationEngine.getMyDevice();

			// Describes this device in a JSON header on every request, including each redirect
			// hop.
			JSONObject snwDevice = SnwTransferLog.getInstance().createDeviceObject(myDevice, "");
			LOG.i(TAG, "device: " + snwDevice);
			con.setRequestProperty("X-SNW-DEVICE", snwDevice.toString());

			// Cookies from a redirect response are passed only to the next hop; they are not
			// stored.
			if (cookies != null)
				con.setRequestProperty("Cookie", cookies);

			con.connect();

			int responseCode = -1;
			String responseMessage = null;

			if (con instanceof HttpsURLConnection) {
				responseCode = ((HttpsURLConnection) con).getResponseCode();
				responseMessage = ((HttpsURLConnection) con).getResponseMessage();
			} else {
				responseCode = ((HttpURLConnection) con).getResponseCode();
				responseMessage = ((HttpURLConnection) con).getResponseMessage();
			}

			LOG.i(TAG, "getUpdatedAppsListFromServer responseCode=" + responseCode);

			if (responseCode != HttpURLConnection.HTTP_OK)
				LOG.i(TAG, "getUpdatedAppsListFromServer responseMessage=" + responseMessage);

			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				String contentType = con.getContentType();
				LOG.i(TAG, "getUpdatedAppsListFromServer() response content type: " + contentType);
				// A null body leaves result null; an empty body gives an empty string, which
				// containsUpdates rejects.
				byte[] bytes = readBytesFrom(con.getInputStream());
				if (bytes != null) {
					result = new String(bytes, "utf-8");
				}
				break;
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_SEE_OTHER:

				// get redirect url from "location" header field
				String redirectUrl = con.getHeaderField("Location");

				String newCookies = con.getHeaderField("Set-Cookie");

				URL newUrl = new URL(redirectUrl);

				LOG.i(TAG, "getUpdatedAppsListFromServer: redirect to " + newUrl.toExternalForm());
				LOG.i(TAG, "getUpdatedAppsListFromServer: newCookies " + newCookies);

				// stop here if we have redirected more than 10 times
				if (count >= 10) {
					// With count starting at 0, ten redirects are followed, and an eleventh
					// redirect response yields null.
					LOG.i(TAG, "getUpdatedAppsListFromServer: ERROR too many redirects, stopping here");
					break;
				}

				count++;

				// The recursive call opens its own connection; this one is still disconnected in
				// the finally block.
				result = getUpdatedAppsListFromServer(newUrl, timestamp, newCookies, count);

				break;

			case HttpURLConnection.HTTP_NOT_MODIFIED:
				LOG.i(TAG, "getUpdatedAppsListFromServer: we have the most up to date version already");
				break;
			default:
				break;
			}
		} catch (SSLHandshakeException ssle) {
			LOG.e(TAG, "getUpdatedAppsListFromServer: ERROR " + ssle.toString());
			ssle.printStackTrace();
		} catch (Exception e) {
			LOG.e(TAG, "getUpdatedAppsListFromServer: ERROR " + e.toString());
			e.printStackTrace();
		} finally {
			if (con != null && con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).disconnect();
			}
			if (con != null && con instanceof HttpURLConnection) {
				((HttpURLConnection) con).disconnect();
			}
			LOG.i(TAG, "getUpdatedAppsListFromServer: DONE");
		}
		return result;
	}

	/**
	 * True only for text that parses as a JSON array with at least one element; null, blank, "[]"
	 * or non-array text all give false.
	 */
	private boolean containsUpdates(String jsonApps) {
		boolean empty = (jsonApps == null || jsonApps.trim().length() == 0) ? true : false;
		if (!empty) {
			// make sure this is a valid JSONArray with at least one item
			try {
				JSONArray jsonArray = new JSONArray(jsonApps);
				if (jsonArray.length() > 0)
					return true;
				else
					return false;
			} catch (JSONException e) {
				LOG.e(TAG, "problem getting JSONArray from server response: " + e.toString());
			}
		}

		return false;
	}

	/**
	 * Writes the raw response to the update file only when it holds updates, so an empty or failed
	 * download never replaces an update file still waiting to be applied. Returns true once
	 * writeBytesTo has returned.
	 */
	private boolean saveAppListToFile(String jsonApps) {

		boolean result = false;

		if (containsUpdates(jsonApps)) {
			OutputStream os = null;
			try {
				os = JioSwitchApplication.getAppContext().openFileOutput(APPS_LIST_JSON_FILE, Context.MODE_PRIVATE);
				writeBytesTo(os, jsonApps.getBytes("utf-8"));
				result = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Preference-backed timestamp in milliseconds since the epoch, 0 when never set.
	 */
	private long getLastSync(String key) {

		long ts = JioSwitchApplication.getLongPreference(key, 0);
		return ts;
	}

	/**
	 * Stamps the current wall-clock time, so the next request asks for changes since the moment
	 * updates were applied.
	 */
	private void setLastSync(String key) {
		long ts = new Date().getTime();
		JioSwitchApplication.recordLongPreference(key, ts);
	}

	/**
	 * Copies the array through an 8192-byte buffer; errors are logged and not rethrown. Closing
	 * the buffered wrapper also closes pStream.
	 */
	private void writeBytesTo(OutputStream pStream, byte[] pArr) {
		BufferedOutputStream bout = null;
		ByteArrayInputStream bais = null;

		try {
			byte[] buff = new byte[8192];
			bout = new BufferedOutputStream(pStream);
			bais = new ByteArrayInputStream(pArr);

			int tmpi = 0;
			while ((tmpi = bais.read(buff)) > -1) {
				bout.write(buff, 0, tmpi);
			}

			bout.flush();
		} catch (Exception e) {
			LOG.e(TAG, "writeBytesTo(): ERROR: " + e.toString());
		} finally {

			if (bais != null) {
				try {
					bais.close();
				} catch (IOException ignore) {
				}
			}

			if (bout != null) {
				try {
					bout.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Resolves the app's file under the transfer directory, by filePath if set and by file name
	 * otherwise, runs testAppState and stores the result on the same object, which is also
	 * returned.
	 */
	private JioAppObject updateCurrentInstallState(JioAppObject receivedApp) {
		String pkg = receivedApp.getPackageName();
		String filePath = receivedApp.getFilePath();
		File file = null;
		LOG.i(TAG, "check file @" + filePath);
		if (filePath != null)
			file = new File(BusHandler.TRANSFER_DIR, filePath);
		else
			file = new File(BusHandler.TRANSFER_DIR, receivedApp.getFileName());
		long fileSize = receivedApp.getFileSize();
		int storedState = receivedApp.getState();
		int currentState = testAppState(pkg, file, fileSize, storedState);
		receivedApp.setState(currentState);
		return receivedApp;
	}

	/**
	 * Merges the downloaded update file into existingApps, which is modified in place and
	 * returned. System Apps entries in the updates are skipped. An update for a known package
	 * keeps that package's stored state, and a deleted flag removes the package. New packages get
	 * their state from testAppState. After a non-empty merge the update file is deleted and the
	 * sync time stamped.
	 */
	private LinkedHashMap<String, JioAppObject> applyUpdates(LinkedHashMap<String, JioAppObject> existingApps) {
		LinkedHashMap<String, JioAppObject> appsUpdates = loadAppUpdatesFromFile();
		LOG.i(TAG, ":APP UPDATES: are there updates to be applied? "
				+ ((appsUpdates == null) ? "NO" : !appsUpdates.isEmpty()));
		if (appsUpdates != null && !appsUpdates.isEmpty()) {
			JioAppObject updatedAppObj = null;
			JioAppObject existingAppObj = null;
			Set<String> keys = appsUpdates.keySet();
			for (String appPackage : keys) {
				updatedAppObj = appsUpdates.get(appPackage);
				LOG.i(TAG, ":APP UPDATES: " + appPackage + ": " + updatedAppObj);
				if (updatedAppObj.getCategoryLabel().equals("System Apps"))
					continue;
				if (existingApps.containsKey(appPackage)) {
					// Removing and re-adding moves an updated package to the end of the map's
					// insertion order.
					existingAppObj = existingApps.remove(appPackage);
					if (updatedAppObj.isDeleted())
						continue;

					int existingAppState = existingAppObj.getState();
					// The stored state wins over the server's, so an app's state carries across
					// updates.
					updatedAppObj.setState(existingAppState);

				} else {
					// A new package flagged as deleted is still state-checked, but it is then not
					// added.
					updatedAppObj = updateCurrentInstallState(updatedAppObj);
				}

				if (!updatedAppObj.isDeleted())
					existingApps.put(appPackage, updatedAppObj);

			}
			boolean deleted = JioSwitchApplication.getAppContext().deleteFile(APPS_LIST_JSON_FILE);
			LOG.i(TAG, ":APP UPDATES: update file deleted after updates have been applied? " + deleted);

			setLastSync("last_app_sync");
			return existingApps;
		} else {
			return existingApps;
		}
	}

	/**
	 * Returns null when the update file does not exist, an empty map on other read errors, and
	 * otherwise whatever parseAppObjectsFromJSON returns, which is null for empty text.
	 */
	private LinkedHashMap<String, JioAppObject> loadAppUpdatesFromFile() {
		LinkedHashMap<String, JioAppObject> appUpdates = new LinkedHashMap<String, JioAppObject>();
		InputStream is = null;
		try {
			is = JioSwitchApplication.getAppContext().openFileInput(APPS_LIST_JSON_FILE);
			byte[] byteArray = readBytesFrom(is);
			String json = new String(byteArray, "UTF-8");
			appUpdates = parseAppObjectsFromJSON(json);
		} catch (FileNotFoundException fnfe) {
			LOG.e(TAG, "there is no update file, call to server to get one must have failed?");
			appUpdates = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}

		return appUpdates;
	}

	/**
	 * Reads the stream to its end into memory and closes it through the buffered wrapper; I/O
	 * errors propagate to the caller.
	 */
	private byte[] readBytesFrom(InputStream in) throws IOException {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			byte[] buffer = new byte[8192];
			bis = new BufferedInputStream(in);
			baos = new ByteArrayOutputStream();
			int read = 0;
			// read returns -1 at end of stream; 0 cannot occur here because the buffer is never
			// empty.
			while ((read = bis.read(buffer)) > 0) {
				baos.write(buffer, 0, read);
			}
			byte[] byteArray = baos.toByteArray();
			return byteArray;
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ignore) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Expects a JSON array of objects, each holding a category object (categoryId, categoryName,
	 * sortingSeq) and an applications array. Each app's JSON receives those category fields before
	 * becoming a JioAppObject, and unsupported apps are dropped. An error skips only the app or
	 * category at fault. Returns null for null or empty text.
	 */
	private LinkedHashMap<String, JioAppObject> parseAppObjectsFromJSON(String jsonCategoriesList) {
		LinkedHashMap<String, JioAppObject> apps = null;
		if (jsonCategoriesList != null && jsonCategoriesList.length() != 0) {
			apps = new LinkedHashMap<String, JioAppObject>(50);
			try {
				JSONArray jsonCategoryArray = new JSONArray(jsonCategoriesList);
				int categoriesCount = jsonCategoryArray.length();

				// iterate over all categories
				JSONObject jsonCategoryObject = null;
				for (int i = 0; i < categoriesCount; i++) {
					try {
						jsonCategoryObject = jsonCategoryArray.getJSONObject(i);
						JSONObject jsonCategory = jsonCategoryObject.getJSONObject("category");
						JSONArray jsonAppsArray = jsonCategoryObject.getJSONArray("applications");
						JioAppObject appObj = null;
						int appsCount = jsonAppsArray.length();
						boolean headerApp = true;
						for (int j = 0; j < appsCount; j++) {
							try {
								JSONObject jsonObj = jsonAppsArray.getJSONObject(j);
								// categoryId is read per app, so a category without it makes every
								// one of its apps fail and be skipped.
								int categoryId = jsonCategory.getInt("categoryId");
								jsonObj.put("categoryId", categoryId);
								jsonObj.put("categoryName", jsonCategory.getString("categoryName"));
								jsonObj.put("sortingSeq", jsonCategory.getInt("sortingSeq"));
								appObj = new JioAppObject(jsonObj);
								if (appObj.isSupported()) {
									int orderInCategory = appObj.getOrderInCategory();
									// A missing order takes the 1-based array position, which
									// counts skipped entries: the third entry, j = 2, gets 3.
									if (orderInCategory == 0)
										appObj.setOrderInCategory((j + 1));

									// the first app in the current category is its header app
									if (headerApp) {
										// Cleared only for a supported app, so an unsupported
										// first entry does not use up the header role.
										headerApp = false;
										appObj.setAsHeaderApp();
									}

									// apps in category 1 start at least in state 1
									if (categoryId == 1) {
										// Raises states of 0 or below to 1; higher states are
										// kept.
										if (appObj.getState() < 1)
											appObj.setState(1);
									}

									String packageName = appObj.getPackageName();
									// A package seen in several categories is replaced only by a
									// copy that isNewerThan the one held; otherwise the earlier
									// copy stays.
									if (apps.containsKey(packageName)) {
										JioAppObject foundObj = apps.get(packageName);
										if (appObj.isNewerThan(foundObj))
											apps.put(appObj.getPackageName(), appObj);
									} else {
										apps.put(appObj.getPackageName(), appObj);
									}
								} else {
									LOG.i(TAG, "app is not supported");
								}
							} catch (JSONException jsonException) {
								LOG.d(TAG, "problem reading app from JSON: " + jsonException.toString());
							}
						}
					} catch (JSONException jsonException) {
						LOG.i(TAG, "problem reading category from JSON: " + jsonException.toString());
					}
				}

			} catch (JSONException e) {
				LOG.i(TAG, "problem reading categeory list from JSON: " + e.toString());
			}
		}
		return apps;
	}

	/**
	 * Encodes the icon as Base64 PNG text without line breaks, capped at 100000 characters, about
	 * 75000 PNG bytes. If the full-size encoding is longer, the loop repeatedly decodes the
	 * original PNG at a doubled inSampleSize, scales it to 144 pixels wide with the original
	 * aspect ratio, and re-encodes it.
	 */
	private String getIconAsByteString(Drawable drawable) {
		LOG.i(TAG, "icon is " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
		float desired_width = 144;
		float imageWidth = drawable.getIntrinsicWidth();
		// Example: a 192x96 icon gives a scale of 0.75 and an imageHeight of 72, so resized
		// versions are 144x72.
		float scale = desired_width / imageWidth;
		float imageHeight = drawable.getIntrinsicHeight() * scale;

		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Non-bitmap drawables are drawn onto a new ARGB bitmap at their intrinsic size, at
			// least 1x1, so a drawable without a size still yields a bitmap.
			bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
					Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] bitmapdata = stream.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		String byteString = Base64.encodeToString(bitmapdata, Base64.NO_WRAP);

		options.inSampleSize = 1;

		int size = 100000;
		while (byteString.length() > size) {
			// Each pass halves the decoded resolution; for a 512-pixel icon, inSampleSize 2
			// decodes it at 256 pixels before scaling to 144.
			options.inSampleSize = options.inSampleSize * 2;
			Bitmap bitmap2 = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);
			Bitmap resizedbitmap = Bitmap.createScaledBitmap(bitmap2, (int) desired_width, (int) imageHeight, true);
			stream = new ByteArrayOutputStream();
			resizedbitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byteString = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
		}

		return byteString;
	}
}
