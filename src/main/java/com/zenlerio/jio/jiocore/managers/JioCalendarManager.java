/*
 * Moves calendar events between the device's calendar provider and the replication layer. On the
 * sending side, initItemCountAsync counts non-deleted events, then start runs transferEvents,
 * which turns each event and its reminders (read by getAlarms) into JSON and hands it to
 * replicate, reporting progress per row and completion at the end. On the receiving side,
 * handleObjectReceived dispatches on the data type. Events go through saveCalendarEvent, which
 * makes sure a local calendar exists, maps the JSON to provider columns with asContentValues, then
 * inserts or updates the event and its reminders. Reminder intervals travel as seconds but are
 * stored as minutes, so getAlarms and the save paths convert in opposite directions.
 * mTransferStatus is shared by the cursor loops over calendars, events and reminders: cancel sets
 * it to 3, which stops them, and failures set it to 4.
 */
package com.zenlerio.jio.jiocore.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioCalendarAttendeeObject;
import com.zenlerio.jio.jiocore.objects.JioCalendarEventObject;
import com.zenlerio.jio.jiocore.objects.JioCalendarObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.support.Duration;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class JioCalendarManager extends JioDataManager {
	private static final Logging LOG = Logging.getInstance();
	private static final String TAG = "JioCalendarManager";
	
	/**
	 * Account name and type of the calendar this class creates and looks for; checkCalendarExists
	 * queries by them, and the build URI methods pass them as sync-adapter parameters.
	 */
	private static final String 	JIO_ACCOUNT_NAME		= "Phone";
	private static final String 	JIO_ACCOUNT_TYPE		= "LOCAL";
	private static final String 	CALENDAR_NAME 			= "My Calendar";
	private static final String 	CALENDAR_ID 			= "1";
	/**
	 * Provider row id written as CALENDAR_ID on every event asContentValues builds; it stays 0
	 * until checkCalendarExists or createLocalCalendar sets it, which is why saveCalendarEvent
	 * resolves the calendar before mapping values.
	 */
	private long mCalenderID = 0;
	
	/**
	 * Cached result of the calendar check; once true, saveCalendarEvent skips the provider query
	 * for later events.
	 */
	private boolean mCalendarExists;

	/**
	 * Count of received events handled, whether saved or not; handleObjectReceived compares it
	 * with mClassItemsTotal to know when to report completion.
	 */
	private int mClassItemsProcessed=0;
	private int mClassItemsTransferred 	= 0;
	private long mBytesTransferred 		= 0;
	
	private static final int CLASS_VERSION 				= 1;
	private static final int CLASS_TYPE 				= 6; 
	private static final String CLASS_LABEL 			= "Calendar";
	/**
	 * handleObjectReceived branches on 20 (calendar), 6 (event) and 22 (attendee); any other value
	 * in this list falls through without action.
	 */
	private static final int[] SUPPORTED_DATA_TYPES = { 20, 6, 22, 21 };
	
	/**
	 * Raw provider URIs used for queries and reminder writes; event and local-calendar inserts use
	 * the sync-adapter URIs built further down instead.
	 */
	private static final Uri URI_CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private static final Uri URI_CALENDAR_EVENTS = Uri.parse("content://com.android.calendar/events");
	private static final Uri URI_CALENDAR_REMINDERS = Uri.parse("content://com.android.calendar/reminders");
	private static final Uri URI_CALENDAR_ATTENDEES = Uri.parse("content://com.android.calendar/attendees");

	
	@Override
	public int[] getSupportedDataTypes() {
		return SUPPORTED_DATA_TYPES;
	}

	@Override
	public int classType() {
		return CLASS_TYPE;
	}

	@Override
	public int classVersion() {
		return CLASS_VERSION;
	}

	@Override
	public String classLabel() {
		return CLASS_LABEL;
	}
	
	/**
	 * Probes all four tables, each in its own try so one failing query doesn't skip the rest, but
	 * only the events query feeds the total. The count uses the same DELETED = 0 filter as
	 * transferEvents, so the total matches the rows that will be sent. If that query throws, the
	 * listener is never told the count.
	 */
	@Override
	public void initItemCountAsync(DataManagerListener listener) {
		try {
			Cursor calendarsCursor = sContext.getContentResolver().query(URI_CALENDARS, null, null, null, null);
			LOG.d(TAG, "uri: " + URI_CALENDARS + ": " + (calendarsCursor==null ? "cursor is null" : calendarsCursor.getCount()));
			if (calendarsCursor!=null) calendarsCursor.close();
		} catch (Exception e) {
			LOG.e(TAG, "problem reading calendars "+e.toString());
		}
		
		try {
			String[] projection = new String[]{CalendarContract.Events._ID};
			String selection = CalendarContract.Events.DELETED+" = ?";
			String[] selectionArgs = new String[]{"0"};
			Cursor eventsCursor = sContext.getContentResolver().query(URI_CALENDAR_EVENTS, projection, selection, selectionArgs, null);
			LOG.d(TAG, "uri: " + URI_CALENDAR_EVENTS + ": " + (eventsCursor==null ? "cursor is null" : eventsCursor.getCount()));
			mClassItemsTotal =  eventsCursor==null ? 0 : eventsCursor.getCount();
			listener.initialiseClassCount(classType(), mClassItemsTotal);
			if (eventsCursor!=null) eventsCursor.close();
		} catch (Exception e) {
			LOG.e(TAG, "problem reading calendar events "+e.toString());
		}

		try {
			Cursor remindersCursor = sContext.getContentResolver().query(URI_CALENDAR_REMINDERS, null, null, null, null);
			if (remindersCursor!=null) remindersCursor.close();
		} catch (Exception e) {
			LOG.e(TAG, "problem reading calendar reminders "+e.toString());
		}

		try {
			Cursor attendeesCursor = sContext.getContentResolver().query(URI_CALENDAR_ATTENDEES, null, null, null, null);
			if (attendeesCursor!=null) attendeesCursor.close();
		} catch (Exception e) {
			LOG.e(TAG, "problem reading calendar attendees "+e.toString());
		}
	}

	
	/**
	 * Runs the whole send synchronously: it resets the status to 0 and the transferred count,
	 * replicates every event, then reports completion with whatever status the run left, for
	 * example 3 after a cancel or 4 after a row failure.
	 */
	@Override
	public void start() {
		mTransferStatus = 0;
		mClassItemsTransferred 	= 0;
		
		LOG.d(TAG, "TRANSFER CALENDAR EVENTS");
		transferEvents();
		
		mDataManagerInterface.transferCompleteForDataClass(classType(), mTransferStatus);
	}
	

	/**
	 * Reads every calendar row and copies each column into a JSONObject; the loop stops early once
	 * cancel sets the status to 3. A failure on one row is logged and the next row is tried, while
	 * a failure of the query itself sets the status to 4.
	 */
	public void transferCalendars() {
		Cursor cursor = null;
		try {
			cursor = sContext.getContentResolver().query(URI_CALENDARS, null, null, null, null);
			if (cursor!=null && cursor.getCount()>0) {
				while (cursor.moveToNext() && mTransferStatus!=3) {
					try {
						String _id 	= getString(cursor, CalendarContract.Calendars._ID);
						String accountName 	= getString(cursor, CalendarContract.Calendars.ACCOUNT_NAME);
						String accountType 	= getString(cursor, CalendarContract.Calendars.ACCOUNT_TYPE);
						String _syncId 	= getString(cursor, CalendarContract.Calendars._SYNC_ID);
						String dirty 	= getString(cursor, CalendarContract.Calendars.DIRTY);
						String name 	= getString(cursor, CalendarContract.Calendars.NAME);
						String displayName 	= getString(cursor, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
						String color 	= getString(cursor, CalendarContract.Calendars.CALENDAR_COLOR);
						String colorIndex 	= getString(cursor, CalendarContract.Calendars.CALENDAR_COLOR_KEY);
						String accessLevel 	= getString(cursor, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
						String visible 	= getString(cursor, CalendarContract.Calendars.VISIBLE);
						String syncEvents 	= getString(cursor, CalendarContract.Calendars.SYNC_EVENTS);
						String calendarLocation 	= getString(cursor, CalendarContract.Calendars.CALENDAR_LOCATION);
						String calendarTimezone 	= getString(cursor, CalendarContract.Calendars.CALENDAR_TIME_ZONE);
						String ownerAccount 	= getString(cursor, CalendarContract.Calendars.OWNER_ACCOUNT);
						String canOrganizerRespond 	= getString(cursor, CalendarContract.Calendars.CAN_ORGANIZER_RESPOND);
						String canModifyTimezone 	= getString(cursor, CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE);
						String canPartiallyUpdate 	= getString(cursor, CalendarContract.Calendars.CAN_PARTIALLY_UPDATE);
						String maxReminders 	= getString(cursor, CalendarContract.Calendars.MAX_REMINDERS);
						String allowedReminders 	= getString(cursor, CalendarContract.Calendars.ALLOWED_REMINDERS);
						String allowedAvailability 	= getString(cursor, "allowedAvailablity");
						String alowedAttendeeTypes 	= getString(cursor, CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES);
						String deleted 	= getString(cursor, CalendarContract.Calendars.DELETED);
						String calSync1 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC1);
						String calSync2 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC2);
						String calSync3 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC3);
						String calSync4 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC4);
						String calSync5 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC5);
						String calSync6 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC6);
						String calSync7 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC7);
						String calSync8 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC8);
						String calSync9 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC9);
						String calSync10 	= getString(cursor, CalendarContract.Calendars.CAL_SYNC10);
						String modifiedTime 	= getString(cursor, "calendar_modified_time");

						JSONObject json = new JSONObject();
						json.put("_id", _id);
						json.put("accountName", accountName);
						json.put("accountType", accountType);
						json.put("_syncId", _syncId);
						json.put("dirty", dirty);
						json.put("name", name);
						json.put("displayName", displayName);
						json.put("color", color);
						json.put("colorIndex", colorIndex);
						json.put("accessLevel", accessLevel);
						json.put("visible", visible);
						json.put("syncEvents", syncEvents);
						json.put("calendarLocation", calendarLocation);
						json.put("calendarTimezone", calendarTimezone);
						json.put("ownerAccount", ownerAccount);
						json.put("canOrganizerRespond", canOrganizerRespond);
						json.put("canModifyTimezone", canModifyTimezone);
						json.put("canPartiallyUpdate", canPartiallyUpdate);
						json.put("maxReminders", maxReminders);
						json.put("allowedReminders", allowedReminders);
						json.put("allowedAvailability", allowedAvailability);
						json.put("alowedAttendeeTypes", alowedAttendeeTypes);
						json.put("deleted", deleted);
						json.put("calSync1", calSync1);
						json.put("calSync2", calSync2);
						json.put("calSync3", calSync3);
						json.put("calSync4", calSync4);
						json.put("calSync5", calSync5);
						json.put("calSync6", calSync6);
						json.put("calSync7", calSync7);
						json.put("calSync8", calSync8);
						json.put("calSync9", calSync9);
						json.put("calSync10", calSync10);
						json.put("modifiedTime", modifiedTime);
					}
					catch (Exception e) {
						LOG.e(TAG, "problem transferring calendar: " + e.toString());
					}
				}
			}

			if (cursor == null) {
				return;
			}
		}
		catch (Exception e) {
			LOG.e(TAG, "problem replicating calendars: " + e.toString());
			e.printStackTrace();
			mTransferStatus = 4;
		}
		finally {
			if (cursor!=null) cursor.close();
		}
	}

	
	/**
	 * Sends each non-deleted event as a JioCalendarEventObject. Progress is reported after every
	 * row, including rows that failed, but carries only the count of successful replications. A
	 * row exception sets the status to 4, yet the loop carries on until the rows run out or cancel
	 * sets 3.
	 */
	public void transferEvents() {
		Cursor cursor = null;
		try {
			String selection = CalendarContract.Events.DELETED+" = ?";
			String[] selectionArgs = new String[] {"0"};
			cursor = sContext.getContentResolver().query(URI_CALENDAR_EVENTS, null, selection, selectionArgs, null);
			
			if (cursor!=null) {
				while (cursor.moveToNext() && mTransferStatus!=3) {
					boolean success = false;
					try {
						String eventID = getString(cursor, CalendarContract.Events._ID);
						String title = getString(cursor, CalendarContract.Events.TITLE);
						String description = getString(cursor, CalendarContract.Events.DESCRIPTION);
						String location = getString(cursor, CalendarContract.Events.EVENT_LOCATION);
						long startDate = getLong(cursor, CalendarContract.Events.DTSTART);
						long endDate = getLong(cursor, CalendarContract.Events.DTEND);
						String timeZone = getString(cursor, CalendarContract.Events.EVENT_TIMEZONE);
						// Falls back to a column named timezone when EVENT_TIMEZONE yields null.
						if (timeZone==null) timeZone = getString(cursor, "timezone");
						String rrule = getString(cursor, CalendarContract.Events.RRULE);
						String hasAlarm = getString(cursor, CalendarContract.Events.HAS_ALARM);
						String rdate = getString(cursor, CalendarContract.Events.RDATE);
						String attendees = getString(cursor, CalendarContract.Events.HAS_ATTENDEE_DATA);
						String notes = getString(cursor, "hasMemo");
						String allDay = getString(cursor, CalendarContract.Events.ALL_DAY);
						String duration = getString(cursor, CalendarContract.Events.DURATION);
						
						// convert duration into the PT<seconds>S form
						duration = convertToSecond(duration);
						
						// One extra reminders query per event, run while the events cursor is
						// still open.
						JSONArray alarms = getAlarms(eventID);
						
						JSONObject json = new JSONObject();
						json.put("eventID", eventID);
						json.put("title", title);
						json.put("description", description);
						json.put("location", location);
						json.put("startDate", startDate);
						json.put("endDate", endDate);
						json.put("timeZone", timeZone);
						json.put("rrule",  rrule);
						json.put("rdate",  rdate);
						json.put("duration",  duration);
						json.put("allDay",  allDay);
						json.put("hasAlarm",  hasAlarm);
						json.put("attendees", attendees);
						json.put("notes", notes);
						json.put("alarms", alarms);
						
						JioCalendarEventObject calendarEvent = new JioCalendarEventObject(json);
						success = replicate(calendarEvent);
						// Only a true result from replicate counts toward progress.
						if (success) ++mClassItemsTransferred;
					}
					catch (Exception e) {
						LOG.e(TAG, "problem transferring calendar event: " + e.toString());
						mTransferStatus = 4;
					}
					mDataManagerInterface.transferClassProgress(classType(), mClassItemsTransferred);
				}
			}
		
			if (cursor == null) {
				return;
			}
		}
		catch (Exception e) {
			LOG.e(TAG, "problem replicating calendar events: " + e.toString());
			e.printStackTrace();
			mTransferStatus = 4;
		}
		finally {
			if (cursor!=null) cursor.close();
		}
	}

	
	// method to convert a duration string into the PT<seconds>S form
	private String convertToSecond(String duration) {
		// Null passes through, so an event without a DURATION keeps it absent. Example: if
		// toMillis() gives 5400000 the result is PT5400S; for -900000 the sign goes into the
		// prefix and the digits are abs(-900), giving -PT900S. Division truncates, so 1500 ms
		// becomes PT1S.
		if (duration == null) {
			return null;
		}

		Duration d = new Duration();

		try {
			// A parse failure is only logged. The method still builds a string from whatever
			// toMillis() returns, so a bad duration never yields null here.
			d.parse(duration);
		} catch (Exception e) { 
			LOG.e(TAG, "convertToSecond(String duration) problem: " + e.toString());
			e.printStackTrace();
		}

		// Convert milliseconds into seconds for remote devices.
		long millis = d.toMillis();
		String preText = millis < 0 ? "-PT" : "PT";

		return preText + String.valueOf(Math.abs(millis / 1000)) + "S";
	}

	
	// Reminders are stored as per-event associations, keyed by values in Events._ID.
	public JSONArray getAlarms(String eventID) {
		// Returns null when the query yields no cursor or throws, and an empty array when the
		// event has no reminders. Each reminder becomes reminderId, interval and method, with the
		// interval in seconds, so a stored 10 becomes 600; a value that won't parse gives a null
		// interval. A query failure also sets the status to 4, which start then passes on in its
		// completion report.
		JSONArray json = null;
		Cursor cursor = null;
		try {
			String[] projection = new String[] {
			    CalendarContract.Reminders.EVENT_ID,
			    CalendarContract.Reminders.MINUTES,
			    CalendarContract.Reminders.METHOD
			};
			
			String[] selectionArgs = new String[] {eventID};
			// Filtering by event_id keeps each call to this one event's reminder rows.
			cursor = sContext.getContentResolver().query(URI_CALENDAR_REMINDERS, projection, "event_id=?", selectionArgs, null);
			
			if (cursor != null) {
				json = new JSONArray();
				while (cursor.moveToNext() && mTransferStatus!=3) {
					try {
						String ID = getString(cursor, CalendarContract.Reminders._ID);
						String minutes = getString(cursor, CalendarContract.Reminders.MINUTES);
						String method = getString(cursor, CalendarContract.Reminders.METHOD);
						// alarms are stored in minutes but are transferred as seconds
						minutes = convertToSeconds(minutes);
						
						JSONObject reminderJSON = new JSONObject();
						reminderJSON.put("reminderId", ID);
						reminderJSON.put("interval", minutes);
						reminderJSON.put("method", method);
						json.put(reminderJSON);
					}
					catch (Exception e) {
						LOG.e(TAG, "problem getting calendar event alarm: " + e.toString());
					}
				}
			}			
		}
		catch (Exception e) {
			LOG.e(TAG, "problem getting calendar event alarms: " + e.toString());
			mTransferStatus = 4;
		}
		finally {
			if (cursor!=null) cursor.close();
		}
		return json;
	}
	

	/**
	 * Opens and closes the attendees cursor without reading any rows; a failure of the query sets
	 * the status to 4.
	 */
	public void transferAttendees() {
		Cursor cursor = null;
		try {
			cursor = sContext.getContentResolver().query(URI_CALENDAR_ATTENDEES, null, null, null, null);
			
			if (cursor == null) {
				return;
			}
		}
		catch (Exception e) {
			LOG.e(TAG, "problem replicating calendar attendees: " + e.toString());
			mTransferStatus = 4;
		}
		finally {
			if (cursor!=null)
				cursor.close();
		}
	}
	

	/**
	 * Only flips the status; the loops in transferEvents, transferCalendars and getAlarms see it
	 * before their next row and stop.
	 */
	@Override
	public void cancel() {
		LOG.d(TAG, "CANCEL TRANSFER");
		mTransferStatus = 3;
	}

	
	/**
	 * Clears the counters but leaves mTransferStatus and mCalendarExists as they are; clearing
	 * mClassItemsProcessed lets the next receive run reach the completion check again.
	 */
	@Override
	public void reset() {
		LOG.d(TAG, "RESET TRANSFER"+ " was mClassItemsTransferred="+mClassItemsTransferred+", mBytesTransferred="+mBytesTransferred);
		
		mClassItemsTransferred 	= 0;
		mBytesTransferred 		= 0;
		mClassItemsProcessed=0;
	}
	

	@Override
	public void error() {
		LOG.d(TAG, "ERROR IN TRANSFER");
		mTransferStatus = 4;
	}
	
	
	/**
	 * Every received object first runs transferCalendars, a full read of the calendars table,
	 * before the data type is checked.
	 */
	@Override
	public void handleObjectReceived(JioTransferObject raw) {
		transferCalendars();
		
		if (raw.getDataType()==20) {
			LOG.d(TAG, "handleObjectReceived() -> calendar");
			JioCalendarObject calendar = new JioCalendarObject(raw.getJson());
			saveCalendar(calendar);
		}
		else if (raw.getDataType()==6) {
			LOG.d(TAG, "handleObjectReceived() -> calendar event");
			JioCalendarEventObject calendarEvent = new JioCalendarEventObject(raw.getJson());
			boolean success = saveCalendarEvent(calendarEvent);
			if (success) mClassItemsTransferred++;
			mDataManagerInterface.transferClassProgress(classType(), mClassItemsTransferred);
			LOG.i(TAG, "handleObjectReceived calendar event saved? "+success+", mClassItemsTransferred="+mClassItemsTransferred+", mDataManagerInterface="+mDataManagerInterface);

			// all calendar events have been processed
			if(++mClassItemsProcessed == mClassItemsTotal) {
				mDataManagerInterface.transferCompleteForDataClass(classType(), mTransferStatus);
			}
			LOG.i(TAG, "handleObjectReceived() processed " + mClassItemsProcessed + " of " + mClassItemsTotal);
		}
		else if (raw.getDataType()==22) {
			LOG.d(TAG, "handleObjectReceived() -> calendar attendee");
			// An attendee object carries no fields of its own to build from the received JSON.
			JioCalendarAttendeeObject calendarAttendee = null;
			boolean success = saveCalendarAttendee(calendarAttendee);
			LOG.d(TAG, "handleObjectReceived() calendar attendee saved? "+success);
		}
	}
	
	
	/**
	 * Upserts a calendar keyed by account name, account type, name and owner. Only those fields
	 * plus the display name are written, so the sender's other calendar columns are not applied.
	 * The insert goes through a URI flagged as a sync-adapter call that carries the sender's
	 * account.
	 */
	private void saveCalendar(JioCalendarObject calendar) {
		LOG.d(TAG, "saveCalendar()");		
		
		String accountName = calendar.getAccountName();
		String accountType = calendar.getAccountType();
		String displayName = calendar.getDisplayName();
		String name = calendar.getName();
		String ownerAccount = calendar.getOwnerAccount();
		
		ContentValues cv = new ContentValues();
		cv.put(Calendars.ACCOUNT_NAME, accountName);
		cv.put(Calendars.ACCOUNT_TYPE, accountType);
		cv.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		cv.put(Calendars.NAME, name);
		cv.put(Calendars.OWNER_ACCOUNT, ownerAccount);
		
		ContentResolver contentResolver = sContext.getContentResolver();
		if (contentResolver!=null && URI_CALENDARS!=null) {
			Cursor cursor = null;
			String[] projection = new String[]{Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.NAME, Calendars.OWNER_ACCOUNT};
			// An existing calendar is found by the sender's account name and type, name and owner,
			// the same values that are written. When it matches, those rows are updated; otherwise
			// a new calendar is inserted.
			String[] selectionArgs = new String[]{accountName, accountType, name, ownerAccount};
 			cursor = contentResolver.query(URI_CALENDARS, projection, Calendars.ACCOUNT_NAME+"=? AND "+Calendars.ACCOUNT_TYPE+"=? AND "+Calendars.NAME+"=? AND "+Calendars.OWNER_ACCOUNT+"=?", selectionArgs, null);
			if (cursor!=null && cursor.getCount()>0) {
				int rows = contentResolver.update(URI_CALENDARS, cv, Calendars.ACCOUNT_NAME+"=? AND "+Calendars.ACCOUNT_TYPE+"=? AND "+Calendars.NAME+"=? AND "+Calendars.OWNER_ACCOUNT+"=?", selectionArgs);
				LOG.d(TAG, "updated "+rows+" rows");
			}
			else {
				Uri insertUri = URI_CALENDARS.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
				Uri uri = contentResolver.insert(insertUri, cv);
				LOG.d(TAG, "new row uri "+uri);
			}
			if (cursor!=null) cursor.close();
		}
	}
	
    
	/**
	 * Order matters: the local calendar must be resolved first so mCalenderID is set before
	 * asContentValues writes CALENDAR_ID. Returns false only when no calendar could be found or
	 * created; insert and update failures inside are logged and it still returns true. A match on
	 * title and start updates that event in place and upserts its reminders; otherwise a new event
	 * is inserted with its reminders.
	 */
	private boolean saveCalendarEvent(JioCalendarEventObject calendarEventObject) {
		LOG.d(TAG, "saveCalendarEvent() parse start");
		if (!mCalendarExists) {
			checkCalendarExists();
			if (!mCalendarExists) {
				createLocalCalendar();
				if (!mCalendarExists) return false;
			}
		}
		
		LOG.d(TAG, "saveCalendarEvent() parse values");
		ContentValues eventValues = asContentValues(calendarEventObject);
		
		String existingID = eventExists(eventValues);
		if (existingID==null) {
			String eventID = insertEvent(eventValues);
			insertAlarms(eventID, calendarEventObject.getAlarms());
		}
		else {
			updateEvent(existingID, eventValues);
			upsertAlarms(existingID, calendarEventObject.getAlarms());
		}

		LOG.d(TAG, "saveCalendarEvent() done");
		return true;
	}

	
	private boolean saveCalendarAttendee(JioCalendarAttendeeObject calendarAttendee) {
		return false;
	}

	
	/**
	 * Matches on title, DTSTART and DELETED = 0 and returns the first row's _ID, or null if
	 * nothing matched or the lookup failed. DTSTART comes back from the ContentValues as text, so
	 * a start of 3600000 becomes the argument "3600000". Two incoming events with the same title
	 * and start therefore resolve to the same row.
	 */
	private String eventExists(ContentValues eventValues) {
		LOG.d(TAG, "eventExists()");
		String existingID = null;
		
		try {
			String title = eventValues.getAsString(CalendarContract.Events.TITLE);
			String date = eventValues.getAsString(CalendarContract.Events.DTSTART);
			String[] projection = new String[] {Events._ID, Events.TITLE, Events.DTSTART};
			String selection = "("+Events.TITLE+"=? AND "+Events.DTSTART+"=? AND "+Events.DELETED+"=? )";
			String[] selectionArgs = new String[]{title, date, "0"};
	
			Cursor cursor = null;
			try {
			    cursor = sContext.getContentResolver().query(URI_CALENDAR_EVENTS, projection, selection, selectionArgs, null);
			}
			catch (Exception e) {
				LOG.e(TAG, "problem getting existing calendar event id: " + e.toString());
			}
	
		    if (cursor!=null) {
		    	if (cursor.moveToFirst()) {
			    	int columnIndex = cursor.getColumnIndex(Events._ID);
			    	existingID = cursor.getString(columnIndex);
		    	}
		    	cursor.close();
		    }
		}
		catch (Exception e) {
			LOG.e(TAG, "problem checking for event: " + e.toString());
			e.printStackTrace();
		}
	    
	    LOG.d(TAG, "eventExists() existingEventId="+existingID);
		return existingID;
	}

	
	// returns id of new event
	private String insertEvent(ContentValues eventValues) {
		String eventID = null;
		try {
			eventValues.remove(Events._ID);
			Uri uri = sContext.getContentResolver().insert(buildCalendarEventUri(), eventValues);
			if (uri!=null) {
				eventID = uri.getLastPathSegment();
			}
			else {
				LOG.e(TAG, "addEvent() Event Not Added ("+eventValues+")");
			}
		}
		catch (Exception e) {
			LOG.e(TAG, "problem adding event("+eventValues+")");
			e.printStackTrace();
		}
		
		return eventID;
	}

	
	/**
	 * Targets the row by appending the id to the sync-adapter events URI, so no selection is
	 * needed, and removes _ID so the row's key isn't rewritten. Always returns true; failures and
	 * zero-row updates are only logged.
	 */
	private boolean updateEvent(String eventID, ContentValues eventValues) {
		try {
			Uri updateUri = buildCalendarEventUri().buildUpon().appendPath(eventID).build();
			eventValues.remove(Events._ID);
			int rowsUpdated = sContext.getContentResolver().update(updateUri, eventValues, null, null);

			if (rowsUpdated>0) {
				LOG.d(TAG, "updateEvent() Event Successfully Updated "+rowsUpdated+" rows");
			}
			else {
				LOG.e(TAG, "updateEvent() Event No Rows Updates ("+eventValues+")");
			}
		}
		catch (Exception e) {
			LOG.e(TAG, "problem updating event : "+eventID+" : "+e.toString());
		}

		return true;
	}

	
	//  method to return existing alarm ID
	private String alarmExists(String eventID, JSONObject alarm) {
		// The incoming interval is in seconds, so it is turned back into minutes to match the
		// stored MINUTES column; "600" matches a row holding 10. Returns the first matching
		// reminder _ID, or null, which is also the result when the alarm JSON lacks a field.
		LOG.d(TAG, "alarmExists()");		
		String existingID = null;

		try {
			String minutes = convertToMinutes(alarm.getString("interval"));
			String method = alarm.getString("method");
			
			String[] projection = new String[] {
				CalendarContract.Reminders._ID,
				CalendarContract.Reminders.EVENT_ID,
				CalendarContract.Reminders.MINUTES,
				CalendarContract.Reminders.METHOD
			};
			
			String[] selectionArgs = new String[] {eventID, minutes, method};
			Cursor cursor = sContext.getContentResolver().query(URI_CALENDAR_REMINDERS, projection, "event_id=? AND "+CalendarContract.Reminders.MINUTES+"=? AND "+CalendarContract.Reminders.METHOD+"=?", selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
			    	int columnIndex = cursor.getColumnIndex(CalendarContract.Reminders._ID);
			    	existingID = cursor.getString(columnIndex);
		    	}
		    	cursor.close();
		    }
		}
		catch (Exception e) {
			LOG.e(TAG, "alarmExists() problem checking for alarm: " + e.toString());
			e.printStackTrace();
		}

		LOG.d(TAG, "alarmExists() exists? " + existingID);
		return existingID;
	}

	
	/**
	 * Inserts every alarm against the new event id; a bad entry is logged and skipped so the rest
	 * still go in. Always returns true.
	 */
	private boolean insertAlarms(String eventID, JSONArray alarms) {
		int numAlarms = alarms==null ? 0 : alarms.length();
		for (int i=0; i<numAlarms; i++) {
			JSONObject alarm = null;
			try {
				alarm = alarms.getJSONObject(i);
				String minutes = convertToMinutes(alarm.getString("interval"));
				String method = alarm.getString("method");
				
				ContentValues reminderValues = new ContentValues();
				reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
				reminderValues.put(CalendarContract.Reminders.MINUTES, minutes);
				reminderValues.put(CalendarContract.Reminders.METHOD, method);
				
				Uri uri = sContext.getContentResolver().insert(URI_CALENDAR_REMINDERS, reminderValues);
				LOG.d(TAG, "insertAlarms() new uri: "+uri);
				
				if (uri!=null) {
					LOG.d(TAG, "insertAlarms() Reminder Successfully Added, uri: "+uri);
				}
				else {
					LOG.e(TAG, "insertAlarms() Reminder Not Added ("+alarms+")");
				}
			}
			catch (Exception e) {
				LOG.e(TAG, "insertAlarms() problem adding alarm("+alarm+") "+e.toString());
				e.printStackTrace();
			}
		}

		return true;
	}

	
	/**
	 * For each alarm, updates a reminder with the same event, minutes and method, or inserts one.
	 * Reminders already on the event but absent from the list are left in place. Two identical
	 * alarms in the list end as one row, because the second finds the row the first inserted and
	 * updates it.
	 */
	private boolean upsertAlarms(String eventID, JSONArray alarms) {
		int numAlarms = alarms==null ? 0 : alarms.length();
		for (int i=0; i<numAlarms; i++) {
			try {
				JSONObject alarm = alarms.getJSONObject(i);
				String minutes = convertToMinutes(alarm.getString("interval"));
				String method = alarm.getString("method");
				ContentValues values = new ContentValues();
				values.put(CalendarContract.Reminders.EVENT_ID, eventID);
				values.put(CalendarContract.Reminders.MINUTES, minutes);
				values.put(CalendarContract.Reminders.METHOD, method);

				String alarmID = alarmExists(eventID, alarm);
				if (alarmID!=null) {
					LOG.i(TAG, "reminderId: "+ alarmID);
					Uri updateAlarmUri = URI_CALENDAR_REMINDERS.buildUpon().appendPath(alarmID).build();
					int rowsUpdated = sContext.getContentResolver().update(updateAlarmUri, values, null, null);
					LOG.d(TAG, "upsertAlarms() rowsUpdated: "+rowsUpdated);
					if (rowsUpdated>0) {
						LOG.d(TAG, "upsertAlarms() Alarm Successfully Updated "+rowsUpdated+" rows");
					}
					else {
						LOG.e(TAG, "upsertAlarms() Alarm No Rows Updated ("+alarm+")");
					}
				}
				else {
					Uri uri = sContext.getContentResolver().insert(URI_CALENDAR_REMINDERS, values);
					LOG.d(TAG, "upsertAlarms() new uri: "+uri);
					if (uri!=null) {
						LOG.d(TAG, "upsertAlarms() Alarm Successfully Added, uri: "+uri);
					}
					else {
						LOG.e(TAG, "upsertAlarms() Alarm Not Added ("+alarm+")");
					}
				}
			}
			catch (Exception e) {
				LOG.e(TAG, "upsertAlarms() problem adding alarms("+alarms+") "+e.toString());
				e.printStackTrace();
			}
		}

		return true;
	}
	
	
	/**
	 * mCalenderID is overwritten on every row, so it ends as the first row with access level "700"
	 * (the value of Calendars.CAL_ACCESS_OWNER) and type LOCAL, or as the last row if none
	 * qualifies. Before ICE_CREAM_SANDWICH the legacy column names are used.
	 */
	@SuppressLint("InlinedApi")
	private void checkCalendarExists() {
		LOG.d(TAG, "checkCalendarExists()");
		try {
			// Only calendars of the local account are queried, so mCalendarExists reflects
			// whether this class's own calendar exists.
			boolean newColumns = Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH;
			String selection = (newColumns ? CalendarContract.Calendars.ACCOUNT_NAME : "_sync_account")+"=? AND "+(newColumns ? CalendarContract.Calendars.ACCOUNT_TYPE : "_sync_account_type")+"=?";
			Cursor cursor = sContext.getContentResolver().query(URI_CALENDARS, null, selection, new String[]{JIO_ACCOUNT_NAME, JIO_ACCOUNT_TYPE}, null);
			if (cursor!=null) {
				mCalendarExists = cursor.getCount()>0;
				
				while (cursor.moveToNext()) {
					mCalenderID = getLong(cursor, CalendarContract.Calendars._ID);
					String accountName = getString(cursor, CalendarContract.Calendars.ACCOUNT_NAME);
					String ownerAccount = getString(cursor, CalendarContract.Calendars.OWNER_ACCOUNT);
					String isDeleted = getString(cursor, CalendarContract.Calendars.DELETED);
					String displayName = null;
					String type = null;
					String accessLevel = null;
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						displayName = getString(cursor, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
						type = getString(cursor, CalendarContract.Calendars.ACCOUNT_TYPE);
						accessLevel = getString(cursor, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
					}
					else {
						type = getString(cursor, "_sync_account_type");
						displayName = getString(cursor, "displayName");
						accessLevel = getString(cursor, "access_level");
					}
					
					LOG.d(TAG, "calendarExists() id="+mCalenderID+", accountName:"+accountName+", displayName:"+displayName+", ownerAccount:"+ownerAccount+", type:"+type+", isDeleted:"+isDeleted+", accessLevel:"+accessLevel);
					if (accessLevel.equals("700") && type.equals(JIO_ACCOUNT_TYPE)) {
						break;
					}
				}
				cursor.close();
			}
			
			LOG.d(TAG, "checkCalendarExists() exists? " + mCalendarExists);
		}
		catch (Exception e) {
			LOG.e(TAG, "checkCalendarExists() exception: " + e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * Values for the calendar that createLocalCalendar inserts: owner access level, visible,
	 * events not synced, and the same account name and type that checkCalendarExists searches for,
	 * so a later check finds it. Pre-ICS builds use the legacy column names.
	 */
	@SuppressLint("InlinedApi")
	private ContentValues buildNewCalContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(CalendarContract.Calendars.NAME, CALENDAR_NAME);
		cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, JIO_ACCOUNT_NAME);
		cv.put(CalendarContract.Calendars.SYNC_EVENTS, 0);
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LOG.d(TAG, "new style column names");
			cv.put(CalendarContract.Calendars.ACCOUNT_NAME, JIO_ACCOUNT_NAME);
			cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, JIO_ACCOUNT_TYPE);
			cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME);
			cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFFFF0000);
			cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
			cv.put(CalendarContract.Calendars.VISIBLE, 1);
		} else {
			LOG.d(TAG, "old style column names");
			cv.put("_sync_account", JIO_ACCOUNT_NAME);
			cv.put("_sync_account_type", JIO_ACCOUNT_TYPE);
			
			cv.put("displayName", CALENDAR_NAME);
			cv.put("color", 0xFFFF0000);
			cv.put("access_level", Calendars.CAL_ACCESS_OWNER);
			cv.put("hidden", 0);
		}
		return cv;
	}
	
	
	/**
	 * Calendars URI flagged as a sync-adapter call and carrying the local account, used by
	 * createLocalCalendar's insert; the names of the account parameters depend on the SDK level.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	private Uri buildCalendarUri() {
		Uri calenderURI;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calenderURI = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(Calendars.ACCOUNT_NAME, JIO_ACCOUNT_NAME).appendQueryParameter(Calendars.ACCOUNT_TYPE, JIO_ACCOUNT_TYPE).build();
		}
		else {
			calenderURI = URI_CALENDARS.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter("_sync_account", JIO_ACCOUNT_NAME).appendQueryParameter("_sync_account_type", JIO_ACCOUNT_TYPE).build(); 
		}
		LOG.d(TAG, "buildCalUri uri:" + calenderURI);
		return calenderURI;
	}

	
	/**
	 * Same shape for events; insertEvent and updateEvent write through it, so their writes carry
	 * the local account.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	private Uri buildCalendarEventUri() {
		Uri calenderEventURI;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calenderEventURI = Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(Calendars.ACCOUNT_NAME, JIO_ACCOUNT_NAME).appendQueryParameter(Calendars.ACCOUNT_TYPE, JIO_ACCOUNT_TYPE).build();
		}
		else {
			calenderEventURI = URI_CALENDAR_EVENTS.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter("_sync_account", JIO_ACCOUNT_NAME).appendQueryParameter("_sync_account_type", JIO_ACCOUNT_TYPE).build(); 
		}
		LOG.d(TAG, "buildCalUri uri:" + calenderEventURI);
		return calenderEventURI;
	}

	
	/**
	 * If the insert returns null or a non-numeric last segment, the exception is logged and
	 * mCalendarExists stays false, which makes saveCalendarEvent return false.
	 */
	private void createLocalCalendar() {

		LOG.d(TAG, "createLocalCalendar()");		
		
		Uri calUri = buildCalendarUri();
		LOG.d(TAG, "createLocalCalendar() calUri=" + calUri);		

		ContentValues values = buildNewCalContentValues();
		LOG.d(TAG, "createLocalCalendar() values=" + values);		

		Uri newUri = null;
		try {
			newUri = sContext.getContentResolver().insert(calUri, values);
			LOG.d(TAG, "createLocalCalendar() newUri=" + newUri);		

			mCalenderID = Long.parseLong(newUri.getLastPathSegment());
	        LOG.d(TAG, "createLocalCalendar() mCalenderID=" + mCalenderID);		

	        mCalendarExists = mCalenderID!=0;
		}
		catch (Exception e) {
			LOG.e(TAG, "problem creating local calendar "+e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * Maps an event to provider columns. An event without a title, or with startDate 0, yields
	 * empty values. Optional text fields are added only when non-null.
	 */
	public ContentValues asContentValues(JioCalendarEventObject eventObj) {
		
		LOG.d(TAG, "event: "+eventObj.getJsonString());
		ContentValues values = new ContentValues();

		String title 		= eventObj.getTitle();
		long startDate 		= eventObj.getStartDate();
		
		if (title!=null && startDate!=0) {
			String id 			= eventObj.getEventId();
			String description 	= eventObj.getDescription();
			String location 	= eventObj.getLocation();
			long endDate 		= eventObj.getEndDate();
			String timezone 	= eventObj.getTimeZone();
			String rrule 		= eventObj.getRrule();
			String rdate 		= eventObj.getRdate();
			String duration 	= eventObj.getDuration();
			int allDay	 		= eventObj.getAllDay();
			int hasAlarm	 	= eventObj.getHasAlarm();
			int hasAttendeeData	= eventObj.getAttendeeCount();

			// The sender's id is put here only to be removed again by insertEvent and updateEvent.
			values.put(CalendarContract.Events._ID, id);
			values.put(CalendarContract.Events.CALENDAR_ID, mCalenderID);
			values.put(CalendarContract.Events.TITLE, title);
			values.put(CalendarContract.Events.DTSTART, startDate);
			
			// DTEND is written only when there is an end and no duration; an end equal to the
			// start forces allDay to 1, so start 5000 and end 5000 stores ALL_DAY 1.
			if (endDate!=0 && duration==null) {
				values.put(CalendarContract.Events.DTEND, endDate);
				if (endDate==startDate) {
					allDay = 1;
				}
			}
			
			if (location!=null) values.put(CalendarContract.Events.EVENT_LOCATION, location);
			if (description!=null) values.put(CalendarContract.Events.DESCRIPTION, description);
			if (timezone!=null) values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
			if (rrule!=null) values.put(CalendarContract.Events.RRULE, rrule);
			if (rdate!=null) values.put(CalendarContract.Events.RDATE, rdate);
			if (duration!=null) {
				// Strips every T from a PT form, so "PT3600S" from convertToSecond becomes
				// "P3600S".
				if (duration.startsWith("PT")) duration = duration.replace("T","");
				values.put(CalendarContract.Events.DURATION, duration);
			}
			values.put(CalendarContract.Events.ALL_DAY, allDay);
			values.put(CalendarContract.Events.HAS_ALARM, hasAlarm);
			values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, hasAttendeeData);
		}
		
		return values;
	}

	
	// convert get value in minutes and convert into seconds
	private String convertToSeconds(String minutes) {
		// Null or non-integer input gives null. Example: "15" becomes 15 * 60, giving "900".
		int seconds;
		String returnVal = null;
		if (minutes != null) {
			try {
				seconds = Integer.parseInt(minutes);
				seconds = seconds * 60;
				returnVal = String.valueOf(seconds);
			} catch (Exception e) {
				LOG.e(TAG, "can't convert " + minutes + " to seconds String");
			}
		}
		
		return returnVal;
	}
	
	
	// convert get value in seconds and convert into minutes
	private String convertToMinutes(String seconds) {
		// Anything after a '.' is cut before parsing, and the division truncates, so "630.0"
		// becomes "630", then 630 / 60 = 10, and the sub-minute part is lost. Null or unparseable
		// input gives null.
		int minutes;
		String returnVal = null;
		if (seconds != null) {
			try {
				int endIndex = seconds.indexOf('.');
			    if (endIndex >= 0) {
			      seconds = seconds.substring(0, endIndex);
			    }
			    
			    minutes = Integer.parseInt(seconds);
				minutes = minutes / 60;
				returnVal = String.valueOf(minutes);
			} catch (Exception e) {
				LOG.e(TAG, "can't convert " + seconds + " to minutes String");
			}
		}
		
		return returnVal;
	}
}
