/*
 * Binder handed to a service's clients that turns TaskCallback resume and pause calls into
 * foreground start and stop requests on a registered ForegroundCallback. Both calls do nothing
 * below API 26 or while no callback is set.
 */
package com.zenlerio.jio.jiocore.support;

import android.os.Binder;
import android.os.Build;

import com.zenlerio.jio.jiocore.TaskCallback;

public class ServiceBinder extends Binder implements TaskCallback {
    private ForegroundCallback listener;

    public void setForegroundCallback(ForegroundCallback listener) {
        this.listener = listener;
    }

    @Override
    public void resume() {
        if (Build.VERSION.SDK_INT < 26) return;
        if (listener != null) {
            listener.onStartForeground();
        }
    }

    @Override
    public void pause() {
        if (Build.VERSION.SDK_INT < 26) return;
        if (listener != null) {
            listener.onStopForeground();
        }
    }

    public interface ForegroundCallback {
        void onStartForeground();
        void onStopForeground();
    }
}
