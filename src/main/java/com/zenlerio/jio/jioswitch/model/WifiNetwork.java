/*
 * Holds one Wi-Fi network's SSID, BSSID, signal level and capability string, plus flags that
 * callers set (connected, box, hotspot, hidden, selected). It is filled from a ScanResult and can
 * be passed on as a Parcelable or Serializable; hidden, selected and timestamp are not written to
 * the parcel and come back at their defaults. compareLevel and isWeakerThan order networks by
 * signal, stronger first.
 */
package com.zenlerio.jio.jioswitch.model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.io.Serializable;
import java.util.regex.Pattern;

public class WifiNetwork implements Parcelable, Serializable {

	private String ssid;
	private String bssid;
	private String capabilities;
	private int level;
	/**
	 * Zero on a new instance; hasNetworkId treats only -1 as no id.
	 */
	private int networkId;
	private boolean connected;
	private boolean box;
	private boolean hotspot;
	private boolean hidden;
	private boolean selected;
	private static final FileLogger logger = FileLogger.getInstance();
	private static Pattern pattern = Pattern.compile("(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])");

	/**
	 * Derived from the SSID by JioSwitchApplication.parseTrailingDigit each time a scan result is
	 * read.
	 */
	private int iconIndex;

	private long timestamp;

	public static final Creator<WifiNetwork> CREATOR = new Creator<WifiNetwork>() {
		@Override
		public WifiNetwork createFromParcel(Parcel in) {
			return new WifiNetwork(in);
		}
		@Override
		public WifiNetwork[] newArray(int size) {
			return new WifiNetwork[size];
		}
	};

	public WifiNetwork() {
		super();
	}

	/**
	 * Copies SSID, BSSID, level and capabilities; networkId and the flags are left as they were.
	 */
	public void readScanResult(ScanResult network) {
		this.ssid = network.SSID;
		this.bssid = network.BSSID;
		this.level = network.level;
		this.capabilities = network.capabilities;
		iconIndex = JioSwitchApplication.parseTrailingDigit(this.ssid);
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setHotspot(boolean hotspot) {
		this.hotspot = hotspot;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getSsid() {
		return ssid;
	}
	public int getLevel() {
		return level;
	}
	public long getTimestamp() {
		return timestamp;
	}

	public boolean isBox() {
		return box;
	}
	public boolean isConnected() {
		return connected;
	}
	public boolean isHotspot() {
		return hotspot;
	}
	public boolean hasNetworkId() {
		return (networkId != -1);
	}
	public boolean isSecured() {
		// A network counts as secured when its capability string contains "WPA" or "WEP"; e.g.
		// "[WPA2-PSK-CCMP][ESS]" is secured, while a null or open string is not.
		boolean rcode = capabilities != null && (capabilities.contains("WPA") || capabilities.contains("WEP"));
		return rcode;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isHidden() {
		return hidden;
	}
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("SSID: ");
		buf.append(ssid);
		buf.append(", BSSID: ");
		buf.append(bssid);
		buf.append(", capabilities: ");
		buf.append(capabilities);
		buf.append(", level: ");
		buf.append(level);
		buf.append(", id: ");
		buf.append(networkId);
		buf.append(", box? ");
		buf.append(box);
		buf.append(", hotspot? ");
		buf.append(hotspot);
		buf.append(", connected? ");
		buf.append(connected);
		buf.append(", iconIndex? ");
		buf.append(iconIndex);
		return buf.toString();
	}

	//parcelable methods
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as strings, in a fixed order that the Parcel constructor must read
		// back identically; adding a field means changing both.
		dest.writeString(Boolean.toString(connected));
		dest.writeString(Boolean.toString(box));
		dest.writeString(Boolean.toString(hotspot));
		dest.writeInt(networkId);
		dest.writeInt(level);
		dest.writeString(ssid);
		dest.writeString(bssid);
		dest.writeString(capabilities);
		dest.writeInt(iconIndex);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them.
	 */
	public WifiNetwork(Parcel in) {
		super();
		connected = Boolean.parseBoolean(in.readString());
		box = Boolean.parseBoolean(in.readString());
		hotspot = Boolean.parseBoolean(in.readString());
		networkId = in.readInt();
		level = in.readInt();
		ssid = in.readString();
		bssid = in.readString();
		capabilities = in.readString();
		iconIndex = in.readInt();
	}

	public boolean isSameSsid(WifiNetwork item) {
		// Case-insensitive; this SSID must be non-null, and a null item gives false.
		return (item != null && this.ssid.equalsIgnoreCase(item.getSsid()));
	}

	public void setTimestamp(long timestamp) {
		this.timestamp=timestamp;
	}

	public int getNetworkId() {
		return this.networkId;
	}

	public boolean isWeakerThan(WifiNetwork item) {
		// True when this level is lower than the other's; equal levels give false.
		return (compareLevel(item) > 0);
	}

	public void setBox(boolean box) {
		this.box = box;
	}

	public void setNetworkId(int networkId) {
		this.networkId=networkId;
	}
	/**
	 * Returns -1 when this network is stronger, so an ascending sort puts stronger networks first;
	 * e.g. levels -40 and -70 give -1. item must be non-null.
	 */
	public int compareLevel(WifiNetwork item) {
		int left = this.level;
		int right = item.getLevel();
		return (left > right ? -1 : (left == right ? 0 : 1));
	}

}
