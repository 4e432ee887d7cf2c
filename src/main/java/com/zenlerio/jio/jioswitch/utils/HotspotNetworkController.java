/*
 * Turns the device Wi-Fi hotspot on and off by calling hidden WifiManager methods through
 * reflection. Progress is tracked in a static state code that getStateText turns into text. enable
 * starts a worker thread running runEnable, which switches Wi-Fi off, stops any running hotspot
 * and builds a WPA or WEP configuration. Below API 25 it then retries setWifiApEnabled; from API
 * 25 it applies the configuration and waits for the hotspot to report enabled. It then tells the
 * listener the result. waitForHotspotState polls isWifiApEnabled and sets most final ENABLED,
 * DISABLED, FAILED or CANCELLED codes. The single instance is created lazily through a holder
 * class.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HotspotNetworkController
{
  // 10-14: disabling, disabled, enabling, enabled, failed; 20-21: cancelling, cancelled
  static int hotspotState;
  private static final FileLogger logger = FileLogger.getInstance();
  /**
   * Number of enable retries so far. Each runEnable resets it to 0, and enableWithRetry increments
   * it after each failed wait.
   */
  int attemptCount = 0;
  /**
   * Holds the latest wait result from enableWithRetry. Recursive retries share it, so the
   * outermost call returns the deepest attempt's outcome.
   */
  boolean enabled = false;
  /**
   * The worker started by the latest enable call, set back to null when runEnable finishes. It is
   * used only in log output.
   */
  Thread enablingThread;
  private WifiManager wifiManager;
  
  public static String getStateText()
  {
    // Any code outside the listed ones maps to UNKNOWN, including the initial 0 before any state
    // is set.
    switch (hotspotState)
    {
    default: 
      return "UNKNOWN";
    case 12: 
      return "HOTSPOT ENABLING";
    case 13: 
      return "HOTSPOT ENABLED";
    case 10: 
      return "HOTSPOT DISABLING";
    case 11: 
      return "HOTSPOT DISABLED";
    case 14: 
      return "HOTSPOT FAILED";
    case 20: 
      return "HOTSPOT CANCELLING";
    case 21: 
      return "HOTSPOT CANCELLED";
    }
  }
  
  public static HotspotNetworkController getInstance()
  {
    // The JVM initialises InstanceHolder on the first call, so the instance is built once, lazily
    // and without explicit locking. The application context must already be available at that
    // point.
    return InstanceHolder.instance;
  }
  
  private HotspotNetworkController()
  {
    // The application context is used so the singleton never holds an activity.
    Context context = JioSwitchApplication.getAppContext();
    this.wifiManager = ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }
  
  // retries setWifiApEnabled until the hotspot is up or six attempts have been made
  private boolean enableWithRetry(Method method, WifiConfiguration configuration, HotspotListener listener)
  {
    try
    {
      // A failed or missing call reads as false here. Once attemptCount reaches 6, the next
      // recursive call takes the FAILED branch. For example, six failed waits give counts 1
      // through 6, and the seventh call sets state 14.
      if ((invokeBoolean(method, Boolean.valueOf(false), new Object[] { configuration, Boolean.valueOf(true) })) && (this.attemptCount != 6))
      {
        this.enabled = waitForHotspotState(listener, true);
        logger.info("HotspotNetworkController", "enable: setWifiApEnabled - ENABLED? " + this.enabled);
        if (!this.enabled)
        {
          logger.info("HotspotNetworkController", "enable: setWifiApEnabled - ENABLED? " + this.enabled + "sleep for .5sec");
          Thread.sleep(500L);
          this.attemptCount += 1;
          // The recursive call's return value is ignored. It communicates only through
          // this.enabled and hotspotState.
          enableWithRetry(method, configuration, listener);
        }
        logger.error("HotspotNetworkController", new StringBuilder().append("enable: setWifiApEnabled - ENABLED? ").append(this.enabled ? "YES" : "NO").toString());
      }
      else
      {
        logger.error("HotspotNetworkController", "enable: setWifiApEnabled - FAILED");
        hotspotState = 14;
      }
    }
    catch (InterruptedException exception)
    {
      // An interrupted sleep ends the retries, and the method returns whatever this.enabled last
      // held.
      exception.printStackTrace();
    }
    return this.enabled;
  }
  
  @SuppressLint({"NewApi"})
  public void enable(final String hotspotName, final String password, final HotspotListener listener, final boolean useWpa)
  {
    // The start time is taken on the caller's thread, so the final log's elapsed seconds include
    // thread start-up.
    final long startTime = System.currentTimeMillis();
    logger.debug("HotspotNetworkController", "enable: listener=" + listener + ", mEnablingThread=" + this.enablingThread);
    // Each call starts a new thread and overwrites the stored reference to any earlier one.
    this.enablingThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        HotspotNetworkController.this.runEnable(hotspotName, password, listener, useWpa, startTime);
      }
    });
    this.enablingThread.setName("HOTSPOT ENABLING");
    this.enablingThread.start();
  }
  
  WifiConfiguration getApConfiguration()
  {
    // The result is null when the method is missing, the call fails, or it returns something other
    // than a WifiConfiguration.
    Object config = invokeMethod(findMethod("getWifiApConfiguration", new Class[0]), new Object[0]);
    if ((config instanceof WifiConfiguration)) {
      return (WifiConfiguration)config;
    }
    return null;
  }
  
  public boolean isHotspotEnabled() throws AppException
  {
    // This defaults to false when isWifiApEnabled is missing. A true answer sets the state to
    // ENABLED, but a false answer leaves the state unchanged.
    boolean apEnabled = false;
    Method method = findMethod("isWifiApEnabled", new Class[0]);
    if (method != null) {
      apEnabled = invokeBoolean(method, Boolean.valueOf(false), new Object[0]);
    }
    if (apEnabled) {
      hotspotState = 13;
    }
    return apEnabled;
  }
  
  public boolean queryHotspotEnabled()
  {
    // The default is true, so a missing method or failed call reads as "enabled". In runEnable
    // that path calls disable() first and then treats the hotspot as already on.
    return invokeBoolean(findMethod("isWifiApEnabled", new Class[0]), Boolean.valueOf(true), new Object[0]);
  }
  
  void runEnable(String hotspotName, String password, HotspotListener listener, boolean useWpa, long startTime)
  {
    logger.debug("HotspotNetworkController", "enable.run: hotspotName=" + hotspotName + ", password=***");
    // The state is set to ENABLING first, so getStateText shows progress while the worker runs.
    hotspotState = 12;
    boolean result = false;
    this.attemptCount = 0;
    if (this.wifiManager.isWifiEnabled())
    {
      logger.debug("HotspotNetworkController", "enable.run: Wifi is ENABLED - will disable it");
      boolean wifiDisabled = this.wifiManager.setWifiEnabled(false);
      logger.debug("HotspotNetworkController", "enable.run: Wifi is now disabled? " + wifiDisabled);
    }
    if (queryHotspotEnabled())
    {
      logger.debug("HotspotNetworkController", "enable.run: a HotSpot is ENABLED - will disable it before starting again");
      // disable() blocks until the old hotspot reports off or the wait gives up.
      disable();
    }
    // checkSelfPermission returns 0 when the permission is granted. These checks and the canWrite
    // calls below only log; they do not change the flow.
    int changeNetworkPermission = androidx.core.content.ContextCompat.checkSelfPermission(JioSwitchApplication.getAppContext(), "android.permission.CHANGE_NETWORK_STATE");
    logger.error("HotspotNetworkController", new StringBuilder().append("enable: hasPermission to CHANGE_NETWORK_STATE? ").append(changeNetworkPermission == 0 ? "YES" : "NO").toString());
    int writeSettingsPermission = androidx.core.content.ContextCompat.checkSelfPermission(JioSwitchApplication.getAppContext(), "android.permission.WRITE_SETTINGS");
    logger.error("HotspotNetworkController", new StringBuilder().append("enable: hasPermission to WRITE_SETTINGS? ").append(writeSettingsPermission != 0 ? "NO" : "YES").toString());
    if (Build.VERSION.SDK_INT >= 23)
    {
      Settings.System.canWrite(JioSwitchApplication.getAppContext());
      logger.error("HotspotNetworkController", "enable: Settings.System.canWrite(this)? " + Settings.System.canWrite(JioSwitchApplication.getAppContext()));
    }
    // setWifiApEnabled being present is what decides support. Without it the state becomes FAILED
    // and the listener receives false.
    Method setMethod = findMethod("setWifiApEnabled", new Class[] { WifiConfiguration.class, Boolean.TYPE });
    if (setMethod != null)
    {
      result = queryHotspotEnabled();
      logger.info("HotspotNetworkController", "enable: AP currently enabled? " + result);
      if (!result)
      {
        WifiConfiguration configuration = buildConfiguration(hotspotName, password, useWpa);
        // Below API 25, enableWithRetry invokes setWifiApEnabled. From API 25 this branch does not
        // invoke setMethod. It relies on the configuration pushed in buildConfiguration and then
        // polls for up to 200 one-second waits.
        result = Build.VERSION.SDK_INT >= 25 ? waitForHotspotState(listener, true) : enableWithRetry(setMethod, configuration, listener);
      }
      else
      {
        hotspotState = 13;
      }
    }
    else
    {
      logger.error("HotspotNetworkController", "HOTSPOT CONTROL NOT SUPPORTED ON THIS DEVICE");
      hotspotState = 14;
    }
    logger.debug("HotspotNetworkController", "enable: " + getStateText());
    int state = hotspotState;
    // The listener must be non-null here. It is not told the result when the state is CANCELLING
    // or CANCELLED.
    if ((state != 20) && (state != 21)) {
      listener.onResult(result);
    }
    this.enablingThread = null;
    logger.debug("HotspotNetworkController", new StringBuilder().append("DONE: AFTER ").append((System.currentTimeMillis() - startTime) / 1000.0F).append("Sec HOTSPOT ").append(hotspotName).append("/").append("***").append(" IS ").append(result ? "" : "NOT ").append("ENABLED").toString());
  }
  
  public boolean disable()
  {
    logger.debug("HotspotNetworkController", "disable");
    boolean disabled = false;
    // The same false value is used both as invokeBoolean's default and as the enable argument
    // passed to setWifiApEnabled.
    Boolean off = false;
    Method method = findMethod("setWifiApEnabled", new Class[] { WifiConfiguration.class, Boolean.TYPE });
    if (method != null)
    {
      // Turning the hotspot off passes the currently active configuration together with false, so
      // without one nothing is attempted.
      WifiConfiguration configuration = getApConfiguration();
      logger.debug("HotspotNetworkController", "disable: current active config: " + configuration);
      if (configuration != null)
      {
        if (invokeBoolean(method, off, new Object[] { configuration, off }))
        {
          // No listener is given, so no state callbacks fire. The wait ends with the state set to
          // DISABLED or FAILED; below API 25 it can instead return false after six one-second
          // sleeps with the state unchanged.
          disabled = waitForHotspotState(null, false);
          logger.debug("HotspotNetworkController", new StringBuilder().append("disable: setWifiApEnabled - DISABLED? ").append(disabled ? "YES" : "NO").toString());
        }
        else
        {
          logger.error("HotspotNetworkController", "disable: setWifiApEnabled - DISABLE - could not be invoked");
        }
      }
      else
      {
        logger.error("HotspotNetworkController", "disable: setWifiApEnabled - DISABLE - could not get current config");
      }
    }
    return disabled;
  }
  
  public boolean setApConfiguration(WifiConfiguration configuration, WifiManager manager)
  {
    try
    {
      // Calls the hidden setWifiApConfiguration on the given manager. Any exception is logged at
      // verbose level and turned into false.
      manager.getClass().getMethod("setWifiApConfiguration", new Class[] { WifiConfiguration.class }).invoke(manager, new Object[] { configuration });
      return true;
    }
    catch (Exception exception)
    {
      Log.v("BatPhone", exception.toString(), exception);
    }
    return false;
  }
  
  private WifiConfiguration buildConfiguration(String ssid, String key, boolean useWpa)
  {
    WifiConfiguration configuration = new WifiConfiguration();
    configuration.SSID = ssid;
    configuration.priority = 99999;
    configuration.status = WifiConfiguration.Status.ENABLED;
    // Bit indices follow WifiConfiguration's nested constants. Protocol 0 and 1 are WPA and RSN,
    // pairwise cipher 1 and 2 are TKIP and CCMP, and group cipher 0 and 1 are WEP40 and WEP104.
    configuration.allowedProtocols.set(0);
    configuration.allowedProtocols.set(1);
    configuration.allowedPairwiseCiphers.set(2);
    configuration.allowedPairwiseCiphers.set(1);
    configuration.allowedGroupCiphers.set(1);
    configuration.allowedGroupCiphers.set(0);
    if (useWpa)
    {
      configuration.preSharedKey = key;
      // Key management 1 is WPA_PSK, and group ciphers 2 and 3 add TKIP and CCMP.
      configuration.allowedKeyManagement.set(1);
      configuration.allowedGroupCiphers.set(3);
      configuration.allowedGroupCiphers.set(2);
    }
    else
    {
      // WEP keys are padded to 13 characters
      while (key.length() < 13) {
        key += "A";
      }
      // For example, key "abc" becomes "abc" followed by ten A's. Keys of 13 or more characters
      // are kept as they are, and only the local copy changes.
      configuration.wepKeys[0] = key;
      logger.error("HotspotNetworkController", "netConfig.wepKeys[0]***");
      configuration.wepTxKeyIndex = 0;
      configuration.allowedAuthAlgorithms.set(1);
      configuration.allowedKeyManagement.set(0);
    }
    if (Build.VERSION.SDK_INT >= 25) {
      // From API 25, this is where the configuration reaches the system, since runEnable does not
      // pass it to setWifiApEnabled on those versions.
      boolean configured = setApConfiguration(configuration, wifiManager);
      logger.debug("wifi", configured ? "YES" : "No");
    }
    return configuration;
  }
  
  private Method findMethod(String methodName, Class<?>... parameterTypes)
  {
    Method method;
    try
    {
      // getMethod finds only public methods, including inherited ones.
      method = this.wifiManager.getClass().getMethod(methodName, parameterTypes);
    }
    catch (NoSuchMethodException exception)
    {
      // A null result flows into invokeMethod, which returns null without calling anything.
      logger.error("HotspotNetworkController", "getMethod: METHOD \"" + methodName + "\" IS NOT DECLARED ON THIS DEVICE");
      method = null;
    }
    return method;
  }
  
  Boolean invokeBoolean(Method method, Boolean defaultValue, Object... args)
  {
    Object result = invokeMethod(method, args);
    // A null or non-Boolean result falls back to defaultValue. This covers a missing method or a
    // failed call, so each caller's choice of default decides how failure is read.
    if ((result != null) && (result instanceof Boolean)) {
      return (Boolean)result;
    }
    return defaultValue;
  }
  
  private Object invokeMethod(Method method, Object... args)
  {
    Object result = null;
    if (method == null) {
      return result;
    }
    try
    {
      method.setAccessible(true);
      // setAccessible lets the hidden method be called on this manager. Exceptions are logged and
      // leave the result null.
      result = method.invoke(this.wifiManager, args);
    }
    catch (IllegalAccessException | IllegalArgumentException exception)
    {
      logger.error("HotspotNetworkController", "invokeMethod(" + method + ") problem? " + exception.toString());
      exception.printStackTrace();
    }
    catch (InvocationTargetException exception)
    {
      logger.error("HotspotNetworkController", "invokeMethod(" + method + ") problem? " + exception.toString() + ", message: " + exception.getMessage() + ", cause: " + exception.getCause() + ", target exception: " + exception.getTargetException());
      for (StackTraceElement element : exception.getStackTrace())
      {
        logger.error("HotspotNetworkController", "invokeMethod(" + method + ") " + element.getClassName() + ", " + element.getFileName() + ", " + element.getMethodName() + ", " + element.getLineNumber() + ", " + element.toString());
      }
      exception.printStackTrace();
    }
    return result;
  }
  
  public static boolean isMatchingSsid(String ssid)
  {
    // Empty values and the "not connected" and "<unknown ssid>" placeholders never match. Quotes
    // are stripped before matching, so "\"abc\"" is tested as abc, and matches() requires the
    // whole name to fit the application's pattern.
    if ((!TextUtils.isEmpty(ssid)) && (!ssid.equals("not connected")) && (!ssid.equals("<unknown ssid>"))) {
      return JioSwitchApplication.getHotspotPattern().matcher(ssid.replace("\"", "")).matches();
    }
    return false;
  }
  
  // polls isWifiApEnabled once a second until it reports the target state
  private boolean waitForHotspotState(HotspotListener listener, boolean targetState)
  {
    logger.debug("HotspotNetworkController", new StringBuilder().append("waitForHotspotState: target state = ").append(targetState ? "ENABLED" : "DISABLED").toString());
    Method method = findMethod("isWifiApEnabled", new Class[0]);
    if (method == null)
    {
      hotspotState = 14;
      return false;
    }
    int attempts = 0;
    boolean interrupted = false;
    boolean done;
    do
    {
      // The default is the opposite of the target, so a failed call counts as the target not being
      // reached yet.
      boolean currentState = invokeBoolean(method, Boolean.valueOf(!targetState), new Object[0]);
      done = currentState == targetState;
      if (!done)
      {
        try
        {
          // Below API 25 this returns false after six one-second sleeps (attempts 0 to 5) and
          // leaves hotspotState unchanged.
          if ((Build.VERSION.SDK_INT < 25) && (attempts == 6)) {
            return done;
          }
          Thread.sleep(1000L);
        }
        catch (InterruptedException exception)
        {
          logger.error("HotspotNetworkController", "waitForHotspotState: interrupted");
          interrupted = true;
        }
        if (listener != null) {
          // After each wait the listener receives the state just read.
          listener.onStateChanged(currentState);
        }
      }
      logger.debug("HotspotNetworkController", "waitForHotspotState(" + targetState + "): done? " + done + ", interrupted? " + interrupted);
      if (done) {
        break;
      }
      // Polling stops at 100 attempts below API 25 or 200 from API 25, or on interruption. At one
      // second each, that is about 200 seconds on newer versions.
      attempts += 1;
    } while ((attempts < (Build.VERSION.SDK_INT < 25 ? 100 : 200)) && (!interrupted));
    logger.debug("HotspotNetworkController", "waitForHotspotState(" + targetState + "): done? " + done + ", interrupted? " + interrupted);
    if (done) {
      hotspotState = targetState ? 13 : 11;
    } else if (interrupted) {
      // An interruption while CANCELLING becomes CANCELLED. Any other interruption or a timeout
      // becomes FAILED.
      hotspotState = hotspotState == 20 ? 21 : 14;
    } else {
      hotspotState = 14;
    }
    logger.debug("HotspotNetworkController", "waitForHotspotState: " + getStateText() + " after " + attempts + " attempts");
    return done;
  }
  
  private static class InstanceHolder
  {
    private static final HotspotNetworkController instance = new HotspotNetworkController();
  }
  
  /**
   * During a wait, onStateChanged is called after each poll that has not reached the target.
   * onResult is called once at the end of runEnable unless the state is CANCELLING or CANCELLED.
   */
  public static abstract interface HotspotListener
  {
    public abstract void onResult(boolean enabled);
    
    public abstract void onStateChanged(boolean enabled);
  }
}
