package com.zenlerio.jio.wifi.transport;

import java.nio.channels.SocketChannel;

public class ChannelEntry {
	public SocketChannel channel;
	public int dataType;
	public int transferType;

	public ChannelEntry(SocketChannel channel, int dataType, int transferType) {
		this.channel = channel;
		this.dataType = dataType;
		this.transferType = transferType;
	}
}
