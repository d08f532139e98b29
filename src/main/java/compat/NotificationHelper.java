/*
 * Holds the channel id and name. init gives channelName a default only when none was set, and
 * createChannel reads whatever it holds.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

// The notification channel of the VPN service's foreground notification.
public final class NotificationHelper {
    public static final String CHANNEL_ID = "maomao_vpn";
    public static String channelName;

    public static void init() {
        if (channelName == null) {
            channelName = "VPN";
        }
    }

    public static NotificationChannel createChannel() {
        // Low importance shows the notification without sound; setShowBadge(false) keeps it off
        // the launcher icon.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }
}
