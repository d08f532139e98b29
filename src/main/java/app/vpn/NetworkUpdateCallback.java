/*
 * Keeps the libbox listener's default interface in step with the system. Whenever a network
 * becomes available or its link properties change, the service recomputes the default interface
 * from that network; when a network is lost, the listener is told directly with fixed values.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.hiddify.core.libbox.InterfaceUpdateListener;
import com.brivofen.vpn.MaomaoVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkUpdateCallback extends ConnectivityManager.NetworkCallback {
    public final MaomaoVpnService service;
    public final InterfaceUpdateListener listener;

    public NetworkUpdateCallback(MaomaoVpnService maomaoVpnService, InterfaceUpdateListener interfaceUpdateListener) {
        this.service = maomaoVpnService;
        this.listener = interfaceUpdateListener;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.service.updateDefaultInterface(network, this.listener);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
        this.service.updateDefaultInterface(network, this.listener);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // Any lost network clears the listener this way, without checking whether it was the
        // network last reported.
        this.listener.updateDefaultInterface("", -1, false, false);
    }
}
