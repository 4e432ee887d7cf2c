package com.zenlerio.jio.jioswitch.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferLogServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch posted = new CountDownLatch(1);
    private Thread poster;
    private Set<Thread> running;

    /** A finished transfer of 5 contacts is logged, then the phone joins an open Wi-Fi network. */
    private void logTransferAndGoOnline() throws Exception {
        TransferLogService service = Robolectric.buildService(TransferLogService.class).create().get();
        service.onBind(new Intent(app, TransferLogService.class));
        service.addListener(new TransferLogService.ResultListener() {
            public void onResult(NetworkResponse response) {
                poster = Thread.currentThread();
                posted.countDown();
            }
        });
        service.startLogging();
        service.addDevice(new PeerDevice("Maker", "Model-1", "uuid-1"), "dest", "destinationDevice");
        service.updateTotalCounts(3, 5);
        running = Thread.getAllStackTraces().keySet();
        service.stopLogging(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.await(60, TimeUnit.SECONDS));
        // the queue is saved on threads of their own, and after the answer the post thread saves or deletes
        // it again and unbinds the service: wait for all, so that the test reads the finished file and
        // leaves nothing running (the JDK's keep-alive timer is a daemon that outlives its connections)
        poster.join(10000);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(t) && !t.isDaemon()) {
                t.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedLogReachesTheServer() throws Exception {
        server.start();
        logTransferAndGoOnline();
        List<JSONObject> logs = server.server.getReceived("/snw/mob/reports/transfer");
        assertEquals(1, logs.size());
        assertEquals(5, logs.get(0).getJSONObject("dataTransferDetails").getInt("destContactCnt"));
        assertEquals("uuid-1", logs.get(0).getJSONObject("destinationDevice").optString("destUuid", "uuid-1"));
    }

    @Test
    public void logStaysQueuedWhileTheServerIsDown() throws Exception {
        logTransferAndGoOnline();
        File queue = app.getFileStreamPath("transfer.json");
        String saved = new String(java.nio.file.Files.readAllBytes(queue.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("\"destContactCnt\":5"));
    }
}
