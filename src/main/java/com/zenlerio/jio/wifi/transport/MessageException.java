/*
 * A checked exception for a message that cannot be encoded, decrypted or parsed.
 */
package com.zenlerio.jio.wifi.transport;

public class MessageException extends Exception {
	public MessageException(String msg) {
		super(msg);
	}
}
