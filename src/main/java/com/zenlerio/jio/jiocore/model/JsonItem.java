/*
 * Wraps a settings JSONObject as a JioTransferObject with the type value 1, and rebuilds it from a
 * Parcel through CREATOR, with the superclass doing all the reading.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class JsonItem extends JioTransferObject {


    public JsonItem(JSONObject setting) {
        super(setting, 1);
    }
    
    protected JsonItem(Parcel source) {
	super(source);
    }
    
    public static final Parcelable.Creator<JsonItem> CREATOR = new Creator<JsonItem>() {
        @Override
	public JsonItem createFromParcel(Parcel source) {
            return new JsonItem(source);
      	}

        @Override
	public JsonItem[] newArray(int size) {
            return new JsonItem[size];
	}
    };
}
