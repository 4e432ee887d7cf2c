/*
 * A mutable record of data queued on a channel, with its data type, direction, start offset and a
 * ChannelCiphers reference.
 */
package com.zenlerio.jio.wifi.transport;

import java.nio.channels.SocketChannel;

public class OutgoingMessage {
	public SocketChannel channel;
	public int direction;
	public int dataType;
	public byte[] data;
	public long startByte;
	public ChannelCiphers ciphers;

	public OutgoingMessage(SocketChannel channel, byte[] data, long startByte, int dataType, int direction, ChannelCiphers ciphers) {
		this.channel = channel;
		this.data = data;
		this.startByte = startByte;
		this.dataType = dataType;
		this.direction = direction;
		this.ciphers = ciphers;
	}

	@Override
	public String toString() {
		// When data is null only "-" is printed, because startByte, ciphers and hash belong to the
		// non-null branch.
		return this.channel + ", transfer type: " + direction + ", data type: " + dataType +
						", data size: " + (data == null ? "-" : data.length + ", startByte: " + startByte +
						", channel ciphers " + ciphers + ", hash " + this.hashCode());
	}
}
