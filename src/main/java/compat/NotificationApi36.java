/*
 * Writes one boolean key into the builder's extras bundle, which getExtras returns live, so the
 * key travels with the built notification.
 */
package compat;

import android.app.Notification;

public final class NotificationApi36 {
    /**
     * The API 36 builder methods do not compile against SDK 35; the one that a plain ongoing
     * notification sets, "request promoted ongoing" off, is written to the extras it keeps.
     */
    public static void applyApi36(Notification.Builder builder) {
        builder.getExtras().putBoolean("android.requestPromotedOngoing", false);
    }
}
