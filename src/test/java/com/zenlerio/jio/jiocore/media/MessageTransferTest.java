package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.zenlerio.jio.jiocore.model.MessageObject;
import com.zenlerio.jio.jioswitch.ui.ReceiverTransferMergeClassesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageTransferTest {

    @Test
    public void messagesWaitForTheReceivingScreenThenLandInTheirBox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(TableProvider.class, "sms");
        MessageTransfer receiver = new MessageTransfer();
        receiver.itemsTotal = 1;
        receiver.listener = new NullCallback();
        receiver.onObjectReceived(new MessageObject(new JSONObject().put("receipient", "5550100").put("bodyText", "hi")
                .put("date", "1700000000000").put("type", "1").put("read", "1").put("seen", "1")));
        // parked: this app is not yet the default messaging app
        assertEquals(1, receiver.pendingObjects.size());
        assertEquals(0, app.getContentResolver().query(MessageTransfer.INBOX_URI, null, null, null, null).getCount());

        receiver.onDefaultMessagingAppSet(Robolectric.buildActivity(ReceiverTransferMergeClassesActivity.class).get());
        Cursor c = null;
        for (int i = 0; i < 100 && (c == null || c.getCount() == 0); i++) {
            Thread.sleep(50);
            c = app.getContentResolver().query(MessageTransfer.INBOX_URI, new String[] { "body", "address" }, null, null, null);
        }
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("hi", c.getString(0));
        assertEquals("5550100", c.getString(1));
    }

    @Test
    public void newMessagesAreWrittenWhenTheLastOneIsAlreadyInItsBox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(TableProvider.class, "sms");
        ContentValues kept = new ContentValues();
        kept.put("address", "5550102");
        kept.put("date", 1700000001000L);
        kept.put("body", "old");
        app.getContentResolver().insert(MessageTransfer.INBOX_URI, kept);
        MessageTransfer receiver = new MessageTransfer();
        receiver.itemsTotal = 2;
        receiver.listener = Robolectric.buildActivity(ReceiverTransferMergeClassesActivity.class).get();
        receiver.onObjectReceived(new MessageObject(new JSONObject().put("receipient", "5550101").put("bodyText", "new")
                .put("date", "1700000000000").put("type", "1").put("read", "1").put("seen", "1")));
        receiver.onObjectReceived(new MessageObject(new JSONObject().put("receipient", "5550102").put("bodyText", "old")
                .put("date", "1700000001000").put("type", "1").put("read", "1").put("seen", "1")));
        Cursor c = null;
        for (int i = 0; i < 100 && (c == null || c.getCount() == 0); i++) {
            Thread.sleep(50);
            c = app.getContentResolver().query(MessageTransfer.INBOX_URI, new String[] { "body" }, "address=?",
                    new String[] { "5550101" }, null);
        }
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("new", c.getString(0));
    }
}
