/*
 * Reads one call log record. Date, duration, new flag and type are stored as text and parsed to
 * numbers, with -1 when the key is absent.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class CallLogObject extends JioTransferObject {

    public CallLogObject(JSONObject json) {
        super(json, 9);
    }

    public String getCachedName() { return getString("cached_name"); }

    public String getCachedNumberLabel() { return getString("cached_number_label"); }

    public String getCachedNumberType() {  return getString("cached_number_type"); }

    /**
     * Returns a boxed Long built from a long; text that is not a number throws
     * NumberFormatException, as in the other parsing getters.
     */
    public Long getDate() {
        String str = getString("date");
        long ret = -1;
        if (str!=null) {
            ret = Long.parseLong(str);
        }
        return ret;
    }

    public Long getDuration() {
        String str = getString("duration");
        long ret = -1;
        if (str!=null) {
            ret = Long.parseLong(str);
        }
        return ret;
    }

    /**
     * Parsed with Integer.parseInt, so stored text 1 gives 1 and absence gives -1.
     */
    public int getNewFlag() {
        String str = getString("new");
        int ret = -1;
        if (str!=null) {
            ret = Integer.parseInt(str);
        }
        return ret;
    }

    public String getNumber() { return getString("number"); }

    public int getType() {
        String str = getString("type");
        int ret = -1;
        if (str!=null) {
            ret = Integer.parseInt(str);
        }
        return ret;
    }
}
