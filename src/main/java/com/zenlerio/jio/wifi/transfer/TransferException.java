/*
 * Declares a checked exception that carries only a message string.
 */
package com.zenlerio.jio.wifi.transfer;

public class TransferException extends Exception {
    public TransferException(String message) {
        super(message);
    }
}
