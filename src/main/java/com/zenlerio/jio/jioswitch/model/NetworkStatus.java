/*
 * Takes a snapshot of one Android connection from a NetworkInfo: the network name from its extra
 * info with quotes removed, the connection type, the detailed state, and whether it is connected.
 * The name is matched against two regex patterns from the application, which mark the network as a
 * box or a hotspot. The query methods combine these flags with the connected flag, and a connected
 * network that matches neither pattern counts as direct. setNetworkName replaces the name later
 * and reruns the matching, and isDifferentFrom compares name and connection state to detect
 * changes.
 */
package com.zenlerio.jio.jioswitch.model;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.util.regex.Pattern;

public class NetworkStatus {

    private final static FileLogger logger = FileLogger.getInstance();

    /**
     * This text also marks the absence of a network, and isNotConnected compares against it as a
     * string.
     */
    private String networkName = "not connected";
    private int connectionType;
    private String detailedState;
    private boolean connected;
    private boolean wifi;
    private boolean box;
    private boolean hotspot;

    /**
     * A null info leaves the defaults: the name "not connected", every flag false and
     * connectionType 0. Since TYPE_MOBILE is 0, getTypeName then returns "mobile data".
     */
    public NetworkStatus(NetworkInfo info) {
        super();
        if (info == null)
            return;

        networkName = extractExtraInfo(info);

        NetworkInfo.DetailedState ds = info.getDetailedState();
        detailedState = (ds == null? null : ds.name());

        connectionType = info.getType();
        logger.debug("NetworkStatus", "mActiveConnectionType=" + connectionType);

        String activeConnectionTypeName = info.getTypeName();
        logger.debug("NetworkStatus", "activeConnectionTypeName=" + activeConnectionTypeName);

        // Both checks must hold; a network that is available but not yet connected counts as not
        // connected.
        connected = (info.isAvailable() && info.isConnected());
        wifi = isWifiType(connectionType);
        box = matchesBoxSsid(networkName);
        hotspot = matchesHotspotSsid(networkName);
    }

    public String getNetworkName() {
        return networkName;
    }

    public boolean isBoxConnected() {
        return (connected && box);
    }

    public boolean isConnected() {
        return (connected);
    }

    public boolean isHotspotConnected() {
        return (connected && hotspot);
    }

    /**
     * Looks only at the name, not the connected flag, so a named network that has dropped still
     * reports false here.
     */
    public boolean isNotConnected() {
        return (networkName.equals("not connected"));
    }

    public boolean isConnectedDirect() {
        return (connected && !box && !hotspot);
    }

    public boolean isConnectedWifi() {
        return (connected && wifi);
    }

    public boolean isWifi() {
        return wifi;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        result.append(connected ? "" : "NOT ");
        result.append("CONNECTED, ");
        result.append(networkName);
        result.append(", ");
        result.append(connectionType);
        result.append(", ");
        result.append(detailedState);
        result.append(", ");
        result.append("wifi? ").append(wifi ? "YES" : "NO");
        result.append(", ");
        result.append("box? ").append(box ? "YES" : "NO");
        result.append(", ");
        result.append("hotspot? ").append(hotspot ? "YES" : "NO");
        result.append("]");
        return result.toString();
    }

    /**
     * Reports a change unless the other is non-null, the names are equal and the connected flags
     * match. Type and wifi flags are not compared, so the same SSID going from connected to not
     * connected counts as a change.
     */
    public boolean isDifferentFrom(NetworkStatus other) {
        boolean isDifferent = true;

        if ((other != null) && (other != null)) {
            if (networkName != null) {
                if ((networkName.equals(other.getNetworkName())) && (connected == other.isConnected()))
                    isDifferent = false;
            }
        }

        logger.debug("NetworkStatus", "isDifferentFrom: has connection status changed? " + (isDifferent ? "YES" : "NO"));
        return isDifferent;
    }

    /**
     * Quotes are stripped, and matches() needs the pattern to cover the whole SSID. A null SSID or
     * a null pattern gives false.
     */
    private boolean matchesHotspotSsid(String ssid)
    {
        boolean result = false;

        if (ssid == null)
            return false;

        Pattern pattern = JioSwitchApplication.getHotspotPattern();
        if (pattern != null) {
            String targetName = ssid.replace("\"", "");
            result =  pattern.matcher(targetName).matches();
        }
        return result;

    }

    private boolean matchesBoxSsid(String ssid)
    {
        boolean result = false;

        if (ssid == null)
            return false;

        Pattern pattern = JioSwitchApplication.getWifiBoxPattern();
        if (pattern != null) {
            String targetName = ssid.replace("\"", "");
            result =  pattern.matcher(targetName).matches();
        }
        return result;
    }

    /**
     * Null, "0x" and "<unknown ssid>" all collapse to "not connected". In those cases box and
     * hotspot keep their earlier values instead of being recomputed, and wifi is never touched
     * here.
     */
    public void setNetworkName(String activeNetworkName) {
        logger.debug("NetworkStatus", "setActiveNetworkName(" + activeNetworkName + ")");

        if (activeNetworkName == null) {    // no connection
            this.networkName = "not connected";
        } else {
            this.networkName = activeNetworkName.replace("\"", "");
        }

        if (networkName.equals("0x"))
            networkName = "not connected";
        else
            if (networkName.equals("<unknown ssid>"))
                networkName = "not connected";
            else {
                box = matchesBoxSsid(networkName);
                hotspot = matchesHotspotSsid(networkName);
            }
    }

    /**
     * Returns an empty string for any type other than mobile or Wi-Fi.
     */
    public String getTypeName() {
        String result = "";

        switch (connectionType) {
            case ConnectivityManager.TYPE_MOBILE:
                result = "mobile data";
                break;

            case ConnectivityManager.TYPE_WIFI:
                result = "Wi-Fi";
                break;
        }

        return result;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    /**
     * A null NetworkInfo or null extra info yields the "not connected" text; otherwise every
     * double quote is removed.
     */
    private String extractExtraInfo(NetworkInfo ni)
    {
        String extraInfo = ((ni == null) ? null : ni.getExtraInfo());
        String result = "not connected";

        if (extraInfo != null)
            result = extraInfo.replaceAll("\"", "");

        return result;
    }

    private boolean isWifiType(int connectionType)
    {
        return (connectionType == ConnectivityManager.TYPE_WIFI);
    }
}
