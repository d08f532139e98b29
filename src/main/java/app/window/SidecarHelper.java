/*
 * Static helpers for the device's window sidecar. One gets the sidecar implementation for the
 * application context; the other reads its API version and returns null when the sidecar is absent
 * or reports no version.
 */
package app.window;

import android.content.Context;
import android.text.TextUtils;

import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarProvider;

import app.util.MiscUtils;
import app.version.ApiVersion;

import kotlin.jvm.internal.Intrinsics;

public abstract class SidecarHelper {
    public static SidecarInterface getSidecar(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SidecarProvider.getSidecarImpl(context.getApplicationContext());
    }

    public static ApiVersion getSidecarVersion() {
        try {
            String apiVersion = SidecarProvider.getApiVersion();
            if (!TextUtils.isEmpty(apiVersion)) {
                return MiscUtils.parseVersion(apiVersion);
            }
            return null;
        } catch (NoClassDefFoundError | UnsupportedOperationException unused) {
            return null;
        }
    }
}
