/*
 * A plain mutable holder for a socket channel and two int values, changeType and ops, all set in
 * the constructor.
 */
package com.zenlerio.jio.wifi.transport;

import java.nio.channels.SocketChannel;

public class ChannelEntry {
	public SocketChannel channel;
	public int changeType;
	public int ops;

	public ChannelEntry(SocketChannel channel, int changeType, int ops) {
		this.channel = channel;
		this.changeType = changeType;
		this.ops = ops;
	}
}
