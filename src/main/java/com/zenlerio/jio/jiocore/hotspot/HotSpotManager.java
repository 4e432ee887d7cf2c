/*
 * Turns the device hotspot on and off for file sharing and reports its state to one
 * StatusListener. configure keeps the name, password, port and context in static fields,
 * startFileSharing asks HotspotNetworkController to enable the hotspot with this object as its
 * listener, and stopFileSharing turns it off if the controller reports it on. The controller's
 * onResult and onStateChanged are posted to the main looper and passed to the listener; onResult
 * first replaces hotspotUrl with findLocalIp's result. onFileSharingQuit sets a static flag that
 * stops those posts and, five seconds later, clears it and stops sharing. configure should run
 * first, because enabling uses the stored name and password and the notice uses the stored
 * context.
 */
package com.zenlerio.jio.jiocore.hotspot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.AppException;
import com.zenlerio.jio.jioswitch.utils.HotspotNetworkController;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is to handle hotspot related functionalities.
 */
public class HotSpotManager implements HotspotNetworkController.HotspotListener, FileSharingListeners.WifiDirectStatusListener, FileSharingListeners.WifiDirectProgressListener {

	/**
	 * Default port; configure overwrites it and rebuilds hotspotUrl from it.
	 */
	public static int hotspotPort = 9999;
	/**
	 * The phone's own hotspot address. Off a phone, the system property jioswitch.hotspot.ip
	 * points it at this machine (127.0.0.1).
	 */
	private static final String hotspotIP = System.getProperty("jioswitch.hotspot.ip", "192.168.43.1");
	/**
	 * Built once at class load with the default port; configure rebuilds it and onResult later
	 * sets it to the bare address from findLocalIp, with no scheme or port.
	 */
	public static String hotspotUrl = "http://" + hotspotIP + ":" + hotspotPort + "/";

	/**
	 * Set only by configure and passed to the controller by startHotSpot.
	 */
	private static String hotspotName;
	private static String hotspotPassword;

	/**
	 * Created eagerly at class initialisation, so the Handler field below binds to the looper of
	 * whichever thread first loads this class.
	 */
	private static HotSpotManager instance = new HotSpotManager();

	private static final FileLogger logger = FileLogger.getInstance();
	private static final AnalyticsEventSender messageDisplay = com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender.getInstance();

	/**
	 * Static, so every caller shares the context from the latest configure call.
	 */
	private static Context context;
	protected final Handler handler = new Handler();

	public interface StatusListener {
		void onHotSpotReady(String s);

		void onHotSpotProgress();
	}

	/**
	 * No-op default so that callbacks arriving before setStatusListener have a target.
	 */
	StatusListener listener = new StatusListener() {
		@Override
		public void onHotSpotReady(String s) {

		}

		@Override
		public void onHotSpotProgress() {

		}
	};


	private HotSpotManager() {
		new ArrayList<>();
		new EnableCallback() {};
		new DisableCallback() {};
		new ErrorCallback() {};
	}

