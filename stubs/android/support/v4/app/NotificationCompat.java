package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the old support library's NotificationCompat, which play-services 16 uses for its
 * error notifications: the members it calls, handed on to androidx's NotificationCompat. Its own
 * library (support-compat 28.0.0) is served, but holds other versions of classes that androidx's
 * core also holds (androidx.core.graphics.drawable.IconCompatParcelizer, android.support.v4.os.*).
 */
public class NotificationCompat {
    public static class Style {
        androidx.core.app.NotificationCompat.Style style;
    }

    public static class BigTextStyle extends Style {
        private final androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();

        public BigTextStyle() {
            style = bigTextStyle;
        }

        public BigTextStyle bigText(CharSequence text) {
            bigTextStyle.bigText(text);
            return this;
        }
    }

    public static class Builder {
        private final androidx.core.app.NotificationCompat.Builder builder;

        public Builder(Context context) {
            builder = new androidx.core.app.NotificationCompat.Builder(context);
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setChannelId(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setLocalOnly(boolean localOnly) {
            builder.setLocalOnly(localOnly);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
