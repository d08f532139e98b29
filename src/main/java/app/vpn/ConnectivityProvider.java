/*
 * Supplies the VPN service's ConnectivityManager as a no-argument Kotlin function, looking it up
 * from the service again on every invoke call instead of holding it.
 */
package app.vpn;

import android.net.ConnectivityManager;

import com.brivofen.vpn.MaomaoVpnService;

import kotlin.jvm.functions.Function0;

public final class ConnectivityProvider implements Function0 {
    public final MaomaoVpnService service;

    public ConnectivityProvider(MaomaoVpnService maomaoVpnService) {
        this.service = maomaoVpnService;
    }

    @Override // Function0
    public final Object invoke() {
        return this.service.getSystemService(ConnectivityManager.class);
    }
}
