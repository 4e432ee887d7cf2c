/*
 * Carries an account record through the transfer layer and makes it Parcelable: the JSON
 * constructor passes the fixed value 1 to JioTransferObject, and CREATOR rebuilds instances by
 * handing the whole Parcel to the superclass constructor.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class JioAccountObject extends JioTransferObject
{

  protected JioAccountObject(Parcel paramParcel)
  {
    super(paramParcel);
  }

  public JioAccountObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 1);
  }

  public static final Parcelable.Creator<JioAccountObject> CREATOR = new Parcelable.Creator<JioAccountObject>()
  {
    @Override
    public JioAccountObject createFromParcel(Parcel paramParcel)
    {
      return new JioAccountObject(paramParcel);
    }

    @Override
    public JioAccountObject[] newArray(int paramInt)
    {
      return new JioAccountObject[paramInt];
    }
  };
}
