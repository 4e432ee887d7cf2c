/*
 * Wraps one FirebaseRemoteConfig in a lazily created singleton, so callers read typed values and
 * start fetches through one object. The private constructor builds the config once. It loads
 * in-app defaults from an XML resource and turns on developer mode when the application reports
 * it. The typed getters then return active values, which are the defaults until a fetch succeeds.
 * fetch asks Firebase for new values with a cache lifetime taken from the application's interval,
 * activates them on success, and only then notifies the caller.
 */
package com.zenlerio.jio.jioswitch.config;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import java.util.Set;

public class RemoteConfigManager {

    /**
     * Set by the first getInstance call and never reset here, so every later caller shares the
     * same remote config.
     */
    private static RemoteConfigManager instance = null;

    private static final FileLogger logger = FileLogger.getInstance();
    private final FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager(){
        this.remoteConfig = createRemoteConfig();
        logger.debug("RemoteConfigManager", "new instance: mFirebaseRemoteConfig " + remoteConfig);
    }

    /**
     * Invoked only after a fetch succeeds and its values are activated; on failure it is never
     * called, so a caller waiting on it gets no signal.
     */
    public interface FetchCallback {
        void onFetchComplete();
    }

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    /**
     * Getters read only active values, meaning defaults or activated fetched ones; values fetched
     * but not yet activated stay invisible.
     */
    public long getLong(String key) {
        return this.remoteConfig.getLong(key);
    }

    public String getString(String key) {
        return this.remoteConfig.getString(key);
    }

    private FirebaseRemoteConfig createRemoteConfig() {
        FirebaseRemoteConfig res = FirebaseRemoteConfig.getInstance();

        // Defaults from this XML resource answer every getter until fetched values are activated,
        // and also for any key the server does not send.
        res.setDefaults(R.xml.remote_config_defaults);

        // Developer mode is enabled only when JioSwitchApplication.isDeveloperMode() is true; otherwise the
        // default Firebase settings stay in force.
        if (JioSwitchApplication.isDeveloperMode()) {
            FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
            settingsBuilder.setDeveloperModeEnabled(true);
            res.setConfigSettings(settingsBuilder.build());
        }

        return res;
    }

    public Boolean getBoolean(String key) {
        return this.remoteConfig.getBoolean(key);
    }

    /**
     * Returns as soon as the request is queued; the result arrives later on the completion
     * listener.
     */
    public void fetch(final FetchCallback callback) {
        if (this.remoteConfig == null) {
            return;
        }

        // Dividing by 1000 treats the interval as milliseconds, so 86,400,000 ms gives 86,400
        // seconds. The value is narrowed to int and then widened back to long for fetch.
        int cacheExpirationSeconds = (int)(JioSwitchApplication.getIntervalDaysLong() / 1000);
        logger.info("RemoteConfigManager", "FirebaseRemoteConfig: cacheExpirationSeconds " + cacheExpirationSeconds);

        this.remoteConfig.fetch((long) cacheExpirationSeconds).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    logger.info("RemoteConfigManager", "FirebaseRemoteConfig: Fetch Succeeded");
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    remoteConfig.activateFetched();
                    if (callback != null)
                        callback.onFetchComplete();
                } else { // couldn't fetch for some reason
                    Exception fetchException = task.getException();

                    if (fetchException != null) {
                        // Throttling is logged on its own, with the time the throttle ends, before
                        // the general failure line below.
                        if (fetchException instanceof FirebaseRemoteConfigFetchThrottledException) {    // Firebase throttling Remote Config
                            FirebaseRemoteConfigFetchThrottledException throttleException = (FirebaseRemoteConfigFetchThrottledException)fetchException;
                            logger.error("RemoteConfigManager", "FirebaseRemoteConfig: Fetch Failed due to throttling .. throttle end time (mS) = " + throttleException.getThrottleEndTimeMillis());
                        }
                    }

                    logger.info("RemoteConfigManager", "FirebaseRemoteConfig: Fetch Failed, exception " + (fetchException == null ? "-" : fetchException.toString()));
                }
            }
        });

        // Runs right after the request is queued, so it normally appears in the log before either
        // completion message.
        logger.debug("RemoteConfigManager", "FirebaseRemoteConfig: Fetch");
    }

    /**
     * Returns the keys that start with the given prefix; null only when remoteConfig is null.
     */
    public Set<String> getKeys(String string) {
        return remoteConfig == null ? null : remoteConfig.getKeysByPrefix(string);
    }
}
