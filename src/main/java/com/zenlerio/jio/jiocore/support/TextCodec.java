package com.zenlerio.jio.jiocore.support;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Carries a text, such as "name|picture", in a hotspot SSID: UTF-8 bytes in URL-safe Base64,
 * which uses only letters, digits, '-' and '_', with no padding.
 */
public class TextCodec {

	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
	}

	/**
	 * Throws IllegalArgumentException for a text that encode did not make.
	 */
	public static String decode(String encoded) {
		return new String(Base64.decode(encoded, FLAGS), StandardCharsets.UTF_8);
	}
}
