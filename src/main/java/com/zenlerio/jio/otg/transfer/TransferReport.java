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

  private final boolean incoming;

  /**
   * Message-only constructor.
   */
  public TransferReport(UsbMessage message, int direction)
  {
    // Message-only reports have no name and zero byte counts, so toString falls back to
    // message.describe().
    fileName = null;
    totalBytes = sentBytes = 0;
    this.message = message;
    // Only direction 1 sets this flag, and isFileTransfer returns it rather than whether a file
    // name is set.
    incoming = direction == 1;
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
    // Needs a non-null message.
    return message.toBytes();
  }

  public boolean isFileTransfer()
  {
    return incoming;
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
      int direction)
  {
    this.fileName = fileName;
    this.totalBytes = totalBytes;
    this.sentBytes = sentBytes;
    this.message = message;
    incoming = direction == 1;
  }
}
