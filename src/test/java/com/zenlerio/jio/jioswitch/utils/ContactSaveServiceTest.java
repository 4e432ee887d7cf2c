package com.zenlerio.jio.jioswitch.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.zenlerio.jio.jiocore.media.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactSaveServiceTest {

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void keepsAnUnreadableFileAndStillSavesTheOthers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        File dir = app.getDir("snw_contacts", Context.MODE_PRIVATE);
        File broken = write(dir, "broken.json", "[{\"displayname\":");
        File received = write(dir, "contacts.json", "[{\"displayname\":\"Asha Rao\",\"firstname\":\"Asha\"}]");

        Robolectric.buildService(ContactSaveService.class, new Intent().putExtra("service_action", 2)).create().bind();
        for (int i = 0; i < 100 && received.exists(); i++) {
            Thread.sleep(50);
        }

        assertFalse(received.exists());
        assertTrue(broken.exists());
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "=?", new String[] { CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Asha Rao", c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME)));
    }
}
