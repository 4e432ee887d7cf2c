package com.zenlerio.jio.wifi;

import org.json.JSONObject;

/**
 * Receives file transfer events (start, progress, completion) and incoming JSON messages.
 */
public interface WifiStatsListener {
	void onFileComplete( String fileReference, final long totalBytes );
	
	/**
	 * Passes the bytes done so far and the total of the file.
	 */
	void onFileProgress( String fileReference, final long bytesDone, final long bytesTotal );
	
	void onFileStart( String fileReference, final String info, final long bytesDone, final long bytesTotal);
	
	void onJsonReceived( final JSONObject json );
}
