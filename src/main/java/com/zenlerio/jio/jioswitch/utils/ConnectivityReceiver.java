package com.zenlerio.jio.jioswitch.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenlerio.jio.jiocore.support.FileLogger;

/**
 * Enabled with AppMonitorService (JioSwitchApplication.startAppMonitorService): when the device is
 * plugged in or its connection changes, asks AppMonitorService to send the offline activation data
 * it holds.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static final FileLogger log = FileLogger.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("ConnectivityReceiver", "onReceive: " + intent);
        final Context appContext = context.getApplicationContext();
        Intent request = new Intent(appContext, AppMonitorService.class);
        request.setAction("com.zenlerio.jio.jioswitch.SEND_OFFLINE_ACTIVATION_DATA");
        request.putExtra("com.zenlerio.jio.jioswitch.SERVER_SEND_REQUEST_TYPE ", "com.zenlerio.jio.jioswitch.REQUEST_FROM_POWER_PLUG_RECEIVER");
        // the service handles the request when bound, so the binding ends once it is made
        appContext.bindService(request, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