	/**
	 * Returns the first non-loopback IPv4 address whose text contains "192.168" anywhere. Any
	 * exception, or no match, falls back to the hotspot address, which the property, when set,
	 * gives at once.
	 */
	public static String findLocalIp() {
		if (System.getProperty("jioswitch.hotspot.ip") != null) {
			return hotspotIP;
		}
		try {
			// The first match in the enumeration order wins, so with several 192.168 addresses the
			// order reported by NetworkInterface decides.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress();
						// IPv6 text forms always contain colons, so a colon-free address is taken
						// as IPv4.
						boolean isIPv4 = ip.indexOf(':') < 0;
						if (isIPv4 && ip.indexOf("192.168") >= 0) {
							return ip;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return hotspotIP;
	}

	public static HotSpotManager getInstance() {
		return instance;
	}

	public interface EnableCallback {

	}

	public interface DisableCallback {

	}

	public interface ErrorCallback {

	}

	private void startHotSpot() {
		Log.d("FileSharing", "startHotSpot");

		HotspotNetworkController hotspots = HotspotNetworkController.getInstance();
		// Passing this object makes the controller's onResult and onStateChanged callbacks come
		// back to this class.
		hotspots.enable(hotspotName, hotspotPassword, this, true);
	}

	private void startHotSpotWithNotice() {
		// The notice is sent only while a transfer is active; context must already have been set
		// by configure.
		if (SharingState.isTransferActive()) {
			String[] str = context.getResources().getStringArray(R.array.jp_transfer_initiated_button);
			messageDisplay.sendEvents(str, context.getApplicationContext());
		}
		startHotSpot();
	}

	private void stopHotSpot() {
		Log.d("FileSharing", "stopHotSpot");
		disableHotspot();
	}


	@Override
	public void onResult(boolean b) {
		Log.d("FileSharing", "Hot spot enabled");

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Recomputed on the main thread just before notifying, so the listener receives
				// the address found at that moment.
				HotSpotManager.hotspotUrl = findLocalIp();
				listener.onHotSpotReady(hotspotUrl);

			}
		});
	}


	public void configure(String name, String password, int port, List<JSONObject> conversationMessages, List<HashMap<String, String>> callLogs, Context mcontext) {
		Log.d("FileSharing", "FileSharing hotspotName: " + name + " hotspotPassword: " + password + " port: " + port);
		context = mcontext;
		hotspotName = name;
		hotspotPassword = password;
		hotspotPort = port;
		hotspotUrl = "http://" + hotspotIP + ":" + hotspotPort + "/";
	}

	public void startFileSharing() {
		Log.d("FileSharing", "startFileSharingHotSpot");
		startHotSpotWithNotice();
	}

	public void stopFileSharing() {
		Log.d("FileSharing", "stopFileSharingHotSpot");
		stopHotSpot();
	}


	protected void disableHotspot() {
		// An AppException from the controller is logged and not rethrown, so callers never learn
		// that disabling failed.
		try {
			HotspotNetworkController hotspots = HotspotNetworkController.getInstance();
			if (hotspots.isHotspotEnabled()) {
				boolean ok = hotspots.disable();
				logger.info("FileSharing", "disableHotspot: hotspot controller turned off? " + (ok ? "YES" : "NO"));
			}
		} catch (AppException e) {
			logger.error("FileSharing", "disableHotspot: error checking if Hotspot is enabled: " + e.toString());
		}
	}

	public void disableHotspotIfEnabled() {
		// Checks queryHotspotEnabled here, and disableHotspot then checks isHotspotEnabled itself
		// before disabling.
		if (HotspotNetworkController.getInstance().queryHotspotEnabled()) {
			disableHotspot();
		}
	}

	public void setStatusListener(StatusListener listener) {
		Log.d("FileSharing", "setHotSpotStatusListener");
		// Posted runnables read this field when they run, so callbacks that are already queued
		// reach the new listener.
		this.listener = listener;
	}

	@Override
	public void onStateChanged(boolean b) {
		Log.d("FileSharing", "Hot spot progress");
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				listener.onHotSpotProgress();
			}
		});
	}

	private static void runOnMainThread(Runnable runnable) {
		// While fileSharingQuitCalled is set, runnables are dropped rather than queued, so no
		// listener callback runs after a quit until the delayed stop clears the flag.
		if (Looper.getMainLooper() != null && !com.zenlerio.jio.jiocore.hotspot.HotSpotManager.fileSharingQuitCalled) {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	private static boolean fileSharingQuitCalled = false;

	@Override
	public void onFileSharingQuit() {
		Log.d("FileSharing", "fileSharingQuitCalled : " + fileSharingQuitCalled);
		// A second quit within five seconds schedules a second runnable; the first clears the flag
		// and stops sharing, and the second then finds the flag false and does nothing.
		fileSharingQuitCalled = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (fileSharingQuitCalled) {
					fileSharingQuitCalled = false;
					stopFileSharing();

				}
			}
		}, 5000);
	}
}
