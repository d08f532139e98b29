/*
 * Runs an Android VPN service that hosts the libbox core and serves as its PlatformInterface. A
 * CONNECT intent with a non-blank config puts the service in the foreground and hands the config
 * to a VpnStartTask on a new thread. DISCONNECT, revocation and destruction all lead to stopVpn,
 * which closes the command server and tun descriptor and reports the stop. The core calls back
 * into openTun to build the tun interface, into the interface monitor and getInterfaces to learn
 * about physical networks, and into findConnectionOwner and systemCertificates for lookups. Static
 * volatile flags and statusListener carry state across threads and service instances.
 */
package com.brivofen.vpn;

import compat.InterfaceListIterator;
import compat.BuilderApi29;
import compat.IpPrefixes;
import compat.NotificationApi36;
import compat.NotificationHelper;

import notificationbuilder.NotificationBuilderApi26;

import kotlin.jvm.internal.Intrinsics;

import iterators.StringListIterator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.vpn.ConnectivityProvider;
import app.vpn.NetworkUpdateCallback;
import app.vpn.StateChangeCallback;
import app.vpn.VpnStartTask;

import com.hiddify.core.libbox.CommandServer;
import com.hiddify.core.libbox.ConnectionOwner;
import com.hiddify.core.libbox.InterfaceUpdateListener;
import com.hiddify.core.libbox.Libbox;
import com.hiddify.core.libbox.LocalDNSTransport;
import com.hiddify.core.libbox.NetworkInterfaceIterator;
import com.hiddify.core.libbox.PlatformInterface;
import com.hiddify.core.libbox.RoutePrefix;
import com.hiddify.core.libbox.RoutePrefixIterator;
import com.hiddify.core.libbox.SetupOptions;
import com.hiddify.core.libbox.StringIterator;
import com.hiddify.core.libbox.TunOptions;
import com.hiddify.core.libbox.WIFIState;

import go.Seq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import collections.ArrayBuffer;

import arrays.EmptyArrays;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ErrorLogger;

import results.Failure;
import results.Results;
import results.ServiceLookup;

import io.FileUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import notificationcompat.NotificationBuilderApi29;

public final class MaomaoVpnService extends VpnService implements PlatformInterface {
    /**
     * Holds the last failure text. It is reset to empty by each CONNECT with a non-blank config,
     * and set to a full stack trace when onCreate fails. It is volatile so other threads read the
     * latest value.
     */
    public static volatile String lastError = "";
    /**
     * Within this class the flag is only written by reportStopped, which sets it to false.
     */
    public static volatile boolean running = false;
    /**
     * Set only after Libbox.setup and the stderr redirect both return. If either throws, the flag
     * stays false, so the next setupLibbox call runs the whole setup again.
     */
    public static volatile boolean setupDone = false;
    /**
     * Receives Boolean.FALSE from reportStopped. Because it is static, it outlives any one service
     * instance.
     */
    public static StateChangeCallback statusListener = null;

    /**
     * Keeps the callback registered by startDefaultInterfaceMonitor so
     * closeDefaultInterfaceMonitor can unregister it. It is null whenever no monitor is active.
     */
    public NetworkUpdateCallback defaultNetworkCallback;
    /**
     * getConnectivityManager casts whatever this lookup's get returns, so every
     * ConnectivityManager use in the class goes through it.
     */
    public final ServiceLookup connectivityProvider = new ServiceLookup(new ConnectivityProvider(this));
    public CommandServer commandServer;
    /**
     * Holds the descriptor from the latest successful establish. openTun closes the previous one
     * before replacing it, and stopVpn closes it and sets it to null.
     */
    public ParcelFileDescriptor tunDescriptor;
    /**
     * Set when onCreate throws. onStartCommand then refuses all work and stops the service at
     * once.
     */
    public boolean initFailed = false;
    public final InterfaceListIterator dispatcher = new InterfaceListIterator(16, this);

