/*
 * Receives one incoming file into the storage directory. The constructor checks the path, prepares
 * the file and opens an appending stream that feeds an MD5 digest. Each writeData call appends a
 * block and reports the on-disk length. Once that length reaches the header's size, it finishes
 * the digest, compares it with the expected value if one is known, reports the rate and closes the
 * stream. The expected digest may arrive before or after completion, so setExpectedDigest and
 * complete each check whether the other value exists. After cleanup, further writes are only
 * logged.
 */
package com.zenlerio.jio.otg.transfer;

import com.zenlerio.jio.otg.DebugLogger;
import com.zenlerio.jio.otg.UsbService;
import com.zenlerio.jio.otg.Utils;
import com.zenlerio.jio.otg.accessory.TransferListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages an in transfer.
 */
public class TransferFile
{
  private final static DebugLogger log = DebugLogger.getInstance();

  private final File file;

  private String transferId;

  private String expectedDigest;

  private String computedDigest;

  private final long totalSize;

  private final long startOffset;

  private final DigestOutputStream digestStream;

  private final MessageDigest digest;

  private final TransferListener listener;

  private final long startNanos = System.nanoTime();

  private final AtomicBoolean closed = new AtomicBoolean(false);

  private long bytesWritten = 0;

  /**
   * Passed unchanged to onComplete; nothing here updates it.
   */
  private double[] rateStats = new double[] {999, 0};

  public TransferFile(
      int fileNumber,
      FileHeader header,
      boolean enableDigest,
      TransferListener listener)
      throws
      FileNotFoundException,
      NoSuchAlgorithmException
  {
    this.listener = listener;

    totalSize = header.getSize();
    startOffset = header.getStartByte();
    // The check runs before prepareFile, so a path that escapes storage is rejected before
    // anything is deleted or created.
    requireInStorage(header.getPath());
    file = prepareFile(header.getPath());

    digest = MessageDigest.getInstance("MD5");
    // Append mode opens the file that prepareFile cleared, or the partial file when resuming. The digest covers only bytes
    // written through this stream.
    digestStream = new DigestOutputStream(
        new FileOutputStream(file, true),
        digest);

    // A mismatch is only logged; writing still begins at the current end of the file.
    if (header.getStartByte() != file.length()) {
      log.error(
          "TransferFile",
          "TransferFile: we want to start at byte "
              + startOffset
              + " of a file that is "
              + file.length()
              + " bytes long - do we have overlapping or missing bytes?");
    }
    // With the digest turned off, bytes still reach the file but the digest stays unchanged.
    digestStream.on(enableDigest);
    closed.set(false);
  }

  /**
   * Log status and status report.
   */
  private void complete()
  {
    // digest() finishes the hash and resets it, so this value is computed once per completion.
    computedDigest = Utils.toHex(digest.digest());
    log.debug("TransferFile", "completeFile: " + computedDigest);
    if (expectedDigest != null) {
      verifyDigest();
    }

    // The rate uses bytesWritten, which only addBytesWritten advances; the bytes passed to
    // writeData do not count toward it.
    double bps = Utils.computeRate(
        startNanos,
        System.nanoTime(),
        bytesWritten);
    listener.onComplete(transferId, file.length(), bps, rateStats);
    cleanup();
  }

  private void verifyDigest()
  {
    boolean match =
        computedDigest != null && computedDigest.equals(expectedDigest);
    if (!match) {
      String message = "MD5 MISMATCH!\n"
          + "expected \""
          + expectedDigest
          + "\"\n"
          + "calculated \""
          + computedDigest
          + "\"";
      listener.onError(transferId, message);
    }
  }

  public void addBytesWritten(int len)
  {
    bytesWritten += len;
    // Progress counts from the resume point: starting at 1000 with 500 bytes added reports 1500 of
    // totalSize.
    listener.onProgress(transferId, startOffset + bytesWritten, totalSize);
  }

  public void setTransferId(String transferId)
  {
    this.transferId = transferId;
  }

  public String getFilePath()
  {
    return file.getAbsolutePath();
  }

  public String getTransferId()
  {
    return transferId;
  }

  long getStartOffset()
  {
    return startOffset;
  }

  public boolean isDigestMatched()
  {
    return expectedDigest != null && expectedDigest.equals(computedDigest);
  }

  public void notifyStarted()
  {
    listener.onStart(transferId, startOffset, totalSize);
  }

  /**
   * Ensures the path resolves to a location inside the storage directory.
   */
  private static void requireInStorage(String path)
      throws FileNotFoundException
  {
    try {
      File base = new File(UsbService.storageDirectory, "").getCanonicalFile();
      File target = new File(UsbService.storageDirectory, path)
          .getCanonicalFile();
      // The walk starts at the parent, so only paths strictly below the base pass. Canonical forms
      // resolve ".." and symbolic links, so "../x" lands outside the base and falls through to the
      // exception.
      for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
        if (f.equals(base)) {
          return;
        }
      }
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    throw new FileNotFoundException(
        "path outside storage directory: " + path);
  }

  /**
   * Deletes any existing file at the path unless resuming from a
   * non-zero start byte, and creates the storage
   * directory if it doesn't exist; the file itself is created by
   * FileOutputStream.
   *
   * @return file to write
   */
  private File prepareFile(String path)
  {
    File file = new File(UsbService.storageDirectory, path);
    // Only a fresh transfer (start 0) deletes an existing file; a resume keeps it for appending.
    if (file.exists() && startOffset == 0) {
      file.delete();
    }

    File storageDirectory = file.getParentFile();
    if (!storageDirectory.isDirectory()) {
      storageDirectory.mkdirs();
    }

    return file;
  }

  long getTotalSize()
  {
    return totalSize;
  }

  public void writeData(byte[] data)
  {
    boolean closed = this.closed.get();
    if (closed) {
      log.error("TransferFile", "save: digest output stream is closed");
    } else {
      try {
        digestStream.write(data, 0, data.length);
        // FileOutputStream does not buffer, so the file length already includes this block when it
        // is compared with totalSize.
        long size = file.length();
        listener.onChunkWritten(transferId, size, totalSize);
        // With a totalSize of 0 or -1, the first write completes the transfer.
        if (size >= totalSize) {
          complete();
        }
      } catch (IOException e) {
        log.error("TransferFile", "save: " + e.toString());
        listener.onError(transferId, e.getMessage());
      }
    }
  }

  public void setExpectedDigest(String digest)
  {
    this.expectedDigest = digest;
    if (computedDigest != null) {
      verifyDigest();
    }
  }

  public void cleanup()
  {
    log.debug("TransferFile", "cleanup:");

    try {
      closed.set(true);
      digest.reset();
      digestStream.close();
    } catch (IOException e) {
      log.error("TransferFile", "cleanup: " + e.toString());
    }
  }
}
