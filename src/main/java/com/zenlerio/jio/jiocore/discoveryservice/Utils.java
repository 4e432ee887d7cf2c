package com.zenlerio.jio.jiocore.discoveryservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zenlerio.jio.jiocore.utils.Logging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Utils {
  private static final Logging LOG = Logging.getInstance();
  private static final String TAG = "Utils";
  
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    
    String mydeviceName=null;
    // With manufacturer "abc", model "abc x1" gives "Abc x1" and model "Z9" gives "Abc Z9".
    if (model.startsWith(manufacturer)) {
      mydeviceName = capitalize(model);
      
    } else {
      mydeviceName = capitalize(manufacturer) + " " + model;
    }
    return mydeviceName;
  }
  
  private static String capitalize(String s) {
    // Null or empty input gives "". Otherwise only the first character is raised, and the rest is
    // left as is.
    if (s == null || s.length() == 0) {
        return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
        return s;
    } else {
        return Character.toUpperCase(first) + s.substring(1);
    }
  }
  
  public static String getMyAddress(Context context) {
    WifiManager mgr;
    mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcp = mgr.getDhcpInfo();
    InetAddress address = null;
    
    try {
      address = Utils.toDotNotation(dhcp.ipAddress);
    } catch (UnknownHostException e) {
      LOG.e(TAG, "getMyAddress() problem converting to dot notation: " + e.toString());
    }
    
    return address.toString();
  }
  
  
  public static String getMyIPAddress(Context context) {
    WifiManager mgr;
    mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wi = mgr.getConnectionInfo();
    
    int ipAddress = wi.getIpAddress();
    String ipAddressStr = String.format("%d.%d.%d.%d",
        (ipAddress & 0xff),
        (ipAddress >> 8 & 0xff),
        (ipAddress >> 16 & 0xff),
        (ipAddress >> 24 & 0xff));
    
    return ipAddressStr;
  }
  
  
  public static InetAddress getBroadcastAddress(Context context) throws IOException {
    WifiManager mgr;
    mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    InetAddress address = null;
    
    DhcpInfo dhcp = mgr.getDhcpInfo();
    if (dhcp == null) {
      LOG.d(TAG, "Could not get dhcp info");
      return null;
    }
    
    // Keeps the network bits and sets every host bit. With mask bytes 255, 255, 255, 0, the first
    // three bytes of the address stay and the last becomes 255.
    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
    address = Utils.toDotNotation(broadcast);
    LOG.d(TAG, "broadcast address " + address);
    return address;
  }
  
  private static InetAddress toDotNotation(int address) throws UnknownHostException {
    byte[] quads = new byte[4];
    
    for (int k = 0; k < 4; k++) {
      // The shift for k picks byte k, so quads[0] is the lowest byte, which is the first octet.
      quads[k] = (byte) ((address >> k * 8) & 0xFF);
    }
    
    return InetAddress.getByAddress(quads);
  }
}
