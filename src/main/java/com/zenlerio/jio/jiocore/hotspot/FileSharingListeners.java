package com.zenlerio.jio.jiocore.hotspot;

/**
 * Listeners of the web share, kept together in one place.
 */
public interface FileSharingListeners {

	/**
	 * Told when the user quits the file sharing, so the hotspot can be turned off.
	 */
	interface WifiDirectStatusListener {
		void onFileSharingQuit();
	}

	interface WifiDirectProgressListener {
	}
}
