package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for play-services-analytics' GoogleAnalytics (not served): hands out trackers that
 * send nothing.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
