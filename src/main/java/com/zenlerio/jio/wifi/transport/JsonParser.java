/*
 * Turns received bytes into a JSONObject, skipping and logging any bytes before the first '{' or
 * '['.
 */
package com.zenlerio.jio.wifi.transport;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.wifi.FileLogger;

public class JsonParser {
	private static final FileLogger log = FileLogger.getInstance();

	private int findJsonStart(byte[] data) {
		int i;
		for (i = 0; i < data.length; i++) {
			switch (data[i]) {
				case '{':
				case '[':
					return i;
				default:
					log.error("JSONMessage", "stripInvalidCharacters: byte[" + i + "] " + (char) data[i] + " will be skipped !!");
					break;
			}
		}
		return -1;
	}

	/**
	 * Returns null for null data or no opening bracket. Text starting with '[' still reaches
	 * JSONObject, which rejects arrays, so it throws MessageException like any other parse error.
	 */
	public JSONObject parse(byte[] data) throws MessageException {
		int jsonStart;

		if (data == null || (jsonStart = findJsonStart(data)) < 0) {
			return null;
		}
		try {
			return new JSONObject(new String(data, jsonStart, data.length - jsonStart, "UTF-8"));
		} catch (UnsupportedEncodingException | JSONException e) {
			log.error("JSONMessage", "createJSONObject: PROBLEM " + e.toString());
			e.printStackTrace();
			throw new MessageException(e.getMessage());
		}
	}
}
