/*
 * Checked exception with no state or constructors of its own.
 */
package com.zenlerio.jio.jiocore.support.network;

public class NetworkException extends Exception {
}
