/*
 * Receives a transfer into a file on disk in chunks, each written at a given offset, and tracks
 * bytes written and timing for progress reports and throughput stats. The constructor records the
 * start time and creates any missing parent directories. writeChunk writes one chunk and then
 * calls the optional listener's onProgress, or its onError on failure. formatStats measures from
 * construction to the last successful write.
 */
package com.zenlerio.jio.wifi.transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class TransferFile extends File {
	interface ProgressListener {
		void onProgress(boolean isComplete, long length);

		void onError(String exceptionMessage);
	}

	/**
	 * Target size in bytes; isComplete compares the on-disk length with it, not bytesWritten.
	 */
	private final long expectedSize;
	private final String label;
	private ProgressListener listener;
	private final long startTime;
	private long bytesWritten = 0L;
	private long lastWriteTime;

	public TransferFile(String label, String absolutePath, long expectedSize) {
		super(absolutePath);
		this.label = label;
		this.expectedSize = expectedSize;
		this.startTime = System.currentTimeMillis();
		final File parent = getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
	}

	public String formatStats() {
		// For example, 2 MiB written over 1000 ms formats as "2.00 MB in 1.00 Sec (2.0 MB/Sec)".
		long duration = (lastWriteTime - startTime);
		return String.format(Locale.ENGLISH,
			"%.2f MB in %.2f Sec (%.1f MB/Sec)",
			(bytesWritten / (1024.0 * 1024)),
			(duration / 1000.0),
			(bytesWritten / (duration * 1024.0)));
	}

	public long getExpectedSize() {
		return expectedSize;
	}

	public String getFilePath() {
		return this.getAbsolutePath();
	}

	public String getLabel() {
		return label;
	}

	public boolean isComplete() {
		return length() >= expectedSize;
	}

	public boolean hasWritten() {
		return bytesWritten > 0L;
	}

	public void writeChunk(final ByteBuffer byteBuffer, long position) throws TransferException {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(TransferFile.this, true);

			FileChannel fileChannel = fileOutputStream.getChannel();
			// Writes the buffer's remaining bytes at the given offset; the count returned may be
			// fewer than remaining.
			int written = fileChannel.write(byteBuffer, position);
			fileChannel.close();

			bytesWritten += written;

			if (listener != null) {
				listener.onProgress(isComplete(), length());
			}
		} catch (Exception ex) {
			if (listener != null) {
				listener.onError("FILE " + getAbsolutePath() + " PROBLEM SAVING >> " + ex.toString());
			}
			// The failure reaches the caller without its cause, and lastWriteTime keeps its
			// earlier value.
			throw new TransferException();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}

		// Set only after a write succeeds, so failed chunks leave the stats window unchanged.
		lastWriteTime = System.currentTimeMillis();
	}

}
