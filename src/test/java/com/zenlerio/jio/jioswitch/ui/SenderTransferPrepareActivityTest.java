package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.TransferProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SenderTransferPrepareActivityTest {

    @Test
    public void theReceiversAnswerStartsTheTransferScreen() throws Exception {
        Intent sender = new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 0)
                .putExtra("com.zenlerio.jio.jioswitch.peer_type", 1);
        // The sender's data list sets up the data classes that the manifest is built from.
        Robolectric.buildActivity(SenderListMergeClassesActivity.class, sender).setup();
        SenderTransferPrepareActivity activity =
                Robolectric.buildActivity(SenderTransferPrepareActivity.class, sender).setup().get();
        // The manifest goes out on a worker thread, then the screen waits for the receiver.
        Fragment waiting = null;
        for (int i = 0; i < 50 && waiting == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            waiting = activity.getSupportFragmentManager().findFragmentByTag("PleaseWaitDialogFragment");
        }
        assertNotNull(waiting);

        JioReplicationClient.getInstance().onPrepareToReceive(new TransferProgress(new JSONObject(
                "{\"data.type\":101,\"progress.setup.key.list\":[{\"class.data.type\":3,\"data.permission.state\":2}]}")));

        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(SenderTransferMergeClassesActivity.class.getName(), next.getComponent().getClassName());
    }
}
