package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.model.AudioObject;
import com.zenlerio.jio.jiocore.model.FileObject;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Music and documents: the received file goes where its kind is kept and is scanned. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void download(String path) throws Exception {
        File tmp = new File(StoragePaths.transferDir, path);
        tmp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(new byte[] { 1, 2 });
        }
    }

    private static JSONObject meta(String path, String album, String name) throws Exception {
        return new JSONObject().put("media.filepath", path).put("album.name", album).put("media.filename", name)
                .put("media.displayname", name);
    }

    @Test
    public void musicGoesIntoTheMusicFolder() throws Exception {
        JioAudioManager receiver = new JioAudioManager();
        receiver.onObjectReceived(new AudioObject(meta("/Music/Queen/song.mp3", "Queen", "song.mp3")));
        download("/Music/Queen/song.mp3");

        File saved = receiver.createFile("/Music/Queen/song.mp3", null, 2, 0);

        assertEquals(new File(JioAudioManager.musicDir, "Queen/song.mp3")
                .getCanonicalPath(), saved.getCanonicalPath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void documentsGoUnderTheAppFolderButNeverOutsideIt() throws Exception {
        JioFileManager receiver = new JioFileManager();
        receiver.onObjectReceived(new FileObject(meta("/Download/a.pdf", "Download", "a.pdf")));
        download("/Download/a.pdf");
        File saved = receiver.createFile("/Download/a.pdf", null, 2, 0);
        assertEquals(new File(JioMediaManager.externalStorageDir, "JioSwitch/Download/a.pdf").getCanonicalPath(),
                saved.getCanonicalPath());
        assertTrue(saved.exists());

        receiver.onObjectReceived(new FileObject(meta("/b.pdf", "../..", "b.pdf")));
        assertEquals(null, receiver.createFile("/b.pdf", null, 2, 0));
    }
}
