package com.zenlerio.jio.jiocore.media;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.utils.AppMonitorService;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Watches which installed partner apps the user opens (usage events), so that AppMonitorService
 * can report their activation; launches not yet reported are kept until the report succeeds, and
 * a failed report is retried by an alarm.
 */
public class PartnerActivationMonitor {
    private static final FileLogger log = FileLogger.getInstance();
    private static final long POLL_INTERVAL = 5000L;

    public interface ActivationListener {
        void onPartnerAppDetected(int appId, int offerId, String packageName, boolean newSession);

        void onActivationCountChanged(String packageName, int count);

        void onMonitoringStopped();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, AppObject> apps = new HashMap<String, AppObject>();
    private final HashMap<String, Integer> launchCounts = new HashMap<String, Integer>();
    private final HashSet<String> pendingActivations = new HashSet<String>();
    private ActivationListener listener;
    private String sessionId;
    private boolean tracking;
    private long lastPoll;

    private final Runnable poll = new Runnable() {
        public void run() {
            checkForegroundApps();
            if (tracking) {
                handler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    public PartnerActivationMonitor(Context context) {
        this.context = context;
    }

    public synchronized void setActivationListener(ActivationListener listener) {
        this.listener = listener;
    }

    public synchronized void addApp(AppObject app) {
        apps.put(app.getPackageName(), app);
    }

    public synchronized void clearApps() {
        apps.clear();
    }

    public synchronized boolean isTracking() {
        return tracking;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void startForegroundTracking() {
        if (tracking || apps.isEmpty()) {
            return;
        }
        tracking = true;
        sessionId = JioSwitchApplication.generateSessionId();
        lastPoll = System.currentTimeMillis();
        handler.postDelayed(poll, POLL_INTERVAL);
        log.info("PartnerActivationMonitor", "startForegroundTracking: " + apps.keySet());
    }

    public void stop() {
        ActivationListener l;
        synchronized (this) {
            if (!tracking) {
                return;
            }
            tracking = false;
            handler.removeCallbacks(poll);
            l = listener;
        }
        if (l != null) {
            l.onMonitoringStopped();
        }
    }

    public void updateNetworkState(boolean connected, boolean onBox, boolean onOpenNetwork) {
        log.debug("PartnerActivationMonitor", "updateNetworkState: connected " + connected + ", box " + onBox + ", open " + onOpenNetwork);
    }

    /** An app opened by the app itself counts as launched; its activation waits to be reported. */
    public synchronized void trackLaunchedApp(String packageName) {
        pendingActivations.add(packageName);
    }

    public synchronized boolean hasPendingOfflineActivations() {
        return !pendingActivations.isEmpty();
    }

    public synchronized void onActivationReported() {
        pendingActivations.clear();
        clearOfflineActivationAlarm();
    }

    /** Retries the report in an hour through AppMonitorService. */
    public void onActivationReportFailed() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                System.currentTimeMillis() + 3600000L, alarmIntent());
    }

    public void clearOfflineActivationAlarm() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
    }

    private PendingIntent alarmIntent() {
        Intent intent = new Intent(context, AppMonitorService.class);
        intent.setAction("com.zenlerio.jio.jioswitch.SEND_OFFLINE_ACTIVATION_DATA");
        intent.putExtra("com.zenlerio.jio.jioswitch.SERVER_SEND_REQUEST_TYPE ", "com.zenlerio.jio.jioswitch.REQUEST_FROM_ALARM ");
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Each partner app brought to the foreground since the last poll counts as one activation. */
    void checkForegroundApps() {
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usage == null ? null : usage.queryEvents(lastPoll, now);
        lastPoll = now;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                continue;
            }
            AppObject app;
            int count;
            boolean newSession;
            ActivationListener l;
            synchronized (this) {
                app = apps.get(event.getPackageName());
                if (app == null) {
                    continue;
                }
                Integer old = launchCounts.get(event.getPackageName());
                newSession = old == null;
                count = newSession ? 1 : old + 1;
                launchCounts.put(event.getPackageName(), count);
                pendingActivations.add(event.getPackageName());
                l = listener;
            }
            if (l != null) {
                l.onPartnerAppDetected(app.getId(), app.hasOffer() ? app.getOffer().getOfferId() : -1, event.getPackageName(), newSession);
                l.onActivationCountChanged(event.getPackageName(), count);
            }
        }
    }
}
