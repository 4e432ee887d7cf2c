/*
 * Shared helpers: the timestamp written at the start of each FileLogger line, and conversion of
 * UTF-8 bytes to a String.
 */
package com.zenlerio.jio.wifi;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WifiUtils {
	private static final FileLogger logger = FileLogger.getInstance();
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE MMM d, HH:mm:ss.SSS", Locale.ENGLISH );

	public static String currentTimestamp() {
		return dateFormat.format( new Date() );
	}
	
	/**
	 * Returns null for null input, and also, after logging, if UTF-8 is reported unsupported.
	 */
	public static String toUtf8String( final byte[] utf8Bytes ) {
		if( utf8Bytes != null ) {
			try {
				return new String( utf8Bytes, "UTF-8" );
			}
			catch( UnsupportedEncodingException e ) {
				logger.error("Utils", "toString: problem " + e.toString());
			}
		}
		
		return null;
	}
}
