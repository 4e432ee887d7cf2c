/*
 * Reads a calendar event record. Text fields come back as strings, and start and end dates are
 * parsed from text to long with -1 when absent. All-day, alarm and attendee counts are ints
 * defaulting to 0, and alarms come back as a JSONArray. getDescription builds a fallback from URL
 * and notes when no description is stored.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventObject extends JioTransferObject {

    public EventObject(JSONObject json) {
        super(json, 6);
    }

    public String getEventId() {
        return getString("eventID");
    }

    public String getTitle() { return getString("title"); }

    public int isAllDay() { return getInt("allDay", 0); }    // 0 | 1

    public String getDuration() { return getString("duration"); }

    /**
     * A date string that is not a number throws NumberFormatException, here and in getStartDate.
     */
    public long getEndDate() {
        String str = getString("endDate");
        long ret = -1;
        if (str!=null) {
            ret = Long.parseLong(str);
        }
        return ret;
    }

    public JSONArray getAlarms() { return getJsonArray("alarms"); }

    public int getHasAlarm() { return getInt("hasAlarm", 0); }

    public int getAttendees() { return getInt("attendees", 0); }

    public String getRdate() { return getString("rdate"); }

    public String getRrule() { return getString("rrule"); }

    /**
     * With only URL u the result is "url: u"; with URL u and notes n it is "url: u" and "notes: n"
     * on two lines; with neither, null.
     */
    public String getDescription() {
        String ret = getString("description");
        if (ret==null) {
            String url = getString("URL");
            if (url!=null) {
                ret = "url: " + url;
            }
            String notes = getString("notes");
            if (notes!=null) {
                ret = (ret==null?"":(ret + "\n")) + "notes: " + notes;
            }
        }
        return  ret;
    }

    public long getStartDate() {
        String str = getString("startDate");
        long ret = -1;
        if (str!=null) {
            ret = Long.parseLong(str);
        }
        return ret;
    }

    public String getTimeZone() {
        return getString("timeZone");
    }

    public String getLocation() { return getString("location"); }

}
