/*
 * Format string for an apps URL with three %s slots; the device's Android SDK level is appended
 * once, when the class loads.
 */
package com.zenlerio.jio.jiocore.support.network;

import android.os.Build;

public abstract class ApiEndpoints {
    public static final String appsUrlFormat = "%s/snw/users/%s/apps?switchBoxId=%s&os=android&osrev=" + Build.VERSION.SDK_INT;
}
