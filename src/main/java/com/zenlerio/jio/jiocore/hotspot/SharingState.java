/*
 * Holds two process-wide flags, sharing enabled and transfer active, with plain static accessors;
 * HotSpotManager reads transferActive to decide whether to send its notice.
 */
package com.zenlerio.jio.jiocore.hotspot;

public class SharingState {
	private static boolean sharingEnabled;
	private static boolean transferActive;

	public static boolean isTransferActive() {
		return transferActive;
	}

	public static boolean isSharingEnabled() {
		return sharingEnabled;
	}

	public static void setTransferActive(boolean status) {
		SharingState.transferActive = status;

	}

	public static void setSharingEnabled(boolean status) {
		SharingState.sharingEnabled = status;
	}

}
