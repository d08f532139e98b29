/*
 * Fetches the current window insets for a context from the window manager and wraps them in an
 * InsetsCompat, through one shared stateless instance.
 */
package app.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.view.InsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper instance = new WindowInsetsHelper();

    public final InsetsCompat getCurrentInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // getCurrentWindowMetrics exists only from Android API level 30, so callers must run on
        // that level or newer.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        return new InsetsCompat(windowInsets);
    }
}
