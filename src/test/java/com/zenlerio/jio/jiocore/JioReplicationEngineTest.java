package com.zenlerio.jio.jiocore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.model.FileObject;
import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.wifi.WifiDirectService;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two phones on this machine: a sending engine and a receiving engine, each over its own
 * Wi-Fi Direct service, joined by TCP on 127.0.0.1 the way a phone joins an iPhone.
 */
@RunWith(RobolectricTestRunner.class)
public class JioReplicationEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final List<String> screen = new CopyOnWriteArrayList<>();
    private final List<File> savedFiles = new CopyOnWriteArrayList<>();
    private final ArrayList<WifiDirectService> wifiServices = new ArrayList<>();
    private final ClientListener screenListener = new ClientListener() {
        @Override public void onTransferCompleteConfirmed() { screen.add("ready"); }
        @Override public void onShowScreen(int aScreenType) { }
        @Override public void onPrepareToReceive(TransferProgress aSetup) { screen.add("prepare"); }
        @Override public void onTransferComplete() { screen.add("complete"); }
        @Override public void onTransferCancel() { screen.add("cancel"); }
    };
    private JioReplicationEngine sendingEngine;
    private JioReplicationEngine receivingEngine;

    @After
    public void tearDown() {
        sendingEngine.stopPeerConnectionService();
        receivingEngine.stopPeerConnectionService();
        for (WifiDirectService wifi : wifiServices) {
            wifi.onDestroy();
        }
        JioReplicationClient.getInstance().unsetClientListener(screenListener);
        sender.shutdownNow();
        System.clearProperty("jioswitch.wifi.port");
    }

    @Test
    public void senderAndReceiverExchangeAnObjectAndAFile() throws Exception {
        connect();
        // the manifest tells the receiver's screen to prepare
        String manifest = new JSONObject().put("data.type", 101).toString();
        sender.submit(() -> sendingEngine.sendTransferBegin(manifest));
        waitFor(() -> screen.contains("prepare"));

        byte[] content = new byte[300000];
        new Random(3).nextBytes(content);
        File document = new File(app.getCacheDir(), "report.pdf");
        Files.write(document.toPath(), content);
        FileObject metadata = new FileObject(new JSONObject().put("media.filepath", document.getAbsolutePath()).put("media.filename", "report.pdf"));
        Future<Boolean> objectSent = sender.submit(() -> sendingEngine.sendMessage(metadata));
        waitFor(objectSent::isDone);
        assertTrue("object not confirmed", objectSent.get());

        Future<ArrayList<String>> announced = sender.submit(() -> sendingEngine.replicateFiles(new ArrayList<>(Collections.singletonList(document.getAbsolutePath()))));
        waitFor(announced::isDone);
        assertEquals(null, announced.get());
        // the receiver asks for the file and its manager saves it; then the sender ends
        waitFor(() -> !savedFiles.isEmpty());
        assertEquals("report.pdf", savedFiles.get(0).getName());
        assertArrayEquals(content, Files.readAllBytes(savedFiles.get(0).toPath()));
        sender.submit(sendingEngine::sendTransferComplete);
        waitFor(() -> screen.contains("complete"));
    }

    @Test
    public void cancelFromTheSenderReachesTheReceiversScreen() throws Exception {
        connect();
        Future<?> cancelled = sender.submit(sendingEngine::sendTransferCancel);
        waitFor(() -> screen.contains("cancel") && cancelled.isDone());
    }

    /**
     * The two phones, the receiver's side of the app (the client, its screen and the documents'
     * manager), and the sender connected to the receiver.
     */
    private void connect() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JioReplicationEngine.getLocalDevice().setWifiDirectId("02:00:00:00:00:0b");
        int receiverPort = freePort();
        receivingEngine = startEngine(receiverPort);
        sendingEngine = startEngine(freePort());

        JioReplicationClient client = JioReplicationClient.getInstance();
        receivingEngine.setDelegate(client);
        client.setClientListener(screenListener);
        client.addTransferListener(new JioFileManager() {
            @Override
            public File createFile(String filePath, byte[] checksum, long size, int dataType) {
                File file = super.createFile(filePath, checksum, size, dataType);
                savedFiles.add(file);
                return file;
            }
        });

        PeerDevice receiverPhone = new PeerDevice(new JSONObject().put("os", "iOS").put("ipAddress", "127.0.0.1")
                .put("port", receiverPort).put("wifiDirectId", "02:00:00:00:00:0a").put("model", "receiver"));
        sendingEngine.setUiHandler(new Handler(Looper.getMainLooper(), msg -> screen.add("ui " + msg.what)));
        sendingEngine.connectWithDevice(receiverPhone);
        // 23: the receiver confirmed the connection
        waitFor(() -> screen.contains("ui 23"));
    }

    /**
     * An engine with a Wi-Fi Direct service of its own, whose TCP server listens on the given
     * port; this test plays the system that starts and binds the services.
     */
    private JioReplicationEngine startEngine(int port) throws Exception {
        System.setProperty("jioswitch.wifi.port", String.valueOf(port));
        WifiDirectService wifi = Robolectric.buildService(WifiDirectService.class).create().get();
        wifiServices.add(wifi);
        ComponentName name = new ComponentName(app, WifiDirectService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, wifi.onBind(new Intent(app, WifiDirectService.class)));
        JioReplicationEngine engine = Robolectric.buildService(JioReplicationEngine.class).create().get();
        engine.useWifiDirectManager(1);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (name.equals(started.getComponent())) {
                wifi.onStartCommand(started, 0, 1);
            }
        }
        waitFor(engine::isUsingWifiDirectService);
        return engine;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
