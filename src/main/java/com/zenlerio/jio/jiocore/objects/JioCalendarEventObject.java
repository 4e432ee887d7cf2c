/*
 * Reads one calendar event built from JSON with the fixed value 6; text fields come back as stored
 * strings, flags and the attendee count as ints with 0 defaults, and alarms as a raw JSONArray.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class JioCalendarEventObject extends JioTransferObject
{

  public JioCalendarEventObject(JSONObject paramJSONObject)
  {
    super(paramJSONObject, 6);
  }

  public String getEventId() {
    return getString("eventID");
  }

  public String getLocation() {
    return getString("location");
  }

  public String getDescription() {
    return getString("description");
  }

  /**
   * Dates are held as numeric strings; an absent value gives -1, and a non-numeric one throws
   * NumberFormatException from Long.parseLong. getEndDate follows the same rule.
   */
  public long getStartDate() {
    String str = getString("startDate");
    return str != null ? Long.parseLong(str) : -1L;
  }

  public long getEndDate() {
    String str = getString("endDate");
    return str != null ? Long.parseLong(str) : -1L;
  }

  public String getRrule() {
    return getString("rrule");
  }

  public String getRdate() {
    return getString("rdate");
  }

  public String getDuration() {
    return getString("duration");
  }

  public String getTitle() {
    return getString("title");
  }

  public String getTimeZone() {
    return getString("timeZone");
  }

  public int getAllDay() {
    return getInt("allDay", 0);
  }

  public int getHasAlarm() {
    return getInt("hasAlarm", 0);
  }

  public int getAttendeeCount() {
    return getInt("attendees", 0);
  }

  public JSONArray getAlarms() {
    return getJsonArray("alarms");
  }
}
