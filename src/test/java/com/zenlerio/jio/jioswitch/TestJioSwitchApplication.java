package com.zenlerio.jio.jioswitch;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app under Robolectric (robolectric.properties names it). Robolectric answers bindService
 * with no service (onServiceConnected(null, null)); here a bind creates and binds the app's own
 * service, and hands its binder to the connection on the main thread, as Android does.
 */
public class TestJioSwitchApplication extends JioSwitchApplication {
    private final Map<ServiceConnection, ServiceController<? extends Service>> bound =
            Collections.synchronizedMap(new HashMap<ServiceConnection, ServiceController<? extends Service>>());

    @Override
    @SuppressWarnings("unchecked")
    public boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = intent.getComponent();
        final ServiceController<? extends Service> controller;
        try {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
        } catch (ClassNotFoundException e) {
            return false;
        }
        final IBinder binder = controller.get().onBind(intent);
        bound.put(connection, controller);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        final ServiceController<? extends Service> controller = bound.remove(connection);
        if (controller != null) {
            // the service ends on the main thread, whichever thread unbinds
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    controller.unbind().destroy();
                }
            });
        }
    }
}
