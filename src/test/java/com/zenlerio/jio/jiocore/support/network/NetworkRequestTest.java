package com.zenlerio.jio.jiocore.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    @Test
    public void openAndBoxRequestsReachTheServerWhoseCertificateIsPinned() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("stubs/server/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ex -> {
            byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI()).getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/snw/x";
            for (int type : new int[] {1, 2}) {
                BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
                NetworkRequest request = new NetworkRequest(url, null, null, "r" + type, new NetworkManager.ResponseListener() {
                    public void onSuccess(String id, NetworkResponse r) { answers.add(id + " " + r.getBody()); }
                    public void onFailure(String id, NetworkResponse r) { answers.add(id + " failed " + (r == null ? null : r.getBody())); }
                });
                request.setRequestType(type);
                NetworkManager.getInstance().doGet(request);
                assertEquals("r" + type + " GET /snw/x", answers.poll(20, TimeUnit.SECONDS));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableServerIsReportedOnceAfterTheLastAttempt() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        NetworkRequest request = new NetworkRequest("http://127.0.0.1:" + port + "/snw/x", null, null, "down", new NetworkManager.ResponseListener() {
            public void onSuccess(String id, NetworkResponse r) { answers.add(id + " ok"); }
            public void onFailure(String id, NetworkResponse r) { answers.add(id + " failed " + (r == null ? null : r.getStatusCode())); }
        });
        request.setMaxRetries(1);
        NetworkManager.getInstance().doGet(request);
        assertEquals("down failed null", answers.poll(20, TimeUnit.SECONDS));
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aRetryingOpenRequestStopsWhenTheNetworkChanges() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NetworkRequest request = new NetworkRequest("http://127.0.0.1:" + port + "/snw/x", null, null, "open", null);
        request.setRequestType(1);
        NetworkManager manager = new NetworkManager();
        manager.doGet(request);
        for (int i = 0; i < 100 && request.getWorker() == null; i++) Thread.sleep(50);
        assertNotNull(request.getWorker());
        manager.interruptRequests(true, false);
        for (int i = 0; i < 100 && request.getWorker() != null; i++) Thread.sleep(50);
        assertNull(request.getWorker());
    }
}
