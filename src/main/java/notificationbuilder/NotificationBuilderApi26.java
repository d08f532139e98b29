/*
 * Static steps for the foreground notification's builder on API 26 and later. createBuilder binds
 * the builder to NotificationHelper's channel id, and each apply method sets one field on a
 * builder the caller already holds.
 */
package notificationbuilder;

import android.app.Notification;
import android.content.Context;

import compat.NotificationHelper;

// The API 26 builder settings of the foreground notification.
public final class NotificationBuilderApi26 {
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, NotificationHelper.CHANNEL_ID);
    }

    public static void applyBadge(Notification.Builder builder) {
        // No launcher badge, matching setShowBadge(false) on the channel.
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void applyGroupAlert(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    public static void applyTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    public static void applyShortcut(Notification.Builder builder) {
        // A null shortcut id ties the notification to no launcher shortcut.
        builder.setShortcutId(null);
    }

    public static void applyChannel(Notification.Builder builder) {
        // Sets the same channel id that createBuilder already gave the builder.
        builder.setChannelId(NotificationHelper.CHANNEL_ID);
    }
}
