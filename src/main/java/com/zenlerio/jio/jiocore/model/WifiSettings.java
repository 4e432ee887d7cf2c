/*
 * Reads Wi-Fi network settings from a JSON-backed transfer object tagged with code 10, built from
 * JSON or, through CREATOR, from a Parcel. Allowed algorithms, ciphers, key management and
 * protocols come back as BitSets from "setting.wifi.allowed.*" keys, and the SSID, BSSID, network
 * id, priority and hidden flag come from scalar keys.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

import org.json.JSONObject;

public class WifiSettings extends JioTransferObject {
    public WifiSettings(JSONObject json) {
        super(json, 10);
    }

    public final static Parcelable.Creator<WifiSettings> CREATOR =
            new Parcelable.Creator<WifiSettings>() {
                @Override
                public WifiSettings createFromParcel(Parcel in) {
                    return new WifiSettings(in);
                }

                @Override
                public WifiSettings[] newArray(int size) {
                    return new WifiSettings[size];
                }
            };

    public BitSet getAllowedAuthAlgorithms() {
        return getBitSet("setting.wifi.allowed.authalgorithms");
    }

    public BitSet getAllowedGroupCiphers() {
        return getBitSet("setting.wifi.allowed.groupciphers");
    }

    public BitSet getAllowedKeyManagement() {
        // The key is spelled "keymanagment" and is matched exactly, so the data must use that same
        // spelling.
        return getBitSet("setting.wifi.allowed.keymanagment");
    }

    public BitSet getAllowedPairwiseCiphers() {
        return getBitSet("setting.wifi.allowed.pairwiseciphers");
    }

    public BitSet getAllowedProtocols() {
        return getBitSet("setting.wifi.allowed.protocols");
    }

    public String getBssid() {
        return getString("setting.wifi.bssid");
    }

    /**
     * Returns -1 when no network id can be read.
     */
    public int getNetworkId() {
        return getInt("setting.wifi.networkid", -1);
    }

    /**
     * Returns 99 when no priority can be read.
     */
    public int getPriority() {
        return getInt("setting.wifi.priority", 99);
    }

    public String getSsid() {
        return getString("setting.wifi.ssid");
    }

    public boolean isHiddenSsid() {
        return getBoolean("setting.wifi.hiddenssid", false);
    }

    protected WifiSettings(Parcel in) {
        super(in);
    }
}