    public final ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) this.connectivityProvider.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appendStartupLog("service onCreate");
        // Seq.setContext gives the gomobile runtime the application context before any bound
        // libbox call. The notification channel must exist before startForeground posts on it. Any
        // Throwable is caught so creation never crashes the process. Instead initFailed and
        // lastError record the failure.
        try {
            appendStartupLog("Seq.setContext starting");
            Seq.setContext(getApplicationContext());
            appendStartupLog("Seq.setContext complete");
            NotificationHelper.init();
            NotificationChannel channel = NotificationHelper.createChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            appendStartupLog("notification channel complete");
        } catch (Throwable error) {
            initFailed = true;
            lastError = ErrorLogger.stackTraceString(error);
            appendStartupLog("service onCreate failed: " + lastError);
            Log.e("MaomaoVpnService", "Unable to initialize VPN service", error);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a failed onCreate, every start request reports a stop and ends the service without
        // entering the foreground.
        if (initFailed) {
            reportStopped();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent or null action skips the switch, so nothing starts. Any action other than
        // the two handled ones falls through to the same START_NOT_STICKY return.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "maomao.vpn.CONNECT":
                    String configContent = intent.getStringExtra("vpn_config");
                    // A missing or blank config never enters the foreground. Only the running flag
                    // is cleared and the listener notified.
                    if (configContent == null || StringsKt.isBlank(configContent)) {
                        reportStopped();
                        break;
                    }

                    // The error is cleared before the foreground notification appears.
                    // Notification id 1 is the one stopVpn later removes.
                    lastError = "";
                    startForeground(1, buildNotification("连接中..."));
                    // The core is started off the main thread so onStartCommand returns at once.
                    // The constant 0 and this service are passed to VpnStartTask as they stand.
                    new Thread(new VpnStartTask(0, this, configContent)).start();
                    // START_NOT_STICKY means the system will not recreate the service on its own
                    // after killing it. A new CONNECT intent is needed to start again.
                    return START_NOT_STICKY;

                case "maomao.vpn.DISCONNECT":
                    stopVpn();
                    return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called when the user revokes VPN permission or another VPN takes over. It runs the same
        // teardown as DISCONNECT.
        stopVpn();
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy, while the service is still fully usable.
        stopVpn();
        super.onDestroy();
    }

    /**
     * The method is synchronized so DISCONNECT, revocation and destruction cannot interleave their
     * teardown. Each close sits in its own try, so one failure does not skip the rest. A second
     * call finds both fields null, but it still reports the stop and calls stopSelf.
     */
    public final synchronized void stopVpn() {
        try {
            // closeService is tried before close, so the server is asked to stop what it runs
            // before the server itself is shut.
            CommandServer server = this.commandServer;
            if (server != null) {
                server.closeService();
            }
        } catch (Throwable error) {
            ErrorLogger.log(error);
        }
        try {
            CommandServer server = this.commandServer;
            if (server != null) {
                server.close();
            }
        } catch (Throwable error) {
            ErrorLogger.log(error);
        }
        // The field is cleared even when either close above threw, so a later stop never touches
        // the old server again.
        this.commandServer = null;
        try {
            ParcelFileDescriptor descriptor = tunDescriptor;
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Throwable error) {
            ErrorLogger.log(error);
        }
        tunDescriptor = null;
        // Listeners are told about the stop before the foreground state and the service end.
        reportStopped();
        // The notification posted by startForeground(1, ...) is removed too.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Parses the config as JSON, adding a "log" object if none exists. It forces level "debug",
     * timestamps on, and output to sing-box.log, then returns the result. Other keys inside "log"
     * are kept. For example, {"inbounds":[]} becomes the same object plus
     * "log":{"level":"debug","timestamp":true,"output":".../sing-box.log"}. Invalid JSON throws
     * JSONException to the caller.
     */
    public final String applyLogConfig(String configContent) throws JSONException {
        JSONObject rootObject = new JSONObject(configContent);
        JSONObject logObject = rootObject.optJSONObject("log");
        if (logObject == null) {
            logObject = new JSONObject();
            rootObject.put("log", logObject);
        }
        logObject.put("level", "debug");
        logObject.put("timestamp", true);
        // Falls back to internal storage when external storage is not available. This is the same
        // directory choice setupLibbox makes for its stderr redirect, so both write the same
        // sing-box.log file.
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = getFilesDir();
        }
        File file = new File(externalFilesDir, "sing-box.log");
        String absolutePath = file.getPath();
        logObject.put("output", absolutePath);
        String newContent = rootObject.toString();
        Intrinsics.checkNotNullExpressionValue(newContent, "toString(...)");
        return newContent;
    }

    // Builds the ongoing foreground notification shown while the VPN is active.
    public final Notification buildNotification(String title) {
        Notification.Builder builder;
        CharSequence contentTitle;
        CharSequence contentText;
        ArrayList actions = new ArrayList();
        ArrayList persons = new ArrayList();
        ArrayList people = new ArrayList();
        Notification notification = new Notification();
        // The post time is set to now, and setShowWhen(true) below makes it visible.
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList invisibleActions = new ArrayList();
        String titleStr = "\u732b\u732b\u52a0\u901f\u5668";
        // Title and text are each capped at 5120 characters. A 6000-character status string, for
        // example, keeps only its first 5120 characters.
        if (titleStr.length() > 5120) {
            contentTitle = titleStr.subSequence(0, 5120);
        } else {
            contentTitle = titleStr;
        }
        if (title.length() > 5120) {
            contentText = title.subSequence(0, 5120);
        } else {
            contentText = title;
        }
        notification.icon = android.R.drawable.ic_menu_share;
        // FLAG_ONGOING_EVENT becomes setOngoing(true) below, so the notification cannot be
        // swiped away while the service is in the foreground.
        notification.flags = Notification.FLAG_ONGOING_EVENT | notification.flags;
        Bundle bundle = new Bundle();
        // On API 26 and up the builder comes from the helper. Older releases use the plain
        // constructor.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            builder = NotificationBuilderApi26.createBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Copies each field of the bare Notification into the builder. Most fields are still at
        // their defaults, so only the time, icon, ongoing flag, title and text carry real values.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(null).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            throw new ClassCastException();
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        // VISIBILITY_PRIVATE hides the notification content on a secure lock screen, and no public
        // version is supplied.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        if (sdkInt < Build.VERSION_CODES.P) {
            int personCount = persons.size();
            ArrayList personUris = new ArrayList(personCount);
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
            // The capacity is the sum of both list sizes. When it is zero, the buffer keeps the
            // shared empty arrays and no new arrays are allocated.
            int capacity = personUris.size() + people.size();
            ArrayBuffer arrayBuffer = new ArrayBuffer();
            arrayBuffer.hashes = EmptyArrays.INT_ARRAY;
            arrayBuffer.values = EmptyArrays.OBJECT_ARRAY;
            if (capacity > 0) {
                arrayBuffer.hashes = new int[capacity];
                arrayBuffer.values = new Object[capacity];
            }
            arrayBuffer.addAll(personUris);
            arrayBuffer.addAll(people);
            people = new ArrayList(arrayBuffer);
        }
        // Each person string is passed to addPerson. With an empty list, no person is attached.
        if (!people.isEmpty()) {
            Iterator peopleIterator = people.iterator();
            while (peopleIterator.hasNext()) {
                builder.addPerson((String) peopleIterator.next());
            }
        }
        // extras stays null unless there are invisible actions, so setExtras below receives null
        // in that case.
        Bundle extras = null;
        if (invisibleActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActionsBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                if (invisibleActions.get(0) == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
            bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        }
        builder.setExtras(extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationBuilderApi26.applyBadge(builder);
            NotificationBuilderApi26.applyGroupAlert(builder);
            NotificationBuilderApi26.applyTimeout(builder);
            NotificationBuilderApi26.applyShortcut(builder);
            NotificationBuilderApi26.applyChannel(builder);
            // The literal is non-empty, so on API 26 and up sound, default effects, lights and
            // vibration are always cleared after the helpers run.
            if (!TextUtils.isEmpty("maomao_vpn")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdkInt >= Build.VERSION_CODES.P) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
        }
        // The contextual and bubble settings are only applied from API 29.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            NotificationBuilderApi29.applyContextual(builder);
            NotificationBuilderApi29.applyBubble(builder);
        }
        // 36 is used as a raw SDK number, so the helper runs only on that release or later.
        if (sdkInt >= 36) {
            NotificationApi36.applyApi36(builder);
        }
        Notification notificationBuild = builder.build();
        Intrinsics.checkNotNullExpressionValue(notificationBuild, "build(...)");
        return notificationBuild;
    }

    /**
     * The method is synchronized and checks the static flag, so repeated calls on one instance
     * return early once setup has finished. The order matters: Libbox.setup runs first, stderr is
     * redirected into the working directory next, and setupDone is set last.
     */
    public final synchronized void setupLibbox() {
        if (setupDone) {
            return;
        }
        File externalFilesDir = getExternalFilesDir(null);
        // The working path prefers external storage and falls back to internal files, while the
        // base path is always internal files. The temp path is the cache directory.
        File workingDir = externalFilesDir != null ? externalFilesDir : getFilesDir();
        SetupOptions setupOptions = new SetupOptions();
        setupOptions.setBasePath(getFilesDir().getPath());
        setupOptions.setWorkingPath(workingDir.getPath());
        setupOptions.setTempPath(getCacheDir().getPath());
        setupOptions.setFixAndroidStack(true);
        setupOptions.setCommandServerListenPort(0);
        setupOptions.setCommandServerSecret("");
        // Log output kept by the core is limited to 300 lines, and debug mode stays off here.
        setupOptions.setLogMaxLines(300L);
        setupOptions.setDebug(false);
        Libbox.setup(setupOptions);
        String stderrPath = new File(workingDir, "sing-box.log").getPath();
        Libbox.redirectStderr(stderrPath);
        setupDone = true;
    }

    // Appends a timestamped line to the startup log in the app's files directory.
    public final void appendStartupLog(String message) {
        try {
            File file = new File(getFilesDir(), "native-startup.log");
            String line = System.currentTimeMillis() + " " + message + "\n";
            Charset utf8 = Charsets.UTF_8;
            FileOutputStream fos = new FileOutputStream(file, true);
            try {
                FileUtils.writeText(fos, line, utf8);
            } catch (Throwable writeError) {
                // A write failure closes the stream with that error attached as suppressed, then
                // rethrows it to the outer catch.
                FileUtils.closeSuppressed(fos, writeError);
                throw writeError;
            }
            fos.close();
        } catch (Throwable error) {
            // Every failure, including opening the file, is only logged, so callers never see an
            // exception from logging.
            ErrorLogger.log(error);
        }
    }

    /**
     * This clears the running flag and reports false to any registered listener. With no listener
     * only the flag changes.
     */
    public static final void reportStopped() {
        boolean wasRunning = running;
        running = false;
        // If statusListener is null, nothing is invoked. If a listener is set, it gets FALSE on
        // every call, even when running was already false, so repeated stops notify it repeatedly.
        if (wasRunning || statusListener != null) {
            // The listener is read into a local before the null check and the call.
            StateChangeCallback stateChangeCallback = statusListener;
            if (stateChangeCallback != null) {
                stateChangeCallback.invoke(Boolean.FALSE);
            }
        }
    }

    @Override
    public boolean includeAllNetworks() {
        // Returning false leaves the VPN free to let traffic bypass it where Android permits.
        return false;
    }

    @Override
    public void sendNotification(com.hiddify.core.libbox.Notification notification) {
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        NetworkUpdateCallback networkUpdateCallback = new NetworkUpdateCallback(this, listener);
        // The callback is stored before registration so closeDefaultInterfaceMonitor can find it.
        this.defaultNetworkCallback = networkUpdateCallback;
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build();
        Handler handler = new Handler(Looper.getMainLooper());
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.S) {
            getConnectivityManager().registerBestMatchingNetworkCallback(request, networkUpdateCallback, handler);
        } else if (sdkInt >= Build.VERSION_CODES.P) {
            getConnectivityManager().requestNetwork(request, networkUpdateCallback, handler);
        } else if (sdkInt >= Build.VERSION_CODES.O) {
            getConnectivityManager().registerDefaultNetworkCallback(networkUpdateCallback, handler);
        } else {
            getConnectivityManager().registerDefaultNetworkCallback(networkUpdateCallback);
        }

        // Report the first non-VPN network with internet access right away.
        Network defaultNetwork = null;
        // The scan takes the first match in getAllNetworks order, which may differ from the system
        // default network. It lets the core get an interface before any callback fires.
        for (Network network : getConnectivityManager().getAllNetworks()) {
            NetworkCapabilities capabilities = getConnectivityManager().getNetworkCapabilities(network);
            if (capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                defaultNetwork = network;
                break;
            }
        }

        if (defaultNetwork != null) {
            updateDefaultInterface(defaultNetwork, listener);
        }
    }

    /**
     * Pushes one network's interface to the core. It returns silently if the capabilities are
     * missing or show a VPN transport, if link properties are missing, or if there is no interface
     * name.
     */
    public final void updateDefaultInterface(Network network, InterfaceUpdateListener listener) {
        NetworkCapabilities capabilities = getConnectivityManager().getNetworkCapabilities(network);
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return;
        }
        LinkProperties linkProperties = getConnectivityManager().getLinkProperties(network);
        if (linkProperties == null) {
            return;
        }
        String interfaceName = linkProperties.getInterfaceName();
        if (interfaceName == null) {
            return;
        }
        Object indexResult;
        try {
            // If no Java interface has that name, getByName returns null and the call throws. The
            // catch turns that, or any other error, into a Failure.
            indexResult = NetworkInterface.getByName(interfaceName).getIndex();
        } catch (Throwable error) {
            indexResult = ErrorLogger.log(error);
        }
        // A Failure becomes index -1, so an interface that cannot be resolved is still reported by
        // name with index -1.
        int interfaceIndex = ((Number) (indexResult instanceof Failure ? Integer.valueOf(-1) : indexResult)).intValue();
        appendStartupLog("default physical interface name=" + interfaceName + " index=" + interfaceIndex);
        // The two false arguments are passed to the core as they stand.
        listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // Unregister errors are only logged, and the field is cleared either way, so a later close
        // does nothing.
        NetworkUpdateCallback networkUpdateCallback = this.defaultNetworkCallback;
        if (networkUpdateCallback != null) {
            try {
                getConnectivityManager().unregisterNetworkCallback(networkUpdateCallback);
            } catch (Throwable error) {
                ErrorLogger.log(error);
            }
        }
        this.defaultNetworkCallback = null;
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws SocketException {
        ArrayList result = new ArrayList();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        Intrinsics.checkNotNullExpressionValue(interfaces, "getNetworkInterfaces(...)");
        // The Java interfaces are read once into a list and searched by name for every network.
        List interfaceList = Collections.list(interfaces);
        Intrinsics.checkNotNullExpressionValue(interfaceList, "list(...)");
        for (Network network : getConnectivityManager().getAllNetworks()) {
            com.hiddify.core.libbox.NetworkInterface boxInterface = null;
            LinkProperties linkProperties = getConnectivityManager().getLinkProperties(network);
            if (linkProperties != null) {
                NetworkCapabilities capabilities = getConnectivityManager().getNetworkCapabilities(network);
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    String interfaceName = linkProperties.getInterfaceName();
                    if (interfaceName != null) {
                        Iterator<NetworkInterface> iterator = interfaceList.iterator();
                        NetworkInterface javaInterface = null;
                        while (iterator.hasNext()) {
                            NetworkInterface candidate = iterator.next();
                            if (Intrinsics.areEqual(candidate.getName(), interfaceName)) {
                                javaInterface = candidate;
                                break;
                            }
                        }
                        if (javaInterface != null) {
                            com.hiddify.core.libbox.NetworkInterface iface = new com.hiddify.core.libbox.NetworkInterface();
                            iface.setName(interfaceName);
                            iface.setIndex(javaInterface.getIndex());
                            Object mtuResult;
                            try {
                                mtuResult = javaInterface.getMTU();
                            } catch (Throwable error) {
                                mtuResult = ErrorLogger.log(error);
                            }
                            // An MTU read failure falls back to 1500.
                            iface.setMTU(((Number) (mtuResult instanceof Failure ? Integer.valueOf(1500) : mtuResult)).intValue());

                            List<InterfaceAddress> interfaceAddresses = javaInterface.getInterfaceAddresses();
                            Intrinsics.checkNotNullExpressionValue(interfaceAddresses, "getInterfaceAddresses(...)");
                            ArrayList addresses = new ArrayList(interfaceAddresses.size());
                            for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                                InetAddress inetAddress = interfaceAddress.getAddress();
                                StringBuilder address = new StringBuilder();
                                String hostAddress = inetAddress.getHostAddress();
                                Intrinsics.checkNotNullExpressionValue(hostAddress, "getHostAddress(...)");
                                // Strip the IPv6 scope suffix ("%iface").
                                int percentIndex = hostAddress.indexOf('%');
                                if (percentIndex != -1) {
                                    hostAddress = hostAddress.substring(0, percentIndex);
                                    Intrinsics.checkNotNullExpressionValue(hostAddress, "substring(...)");
                                }
                                address.append(hostAddress).append("/").append(interfaceAddress.getNetworkPrefixLength());
                                addresses.add(address.toString());
                            }

                            iface.setAddresses(new StringListIterator(addresses));
                            Iterable<InetAddress> dnsServers = linkProperties.getDnsServers();
                            Intrinsics.checkNotNullExpressionValue(dnsServers, "getDnsServers(...)");
                            ArrayList dnsAddresses = new ArrayList();
                            // DNS servers whose host address is null are dropped.
                            for (InetAddress dnsAddress : dnsServers) {
                                String hostAddress = dnsAddress.getHostAddress();
                                if (hostAddress != null) {
                                    dnsAddresses.add(hostAddress);
                                }
                            }
                            iface.setDNSServer(new StringListIterator(dnsAddresses));
                            int type;
                            // The type code is 0 for Wi-Fi, 1 for cellular, 2 for Ethernet and 3
                            // otherwise. The checks run in that order, so a network with several
                            // transports takes the first one that matches.
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                type = 0;
                            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                type = 1;
                            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                type = 2;
                            } else {
                                type = 3;
                            }
                            iface.setType(type);
                            // Flags are always UP and RUNNING for every listed interface; they are
                            // not read from the interface itself.
                            iface.setFlags(OsConstants.IFF_UP | OsConstants.IFF_RUNNING);
                            // A network counts as metered when it lacks the NOT_METERED
                            // capability.
                            iface.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                            boxInterface = iface;
                        }
                    }
                }
            }
            if (boxInterface != null) {
                result.add(boxInterface);
            }
        }
        return new InterfaceListIterator(result);
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return null;
    }

    @Override
    public boolean useProcFS() {
        // True only below Android 10, where findConnectionOwner cannot use the ConnectivityManager
        // lookup.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        Object result;
        // Below Android 10, an empty owner is returned without any lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new ConnectionOwner();
        }
        try {
            InetSocketAddress source = new InetSocketAddress(sourceAddress, sourcePort);
            InetSocketAddress destination = new InetSocketAddress(destinationAddress, destinationPort);
            // getConnectionOwnerUid matches the protocol and both endpoints against the system's
            // connection table. A negative uid leaves the owner with only the uid set.
            int uid = getConnectivityManager().getConnectionOwnerUid(ipProtocol, source, destination);
            ConnectionOwner connectionOwner = new ConnectionOwner();
            connectionOwner.setUserId(uid);
            if (uid >= 0) {
                String[] packages = getPackageManager().getPackagesForUid(uid);
                String packageName = null;
                // Only the first package sharing the uid is used. With no packages, the name
                // becomes an empty string, and the package name mirrors the user name.
                if (packages != null && packages.length != 0) {
                    packageName = packages[0];
                }
                if (packageName == null) {
                    packageName = "";
                }
                connectionOwner.setUserName(packageName);
                connectionOwner.setAndroidPackageName(connectionOwner.getUserName());
            }
            result = connectionOwner;
        } catch (Throwable error) {
            result = ErrorLogger.log(error);
        }
        // Any exception in the lookup yields an empty owner instead of propagating to the core.
        if (Results.exceptionOrNull(result) != null) {
            return new ConnectionOwner();
        }
        return (ConnectionOwner) result;
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
        // protect exempts the socket from VPN routing so the core's own outbound traffic does not
        // loop back into the tun. A false result throws so the core sees the failure.
        if (!protect(fd)) {
            throw new IllegalStateException("Unable to protect VPN socket");
        }
    }

    @Override
    public int openTun(TunOptions options) throws IOException {
        Intrinsics.checkNotNullParameter(options, "options");
        // A non-null intent from prepare means this app does not hold VPN consent. Since no
        // consent dialog can be shown from here, the call fails at once.
        if (prepare(this) != null) {
            throw new IllegalStateException("VPN permission is missing");
        }
        VpnService.Builder builder = new VpnService.Builder()
                .setSession("\u732b\u732b\u52a0\u901f\u5668")
                .setMtu(options.getMTU());
        Intrinsics.checkNotNullExpressionValue(builder, "setMtu(...)");
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.Q) {
            BuilderApi29.apply(builder);
        }

        RoutePrefixIterator inet4Address = options.getInet4Address();
        Intrinsics.checkNotNullExpressionValue(inet4Address, "getInet4Address(...)");
        // All IPv4 addresses are added first, then all IPv6 addresses, each with its prefix
        // length.
        while (inet4Address.hasNext()) {
            RoutePrefix routePrefix = inet4Address.next();
            builder.addAddress(routePrefix.address(), routePrefix.prefix());
        }

        RoutePrefixIterator inet6Address = options.getInet6Address();
        Intrinsics.checkNotNullExpressionValue(inet6Address, "getInet6Address(...)");
        while (inet6Address.hasNext()) {
            RoutePrefix routePrefix = inet6Address.next();
            builder.addAddress(routePrefix.address(), routePrefix.prefix());
        }

        // DNS, routes and per-app filters are applied only when auto-route is on. Otherwise the
        // interface gets addresses and MTU alone.
        if (options.getAutoRoute()) {
            builder.addDnsServer(options.getDNSServerAddress().getValue());

            // From API 33, routes go through IpPrefix, and exclusions are supported. If the core
            // supplies no include routes for a family, a default route for that family is added,
            // so all of that family's traffic enters the tunnel.
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                RoutePrefixIterator inet4Route = options.getInet4RouteAddress();
                Intrinsics.checkNotNullExpressionValue(inet4Route, "getInet4RouteAddress(...)");
                if (!addRoutes(builder, inet4Route, false)) {
                    builder.addRoute("0.0.0.0", 0);
                    appendStartupLog("openTun added fallback IPv4 default route");
                }

                RoutePrefixIterator inet6Route = options.getInet6RouteAddress();
                Intrinsics.checkNotNullExpressionValue(inet6Route, "getInet6RouteAddress(...)");
                if (!addRoutes(builder, inet6Route, false)) {
                    builder.addRoute("::", 0);
                    appendStartupLog("openTun added fallback IPv6 default route");
                }

                RoutePrefixIterator inet4Exclude = options.getInet4RouteExcludeAddress();
                Intrinsics.checkNotNullExpressionValue(inet4Exclude, "getInet4RouteExcludeAddress(...)");
                // Exclusions are added after the include routes, and an empty exclusion list adds
                // nothing.
                addRoutes(builder, inet4Exclude, true);

                RoutePrefixIterator inet6Exclude = options.getInet6RouteExcludeAddress();
                Intrinsics.checkNotNullExpressionValue(inet6Exclude, "getInet6RouteExcludeAddress(...)");
                addRoutes(builder, inet6Exclude, true);
            } else {
                // Below API 33, the range lists are added as given with no default-route fallback,
                // so an empty range adds no route for that family.
                RoutePrefixIterator legacyInet4 = options.getInet4RouteRange();
                Intrinsics.checkNotNullExpressionValue(legacyInet4, "getInet4RouteRange(...)");
                while (legacyInet4.hasNext()) {
                    RoutePrefix routePrefix = legacyInet4.next();
                    builder.addRoute(routePrefix.address(), routePrefix.prefix());
                }

                RoutePrefixIterator legacyInet6 = options.getInet6RouteRange();
                Intrinsics.checkNotNullExpressionValue(legacyInet6, "getInet6RouteRange(...)");
                while (legacyInet6.hasNext()) {
                    RoutePrefix routePrefix = legacyInet6.next();
                    builder.addRoute(routePrefix.address(), routePrefix.prefix());
                }
            }

            StringIterator includePackages = options.getIncludePackage();
            // VpnService.Builder does not allow allowed and disallowed apps to be mixed, so
            // exactly one mode is used. A non-empty include list wins and the exclude list is
            // ignored.
            if (includePackages.hasNext()) {
                while (includePackages.hasNext()) {
                    String packageName = includePackages.next();
                    // This app's own package is never added to the allowed list, so its traffic
                    // stays outside the tunnel.
                    if (!Intrinsics.areEqual(packageName, getPackageName())) {
                        try {
                            builder.addAllowedApplication(packageName);
                        } catch (Throwable error) {
                            // A package that cannot be added, for example one that is not
                            // installed, is logged and skipped.
                            ErrorLogger.log(error);
                        }
                    }
                }
            } else {
                StringIterator excludePackages = options.getExcludePackage();
                while (excludePackages.hasNext()) {
                    try {
                        builder.addDisallowedApplication(excludePackages.next());
                    } catch (Throwable error) {
                        ErrorLogger.log(error);
                    }
                }

                // Keep this app's own traffic outside the tunnel.
                try {
                    // This app is always disallowed in exclude mode, even when the exclude list is
                    // empty.
                    builder.addDisallowedApplication(getPackageName());
                } catch (Throwable error) {
                    ErrorLogger.log(error);
                }
            }
        }

        // The old interface is closed before establishing a new one. An IOException from that
        // close propagates and aborts the open.
        ParcelFileDescriptor previousDescriptor = tunDescriptor;
        if (previousDescriptor != null) {
            previousDescriptor.close();
        }

        // establish returns null when the app is not prepared for VPN or the interface cannot be
        // created.
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("Unable to establish Android VPN interface");
        } else {
            tunDescriptor = descriptor;
            appendStartupLog("openTun established fd=" + descriptor.getFd());
            // The raw fd number goes to the core, but this service keeps the descriptor, and
            // stopVpn closes it.
            return descriptor.getFd();
        }
    }

    // Adds (or excludes) each prefix as a route; returns whether any prefix was present.
    public static boolean addRoutes(VpnService.Builder builder, RoutePrefixIterator routes, boolean exclude) throws UnknownHostException {
        boolean added = false;

        while (routes.hasNext()) {
            RoutePrefix route = routes.next();
            InetAddress address = InetAddress.getByName(route.address());
            int prefix = route.prefix();
            IpPrefix ipPrefix = IpPrefixes.toIpPrefix(address, prefix);

            if (exclude) {
                IpPrefixes.excludeRoute(builder, ipPrefix);
            } else {
                IpPrefixes.addRoute(builder, ipPrefix);
            }
            // The iterator is consumed as it is read, so each route list can only be applied once.
            added = true;
        }
        return added;
    }

    public boolean usePlatformAutoDetectInterfaceControl() {
        // Returning true pairs with autoDetectInterfaceControl above, which protects each socket
        // fd it receives.
        return true;
    }

    public boolean underNetworkExtension() {
        return false;
    }

    public WIFIState readWIFIState() {
        return null;
    }

    public StringIterator systemCertificates() {
        String certificatePem;
        ArrayList certificates = new ArrayList();

        try {
            // AndroidCAStore holds the trusted CA certificates the device exposes. load(null) is
            // how that store is opened.
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null);
            Enumeration enumeration = keyStore.aliases();

            while (enumeration.hasMoreElements()) {
                String alias = (String)enumeration.nextElement();
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate != null) {
                    byte[] encoded = certificate.getEncoded();
                    // Each certificate becomes a three-line PEM block, because NO_WRAP keeps the
                    // whole Base64 body on one line.
                    certificatePem = "-----BEGIN CERTIFICATE-----\n"
                            + Base64.encodeToString(encoded, Base64.NO_WRAP)
                            + "\n-----END CERTIFICATE-----";
                    certificates.add(certificatePem);
                }
            }
        } catch (Throwable error) {
            // Any failure stops the scan. The certificates collected up to that point are still
            // returned, possibly none.
            ErrorLogger.log(error);
        }

        return new StringListIterator(certificates);
    }
}
