package com.zenlerio.jio.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Wi-Fi transport over loopback. One controller dials its own server port: the dialling end
 * ("LOCAL") and the accepted end ("PEER") act as the two phones.
 */
@RunWith(RobolectricTestRunner.class)
public class NioChannelControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(4, 100, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private NioChannelController controller;

    @After
    public void tearDown() {
        controller.stop();
        pool.shutdownNow();
        System.clearProperty("jioswitch.wifi.port");
    }

    @Test
    public void handshakeJsonBothWaysAndFile() throws Exception {
        System.setProperty("jioswitch.wifi.port", "0"); // a free port: another test's service may hold 64242
        controller = new NioChannelController(pool);
        controller.setDefaultConnectionResponse("{\"deviceName\":\"peer phone\"}");
        controller.setConnectionListener(new Peer());
        controller.setDataTransferListener(new Peer());
        controller.start();
        assertTrue("port taken?", controller.isRunning());
        int port = controller.getServerPort();

        // connection request: the answer carries the device description and the public key
        controller.createSecurePeerTcpConnection("LOCAL", "PEER", InetAddress.getByName("127.0.0.1"), port, false);
        JSONObject answer = (JSONObject) next();
        assertEquals("peer phone", answer.getString("deviceName"));
        assertEquals(port, answer.getInt("port"));

        // RSA/AES key exchange
        controller.securePeerTcpConnection("LOCAL", "PEER", false);
        assertEquals(2, next());

        // encrypted JSON both ways
        controller.sendJSON("PEER", new JSONObject().put("methodName", "connect"));
        assertEquals("connect", ((JSONObject) next()).getString("methodName"));
        controller.sendJSON("LOCAL", new JSONObject().put("methodName", "transferManifest"));
        assertEquals("transferManifest", ((JSONObject) next()).getString("methodName"));

        // a file of more than one 256 KiB part, pulled by the receiving end
        byte[] content = new byte[600000];
        new Random(7).nextBytes(content);
        File source = tmp.newFile("source.bin");
        Files.write(source.toPath(), content);
        File target = new File(tmp.getRoot(), "target.bin");
        JSONObject request = new JSONObject().put("methodName", "requestFile").put("path", source.getPath());
        assertTrue(controller.requestFile("PEER", "file-1", target.getPath(), content.length, request.toString()));
        JSONObject asked = (JSONObject) next();
        assertTrue(controller.sendFile("LOCAL", asked.getString("path"), 0));
        Object done;
        while (!((done = next()) instanceof Long)) {
            // progress counters and the start event
        }
        assertEquals((long) content.length, done);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    /** Connects the two ends over a secured channel, reporting each file's start and progress by name. */
    private void connectReportingFileEvents() throws Exception {
        System.setProperty("jioswitch.wifi.port", "0");
        controller = new NioChannelController(pool);
        controller.setDefaultConnectionResponse("{\"deviceName\":\"peer phone\"}");
        controller.setConnectionListener(new Peer());
        controller.setDataTransferListener(new Peer() {
            @Override public void onFileProgress(String fileReference, long bytesDone, long bytesTotal) { events.add("counter " + fileReference); }
            @Override public void onFileStart(String fileReference, String info, long bytesDone, long bytesTotal) { events.add("start " + fileReference); }
        });
        controller.start();
        controller.createSecurePeerTcpConnection("LOCAL", "PEER", InetAddress.getByName("127.0.0.1"), controller.getServerPort(), false);
        next();
        controller.securePeerTcpConnection("LOCAL", "PEER", false);
        assertEquals(2, next());
    }

    @Test
    public void aChunkThatCannotBeWrittenIsNotReportedAsProgressOrAsAReceivedFile() throws Exception {
        connectReportingFileEvents();

        // the first file's path is taken by a folder, longer than the file, so its one part can't be written
        File source = tmp.newFile("source.bin");
        Files.write(source.toPath(), new byte[1000]);
        File folder = tmp.newFolder("taken");
        String request = new JSONObject().put("methodName", "requestFile").put("path", source.getPath()).toString();
        assertTrue(controller.requestFile("PEER", "file-1", folder.getPath(), 1000, request));
        controller.sendFile("LOCAL", ((JSONObject) next()).getString("path"), 0);
        while (!("start " + folder.getPath()).equals(next())) {
            // the sending end's start and progress
        }
        // the receiving end is writing that part now; asking for the next file waits till it is done
        File target = new File(tmp.getRoot(), "target.bin");
        assertTrue(controller.requestFile("PEER", "file-2", target.getPath(), 1000, request));
        Object event;
        while (!((event = next()) instanceof Long)) {
            assertNotEquals("progress for an unwritten part", "counter file-1", event);
            if (event instanceof JSONObject) {
                controller.sendFile("LOCAL", ((JSONObject) event).getString("path"), 0);
            }
        }
        assertEquals("the first file received is the second one", 1000L, event);
        assertEquals(1000, target.length());
    }

    @Test
    public void aFileSentRightAfterAnotherIsSentByItsOwnWorkers() throws Exception {
        connectReportingFileEvents();

        // an empty file has no part, so its workers are still waiting for one when the next file starts
        File empty = tmp.newFile("empty.bin");
        File second = tmp.newFile("second.bin");
        Files.write(second.toPath(), new byte[100000]);
        assertTrue(controller.sendFile("LOCAL", empty.getPath(), 0));
        assertEquals("start " + empty.getPath(), next());
        assertTrue(controller.sendFile("LOCAL", second.getPath(), 0));
        Object event;
        while (!("counter " + second.getPath()).equals(event = next())) {
            assertNotEquals("the empty file's workers sent the next file's part", "counter " + empty.getPath(), event);
        }
    }

    @Test
    public void aFilesStartIsReportedBeforeWorkQueuedAheadOfIt() throws Exception {
        // the receiving screen counts a file to the kind its start named, so the start may not
        // wait in the pool behind the completion of the file before it
        ThreadPoolExecutor busy = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        CountDownLatch release = new CountDownLatch(1);
        busy.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        controller = new NioChannelController(busy);
        controller.setDataTransferListener(new Peer());
        controller.onFileStart("file-2", 0, 10);
        assertEquals("start", events.poll());
        release.countDown();
        busy.shutdown();
    }

    @Test
    public void aRefusedConnectionIsReportedAsFailed() throws Exception {
        System.setProperty("jioswitch.wifi.port", "0");
        controller = new NioChannelController(pool);
        controller.setConnectionListener(new Peer());
        controller.start();
        int closedPort;
        try (ServerSocket nobodyListens = new ServerSocket(0)) {
            closedPort = nobodyListens.getLocalPort();
        }
        // the screen waits for a state; a peer that refuses the call must end that wait
        controller.createSecurePeerTcpConnection("LOCAL", "PEER", InetAddress.getByName("127.0.0.1"), closedPort, false);
        assertEquals(5, next());
    }

    private Object next() throws InterruptedException {
        Object event = events.poll(20, TimeUnit.SECONDS);
        assertTrue("timed out", event != null);
        return event;
    }

    /** The app's side: each callback this test waits for is queued; the others are not used. */
    private class Peer implements WifiP2pListener, WifiStatsListener {
        @Override public void onStateChanged(int connState) { events.add(connState); }
        @Override public void onJsonMessage(String src, JSONObject jsonObject) { events.add(jsonObject); }
        @Override public void onJsonReceived(JSONObject json) { events.add(json); }
        @Override public void onFileComplete(String fileReference, long totalBytes) { events.add(totalBytes); }
        @Override public void onFileProgress(String fileReference, long bytesDone, long bytesTotal) { events.add("counter"); }
        @Override public void onFileStart(String fileReference, String info, long bytesDone, long bytesTotal) { events.add("start"); }
        @Override public void onErrorCode(int errorCode, String message) { events.add("error " + message); }
        @Override public void onThisDeviceChanged(WifiP2pDevice thisDevice) { }
        @Override public void onConnectionInfo(WifiP2pInfo p2pInfo, WifiP2pGroup p2pGroup) { }
        @Override public void onInfo(String message) { }
        @Override public void onServiceAvailable(String instanceName, Map<String, String> txtRecordMap, WifiP2pDevice srcDevice) { }
        @Override public void onPeerListUpdated(ArrayList<WifiP2pDevice> peerList) { }
        @Override public void onEnabledChanged(boolean enabled) { }
        @Override public void onDiscoveringChanged(boolean discovering) { }
    }
}
