package com.zenlerio.jio.jioswitch.utils;

public interface SearchCallback {
    void onFailure();

    void onSuccess();
}
