/*
 * Pairs a payload with its plain length; a plain length of -1 marks the terminator packet.
 */
package com.zenlerio.jio.wifi.transport;

public class Packet {
	private byte[] payload;
	private int plainLength;

	public Packet(int plainLength, byte[] payload) {
		this.plainLength = plainLength;
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPlainLength() {
		return plainLength;
	}

	public boolean isTerminator() {
		return plainLength == -1;
	}
}
