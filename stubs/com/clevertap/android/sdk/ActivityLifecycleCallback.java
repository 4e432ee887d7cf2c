package com.clevertap.android.sdk;

import android.app.Application;

/**
 * Stand-in for the CleverTap SDK's ActivityLifecycleCallback (the SDK is not served). CleverTap is
 * an engagement/analytics service; this stand-in registers nothing and sends nothing.
 */
public class ActivityLifecycleCallback {

    public static synchronized void register(Application application) {
    }
}
