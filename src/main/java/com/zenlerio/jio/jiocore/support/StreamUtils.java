/*
 * Copies a whole byte array into an OutputStream, or a whole InputStream into a byte array,
 * through loops with an 8 KB buffer. Each method closes the streams it wraps in a finally block,
 * which also closes the caller's stream, and ignores close failures, so read and write errors
 * still propagate but close errors do not.
 */
package com.zenlerio.jio.jiocore.support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static void writeBytes(OutputStream outStream, byte[] bytes) throws IOException {
		BufferedOutputStream bos = null;
		ByteArrayInputStream bais = null;
		try {
			byte[] buff = new byte[8192];
			int rlen = 0;
			bos = new BufferedOutputStream(outStream);
			bais = new ByteArrayInputStream(bytes);
			while ((rlen = bais.read(buff)) > -1) {
				bos.write(buff, 0, rlen);
			}
			// Flushing before the finally block lets a write error surface as an exception instead
			// of being lost in the ignored close.
			bos.flush();
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException ignore) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	public static byte[] readBytes(InputStream inStream) throws IOException {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		byte[] bytes = null;
		try {
			byte[] buff = new byte[8192];
			int rlen = 0;
			bis = new BufferedInputStream(inStream);
			baos = new ByteArrayOutputStream();
			while ((rlen = bis.read(buff)) > 0) {
				baos.write(buff, 0, rlen);
			}
			// An empty input stream yields a zero-length array, not null.
			bytes = baos.toByteArray();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ignore) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ignore) {
				}
			}
		}
		return bytes;
	}
}
