/*
 * These tests check MaomaoVpnService, both through AndroidHost calls and by calling it directly.
 * They cover a connect that builds the tun from the config's tun inbound, the failed starts,
 * disconnect and revoke, following the default physical interface, owner lookup, socket
 * protection, certificates, openTun's app lists and routes, and the log config rewrite. The
 * builder's results are read by reflection from the real Builder's mRoutes, mAddresses and mConfig
 * fields. The HostShadows state is static and reset before each test, so index 0 of its lists is
 * always this test's first tun.
 */
package com.brivofen.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.messaging.MethodInvocation;

import com.hiddify.core.libbox.ConnectionOwner;
import com.hiddify.core.libbox.InterfaceUpdateListener;
import com.hiddify.core.libbox.NetworkInterface;
import com.hiddify.core.libbox.NetworkInterfaceIterator;
import com.hiddify.core.libbox.StringIterator;
import com.hiddify.core.libbox.TunOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * The tun inbound has one IPv4 and one IPv6 address, one IPv4 route to include, one IPv4 and
     * one IPv6 range to exclude, and two packages to exclude, of which only the first gets
     * installed.
     */
    static final String TUN = "{\"type\":\"tun\",\"mtu\":1400,\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],"
            + "\"auto_route\":true,\"route_address\":[\"10.0.0.0/8\"],\"route_exclude_address\":[\"10.1.0.0/16\",\"fd00::/8\"],"
            + "\"exclude_package\":[\"com.example.skip\",\"com.example.missing\"]}";
    /**
     * CONFIG holds TUN as its only inbound, with a direct outbound.
     */
    static final String CONFIG = "{\"log\":{\"level\":\"info\"},\"inbounds\":[" + TUN + "],\"outbounds\":[{\"type\":\"direct\"}]}";

    private static List<?> success(Object value) {
        return Collections.singletonList(value);
    }

    /**
     * This returns the newest call the app sent to Dart, and throws if it has sent none.
     */
    private static MethodInvocation lastSentToDart(AndroidHost host) {
        return (MethodInvocation) host.engine.sentToDart.get(host.engine.sentToDart.size() - 1);
    }

    private static AndroidHost connected() {
        AndroidHost host = new AndroidHost();
        // Only com.example.skip is installed, so the builder's verifyApp rejects
        // com.example.missing.
        shadowOf(host.activity.getPackageManager()).installPackage(packageInfo("com.example.skip"));
        assertEquals(success(true), host.call("connect", Map.of("config", CONFIG)));
        return host;
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    /**
     * Builder has no getter for its routes. Each route prints as "prefix -> gateway mtu 0", or as
     * "prefix throw mtu 0" for an excluded range.
     */
    private static List<String> routes(VpnService.Builder builder) {
        List<String> routes = new ArrayList<>();
        for (Object route : (List<?>) ReflectionHelpers.getField(builder, "mRoutes")) {
            routes.add(route.toString());
        }
        return routes;
    }

    /**
     * This reads one field, such as mtu, dnsServers or the app lists, from the builder's mConfig.
     */
    private static Object config(VpnService.Builder builder, String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), field);
    }

    @Before
    public void resetHost() {
        // Without this, the static lists would still hold builders and tuns from earlier tests.
        HostShadows.reset();
    }

    @Test
    public void connectStartsTheTunnelFromTheConfig() {
        AndroidHost host = connected();
        MethodInvocation state = lastSentToDart(host);
        assertEquals("stateChanged", state.method);
        assertEquals(true, state.arguments);
        assertEquals(success(true), host.call("isRunning", null));
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        // The foreground notification shows the connected text on the maomao_vpn channel.
        assertEquals("\u5df2\u8fde\u63a5", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("maomao_vpn", notification.getChannelId());

        VpnService.Builder tun = HostShadows.BuilderShadow.established.get(0);
        assertEquals(1400, config(tun, "mtu"));
        // IPv6 addresses are printed in the JVM's full, uncompressed form.
        assertEquals("[172.19.0.1/30, fdfe:dcba:9876:0:0:0:0:1/126]", ReflectionHelpers.getField(tun, "mAddresses").toString());
        assertEquals(List.of("172.19.0.2"), config(tun, "dnsServers"));
        assertEquals(List.of("10.0.0.0/8 -> 0.0.0.0 mtu 0", "0:0:0:0:0:0:0:0/0 -> 0:0:0:0:0:0:0:0 mtu 0",
                "10.1.0.0/16 throw mtu 0", "fd00:0:0:0:0:0:0:0/8 throw mtu 0"), routes(tun));
        // com.example.skip stays, the uninstalled package is dropped, and the app's own package is
        // appended last.
        assertEquals(List.of("com.example.skip", "com.brivofen.vpn"), config(tun, "disallowedApplications"));
        // When packages are excluded, no allowed list is set at all.
        assertNull(config(tun, "allowedApplications"));
    }

    @Test
    public void connectFailsOnBlankOrBadConfigOrRefusedConsent() throws Exception {
        AndroidHost host = new AndroidHost();
        // An error answer is the list [code, message, details], here with null details.
        assertEquals(Arrays.asList("INVALID_CONFIG", "VPN config is empty", null), host.call("connect", Map.of("config", " ")));

        // With consent refused, the answer is false and no service is started.
        host.consent = false;
        assertEquals(success(false), host.call("connect", Map.of("config", CONFIG)));
        assertNull(host.service);

        host.consent = true;
        // Config that isn't JSON fails the core start after libbox initialized. Dart gets
        // stateChanged false, lastError holds the exception text, and the diagnostic log records
        // both steps.
        assertEquals(success(false), host.call("connect", Map.of("config", "not json")));
        MethodInvocation state = lastSentToDart(host);
        assertEquals("stateChanged", state.method);
        assertEquals(false, state.arguments);
        String lastError = (String) ((List<?>) host.call("lastError", null)).get(0);
        assertTrue(lastError, lastError.startsWith("org.json.JSONException"));
        String log = (String) ((List<?>) host.call("diagnosticLog", null)).get(0);
        assertTrue(log, log.contains("initializeLibbox complete"));
        assertTrue(log, log.contains("startCore failed: org.json.JSONException"));

        // A tun the core can't open still closes the command server it started.
        assertEquals(success(false), host.call("connect", Map.of("config", CONFIG.replace("/30", "/33"))));
        // The core log has to end with that line, so nothing is written after the command server
        // closes.
        File coreLog = new File(host.activity.getExternalFilesDir(null), "sing-box.log");
        assertTrue(Files.readString(coreLog.toPath()).endsWith("command server closed\n"));
    }

    @Test
    public void disconnectAndRevokeCloseTheCoreAndTheTun() throws Exception {
        AndroidHost host = connected();
        MaomaoVpnService service = host.service.get();
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        // While connected, the service keeps exactly one network callback registered.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        assertEquals(success(true), host.call("disconnect", null));
        // Disconnecting closes the tun descriptor, tells Dart false, stops the foreground state,
        // unregisters the callback and clears host.service.
        assertFalse(HostShadows.BuilderShadow.tuns.get(0).getFileDescriptor().valid());
        assertEquals(false, lastSentToDart(host).arguments);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(host.service);
        assertEquals(success(false), host.call("isRunning", null));
        String coreLog = Files.readString(new File(service.getExternalFilesDir(null), "sing-box.log").toPath());
        assertTrue(coreLog, coreLog.contains("service closed"));

        assertEquals(success(true), host.call("connect", Map.of("config", CONFIG)));
        // onRevoke closes the tun at once, but Dart hears false and host.service clears only after
        // settle runs the main looper.
        host.service.get().onRevoke();
        assertFalse(HostShadows.BuilderShadow.tuns.get(1).getFileDescriptor().valid());
        host.settle();
        assertEquals(false, lastSentToDart(host).arguments);
        assertNull(host.service);
    }

    @Implements(NotificationManager.class)
    public static class RefusingNotificationManager extends ShadowNotificationManager {
        @Implementation
        protected void createNotificationChannel(NotificationChannel channel) {
            throw new SecurityException("notification channel refused");
        }
    }

    @Test
    @Config(shadows = RefusingNotificationManager.class)
    public void aFailedOnCreateRefusesEveryStart() {
        AndroidHost host = new AndroidHost();
        // The connect through the host answers false, and lastError carries the SecurityException
        // text.
        assertEquals(success(false), host.call("connect", Map.of("config", CONFIG)));
        String lastError = (String) ((List<?>) host.call("lastError", null)).get(0);
        assertTrue(lastError, lastError.startsWith("java.lang.SecurityException: notification channel refused"));

        // A service built directly with the same shadow marks initFailed when created. A later
        // connect intent then only stops the service: there is no foreground notification and no
        // tun.
        MaomaoVpnService service = Robolectric.buildService(MaomaoVpnService.class).create().get();
        service.onStartCommand(new Intent("maomao.vpn.CONNECT").putExtra("vpn_config", CONFIG), 0, 1);
        assertTrue(service.initFailed);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(HostShadows.BuilderShadow.established.isEmpty());
    }

    /**
     * The network has the given transport plus the INTERNET and NOT_METERED capabilities; link
     * properties, and with them an interface name, are set only when a name is given.
     */
    private static Network network(ConnectivityManager connectivity, int id, int transport, String interfaceName) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).addNetwork(network, null);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        if (interfaceName != null) {
            LinkProperties linkProperties = new LinkProperties();
            linkProperties.setInterfaceName(interfaceName);
            shadowOf(connectivity).setLinkProperties(network, linkProperties);
        }
        return network;
    }

    @Test
    public void theCoreFollowsTheDefaultPhysicalInterface() throws Exception {
        MaomaoVpnService service = Robolectric.buildService(MaomaoVpnService.class).create().get();
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        // Clearing the networks first means only the three networks added below exist.
        shadowOf(connectivity).clearAllNetworks();
        Network vpn = network(connectivity, 10, NetworkCapabilities.TRANSPORT_VPN, "tun0");
        // The Wi-Fi network is named lo, so its name matches a real JVM interface that has a real
        // index.
        Network wifi = network(connectivity, 11, NetworkCapabilities.TRANSPORT_WIFI, "lo");
        Network unnamed = network(connectivity, 12, NetworkCapabilities.TRANSPORT_CELLULAR, null);
        int loIndex = java.net.NetworkInterface.getByName("lo").getIndex();

        List<String> reports = new ArrayList<>();
        InterfaceUpdateListener listener = (name, index, expensive, constrained) -> reports.add(name + "#" + index);
        // Starting the monitor reports the current default at once. The VPN network and the
        // unnamed cellular one are passed over, which leaves lo.
        service.startDefaultInterfaceMonitor(listener);
        assertEquals(List.of("lo#" + loIndex), reports);

        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // These four events add only two reports: one repeats lo, and the loss of Wi-Fi reports an
        // empty name with index -1.
        callback.onAvailable(vpn);
        callback.onAvailable(unnamed);
        callback.onLinkPropertiesChanged(wifi, connectivity.getLinkProperties(wifi));
        callback.onLost(wifi);
        assertEquals(List.of("lo#" + loIndex, "lo#" + loIndex, "#-1"), reports);

        // Only lo is listed. Its Wi-Fi transport gives type 0, and the NOT_METERED capability
        // makes it unmetered.
        NetworkInterfaceIterator interfaces = service.getInterfaces();
        NetworkInterface lo = interfaces.next();
        assertFalse(interfaces.hasNext());
        assertEquals("lo", lo.getName());
        assertEquals(0, lo.getType());
        assertFalse(lo.getMetered());
        List<String> addresses = new ArrayList<>();
        for (StringIterator it = lo.getAddresses(); it.hasNext(); ) {
            addresses.add(it.next());
        }
        assertTrue(addresses.toString(), addresses.contains("127.0.0.1/8"));

        // Closing the monitor unregisters its callback.
        service.closeDefaultInterfaceMonitor(listener);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void theCoreAsksForOwnersSocketsAndCertificates() {
        MaomaoVpnService service = Robolectric.buildService(MaomaoVpnService.class).create().get();
        // uid 10077 maps to two packages, and the owner is given the first of them.
        shadowOf(service.getPackageManager()).setPackagesForUid(10077, "com.example.a", "com.example.b");
        HostShadows.ConnectivityShadow.connectionOwnerUid = 10077;
        ConnectionOwner owner = service.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443);
        assertEquals(10077, owner.getUserId());
        assertEquals("com.example.a", owner.getAndroidPackageName());

        // An unknown uid gives userId -1 and an empty package name.
        HostShadows.ConnectivityShadow.connectionOwnerUid = -1;
        owner = service.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443);
        assertEquals(-1, owner.getUserId());
        assertEquals("", owner.getAndroidPackageName());
        HostShadows.ConnectivityShadow.connectionOwnerUid = 10077;
        // Port 70000 is above 65535, so the result is -1 even though the shadow would have
        // answered 10077.
        assertEquals(-1, service.findConnectionOwner(6, "10.0.0.2", 70000, "1.1.1.1", 443).getUserId());

        // An allowed protect records fd 42; a refused one makes autoDetectInterfaceControl throw
        // IllegalStateException.
        service.autoDetectInterfaceControl(42);
        assertEquals(List.of(42), HostShadows.VpnServiceShadow.protectedFds);
        HostShadows.VpnServiceShadow.protectAllowed = false;
        assertThrows(IllegalStateException.class, () -> service.autoDetectInterfaceControl(43));

        // The JVM has no AndroidCAStore: the failure leaves an empty list, not an exception.
        assertFalse(service.systemCertificates().hasNext());
    }

    @Test
    public void openTunAppliesTheAppListsAndFallbackRoutes() throws Exception {
        MaomaoVpnService service = Robolectric.buildService(MaomaoVpnService.class).create().get();
        // prepare returning null means consent is already given, so openTun can go ahead.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(service.getPackageManager()).installPackage(packageInfo("com.example.only"));
        // The tun has both include_package and exclude_package. The result shows the include list
        // wins, without the app's own package, and the exclude list is ignored.
        String include = "{\"type\":\"tun\",\"address\":\"172.19.0.1/30\",\"auto_route\":true,"
                + "\"include_package\":[\"com.example.only\",\"com.brivofen.vpn\"],\"exclude_package\":[\"com.example.only\"]}";
        int first = service.openTun(new TunOptions(new JSONObject(include)));
        VpnService.Builder tun = HostShadows.BuilderShadow.established.get(0);
        assertEquals(List.of("com.example.only"), config(tun, "allowedApplications"));
        assertNull(config(tun, "disallowedApplications"));
        // auto_route with no route_address gives the default route for both IPv4 and IPv6, even
        // with only an IPv4 address.
        assertEquals(List.of("0.0.0.0/0 -> 0.0.0.0 mtu 0", "0:0:0:0:0:0:0:0/0 -> 0:0:0:0:0:0:0:0 mtu 0"), routes(tun));

        ParcelFileDescriptor firstTun = service.tunDescriptor;
        // A second openTun closes the first descriptor and returns the new one's fd; without
        // auto_route the builder gets no routes.
        int second = service.openTun(new TunOptions(new JSONObject("{\"type\":\"tun\",\"address\":\"172.19.0.1/30\"}")));
        assertFalse(firstTun.getFileDescriptor().valid());
        assertEquals(second, service.tunDescriptor.getFd());
        assertTrue(routes(HostShadows.BuilderShadow.established.get(1)).isEmpty());

        // Once prepare reports that consent is needed again, openTun throws instead of building a
        // tun.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        assertThrows(IllegalStateException.class, () -> service.openTun(new TunOptions(new JSONObject(include))));
    }

    @Test
    public void applyLogConfigForcesDebugFileLogging() throws Exception {
        MaomaoVpnService service = Robolectric.buildService(MaomaoVpnService.class).create().get();
        String output = new File(service.getExternalFilesDir(null), "sing-box.log").getPath();
        // The log section is forced to level debug and to output in sing-box.log in the external
        // files dir. Its disabled flag and the other top-level keys are kept.
        JSONObject withLog = new JSONObject(service.applyLogConfig("{\"log\":{\"level\":\"warn\",\"disabled\":false},\"dns\":{}}"));
        assertEquals("debug", withLog.getJSONObject("log").getString("level"));
        assertEquals(output, withLog.getJSONObject("log").getString("output"));
        assertFalse(withLog.getJSONObject("log").getBoolean("disabled"));
        assertTrue(withLog.has("dns"));
        // A config without a log section gets one added, with timestamp true; JSON that isn't an
        // object throws JSONException.
        JSONObject withoutLog = new JSONObject(service.applyLogConfig("{}"));
        assertTrue(withoutLog.getJSONObject("log").getBoolean("timestamp"));
        assertThrows(org.json.JSONException.class, () -> service.applyLogConfig("[]"));
    }
}
