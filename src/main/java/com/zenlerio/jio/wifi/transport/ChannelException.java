/*
 * A checked exception that carries only a detail message.
 */
package com.zenlerio.jio.wifi.transport;

public class ChannelException extends Exception {
	public ChannelException(String detailMessage) {
		super(detailMessage);
	}
}
