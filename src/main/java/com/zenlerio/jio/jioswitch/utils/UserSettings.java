package com.zenlerio.jio.jioswitch.utils;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;

/**
 * Choices the user makes in the app, kept in the app's preferences.
 */
public class UserSettings {

    private static final String APP_RECOMMENDATION = "app_recommendation";
    private static UserSettings instance;

    public static synchronized UserSettings getInstance() {
        if (instance == null) {
            instance = new UserSettings();
        }
        return instance;
    }

    /**
     * Saves whether the user agreed to receive app recommendations.
     */
    public void setAppRecommendation(boolean accepted) {
        JioSwitchApplication.getPreferences().edit().putBoolean(APP_RECOMMENDATION, accepted).apply();
    }
}
