/*
 * Robolectric shadows replace a few VpnService, VpnService.Builder and ConnectivityManager methods
 * with versions that record what they are given and answer from static fields that tests can read
 * and set. protect records the descriptors it allows, establish opens a real temporary file and
 * records the builder and descriptor in matching order, and getConnectionOwnerUid answers with one
 * settable uid. Because all of this state is static it outlives a single test, so reset has to run
 * before each test, as VpnTest does in its @Before method.
 */
package com.brivofen.vpn;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The system's part of the VPN jobs that Robolectric lacks, given to the host (tests and the
 * start example) as custom shadows: establishing a tun, protecting a socket, a connection's owner.
 */
public final class HostShadows {
    // Robolectric resets its own shadows between tests; a test resets these.
    public static void reset() {
        // These values match the field initializers, so after reset each test starts as if the
        // class had just loaded.
        VpnServiceShadow.protectAllowed = true;
        VpnServiceShadow.protectedFds.clear();
        BuilderShadow.established.clear();
        BuilderShadow.tuns.clear();
        ConnectivityShadow.connectionOwnerUid = -1;
    }

    @Implements(VpnService.class)
    public static class VpnServiceShadow extends ShadowVpnService {
        // Whether the system lets sockets bypass the VPN, and the sockets it let.
        public static boolean protectAllowed = true;
        public static final List<Integer> protectedFds = new ArrayList<>();

        @Implementation
        protected boolean protect(int fd) {
            // The fd is recorded only when protect is allowed; a refused protect returns false and
            // leaves the list unchanged.
            if (protectAllowed) {
                protectedFds.add(fd);
            }
            return protectAllowed;
        }

    }

    // The builder's text addresses are parsed by Android's libcore, which the JVM lacks: the host
    // parses them and hands them to the builder's InetAddress forms. Per-app rules are checked
    // against the installed packages, as Android does.
    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        // The builders that established a tun, and the tun each got, in order.
        public static final List<VpnService.Builder> established = new ArrayList<>();
        public static final List<ParcelFileDescriptor> tuns = new ArrayList<>();

        /**
         * Robolectric injects the builder being shadowed, so the String overloads can hand their
         * parsed addresses to its InetAddress overloads.
         */
        @RealObject
        VpnService.Builder realBuilder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
            return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
            return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
            return realBuilder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            // A package that isn't installed makes getApplicationInfo throw NameNotFoundException,
            // as on a device. VpnTest relies on this to see com.example.missing left out of the
            // app lists.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // A temporary file opened read-write gives a real descriptor that tests can later
            // check for closing; deleteOnExit removes the file when the JVM exits.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            // Builders and descriptors are appended together, so index i of each list belongs to
            // the same establish call, counted from the last reset.
            established.add(realBuilder);
            tuns.add(descriptor);
            return descriptor;
        }
    }

    @Implements(ConnectivityManager.class)
    public static class ConnectivityShadow extends ShadowConnectivityManager {
        // The uid that owns every connection the system is asked about; -1 is unknown.
        public static int connectionOwnerUid = -1;

        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            // The same uid is returned whatever the protocol or addresses.
            return connectionOwnerUid;
        }
    }
}
