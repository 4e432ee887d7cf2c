/*
 * Reads one saved Wi-Fi network setting, built from JSON with the fixed value 10 or restored from
 * a Parcel via CREATOR. Scalar fields come back with per-key defaults, and each allowed-algorithm
 * set is read as a BitSet through the inherited getBitSet.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

import org.json.JSONObject;

public class JioSettingObject extends JioTransferObject
{

  protected JioSettingObject(Parcel paramParcel)
  {
    super(paramParcel);
  }

  public JioSettingObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 10);
  }

  public static final Parcelable.Creator<JioSettingObject> CREATOR = new Parcelable.Creator<JioSettingObject>()
  {
    @Override
    public JioSettingObject createFromParcel(Parcel paramParcel)
    {
      return new JioSettingObject(paramParcel);
    }

    @Override
    public JioSettingObject[] newArray(int paramInt)
    {
      return new JioSettingObject[paramInt];
    }
  };

  public int getNetworkId() {
    return getInt("setting.wifi.networkid", -1);
  }

  public String getBssid() {
    return getString("setting.wifi.bssid");
  }

  public String getSsid() {
    return getString("setting.wifi.ssid");
  }

  public boolean isHiddenSsid() {
    return getBoolean("setting.wifi.hiddenssid", false);
  }

  public BitSet getAllowedAuthAlgorithms() {
    return getBitSet("setting.wifi.allowed.authalgorithms");
  }

  public BitSet getAllowedGroupCiphers() {
    return getBitSet("setting.wifi.allowed.groupciphers");
  }

  public BitSet getAllowedKeyManagement() {
    return getBitSet("setting.wifi.allowed.keymanagment");
  }

  public BitSet getAllowedPairwiseCiphers() {
    return getBitSet("setting.wifi.allowed.pairwiseciphers");
  }

  public BitSet getAllowedProtocols() {
    return getBitSet("setting.wifi.allowed.protocols");
  }

  /**
   * Passes 99 as the priority default, unlike the -1 used for the network id.
   */
  public int getPriority() {
    return getInt("setting.wifi.priority", 99);
  }
}
