package com.zenlerio.jio.jioswitch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.media.TableProvider;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.elements.DataClassCheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The sender's data list: choosing what to send, its per-kind screens, and the web share it leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class SenderListMergeClassesActivityTest {
    private ActivityController<JioSnwFileShareActivity> share;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        if (share != null) {
            share.pause().stop().destroy();
        }
        SharingState.setSharingEnabled(false);
    }

    /** A file on the phone, with its row in the given media table and in the files table. */
    static File media(Uri table, String dir, String name, String mime, int mediaType) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((name + " bytes").getBytes("UTF-8"));
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        row.put("title", name);
        row.put("_size", file.length());
        row.put("mime_type", mime);
        row.put("bucket_display_name", dir);
        row.put("datetaken", System.currentTimeMillis());
        row.put("is_music", 1);
        row.put("media_type", mediaType);
        row.put("parent", mediaType == 0 ? 0 : 99);
        Uri files = MediaStore.Files.getContentUri("external");
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
        if (!files.equals(table)) {
            RuntimeEnvironment.getApplication().getContentResolver().insert(files, row);
        }
        return file;
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static View row(SenderListMergeClassesActivity list, String label) {
        ListView rows = list.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView type = rows.getChildAt(i).findViewById(R.id.classType);
            if (type != null && label.equals(type.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Ticks a row, as a person does, and waits until its items are counted. */
    static void tick(final SenderListMergeClassesActivity list, final String label) throws Exception {
        assertTrue("no row " + label, waitFor(() -> row(list, label) != null));
        final View box = findBox(row(list, label));
        box.performClick();
        assertTrue(label + " not counted", waitFor(() -> ((DataClassCheckBox) findBox(row(list, label))).isChecked()
                && list.getSupportFragmentManager().findFragmentByTag("PleaseWaitDialogFragment") == null));
    }

    private static View findBox(View v) {
        if (v instanceof DataClassCheckBox) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View box = findBox(((android.view.ViewGroup) v).getChildAt(i));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }

    static SenderListMergeClassesActivity open(Intent intent) {
        return Robolectric.buildActivity(SenderListMergeClassesActivity.class, intent).setup().get();
    }

    private static Intent sendIntent() {
        return new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 0)
                .putExtra("com.zenlerio.jio.jioswitch.peer_type", 1);
    }

    @Test
    public void viewOnARowOpensItsSelectionListAndKeepsTheChoice() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM", "a.jpg", "image/jpeg", 1);
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "song.mp3", "audio/mpeg", 2);
        SenderListMergeClassesActivity list = open(sendIntent());
        tick(list, "Photos");
        tick(list, "Music");
        findBox(row(list, "Music")).performClick();
        waitFor(() -> false == ((DataClassCheckBox) findBox(row(list, "Music"))).isChecked());

        row(list, "Photos").findViewById(R.id.showapplist).performClick();

        assertTrue("the photo list did not open",
                waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("PHOTOLIST") != null));
        PhotoTransferManager photos = (PhotoTransferManager) BasePeerTransferActivity.transferManagers.get(13);
        assertEquals(1, photos.getPhotosToSend().size());
    }

    /** Home, Web share, Send to computer: the chosen kinds are shared, and a browser fetches each wanted file. */
    private void shareAndFetch(String[] kinds, File... wanted) throws Exception {
        WebShareSelectionActivity choice = Robolectric.buildActivity(WebShareSelectionActivity.class,
                new Intent().putExtra("com.zenlerio.jio.jioswitch.transfer_type", 2)).setup().get();
        choice.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SenderListMergeClassesActivity list = open(shadowOf(choice).getNextStartedActivity());
        for (String kind : kinds) {
            tick(list, kind);
        }
        list.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(JioSnwFileShareActivity.class.getName(), next.getComponent().getClassName());

        share = Robolectric.buildActivity(JioSnwFileShareActivity.class, next).setup();
        // the host's part: the phone's hotspot is up
        share.get().onHotSpotReady("127.0.0.1");
        for (File file : wanted) {
            final URL url = new URL("http://127.0.0.1:9999/download?path=" + URLEncoder.encode(file.getPath(), "UTF-8"));
            assertTrue(file.getName() + " not served",
                    waitFor(() -> ((HttpURLConnection) url.openConnection()).getResponseCode() == 200));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = url.openStream()) {
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
            }
            assertEquals(new String(Files.readAllBytes(file.toPath())), body.toString());
        }
    }

    @Test
    public void webShareOfFilesAloneServesAFile() throws Exception {
        File doc = media(MediaStore.Files.getContentUri("external"), "Documents", "report.pdf", "application/pdf", 0);
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "song.mp3", "audio/mpeg", 2);
        shareAndFetch(new String[] {"Files"}, doc);
    }

    @Test
    public void webShareWithMusicAndPhotosServesThem() throws Exception {
        media(MediaStore.Files.getContentUri("external"), "Documents", "report.pdf", "application/pdf", 0);
        File song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "song.mp3", "audio/mpeg", 2);
        File photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM", "a.jpg", "image/jpeg", 1);
        shareAndFetch(new String[] {"Photos", "Music", "Files"}, song, photo);
    }
}
