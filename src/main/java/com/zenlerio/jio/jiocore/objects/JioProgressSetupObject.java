/*
 * Carries the set-up data for tracking a transfer's progress, built from JSON with the fixed value
 * 101 or restored from a Parcel via CREATOR: an item count, a byte total, a transfer type, and raw
 * JSONArrays of keys and of skipped keys.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class JioProgressSetupObject extends JioTransferObject
{

  protected JioProgressSetupObject(Parcel paramParcel)
  {
    super(paramParcel);
  }

  public JioProgressSetupObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 101);
  }

  public static final Parcelable.Creator<JioProgressSetupObject> CREATOR = new Parcelable.Creator<JioProgressSetupObject>()
  {
    @Override
    public JioProgressSetupObject createFromParcel(Parcel paramParcel)
    {
      return new JioProgressSetupObject(paramParcel);
    }

    @Override
    public JioProgressSetupObject[] newArray(int paramInt)
    {
      return new JioProgressSetupObject[paramInt];
    }
  };

  public int getCount() {
    return getInt("data.count", 0);
  }

  /**
   * The byte total is read as a long, so totals beyond the int range are kept.
   */
  public long getBytes() {
    return getLong("data.bytes", 0L);
  }

  public int getTransferType() {
    return getInt("progress.setup.key.transfer.type", 0);
  }

  public JSONArray getKeyList() {
    return getJsonArray("progress.setup.key.list");
  }

  public JSONArray getSkippedList() {
    return getJsonArray("progress.setup.key.skipped.list");
  }
}
