package com.zenlerio.jio.jioswitch;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;

import com.zenlerio.jio.jiocore.media.TableProvider;
import com.zenlerio.jio.jioswitch.card.CardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JioSwitchApplicationTest {

    @Test
    public void startReadsTheConfigAndFillsTheCardsDatabase() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1:18443", JioSwitchApplication.getServerUrl());
        assertEquals("https://127.0.0.1:18444", JioSwitchApplication.getBox());
        assertTrue(JioSwitchApplication.getHotspotPattern().matcher("jsa-Phone").matches());
        Cursor cards = CardManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentCard();
        assertTrue(cards.getCount() > 0);
        cards.close();
    }

    @Test
    public void sessionIdIsFourBase36Symbols() {
        assertTrue(JioSwitchApplication.generateSessionId().matches("[0-9a-z]{4}"));
    }

    @Test
    public void theCallLogsOldestCallClassifiesTheDeviceAsNewOrOld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 3600000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        assertEquals("3501", JioSwitchApplication.getDeviceClassification());
        assertEquals("3501", JioSwitchApplication.getDeviceClassification());

        JioSwitchApplication.removePreference("StoreCurrentDate");
        call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 2 * 86400000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        assertEquals("3502", JioSwitchApplication.getDeviceClassification());
    }
}
