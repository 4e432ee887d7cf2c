package com.zenlerio.jio.jiocore.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlerio.jio.jiocore.StoragePaths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TransferFileSessionTest {

    private static JSONObject announced(String path, long size) throws Exception {
        return new JSONObject().put("media.filepath", path).put("media.size", size);
    }

    private static void append(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void announcedFilesArriveOneByOneAndAShortFileIsResumed() throws Exception {
        JSONArray files = new JSONArray().put(announced("sdcard/DCIM/a.jpg", 3)).put(announced("sdcard/b.pdf", 2));
        TransferFileSession session = new TransferFileSession(files, true);

        TransferFile first = session.nextFile();
        assertEquals(new File(StoragePaths.transferDir, "sdcard/DCIM/a.jpg"), first);
        append(first, 2);
        assertNull(session.onFileComplete(first.getUniqueId(), 3));

        // still the first file, kept for resuming at its current length
        TransferFile again = session.nextFile();
        assertEquals(first, again);
        assertEquals(2, again.getLength());
        append(again, 1);
        assertEquals("sdcard/DCIM/a.jpg", session.onFileComplete(again.getUniqueId(), 3));

        TransferFile second = session.nextFile();
        assertEquals("sdcard/b.pdf", second.getRelativePath());
        append(second, 2);
        assertFalse(session.isComplete());
        assertEquals("sdcard/b.pdf", session.onFileComplete(second.getUniqueId(), 2));
        assertTrue(session.isComplete());
        assertNull(session.nextFile());
    }

    @Test
    public void aPathLeavingTheTransferFolderIsRefusedAndAPartialFileRestartsWithoutResume() throws Exception {
        assertNull(new TransferFileSession(new JSONArray().put(announced("../../escape.txt", 1)), false).nextFile());

        TransferFileSession session = new TransferFileSession(new JSONArray().put(announced("c.txt", 4)), false);
        TransferFile partial = session.nextFile();
        append(partial, 2);
        assertEquals(0, session.nextFile().getLength());
    }

    @Test
    public void aFileReportedCompleteTwiceCountsOnce() throws Exception {
        TransferFileSession session = new TransferFileSession(new JSONArray().put(announced("d.txt", 1)).put(announced("e.txt", 1)), true);
        TransferFile file = session.nextFile();
        append(file, 1);
        assertEquals("d.txt", session.onFileComplete(file.getUniqueId(), 1));
        assertNull(session.onFileComplete(file.getUniqueId(), 1));
        assertFalse(session.isComplete());
        assertEquals("e.txt", session.nextFile().getRelativePath());
    }
}
