/*
 * Acts as the app-wide Application object and as a static hub that other components reach through
 * class methods. onCreate sets things up in a fixed order. It captures the application context,
 * opens the private SharedPreferences file and loads the key/value config from the bundled XML
 * resource. It then starts logging, the transfer-log and app-monitor services, syncs the cards
 * database and launches a background contacts check. Most static helpers read appContext,
 * preferences or config, so they fail with a NullPointerException if called before onCreate has
 * filled them. Services are bound through bindToService, which records each ServiceConnection by
 * service class name. The matching TaskCallback binder is stored once the connection completes,
 * and unbinding, pausing and resuming work from those two maps.
 */
package com.zenlerio.jio.jioswitch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.TaskCallback;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ServiceBinder;
import com.zenlerio.jio.jiocore.support.TextCodec;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.config.RemoteConfigManager;
import com.zenlerio.jio.jioswitch.icons.TypefaceHolder;
import com.zenlerio.jio.jioswitch.utils.AppMonitorService;
import com.zenlerio.jio.jioswitch.utils.ConnectivityReceiver;
import com.zenlerio.jio.jioswitch.utils.ContactSaveService;
import com.zenlerio.jio.jioswitch.utils.DeviceFingerprint;
import com.zenlerio.jio.jioswitch.utils.HotspotNetworkController;
import com.zenlerio.jio.jioswitch.utils.KeywordSearchService;
import com.zenlerio.jio.jioswitch.utils.TrackerManager;
import com.zenlerio.jio.jioswitch.utils.TransferLogService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static state here is shared process-wide; the instance is used only by onCreate and its private
 * helpers.
 */
public class JioSwitchApplication extends Application {

	/**
	 * Runs off the main thread at startup. It checks for saved contacts, creates the contacts
	 * directory when none exist and queries the advertising id. onPostExecute runs on the main
	 * thread and starts the contact-save service only if contacts were already present.
	 */
	static class CheckContactsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			FileLogger log = JioSwitchApplication.log;
			log.error("JioSwitchApplication", "CheckContactToSaveTask.doInBackground");
			// Reads the stored directory path and needs at least one entry in it; an empty stored
			// path counts as no contacts.
			boolean isContactExist = JioSwitchApplication.hasContactsFile();
			FileLogger localFileLogger1 = JioSwitchApplication.log;
			StringBuilder localStringBuilder = new StringBuilder().append("CheckContactToSaveTask.doInBackground: isContactExist? ");
			String str = localStringBuilder.append(isContactExist).toString();
			localFileLogger1.error("JioSwitchApplication", str);
			// Creating the directory stores its path, so the next launch finds it through
			// hasContactsFile.
			if (!isContactExist)
				JioSwitchApplication.initContactsDirectory();

			AdvertisingIdClient.Info localA_3 = null;
			// getAdvertisingIdInfo blocks on Play services, which is why it runs inside
			// doInBackground; each failure is only printed and leaves the info null.
			try {
				localA_3 = AdvertisingIdClient.getAdvertisingIdInfo(JioSwitchApplication.appContext);
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null info from the failures above shows up as a NullPointerException here, which
			// is caught and printed so the task still returns its result.
			try {
				localA_3.getId();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return isContactExist;

		}

		@Override
		protected void onPostExecute(Boolean isContactExist) {
			super.onPostExecute(isContactExist);
			// Action 2 travels to the service as an intent extra under service_action.
			if (isContactExist)
				JioSwitchApplication.startContactSaveService(2);
		}
	}

	/**
	 * Shared file logger used by every method here and by the nested task.
	 */
	public static final FileLogger log = FileLogger.getInstance();
	private static String permissionAskedKey = "is_permission_asked_key";
	/**
	 * Set in onCreate; every static helper that touches system services, the package manager or
	 * content resolvers depends on it.
	 */
	protected static Context appContext;
	/**
	 * Cached contacts directory path, refreshed by hasContactsFile and createContactsDirectory.
	 */
	private static String contactsPath = "";
	private static boolean contactsExist = false;
	protected static SharedPreferences preferences;
	protected static boolean inProgress = false;
	/**
	 * Binder callbacks keyed by service class name, filled only when onServiceConnected fires and
	 * emptied by unbindFromService or a disconnect.
	 */
	private static HashMap<String, TaskCallback> boundServices = new HashMap<String, TaskCallback>();
	/**
	 * Connections keyed by service class name, filled as soon as bindService succeeds, so a
	 * service can appear here before its callback appears in boundServices.
	 */
	private static HashMap<String, ServiceConnection> serviceConnections = new HashMap<String, ServiceConnection>();
	/**
	 * Loaded once in onCreate from the XML resource. Boolean getters treat a missing key as false,
	 * while numeric and pattern getters throw on it.
	 */
	protected static HashMap<String, String> config;
	/**
	 * Created lazily by acquireWifiLock and reused for the rest of the process.
	 */
	private static WifiManager.WifiLock wifiLock;

