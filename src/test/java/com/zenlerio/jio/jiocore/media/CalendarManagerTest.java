package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.zenlerio.jio.jiocore.model.EventObject;
import com.zenlerio.jio.jiocore.support.Duration;

import java.text.ParseException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {

    @Test
    public void senderCountsEventsAndReceiverWritesThemIntoALocalCalendar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TableProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues row = new ContentValues();
        row.put(CalendarContract.Events.DELETED, 0);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, row);
        final int[] counted = new int[1];
        new CalendarManager().countItems((type, items, bytes) -> counted[0] = items);
        assertEquals(1, counted[0]);

        CalendarManager receiver = new CalendarManager();
        receiver.onObjectReceived(new EventObject(new JSONObject().put("eventID", "7").put("title", "Launch")
                .put("startDate", "1700000000000").put("rrule", "FREQ=DAILY").put("duration", "PT3600S")));

        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.TITLE + "=?", new String[] { "Launch" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("P3600S", c.getString(c.getColumnIndex(CalendarContract.Events.DURATION)));
        assertEquals(1, receiver.itemsTransferred);
    }

    @Test
    public void receivedEventsGoIntoTheLocalCalendarNotIntoAnAccountsCalendar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TableProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues google = new ContentValues();
        google.put(CalendarContract.Calendars.ACCOUNT_NAME, "someone@example.com");
        google.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        google.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, google);

        new CalendarManager().onObjectReceived(new EventObject(new JSONObject().put("eventID", "7").put("title", "Launch")
                .put("startDate", "1700000000000").put("duration", "PT3600S")));

        Cursor local = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] { "_id" },
                CalendarContract.Calendars.ACCOUNT_TYPE + "=?", new String[] { "LOCAL" }, null);
        assertEquals(1, local.getCount());
        local.moveToFirst();
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] { CalendarContract.Events.CALENDAR_ID }, CalendarContract.Events.TITLE + "=?", new String[] { "Launch" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(local.getLong(0), c.getLong(0));
    }

    @Test
    public void durationsReadAsRfc2445() throws Exception {
        assertEquals(7 * 86400000L, millis("P1W"));
        assertEquals(5400000L, millis("PT1H30M"));
        assertEquals(86400000L + 12 * 3600000L, millis("P1DT12H"));
        assertEquals(-90000L, millis("-PT90S"));
        assertEquals(3600000L, millis("P3600S"));
        for (String bad : new String[] { "", "1H", "P1X", "PT5", "PTS" }) {
            try {
                millis(bad);
                fail(bad);
            } catch (ParseException expected) {
            }
        }
    }

    private static long millis(String value) throws ParseException {
        Duration d = new Duration();
        d.parse(value);
        return d.toMillis();
    }
}
