package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.model.JioTransferObject;

/**
 * Sends a single metadata object, such as an audio playlist, to the peer through the
 * replication client.
 */
public class ObjectSender {

	private static ObjectSender instance;

	public static synchronized ObjectSender getInstance() {
		if (instance == null) {
			instance = new ObjectSender();
		}
		return instance;
	}

	public boolean sendObject(JioTransferObject obj) {
		return JioReplicationClient.getInstance().replicate(obj);
	}
}
