/*
 * Marks the VPN tunnel as not metered through VpnService.Builder.setMetered, which needs API 29.
 */
package compat;

import android.net.VpnService;

public final class BuilderApi29 {
    // The tunnel is not metered itself; the system follows the underlying network instead.
    public static void apply(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
