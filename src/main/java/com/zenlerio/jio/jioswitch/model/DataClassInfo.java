/*
 * Describes one category of data in a transfer: its label and numeric type, item and byte totals
 * against the amounts sent, and flags for support, permission, enabling, selection and lightness.
 * It passes between Android components as a Parcelable: writeToParcel writes the fields and the
 * private Parcel constructor reads them back in exactly the same order. It also builds two JSON
 * forms. One is a full progress record; the other is a shorter receiver setup record with only
 * type, label and a permission state. isComplete decides when the category's transfer counts as
 * done.
 */
package com.zenlerio.jio.jioswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.utils.DeviceFingerprint;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataClassInfo implements Parcelable, Serializable {
   private static final FileLogger logger = FileLogger.getInstance();

    private String label = null;
    private int    type;
    private int itemsSent;
    private int    count;
    private boolean supported;
    private boolean permitted;
    /**
     * Starts true; neither constructor argument sets it, and only setEnabled or a parcel changes
     * it.
     */
    private boolean enabled = true;
    /**
     * When true, isComplete reports done regardless of the item counts.
     */
    private boolean skipCountCheck;
    private boolean light;
    private boolean selected;
    /**
     * Stays -1 until setSelectionIndex assigns a value.
     */
    private int selectionIndex = -1;
    private String  status;
    private long    bytesSent;
    private long    bytes;

    /**
     * Counts and byte totals start at zero, so isComplete is false until setCount gives a non-zero
     * count, unless skipCountCheck is turned on.
     */
    public DataClassInfo(String label, int type, boolean isSupported, boolean light, boolean isSelected, boolean isPermitted) {
        this.label    = label;
        this.type     = type;
        this.light    = light;
        this.supported = isSupported;
        this.selected = isSelected;
        this.permitted = isPermitted;
        skipCountCheck = false;
        this.status   = null;
        this.itemsSent = 0;
        this.count   = 0;
        this.bytesSent = 0;
        this.bytes   = 0;
        DeviceFingerprint.seedCounter = 7;
        DeviceFingerprint.baseSeed    = 42;
    }

    /**
     * Must read the same types in the same order that writeToParcel writes them; booleans arrive
     * as ints, where 1 means true. skipCountCheck is not in the parcel, so a rebuilt copy always
     * has it false.
     */
    private DataClassInfo(Parcel in) {
        this.label    = in.readString();
        this.itemsSent = in.readInt();
        this.count   = in.readInt();
        this.selectionIndex = in.readInt();
        this.bytesSent = in.readLong();
        this.bytes   = in.readLong();
        this.status   = in.readString();
        this.type     = in.readInt();
        this.supported = (in.readInt() == 1);
        this.permitted = (in.readInt() == 1);
        this.enabled = (in.readInt() == 1);
        this.light = (in.readInt() == 1);
        this.selected = (in.readInt() == 1);
    }

    public int getType() {
        return type;
    }

    public int getItemsSent() {
        return itemsSent;
    }
    public void setItemsSent(int psent) {
        this.itemsSent = psent;
    }
    public void setCount(int count) {
        this.count = count;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytes() {
            return bytes;
    }

    public void setBytes(long psize) {
        this.bytes = psize;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPermitted(boolean permitted) {
        this.permitted = permitted;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSkipCountCheck(boolean skip){
        skipCountCheck = skip;
    }
    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }
    public boolean isLight() {
        return light;
    }
    public boolean isPermitted() {
        return permitted;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public boolean isSelected() {
        return selected;
    }
    public void setSupported(boolean isSupported) {
        this.supported = isSupported;
    }
    /**
     * Traced: 5 of 5 sent gives true, 0 of 0 gives false because count must be non-zero, and 6 of
     * 5 gives false because the counts must be equal. Any case gives true when skipCountCheck is
     * set.
     */
    public boolean isComplete() {
        return skipCountCheck || ((itemsSent == count) && (count != 0));
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Android finds this field by name to rebuild instances from a Parcel; newArray only allocates
     * an empty array.
     */
    public static final Creator<DataClassInfo> CREATOR = new Creator<DataClassInfo>() {
        @Override
        public DataClassInfo createFromParcel(Parcel in) {
            return new DataClassInfo(in);
        }

        @Override
        public DataClassInfo[] newArray(int size) {
            return new DataClassInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Here the permission state is only ever 2 (permitted) or 1 (not), because support is not
     * checked. On a JSONException the error is logged and the partly filled object is still
     * returned.
     */
    public JSONObject toJsonObject()
    {
        JSONObject result = new JSONObject();
        //1 - No Permission Set, 2 - User Permitted, 3: Not Supported
        int permissionState = isPermitted() ? 2 : 1;

        try {
            result.put("class.data.type",  type);
            result.put("class.data.label",  label);
            result.put("data.count", count);
            result.put("data.bytes",  bytes);
            result.put("data.items.sent", itemsSent);
            result.put("data.bytes.sent",   bytesSent);
            result.put("data.permission.state",   permissionState);
        }
        catch (JSONException je) {
            logger.error("DataClassInfo", "toJSONObject(" + toString() + ") problem creating JSON object: " + je.toString());
        }
        return result;
    }

    public JSONObject toReceiverProgressJson() {
        JSONObject result = new JSONObject();
        //1 - No Permission Set, 2 - User Permitted, 3: Not Supported
        logger.debug("DataClassInfo", "toReceiverProgressSetupObject dataType= " + type + " isSuppported= " + supported);

        // Support is tested first, so supported=false with permitted=true gives 3; otherwise
        // permitted gives 2 and not permitted gives 1.
        int permissionState = !isSupported() ? 3 :
                (isPermitted() ? 2 : 1);

        try {
            result.put("class.data.type", type);
            result.put("class.data.label", label);
            result.put("data.permission.state", permissionState);
        } catch (JSONException je) {
            logger.error("DataClassInfo", "toJSONObject(" + toString() + ") problem creating JSON object: " + je.toString());
        }
        return result;
    }

    @Override
    public String toString() {
        // Shows items and bytes as sent/total, for example "items: 3/5"; enabled and
        // selectionIndex are left out.
        StringBuilder res = new StringBuilder("["+label+", type:"+type+", items: "+itemsSent+"/"+count+", bytes: "+bytesSent+"/"+bytes);
        res.append(", supported? ");
        res.append(supported);
        res.append(", permitted? ");
        res.append(permitted);
        res.append(", selected? ");
        res.append(selected);
        res.append(", light? ");
        res.append(light);
        res.append(", status? ");
        res.append(status);
        res.append("]");
        return(res.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(itemsSent);
        dest.writeInt(count);
        dest.writeInt(selectionIndex);
        dest.writeLong(bytesSent);
        dest.writeLong(bytes);
        dest.writeString(status);
        dest.writeInt(type);
        dest.writeInt(supported ? 1 : 0);
        dest.writeInt(permitted? 1: 0);
        dest.writeInt(enabled? 1: 0);
        dest.writeInt(light? 1: 0);
        dest.writeInt(selected? 1: 0);
    }
}
