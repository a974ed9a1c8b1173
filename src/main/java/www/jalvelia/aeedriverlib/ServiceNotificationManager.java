/*
 * Builds and posts notifications on one shared high-importance channel. Each public builder first
 * lazily creates the system NotificationManager and the channel, both kept in static fields;
 * removeNotification clears the channel, so the next call recreates it. createNotification returns
 * a notification for the caller to post, while notify posts an auto-cancelling one under
 * NOTIFICATION_NOTIFY_ID.
 */
package www.jalvelia.aeedriverlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class ServiceNotificationManager {
    static final String ChannelID = "AEEDriverChannel";
    /**
     * removeNotification cancels this id, not NOTIFICATION_NOTIFY_ID, which notify uses.
     */
    public static final int NOTIFICATION_FOREGROUND_ID = 1;
    public static final int NOTIFICATION_NOTIFY_ID = 2;

    public static NotificationManager mNotificationManager = null;
    private static NotificationChannel mChannel = null;

    /**
     * The first context passed fixes the manager; later contexts are used only to build
     * notifications.
     */
    static void chekcNotifyManager(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (mChannel == null) {
            mChannel = new NotificationChannel(ChannelID, ChannelID, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    public static Notification createNotification(Context context, String notifyContent) {
        chekcNotifyManager(context);
        Notification result = null;
        // Returns null when the user has disabled notifications for the app, so callers must check
        // for null.
        if (!mNotificationManager.areNotificationsEnabled()) return result;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelID)
                .setSmallIcon(R.drawable.ic_outline_notifications_24)
                .setContentTitle(notifyContent);
        // Long text keeps the full content in big-text style with a 16-character summary, e.g. a
        // 20-character message shows its first 16 characters followed by ...
        if (notifyContent.length() > 16) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("Notify")
                    .setSummaryText(notifyContent.substring(0, 16) + "...")
                    .bigText(notifyContent);
            builder.setStyle(bigTextStyle);
        }
        result = builder.build();
        return result;
    }

    /**
     * Cancels only the foreground notification and deletes the channel. mChannel is cleared, so a
     * later chekcNotifyManager call recreates the channel.
     */
    public static void removeNotification() {
        if (mNotificationManager == null) return;
        mNotificationManager.cancel(ServiceNotificationManager.NOTIFICATION_FOREGROUND_ID);
        mNotificationManager.deleteNotificationChannel(ChannelID);
        mChannel = null;
    }

    public static void notify(Context context, String notifyContent) {
        chekcNotifyManager(context);
        if (!mNotificationManager.areNotificationsEnabled()) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelID)
                .setSmallIcon(R.drawable.ic_outline_notifications_24)
                .setContentTitle(notifyContent)
                .setAutoCancel(true);
        if (notifyContent.length() > 16) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("Notify")
                    .setSummaryText(notifyContent.substring(0, 16) + "...")
                    .bigText(notifyContent);
            builder.setStyle(bigTextStyle);
        }
        Notification notice = builder.build();
        // Posting under the same id replaces any earlier notice instead of stacking them.
        mNotificationManager.notify(ServiceNotificationManager.NOTIFICATION_NOTIFY_ID, notice);
    }
}
