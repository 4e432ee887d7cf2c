/*
 * Tracks a receiving-side multi-file transfer, described by a JSON array of entries with
 * "media.filepath" and "media.size". nextFile builds a TransferFile under StoragePaths.transferDir
 * for the entry at the current index and records its id with the source path in requestedPaths.
 * onFileComplete removes that entry and advances the index only when the file on disk has reached
 * the given size. isComplete turns true when the index equals the entry count. Calls are expected
 * in the cycle nextFile then onFileComplete. Calling nextFile again before completion returns the
 * same entry.
 */
package com.zenlerio.jio.jiocore.messaging;

import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to accumulate session details for a file-transfer
 *
 */
public class TransferFileSession {

    private static final FileLogger logger = FileLogger.getInstance();

    private final int fileCount;
    private final JSONArray files;
    /**
     * Maps TransferFile ids to relative source paths. nextFile fills it inside the lock, and
     * onFileComplete and describe read it outside the lock.
     */
    private final HashMap<String, String> requestedPaths = new HashMap<>();
    private final boolean resumeSupported;
    /**
     * Advanced only by onFileComplete.
     */
    private final AtomicInteger currentIndex;

    public TransferFileSession(JSONArray files, boolean resume) {
        this.files = files;
        fileCount = files.length();
        resumeSupported = resume;
        currentIndex = createIndex();
        logger.error("TransferFileSession", "new TransferFileSession instance");
    }

    private AtomicInteger createIndex() {
        return new AtomicInteger(0);
    }

    public boolean isComplete() {
        logger.info("TransferFileSession", "isComplete: mNumFiles " + fileCount + ", mCurrentFileIndex " + currentIndex.get());
        // An empty files array is complete from the start, because 0 == 0.
        return currentIndex.get() == fileCount;
    }

    public TransferFile nextFile() {
        logger.info("TransferFileSession", "nextFile: mNumFiles " + fileCount + ", mCurrentFileIndex " + currentIndex.get());
        TransferFile transferFile = null;
        int index;
        // Locks on the index object so that reading the index and building the file for it happen
        // as one step.
        synchronized (currentIndex) {
            index = currentIndex.get();
            if (index < fileCount) {
                try {
                    JSONObject file = files.getJSONObject(index);
                    String srcFilepath = file.getString("media.filepath");
                    long fileSize = file.getLong("media.size");
                    logger.debug("TransferFileSession", "nextFile: #" + index + "/" + fileCount + " file "
                            + srcFilepath + ", expected size " + fileSize);
                    // Rejects paths that resolve outside the transfer folder, such as "../x". This
                    // returns null without advancing the index, so the next call tries the same
                    // entry.
                    if (!isInsideTransferDir(srcFilepath)) {
                        logger.error("TransferFileSession", "nextFile: path outside transfer folder " + srcFilepath);
                        return null;
                    }
                    transferFile = new TransferFile(StoragePaths.transferDir, srcFilepath, fileSize);
                    // Without resume support, an existing file is deleted so the transfer writes
                    // from empty. With resume support, it is kept.
                    if (transferFile.exists() && !resumeSupported) {
                        // delete exisiting if no resume support
                        transferFile.delete();
                    }
                    requestedPaths.put(transferFile.getUniqueId(), srcFilepath);

                } catch (JSONException je) {
                    // On a malformed entry, the method returns null and the index stays where it
                    // was.
                    logger.error("TransferFileSession", "nextFile: PROBLEM " + je.toString());
                }
            }
        }
        logger.info("TransferFileSession", "nextFile: " + index + " of " + fileCount);
        return transferFile;
    }

    /**
     * Canonicalizes both paths so that ".." and symbolic links are resolved before the prefix
     * test. Appending the separator stops a sibling such as "transfer2" from matching "transfer".
     * An IOException counts as outside.
     */
    private static boolean isInsideTransferDir(String relativePath) {
        File baseDir = (StoragePaths.transferDir != null) ? StoragePaths.transferDir : new File("");
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(StoragePaths.transferDir, relativePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public String describe() {
        return "[currently @" + currentIndex.get() + " of " + fileCount + " files, requested id:paths {"
                + requestedPaths + "}, peer " + (resumeSupported ? "supports" : "does not support") + " file resume]";
    }

    /**
     * For example, if nextFile gave id "123" for "a/b.jpg" and onFileComplete("123", 500) finds
     * 500 bytes on disk, it returns "a/b.jpg" and moves the index from 0 to 1. The mapping is
     * removed before the size check, so after a short file a retry with the same id returns null.
     * An unknown id also returns null.
     */
    public String onFileComplete(String id, long fileSize) {
        logger.info("TransferFileSession", "onFileComplete: id " + id + ", fileSize " + fileSize);
        String srcFilepath = requestedPaths.remove(id);
        logger.info("TransferFileSession", "onFileComplete: srcFilepath " + srcFilepath);
        if (srcFilepath == null) {
            return null;
        }
        File transferFile = new File(StoragePaths.transferDir, srcFilepath);
        if (transferFile.exists() && transferFile.length() >= fileSize) {
            int nextIndex = currentIndex.incrementAndGet();
            logger.info("TransferFileSession", "onFileComplete: nextIndex " + nextIndex);
            return srcFilepath;
        }
        logger.info("TransferFileSession", "onFileComplete: file exists? " + transferFile.exists());
        logger.info("TransferFileSession", "onFileComplete: file length " + transferFile.length());
        logger.info("TransferFileSession", "onFileComplete: fileSize " + fileSize);
        return null;
    }

}
