package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import com.zenlerio.jio.jiocore.model.CallLogObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogManagerTest {
    private Application app;
    private final CallLogManager manager = new CallLogManager();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
    }

    private CallLogObject call(String number, long date) throws Exception {
        return new CallLogObject(new JSONObject().put("number", number).put("date", date).put("type", "1")
                .put("new", "0").put("duration", "42"));
    }

    @Test
    public void senderCountsTheLogAndReceiverWritesEachCallOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        for (String number : new String[] { "100", "200" }) {
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, number);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        }
        final int[] counted = new int[1];
        manager.countItems((type, items, bytes) -> counted[0] = items);
        assertEquals(2, counted[0]);

        manager.onObjectReceived(call("300", 1000L));
        manager.onObjectReceived(call("300", 1000L));
        Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.NUMBER + "=?", new String[] { "300" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(42, c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)));
        assertEquals(2, manager.itemsTransferred);
    }

    @Test
    public void withoutPermissionNothingIsWritten() throws Exception {
        manager.onObjectReceived(call("300", 1000L));
        Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        assertEquals(0, manager.itemsProcessed);
    }
}
