/*
 * Finds the IPv4 address of one named network interface, keeping only addresses that
 * isValidIpv4Addr accepts.
 */
package com.zenlerio.jio.jiocore.support;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

  /**
   * Loading this class creates the shared FileLogger if it does not exist yet.
   */
  private static final FileLogger logger = FileLogger.getInstance();

  public static String getDeviceAddress(final String interfaceName) {
    String deviceAddress = null;
    NetworkInterface netInterface = null;


    try {
      netInterface = NetworkInterface.getByName(interfaceName);
      if (netInterface != null) {
        Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
        if (inetAddresses != null) {
          while (inetAddresses.hasMoreElements()) {
            InetAddress inetAddress = inetAddresses.nextElement();
            if (isValidIpv4Addr(inetAddress)) {
              deviceAddress = inetAddress.getHostAddress();
              logger.debug("NetworkUtils", "getDeviceAddress: interface=" + interfaceName + ", inetAddress=" + inetAddress
                  + ", host address=" + deviceAddress);
              break;
            }
          }
        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
    }

    return deviceAddress;
  }

  private static boolean isValidIpv4Addr(InetAddress inetAddress) {
    logger.debug("NetworkUtils", "validIpv4Addr(" + inetAddress + ")");
    if (inetAddress == null) {
      return false;
    }

    if (inetAddress.isLoopbackAddress()) {
      return false;
    }

    if (inetAddress.isAnyLocalAddress()) {
      return false;
    }

    String hostAddress = inetAddress.getHostAddress();
    if (!hostAddress.startsWith("192.")) {
      return false;
    }

    return inetAddress instanceof Inet4Address;
  }

}
