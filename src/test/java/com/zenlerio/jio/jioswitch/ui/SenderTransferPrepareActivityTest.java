package com.zenlerio.jio.jioswitch.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.media.TableProvider;
import com.zenlerio.jio.jiocore.model.TransferProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class SenderTransferPrepareActivityTest {

    @Test
    public void theReceiversAnswerStartsTheTransferScreen() throws Exception {
        Intent sender = new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 0)
                .putExtra("com.zenlerio.jio.jioswitch.peer_type", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        SenderListMergeClassesActivityTest.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM", "a.jpg", "image/jpeg", 1);
        SenderListMergeClassesActivityTest.media(MediaStore.Files.getContentUri("external"), "Documents", "b.pdf", "application/pdf", 0);
        // The sender's data list sets up the data classes that the manifest is built from.
        SenderListMergeClassesActivity list = SenderListMergeClassesActivityTest.open(sender);
        SenderListMergeClassesActivityTest.tick(list, "Photos");
        SenderListMergeClassesActivityTest.tick(list, "Files");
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
        // the manifest announces the chosen photo and document
        assertEquals(1, BasePeerTransferActivity.dataClasses.get(13).getCount());
        assertEquals(1, BasePeerTransferActivity.dataClasses.get(7).getCount());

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
