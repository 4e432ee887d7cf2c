/*
 * Pairs a target TransferFile with one block of received bytes. write hands the bytes to that
 * file's writeData, which appends them and may finish the transfer.
 */
package com.zenlerio.jio.otg.transfer;

import java.util.Locale;

public class FileChunk
{
  private TransferFile file;

  private byte[] data;

  public FileChunk(TransferFile file, byte[] data)
  {
    this.file = file;
    this.data = data;
  }

  public void write() throws java.io.IOException
  {
    file.writeData(data);
  }

  @Override
  public String toString()
  {
    return String.format(
        Locale.US,
        "file id: %s, size: %d. %d bytes to add starting @%d",
        file.getTransferId(),
        file.getTotalSize(),
        data.length,
        file.getStartOffset());
  }
}
