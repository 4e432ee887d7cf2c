package com.zenlerio.jio.jiocore.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShareManagerTest {
    private final AppShareManager manager = new AppShareManager(RuntimeEnvironment.getApplication(), null);

    @After
    public void tearDown() {
        manager.stopServer();
    }

    @Test
    public void browserGetsTheIndexPage() throws Exception {
        manager.startServer();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/").openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/html"));
        String page = read(c.getInputStream());
        assertTrue(page, page.contains("href=\"/downloadAPK/\""));
    }

    @Test
    public void startWorksAgainAfterAStartOnABusyPort() throws Exception {
        try (ServerSocket busy = new ServerSocket(9999)) {
            manager.startServer();
        }
        manager.startServer();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/").openConnection();
        assertEquals(200, c.getResponseCode());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n = in.read(b); n >= 0; n = in.read(b)) out.write(b, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
