/*
 * Bundles a UsbMessage with an optional file name and byte counts, plus a flush flag derived from
 * an integer mode. getData returns the message's framed bytes. toString prints the message's own
 * description when no file name is set, and otherwise the name, position and message.
 */
package com.zenlerio.jio.otg.transfer;

import java.util.Locale;

/**
 * Status on one or multiple files transfer.
 */
public class TransferReport
{
  private final String fileName;

  private final long totalBytes;

  private final long sentBytes;

  private final UsbMessage message;

  private final boolean flush;

  /**
   * Message-only constructor.
   */
  public TransferReport(UsbMessage message, int flushMode)
  {
    fileName = null;
    // The message-only form carries zero counts and a null name, and the null name is what makes
    // toString choose describe.
    totalBytes = sentBytes = 0;
    this.message = message;
    // Only flushMode 1 sets this flag, and shouldFlush returns it whether or not a file
    // name is set.
    flush = flushMode == 1;
  }

  public String getFileName()
  {
    return fileName;
  }

  public long getSentBytes()
  {
    return sentBytes;
  }

  public long getTotalBytes()
  {
    return totalBytes;
  }

  public byte[] getData()
  {
    // Every call builds a new framed array through UsbMessage.toBytes.
    return message.toBytes();
  }

  public boolean shouldFlush()
  {
    return flush;
  }

  @Override
  public String toString()
  {
    return fileName == null
        ? message.describe()
        : String.format(
            Locale.US,
            "\"%s\" sent @%d of %d, data: %s",
            fileName,
            sentBytes,
            totalBytes,
            message.toString());
  }

  public TransferReport(
      String fileName,
      long totalBytes,
      long sentBytes,
      UsbMessage message,
      int flushMode)
  {
    this.fileName = fileName;
    this.totalBytes = totalBytes;
    this.sentBytes = sentBytes;
    this.message = message;
    flush = flushMode == 1;
  }
}
