package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for play-services-analytics' Tracker (not served): hits go nowhere.
 */
public class Tracker {

    public void send(Map<String, String> hit) {
    }

    public void setScreenName(String screenName) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
