/*
 * Manages data type 11 (applications) for a phone-to-phone transfer and for partner app offers. On
 * the sending side, countItems, runTransfer and transferUris list readable, non-system APKs into
 * mInstalledApps, a selection is kept in selectedInstallApps, and onTransferStart2 replicates each
 * chosen app as an AppObject before announcing its file. On the receiving side, createFile accepts
 * APKs only inside the apps directory, and onObjectReceived records each app in
 * received_apps.json, one JSON object per line. Partner apps are fetched from a box or a server,
 * merged with recommended_apps.json and then matched to offers by app id. partnerApps is the
 * shared map, and code locks on it; loading keeps refreshes from overlapping.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.model.AppDescription;
import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.OfferErrorResponse;
import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.ContactLabels;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.network.ApiEndpoints;
import com.zenlerio.jio.jiocore.support.network.NetworkException;
import com.zenlerio.jio.jiocore.support.network.NetworkManager;
import com.zenlerio.jio.jiocore.support.network.NetworkRequest;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.utils.DeviceFingerprint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends JioMediaManager
{
	private static final transient FileLogger log4 = FileLogger.getInstance();
	/**
	 * The only data type this manager reports. It matches getDataType and the literal 11 passed to
	 * every base-class handler below.
	 */
	private static final int[] supportedTypes = { 11 };
	/**
	 * Static, so all instances share it. When true, onTransferStart2 counts each replicated app as
	 * transferred and reports completion itself; when false, it collects files and announces them
	 * after the loop.
	 */
	static boolean transferAsLight = false;

	/**
	 * Partner apps keyed by package name, with insertion order kept. Code locks on this map, but
	 * mergeExistingPartnerApps and getFilteredPartnerAppsList2 replace it with a new map.
	 */
	transient LinkedHashMap<String, AppObject> partnerApps;
	/**
	 * Apps received from the other phone, keyed by package name. The field stays null until
	 * getTransferredAppListFromFile creates it.
	 */
	transient LinkedHashMap<String, AppObject> mTransferredApps;
	/**
	 * Sorted copy of mTransferredApps. Only getTransferredAppListFromFile rebuilds it, and only
	 * when the map is not empty.
	 */
	transient ArrayList<AppObject> sortedTransferredApps;

	/**
	 * Sendable apps. countItems, runTransfer and transferUris clear and refill this list;
	 * onTransferStart2 may replace it with the selection list itself.
	 */
	ArrayList<AppDescription> mInstalledApps;
	/**
	 * Null means initTransferredItems has not built the selection yet. That method does its work
	 * only while this field is null.
	 */
	ArrayList<AppDescription> selectedInstallApps;
	/**
	 * Apps whose isInstalled flag is set. getFilteredInstalledApps refills this list in place, and
	 * setAllSelected works from it.
	 */
	ArrayList<AppDescription> filteredInstalledApps;

	final transient NetworkManager requestManager = NetworkManager.getInstance();
	/**
	 * Set when a request is sent and cleared in that request's callbacks. refreshAppsFromBox and
	 * refreshAppsFromServer return without calling back while it is true.
	 */
	protected boolean loading;
	/**
	 * Built once in the constructor and sent as the X-VID header to the server.
	 */
	String vendorId;
	/**
	 * When true, refreshAppState and replicateInBackground report any state below 4, or state 8 or
	 * 9, as state 1.
	 */
	boolean forcedAvailable = false;

	/**
	 * Creates the apps and transfer directories if they are missing. A failure is only logged, so
	 * later file writes there can still fail. vendorId is built last, after the storage checks.
	 */
	public AppManager()
	{
		super();
		partnerApps = new LinkedHashMap<String, AppObject>();
		mInstalledApps = new ArrayList<AppDescription>();
		filteredInstalledApps = new ArrayList<AppDescription>();

		boolean anyDir = StoragePaths.appsDir.exists();
		// Logs when the directory is missing and cannot be created, or exists but is not writable.
		if ((!anyDir && !StoragePaths.appsDir.mkdirs()) || !StoragePaths.appsDir.canWrite())
			log4.error("JioAppManager", "no writable storage available @ " + StoragePaths.appsDir.getAbsolutePath());

		anyDir = StoragePaths.transferDir.exists();
		if ((!anyDir && !StoragePaths.transferDir.mkdirs()) || !StoragePaths.transferDir.canWrite())
			log4.error("JioAppManager", "no writable storage available @ " + StoragePaths.transferDir.getAbsolutePath());
		vendorId = buildJsonText();
	}

	/**
	 * Builds an array of {appId, appPackage} entries for every partner app, inactive ones
	 * included. If there are no partner apps it returns an empty array, which buildAppsPayload
	 * treats as nothing to send.
	 */
	private JSONArray getCurrentAppsJson()
	{
		JSONArray appIds = new JSONArray();
		log4.debug("JioAppManager", "getCurrentApps - which apps are at least downloaded");
		ArrayList<AppObject> currentApps = getPartnerAppsFiltered(true);
		if (currentApps != null)
		{
			for (AppObject app : currentApps)
			{
				JSONObject json = new JSONObject();
				ContactLabels.putJson(json, "appId", app.getId());
				ContactLabels.putJson(json, "appPackage", app.getPackageName());
				appIds.put(json);
			}
		}
		return appIds;
	}

	/**
	 * Store id that parseStoreIdHeader saved from a response header; "-1" if none was ever saved.
	 * fetchOfferCode sends it as X-STOREID.
	 */
	private String getStoreId()
	{
		return JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", "-1");
	}

	/**
	 * Returns the text from DeviceFingerprint.buildFingerprintJson, using a subclass whose
	 * appendField writes each key/value pair on its own line. A comma and some whitespace come
	 * before each pair, and the whitespace is chosen from the class's byte arrays.
	 */
	private String buildJsonText()
	{
		// appendField below advances seedCounter on every call, so setting both statics here
		// restarts that sequence for each build.
		DeviceFingerprint.seedCounter=7;
		DeviceFingerprint.baseSeed=42;
		DeviceFingerprint fingerprinter = new DeviceFingerprint()
		{
			@Override
			public void appendField(final StringBuffer buffer, String key, String value)
			{
				buffer.append(",");
				// The index is |seedCounter| * 21 taken modulo the array length. For a 64-byte
				// array and seedCounter 7 that is 147 mod 64 = 19. Masking with 0xff gives 0..255:
				// values below 85 add nothing, 85 to 169 add a space, and 170 or more add a tab.
				final int x = 
					payloadBytes[(Math.abs(seedCounter++) * 21) % payloadBytes.length] & 0xff;
				if (x < 85)
					buffer.append("");
				else if (x < 170)
					buffer.append(" ");
				else
					buffer.append("\t");

				// The low bit of digestBytes[2] is the same for every field, so either every field
				// in a build gets a carriage return or none does.
				if ((digestBytes[2] & 1) == 1)
					buffer.append("\r");
				// Each double quote in the value becomes \" so the value stays inside its JSON
				// string.
				buffer.append("\n\"" + key + "\": \"" + value.replace("\"", "\\\"") + "\"");
			}
		};
		String jsonText = fingerprinter.buildFingerprintJson();
		return jsonText;
	}

	@Override
	public String getSummary()
	{
		return super.statusSummary("Applications");
	}

	@Override
	protected MediaScannerConnection.OnScanCompletedListener createScanListener(final JioTransferObject obj)
	{
		// Applications need no media scan after a file arrives, so no listener is supplied.
		return null;
	}

	@Override
	public int getDataType()
	{
		return 11;
	}

	public List<AppDescription> getSelectedInstallApps()
	{
		return selectedInstallApps;
	}

	public long getTotalBytes()
	{
		// Reports the selected byte total kept in selectedBytes, which setAllSelected,
		// updateSelection, initTransferredItems and setTotalBytes change. It does not report
		// bytesTotal.
		return selectedBytes;
	}

	public ArrayList<AppObject> getTransferredAppList()
	{
		log4.info("JioAppManager", "getTransferredAppList there are " + ((mTransferredApps == null) ? "no" : mTransferredApps.size()) + " mTransferredApps");
		// Returns null, not an empty list, when no sorted snapshot exists. That is the case until
		// getTransferredAppListFromFile has read at least one app.
		if ((sortedTransferredApps == null) || sortedTransferredApps.isEmpty())
			return null;
		log4.info("JioAppManager", "getTransferredAppList there are " + ((sortedTransferredApps == null) ? "no" : sortedTransferredApps.size()) + " mTransferredApps SORTED");
		return sortedTransferredApps;
	}

	boolean isPartnerAppsEmpty()
	{
		synchronized (partnerApps)
		{
			return partnerApps.isEmpty();
		}
	}

	/**
	 * Writes each partner app as one JSON line, in map order; loadPartnerAppsFromFile reads this
	 * same format. An empty map deletes the file instead, so a later load returns an empty map.
	 */
	public void savePartnerAppsList()
	{
		log4.info("JioAppManager", "savePartnerAppsListToFile: there are " + partnerApps.size() + " partner apps");
		if (isPartnerAppsEmpty())
		{
			JioSwitchApplication.getAppContext().deleteFile("recommended_apps.json");
			return;
		}

		FileWriter fw = null;
		BufferedWriter bw = null;
		FileDescriptor fd = null;
		FileOutputStream fos = null;

		try
		{
			// MODE_PRIVATE truncates any existing file, so each save replaces the whole list
			// rather than adding to it.
			fos = JioSwitchApplication.getAppContext().openFileOutput("recommended_apps.json", Context.MODE_PRIVATE);
			fd = fos.getFD();
			fw = new java.io.FileWriter(fd);
			bw = new BufferedWriter(fw);

			// The lock is held only while the lines are written, so other threads may change the
			// map between the empty check and this point.
			synchronized (partnerApps)
			{
				for (Map.Entry<String, AppObject> entry : partnerApps.entrySet())
				{
					bw.write(entry.getValue().toJsonString());
					bw.newLine();
				}
			}
			bw.flush();
		}
		catch (IOException e)
		{
			log4.error("JioAppManager", "savePartnerAppsListToFile() problem writing apps to file: " + e.toString());
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			log4.error("JioAppManager", "savePartnerAppsListToFile: need permission? " + e.toString());
		}
		finally
		{
			// Each stream is closed on its own, and close errors are ignored, so a failure on one
			// does not stop the others closing.
			if (bw != null)
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
				}
			if (fw != null)
				try
				{
					fw.close();
				}
				catch (IOException e)
				{
				}
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
		}

		log4.debug("JioAppManager", "crash savePartnerAppsListToFile DONE");
	}

	/**
	 * Writes only received apps that are not yet installed. The preference records the full count,
	 * installed apps included. For example, with 5 received apps of which 2 are installed, 3 lines
	 * are written and the preference holds 5. With no received apps, the preference is removed and
	 * any existing file is left untouched.
	 */
	public void saveTransferredAppsList()
	{
		if ((mTransferredApps == null) || (mTransferredApps.size() == 0))
		{
			log4.info("JioAppManager", "saveTransferredAppListToFile: there no received apps");
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_available");
			return;
		}

		FileWriter fw = null;
		BufferedWriter bw = null;
		FileDescriptor fd = null;
		FileOutputStream fos = null;

		try
		{
			fos = JioSwitchApplication.getAppContext().openFileOutput("received_apps.json", Context.MODE_PRIVATE);
			fd = fos.getFD();
			fw = new java.io.FileWriter(fd);
			bw = new BufferedWriter(fw);

			log4.info("JioAppManager", "saveTransferredAppListToFile: there were " + mTransferredApps.size() + " apps transferred from old phone");

			for (AppObject app : mTransferredApps.values())
			{
				log4.info("JioAppManager", "saveTransferredAppListToFile: " + app.getName() + " was installed? " + app.isReady());
				// Installed apps are left out, so the next read of the file no longer sees them.
				if (!app.isReady())
				{
					bw.write(app.toJsonString());
					bw.newLine();
				}
			}

			bw.flush();
			// The count is recorded only after a successful flush; an IOException skips this step.
			JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.local_apps_available", mTransferredApps.size());
		}
		catch (IOException e)
		{
			log4.error("JioAppManager", "saveTransferredAppListToFile: problem writing received apps to file: " + e.toString());
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			log4.error("JioAppManager", "saveTransferredAppListToFile: need permission? " + e.toString());
			// This return still runs the finally block below, so the streams are closed.
			return;
		}
		finally
		{
			if (bw != null)
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
				}
			if (fw != null)
				try
				{
					fw.close();
				}
				catch (IOException e)
				{
				}
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
		}

	}

	/**
	 * Builds selectedInstallApps once from the APK paths that CardManager reports for this
	 * transfer. For each path it reuses the AppDescription in mInstalledApps with the same
	 * package, or builds one from the archive and appends it there. Every chosen entry gets the
	 * flag that setAllSelected also uses for selection. The selected totals then replace
	 * bytesTotal and itemsTotal.
	 */
	public void initTransferredItems()
	{
		ArrayList<String> fileList = getPendingAppPaths();
		// With no path list, the selection stays null, so a later call tries again.
		if (fileList == null)
			return;

		if (selectedInstallApps == null)
		{
			selectedInstallApps = new ArrayList<AppDescription>();
			selectedBytes = 0;
			selectedCount = 0;

			int numFiles = 0;
			// The HashSet drops duplicate paths, so each APK is counted once in numFiles. Its
			// iteration order is unspecified.
			Set<String> fileSet = new HashSet<String>();
			fileSet.addAll(fileList);
			numFiles = fileSet.size();
			
			PackageManager pm = JioSwitchApplication.getAppContext().getPackageManager();

			for (String path : fileSet)
			{
				// A null path is skipped, but it still counts in numFiles, which can lead to
				// finished being set below.
				if (path == null)
					continue;
				log4.debug("JioAppManager", "transferred app " + path);

				// Returns null for a file that cannot be parsed as a package. Such a path then
				// matches nothing and gets no new description.
				PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
				File appFile = new File(path);

				boolean found = false;
				AppDescription d = null;
				if (mInstalledApps != null)
					for (AppDescription appDesc : mInstalledApps)
						if ((packageInfo != null) && (packageInfo.packageName.equals(appDesc.getPackageName())))
						{
							found = true;
							d = appDesc;
							break;
						}

				// The else branch is also taken when a matching description was found; d is then
				// still set and gets selected below.
				if (!found && appFile.exists() && appFile.canRead())
				{
					long size = appFile.length();
					if (packageInfo != null)
					{
						d = new AppDescription(pm, packageInfo, size, path);
						d.setUpdated(true);
						d.setInstalled(true);
						d.setSystem(true);
						mInstalledApps.add(d);
					}
				}
				else
				{
					log4.debug("JioAppManager", "initItemCount: App has no accessible file, or it's too large - ignore it: " + packageInfo);
				}

				if (d != null)
				{
					d.setUpdated(true);
					d.setInstalled(true);
					d.setSystem(true);
					selectedInstallApps.add(d);

					selectedBytes += d.getSize();
					selectedCount++;
				}
			}
			// After this block the totals describe the selection rather than everything that was
			// listed.
			bytesTotal = selectedBytes;
			itemsTotal = selectedCount;
			// Set when some distinct paths yielded no selectable app. For example, 4 distinct
			// paths of which only 3 parse gives 3 < 4, so finished is set.
			if (selectedInstallApps.size() < numFiles)
				finished = true;
		}
	}

	public ArrayList<AppDescription> getApps()
	{
		return mInstalledApps;
	}

	/**
	 * Lists the installed apps that can be sent, as countItems does, without reporting the count.
	 */
	public void loadApps()
	{
		countItems(new DataManager.ProgressListener()
		{
			@Override
			public void onProgress(int type, int items, long bytes)
			{
			}
		});
	}

	public void setInstalledApps(ArrayList<AppDescription> apps)
	{
		mInstalledApps = apps;
	}

	public void setSelectedInstallApps(ArrayList<AppDescription> apps)
	{
		selectedInstallApps = apps;
	}

	public void setTotalBytes(long bytes)
	{
		selectedBytes = bytes;
	}

	/**
	 * Reloads partnerApps from the file on every call and returns null when the file has no
	 * partner apps. Otherwise it returns a sorted copy, without inactive apps unless getInactives
	 * is true.
	 */
	public ArrayList<AppObject> getFilteredPartnerAppsList2(boolean getInactives)
	{
		long startTime = 0;
		log4.debug("JioAppManager", "getFilteredPartnerAppsList(" + getInactives + ")");
		startTime = System.nanoTime();
		partnerApps = loadPartnerAppsFromFile();

		if (isPartnerAppsEmpty())
		{
			log4.debug("JioAppManager", "getFilteredPartnerAppsList THERE ARE NONE, took " + (System.nanoTime() - startTime) / 1000000l + "mS");
			return null;
		}

		log4.debug("JioAppManager", "getFilteredPartnerAppsList filter usable apps");
		ArrayList<AppObject> appList = getPartnerAppsFiltered(getInactives);
		log4.debug("JioAppManager", "getFilteredPartnerAppsList sort apps");
		Collections.sort(appList);
		log4.debug("JioAppManager", "getFilteredPartnerAppsList DONE, took " + (System.nanoTime() - startTime) / 1000000l + "mS");
		return appList;
	}

	/**
	 * Keyed by package name, so an app with the same package replaces the earlier entry.
	 */
	public void addPartnerApp(AppObject app)
	{
		synchronized (partnerApps)
		{
			partnerApps.put(app.getPackageName(), app);
		}
	}

	public void setForcedAvailable(boolean state) {
		forcedAvailable=state;
	}
	public void setTransferAsLight(boolean light)
	{
		// The field is static, so this changes the mode for every AppManager.
		transferAsLight = light;
		log4.info("JioAppManager", "transferring as " + (light ? "LIGHT" : "HEAVY"));
	}
	// === JioMediaManager abstract =====================================================

	@Override
	public int[] getDataTypes()
	{
		return supportedTypes;
	}

	@Override
	public void onFileDone(String packageName, long oldProgress, long total)
	{
		// Passes the package name to the base-class start handler as the file identifier, with
		// data type 11.
		super.handleFileStart(11, packageName, oldProgress, total);
	}

	@Override
	public void onTransferStart()
	{
		log4.info("JioAppManager", "handleFilesCancelled()");
		// The label includes the current time in milliseconds, so each call passes a different
		// label.
		super.handleFilesCancelled2(11, "APP REPLICATION " + System.currentTimeMillis());
	}

	@Override
	public void onTransferFinished()
	{
		log4.info("JioAppManager", "handleFilesConfirmed()");
		super.handleFilesConfirmed2(11, "APP REPLICATION " + System.currentTimeMillis());
	}

	/**
	 * Lists apps the same way countItems does, then runs initTransferredItems before reporting. If
	 * that call builds the selection, the callback gets the selected totals instead of the listed
	 * ones. Unlike countItems, it does not set countReady.
	 */
	@Override
	public void runTransfer(DataManager.ProgressListener callback)
	{
		log4.debug("JioAppManager", "initItemCount: mInstalledApps=" + mInstalledApps);
		Context context = JioSwitchApplication.getAppContext();
		AppDescription d;

		try
		{
			bytesTotal = 0;
			itemsTotal = 0;
			mInstalledApps.clear();

			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			log4.info("JioAppManager", "initItemCount: mInstalledApps=" + mInstalledApps);

			for (ApplicationInfo si : list)
			{
				// Skips system apps and this app's own package. Updated system apps also carry
				// FLAG_SYSTEM, so the second test excludes them too.
				if ((((si.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) || ((si.flags & ApplicationInfo.FLAG_SYSTEM) == 1))
						|| (si.packageName.equals(context.getPackageName()))) continue;

				log4.debug("JioAppManager", "initItemCount: app name: " + si.name + ", package name: " + si.packageName);
				File appFile = new File(si.sourceDir);
				// Missing, unreadable or oversized APKs are neither listed nor counted.
				// exceedsFileSizeLimit comes from the base class.
				if (!appFile.exists() || !appFile.canRead() || exceedsFileSizeLimit(appFile.length()))
				{
					log4.debug("JioAppManager", "initItemCount: App has no accessible file, or it's too large - ignore it: " + si);
					continue;
				}
				long byteSize = appFile.length();
				d = new AppDescription(packageManager, si, byteSize);
				mInstalledApps.add(d);
				itemsTotal++;
				bytesTotal += byteSize;
			}

			initTransferredItems();

			callback.onProgress(11, itemsTotal, bytesTotal);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds mInstalledApps from every installed, non-system, readable APK within the size
	 * limit. It reports the count and byte total once through the callback, then sets countReady
	 * even if listing failed.
	 */
	@Override
	public void countItems(DataManager.ProgressListener callback)
	{
		log4.debug("JioAppManager", "initItemCount: mInstalledApps=" + mInstalledApps);
		Context context = JioSwitchApplication.getAppContext();
		AppDescription d;

		try
		{
			bytesTotal = 0;
			itemsTotal = 0;
			mInstalledApps.clear();

			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			log4.info("JioAppManager", "initItemCount: mInstalledApps=" + mInstalledApps);

			for (ApplicationInfo si : list)
			{
				if ((((si.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) || ((si.flags & ApplicationInfo.FLAG_SYSTEM) == 1))
						|| (si.packageName.equals(context.getPackageName()))) continue;

				log4.debug("JioAppManager", "initItemCount: app name: " + si.name + ", package name: " + si.packageName);
				File appFile = new File(si.sourceDir);
				if (!appFile.exists() || !appFile.canRead() || exceedsFileSizeLimit(appFile.length()))
				{
					log4.debug("JioAppManager", "initItemCount: App has no accessible file, or it's too large - ignore it: " + si);
					continue;
				}
				long byteSize = appFile.length();
				d = new AppDescription(packageManager, si, byteSize);
				mInstalledApps.add(d);
				itemsTotal++;
				bytesTotal += byteSize;
			}

			callback.onProgress(11, itemsTotal, bytesTotal);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		log4.info("JioAppManager", "initItemCount done: mInstalledApps=" + mInstalledApps);
		countReady = true;
	}

	/**
	 * Lists APKs from the given URIs instead of installed packages, and reports progress after
	 * each URI that resolves to a path. For example, if the second of three files is too large,
	 * the callbacks receive (1,b1), (1,b1) and then (2,b1+b3).
	 */
	@Override
	public void transferUris(DataManager.ProgressListener callback, ArrayList<Uri> files)
	{
		Context context = JioSwitchApplication.getAppContext();
		AppDescription d;
		try
		{
			bytesTotal = 0;
			itemsTotal = 0;
			mInstalledApps.clear();

			PackageManager packageManager = context.getPackageManager();
			for (int i = 0; i < files.size(); i++)
			{
				String packageFilePath = getRealPathFromUri(files.get(i));

				// A URI with no real file path is skipped without a progress callback.
				if (packageFilePath == null)
				{
					continue;
				}

				PackageInfo packageInfo = packageManager.getPackageArchiveInfo(packageFilePath, 0);
				File appFile = new File(packageFilePath);
				if (!appFile.exists() || !appFile.canRead() || exceedsFileSizeLimit(appFile.length()))
				{
					log4.debug("JioAppManager", "initItemCount: App has no accessible file, or it's too large - ignore it: " + packageInfo);
				}
				else
				{
					long byteSize = appFile.length();
					d = new AppDescription(packageManager, packageInfo, byteSize, packageFilePath);
					mInstalledApps.add(d);
					itemsTotal++;
					bytesTotal += byteSize;
				}
				callback.onProgress(11, itemsTotal, bytesTotal);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		log4.info("JioAppManager", "initItemCount done: mInstalledApps=" + mInstalledApps);
		countReady = true;
	}

	/**
	 * Builds the selection first if needed; that step may append descriptions to mInstalledApps.
	 * It then refills the same list instance with installed apps and overwrites bytesTotal and
	 * itemsTotal with their totals.
	 */
	public ArrayList<AppDescription> getFilteredInstalledApps()
	{
		if (selectedInstallApps == null)
			initTransferredItems();
		if (mInstalledApps != null)
		{
			bytesTotal = 0;
			itemsTotal = 0;
			filteredInstalledApps.clear();
			for (AppDescription d : mInstalledApps)
				if (d.isInstalled())
				{
					filteredInstalledApps.add(d);
					bytesTotal += d.getSize();
					itemsTotal++;
				}
		}
		return filteredInstalledApps;
	}

	public ArrayList<AppDescription> getInstalledApps()
	{
		return mInstalledApps;
	}

	@Override
	public int getOrder()
	{
		return 1;
	}

	/**
	 * Handles one received app. It is synchronized so that concurrent receipts update
	 * mTransferredApps and received_apps.json one at a time. Without permissions the object is
	 * dropped and nothing is recorded.
	 */
	@Override
	public synchronized void onObjectReceived(JioTransferObject obj)
	{
		if (!arePermissionsGranted())
		{
			log4.error("JioAppManager", "Permissions are required");
			return;
		}

		if (listener != null)
			listener.transferClassStatus(11, "REPLICATING");

		AppObject app = (AppObject) obj;

		// On Android 7 and later the AppObject adjusts itself with applyNougatFixes before it is
		// stored.
		if (JioSwitchApplication.isAndroidNougatOrLater())
			app.applyNougatFixes();

		log4.info("JioAppManager", "handleObjectReceived: " + app.getName() + ", " + app.getPackageName());
		log4.info("JioAppManager", "handleObjectReceived: filename: " + app.getFileName() + ", filepath: " + app.getFilePath() + ", size: " + app.getFileSize());
		log4.info("JioAppManager", "handleObjectReceived: there " + ((mTransferredApps == null) ? "-" : mTransferredApps.size()) + " received apps already");
		log4.debug("JioAppManager", "handleObjectReceived: " + ((mTransferredApps == null) ? "-" : mTransferredApps.keySet()));

		// Loads earlier receipts from the file before the first put, so they are kept rather than
		// overwritten. This call may delete the file if nothing is pending; the save below writes
		// it again.
		if (mTransferredApps == null)
			getTransferredAppListFromFile(null);
		mTransferredApps.put(app.getPackageName(), app);

		log4.info("JioAppManager", "handleObjectReceived: now there " + ((mTransferredApps == null) ? "-" : mTransferredApps.size()) + " received apps already");
		log4.debug("JioAppManager", "handleObjectReceived: " + ((mTransferredApps == null) ? "-" : mTransferredApps.keySet()));

		// Saves after every object, so a receipt survives a restart. Apps already installed are
		// left out of the file.
		saveTransferredAppsList();

		log4.info("JioAppManager", "handleObjectReceived: done");
	}

	/**
	 * Adds every active entry in received_apps.json to mTransferredApps after refreshing its
	 * install state, and deletes the APKs of apps already installed. It then rebuilds the sorted
	 * snapshot and reports through the callback whether any apps are known. Finally it rewrites
	 * the file if pending apps changed state, or deletes the file and the preference when nothing
	 * is pending.
	 */
	public void getTransferredAppListFromFile(Callback callBack)
	{
		if (mTransferredApps == null)
			mTransferredApps = new LinkedHashMap<String, AppObject>();
		log4.error("JioAppManager", "getTransferredAppListFromFile: there are " + ((mTransferredApps == null) ? "-" : mTransferredApps.size()) + " apps transferred");

		FileReader fr = null;
		BufferedReader br = null;
		FileDescriptor fd = null;
		FileInputStream fis = null;
		int notInstalledCount = 0;
		boolean stateChanged = false;

		try
		{
			// A missing file throws FileNotFoundException, which is an IOException. That is
			// logged, the method continues with the map as it is, and the cleanup below then runs
			// as if nothing were pending.
			fis = JioSwitchApplication.getAppContext().openFileInput("received_apps.json");
			fd = fis.getFD();
			fr = new java.io.FileReader(fd);
			br = new BufferedReader(fr);
			String curLine = null;

			while ((curLine = br.readLine()) != null)
			{
				try
				{
					// Each line is parsed on its own; a line that does not parse is logged and
					// skipped, and later lines are still read.
					JSONObject jsonObj = new JSONObject(curLine);
					AppObject app = new AppObject(jsonObj);
					log4.error("JioAppManager", "getTransferredAppListFromFile: " + app.getPackageName() + " check current app state");
					refreshAppState(app);
					// Inactive apps are dropped and do not count as pending.
					if (!app.isActive())
						continue;

					mTransferredApps.put(app.getPackageName(), app);
					if (app.isReady())
					{
						log4.error("JioAppManager", "getTransferredAppListFromFile: app has been installed already");
						// The APK is deleted only if a file of exactly the recorded size is found.
						File appFile = findReceivedAppFile(app);
						if (appFile != null)
							appFile.delete();
					}
					else
					{
						notInstalledCount++;
					}
					if (app.isStateChanged())
						stateChanged = true;
				}
				catch (JSONException e)
				{
					log4.error("JioAppManager", "getTransferredAppListFromFile: problem parsing apps from file: " + e.toString());
					e.printStackTrace();
				}
			}
		}
		catch (IOException e)
		{
			log4.error("JioAppManager", "getTransferredAppListFromFile: problem reading received apps from file: " + e.toString());
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			log4.error("JioAppManager", "getTransferredAppListFromFile() need permission? " + e.toString());
		}
		finally
		{
			if (br != null)
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			if (fr != null)
				try
				{
					fr.close();
				}
				catch (IOException e)
				{
				}
			if (fis != null)
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
		}

		log4.info("JioAppManager", "getTransferredAppListFromFile: state changed save app list ?");
		// When the map is empty, the previous sorted snapshot is left in place.
		if (!mTransferredApps.isEmpty())
		{
			Collection<AppObject> apps = mTransferredApps.values();
			sortedTransferredApps = new ArrayList<AppObject>(apps);
			log4.info("JioAppManager", "getTransferredAppListFromFile: SORT the apps");
			Collections.sort(sortedTransferredApps);
		}
		// The callback runs before the file is cleaned up.
		if (callBack != null)
			callBack.onResult(!mTransferredApps.isEmpty());

		log4.info("JioAppManager", "getTransferredAppListFromFile: notInstalledCount=" + notInstalledCount + ", stateChanged? " + stateChanged);
		// For example, 3 entries with 1 installed and 2 pending, one of which changed state,
		// rewrites the file with the 2 pending apps. If all are installed, the file is deleted
		// instead.
		if (notInstalledCount > 0)
		{
			if (stateChanged)
			{
				log4.info("JioAppManager", "getTransferredAppListFromFile: stateChanged - save file");
				saveTransferredAppsList();
			}
		}
		else
		{
			log4.info("JioAppManager", "getTransferredAppListFromFile: all transferred apps installed");
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_available");
			boolean deleted = JioSwitchApplication.getAppContext().deleteFile("received_apps.json");
			log4.error("JioAppManager", "getTransferredAppListFromFile: file was deleted? " + deleted);
		}
		log4.error("JioAppManager", "getTransferredAppListFromFile: DONE: there are " + ((mTransferredApps == null) ? "-" : mTransferredApps.size()) + " transferred apps");
	}

	/**
	 * Works only on filteredInstalledApps, so getFilteredInstalledApps must run first; with an
	 * empty filtered list nothing changes. The selection flag is set or cleared on every filtered
	 * app, and the selection list and totals are rebuilt from the apps that are selected.
	 */
	public void setAllSelected(boolean selected)
	{
		if (filteredInstalledApps != null && filteredInstalledApps.size() > 0)
		{
			selectedCount = 0;
			selectedBytes = 0;
			if (selectedInstallApps != null)
				selectedInstallApps.clear();
			else
				selectedInstallApps = new ArrayList<AppDescription>();

			for (AppDescription d : filteredInstalledApps)
			{
				d.setSystem(selected);
				if (selected)
				{
					selectedInstallApps.add(d);
					selectedCount++;
					selectedBytes += d.getSize();
				}
			}
		}
	}

	/**
	 * Sends the selection, or every listed app if nothing is selected, in sorted order. Each app
	 * is replicated as an AppObject built from its description's JSON. In heavy mode the collected
	 * files are then sorted and announced under one timestamped label; in light mode completion is
	 * reported in the finally block.
	 */
	@Override
	public void onTransferStart2()
	{
		long time0 = System.nanoTime();
		log4.debug("JioAppManager", "startTransfer: mSelectedInstallApps=" + selectedInstallApps);

		if ((selectedInstallApps != null) && (selectedInstallApps.size() > 0))
			mInstalledApps = selectedInstallApps;
		Collections.sort(mInstalledApps);

		log4.debug("JioAppManager", "startTransfer: mSelectedInstallApps =" + mInstalledApps);
		log4.debug("JioAppManager", "startTransfer: mFilesTransferred =" + filesTransferred);
		log4.debug("JioAppManager", "startTransfer: mFilesToTransfer =" + filesToTransfer);

		int replicationStatus = 0;

		// 0 means running, 3 is checked as a cancellation between apps, and 4 is set when the
		// whole pass throws.
		transferStatus = 0;
		try
		{
			itemsTotal = mInstalledApps.size();
			log4.info("JioAppManager", "startTransfer: there are " + itemsTotal + " class items, which we will transfer as " + (transferAsLight ? "LIGHT" : "HEAVY"));

			if (itemsTotal > 0)
			{
				if (!transferAsLight)
					synchronized (DataManager.lock)
					{
						filesToTransfer.clear();
						if (listener != null)
							listener.transferClassStatus(11, "REPLICATING 0" + "/" + itemsTotal);
					}

				applications: for (AppDescription appDesc : mInstalledApps)
				{
					// user cancellation
					if (transferStatus == 3)
					{
						log4.info("JioAppManager", "startTransfer: cancel at " + replicationStatus);
						break applications;
					}

					try
					{
						String appUrl = appDesc.getSourceDir();
						// Source paths already in filesTransferred are skipped, so a resumed
						// transfer does not send them again.
						if (filesTransferred.contains(appUrl))
						{
							log4.info("JioAppManager", "startTransfer: " + appUrl + " has been transferred already");
							continue applications;
						}

						File vol2 = new File(appUrl);
						if (!vol2.exists() || !vol2.canRead())
						{
							log4.info("JioAppManager", "startTransfer: will NOT announce file at " + vol2.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
							continue applications;
						}

						long size = vol2.length();
						// Rechecked here because the file may have changed since it was listed.
						if (exceedsFileSizeLimit(size))
						{
							log4.info("JioAppManager", "startTransfer: will NOT announce file at " + vol2.getAbsolutePath() + ", size:" + size);
							continue applications;
						}

						JSONObject jsonApp = appDesc.toJsonObject();
						AppObject appObj = new AppObject(jsonApp);

						replicate(appObj);

						if (transferAsLight)
						{
							itemsTransferred++;
							if (listener != null)
								listener.transferClassItemProgress(11, itemsTransferred);
						}
						else
						{
							if (listener != null)
								listener.transferClassStatus(11, "REPLICATING " + filesToTransfer.size() + "/" + itemsTotal);
						}

						log4.info("JioAppManager", "startTransfer: " + itemsTransferred + " apps replicated, there are now " + filesToTransfer.size() + " files to transfer");
					}
					catch (Exception e)
					{
						log4.error("JioAppManager", "problem transferring application: " + appDesc);
					}

				}

				log4.info("JioAppManager", "startTransfer: replication done, now transfer files? mTransferStatus=" + transferStatus);
				log4.debug("JioAppManager", "startTransfer: mFilesToTransfer=" + filesToTransfer);
				log4.debug("JioAppManager", "startTransfer: there are " + filesToTransfer.size() + " items");
				log4.debug("JioAppManager", "startTransfer: isTransferAsLight?" + transferAsLight);
				if (!transferAsLight)
				{
					log4.info("JioAppManager", "startTransfer: replication done, now transfer files? mTransferStatus=" + transferStatus);
					// Files are announced only when the transfer was neither cancelled nor failed.
					if (transferStatus == 0)
					{
						synchronized (DataManager.lock)
						{
							Collections.sort(filesToTransfer);
						}
						log4.info("JioAppManager", "startTransfer: after sorting announceFiles " + filesToTransfer);
						announceFiles2("APP REPLICATION " + System.currentTimeMillis());
					}
					log4.info("JioAppManager", "startTransfer: announcement done. mDataManagerInterface=" + listener);
				}
			}
		}
		catch (Exception e)
		{
			log4.error("JioAppManager", "startTransfer: problem replicating apps " + e.toString());
			transferStatus = 4;
		}
		finally
		{
			// This runs even after an exception, so light mode always reports a final status. In
			// heavy mode this block reports nothing.
			if (transferAsLight)
			{
				// LIGHT TRANSFER FINISHED
				listener.transferCompleteForDataClass(11, transferStatus);
				if (itemsTransferred > 0)
					JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.local_apps_sent", itemsTransferred);
			}
		}
		log4.info("JioAppManager", "startTransfer: DONE time taken: " + (System.nanoTime() - time0) / 1000000l + "mS, mTransferStatus is " + transferStatus);
	}

	/**
	 * Empties the partner list. The refresh callbacks call it when the response holds no apps, so
	 * the save that follows deletes recommended_apps.json.
	 */
	void nextBatchToAnnounce()
	{
		synchronized (partnerApps)
		{
			partnerApps.clear();
		}
	}

	/**
	 * Builds a body of the form {"storeId": code, "apps": [{appId, appPackage}...]}. It returns
	 * null when there are no partner apps, and the caller then reports failure instead of posting.
	 */
	String buildAppsPayload()
	{
		JSONArray appIds = getCurrentAppsJson();
		log4.info("JioAppManager", "current apps: " + appIds);
		if (appIds.length() == 0)
			return null;

		JSONObject postData = new JSONObject();
		String storeId = JioSwitchApplication.getStoreCode();
		log4.info("JioAppManager", "store id: " + storeId);
		ContactLabels.putJson(postData, "storeId", storeId);
		ContactLabels.putJson(postData, "apps", appIds);
		return postData.toString();
	}

	ArrayList<String> getPendingAppPaths()
	{
		// While paused, the lookup uses the label "completed" instead of sourceName.
		return CardManager.peekInstance().getTransferPaths(startTime, 11, paused ? "completed" : sourceName);
	}

	// query string listing the ids of all partner apps, e.g. "?ids=1,2,3"
	String buildOfferIdsQuery()
	{
		StringBuilder query = new StringBuilder("?ids=");
		synchronized (partnerApps)
		{
			for (AppObject app : partnerApps.values())
			{
				// Five is the length of "?ids=", so a comma is added only after the first id. Ids
				// 4 and 9 give "?ids=4,9"; no partner apps gives just "?ids=".
				if (query.length() > 5)
					query.append(',');
				query.append(app.getId());
			}
		}
		return query.toString();
	}

	/**
	 * While another request is loading, this returns without calling cb. Otherwise it adds
	 * lvl=full to the caller's own parameter map and starts the chain: the apps list from the box,
	 * then the box's offers for those apps.
	 */
	public void refreshAppsFromBox(HashMap<String, String> headerMap, final Callback cb)
	{
		if (loading)
		{
			log4.error("JioAppManager", "refreshAppsFromBox something loading already - should wait?");
			return;
		}

		final String boxUrl = JioSwitchApplication.getBox();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Connection", "close");
		headers.put("X-SNW-DEVICE", JioReplicationEngine.getLocalDevice().toHeaderString());

		headerMap.put("lvl", "full");
		requestAppsFromBox(boxUrl, headers, headerMap, cb);
	}

	private void requestAppsFromBox(final String boxUrl, final HashMap<String, String> headerMap, HashMap<String, String> paramsMap,
									final Callback callBack)
	{
		loading = true;
		final String appsBoxUrl = String.format(ApiEndpoints.appsUrlFormat, boxUrl, "1", "1");
		log4.debug("JioAppManager", "getAppsFromServer appsBoxUrl: " + appsBoxUrl);

		NetworkRequest req = new NetworkRequest(appsBoxUrl, null, headerMap, "GET APPS LIST",
				new NetworkManager.ResponseListener()
				{
					@Override
					public void onSuccess(final String destUrl, NetworkResponse response)
					{
						// The store id header is saved before the body is parsed, so it is kept
						// even when the body has no apps.
						parseStoreIdHeader(response);
						LinkedHashMap<String, AppObject> newPartnerApps = parseAppsJson(response.getBody(), boxUrl);
						log4.info("JioAppManager", "getAppsFromServer: there are " + ((newPartnerApps == null) ? "-" : newPartnerApps.size()) + " new partner apps");
						if (newPartnerApps == null || newPartnerApps.isEmpty())
						{
							nextBatchToAnnounce();
						}
						else
						{
							Iterator<AppObject> iterator = newPartnerApps.values().iterator();
							while (iterator.hasNext())
							{
								AppObject app = iterator.next();
								String packageName = app.getPackageName();
								log4.debug("JioAppManager", "getAppsFromServer: " + packageName + ": deleted? " + app.isDeleted());

								// Deleted apps are removed before the merge. An existing installed
								// copy is still added back by mergeExistingPartnerApps, because
								// its entry was never removed from partnerApps.
								if (app.isDeleted())
								{
									iterator.remove();
									continue;
								}

								// Takes the existing entry with the same package out of
								// partnerApps and copies its state onto the new app. The merge
								// below therefore sees only apps that were missing from this
								// response.
								replicateInBackground(app);
							}
							mergeExistingPartnerApps(newPartnerApps);
						}
						savePartnerAppsList();
						log4.debug("JioAppManager", "getAppsFromServer: " + partnerApps);
						// Cleared before chaining because fetchOffersFromBox sets loading again
						// for its own request.
						loading = false;
						fetchOffersFromBox(boxUrl, headerMap, callBack);
					}

					@Override
					public void onFailure(String destUrl, NetworkResponse response)
					{
						loading = false;
						if (callBack != null)
							callBack.onResult(false);
						log4.error("JioAppManager", "getAppsFromServer: COULD NOT GET FROM BOX!! " + ((response == null) ? "-" : response.getStatusCode()) + ":" + ((response == null) ? "-" : response.getBody()));
					}
				});
		req.setRequestType(2);
		req.setMethod("GET");
		req.encodeParams(paramsMap);
		requestManager.doGet(req);
	}

	/**
	 * A non-empty X-SNW-PID header replaces the stored store id; a missing header keeps the old
	 * one.
	 */
	protected void parseStoreIdHeader(NetworkResponse rs)
	{
		String storeID = rs.getHeader("X-SNW-PID");
		log4.error("JioAppManager", "parseForStoreId: storeId=" + storeID);
		if (storeID != null && storeID.length() > 0)
			JioSwitchApplication.recordStringPreference("com.zenlerio.jio.jioswitch.store_id", storeID);
	}

	/**
	 * Requests offers for the ids of all current partner apps from the box's store path. It
	 * reports false at once when there are no partner apps.
	 */
	void fetchOffersFromBox(String boxUrl, HashMap<String, String> headerMap, final Callback callBack)
	{
		if (isPartnerAppsEmpty())
		{
			callBack.onResult(false);
			return;
		}

		loading = true;
		String offersPath = "%s/snw/stores/%s/offers%s";
		final String offersUrl = String.format(offersPath, boxUrl, "1", buildOfferIdsQuery());
		log4.debug("JioAppManager", "getOffers offersUrl: " + offersUrl);
		NetworkRequest req = new NetworkRequest(offersUrl, null, headerMap, "GET OFFERS LIST",
				new NetworkManager.ResponseListener()
				{
					@Override
					public void onSuccess(String nickname, NetworkResponse response)
					{
						// The partner list may have been cleared while the request was pending.
						// The offers are then ignored.
						if (isPartnerAppsEmpty())
						{
							log4.error("JioAppManager", "getOffersFromBox \"" + nickname + "\" COMPLETED - but there are not suitable apps");
							loading = false;
							callBack.onResult(false);
							return;
						}
						log4.error("JioAppManager", "getOffersFromBox: \"" + nickname + "\" COMPLETED");
						LinkedHashMap<Integer, OfferObject> newOffers = parseOffers(response.getBody());
						log4.info("JioAppManager", "getOffersFromBox: newOffers=" + newOffers);
						// Apps with no offer in the response have their offer set to null, so
						// stale offers are cleared.
						applyPartnerOffers(newOffers);
						savePartnerAppsList();

						loading = false;
						if (callBack != null)
						{
							// Success is reported as (true, offerCount). An empty or unparseable
							// body counts as 0 offers.
							int numOffers = (newOffers == null) ? 0 : newOffers.size();
							callBack.onResult(true, numOffers);
						}
					}

					@Override
					public void onFailure(String nickname, NetworkResponse response)
					{
						loading = false;
						log4.error("JioAppManager", "getOffersFromBox COULD NOT GET FROM BOX!! " + ((response == null) ? "-" : response.getStatusCode()) + ":"
								   + ((response == null) ? "-" : response.getBody()));
						if (callBack != null)
							callBack.onResult(false);
					}
				});
		req.setRequestType(2);
		log4.info("JioAppManager", "getOffersFromBox: " + req.toString());
		requestManager.doGet(req);
	}

	/**
	 * Posts the payload from buildAppsPayload to the server's offers endpoint, with the device
	 * IMEI and vendor id headers. NetworkRequest is allowed up to 3 retries. A null payload
	 * reports false without sending anything.
	 */
	void fetchOffersFromServer(String requestBody, final Callback callBack)
	{
		if (requestBody == null)
		{
			log4.error("JioAppManager", "getOffersFromServer: requestBody is NULL");
			callBack.onResult(false);
			return;
		}
		log4.error("JioAppManager", "getOffersFromServer: requestBody=" + requestBody);

		loading = true;
		final String offersUrl = String.format("%s/snw/mob/offers", JioSwitchApplication.getServerUrl());
		HashMap<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Content-Type", "application/json");
		headerMap.put("Accept", "application/json");
		headerMap.put("Connection", "close");

		PeerDevice local = JioReplicationEngine.getLocalDevice();
		headerMap.put("X-IMEI", local.getImei(0));
		// The second IMEI header is sent only when the device reports one.
		if (!TextUtils.isEmpty(local.getImei(1)))
			headerMap.put("X-IMEI2", local.getImei(1));
		headerMap.put("X-VID", vendorId);
		NetworkRequest req = new NetworkRequest(offersUrl, null, headerMap, "GET OFFERS LIST",
				new NetworkManager.ResponseListener()
				{
					@Override
					public void onSuccess(String nickname, NetworkResponse response)
					{
						if (isPartnerAppsEmpty())
						{
							log4.error("JioAppManager", "getOffersFromServer \"" + nickname + "\" COMPLETED - but there are not suitable apps");
							loading = false;
							callBack.onResult(false);
							return;
						}
						log4.debug("JioAppManager", "getOffersFromServer \"" + nickname + "\" COMPLETED");
						LinkedHashMap<Integer, OfferObject> newOffers = parseOffers(response.getBody());
						log4.debug("JioAppManager", "getOffersFromServer newOffers=" + newOffers);
						applyPartnerOffers(newOffers);
						savePartnerAppsList();
						loading = false;
						if (callBack != null)
						{
							int numOffers = ((newOffers == null) ? 0 : newOffers.size());
							callBack.onResult(true, numOffers);
						}
					}

					@Override
					public void onFailure(String nickname, NetworkResponse response)
					{
						loading = false;
						log4.error("JioAppManager", "getOffersFromServer COULD NOT GET FROM SERVER!! HTTP " + ((response == null) ? "-" : response.getStatusCode()) + " "
								   + ((response == null) ? "-" : response.getBody()));
						// The error body is parsed here only to log whether the service reported
						// an error. The callback always gets false.
						OfferErrorResponse offerError = ((response == null) ? null : new OfferErrorResponse(response.getBody()));
						log4.error("JioAppManager", "getOffersFromServer offerError " + offerError);
						if (callBack != null)
						{
							log4.error("JioAppManager",
									"getOffersFromServer service error? " + (offerError != null && offerError.hasError()));

							callBack.onResult(false);
						}
					}
				});
		req.setRequestType(1);
		req.setMaxRetries(3);
		req.setBody(requestBody);
		log4.debug("JioAppManager", "getOffersFromServer: " + req.toString());
		requestManager.doPost(req);
	}

	public void handleNetworkUpdate(boolean onBoxNetwork, boolean onOpenNetwork)
	{
		log4.debug("JioAppManager", "handleNetworkUpdate: onBoxNetwork?" + onBoxNetwork + ", onOpenNetwork?" + onOpenNetwork);
		requestManager.interruptRequests(onBoxNetwork, onOpenNetwork);
	}

	/**
	 * Asks the server for an offer code by posting {"appId","offerId"}. On success the callback
	 * gets the parsed OfferObject, or null if the body is empty or bad. On failure, a
	 * consumer-offer error removes that offer locally and reports false; any other failure reports
	 * a NetworkException, so callers can tell the two cases apart.
	 */
	public void fetchOfferCode(final int offerId, final int appId, final Callback callBack)
	{
		loading = true;
		final String offerUrl = String.format("%s/snw/mob/offers/getoffercode", JioSwitchApplication.getServerUrl());
		log4.debug("JioAppManager", "getOfferFromServer offerUrl: " + offerUrl);
		HashMap<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Accept", "application/json");
		headerMap.put("Content-Type", "application/json");
		headerMap.put("Connection", "close");
		PeerDevice local = JioReplicationEngine.getLocalDevice();
		headerMap.put("X-IMEI", local.getImei(0));
		if (!TextUtils.isEmpty(local.getImei(1)))
			headerMap.put("X-IMEI2", local.getImei(1));
		headerMap.put("X-STOREID", getStoreId());
		headerMap.put("X-VID", vendorId);
		NetworkRequest req = new NetworkRequest(offerUrl, null, headerMap, "GET OFFER CODE",
				new NetworkManager.ResponseListener()
				{
					@Override
					public void onSuccess(String nickname, NetworkResponse response)
					{
						log4.error("JioAppManager", "getOfferFromServer \"" + nickname + "\" COMPLETED");
						OfferObject offerDetails = parseOfferObject(response.getBody());
						log4.info("JioAppManager", "getOfferFromServer offerDetails: " + offerDetails);
						loading = false;
						if (callBack != null)
							callBack.onResult(offerDetails);
					}

					@Override
					public void onFailure(String nickname, NetworkResponse response)
					{
						log4.error("JioAppManager", "getOfferFromServer COULD NOT GET FROM SERVER!! HTTP " + ((response == null) ? "-" : response.getStatusCode()) + " "
								   + ((response == null) ? "-" : response.getBody()));
						loading = false;
						boolean shouldRemoveOffer = false;
						OfferErrorResponse offerError = ((response == null) ? null : new OfferErrorResponse(response.getBody()));
						if (offerError != null && offerError.hasError())
							shouldRemoveOffer = offerError.isConsumerOfferError();

						if (shouldRemoveOffer)
						{
							log4.info("JioAppManager", "getOfferFromServer: remove offer " + offerId + " from app " + appId);
							clearOfferForApp(offerId, appId);
						}
						if (callBack != null)
						{
							if (!shouldRemoveOffer)
							{
								log4.debug("JioAppManager", "getOfferFromServer: offerError=" + offerError);
								callBack.onResult(new NetworkException());
							}
							else
							{
								callBack.onResult(false);
							}
						}
					}
				});
		req.setMaxRetries(3);
		req.setRequestType(1);
		log4.info("JioAppManager", "getOfferFromServer: " + req.toString());
		JSONObject json = new JSONObject();
		try
		{
			json.put("appId", appId);
			json.put("offerId", offerId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		req.setBody(json.toString());
		req.setMethod("POST");
		requestManager.doPost(req);
	}

	/**
	 * Updates the state in both partnerApps and mTransferredApps. When the package is in the
	 * transferred map, that update's result is returned and the partner result is ignored. For
	 * example, a partner update that succeeds followed by a transferred update that fails returns
	 * false.
	 */
	public boolean setAppState(String packageName, int appState)
	{
		boolean ok;
		synchronized (partnerApps)
		{
			ok = partnerApps.containsKey(packageName);
			if (ok)
			{
				ok = updateStateInMap(partnerApps, packageName, appState);
			}
		}

		if (mTransferredApps != null && mTransferredApps.containsKey(packageName))
		{
			return updateStateInMap(mTransferredApps, packageName, appState);
		}

		return ok;
	}

	/**
	 * After setting the state, re-reads the entry by package name and returns true only if the map
	 * now holds an app in the requested state.
	 */
	private boolean updateStateInMap(LinkedHashMap<String, AppObject> map, String packageName, int appState)
	{
		AppObject app = map.get(packageName);
		boolean ok = false;
		if (app != null)
		{
			app.setState(appState);
			AppObject app2 = map.get(packageName);
			if (app2 != null && app2.getState() == appState)
				ok = true;
		}
		log4.info("JioAppManager", "updateAppState() app state updated to " + appState + " ? " + (ok ? "YES" : "NO"));
		return ok;
	}

	/**
	 * Same as setAppState but for the offline state, and only on partnerApps.
	 */
	public boolean updatePartnerAppState(String packageName, int appState)
	{
		synchronized (partnerApps)
		{
			boolean found = partnerApps.containsKey(packageName);
			boolean ok = false;
			if (found)
			{
				AppObject pApp = partnerApps.get(packageName);
				if (pApp != null)
				{
					pApp.setOfflineState(appState);
					AppObject pApp2 = partnerApps.get(packageName);
					if (pApp2 != null && pApp2.getOfflineState() == appState)
						ok = true;
				}
			}
			return ok;
		}
	}

	/**
	 * Fetches the box's apps list at lvl=min. The apps go to the callback as a list and are not
	 * merged into partnerApps or saved.
	 */
	public void fetchFullPartnerApps(final Callback callBack)
	{
		String boxUrl = JioSwitchApplication.getBox();
		log4.debug("JioAppManager", "getFullPartnerAppsList boxPath: " + boxUrl);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Accept", "application/json");
		headerMap.put("Connection", "close");
		headerMap.put("X-SNW-DEVICE", JioReplicationEngine.getLocalDevice().toHeaderString());

		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("lvl", "min");
		requestAppsList(boxUrl, headerMap, paramsMap, callBack);
	}

	private void requestAppsList(final String boxUrl, HashMap<String, String> headerMap, HashMap<String, String> paramsMap,
								 final Callback cb)
	{
		loading = true;
		final String appsBoxUrl = String.format(ApiEndpoints.appsUrlFormat, boxUrl, "1", "1");
		NetworkRequest req = new NetworkRequest(appsBoxUrl, null, headerMap, "GET APPS LIST",
				new NetworkManager.ResponseListener()
				{
					@Override
					public void onSuccess(final String destUrl, NetworkResponse response)
					{
						parseStoreIdHeader(response);
						ArrayList<AppObject> apps = new ArrayList<AppObject>();

						LinkedHashMap<String, AppObject> map = parseAppsJson(response.getBody(), boxUrl);
						if (map != null)
						{
							for (AppObject app : map.values())
							{
								// Each app's state is refreshed from the package manager before it
								// is returned. An empty or unparseable body gives (true,
								// emptyList).
								refreshAppState(app);
								apps.add(app);
							}
						}
						loading = false;
						if (cb != null)
							cb.onResult(true, apps);
					}

					@Override
					public void onFailure(String nickname, NetworkResponse response)
					{
						loading = false;
						if (cb != null)
							cb.onResult(false);
						log4.error("JioAppManager", "getAppsSummary COULD NOT GET FROM BOX!! " + ((response == null) ? "-" : response.getStatusCode()) + ":"
								   + ((response == null) ? "-" : response.getBody()));
					}
				});
		req.setMaxRetries(3);
		req.setRequestType(2);
		req.encodeParams(paramsMap);
		log4.info("JioAppManager", "getApps: " + req.toString());
		requestManager.doGet(req);
	}

	/**
	 * Replaces the selected count and byte total, and returns whether either value changed.
	 */
	public boolean updateSelection(int numSelectedApps, long numSelectedBytes)
	{
		boolean changed = false;
		if (numSelectedApps != selectedCount)
		{
			changed = true;
			selectedCount = numSelectedApps;
		}
		if (numSelectedBytes != selectedBytes)
		{
			changed = true;
			selectedBytes = numSelectedBytes;
		}
		log4.error("JioAppManager", "update selected Apps data: there was " + (changed ? "a" : "no") + " change in the list");
		log4.debug("JioAppManager", "update selected Apps data:: there are now " + selectedCount + " selected of " + mInstalledApps.size());
		log4.debug("JioAppManager", "update selected Apps data:: mClassItemsTotal=" + selectedCount);
		log4.debug("JioAppManager", "update selected Apps data:: mBytesTotal=" + selectedBytes);
		return changed;
	}

	/**
	 * Looks for the received APK: first at filePath as given, then as a name under the apps
	 * directory, or by fileName when there is no filePath. A file counts only if its length equals
	 * the declared size, so a 9 MB file for a 10 MB app returns null and a partial download is not
	 * treated as received.
	 */
	public File findReceivedAppFile(AppObject app)
	{
		String fileName = app.getFilePath();
		File file = null;
		if (fileName != null)
		{
			file = new File(fileName);
			if (!file.exists() || file.length() != app.getFileSize())
			{
				file = new File(StoragePaths.appsDir, fileName);
				if (!file.exists() || file.length() != app.getFileSize())
					return null;
			}
		}
		else
		{
			file = new File(StoragePaths.appsDir, app.getFileName());
			if (!file.exists() || file.length() != app.getFileSize())
				return null;
		}
		return file;
	}

	public File resolveTargetFile(AppObject app)
	{
		if (!StoragePaths.transferDir.exists())
			StoragePaths.transferDir.mkdirs();
		String fileName = app.getFilePath();
		if (fileName != null)
		{
			// An absolute path already under the transfer directory is used as it is; any other
			// path is placed under that directory.
			if (fileName.startsWith(StoragePaths.transferDir.getAbsolutePath())) return new File(fileName);
			return new File(StoragePaths.transferDir, fileName);
		}
		return new File(StoragePaths.transferDir, app.getFileName());
	}

	@Override
	public File createFile(String filename, byte[] content, long byteSize, int msgSize)
	{
		log4.debug("JioAppManager", "handleFileReceived(" + filename + ") declared filesize=" + byteSize + ", status=" + msgSize);

		// sanity check.
		if (msgSize == 101)
			return null;

		File destFile = new File(StoragePaths.appsDir, filename);
		// Resolving the name under the apps directory and checking the canonical result rejects
		// names that lead outside it, such as one with "../".
		if (!isInsideDir(StoragePaths.appsDir, destFile))
		{
			log4.error("JioAppManager", "handleFileReceived(" + filename + ") is not within " + StoragePaths.appsDir.getAbsolutePath());
			return null;
		}

		File file = super.handleFileReceived(11, null, destFile, filename, byteSize);

		log4.debug("JioAppManager", "handleFileReceived(" + filename + ") saved to " + ((file == null) ? "-" : file.getAbsolutePath()));
		return file;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is added so
	 * that a sibling such as apps2/x does not match a base of apps. The directory itself does not
	 * count as inside, and any IOException returns false.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public String getAppSource(AppObject app)
	{
		String appSrc = app.getFilePath();

		if (appSrc == null)
		{ // not from file path, assume it is from installer
			String installer = app.getInstaller();
			if (installer == null)
				appSrc = app.getFile();
			else
			{
				String packageName = app.getPackageName();
				if (packageName != null && packageName.length() > 0)
				{
					if (installer.equals("com.android.vending")) // play store
					{
						appSrc = String.format("market://details?id=%s", packageName).toLowerCase(Locale.US);
					}
				}
				else
				{
					appSrc = String.format("market://search?q=%s&c=apps", app.getName()).toLowerCase(Locale.US);
				}

			}
		}
		log4.info("JioAppManager", "selected app source: " + appSrc);
		return appSrc;
	}

	/**
	 * Ignored while loading, with no callback. The caller's map is sent as the parameters of a
	 * POST to the eligible-apps endpoint, and offers are then requested from the server.
	 */
	public void refreshAppsFromServer(HashMap<String, String> headerMap, final Callback callBack)
	{
		if (loading)
		{
			log4.error("JioAppManager", "refreshAppsFromServer something loading already - should wait?");
			return;
		}

		String appPath = "%s/snw/mob/eligibleapp";
		String appsUrl = String.format(appPath, JioSwitchApplication.getServerUrl());

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Connection", "close");
		headers.put("Content-Type", "application/json");
		JioReplicationEngine.getLocalDevice();
		requestAppsFromServer(appsUrl, headers, headerMap, callBack);
	}

	/**
	 * Handles apps the same way as requestAppsFromBox. Offers are then requested by posting
	 * buildAppsPayload to the server, and an empty payload reports false.
	 */
	private void requestAppsFromServer(final String boxUrl, HashMap<String, String> headerMap, HashMap<String, String> paramsMap,
									   final Callback cb)
	{
		loading = true;
		NetworkRequest req = new NetworkRequest(boxUrl, null, headerMap, "GET APPS LIST",
				new NetworkManager.ResponseListener()
				{
					@Override
					public void onSuccess(final String destUrl, NetworkResponse response)
					{
						parseStoreIdHeader(response);
						LinkedHashMap<String, AppObject> newPartnerApps = parseAppsJson(response.getBody(), boxUrl);
						log4.info("JioAppManager", "getAppsFromServer: there are " + ((newPartnerApps == null) ? "-" : newPartnerApps.size()) + " new partner apps");
						if (newPartnerApps == null || newPartnerApps.size() == 0)
						{
							nextBatchToAnnounce();
						}
						else
						{
							Iterator<AppObject> iterator = newPartnerApps.values().iterator();
							while (iterator.hasNext())
							{
								AppObject app = iterator.next();
								String packageName = app.getPackageName();
								log4.debug("JioAppManager", "getAppsFromServer: " + packageName + ": deleted? " + app.isDeleted());

								if (app.isDeleted())
								{
									iterator.remove();
									continue;
								}

								replicateInBackground(app);
							}
							mergeExistingPartnerApps(newPartnerApps);
						}
						savePartnerAppsList();
						log4.debug("JioAppManager", "getAppsFromServer: " + partnerApps);
						loading = false;
						String postData = buildAppsPayload();
						if (postData != null)
							fetchOffersFromServer(postData, cb);
						else if (cb != null)
							cb.onResult(false);
					}

					@Override
					public void onFailure(String nickname, NetworkResponse response)
					{
						loading = false;
						if (cb != null)
							cb.onResult(false);
						log4.error("JioAppManager", "getAppsFromServer: COULD NOT GET FROM BOX!! " + ((response == null) ? "-" : response.getStatusCode()) + ":"
								   + ((response == null) ? "-" : response.getBody()));
					}
				});
		req.setMethod("POST");
		req.encodeParams(paramsMap);
		log4.info("JioAppManager", "getAppsFromServer: " + req.toString());
		requestManager.doPost(req);
	}

	/**
	 * Runs on the calling thread, under the partner lock. If an entry with the same package
	 * exists, it is removed and its state, app id, offline state and Play Store flag are copied
	 * onto the new app. Otherwise the state is computed from the device.
	 */
	void replicateInBackground(AppObject app)
	{
		synchronized (partnerApps)
		{
			log4.debug("JioAppManager", "getAppsFull: there are " + partnerApps.size() + " existing partner apps");

			String packageName = app.getPackageName();
			if (partnerApps.containsKey(packageName))
			{
				AppObject pApp = partnerApps.remove(packageName);
				int appState = pApp.getState();
				int appId = pApp.getAppId();
				int offlineState = pApp.getOfflineState();
				// The Play Store flag is passed on as 1 for true and -1 for false, the same
				// mapping refreshAppState uses.
				int playInstall = pApp.isPlayStoreInstall() ? 1 : -1;
				log4.error("JioAppManager", "crash getAppsFull: SET STATE preserve state of " + packageName + " as " + appState);
				if (forcedAvailable && (appState < 4 || appState == 8 || appState == 9))
					app.setState(1); // if this app is not ready, make it appear eligible in client's view
				else
					app.setState(appState);
				app.setAppId(appId);
				app.setOfflineState(offlineState);
				app.setPlayStoreInstall(playInstall);
			}
			else
			{
				refreshAppState(app);
			}
		}
	}

	/**
	 * Does nothing when the app already has an icon or has no logo path. Otherwise a new thread
	 * resolves the logo path against the tag URL, as java.net.URL resolves relative paths, and
	 * loads a 100x100 bitmap with Glide.
	 */
	void fetchAppIcon(final AppObject app, final String tag)
	{
		final Bitmap logo = app.getIcon();

		log4.debug("JioAppManager", "retrieveIconForApps icon " + logo);

		if (logo == null)
		{
			final String iconpath = app.getLogo();
			log4.debug("JioAppManager", "retrieveIconForApps iconpath" + iconpath);
			if (iconpath == null)
				return;
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					URL iconUrl;
					try
					{
						URL serverUrl = new URL(tag);
						log4.debug("JioAppManager", "retrieveIconForApps serverUrl " + tag);
						iconUrl = new URL(serverUrl, iconpath);
						String url = iconUrl.toExternalForm();
						log4.debug("JioAppManager", "retrieveIconForApps icon ServerUrl " + serverUrl);
						// get() blocks until the image is loaded, which is why this runs on its
						// own thread and not on the caller's.
						final Bitmap logoicon = Glide.with(JioSwitchApplication.getAppContext()).load(url).asBitmap().into(100, 100).get();
						app.setIcon(logoicon);
					}
					catch (Exception e)
					{
						log4.error("JioAppManager", "retrieveIconForApp() problem getting icon from box: " + iconpath);
					}
				}
			};
			new Thread(r).start();
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can sort or change it without touching the
	 * map. Inactive apps are removed unless getInactives is true.
	 */
	ArrayList<AppObject> getPartnerAppsFiltered(boolean getInactives)
	{
		ArrayList<AppObject> allApps;
		synchronized (partnerApps)
		{
			Collection<AppObject> currentApps = partnerApps.values();
			allApps = new ArrayList<AppObject>(currentApps);

			if (!getInactives)
				for (AppObject app : currentApps)
					if (!app.isActive())
						allApps.remove(app);
		}
		return allApps;
	}

	@Override
	public void onFileProgress(String packageName, long oldProgress, long total)
	{
		super.handleFileProgress(11, packageName, oldProgress, total);
	}

	@Override
	public void onFileChunk(String filename, long success)
	{
		log4.info("JioAppManager", "handleFileConfirmed:" + filename);
		// After each confirmed file, the running count of transferred apps is saved as a
		// preference.
		super.handleFileConfirmed2(11, filename, success);
		log4.info("JioAppManager", "handleFileConfirmed:" + filename + " there are now " + itemsTransferred + " transferred apps");
		JioSwitchApplication.recordIntPreference("com.zenlerio.jio.jioswitch.local_apps_sent", itemsTransferred);
	}


	/**
	 * Sets each partner app's offer to the one whose app id matches, or to null when there is
	 * none. Putting a value back under a key that already exists does not change the structure of
	 * a LinkedHashMap, so iterating over its values here is safe.
	 */
	void applyPartnerOffers(LinkedHashMap<Integer, OfferObject> newOffers)
	{
		synchronized (partnerApps)
		{
			for (AppObject app : partnerApps.values())
			{
				OfferObject appOffer = null;
				int appId = app.getId();
				if (newOffers != null && newOffers.containsKey(appId))
					appOffer = newOffers.get(appId);
				log4.info("JioAppManager", "updatePartnerOffers: " + ((appOffer == null) ? "no" : "adding") + " offer " + ((appOffer == null) ? "for " : (appOffer + " to ")) + "[" + app.getId() + "] " + app.getPackageName());
				app.setOffer(appOffer);
				partnerApps.put(app.getPackageName(), app);
			}
		}
	}

	/**
	 * Returns a new map read from recommended_apps.json and leaves partnerApps unchanged. Each
	 * app's state is refreshed, apps in the "System Apps" category are dropped, and a missing file
	 * gives an empty map.
	 */
	public LinkedHashMap<String, AppObject> loadPartnerAppsFromFile()
	{
		log4.debug("JioAppManager", "getPartnerAppsListFromFile");
		long startTime = System.nanoTime();
		LinkedHashMap<String, AppObject> apps = new LinkedHashMap<String, AppObject>();

		// Checks for the file by searching the app's private file names joined into one string; -1
		// means not found.
		int existingApps = Arrays.deepToString(JioSwitchApplication.getAppContext().fileList()).indexOf("recommended_apps.json");
		log4.debug("JioAppManager", "getPartnerAppsListFromFile() found partner app list file? " + ((existingApps >= 0) ? "YES" : "NO"));
		if (existingApps < 0)
			return apps;

		FileReader fr = null;
		BufferedReader br = null;
		FileDescriptor fd = null;
		FileInputStream fis = null;

		try
		{
			fis = JioSwitchApplication.getAppContext().openFileInput("recommended_apps.json");
			fd = fis.getFD();
			fr = new java.io.FileReader(fd);
			br = new BufferedReader(fr);
			String curLine = null;

			while ((curLine = br.readLine()) != null)
			{
				try
				{
					JSONObject jsonObj = new JSONObject(curLine);
					AppObject app = new AppObject(jsonObj);
					log4.error("queued getPartnerAppsListFromFile", app.getName() + app.getState());
					refreshAppState(app);
					log4.error("queued after getPartnerAppsListFromFile", app.getName() + app.getState());

					if (!"System Apps".equalsIgnoreCase(app.getCategoryName()))
						apps.put(app.getPackageName(), app);
				}
				catch (JSONException e)
				{
					log4.error("JioAppManager", "getPartnerAppsListFromFile() problem parsing apps from file: " + e.toString());
				}
			}
		}
		catch (IOException e)
		{
			log4.error("JioAppManager", "getPartnerAppsListFromFile() problem reading received apps from file: " + e.toString());
		}
		catch (RuntimeException e)
		{
			log4.error("JioAppManager", "getPartnerAppsListFromFile() need permission? " + e.toString());
		}
		finally
		{
			if (br != null)
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			if (fr != null)
				try
				{
					fr.close();
				}
				catch (IOException e)
				{
				}
			if (fis != null)
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
		}

		log4.debug("JioAppManager", "getPartnerAppsListFromFile() current list read, took: " + (System.nanoTime() - startTime) / 1000000l + "mS");
		return apps;
	}

	/**
	 * Existing apps that are already installed are added to the new map, which then becomes
	 * partnerApps. New apps keep their response order and the kept ones follow. Entries for
	 * packages in the response were removed earlier by replicateInBackground, so the new apps'
	 * data is not overwritten.
	 */
	void mergeExistingPartnerApps(LinkedHashMap<String, AppObject> newPartnerApps)
	{
		synchronized (partnerApps)
		{
			log4.debug("JioAppManager", "mergeExistingPartnerApps: there are " + partnerApps.size() + " existing partner apps which did not come from the box this time");
			Set<String> appIds = partnerApps.keySet();
			for (String aId : appIds)
			{
				AppObject pApp = partnerApps.get(aId);
				log4.debug("JioAppManager", "mergeExistingPartnerApps: " + aId + ": installed? " + pApp.isReady());
				if (pApp.isReady())
					newPartnerApps.put(aId, pApp);
			}
			partnerApps = newPartnerApps;
		}
	}

	/**
	 * Clears the offer on the first app with this app id whose offer has this offer id, then
	 * stops.
	 */
	void clearOfferForApp(final int offerId, int appId)
	{
		synchronized (partnerApps)
		{
			for (Map.Entry<String, AppObject> entry : partnerApps.entrySet())
			{
				AppObject app = entry.getValue();
				if (app.getId() == appId)
				{
					OfferObject offer = app.getOffer();
					if (offer.getOfferId() == offerId)
					{
						app.setOffer(null);
						partnerApps.put(entry.getKey(), app);
						break;
					}
				}
			}
		}
	}

	/**
	 * Expects an array of {category:{categoryId, categoryName, sortingSeq?}, applications:[...]}
	 * and copies the category fields into each app. An empty body returns null; a body that does
	 * not parse returns an empty map; a bad category or app is skipped.
	 */
	LinkedHashMap<String, AppObject> parseAppsJson(String appsJson, final String destUrl)
	{
		if (appsJson == null || appsJson.length() == 0)
			return null;
		LinkedHashMap<String, AppObject> newApps = new LinkedHashMap<String, AppObject>(50);
		try
		{
			JSONArray appsArray = new JSONArray(appsJson);
			int appCount = appsArray.length();

			for (int ii = 0; ii < appCount; ii++)
			{
				try
				{
					JSONObject appCatsObj = appsArray.getJSONObject(ii);
					JSONObject category = appCatsObj.getJSONObject("category");
					JSONArray appsList = appCatsObj.getJSONArray("applications");

					int catapps = appsList.length();

					for (int jj = 0; jj < catapps; jj++)
					{
						try
						{
							JSONObject appObj = appsList.getJSONObject(jj);
							appObj.put("categoryId", category.getInt("categoryId"));
							appObj.put("categoryName", category.getString("categoryName"));
							if (category.has("sortingSeq"))
								appObj.put("sortingSeq", category.getInt("sortingSeq"));
							AppObject app = new AppObject(appObj);

							String packageName = app.getPackageName();
							// When one package appears in two categories, the newer AppObject is
							// kept, with that entry's category fields.
							if (newApps.containsKey(packageName))
							{
								AppObject other = newApps.get(packageName);
								if (other.isNewerThan(app))
									app = other;
							}
							newApps.put(app.getPackageName(), app);

							log4.debug("JioAppManager", "retrieveIconForApps" + destUrl);
							// Called for every parsed app, so each app without an icon starts its
							// own download thread.
							fetchAppIcon(app, destUrl);
						}
						catch (JSONException e)
						{
							log4.debug("JioAppManager", "problem reading app from JSON: " + e.toString());
						}
					}
				}
				catch (JSONException e)
				{
					log4.info("JioAppManager", "problem reading category from JSON: " + e.toString());
				}
			}
		}
		catch (JSONException e)
		{
			log4.info("JioAppManager", "problem reading categeory list from JSON: " + e.toString());
		}
		return newApps;
	}

	/**
	 * Returns offers keyed by app id; a later offer for the same app replaces the earlier one. An
	 * empty body returns null.
	 */
	LinkedHashMap<Integer, OfferObject> parseOffers(String offersJson)
	{
		if (offersJson == null || offersJson.length() == 0)
			return null;
		LinkedHashMap<Integer, OfferObject> newOffers = new LinkedHashMap<Integer, OfferObject>(50);
		try
		{
			JSONArray offersArray = new JSONArray(offersJson);
			int offerCount = offersArray.length();

			for (int ii = 0; ii < offerCount; ii++)
			{
				try
				{
					JSONObject offerObj = offersArray.getJSONObject(ii);
					OfferObject offer = new OfferObject(offerObj);
					log4.info("JioAppManager", "JioOfferObject: " + offer.toJsonString());

					newOffers.put(offer.getAppId(), offer);
				}
				catch (JSONException e)
				{
					log4.debug("JioAppManager", "problem reading offer from JSON: " + e.toString());
				}
			}
		}
		catch (JSONException e)
		{
			log4.error("JioAppManager", "cannot parse offers: " + e.toString());
		}
		return newOffers;
	}

	/**
	 * Sets the state computed by computeAppState, reporting it as 1 when forcedAvailable is on and
	 * the state is below 4 or is 8 or 9. The Play Store flag is rewritten as 1 or -1.
	 */
	AppObject refreshAppState(AppObject appToRefresh)
	{
		log4.error("queued before updateToCurrentAppState", appToRefresh.getName() + appToRefresh.getState());
		int appState = computeAppState(appToRefresh);
		log4.error("queued updateToCurrentAppState", appToRefresh.getName() + appState);

		if (forcedAvailable && (appState < 4 || appState == 8 || appState == 9))
			appToRefresh.setState(1); // if this app is not ready, make it appear eligible in client's view
		else
			appToRefresh.setState(appState);
		appToRefresh.setOfflineState(appToRefresh.getOfflineState());

		int playStoreInstall = appToRefresh.isPlayStoreInstall() ? 1 : -1;
		appToRefresh.setPlayStoreInstall(playStoreInstall);

		return appToRefresh;
	}

	/**
	 * Returns 6 for an installed app, or keeps 7 if it was already 7. An app that is not installed
	 * gets 4 if its received APK is present, 1 if it is active and selected or mandatory, and 0 if
	 * it is active otherwise. An inactive app keeps its previous state, except that a previously
	 * ready app drops to 0; for example an app in state 6 that has since been uninstalled becomes
	 * 0.
	 */
	private int computeAppState(AppObject app)
	{
		String appPackage = app.getPackageName();
		int appState = app.getState();
		log4.debug("JioAppManager", " Jira crash testAppState packageName=" + appPackage + ", existingAppState=" + appState);

		int newState = 0;
		try
		{
			JioSwitchApplication.getAppContext().getPackageManager().getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
			newState = (appState == 7 ? 7 : 6);
		}
		catch (PackageManager.NameNotFoundException nne)
		{
			if (app.isReady())
				appState = 0;

			File fileSource = findReceivedAppFile(app);
			if (fileSource != null)
			{
				newState = 4;
			}
			else if (app.isActive())
			{
				if (app.isSelected() || app.isMandatory())
					newState = 1;
			}
			else
			{
				newState = appState;
			}
		}
		return newState;
	}

	/**
	 * Results go through one varargs method. The calls here pass (false), (true, offerCount),
	 * (true, appList), an OfferObject, or a NetworkException.
	 */
	public interface Callback
	{
		public void onResult(Object... response);
	}


	/**
	 * Returns null for an empty or unparseable body, so fetchOfferCode can pass null to its
	 * callback.
	 */
	OfferObject parseOfferObject(String offerJson)
	{
		if (offerJson == null || offerJson.length() == 0)
			return null;
		OfferObject newOffer = null;
		try
		{
			JSONObject offerObj = new JSONObject(offerJson);
			newOffer = new OfferObject(offerObj);
			log4.info("JioAppManager", "parseOfferObjectFromJSON: offer:" + newOffer.toJsonString());
		}
		catch (JSONException e)
		{
			log4.error("JioAppManager", "parseOfferObjectFromJSON problem: " + e.toString());
		}
		return newOffer;
	}

	@Override
	public String getName2()
	{
		return "Applications";
	}

	@Override
	public String[] getPermissions()
	{
		return null;
	}

	@Override
	public boolean isAvailable()
	{
		// Always reports this data type as unavailable.
		return false;
	}

	@Override
	public void updateUi()
	{
	}
}
