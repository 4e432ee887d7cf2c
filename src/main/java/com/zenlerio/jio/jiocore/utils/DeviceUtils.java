package com.zenlerio.jio.jiocore.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Facts about the phone the app runs on.
 */
public final class DeviceUtils {

	/**
	 * True on a JioPhone, whose model name carries "JioPhone".
	 */
	public static boolean isJioPhone() {
		return Build.MODEL != null && Build.MODEL.toLowerCase(Locale.US).contains("jiophone");
	}
}
