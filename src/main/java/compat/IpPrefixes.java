/*
 * Thin wrappers for IpPrefix and the VpnService.Builder route methods that take one; a prefix
 * passed to excludeRoute bypasses the tunnel.
 */
package compat;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

// IpPrefix routes, API 33 and later.
public final class IpPrefixes {
    public static IpPrefix toIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static void addRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.addRoute(prefix);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }
}
