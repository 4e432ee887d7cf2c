package com.zenlerio.jio.jiocore.wifidirect;

import com.zenlerio.jio.jiocore.messaging.JsonMessageParser;
import com.zenlerio.jio.wifi.WifiStatsListener;

import org.json.JSONObject;

/**
 * This is a one-to-one adapter from the lower-level WifiStatsListener up to the main manager.
 */
/* package */ class WifiTransferListenerAdapter implements WifiStatsListener {

	private final JioWifiDirectManager target;
	private final JsonMessageParser fileEventHandler;

	/* package */ WifiTransferListenerAdapter(JioWifiDirectManager target) {
		this.target = target;
		// JSON messages go to a parser that reports its results back to the same manager.
		fileEventHandler = new JsonMessageParser(target);
	}

	@Override
	public void onJsonReceived(JSONObject json) {
		fileEventHandler.parse(json);
	}

	@Override
	public void onFileStart(String path, String info, long offset, long size) {
		// The info argument is dropped; only path, offset and size reach onFileStart.
		target.onFileStart(path, offset, size);
	}

	@Override
	public void onFileProgress(String path, long offset, long size) {
		target.onFileProgress(path, offset, size);
	}

	@Override
	public void onFileComplete(String path, long size) {
		// Completion of that file, with its size passed on.
		target.onFileComplete(path, size);
	}
}
