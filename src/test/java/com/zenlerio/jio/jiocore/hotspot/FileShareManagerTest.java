package com.zenlerio.jio.jiocore.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web share server on 127.0.0.1:9999, as a browser on the other phone uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileShareManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CountDownLatch downloaded = new CountDownLatch(1);
    private FileShareManager manager;

    @After
    public void tearDown() {
        manager.stopServer();
        SharingState.setSharingEnabled(false);
    }

    @Test
    public void sharedFileIsDownloadedWithItsBytes() throws Exception {
        byte[] content = "holiday photo bytes".getBytes(StandardCharsets.UTF_8);
        File shared = tmp.newFile("IMG_1.jpg");
        Files.write(shared.toPath(), content);
        startSharing(shared);

        HttpURLConnection c = get("/download?path=" + URLEncoder.encode(shared.getPath(), "UTF-8") + "&fileName=holiday.jpg");
        assertEquals(200, c.getResponseCode());
        assertEquals("attachment; filename=\"holiday.jpg\"", c.getHeaderField("Content-Disposition"));
        assertArrayEquals(content, readAll(c.getInputStream()));
        assertTrue("download end not reported", downloaded.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void onlyListedFilesAndThumbnailsAreServed() throws Exception {
        File shared = tmp.newFile("listed.txt");
        File other = tmp.newFile("secret.txt");
        startSharing(shared);

        assertEquals(400, get("/download?path=" + URLEncoder.encode(other.getPath(), "UTF-8")).getResponseCode());
        assertEquals(400, get("/getThumbnail?thumbnailPath=" + URLEncoder.encode(other.getPath(), "UTF-8")).getResponseCode());
        assertEquals(400, get(other.getPath()).getResponseCode());
    }

    @Test
    public void uploadIsSavedInSharedFilesOnlyWhileReceiving() throws Exception {
        startSharing(tmp.newFile("listed.txt"));
        byte[] content = "sent from a browser".getBytes(StandardCharsets.UTF_8);
        File saved = new File(Environment.getExternalStoragePublicDirectory("JioSwitch/SharedFiles"), "note.txt");

        assertEquals(400, upload("note.txt", content));
        assertFalse(saved.exists());

        SharingState.setSharingEnabled(true);
        assertEquals(200, upload("note.txt", content));
        // the browser's closing status waits for the saves to end
        HttpURLConnection status = get("/transferStatus");
        status.setRequestProperty("transfertype", "send");
        status.setRequestProperty("currentfilecount", "1");
        status.setRequestProperty("totalfilecount", "1");
        status.setRequestProperty("datatypecountlist", "[{\"dataType\":\"7\",\"count\":\"1\"}]");
        assertEquals(200, status.getResponseCode());
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    private int upload(String name, byte[] content) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    private void startSharing(File shared) throws Exception {
        manager = new FileShareManager(RuntimeEnvironment.getApplication(), new FileShareManager.ShareStatusListener() {
            @Override public void onTransferStatus(String transferType, String dataTypeCountList, String status) { }
            @Override public void onServerStopped() { downloaded.countDown(); }
            @Override public void onPleaseWaitShown() { }
            @Override public void onPleaseWaitDismissed() { }
        });
        manager.setPendingFutures(new ArrayList<>(Collections.singletonList(new JSONObject().put("path", shared.getPath()))));
        manager.setFileList(new ArrayList<>());
        manager.startServer();
    }

    private HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:9999" + path).openConnection();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
