package com.zenlerio.jio.wifi.transport;

public class Packet {
	private byte[] payload;
	private int type;

	public Packet(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getType() {
		return type;
	}

	public boolean isTerminator() {
		return type == -1;
	}
}
