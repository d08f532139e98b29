/*
 * Starts a service that must promote itself to the foreground, through
 * Context.startForegroundService, which needs API 26.
 */
package app.content;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
