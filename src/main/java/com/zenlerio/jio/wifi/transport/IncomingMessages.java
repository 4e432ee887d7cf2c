/*
 * Reassembles framed messages from raw socket reads. Each frame starts with a 4-byte header, and a
 * partly filled MessagePart is kept between appendBuffer calls until its payload is complete.
 * Completed parts, decrypted where their type needs it, are queued in the public messages list for
 * the caller to take.
 */
package com.zenlerio.jio.wifi.transport;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import com.zenlerio.jio.wifi.FileLogger;

public class IncomingMessages {
	private static final FileLogger log = FileLogger.getInstance();

	public List<MessagePart> messages = new LinkedList<>();

	private MessagePart currentPart;

	private final ChannelCiphers ciphers;

	public IncomingMessages(ChannelCiphers ciphers) {
		this.ciphers = ciphers;
	}

	private MessagePart startPart(ByteBuffer buffer) {
		MessagePart messagePart = null;
		try {
			// header: payload length in the upper bits, message type in the low 4 bits
			int fullPacketInfo = buffer.getInt();
			// Example: header 0x00000A01 gives length 0xA01 >> 8 = 10 and type 1; bits 4 to 7 are
			// ignored.
			int length = fullPacketInfo >> 8;
			int dataType = fullPacketInfo & 0xF;
			if (length < 0 || !isValidMessageType(dataType)) {
				// An unknown type or negative length rewinds to position zero and treats
				// everything remaining as one socket-connect payload.
				buffer.rewind();
				log.debug("IncomingMessage", "initNewMessagePart: unknown message, allow buffer size " + (length = buffer.remaining()) + " .. handle as connection request");
				messagePart = new MessagePart(length, MessagePart.MESSAGE_TYPE_SOCKET_CONNECT, ciphers);
			} else {
				messagePart = new MessagePart(length, dataType, ciphers);
			}

			return messagePart;
		} catch (Exception e) {
			log.error("IncomingMessage", "initNewMessagePart: PROBLEM with " + buffer + ": " + e.toString());
		}

		return null;
	}

	public boolean hasPartialMessage() {
		return currentPart != null;
	}

	public void appendBuffer(ByteBuffer buffer) throws MessageException {
		while (buffer.hasRemaining()) {
			if (currentPart == null) {
				currentPart = startPart(buffer);
				// startPart returns null when fewer than four bytes remain, because getInt then
				// throws without moving the position, so those bytes stay in the buffer.
				if (currentPart == null) {
					break;
				}
			}

			currentPart.append(buffer);
			if (currentPart.isFull()) {
				currentPart.complete();
				messages.add(currentPart);
				currentPart = null;
			}
		}
	}

	private boolean isValidMessageType(int dataType) {
		return dataType == MessagePart.MESSAGE_TYPE_MESSAGE ||
						dataType == MessagePart.MESSAGE_TYPE_MESSAGE_ENCODED ||
						dataType == MessagePart.MESSAGE_TYPE_BINARY ||
						dataType == MessagePart.MESSAGE_TYPE_CONNECTION_REQUEST ||
						dataType == MessagePart.MESSAGE_TYPE_SOCKET_CONNECT;
	}

}
