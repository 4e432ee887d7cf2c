/*
 * Builds and posts the status-bar notifications for transfers, app downloads, contact saving and
 * an offer banner. On API 26 and later the constructor registers one channel group and three
 * low-importance channels; below that there are no channels, and builders instead get the app name
 * as title plus a large icon. One builder field is shared: each init or show method replaces it,
 * and the progress, label and get methods act on whichever builder was set last, so an init or
 * show call has to come first. Posted notifications use fixed ids per kind: 1 downloads, 2 offer,
 * 3 transfer, 5 contact save.
 */
package com.zenlerio.jio.jiocore.support;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.JioAppsListActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class JioNotificationManager {
    private static final FileLogger logger = FileLogger.getInstance();
    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Null until the first init or show call; updateTransferProgress, updateDownloadProgress and
     * setDownloadLabel skip their work while it is null.
     */
    private NotificationCompat.Builder builder;

    public JioNotificationManager(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ a notification can only be shown on a channel that already exists, so the
        // channels are created up front; recreating an existing channel id does not add a
        // duplicate.
        if (supportsChannels()) {
            // The group is created before the channels, which each name its id through setGroup.
            createChannelGroup();
            createTransferringChannel();
            createDownloadsChannel();
            createProcessingChannel();
        }
    }

    private boolean supportsChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @TargetApi(26)
    private void createDownloadsChannel() {
        CharSequence channelName = context.getString(R.string.channel_name_downloads);
        String channelDescription = context.getString(R.string.channel_description_downloads);
        NotificationChannel notificationChannel = new NotificationChannel(
                "ril.jio.jiocore.downloads", channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setGroup("com.zenlerio.jio.jiocore");
        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableVibration(true);
        // Only the downloads channel enables lights and vibration; the pattern array alternates
        // off and on durations in milliseconds, starting with a 100 ms delay.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @TargetApi(26)
    private void createChannelGroup() {
        String name = context.getString(R.string.app_name);
        (notificationManager)
                .createNotificationChannelGroup(new NotificationChannelGroup("com.zenlerio.jio.jiocore",
                        name));
    }

    @TargetApi(26)
    private void createProcessingChannel() {
        CharSequence channelName = context.getString(R.string.channel_name_processing);
        String channelDescription = context.getString(R.string.channel_description_processing);
        NotificationChannel notificationChannel = new NotificationChannel(
                "ril.jio.jiocore.processing", channelName, NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setGroup("com.zenlerio.jio.jiocore");

        notificationChannel.setDescription(channelDescription);
        // The processing channel carries the contact-save notification, silently: no lights, no
        // vibration.
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @TargetApi(26)
    private void createTransferringChannel() {
        // The transferring channel carries the notification built by showTransferNotification.
        CharSequence channelName = context.getString(R.string.channel_name_transferring);
        String channelDescription = context.getString(R.string.channel_description_transferring);
        NotificationChannel notificationChannel = new NotificationChannel(
                "ril.jio.jiocore.transferring", channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setGroup("com.zenlerio.jio.jiocore");
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Prepares the transfer builder without posting it; a later updateTransferProgress posts it
     * under id 3, or getTransferNotification hands it to the caller.
     */
    public void showTransferNotification(Class<?> resolverClass, Bundle exchangeInfo, int notifyType) {
        logger.debug("JioNotificationManager", "initTransferNotification: " + resolverClass + " .. state " + notifyType);
        builder = new NotificationCompat.Builder(context, "ril.jio.jiocore.transferring");
        builder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        // notifyType picks the title: 1 gives the selecting title, 2 discovery, 3 transferring
        // with an empty progress bar, and anything else the started title.
        switch (notifyType) {
            case 1: {
                logger.debug("JioNotificationManager", "initTransferNotification: for data class selection");
                builder.setContentTitle(context.getString(R.string.notification_selecting_title));
                break;
            }
            case 2: {
                logger.debug("JioNotificationManager", "initTransferNotification: for device discovery");
                builder.setContentTitle(context.getString(R.string.notification_discovery_title));
                break;
            }
            case 3: {
                logger.debug("JioNotificationManager", "initTransferNotification: for transfer progress monitoring");
                NotificationCompat.Builder b = builder;
                b.setContentTitle(context.getString(R.string.notification_transferring_title));
                // Max 100, progress 0, determinate, matching the 0 to 100 values that
                // updateTransferProgress later supplies.
                b.setProgress(100, 0, false);
                break;
            }
            case 4: {
                // No break here, so type 4 only logs and then falls into the default branch,
                // getting the started title.
                logger.debug("JioNotificationManager", "initTransferNotification: for transfer logging");
            }
            default: {
                logger.debug("JioNotificationManager", "initTransferNotification: just say started ");
                builder.setContentTitle(context.getString(R.string.notification_started_title));
                break;
            }
        }
        builder.setContentText(context.getString(R.string.notification_default_action_text));

        // Before API 26 the type-specific title set above is overwritten with the app name and a
        // large launcher icon is added, so the per-type titles show only on 26 and later.
        if (Build.VERSION.SDK_INT < 26) {
            NotificationCompat.Builder b = builder;
            b.setContentTitle(context.getString(R.string.app_name));
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        }

        // With no resolverClass the notification gets no tap action.
        if (resolverClass != null) {
            Intent intent = new Intent(context, resolverClass);
            // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance of resolverClass instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            logger.debug("JioNotificationManager", "initTransferNotification: set intent params .. " + exchangeInfo);
            if (exchangeInfo != null) {
                intent.putExtras(exchangeInfo);
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(resolverClass);
            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call for the same activity
            // updates the extras of the existing pending intent instead of creating a second one;
            // FLAG_IMMUTABLE states mutability, which Android 12 and later require.
            PendingIntent actionIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(actionIntent);
        }
    }

    /**
     * Posts under id 3 with progress out of 100 and keeps the notification ongoing, so it cannot
     * be swiped away, while progress is below 100; a call with 100 makes it dismissable.
     */
    public void updateTransferProgress(int progress) {
        if (builder != null) {
            builder.setProgress(100, progress, false);
            builder.setOngoing((progress < 100));
            notificationManager.notify(3, builder.build());
        }
    }

    /**
     * The three get methods all build the same shared builder, so the returned notification
     * reflects the most recent init or show call, whatever the method is named.
     */
    public Notification getContactSaveNotification() {
        logger.debug("JioNotificationManager", "getContactSaveNotification");
        return builder.build();
    }

    public Notification getDownloadNotification() {
        logger.debug("JioNotificationManager", "getDownloadNotification");
        return builder.build();
    }

    public Notification getTransferNotification() {
        logger.debug("JioNotificationManager", "getTransferNotification");
        return builder.build();
    }

    /**
     * Sets up the contact-save builder on the processing channel without posting it;
     * updateContactSaveProgress and showAllContactSaveComplete post it under id 5.
     */
    public void initContactSaveNotification() {
        builder = new NotificationCompat.Builder(context, "ril.jio.jiocore.processing");
        builder.setContentTitle(context.getString(R.string.contact_notification_title));
        builder.setContentText(context.getString(R.string.contact_notification_progress_msg));
        builder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        if (Build.VERSION.SDK_INT < 26) {
            NotificationCompat.Builder b = builder;
            b.setContentTitle(context.getString(R.string.app_name));
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        }
        // The content intent wraps an empty Intent with no target component.
        PendingIntent actionIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(),
                PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(actionIntent);
        logger.error("JioNotificationManager", "initContactSaveNotification: DONE");
    }

    /**
     * Sets up the download builder on the downloads channel, ongoing from the start;
     * updateDownloadProgress posts it under id 1 and cancelDownloadNotification removes it.
     */
    public void initDownloadNotification() {
        logger.debug("JioNotificationManager", "initDownloadNotification");
        builder = new NotificationCompat.Builder(context, "ril.jio.jiocore.downloads");
        builder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        builder.setContentTitle("JioSwitch Apps");
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        // The start_from_notification extra is false here and true for the offer notification.
        Intent intent = createAppsListIntent(false, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityWithBackStack(JioAppsListActivity.class, intent);
        PendingIntent actionIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(actionIntent);
    }

    /**
     * Unlike the other show and init methods, this uses its own local builder and posts at once
     * under id 2, leaving the shared builder untouched.
     */
    public void showOfferNotification() {
        logger.debug("JioNotificationManager", "showOfferNotification");
        Intent intent = createAppsListIntent(true, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityWithBackStack(JioAppsListActivity.class, intent);
        Notification offerNotification = buildOfferNotification(intent);
        postNotification(offerNotification);
    }

    public void cancelTransferNotification() {
        logger.debug("JioNotificationManager", "cancelTransferNotification");
        notificationManager.cancel(3);
    }

    /**
     * Changes only the builder; the new text appears with the next updateDownloadProgress post.
     */
    public void setDownloadLabel(String label) {
        logger.debug("JioNotificationManager", "setDownloadLabel: " + label);
        if (builder != null) {
            builder.setContentText(label);
        }
    }

    /**
     * Progress is out of 100; unlike updateTransferProgress, the ongoing flag is not toggled, so
     * the notification stays ongoing as set in initDownloadNotification.
     */
    public void updateDownloadProgress(int progress) {
        if (builder != null) {
            builder.setProgress(100, progress, false);
            notificationManager.notify(1, builder.build());
        }
    }

    public void cancelDownloadNotification() {
        logger.debug("JioNotificationManager", "cancelDownloadNotification");
        notificationManager.cancel(1);
    }

    private Intent createAppsListIntent(final boolean isFromNotification, final int flags) {
        final Intent intent = new Intent(context, JioAppsListActivity.class);
        // setFlags replaces all flags, so the caller's value is the complete flag set.
        intent.putExtra("com.zenlerio.jio.jioswitch.start_from_notification", isFromNotification);
        intent.setFlags(flags);
        return intent;
    }

    private Notification buildOfferNotification(Intent intent) {
        // Request code 2 keeps this pending intent distinct from the request-code-0 one built for
        // the same activity in initDownloadNotification; FLAG_ONE_SHOT lets it fire only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The current time in the locale's short time style, shown in the custom layout's time
        // field.
        final String timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(Calendar.getInstance().getTime());
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification);
        notificationView.setImageViewResource(R.id.notificationIcon, R.drawable.ic_launcher);
        notificationView.setTextViewText(R.id.notificationTime, timeFormat);
        notificationView.setTextViewText(R.id.notificationTitle, context.getString(R.string.offer_notification_title));
        notificationView.setTextViewText(R.id.notificationSubTitle, context.getString(R.string.offer_notification_text));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ril.jio.jiocore.downloads");
        builder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        // The RemoteViews layout replaces the standard template, so the title and subtitle come
        // from the layout fields filled above.
        builder.setContent(notificationView);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        // The priority applies below API 26; on 26 and later the downloads channel's low
        // importance is used instead.
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    private void postNotification(Notification notification) {
        notificationManager.notify(2, notification);
    }

    /**
     * While saved is below total, the text shows the counts and the notification stays ongoing;
     * for example, saved 40 of total 100 shows a 40/100 bar, while 100 of 100 switches to the
     * complete message and allows dismissal.
     */
    public void updateContactSaveProgress(int saved, int total) {
        logger.debug("JioNotificationManager", "updateContactSaveProgress: " + saved + "/" + total);
        String message;
        final boolean progressUpdate = (saved < total);
        if (progressUpdate) {
            // The format arguments are passed total first, then saved.
            message = context.getString(R.string.contact_notification_progress_count_msg, total, saved);
        } else {
            message = context.getString(R.string.contact_notification_complete_msg);
        }
        builder.setContentText(message);
        NotificationCompat.Builder b = builder;
        // The bar's maximum is total itself, not 100.
        b.setProgress(total, saved, false);
        b.setOngoing(progressUpdate);
        notificationManager.notify(5, builder.build());
    }

    /**
     * Reposts under the same id 5, replacing the progress notification; setProgress is not called,
     * so the bar from the last progress update stays on the builder.
     */
    public void showAllContactSaveComplete(long elapsedTimeInMillis) {
        logger.debug("JioNotificationManager", "showAllContactSaveComplete: " + elapsedTimeInMillis + " mS");
        NotificationCompat.Builder b = builder;
        b.setContentText((context.getString(R.string.contact_notification_complete_msg) + " " + elapsedTimeInMillis + "Sec"));
        b.setAutoCancel(true);
        b.setOngoing(false);
        notificationManager.notify(5, builder.build());
    }

    private void startActivityWithBackStack(Class<?> activityClass, Intent parentIntent) {
        TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(context);
        stackBuilder.addParentStack(activityClass);
        stackBuilder.addNextIntent(parentIntent);
    }
}
