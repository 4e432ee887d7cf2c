package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class PhotoTransferManagerTest {

    @Test
    public void receivedPhotoIsMovedIntoItsAlbumScannedAndDescribed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        PhotoTransferManager receiver = new PhotoTransferManager();
        PhotoInfo info = new PhotoInfo(new JSONObject().put("media.filepath", "/DCIM/Trip/a.jpg").put("album.name", "DCIM/Trip")
                .put("media.filename", "a.jpg").put("media.displayname", "a.jpg").put("media.title", "Beach"));
        receiver.onObjectReceived(info);
        File tmp = new File(StoragePaths.transferDir, "/DCIM/Trip/a.jpg");
        tmp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(new byte[] { 1, 2, 3 });
        }

        File saved = receiver.createFile("/DCIM/Trip/a.jpg", null, 3, 0);

        assertEquals(new File(JioMediaManager.externalStorageDir, "DCIM/Trip/a.jpg").getCanonicalPath(), saved.getCanonicalPath());
        assertTrue(saved.exists());
        assertFalse(tmp.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        // the scanner's row then gets the sender's details
        ContentValues scanned = new ContentValues();
        scanned.put("_data", saved.getAbsolutePath());
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned);
        receiver.createScanListener(info).onScanCompleted(saved.getAbsolutePath(), row);
        Cursor c = app.getContentResolver().query(row, new String[] { "_display_name" }, null, null, null);
        c.moveToFirst();
        assertEquals("a.jpg", c.getString(0));
        assertEquals(1, receiver.itemsTransferred);
    }

    @Test
    public void senderCountsOnlyReadableNonEmptyPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        File dir = new File(JioMediaManager.externalStorageDir, "DCIM");
        dir.mkdirs();
        File photo = new File(dir, "p.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[5]);
        }
        File empty = new File(dir, "empty.jpg");
        empty.createNewFile();
        for (File f : new File[] { photo, empty, new File(dir, "gone.jpg") }) {
            ContentValues row = new ContentValues();
            row.put("_data", f.getAbsolutePath());
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        final long[] counted = new long[2];
        new PhotoTransferManager().countItems((type, items, bytes) -> { counted[0] = items; counted[1] = bytes; });
        assertEquals(1, counted[0]);
        assertEquals(5, counted[1]);
    }

    @Test
    public void aFileNameLeavingTheTransferFolderIsRefused() throws Exception {
        PhotoTransferManager receiver = new PhotoTransferManager();
        File outside = new File(StoragePaths.transferDir.getParentFile(), "x.jpg");
        outside.getParentFile().mkdirs();
        new FileOutputStream(outside).close();
        receiver.createFile("../x.jpg", null, 0, 0);
        assertTrue(outside.exists());
        assertEquals(0, receiver.itemsTransferred);
        assertEquals(1, receiver.itemsProcessed);
    }
}
