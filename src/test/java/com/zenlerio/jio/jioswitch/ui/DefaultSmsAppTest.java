package com.zenlerio.jio.jioswitch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.MessageTransfer;
import com.zenlerio.jio.jiocore.media.TableProvider;
import com.zenlerio.jio.jiocore.model.MessageObject;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import java.util.BitSet;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class DefaultSmsAppTest {
    private ActivityController<ReceiverTransferMergeClassesActivity> screen;

    @After
    public void closeTheScreen() {
        // The screen registers with the replication client, and the managers are process-wide.
        screen.destroy();
        BasePeerTransferActivity.transferManagers = null;
        BasePeerTransferActivity.selectedManagers = null;
        BasePeerTransferActivity.dataClasses = null;
        BasePeerTransferActivity.defaultSmsApp = null;
    }

    @Test
    public void receivedMessagesWaitForTheDefaultSmsRoleThenTheRoleIsHandedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(TableProvider.class, "sms");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.messages");
        MessageTransfer messages = new MessageTransfer();
        messages.itemsTotal = 1;
        BasePeerTransferActivity.transferManagers = new LinkedHashMap<Integer, DataManager>();
        BasePeerTransferActivity.transferManagers.put(8, messages);
        BasePeerTransferActivity.selectedManagers = new BitSet();
        BasePeerTransferActivity.selectedManagers.set(8);
        BasePeerTransferActivity.dataClasses = new LinkedHashMap<Integer, DataClassInfo>();
        BasePeerTransferActivity.dataClasses.put(8, new DataClassInfo("Messages", 8, true, true, true, true));

        screen = Robolectric.buildActivity(ReceiverTransferMergeClassesActivity.class,
                new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 1)).setup();
        ReceiverTransferMergeClassesActivity activity = screen.get();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.intent.getAction());
        assertEquals(app.getPackageName(), prompt.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertEquals(10, prompt.requestCode);
        // onStart checks again while the prompt is out, and posts no second one
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        messages.onObjectReceived(new MessageObject(new JSONObject().put("receipient", "5550100").put("bodyText", "hi")
                .put("date", "1700000000000").put("type", "1").put("read", "1").put("seen", "1")));
        // parked: the manager has no listener while this app is not the default SMS app
        assertNull(messages.listener);
        assertEquals(0, count());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && count() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, count());

        activity.onSetAsDefaultPrompt();
        ShadowActivity.IntentForResult handBack = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.example.messages", handBack.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertEquals(11, handBack.requestCode);
    }

    private static int count() {
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MessageTransfer.INBOX_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