	public JioSwitchApplication() {
		new FileFilter() {
			private final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				else {
					String extension = MimeTypeMap.getFileExtensionFromUrl(pathname.getAbsolutePath());
					String contentType = mimeTypeMap.getMimeTypeFromExtension(extension);
					// A file passes when the MIME type from its extension begins with image, audio
					// or video; an unknown extension yields null and is rejected, while
					// directories always pass.
					if (contentType != null && (contentType.startsWith("image") || contentType.startsWith("audio") || contentType.startsWith("video")))
						return true;
				}
				return false;
			}
		};
	}

	/**
	 * Releases one hold on the shared Wi-Fi lock. Because the lock is reference counted, each
	 * acquireWifiLock call needs its own release before isHeld turns false. With no lock or an
	 * unheld lock, this only logs.
	 */
	public static void releaseWifiLock() {
		FileLogger localFileLogger1 = JioSwitchApplication.log;
		StringBuilder localStringBuilder = new StringBuilder().append("releaseWifiLock() IS IT HELD? ");
		WifiManager.WifiLock localWifiLock1 = wifiLock;
		String str = localWifiLock1 == null ? "-" : String.valueOf(localWifiLock1.isHeld());
		localFileLogger1.debug("JioSwitchApplication", localStringBuilder.append(str).toString());
		WifiManager.WifiLock localWifiLock2 = wifiLock;
		if ((localWifiLock2 != null) && (localWifiLock2.isHeld())) {
			wifiLock.release();
			FileLogger localFileLogger2 = JioSwitchApplication.log;
			StringBuilder localStringBuilder2 = new StringBuilder().append("releaseWifiLock() STILL HELD? ");
			boolean held = wifiLock.isHeld();

			localFileLogger2.debug("JioSwitchApplication",localStringBuilder2.append(held).toString());
		}
	}

	/**
	 * Sets the component state to disabled (2) with the don't-kill-app flag (1). The write is
	 * skipped when the component is already disabled, so repeated calls only log.
	 */
	private static void disableComponent(Class paramClass) {
		Intent localIntent = new Intent(appContext, paramClass);
		ComponentName localComponentName = localIntent.getComponent();
		PackageManager localPackageManager = appContext.getPackageManager();
		if (localPackageManager.getComponentEnabledSetting(localComponentName) != 2) {
			localPackageManager.setComponentEnabledSetting(localComponentName, 2, 1);
			FileLogger localFileLogger1 = log;
			StringBuilder localStringBuilder1 = new StringBuilder().append("disableComponent: ").append(localComponentName).append(" disabled? ");
			int enabledSetting1 = localPackageManager.getComponentEnabledSetting(localComponentName);
			localFileLogger1.info("JioSwitchApplication",localStringBuilder1.append(enabledSetting1).toString());
		} else {
			FileLogger localFileLogger2 = log;
			StringBuilder localStringBuilder2 = new StringBuilder().append("disableComponent: ").append(localComponentName).append(" is already disabled");
			String str = localStringBuilder2.toString();
			localFileLogger2.info("JioSwitchApplication", str);
		}
	}

	/**
	 * Mirror of disableComponent using the enabled state (1); a component still in its default
	 * state reads as 0 and so gets written explicitly.
	 */
	private static void enableComponent(Class paramClass) {
		Intent localIntent = new Intent(appContext, paramClass);
		ComponentName localComponentName = localIntent.getComponent();
		PackageManager localPackageManager = appContext.getPackageManager();
		if (localPackageManager.getComponentEnabledSetting(localComponentName) != 1) {
			localPackageManager.setComponentEnabledSetting(localComponentName, 1, 1);
			FileLogger localFileLogger1 = log;
			StringBuilder localStringBuilder1 = new StringBuilder().append("enableComponent: ").append(localComponentName).append(" enabled? ");
			int enabledSetting1 = localPackageManager.getComponentEnabledSetting(localComponentName);
			localFileLogger1.info("JioSwitchApplication", localStringBuilder1.append(enabledSetting1).toString());
		} else {
			FileLogger localFileLogger2 = log;
			StringBuilder localStringBuilder2 = new StringBuilder().append("enableComponent: ").append(localComponentName).append(" is already enabled");
			String str = localStringBuilder2.toString();
			localFileLogger2.info("JioSwitchApplication", str);
		}
	}

	/**
	 * Drops the callback and connection stored under the class name. unbindService is called only
	 * when a connection was recorded, so for a service that was never bound this does nothing
	 * beyond logging.
	 */
	private static void unbindFromService(Class<? extends Service> paramClass) {
		FileLogger localFileLogger1 = log;
		StringBuilder localStringBuilder1 = new StringBuilder().append("unbindFromService: ");
		String str1 = localStringBuilder1.append(paramClass).toString();
		localFileLogger1.info("JioSwitchApplication", str1);
		String str2 = paramClass.getName();
		if (boundServices.containsKey(str2)) {
			TaskCallback localTaskCallback = boundServices.remove(str2);
			FileLogger localFileLogger2 = log;
			StringBuilder localStringBuilder2 = new StringBuilder().append("unbindFromService: removed ");
			String str3 = localStringBuilder2.append(localTaskCallback).toString();
			localFileLogger2.info("JioSwitchApplication", str3);
		}
		if (serviceConnections.containsKey(str2)) {
			ServiceConnection localServiceConnection = serviceConnections.remove(str2);
			FileLogger localFileLogger3 = log;
			StringBuilder localStringBuilder3 = new StringBuilder().append("unbindFromService: removed ");
			String str4 = localStringBuilder3.append(localServiceConnection).toString();
			localFileLogger3.info("JioSwitchApplication", str4);
			appContext.unbindService(localServiceConnection);
		}
		FileLogger localFileLogger4 = log;
		StringBuilder localStringBuilder4 = new StringBuilder().append("unbindFromService: DONE? ");
		boolean bool = (!boundServices.containsKey(str2)) && (!serviceConnections.containsKey(str2));
		localFileLogger4.info("JioSwitchApplication",localStringBuilder4.append(bool).toString());
	}

	@TargetApi(21)
	public static boolean hasUsageStatsAccess() {
		int perm;
		try {
			perm = ((AppOpsManager) appContext
					.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(
					"android:get_usage_stats", android.os.Process.myUid(),
					appContext.getPackageName());
		} catch( Exception e ) {
			log.debug("JioSwitchApplication",
					"Error in usageStatsAcessGranted");
			perm = -1;
		}
		return perm == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * Gets, creating it if needed, the app-private snw_contacts directory and persists its path
	 * under contacts_file_path, which hasContactsFile reads back.
	 */
	private static void createContactsDirectory() {


		contactsPath = getAppContext().getDir("snw_contacts",
				Context.MODE_PRIVATE).getPath();
		recordStringPreference("contacts_file_path", contactsPath);
	}


	/**
	 * Builds four base-36 characters from SecureRandom, using digits and lowercase letters, which
	 * gives 36^4 = 1,679,616 possible ids; for example, draws 10, 3, 35 and 0 become a3z0.
	 */
	public static String generateSessionId() {
		Random localRandom = new SecureRandom();
		StringBuilder localStringBuilder = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			int j = localRandom.nextInt(36);
			localStringBuilder.append(Character.forDigit(j, 36));
		}
		String str2 = localStringBuilder.toString();
		FileLogger localFileLogger = log;
		StringBuilder localStringBuilder2 = new StringBuilder().append("session id: ");
		String str3 = localStringBuilder2.append(str2).toString();
		localFileLogger.error("JioSwitchApplication", str3);
		return str2;
	}

	/**
	 * Pauses each service whose binder has already arrived in boundServices; services still
	 * connecting are not reached.
	 */
	public static void pauseBoundServices() {
		Iterator iterator = boundServices.values().iterator();
		TaskCallback taskCallback;
		while(iterator.hasNext()) {
			taskCallback=(TaskCallback)iterator.next();
			taskCallback.pause();
		}
	}
	
	/**
	 * Counterpart of pauseBoundServices that resumes the same set of connected services.
	 */
	public static void resumeBoundServices() {
			Iterator iterator = boundServices.values().iterator();
			TaskCallback taskCallback;
			while(iterator.hasNext()) {
				taskCallback=(TaskCallback)iterator.next();
				taskCallback.resume();
			}
	}


	/**
	 * Edits only when the key exists; apply persists asynchronously, but the removal is visible to
	 * readers at once.
	 */
	public static void removePreference(String paramString) {
		if (containsPreference(paramString)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(paramString);
			editor.apply();
		}
	}
	
	/**
	 * Stops the keyword search service and records the app as not idle, the inverse of
	 * markAppIdle.
	 */
	public static void stopKeywordSearchService() {
		Intent localIntent = new Intent(appContext, KeywordSearchService.class);
		appContext.stopService(localIntent);
		recordBooleanPreference("is_app_idle",false);
	}
	
    /**
     * The idle flag is stored either way, but the keyword search service starts only when the
     * config enables it.
     */
    public static void markAppIdle() {
            recordBooleanPreference("is_app_idle",true);
            if (isKeywordSearchEnabled())
                appContext.startService(new Intent(appContext, KeywordSearchService.class));
    }
	 
	static void initContactsDirectory() {
		createContactsDirectory();
	}
	
	/**
	 * Returns early when app_installs is false or missing. Otherwise the receiver and service are
	 * enabled before binding, because bindService cannot reach a disabled component.
	 */
	public static void startAppMonitorService() {
		if (!isAppInstallsEnabled()) {
			log.error("JioSwitchApplication", "startAppMonitorService: NOT REQUIRED BY CONFIG - SO WE WON'T START");
			return;
		}
		else {
			log.info("JioSwitchApplication", "startAppMonitorService");
			enableComponent(ConnectivityReceiver.class);
			enableComponent(AppMonitorService.class);
			bindToService(AppMonitorService.class, null, AppMonitorService.LocalBinder.class);
		}
	}

	/**
	 * Logs the card count, imports cards from the remote config defaults through CardManager, then
	 * logs the count again; each cursor is closed right after counting.
	 */
	private void checkCardsDatabase() {
		CardManager localCardManager = CardManager.getInstance(this);
		CursorWrapper localCursor = localCardManager.getCurrentCard();
		int cardCount = localCursor.getCount();
		FileLogger localFileLogger1 = log;
		StringBuilder localStringBuilder1 = new StringBuilder().append("startCardsDB: before .. db has ").append(cardCount).append(" cards");
		String str1 = localStringBuilder1.toString();
		localFileLogger1.info("JioSwitchApplication", str1);
		localCursor.close();
		int processed = localCardManager.saveCardsFromRemoteConfig();
		FileLogger localFileLogger2 = log;
		StringBuilder localStringBuilder2 = new StringBuilder().append("startCardsDB: processed ").append(processed).append(" cards from default remote config");
		String str2 = localStringBuilder2.toString();
		localFileLogger2.info("JioSwitchApplication", str2);
		CursorWrapper localCursor2 = localCardManager.getCurrentCard();
		int cardCount2 = localCursor2.getCount();
		FileLogger localFileLogger3 = log;
		StringBuilder localStringBuilder3 = new StringBuilder().append("startCardsDB: after .. db has ").append(cardCount2).append(" cards now");
		String str3 = localStringBuilder3.toString();
		localFileLogger3.info("JioSwitchApplication", str3);
		localCursor2.close();
	}

	/**
	 * With logging enabled the file logger gets level 1; otherwise tracking is enabled instead, so
	 * exactly one of the two happens on each launch.
	 */
	private void startLogging() {
		if (isLoggingEnabled())
		{
			log.setLevel2(1);
		}
		else
		{
			TrackerManager tracker = TrackerManager.getInstance(getApplicationContext());
			tracker.enableTracking();
		}
	}
	
	/**
	 * Binds with no extras; stopTransferLogService undoes it.
	 */
	private void startTransferLogService() {
		bindToService(TransferLogService.class, null,
					TransferLogService.TransferLogBinder.class);
	}

	/**
	 * Enables the contact-save component, then binds with the action carried in a Bundle under
	 * service_action.
	 */
	public static void startContactSaveService(int paramInt) {
		FileLogger localFileLogger = log;
		StringBuilder localStringBuilder1 = new StringBuilder().append("startContactSaveService(");
		String str = localStringBuilder1.append(paramInt).append(")").toString();
		localFileLogger.error("JioSwitchApplication", str);
		Bundle localBundle = new Bundle();
		localBundle.putInt("service_action", paramInt);
		enableComponent(ContactSaveService.class);
		bindToService(ContactSaveService.class, localBundle,
					ContactSaveService.ContactSaveBinder.class);
		log.info("JioSwitchApplication","startContactSaveService: DONE");
	}
	
	/**
	 * Unbinds first and disables the component afterwards, so the connection is released before
	 * the component is turned off.
	 */
	public static void stopContactSaveService() {
		FileLogger localFileLogger1 = log;
		StringBuilder localStringBuilder1 = new StringBuilder().append("stopContactSaveService: is visibility aware? ");
		String str1 = localStringBuilder1.append(boundServices.containsKey(ContactSaveService.class.getName())).toString();
		localFileLogger1.error("JioSwitchApplication", str1);
		unbindFromService(ContactSaveService.class);
		disableComponent(ContactSaveService.class);
		FileLogger localFileLogger2 = log;
		StringBuilder localStringBuilder2 = new StringBuilder().append("stopContactSaveService: DONE? ");
		String str2 = localStringBuilder2.append(!boundServices.containsKey(ContactSaveService.class.getName())).toString();
		localFileLogger2.error("JioSwitchApplication", str2);
	}

	/**
	 * Same unbind-then-disable sequence as stopContactSaveService.
	 */
	public static void stopReplicationService() {
		unbindFromService(JioReplicationEngine.class);
		disableComponent(JioReplicationEngine.class);
	}

	public static void stopTransferLogService() {
		unbindFromService(TransferLogService.class);
	}

	/**
	 * Resets the two DeviceFingerprint seed fields to fixed values before each start, then enables
	 * and binds the engine with the caller's extras. The return value is bindService's result,
	 * false when binding could not start.
	 */
	public static boolean startReplicationService(Bundle bundle) {
		DeviceFingerprint.seedCounter = 1;
		DeviceFingerprint.baseSeed = 9;
		enableComponent(JioReplicationEngine.class);
		boolean result = bindToService(JioReplicationEngine.class, bundle,
				JioReplicationEngine.LocalBinder.class);
		return result;
	}

	public static void setInProgress(boolean paramBoolean) {
		inProgress = paramBoolean;
	}


	/**
	 * Formats in the default locale and time zone; isOlderThanOneDay and isWithinFifteenDays use
	 * this helper to build the strings they parse back.
	 */
	public static String formatDate(long dateMillis, String paramString) {
		String dateString = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(paramString);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		Date date = calendar.getTime();
		dateString = simpleDateFormat.format(date);
		return  dateString;
	}

	/**
	 * Bind flag 1 is BIND_AUTO_CREATE, so the service is created if not running. Only the
	 * connection is stored here; the binder reaches boundServices later through
	 * onServiceConnected, so pause and resume may not reach the service right after this returns.
	 */
	private static boolean bindToService(
		Class<? extends Service> paramClass,
		Bundle paramBundle,
		Class<? extends ServiceBinder> paramClass2) {

		FileLogger localFileLogger1 = log;
		StringBuilder localStringBuilder1 = new StringBuilder().append("bindToService: ");
		String str1 = localStringBuilder1.append(paramClass).toString();
		localFileLogger1.error("JioSwitchApplication", str1);
		FileLogger localFileLogger2 = log;
		StringBuilder localStringBuilder2 = new StringBuilder().append("bindToService: extras ");
		String str2 = localStringBuilder2.append(paramBundle).toString();
		localFileLogger2.error("JioSwitchApplication", str2);
		Intent localIntent = new Intent(appContext, paramClass);
		if (paramBundle != null)
			localIntent.putExtras(paramBundle);
		ServiceConnection localServiceConnection = createServiceConnection(paramClass2);
		boolean r = appContext.bindService(localIntent,
				localServiceConnection, 1);
		// On failure the connection is unbound at once and never recorded, so a later
		// unbindFromService finds nothing for this class.
		if (!r) {
			log.error("JioSwitchApplication",
					"bindToService: service binding failed");
			appContext.unbindService(localServiceConnection);
		} else {
			serviceConnections.put(paramClass.getName(),
					localServiceConnection);
			log.info("JioSwitchApplication",
					"bindToService: service is bound/binding");
		}
		return r;
	}

    /**
     * The binder is cast to the given binder class and then to TaskCallback; a binder of any other
     * type throws ClassCastException inside the callback.
     */
    private static ServiceConnection createServiceConnection(
            final Class<? extends ServiceBinder> paramClass) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                FileLogger localFileLogger = JioSwitchApplication.log;
                StringBuilder local1 = new StringBuilder().append("ServiceConnection.onServiceConnected: name ");
                String str1 = name.getClassName();
                localFileLogger.error("JioSwitchApplication", local1.append(str1).append(", binder ").append(service).toString());
                // Keyed by the connected component's class name, which equals Class.getName of the
                // service class and so matches the keys in serviceConnections.
                JioSwitchApplication.boundServices.put(name.getClassName(),
                        (TaskCallback) paramClass.cast(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect removes only the callback; the connection stays recorded, so
                // unbindFromService can still release it later.
                JioSwitchApplication.boundServices.remove(name.getClassName());
            }
        };
    }

	/**
	 * A substring test on the raw auto_active_apps value, so any listed text containing the
	 * argument counts as a match; a missing key throws NullPointerException.
	 */
	public static boolean isAutoActiveApp(String paramString) {
		return config.get("auto_active_apps").contains(paramString);
	}
		
	/**
	 * The argument is not consulted. The stored StoreClassification maps to 3501 when it equals
	 * that value and to 3502 otherwise, including when nothing is stored.
	 */
	private static String getClassificationCode(String paramString) {
		String str2;
		if (getStringPreference("StoreClassification", "").equals("3501")) {
			str2 = "3501";
		} else {

			str2 = "3502";
		}
		return str2;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when interval_day is missing or not a number.
	 */
	public static int getIntervalDays() {
		return Integer.parseInt(config.get("interval_day"));
	}

	public static String getWifiMacAddress() {
		WifiManager manager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo   info    = manager.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * getNetworkId returns -1 when not connected, which gives null. Android wraps UTF-8 SSIDs in
	 * double quotes, which are stripped here, so a quoted Home becomes Home.
	 */
	public static String getWifiSsid() {
		WifiManager manager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo   info    = manager.getConnectionInfo();
		log.info("JioSwitchApplication", "network id: "+((info==null) ? "-" : info.getNetworkId()));
		String ssid = null;
		if (info != null && info.getNetworkId() != -1) {
			String wifiSSID = info.getSSID();
			if (wifiSSID != null) {
				ssid = wifiSSID.replace("\"", "");
			}
			log.info("JioSwitchApplication", "wifiSSID: " + ssid);
		}
		return ssid;
	}

	/**
	 * Only retail builds use the stored StoreCodeId, upper-cased; other builds, or an empty stored
	 * value, give an empty string.
	 */
	public static String getStoreCode() {

		String storeCode = "";
		if (isRetailBuild()) {
			if (!getStringPreference("StoreCodeId", "").equals("")) {
				storeCode = toUpperCaseAll(getStringPreference("StoreCodeId", ""));
			}
		}
		if (storeCode==null) {
			storeCode= "-1";
		}
		return storeCode;
	}


	/**
	 * Defaults to true, so the app counts as idle until stopKeywordSearchService records false.
	 */
	public static boolean isAppIdle() {
		return getBooleanPreference("is_app_idle", true);
	}

	public static boolean isAppInstallsEnabled() {
		return Boolean.parseBoolean(config.get("app_installs"));
	}

	/**
	 * The first call stamps the current time and so returns false; later calls return true once at
	 * least 24 hours have passed since that stamp.
	 */
	public static boolean isStoreCodeExpired() {

		boolean isExpired = false;
		if(JioSwitchApplication.getLongPreference("StoreCurrentDateForStoreCode",0)==0) {
			recordLongPreference("StoreCurrentDateForStoreCode", System.currentTimeMillis());
		}
		if(isOlderThanOneDay(getLongPreference("StoreCurrentDateForStoreCode",0)))
			isExpired = true;

		return isExpired;
	}

	/**
	 * Upper-cases character by character and leaves digits and symbols untouched; for example,
	 * ab1c becomes AB1C.
	 */
	public static String toUpperCaseAll(String s) {
		StringBuilder builder = new StringBuilder(s);
		for (int i = 0; i < builder.length(); i++) {
			char char1 = builder.charAt(i);
			if (Character.isLowerCase(char1)) {
				builder.setCharAt(i, Character.toUpperCase(char1));
			}
		}
		return builder.toString();
	}

	/**
	 * Sets contactsPath and contactsExist as side effects; a true result needs the directory to
	 * exist and hold at least one entry.
	 */
	public static boolean hasContactsFile() {
		contactsPath = JioSwitchApplication.getStringPreference(
				"contacts_file_path", "");
		if (contactsPath.equals(""))
			return false;
		File contactsDir = new File(contactsPath);
		contactsExist = contactsDir.exists() && contactsDir.listFiles().length > 0;
		return contactsExist;
	}
	

	public static boolean isDeveloperMode() {
		return Boolean.parseBoolean(config.get("developer_mode"));
	}

	public static boolean isKeywordSearchEnabled(){
		return Boolean.parseBoolean(config.get("is_keyword_search_enabled"));
	}


	public static boolean isLoggingEnabled() {
		return Boolean.parseBoolean(config.get("logging"));
	}

	public static boolean isUsageStatsAccessRequired() {
		return Boolean.parseBoolean(config.get("is_usage_stats_access_required"));
	}

	public static long getLastSuccessfulPostTimestamp() {
		return getLongPreference("last_successfull_post_timestamp", 0);
	}

	
	
	public static boolean isAndroidNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }



	public static boolean isTransferLogToBox() {
		return Boolean.parseBoolean(config
				.get("transferlog_to_box"));
	}

	public static boolean isRetailBuild() {
		return Boolean.parseBoolean(config.get("is_retail_build"));
	}

    public static SharedPreferences getPreferences() {
    	return preferences;
    }

	/**
	 * Picks the retail or store EULA address from config according to is_retail_build.
	 */
	public static String getEulaUrl() {
		if (isRetailBuild()) {
			return config.get("eula_retail");
		}
		return config.get("eula_playstore");
	}

	@Override
	public void onCreate() {
		//clevertap sdk
		ActivityLifecycleCallback.register(this);
		super.onCreate();
		TypefaceHolder.loadFromAsset(getAssets(), "fonts/JioSwitch.ttf");

		// Must come before everything below, since the static helpers read appContext.
		appContext = getApplicationContext();

		// Preferences must be open before removePreference and before any service or config helper
		// touches them.
		preferences = getSharedPreferences(
					"com.zenlerio.jio.jioswitch.shared_preferences", MODE_PRIVATE);
		// Clears the transfer-completed key on every launch.
		removePreference("com.zenlerio.jio.jioswitch.transfer_completed");

		// Config must be loaded before startLogging and the service starts, which all read flags
		// from it.
		config = readConfigXml();

		startLogging();

		RemoteConfigManager.getInstance().fetch(null);

		
		// Logs the version and the install and update times in a UK-locale timestamp format; a
		// missing package is silently skipped.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ssZ", Locale.UK);
			PackageInfo pkg = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			log.debug("JioSwitchApplication", "App version: "
					+ pkg.versionName + ", first installed: "
					+ sdf.format(new Date(pkg.firstInstallTime))
					+ ", updated: "
					+ sdf.format(new Date(pkg.lastUpdateTime)));
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		startTransferLogService();
		log.debug("JioSwitchApplication", "transfer logging service started?");
		startAppMonitorService();
		checkCardsDatabase();
		log.debug("JioSwitchApplication", "image cache started");

		// The contacts check runs last and off the main thread; its result decides whether the
		// contact-save service starts.
		CheckContactsTask checkContactsTask = new CheckContactsTask();
		checkContactsTask.execute();
	}

	public static String getBox() {
		return config.get("box");
	}

	public static String getBoxWifiKey() {
		return config.get("box_wifi_key");
	}

	/**
	 * Compiled on each call as a case-insensitive pattern from the wifi_hotspot config value; a
	 * missing key throws.
	 */
	public static Pattern getHotspotPattern() {
		return  Pattern.compile(config.get("wifi_hotspot"), Pattern.CASE_INSENSITIVE);
	}
	
	/**
	 * Long variant of getIntervalDays, with the same failure on a missing or non-numeric value.
	 */
	public static long getIntervalDaysLong() {
		return Long.parseLong(config.get("interval_day"));
	}
	
	/**
	 * Both times are formatted to whole seconds and parsed back, which drops milliseconds, and the
	 * hour difference is truncated. For example, 10:00 one day to 09:59 the next gives 23 hours
	 * and false, while 10:00 the next day gives 24 and true. A future time gives a negative
	 * difference and false.
	 */
	public static boolean isOlderThanOneDay(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy hh:mm:ss aa");
		boolean validate = false;
		String thenTime = formatDate(time,"dd MM yyyy hh:mm:ss aa");
		String nowTime = formatDate(System.currentTimeMillis(),"dd MM yyyy hh:mm:ss aa");
		try{
			Date dateThen =   sdf.parse(thenTime);

			Date dateNow = sdf.parse(nowTime);

			long diff = dateNow.getTime() - dateThen.getTime();

			int intDays =  (int) TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
			validate = intDays >= 24;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return validate;
	}
	
	/**
	 * Both dates are cut to the calendar day before subtracting, so times on the same day count as
	 * 0 days. For example, the 1st to the 16th is 15 days and passes, while the 1st to the 17th is
	 * 16 and fails. A future date gives a negative count and passes.
	 */
	public static boolean isWithinFifteenDays(long paramLong) {
		SimpleDateFormat format;
		String thenTime;
		String nowTime;
		Date dateThen;
		Date dateNow;
		long diff;
		int intDays;
		boolean validate = false;

		format = new SimpleDateFormat("dd MM yyyy");
		thenTime = formatDate(paramLong,"dd MM yyyy");
		nowTime = formatDate(System.currentTimeMillis(),
				"dd MM yyyy");
		try {
			dateThen = format.parse(thenTime);
			dateNow = format.parse(nowTime);

			diff = dateNow.getTime() - dateThen.getTime();
			intDays = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
			validate = intDays <= 15;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return validate;
	}
	
	public static boolean isLyfDialogRequired() {
		return Boolean.parseBoolean(config.get("is_lyf_dialog_required"));
	}

	/**
	 * Walks the parser events. An item start tag records its first attribute as the key, each text
	 * event records the value, and the item end tag stores the pair when both are set. Parse
	 * errors are printed and whatever was read so far is returned, so the map may be partial or
	 * empty.
	 */
	private HashMap<String, String> readConfigXml() {
		HashMap<String, String> localHashMap = new HashMap<String, String>();
		try {
			XmlPullParser xml = getResources().getXml(R.xml.config);
			String str1 = null;
			String str2 = null;
			while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() == XmlPullParser.START_TAG) {
					if (xml.getName().equals("item")) {
						str1 = xml.getAttributeValue(0);
					}
				} else if (xml.getEventType() == XmlPullParser.TEXT) {
					str2 = xml.getText();
				} else if (xml.getEventType() == XmlPullParser.END_TAG) {
					if ((xml.getName().equals("item")) && (str1 != null)
							&& (str2 != null))
						localHashMap.put(str1, str2);
				}
				xml.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return localHashMap;
	}

	public static String getContactsPath() {
		return contactsPath;
	}

	public static Context getAppContext() {
		return JioSwitchApplication.appContext;
	}

	@SuppressLint("NewApi")
	public static String[] getDeviceImeis() {
		String[] imei = new String[2];
		String str = getStringPreference("IMEI", null);
		if (str == null) {
			if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Single-SIM devices, or releases up to Lollipop MR1, use the one device id.
				// Dual-SIM devices store both ids joined by a comma, for example A,B, which the
				// split below turns back into two entries.
				if(Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 || tm.getPhoneCount() < 2) {
					str = tm.getDeviceId();
				} else {
					final String imei1 = tm.getDeviceId(0);
					final String imei2 = tm.getDeviceId(1);
					str = imei1 + "," + imei2;
				}
			}
			// Falls back to the serial number, then to the Android id, each only when the earlier
			// source gave null.
			if (str == null) {
				str = getSerialNumber();
			}
			if (str == null) {
				str = getDeviceUid();
			}
			// Stored before the last fallback, so a value from getGoogleAdId is never cached.
			recordStringPreference("IMEI", str);
			Log.d("JioSwitchApplication", "device imei: " + str);
			if (str == null) {
				str = getGoogleAdId();
			}
			Log.d("JioSwitchApplication", "device IMEI was null, using following GoogleAdID as device id: " + str);
		}
		// An empty or null result leaves the initial two-element array of nulls.
		if( !TextUtils.isEmpty(str)) {
			imei = str.split(",");
    		log.debug("JioSwitchApplication", "Size of IMEI Array :"+imei.length);
    	}
		return imei;
	}

	/**
	 * getIpAddress packs the IPv4 address with the first octet in the low byte, and the loop emits
	 * the low byte first, so 0x0100A8C0 prints as 192.168.0.1. On big-endian hosts the bytes are
	 * reversed before the loop.
	 */
	public static String getDeviceIp() {
		int ip;
		WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		ip = wifiInfo.getIpAddress();
		log.debug("JioSwitchApplication", "device ip: " + ip);
		if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
			ip = Integer.reverseBytes(ip);
			log.info("JioSwitchApplication", "device ip: BIG ENDIAN device");
		}

		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < 4; i++) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(".");
			}
			stringBuilder.append((ip >> i * 8) & 0xFF);
		}

		return stringBuilder.toString();
	}

	/**
	 * Reuses the stored classification while the stored date is within 15 days. Otherwise, with
	 * call log permission, it recomputes the classification from the oldest call log entry and
	 * records both values. Without permission the result is an empty string and the stored values
	 * stay.
	 */
	public static String getDeviceClassification() {
		String deviceClassification = "";
		long currentDeviceTime = getLongPreference("StoreCurrentDate",0);
		if(currentDeviceTime != 0 && isWithinFifteenDays(currentDeviceTime)) {
			deviceClassification = getClassificationCode("3502");
		} else {
			String[] projection = new String[]{CallLog.Calls.DATE};
			String sortOrder = CallLog.Calls.DATE + " DESC";
			Cursor curCallLog = null;
			int has_permission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CALL_LOG);
			log.info("JioSwitchApplication", "getDeviceIMEI: hasPermission=" + has_permission);
			if (has_permission == PackageManager.PERMISSION_GRANTED) {
				// Old values are cleared first, so a failed query leaves nothing stored and the
				// next call tries again.
				removePreference("StoreCurrentDate");
				removePreference("StoreClassification");
            	try {
        			curCallLog = appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder);
        			if(curCallLog != null) {
        				if(curCallLog.getCount() >= 0) {
        					long currentTimeMillis = System.currentTimeMillis();
        					// Rows are sorted newest first, so the last row holds the oldest call;
        					// with no rows the current time is used, the age is 0 and the device
        					// counts as new.
        					curCallLog.moveToLast();
        					// a device whose oldest call log entry is less than 12 hours old counts as new
        					boolean isNew = (currentTimeMillis - (curCallLog.getCount() > 0 ? curCallLog.getLong(curCallLog.getColumnIndex(CallLog.Calls.DATE)) : currentTimeMillis)) < 43200000L;
        					if (isNew) {
        						deviceClassification = "3501";
        					} else {
        						deviceClassification = "3502";
        					}
        					recordStringPreference("StoreClassification", deviceClassification);
        					JioSwitchApplication.recordLongPreference("StoreCurrentDate", System.currentTimeMillis());
        					log.debug("JioSwitchApplication", "isDeviceNew " + isNew + " deviceLifeSpan " + deviceClassification);
		    			}
						curCallLog.close();
            		}
        		} catch (Exception e) {
            	    e.printStackTrace();
        		}
			}
		}
		return deviceClassification;
	}

	/**
	 * Strips colons, so 01:23:45:67:89:ab becomes 0123456789ab; a null address becomes an empty
	 * string.
	 */
	public static String getDeviceMacAddress() {
		WifiManager manager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo   info    = manager.getConnectionInfo();
		String Mac = info.getMacAddress();
		log.error("JioSwitchApplication", "device mac: " + Mac);
		if(Mac != null) {
			Mac = Mac.replaceAll(":","");
		} else {
			Mac = "";
		}
		return Mac;
	}

	/**
	 * Calls the hidden SystemProperties.get(key, default) by reflection with a null default; the
	 * receiver argument is ignored for a static method. Any failure is logged and yields null.
	 */
	private static String getSerialNumber() {
		String serialnum = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serialnum = (String) (get.invoke(c, "ro.serialno", null));
		} catch (Exception ignored) {
			log.error("JioSwitchApplication", "getDeviceSerialNumber problem " + ignored.toString());
		}
		log.error("JioSwitchApplication", "device serial number: " + serialnum);
		return serialnum;
	}


	/**
	 * Reads the ANDROID_ID secure setting; when that is null, the absolute value of the engine
	 * device info's hash code is used instead.
	 */
	public static String getDeviceUid() {
		String deviceUID = android.provider.Settings.Secure.getString(appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (deviceUID == null) {
			int number = (JioReplicationEngine.getDeviceInfo().hashCode());
			deviceUID = String.valueOf(Math.abs(number));
		}
		log.error("JioSwitchApplication", "getDeviceUID: " + deviceUID);
		return deviceUID;
	}
	
	public static String getGoogleAdId() {
		return null;
	}

	public static void setUnusedFlag(boolean flag) {
		return;
	}

	/**
	 * Keys are the fixed prefix followed by the number, so 3 gives is_permission_asked_key3;
	 * numbers never recorded read as false.
	 */
	public static boolean isPermissionAsked(int paramInt) {

		return JioSwitchApplication.getBooleanPreference(
				permissionAskedKey + paramInt, false);
	}

	/**
	 * Logs each lookup at debug level besides answering it.
	 */
	public static boolean containsPreference(String paramString) {
		boolean contains;
		if (preferences.contains(paramString)) {
			contains = true;
		} else {
			contains = false;
		}
		log.debug("JioSwitchApplication", "containsPreference(" + paramString
				+ ") ? " + contains);
		return contains;
	}

	/**
	 * Each record method logs the pair, then writes with apply, which updates memory at once and
	 * persists asynchronously. Values must be read back with the getter of the same type, since
	 * SharedPreferences throws ClassCastException on a type mismatch.
	 */
	public static void recordIntPreference(String paramString, int paramInt) {
		log.debug("JioSwitchApplication", "recordPreference(" + paramString
				+ "," + paramInt + ")");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(paramString, paramInt);
		editor.apply();
	}

	public static void recordStringPreference(String paramString1,
			String paramString2) {
		log.debug("JioSwitchApplication", "recordPreference(" + paramString1
				+ "," + paramString2 + ")");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(paramString1, paramString2);
		editor.apply();
	}

	public static void recordLongPreference(String paramString, long paramLong) {
		log.debug("JioSwitchApplication", "recordPreference(" + paramString
				+ "," + paramLong + ")");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(paramString, paramLong);
		editor.apply();
	}

	public static void recordBooleanPreference(String paramString,
			boolean paramBoolean) {
		log.debug("JioSwitchApplication", "recordPreference(" + paramString
				+ "," + paramBoolean + ")");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(paramString, paramBoolean);
		editor.apply();
	}

	/**
	 * Each getter returns the caller's default when the key is absent.
	 */
	public static int getIntPreference(String paramString, int paramInt) {
		return preferences.getInt(paramString, paramInt);
	}

	public static String getStringPreference(String paramString1,
			String paramString2) {
		return preferences.getString(paramString1, paramString2);
	}

	public static long getLongPreference(String paramString, long paramLong) {
		return preferences.getLong(paramString, paramLong);
	}

	public static boolean getBooleanPreference(String paramString,
			boolean paramBoolean) {
		return preferences.getBoolean(paramString, paramBoolean);
	}

	public static boolean getBooleanPreference(String paramString) {
		return getBooleanPreference(paramString, false);
	}

	/**
	 * A missing store id reads as -1.
	 */
	public static String getStoreId() {
		return getStringPreference("com.zenlerio.jio.jioswitch.store_id", "-1");
	}

	public static void disableNotificationReminders() {
		recordBooleanPreference("com.zenlerio.jio.jioswitch.show_online_reminder", false);
	}

	@SuppressLint("InlinedApi")
	public static boolean acquireWifiLock() {

		log.debug("JioSwitchApplication", "acquireWifiLock");
		WifiManager wifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);


		if (!wifi.isWifiEnabled())
		{
			wifi.setWifiEnabled(true);
		}

		if (wifiLock == null) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
				wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "JioDrive");
			else
				wifiLock = wifi.createWifiLock("JioDrive");

			wifiLock.setReferenceCounted(true);
		}

		wifiLock.acquire();
		boolean isHeld =  (wifiLock != null && wifiLock.isHeld());
		log.debug("JioSwitchApplication", "acquireWifiLock: we hold the wifi lock? " + isHeld);


		return isHeld;
	}

	/**
	 * For a matching hotspot SSID, takes the decoded first part and parses the single character at
	 * position length minus 2; for example, a decoded abcd12 gives 1. Non-matching names,
	 * too-short names or a non-digit there give -1.
	 */
	public static int parseTrailingDigit(String ssid) {
		String decodedSsid;
		int trailingDigit = -1;

		try {
			if (HotspotNetworkController.isMatchingSsid(ssid)) {
				decodedSsid = getWifiSsidInfo(ssid, false);
				String last2Digits = decodedSsid.substring(
						decodedSsid.length()-2,
						decodedSsid.length()-1);
				trailingDigit = Integer.parseInt(last2Digits);
			}
		}
		catch (Exception e) {
			log.error("JioSwitchApplication", e.toString());
		}
		return trailingDigit;
	}

	public static String getServerUrl() {
		return config.get("server");
	}

	/**
	 * For non-empty names matching the hotspot rule, drops the first four characters and decodes
	 * the rest with TextCodec. Any other name, including null, is returned unchanged.
	 */
	public static String getWifiSsidInfo(String str, boolean entireName) {
		String name = str;
		if ((name != null)&& (!name.equalsIgnoreCase("")) && HotspotNetworkController.isMatchingSsid(name)) {
			String tmp = name.substring(4, name.length());
			name = TextCodec.decode(tmp);

			//if entireName var is set as false,then only first part of split value name will be returned.
			if(entireName == false) {
				String[] parts = name.split("\\|");
				name = parts[0];
			}
		}
		return name;
	}

	/**
	 * Disables the connectivity receiver that startAppMonitorService enables.
	 */
	public static void disableConnectivityReceiver() {
		log.error("JioSwitchApplication", "disableConnectivityReceiver");
		disableComponent(ConnectivityReceiver.class);
	}

	/**
	 * Like getHotspotPattern, compiled case-insensitively on each call, here from the wifi_box
	 * config value.
	 */
	public static Pattern getWifiBoxPattern() {
		return Pattern.compile(config.get("wifi_box"), Pattern.CASE_INSENSITIVE);
	}

	public static boolean getInProgress() {
		return inProgress;
	}

	/**
	 * Records true under the same prefixed key that isPermissionAsked reads.
	 */
	public static void setPermissionAsked(int paramInt) {
		recordBooleanPreference(permissionAskedKey + paramInt, true);
	}

	/**
	 * Writes the key read by getLastSuccessfulPostTimestamp.
	 */
	public static void setLastSuccessfulPostTimestamp(long paramLong) {
		recordLongPreference("last_successfull_post_timestamp", paramLong);
	}
}
