package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.zenlerio.jio.jiocore.model.ContactObject;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTransferTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Test
    public void senderCountsLiveContactsAndReceivedOnesReachTheProviderThroughTheContactsFolder() throws Exception {
        for (int deleted : new int[] { 0, 0, 1 }) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.RawContacts.DELETED, deleted);
            app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, row);
        }
        ContactsTransfer sender = new ContactsTransfer();
        final int[] counted = new int[1];
        sender.countItems((type, items, bytes) -> counted[0] = items);
        assertEquals(2, counted[0]);

        String folder = app.getDir("snw_contacts", Context.MODE_PRIVATE).getPath();
        for (int i = 0; i < 100 && !folder.equals(JioSwitchApplication.getContactsPath()); i++) {
            Thread.sleep(50); // the app's CheckContactsTask sets up the contacts folder
        }
        ContactsTransfer receiver = new ContactsTransfer();
        receiver.setListener(new NullCallback());
        JSONObject phone = new JSONObject().put("type", 2).put("label", "Mobile").put("value", "5550100");
        receiver.onObjectReceived(new ContactObject(new JSONObject().put("firstname", "Ada").put("lastname", "Lovelace")
                .put("phone", new JSONArray().put(phone))));
        assertEquals(1, receiver.itemsTransferred);
        File[] waiting = new File(folder).listFiles();
        assertEquals(1, waiting.length);

        JioSwitchApplication.startContactSaveService(2);
        for (int i = 0; i < 100 && waiting[0].exists(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(waiting[0].exists());
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "=?", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("5550100", c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
        c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "=?", new String[] { CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
        c.moveToFirst();
        assertEquals("Ada", c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME)));
    }
}
