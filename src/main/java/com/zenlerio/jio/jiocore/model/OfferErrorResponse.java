/*
 * Parses a JSON error response, keeping errorCode and logging it together with errorMessage;
 * hasError and isConsumerOfferError answer from the stored code.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.support.FileLogger;

public class OfferErrorResponse {
	private static final FileLogger logger = FileLogger.getInstance();
	private String errorCode = null;

	public OfferErrorResponse(String json) {
		try {
			// Malformed JSON or a missing errorCode leaves the code null, so hasError is false. A
			// missing errorMessage throws after the code is set, so the code is kept.
			JSONObject jsonObj = new JSONObject(json);

			// Read the error code
			errorCode = jsonObj.getString("errorCode");

			logger.error("OfferErrorResponse", "OfferErrorResponse: offer error response: [" + errorCode + "]" + " "
					+ jsonObj.getString("errorMessage"));
		} catch (JSONException e) {
			logger.error("OfferErrorResponse", "OfferErrorResponse: problem creating JSON object from " + json + ": " + e.toString());
		}
	}

	public boolean hasError() {
		return (errorCode != null);
	}

	public boolean isConsumerOfferError() {
		if (errorCode == null) {
			return false;
		}

		// The match is case-insensitive, so e0038.consumeroffer matches too.
		return (errorCode.equalsIgnoreCase("E0037.ConsumerOffer") || errorCode.equalsIgnoreCase("E0038.ConsumerOffer")
				|| errorCode.equalsIgnoreCase("E0039.ConsumerOffer") || errorCode.equalsIgnoreCase("E0040.ConsumerOffer"));
	}
}
