package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Looper;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.TransferProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiverListMergeClassesActivityTest {

    @Test
    public void theSendersManifestLeadsToTheTransferScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        Intent start = new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 1);
        ReceiverListMergeClassesActivity activity =
                Robolectric.buildActivity(ReceiverListMergeClassesActivity.class, start).setup().get();

        // The sender offers its contacts: 5 items, 100 bytes.
        JioReplicationClient.getInstance().onPrepareToReceive(new TransferProgress(new JSONObject(
                "{\"data.type\":101,\"data.count\":5,\"data.bytes\":100,"
                        + "\"progress.setup.key.list\":[{\"class.data.type\":3}]}")));

        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ReceiverTransferMergeClassesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("com.zenlerio.jio.jioswitch.transferable_data_classes_total", -1));
        assertEquals(100L, next.getLongExtra("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", -1));
    }
}
