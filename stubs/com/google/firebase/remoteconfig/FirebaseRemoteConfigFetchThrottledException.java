package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's throttled-fetch failure (firebase-config is not served).
 * The stand-in never throttles, so nothing throws it.
 */
public class FirebaseRemoteConfigFetchThrottledException extends Exception {

    private final long throttleEndTimeMillis;

    public FirebaseRemoteConfigFetchThrottledException(long throttleEndTimeMillis) {
        this.throttleEndTimeMillis = throttleEndTimeMillis;
    }

    public long getThrottleEndTimeMillis() {
        return throttleEndTimeMillis;
    }
}
