package com.zenlerio.jio.jioswitch.utils;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ContactSaveServiceTest {

    /** The contacts provider, keeping the rows inserted into it. */
    public static class Contacts extends ContentProvider {
        final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void savesTheReceivedContactsIntoTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        File received = new File(app.getDir("snw_contacts", Context.MODE_PRIVATE), "contacts.json");
        FileOutputStream out = new FileOutputStream(received);
        out.write(("[{\"displayname\":\"Asha Rao\",\"firstname\":\"Asha\",\"lastname\":\"Rao\","
                + "\"email\":[{\"type\":\"1\",\"value\":\"asha@example.com\"}]}]").getBytes("UTF-8"));
        out.close();

        Robolectric.buildService(ContactSaveService.class, new Intent().putExtra("service_action", 2)).create().bind();
        for (int i = 0; i < 100 && received.exists(); i++) {
            Thread.sleep(100);
        }

        assertFalse(received.exists());
        assertEquals(3, provider.rows.size());
        assertEquals("Asha Rao", provider.rows.get(1).getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals(CommonDataKinds.Email.CONTENT_ITEM_TYPE, provider.rows.get(2).getAsString(ContactsContract.Data.MIMETYPE));
        assertEquals("asha@example.com", provider.rows.get(2).getAsString(CommonDataKinds.Email.ADDRESS));
    }
}
