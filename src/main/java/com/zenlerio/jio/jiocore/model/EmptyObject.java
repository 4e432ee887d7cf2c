/*
 * Record with no JSON, created only within this package or by subclasses.
 */
package com.zenlerio.jio.jiocore.model;

public class EmptyObject extends JioTransferObject {

	protected EmptyObject() {
		super(null, 0);
	}

}
