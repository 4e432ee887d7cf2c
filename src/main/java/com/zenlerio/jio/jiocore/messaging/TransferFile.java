/*
 * Extends File with the relative path it was built from, the size the transfer expects and a
 * string id. The constructor creates missing parent directories, so a caller can write to the file
 * straight away.
 */
package com.zenlerio.jio.jiocore.messaging;

import java.io.File;

/**
 * Used to wrap the file to be transferred with additional deducted data
 *
 */
public class TransferFile extends File {

    private final String relativePath;
    private final long expectedSize;
    private final String uniqueId;

    TransferFile(File parentDir, String relativePath, long expectedSize) {
        super(parentDir, relativePath);
        // java.io.File hashes by path, so two instances for the same path get the same id.
        // TransferFileSession uses this id as its map key.
        this.uniqueId = String.valueOf(hashCode());
        this.relativePath = relativePath;
        this.expectedSize = expectedSize;
        File parent = getParentFile();
        if (!parent.isDirectory()) {
            parent.mkdirs();
        }
    }

    public String getAbsolutePath2() {
        return super.getAbsolutePath();
    }

    public long getLength() {
        return super.length();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    /**
     * A missing file has length 0. For example, with 500 bytes expected, the file counts as
     * complete once it holds 500 or more bytes.
     */
    public boolean isComplete() {
        return length() >= expectedSize;
    }
}
