/*
 * A checked exception with no message or cause.
 */
package com.zenlerio.jio.wifi.transport;

public class TransferException extends Exception {
	public TransferException() {
	}
}
