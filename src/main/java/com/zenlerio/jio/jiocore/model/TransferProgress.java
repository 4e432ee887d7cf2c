/*
 * Reads transfer progress from a JSON-backed transfer object tagged with code 101, built either
 * from JSON or, through CREATOR, from a Parcel. Byte and item totals are read as long or int with
 * 0 as the default. The setup key list and the skipped key list come back as JSON arrays.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferProgress extends JioTransferObject {
    public TransferProgress(JSONObject json) {
        super(json, 101);
    }

    /**
     * Android uses this to unparcel instances; it calls the protected Parcel constructor, which
     * leaves all reading to the superclass.
     */
    public final static Parcelable.Creator<TransferProgress> CREATOR =
            new Parcelable.Creator<TransferProgress>() {
                @Override
                public TransferProgress createFromParcel(Parcel in) {
                    return new TransferProgress(in);
                }

                @Override
                public TransferProgress[] newArray(int size) {
                    return new TransferProgress[size];
                }
            };

    public long getBytesSent() {
        return getLong("data.bytes.sent", 0L);
    }

    public JSONArray getSetupKeyList() {
        return getJsonArray("progress.setup.key.list");
    }

    public JSONArray getSkippedKeyList() {
        return getJsonArray("progress.setup.key.skipped.list");
    }

    public int getItemsSent() {
        return getInt("data.items.sent", 0);
    }

    public long getBytes() {
        return getLong("data.bytes", 0L);
    }

    public int getCount() {
        return getInt("data.count", 0);
    }

    protected TransferProgress(Parcel in) {
        super(in);
    }
}
