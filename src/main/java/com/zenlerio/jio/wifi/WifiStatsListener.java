package com.zenlerio.jio.wifi;

import org.json.JSONObject;

/**
 * Receives metric values; each call names the metric it reports.
 */
public interface WifiStatsListener {
	void recordTiming( String metric, final long value );
	
	/**
	 * Passes both the starting value and the new value of the counter.
	 */
	void recordCounter( String metric, final long initialValue, final long newValue );
	
	void recordEvent( String metric, final String group, final long initialValue, final long newValue);
	
	void recordJson( final JSONObject attributes );
}
