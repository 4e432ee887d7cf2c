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

import java.util.HashMap;
import java.util.Map;

/**
 * The app under Robolectric (robolectric.properties names it). Robolectric answers bindService
 * with no service (onServiceConnected(null, null)); here a bind creates and binds the app's own
 * service as Android does: on the main thread after bindService returns, one instance per service,
 * onBind once, and the service destroyed when its last connection unbinds.
 */
public class TestJioSwitchApplication extends JioSwitchApplication {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, IBinder> binders = new HashMap<>();
    private final Map<ServiceConnection, String> bound = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = intent.getComponent();
        final Class<? extends Service> type;
        try {
            type = Class.forName(name.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return false;
        }
        main.post(new Runnable() {
            public void run() {
                String key = name.getClassName();
                if (!services.containsKey(key)) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                    services.put(key, controller);
                    binders.put(key, controller.get().onBind(intent));
                }
                bound.put(connection, key);
                connection.onServiceConnected(name, binders.get(key));
            }
        });
        return true;
    }

    @Override
    public void unbindService(final ServiceConnection connection) {
        main.post(new Runnable() {
            public void run() {
                String key = bound.remove(connection);
                if (key != null && !bound.containsValue(key)) {
                    binders.remove(key);
                    services.remove(key).unbind().destroy();
                }
            }
        });
    }
}
