/*
 * Copies calendar events between the device calendar provider and the replication layer, in both
 * directions. On the sending side, countItems sizes the work from non-deleted events. transfer
 * then walks the same rows in transferEvents, turning each event and its reminders from getAlarms
 * into a JSON record that JioReplicationClient replicates, while listener receives progress and
 * the final status. On the receiving side, onObjectReceived dispatches by data type. Events go
 * through saveEvent, which finds or creates a local calendar, converts the record with
 * toEventValues, and then inserts or updates the event and its reminders. The shared
 * transferStatus field lets cancelTransfer stop the cursor loops at their next row, and the local
 * calendar id and existence flag are cached across received objects.
 */
package com.zenlerio.jio.jiocore.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.AccountObject;
import com.zenlerio.jio.jiocore.model.EmptyObject;
import com.zenlerio.jio.jiocore.model.EventObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.support.Duration;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarManager extends DataManager {
	private transient static final FileLogger logger = FileLogger.getInstance();

	/**
	 * Raw provider URIs used for plain queries and for reminder writes; inserts and updates of the
	 * local calendar and its events go through the sync-adapter variants built by syncCalendarsUri
	 * and syncEventsUri instead.
	 */
	private static final Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars"),
			eventsUri = Uri.parse("content://com.android.calendar/events"),
			remindersUri = Uri.parse("content://com.android.calendar/reminders"),
			attendeesUri = Uri.parse("content://com.android.calendar/attendees");

	/**
	 * Id of the calendar that received events are written into; 0 means none is known yet, and
	 * toEventValues copies this value into every event's CALENDAR_ID.
	 */
	private long mLocalCalendarId = 0;
	/**
	 * Cached by checkCalendarExists or createLocalCalendar, so saveEvent stops querying the
	 * calendars table once a local calendar is known.
	 */
	private boolean mLocalCalendarExists;
	private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
	/**
	 * Shared static formatter whose zone toTimeZoneMillis switches between formatting and parsing;
	 * the pattern has no milliseconds field, so values round-tripped through it lose their
	 * milliseconds.
	 */
	private static final SimpleDateFormat
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Data type codes this manager answers for; onObjectReceived acts on 20, 6 and 22, and 6 is
	 * also the code used in progress and completion reports.
	 */
	private static final int
			mDataTypes[] = { 20, 6, 22, 21 };

	/**
	 * Static, so the event column dump in countItems runs once per process rather than once per
	 * instance.
	 */
	private static boolean mInitialized = false;

	@Override
	public int[] getDataTypes() {
		return mDataTypes;
	}

	@Override
	public String[] getPermissions() {
		return (new String[]{ Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR });
	}

	/**
	 * Always true; permission checks happen separately, in onObjectReceived through
	 * arePermissionsGranted.
	 */
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public int getDataType() {
		return 6;
	}

	@Override
	public void resetTransfer() {
		logger.debug("JioCalendarManager",
				"RESET TRANSFER was mClassItemsTransferred=" + itemsTransferred
						+ ", mBytesTransferred=" + bytesTransferred);

		// Unlike transfer, this also clears bytesTransferred.
		itemsTransferred = 0;
		bytesTransferred = 0;
		itemsProcessed = 0;
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public void transfer() {
		// Resetting the status first means a cancel left over from an earlier run does not stop
		// this one; itemsTotal from countItems is kept so the summary still shows progress against
		// it.
		transferStatus = 0;

		// Clear statistics for import.
		itemsTransferred = 0;
		itemsProcessed = 0;

		logger.debug("JioCalendarManager", "TRANSFER CALENDAR EVENTS");
		transferEvents();
		logger.debug("JioCalendarManager", "TRANSFER CALENDAR EVENTS DONE");

		// The status reported is 0 unless a query or row failed (4) or the run was cancelled (3)
		// before this point.
		listener.transferCompleteForDataClass(6, transferStatus);
	}

	@Override
	public String getSummary() {
		// itemsTotal is whatever countItems last computed, so the ratio is only meaningful after a
		// count.
		return "[Calendar: items processed: " + itemsProcessed
				+ ", items transferred: " + itemsTransferred + "/" + itemsTotal + "]";
	}

	@Override
	public String getName2() {
		return "Calendar";
	}

	/**
	 * Reads every calendar row into one JSON object per row; a failure on one row is logged and
	 * the loop moves on, while a failure of the query itself marks the transfer failed.
	 */
	public void transferCalendars() {
		Cursor calendarCursor = null;
		try {
			calendarCursor = JioSwitchApplication.getAppContext().getContentResolver()
					.query(calendarsUri, null, null, null, null);
			if ((calendarCursor != null) && (calendarCursor.getCount() > 0)) {
				String accountName = null;
				String accountType = null;
				String _syncId = null;
				String dirty = null;
				String name = null;
				String displayName = null;
				String color = null;
				String colorIndex = null;
				String accessLevel = null;
				String visible = null;
				String syncEvents = null;
				String calendarLocation = null;
				String calendarTimezone = null;
				String ownerAccount = null;

				String canOrganizerRespond = null;
				String canModifyTimezone = null;
				String canPartiallyUpdate = null;
				String maxReminders = null;
				String allowedReminders = null;
				String allowedAvailability = null;
				String allowedAttendeeTypes = null;
				String deleted = null;

				String calSync1 = null;
				String calSync2 = null;
				String calSync3 = null;
				String calSync4 = null;
				String calSync5 = null;
				String calSync6 = null;
				String calSync7 = null;
				String calSync8 = null;
				String calSync9 = null;
				String calSync10 = null;

				String modifiedTime = null;

				while (calendarCursor.moveToNext()) {
					// Cancellation is checked before each row, so a cancel takes effect between
					// rows rather than mid-row.
					if (transferStatus == 3) { // cancelled
						logger.error("JioCalendarManager", "transferCalendars: CANCELLED");
						break;
					}

					try {
						String _id = getStringColumn(calendarCursor, "_id");
						accountName = getStringColumn(calendarCursor, "account_name");
						accountType = getStringColumn(calendarCursor, "account_type");
						_syncId = getStringColumn(calendarCursor, "_sync_id");
						dirty = getStringColumn(calendarCursor, "dirty");
						name = getStringColumn(calendarCursor, "name");
						displayName = getStringColumn(calendarCursor, "calendar_displayName");
						color = getStringColumn(calendarCursor, "calendar_color");
						colorIndex = getStringColumn(calendarCursor, "calendar_color_index");
						accessLevel = getStringColumn(calendarCursor, "calendar_access_level");
						visible = getStringColumn(calendarCursor, "visible");
						syncEvents = getStringColumn(calendarCursor, "sync_events");
						calendarLocation = getStringColumn(calendarCursor, "calendar_location");
						calendarTimezone = getStringColumn(calendarCursor, "calendar_timezone");
						ownerAccount = getStringColumn(calendarCursor, "ownerAccount");

						canOrganizerRespond = getStringColumn(calendarCursor, "canOrganizerRespond");
						canModifyTimezone = getStringColumn(calendarCursor, "canModifyTimeZone");
						canPartiallyUpdate = getStringColumn(calendarCursor, "canPartiallyUpdate");
						maxReminders = getStringColumn(calendarCursor, "maxReminders");
						allowedReminders = getStringColumn(calendarCursor, "allowedReminders");
						allowedAvailability = getStringColumn(calendarCursor, "allowedAvailablity");
						allowedAttendeeTypes = getStringColumn(calendarCursor, "allowedAttendeeTypes");
						deleted = getStringColumn(calendarCursor, "deleted");

						calSync1 = getStringColumn(calendarCursor, "cal_sync1");
						calSync2 = getStringColumn(calendarCursor, "cal_sync2");
						calSync3 = getStringColumn(calendarCursor, "cal_sync3");
						calSync4 = getStringColumn(calendarCursor, "cal_sync4");
						calSync5 = getStringColumn(calendarCursor, "cal_sync5");
						calSync6 = getStringColumn(calendarCursor, "cal_sync6");
						calSync7 = getStringColumn(calendarCursor, "cal_sync7");
						calSync8 = getStringColumn(calendarCursor, "cal_sync8");
						calSync9 = getStringColumn(calendarCursor, "cal_sync9");
						calSync10 = getStringColumn(calendarCursor, "cal_sync10");

						modifiedTime = getStringColumn(calendarCursor, "calendar_modified_time");

						// Build the calendar object.
						JSONObject calendar = new JSONObject();

						// Calendar
						calendar.put("_id", _id);
						calendar.put("accountName", accountName);
						calendar.put("accountType", accountType);
						calendar.put("_syncId", _syncId);
						calendar.put("dirty", dirty);
						calendar.put("name", name);
						calendar.put("displayName", displayName);
						calendar.put("color", color);
						calendar.put("colorIndex", colorIndex);
						calendar.put("accessLevel", accessLevel);
						calendar.put("visible", visible);
						calendar.put("syncEvents", syncEvents);
						calendar.put("calendarLocation", calendarLocation);
						calendar.put("calendarTimezone", calendarTimezone);
						calendar.put("ownerAccount", ownerAccount);

						// CalendarContract
						calendar.put("canOrganizerRespond", canOrganizerRespond);
						calendar.put("canModifyTimezone", canModifyTimezone);
						calendar.put("canPartiallyUpdate", canPartiallyUpdate);
						calendar.put("maxReminders", maxReminders);
						calendar.put("allowedReminders", allowedReminders);
						calendar.put("allowedAvailability", allowedAvailability);
						calendar.put("alowedAttendeeTypes", allowedAttendeeTypes);
						calendar.put("deleted", deleted);

						// CalendarMetaDataSync
						calendar.put("calSync1", calSync1);
						calendar.put("calSync2", calSync2);
						calendar.put("calSync3", calSync3);
						calendar.put("calSync4", calSync4);
						calendar.put("calSync5", calSync5);
						calendar.put("calSync6", calSync6);
						calendar.put("calSync7", calSync7);
						calendar.put("calSync8", calSync8);
						calendar.put("calSync9", calSync9);
						calendar.put("calSync10", calSync10);

						calendar.put("modifiedTime", modifiedTime);
					} catch (Exception e) {
						logger.error("JioCalendarManager", "problem transferring calendar: " + e.toString());
					}
				}

			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem replicating calendars: " + e.toString());
			e.printStackTrace();
			transferStatus = 4; // failed
		} finally {
			// Closing in finally releases the cursor whether the loop finished, broke on cancel or
			// threw.
			if (calendarCursor != null) {
				calendarCursor.close();
			}
		}
	}

	/**
	 * Sends each non-deleted event as an EventObject; the selection is the same one countItems
	 * uses, so itemsTotal and the rows walked here agree.
	 */
	public void transferEvents() {
		long startMills = System.currentTimeMillis();
		Cursor cursor = null;

		try {
			String selection = "deleted = ?";
			String[] selectionArgs = { "0" };
			cursor = JioSwitchApplication.getAppContext().getContentResolver()
					.query(eventsUri, null, selection, selectionArgs, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (transferStatus == 3) { // cancelled
						logger.error("JioCalendarManager", "transferEvents: CANCELLED");
						break;
					}

					String _id;
					String title;
					String description;
					String location;
					String rrule;
					String duration;
					String rdate;
					long start;
					long endDate;
					String allDay;
					String hasAlarm;
					String hasAttendeeData;
					String timezone;
					String hasMemo;
					boolean ret;

					try {
						_id = getStringColumn(cursor, "_id");
						title = getStringColumn(cursor, "title");
						description = getStringColumn(cursor, "description");
						location = getStringColumn(cursor, "eventLocation");
						start = getLongColumn(cursor, "dtstart");
						endDate = getLongColumn(cursor, "dtend");
						timezone = getStringColumn(cursor, "eventTimezone");
						// When eventTimezone is null the timezone column is read instead, so
						// timeZone may still be null if both are empty.
						if (timezone == null) {
							timezone = getStringColumn(cursor, "timezone");
						}
						rrule = getStringColumn(cursor, "rrule");
						hasAlarm = getStringColumn(cursor, "hasAlarm");
						rdate = getStringColumn(cursor, "rdate");
						hasAttendeeData = getStringColumn(cursor, "hasAttendeeData");
						hasMemo = getStringColumn(cursor, "hasMemo");
						allDay = getStringColumn(cursor, "allDay");
						duration = getStringColumn(cursor, "duration");

						// Get the alarms of this event.
						JSONArray alarms = getAlarms(_id);

						// Build the event record.
						JSONObject event = new JSONObject();
						event.put("eventID", _id);
						event.put("title", title);
						event.put("description", description);
						event.put("location", location);
						// Start and end go out as the raw millisecond values read from the
						// provider, with no zone conversion on this side.
						event.put("startDate", start);
						event.put("endDate", endDate);
						event.put("timeZone", timezone);
						event.put("rrule", rrule);
						event.put("rdate", rdate);
						// toIsoDuration yields "PT<seconds>S", e.g. a one-hour duration that
						// parses to 3600 seconds is sent as "PT3600S".
						event.put("duration", toIsoDuration(duration));
						event.put("allDay", allDay);
						event.put("hasAlarm", hasAlarm);
						// The attendees and notes keys carry only the hasAttendeeData and hasMemo
						// flag values, not attendee or note contents.
						event.put("attendees", hasAttendeeData);
						event.put("notes", hasMemo);
						event.put("alarms", alarms);
						// Send to data store.
						EventObject eventObject = new EventObject(event);
						ret = JioReplicationClient.getInstance().replicate(eventObject);
					} catch (Exception e) {
						logger.error("JioCalendarManager", "transferEvents: problem transferring calendar event: " + e.toString());
						// A failing row marks the whole transfer failed, but the loop continues,
						// so later rows are still sent.
						transferStatus = 4; // failed
						ret = false;
					}
					// itemsProcessed counts every row reached, successful or not, while the
					// listener is only told itemsTransferred.
					itemsProcessed++;
					if (ret) {
						itemsTransferred++;
					}
					listener.transferClassItemProgress(6, itemsTransferred);
				}
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "transferEvents: problem replicating calendar events: " + e.toString());
			e.printStackTrace();
			transferStatus = 4; // failed
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		logger.debug("JioCalendarManager", "transferEvents: DONE after " + (System.currentTimeMillis() - startMills) + " mSec mTransferStatus=" + transferStatus);
	}

	@Override
	public void transferUris(ProgressListener progressListener, ArrayList<Uri> uris) {
		// Not implemented.
	}

	@Override
	public void countItems(ProgressListener progressListener) {
		Cursor cursor = null;

		if (!mInitialized) {
			mInitialized = true;
			logColumnNames2(eventsUri);
		}

		try {
			cursor = JioSwitchApplication.getAppContext().getContentResolver().
					query(calendarsUri, null, null, null, null);
			logger.debug("JioCalendarManager", "uri: " + calendarsUri + ": " + (cursor == null ? "cursor is null" : cursor.getCount()));
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem reading calendars " + e.toString());
		}

		// Count calendar events.
		try {
			String[] projection = { "_id" };
			String selection = "deleted = ?";
			String[] selectionArgs = { "0" };
			cursor = JioSwitchApplication.getAppContext().getContentResolver().
					query(eventsUri, projection, selection, selectionArgs, null);
			logger.debug("JioCalendarManager", "uri: " + eventsUri + ": " + (cursor == null ? "cursor is null" : cursor.getCount()));
			// A null cursor gives a total of 0; if the query throws, onProgress is not called and
			// itemsTotal keeps its previous value.
			itemsTotal = cursor != null ? cursor.getCount() : 0;
			progressListener.onProgress(6, itemsTotal, 0L);
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem reading calendar events " + e.toString());
		}

		// Check calendar reminders.
		try {
			cursor = JioSwitchApplication.getAppContext().getContentResolver().
					query(remindersUri, null, null, null, null);
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem reading calendar reminders " + e.toString());
		}

		// Check calendar attendees.
		try {
			cursor = JioSwitchApplication.getAppContext().getContentResolver().
					query(attendeesUri, null, null, null, null);
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem reading calendar attendees " + e.toString());
		}

		// Set even when every query above failed, so readiness says nothing about whether the
		// count is valid.
		countReady = true;
	}

	/**
	 * Returns null when the reminders query gives no cursor or throws, an empty array when the
	 * event has no reminders, and otherwise one record per reminder; a query failure also marks
	 * the whole transfer failed.
	 */
	public JSONArray getAlarms(String eventId) {
		JSONArray alarms = null;
		Cursor cursor = null;

		try {
			String[] projection = { "event_id", "minutes", "method" };
			String selection = "event_id=?";
			String[] selectionArgs = { eventId };
			cursor = JioSwitchApplication.getAppContext().getContentResolver().
					query(remindersUri, projection, selection, selectionArgs, null);
			if (cursor != null) {
				alarms = new JSONArray();

				while (cursor.moveToNext()) {
					if (transferStatus == 3) { // cancelled
						logger.error("JioCalendarManager", "getAlarms: CANCELLED");
						break;
					}
					try {
						String reminderId = getStringColumn(cursor, "_id");
						String minutes = getStringColumn(cursor, "minutes");
						String method = getStringColumn(cursor, "method");
						// Minutes are sent as seconds, e.g. "15" becomes "900"; a value that is
						// not an integer gives null, so interval may be null in the record.
						String interval = toSeconds(minutes);

						// Build the reminder record.
						JSONObject reminder = new JSONObject();
						reminder.put("reminderId", reminderId);
						reminder.put("interval", interval);
						reminder.put("method", method);

						// Add to our array.
						alarms.put(reminder);
					} catch (Exception e) {
						logger.error("JioCalendarManager", "problem getting calendar event alarm: " + e.toString());
					}
				}
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem getting calendar event alarms: " + e.toString());
			transferStatus = 4; // failed
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return alarms;
	}

	@Override
	public void cancelTransfer() {
		// Only sets the flag; the loops in transferCalendars, transferEvents and getAlarms see 3
		// at their next row and stop.
		transferStatus = 3;
		logger.debug("JioCalendarManager", "CANCEL TRANSFER now mTransferStatus=" + transferStatus);
	}

	@Override
	public synchronized void onObjectReceived(JioTransferObject obj) {
		if (!arePermissionsGranted()) {
			logger.error("JioCalendarManager", "Permissions are required");
			return;
		}
		// Each received object first triggers a full read of the calendars table through
		// transferCalendars, before the type dispatch.
		transferCalendars();
		if( obj.getDataType() == 20){
			saveCalendar((AccountObject) obj);
		} else if( obj.getDataType() == 6){
			if( saveEvent((EventObject) obj) ){
				itemsTransferred++;
			}
			itemsProcessed++;
			updateUi();
		} else if( obj.getDataType() == 22){
			handleUnsupported((EmptyObject) obj);
		}
	}

	/**
	 * The sign goes before the prefix and the absolute value after it, e.g. (-90, "PT") gives
	 * "-PT90S" and (3600, "P") gives "P3600S".
	 */
	private String formatDuration(long d, String dataType) {
		return (d < 0 ? "-" : "") + dataType + String.valueOf(Math.abs(d)) + "S";
	}

	/**
	 * Drops any fractional part, then divides by 60 with integer truncation, e.g. "900.0" becomes
	 * "900" and then "15", and "90" gives "1"; null or unparsable input gives null.
	 */
	private String toMinutes(String s) {
		String minutes = null;

		if (s != null) {
			try {
				int index = s.indexOf('.');
				if (index >= 0) {
					s = s.substring(0, index);
				}
				minutes = String.valueOf(Integer.parseInt(s) / 60);
			} catch (Exception e) {
				logger.error("JioCalendarManager", "can't convert " + s + " to minutes String");
			}
		}
		return minutes;
	}

	/**
	 * Whole minutes only: "15" gives "900", while a decimal such as "1.5" fails Integer.parseInt
	 * and gives null.
	 */
	private String toSeconds(String s) {
		String seconds = null;

		if (s != null) {
			try {
				seconds = String.valueOf(Integer.parseInt(s) * 60);
			} catch (Exception e) {
				logger.error("JioCalendarManager", "can't convert " + s + " to seconds String");
			}
		}
		return seconds;
	}

	/**
	 * The parsed milliseconds are cut to whole seconds by integer division; a parse failure is
	 * logged and the Duration is still formatted from whatever state the parser left.
	 */
	private String toIsoDuration(String androidDuration) {
		if (androidDuration == null) return null;

		Duration duration = new Duration();
		try {
			duration.parse(androidDuration);
		} catch (Exception e) {
			logger.error("JioCalendarManager", "convertToSecond(String duration) problem: " + e.toString());
			e.printStackTrace();
		}
		return formatDuration(duration.toMillis() / 1000, "PT");
	}

	/**
	 * Only durations that are not a whole multiple of 86400 seconds are rewritten, and those come
	 * back with a "P" prefix and no "T". For example, "PT86400S" is returned unchanged, while
	 * "PT3600S" becomes "P3601S".
	 */
	private String roundUpToDay(String isoDuration) {
		long durationSeconds = parseSeconds(isoDuration);
		if (durationSeconds % (24 * 3600) != 0) {
			// Not a whole number of days: add one second.
			durationSeconds++;
			isoDuration = formatDuration(durationSeconds, "P");
		}
		return isoDuration;
	}

	/**
	 * Strips every '-', 'P', 'T' and 'S' character and parses the digits that remain, so "PT3600S"
	 * gives 3600; any other character makes parseLong throw.
	 */
	private long parseSeconds(String duration) {
		return Long.parseLong(duration.replaceAll("[-PTS]",""));
	}

	/* Inserting events to calendar functionalities below */

	private boolean saveEvent(EventObject eventObj) {

		// Create the local calendar if necessary.
		if (!mLocalCalendarExists) {
			// The calendar has to be found or created before toEventValues runs, because that
			// method copies mLocalCalendarId into the event; with no calendar, the event is
			// reported as not saved.
			checkCalendarExists();
			if (!mLocalCalendarExists) {
				createLocalCalendar();
				if (!mLocalCalendarExists) {
					return false;
				}
			}
		}

		// Try to locate the event in the local database.
		ContentValues eventValues = toEventValues(eventObj);

		// The match uses title and start time only, with no calendar filter, so an event with the
		// same title and start in any calendar is updated instead of duplicated.
		String existingEventId = findExistingEventId(eventValues);

		if (existingEventId == null) {
			// Insert the event
			String eventId = insertEvent(eventValues);
			// Insert alarms
			insertAlarms(eventId, eventObj.getAlarms());
		} else {
			// Update the event
			updateEvent(existingEventId, eventValues);
			// Update alarms
			upsertAlarms(existingEventId, eventObj.getAlarms());
		}
		// Once a local calendar exists this returns true, whatever the insert or update calls
		// above reported.
		return true;
	}

	/**
	 * The sender's _ID is removed so the provider assigns its own id, which is read back from the
	 * last path segment of the returned Uri; null means the insert returned no Uri or threw.
	 */
	private String insertEvent(ContentValues eventValues) {
		String id = null;
		try {
			eventValues.remove(BaseColumns._ID);
			Uri uri = JioSwitchApplication.getAppContext().getContentResolver().
					insert(syncEventsUri(), eventValues);
			if (uri != null) {
				id = uri.getLastPathSegment();
			} else {
				logger.error("JioCalendarManager", "insertEvent: Event Not Added (" + eventValues + ")");
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem adding event(" + eventValues + ")");
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Each incoming alarm is matched by event id, minutes and method. A match is rewritten in
	 * place through reminders/<id>, and anything else is inserted, so reminders already on the
	 * event but absent from the incoming list stay. A bad alarm is logged and the rest still run.
	 */
	private boolean upsertAlarms(String eventId, JSONArray alarms) {
		int numAlarms = alarms == null ? 0 : alarms.length();
		JSONObject alarm = null;

		for (int i = 0; i < numAlarms; i++) {
			try {
				alarm = alarms.getJSONObject(i);
				String minutes = toMinutes(alarm.getString("interval"));
				String method = alarm.getString("method");

				ContentValues alarmValues = new ContentValues();
				alarmValues.put("event_id", eventId);
				alarmValues.put("minutes", minutes);
				alarmValues.put("method", method);

				// Check if alarm record already exists.
				String existingRecord = alarmExists(eventId, alarm);
				if (existingRecord != null) {
					// Already there, so update existing alarm.
					Uri uri = remindersUri.buildUpon().appendPath(existingRecord).build();
					int updateCount = JioSwitchApplication.getAppContext().getContentResolver().
							update(uri, alarmValues, null, null);
					if (updateCount <= 0) {
						logger.error("JioCalendarManager", "upsertAlarms: Alarm No Rows Updated (" + alarm + ")");
					}
				} else {
					// Alarm is new, insert it.
					Uri uri = JioSwitchApplication.getAppContext().getContentResolver().
							insert(remindersUri, alarmValues);
					if (uri == null) {
						logger.error("JioCalendarManager", "upsertAlarms: Alarm Not Added (" + alarm + ")");
					}
				}
			} catch (Exception e) {
				logger.error("JioCalendarManager", "upsertAlarms: problem adding alarms(" + alarms + ") " + e.toString());
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Adds 1000 ms to any value not divisible by 86400, e.g. 86400000 is returned unchanged while
	 * 3600000 becomes 3601000.
	 */
	private long adjustDateMillis(long millis) {
		if (millis % (24 * 3600) != 0) {
			// Not a whole multiple: add one second.
			millis += 1000;
		}
		return millis;
	}

	/**
	 * Inserts through the sync-adapter Uri, which the calendar provider requires for creating
	 * calendars. A null Uri gives id 0 and leaves the flag false; an exception leaves both fields
	 * as they were.
	 */
	private void createLocalCalendar() {
		Uri uri = syncCalendarsUri();
		ContentValues values = buildLocalCalendarValues();
		try {
			uri = JioSwitchApplication.getAppContext().getContentResolver()
					.insert(uri, values);
			mLocalCalendarId = uri == null ? 0 : Long.parseLong(uri.getLastPathSegment());
			mLocalCalendarExists = mLocalCalendarId != 0;
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem creating local calendar " + e.toString());
			e.printStackTrace();
		}
	}

	@SuppressLint("InlinedApi")
	private ContentValues buildLocalCalendarValues() {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.NAME, "My Calendar");
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "Phone");
		values.put(CalendarContract.Calendars.SYNC_EVENTS, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			values.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
			values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
			values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "My Calendar");
			values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xffff0000);
			values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
			values.put(CalendarContract.Calendars.VISIBLE, 1);
		} else {
			values.put("_sync_account", "Phone");
			values.put("_sync_account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
			values.put("displayName", "My Calendar");
			values.put("color", 0xffff0000);
			values.put("access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
			values.put("hidden", 0);
		}
		return values;
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private Uri syncCalendarsUri() {
		Uri.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
			builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
			builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		} else {
			builder = calendarsUri.buildUpon();
			builder.appendQueryParameter("caller_is_syncadapter", "true");
			builder.appendQueryParameter("_sync_account", "Phone");
			builder.appendQueryParameter("_sync_account_type", "LOCAL");
		}
		return builder.build();
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private Uri syncEventsUri() {
		Uri.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = CalendarContract.Events.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
			builder.appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, "Phone");
			builder.appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		} else {
			builder = eventsUri.buildUpon();
			builder.appendQueryParameter("caller_is_syncadapter", "true");
			builder.appendQueryParameter("_sync_account", "Phone");
			builder.appendQueryParameter("_sync_account_type", "LOCAL");
		}
		return builder.build();
	}

	@SuppressLint("InlinedApi")
	private void checkCalendarExists() {
		try {
			// Looks through the calendars for a local one. mLocalCalendarId ends up as that row's
			// _id when it exists.
			Uri uri = calendarsUri;
			Cursor cursor = JioSwitchApplication.getAppContext().getContentResolver().
					query(uri, null, null, null, null);
			if (cursor != null) {
				// The flag is cleared only when the query returns a cursor; a null cursor or an
				// exception leaves both cached fields untouched.
				mLocalCalendarExists = false;

				while (cursor.moveToNext()) {
					mLocalCalendarId = getLongColumn(cursor, "_id");
					getStringColumn(cursor, "account_name");
					getStringColumn(cursor, "ownerAccount");
					getStringColumn(cursor, "deleted");
					String ACCOUNT_TYPE = null;
					String ACCESS_LEVEL = null;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getStringColumn(cursor, "calendar_displayName");
						ACCOUNT_TYPE = getStringColumn(cursor, "account_type");
						ACCESS_LEVEL = getStringColumn(cursor, "calendar_access_level");
					} else {
						ACCOUNT_TYPE = getStringColumn(cursor, "_sync_account_type");
						getStringColumn(cursor, "displayName");
						ACCESS_LEVEL = getStringColumn(cursor, "access_level");
					}
					// Only a matching row sets mLocalCalendarExists. buildLocalCalendarValues writes
					// CAL_ACCESS_OWNER, which is 700, and ACCOUNT_TYPE_LOCAL, which is "LOCAL".
					if ("700".equals(ACCESS_LEVEL) && "LOCAL".equals(ACCOUNT_TYPE)) {
						mLocalCalendarExists = true;
						break; // Found the one.
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "checkCalendarExists() exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns empty ContentValues when the title is null or the start is 0; otherwise maps the
	 * record onto provider columns, including the sender's _ID, which insertEvent and updateEvent
	 * strip before writing.
	 */
	public ContentValues toEventValues(EventObject eventObj) {
		ContentValues values = new ContentValues();
		String title = eventObj.getTitle();
		long startDate = eventObj.getStartDate();
		if (title != null && startDate != 0) {
			String _id = eventObj.getEventId();
			String description = eventObj.getDescription();
			String location = eventObj.getLocation();
			String rRule = eventObj.getRrule();
			String rDuration = eventObj.getRdate();
			String duration = eventObj.getDuration();
			long endDate = eventObj.getEndDate();
			int allDay = eventObj.isAllDay();
			int hasAlarm = eventObj.getHasAlarm();
			int hasAttendees = eventObj.getAttendees();
			String timeZone = eventObj.getTimeZone();

			// All-day events need to be in the correct time zone!
			if (allDay == 1) {
				startDate = toTimeZoneMillis(startDate, timeZone);
				endDate = toTimeZoneMillis(endDate, timeZone);
				if (endDate != -1) {
					endDate = adjustDateMillis(endDate);
				}
				if (duration != null) {
					duration = roundUpToDay(duration);
				}
			}

			// Now build the values object.
			values.put(CalendarContract.Events._ID, _id);
			values.put(CalendarContract.Events.CALENDAR_ID, mLocalCalendarId);
			values.put(CalendarContract.Events.TITLE, title);
			values.put(CalendarContract.Events.DTSTART, startDate);
			values.put(CalendarContract.Events.HAS_ALARM, hasAlarm);
			values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, hasAttendees);
			if (location != null) {
				values.put(CalendarContract.Events.EVENT_LOCATION, location);
			}
			if (description != null) {
				values.put(CalendarContract.Events.DESCRIPTION, description);
			}
			if (timeZone != null) {
				values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
			}
			if (rRule != null) {
				values.put(CalendarContract.Events.RRULE, rRule);
			}
			// RDATE is written only when there is no RRULE.
			if (rRule == null && rDuration != null) {
				values.put(CalendarContract.Events.RDATE, rDuration);
			}
			// DTEND goes in only for non-recurring events that have an end; an end equal to the
			// start forces the event to all-day.
			if (rRule == null && endDate != -1) {
				values.put(CalendarContract.Events.DTEND, endDate);
				if (endDate == startDate) {
					allDay = 1;
				}
			}
			if (duration != null) {
				// The T is dropped from a "PT" prefix, e.g. "PT3600S" is stored as "P3600S", while
				// a value already rewritten by roundUpToDay starts with "P" and passes through.
				if (duration.startsWith("PT")) {
					duration = duration.replace("T", "");
				}
				values.put(CalendarContract.Events.DURATION, duration);
			}
			values.put(CalendarContract.Events.ALL_DAY, allDay);
		}
		return values;
	}


	/**
	 * Looks for a non-deleted event with the same title and start time, comparing DTSTART as a
	 * string; the first matching row wins, and null means no match or a failed query.
	 */
	private String findExistingEventId(ContentValues values) {
		String eventId = null;

		try {
			String title = values.getAsString(CalendarContract.Events.TITLE);
			String startDate = values.getAsString(CalendarContract.Events.DTSTART);
			String[] projection = { CalendarContract.Events._ID,
					CalendarContract.Events.TITLE,
					CalendarContract.Events.DTSTART };
			String selection = "(" + CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=? AND " +  CalendarContract.Events.DELETED + "=? " + ")";
			Cursor cursor;
			try {
				cursor = JioSwitchApplication.getAppContext().getContentResolver()
						.query(eventsUri, projection, selection, new String[]{title, startDate, "0"}, null);
			} catch (Exception e) {
				logger.error("JioCalendarManager", "problem getting existing calendar event id: " + e.toString());
				cursor = null;
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					eventId = cursor.getString(cursor.getColumnIndex(CalendarContract.Events._ID));
				}
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem checking for event: " + e.toString());
			e.printStackTrace();
		}
		return eventId;
	}

	private boolean updateEvent(String eventId, ContentValues values) {
		try {
			Uri uri = syncEventsUri().buildUpon().appendPath(eventId).build();
			// _ID is removed so the update does not overwrite the local row's id with the
			// sender's; the method returns true even when no row was updated.
			values.remove(BaseColumns._ID);
			int updateCount = JioSwitchApplication.getAppContext().getContentResolver().
					update(uri, values, null, null);
			if (updateCount <= 0) {
				logger.error("JioCalendarManager", "updateEvent: Event No Rows Updates (" + values + ")");
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "problem updating event : " + eventId + " : " + e.toString());
		}
		return true;
	}

	/**
	 * Converts the interval the same way upsertAlarms does, so the query compares against the
	 * minutes value that would be stored; null means no match or an error.
	 */
	private String alarmExists(String eventId, JSONObject alarm) {
		String alarmId = null;
		Cursor cursor = null;
		try {
			String minutes = toMinutes(alarm.getString("interval"));
			String method = alarm.getString("method");
			String[] projection = { CalendarContract.Reminders._ID, CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD };
			String selection = CalendarContract.Reminders.EVENT_ID + "=? AND " + CalendarContract.Reminders.MINUTES + "=? AND " +  CalendarContract.Reminders.METHOD + "=?";
			cursor = JioSwitchApplication.getAppContext().getContentResolver()
					.query(remindersUri, projection, selection, new String[]{eventId, minutes, method}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					alarmId = cursor.getString(cursor.getColumnIndex(CalendarContract.Reminders._ID));
				}
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("JioCalendarManager", "alarmExists() problem checking for alarm: " + e.toString());
		}

		return alarmId;
	}

	/**
	 * Used only for newly inserted events; each interval is turned from seconds back into minutes,
	 * and a failing alarm is logged while the rest are still inserted.
	 */
	private boolean insertAlarms(String eventId, JSONArray alarms) {
		int numAlarms = alarms == null ? 0 : alarms.length();

		for (int i = 0; i < numAlarms; i++) {
			JSONObject alarm = null;
			try {
				alarm = alarms.getJSONObject(i);
				String minutes = toMinutes(alarm.getString("interval"));
				String method = alarm.getString("method");
				ContentValues values = new ContentValues();
				values.put(CalendarContract.Reminders.EVENT_ID, eventId);
				values.put(CalendarContract.Reminders.MINUTES, minutes);
				values.put(CalendarContract.Reminders.METHOD, method);
				Uri uri = JioSwitchApplication.getAppContext().getContentResolver().insert(remindersUri, values);
				if (uri == null) {
					logger.error("JioCalendarManager", "insertAlarms: Reminder Not Added (" + alarms + ")");
				}
			} catch (Exception e) {
				logger.error("JioCalendarManager", "insertAlarms: problem adding alarm(" + alarm + ") " + e.toString());
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Shifts an instant so that its wall-clock time in the event zone becomes the same wall-clock
	 * time in UTC. For example, with a zone at UTC+2, local 00:00 is 22:00 UTC the evening before;
	 * formatting in the zone gives 00:00, and parsing that as UTC gives an instant two hours
	 * later. An unknown zone id falls back to GMT through TimeZone.getTimeZone.
	 */
	private long toTimeZoneMillis(long millis, String timeZoneId) {
		if (millis != -1 && timeZoneId != null) {
			// Use the event's zone.
			TimeZone currentZone = TimeZone.getTimeZone(timeZoneId);
			// The zone must be set before format and reset to UTC before parse; on a parse failure
			// the original millis are returned unchanged.
			dateFormat.setTimeZone(currentZone);

			// Format the time in that zone.
			Calendar calendar = Calendar.getInstance(currentZone);
			calendar.setTimeInMillis(millis);
			String timeString = dateFormat.format(calendar.getTime());

			// Read the same wall-clock time back as UTC.
			dateFormat.setTimeZone(utcTimeZone);
			try {
				Date parsed = dateFormat.parse(timeString);
				millis = parsed.getTime();
			} catch (ParseException e) {
				logger.error("JioCalendarManager", "problem parsing time string: " + e.toString());
			}
		}
		return millis;
	}



	/**
	 * Existing rows are matched on obj's account name and type plus obj's name and owner, the same
	 * values that are written.
	 */
	private void saveCalendar(AccountObject obj) {
		// Load object.
		String accountName = obj.getAccountName();
		String accountType = obj.getAccountType();
		String displayName = obj.getDisplayName();
		String name = obj.getName();
		String ownerAccount = obj.getOwnerAccount();


		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
		values.put(CalendarContract.Calendars.NAME, name);
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount);

		ContentResolver cr = JioSwitchApplication.getAppContext().getContentResolver();
		if(cr != null){
			Uri uri = calendarsUri;
			if(uri != null){
				String projection[] = {
						CalendarContract.Calendars.ACCOUNT_NAME,
						CalendarContract.Calendars.ACCOUNT_TYPE,
						CalendarContract.Calendars.NAME,
						CalendarContract.Calendars.OWNER_ACCOUNT,
				};
				String selection = CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=? AND " + CalendarContract.Calendars.NAME + "=? AND " + CalendarContract.Calendars.OWNER_ACCOUNT + "=?" ;
				String[] selectionArgs = new String[]{accountName, accountType, name, ownerAccount};
				// This query only tests existence; the update reuses the same selection, so it
				// changes every row matching all four values.
				Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
				// found -> update
				if(cursor != null && cursor.getCount() > 0){
					cr.update(calendarsUri, values, selection, selectionArgs);
				// not found -> insert
				} else {
					// New calendars are inserted as a sync adapter for the received account name
					// and type, not the local "Phone" account.
					cr.insert(calendarsUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build(), values);
				}

				if(cursor != null) cursor.close();
			}
		}
	}

	/**
	 * Always false, and onObjectReceived ignores the result, so type 22 objects are neither stored
	 * nor counted.
	 */
	private boolean handleUnsupported(EmptyObject obj) {
		return false;
	}
}
