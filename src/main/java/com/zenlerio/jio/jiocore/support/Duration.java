package com.zenlerio.jio.jiocore.support;

import java.text.ParseException;

/**
 * An RFC 2445 DURATION value, such as "P1W", "P2D", "PT1H30M", "P1DT12H" or "-PT90S", as the
 * calendar provider stores it for recurring events.
 */
public class Duration {

	private int sign = 1;
	private long weeks;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;

	/**
	 * Reads the value into this object. On a malformed value it throws, and the fields read up to
	 * then are kept.
	 */
	public void parse(String value) throws ParseException {
		sign = 1;
		weeks = days = hours = minutes = seconds = 0;
		int len = value.length();
		int index = 0;
		if (len > 0 && (value.charAt(0) == '-' || value.charAt(0) == '+')) {
			sign = value.charAt(0) == '-' ? -1 : 1;
			index++;
		}
		if (index >= len || value.charAt(index) != 'P') {
			throw new ParseException("Duration must start with P: " + value, index);
		}
		index++;
		long n = -1;
		for (; index < len; index++) {
			char c = value.charAt(index);
			if (c >= '0' && c <= '9') {
				n = (n < 0 ? 0 : n * 10) + (c - '0');
				continue;
			}
			if (c == 'T' && n < 0) {
				continue;
			}
			if (n < 0) {
				throw new ParseException("No number before '" + c + "' in " + value, index);
			}
			// the calendar provider writes "P3600S" without the T, so the units are read wherever
			// they stand
			if (c == 'W') {
				weeks = n;
			} else if (c == 'D') {
				days = n;
			} else if (c == 'H') {
				hours = n;
			} else if (c == 'M') {
				minutes = n;
			} else if (c == 'S') {
				seconds = n;
			} else {
				throw new ParseException("Unexpected '" + c + "' in " + value, index);
			}
			n = -1;
		}
		if (n >= 0) {
			throw new ParseException("Number without a designator in " + value, index);
		}
	}

	public long toMillis() {
		return sign * 1000L * (weeks * 604800L + days * 86400L + hours * 3600L + minutes * 60L + seconds);
	}
}
