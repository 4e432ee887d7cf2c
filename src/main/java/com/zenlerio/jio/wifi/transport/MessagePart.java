/*
 * Accumulates one frame's payload into a buffer sized exactly to the header's length. On complete
 * it exposes the payload either raw or decrypted through the shared ChannelCiphers. Types 1, 4 and
 * 5 are kept as received; types 2 and 3 pass through decrypt.
 */
package com.zenlerio.jio.wifi.transport;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import com.zenlerio.jio.wifi.FileLogger;

public class MessagePart {
	private static final FileLogger log = FileLogger.getInstance();

	private final ByteBuffer buffer;
	private final int type;
	private byte[] decodedData;

	private final ChannelCiphers ciphers;

	public static final int MESSAGE_TYPE_MESSAGE = 0x01;
	public static final int MESSAGE_TYPE_MESSAGE_ENCODED = 0x02;
	public static final int MESSAGE_TYPE_BINARY = 0x03;
	public static final int MESSAGE_TYPE_CONNECTION_REQUEST = 0x04;
	public static final int MESSAGE_TYPE_SOCKET_CONNECT = 0x05;

	public MessagePart(int length, int type, ChannelCiphers ciphers) {
		this.buffer = ByteBuffer.allocate(length);
		this.type = type;
		this.ciphers = ciphers;
	}

	/**
	 * Copies only as many bytes as still fit, leaving the rest of source, such as the next frame's
	 * header, for the caller; a 10-byte part fed 25 bytes takes 10 and leaves 15.
	 */
	public void append(ByteBuffer source) {
		if (source.remaining() <= buffer.remaining()) {
			buffer.put(source);
		} else {
			byte[] partialData = new byte[buffer.remaining()];
			source.get(partialData);
			buffer.put(partialData);
		}
	}

	public byte[] getData() {
		return decodedData;
	}

	public int getType() {
		return type;
	}

	public boolean isFull() {
		return !buffer.hasRemaining();
	}

	/**
	 * Returns null for an empty payload; decryption errors are logged and rethrown as
	 * MessageException.
	 */
	private byte[] decryptBuffer(ByteBuffer buffer) throws MessageException {

		if (ciphers == null) {
			throw new MessageException("no Ciphers instance, cannot decrypt the buffer data");
		}

		try {
			if (buffer.hasRemaining()) {
				log.debug("IncomingMessagePart", "decryptBuffer: using " + ciphers);
				return ciphers.decrypt(buffer);
			} else {
				return null;
			}

		} catch (BadPaddingException | IllegalBlockSizeException e) {
			log.error("IncomingMessagePart", "decryptBuffer: buffer " + buffer);

			byte[] bytes;
			try {
				bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				log.error("IncomingMessagePart", "decryptBuffer: bytes " + new String(bytes, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				log.error("IncomingMessagePart", "decryptBuffer: " + e1.toString());
			}

			log.error("IncomingMessagePart", "decryptBuffer: mChannelCipher " + ciphers);
			e.printStackTrace();
			throw new MessageException(e.toString());
		}
	}

	public void complete() throws MessageException {
		// flip sets the limit to the filled length, so decryption reads exactly the payload.
		buffer.flip();

		if (type == MESSAGE_TYPE_MESSAGE || type == MESSAGE_TYPE_CONNECTION_REQUEST || type == MESSAGE_TYPE_SOCKET_CONNECT) {
			// The backing array is returned directly; it equals the payload because the buffer was
			// allocated to the exact length.
			decodedData = buffer.array();
		} else {
			// verify if it is a valid message
			decodedData = decryptBuffer(buffer);
		}
	}
}
