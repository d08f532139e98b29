/*
 * API 29 builder steps: the system may add suggested actions, and null bubble metadata means the
 * notification shows no bubble.
 */
package notificationcompat;

import android.app.Notification;

// The API 29 builder settings of the foreground notification.
public final class NotificationBuilderApi29 {
    public static void applyContextual(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void applyBubble(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
