/*
 * Runnable with two jobs picked by kind. Kind 0 brings up the VPN core for a MaomaoVpnService: it
 * initialises libbox, applies the log settings to the config and validates it. It then replaces
 * any command server with a new one loaded with that config, marks the service running, notifies
 * the status listener and moves the service to the foreground. Any other kind hands a Typeface to
 * a FontCallback.
 */
package app.vpn;

import android.graphics.Typeface;
import android.util.Log;

import app.errors.ErrorUtils;
import app.fonts.FontCallback;

import com.hiddify.core.libbox.CommandServer;
import com.hiddify.core.libbox.Libbox;
import com.hiddify.core.libbox.OverrideOptions;
import com.brivofen.vpn.MaomaoVpnService;

public final class VpnStartTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public VpnStartTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MaomaoVpnService service = (MaomaoVpnService) target;
                String config = (String) argument;

                try {
                    // Each step is bracketed by startup-log lines, so the diagnosticLog call can
                    // show how far startup got before a failure.
                    service.appendStartupLog("initializeLibbox starting");
                    service.setupLibbox();
                    service.appendStartupLog("initializeLibbox complete");
                    String prepared = service.applyLogConfig(config);
                    service.appendStartupLog("checkConfig starting");
                    Libbox.checkConfig(prepared);
                    service.appendStartupLog("checkConfig complete");
                    // A command server left from an earlier start is closed before a new one takes
                    // its place in service.commandServer.
                    CommandServer previousServer = service.commandServer;
                    if (previousServer != null) {
                        previousServer.close();
                    }
                    service.appendStartupLog("command server starting");
                    CommandServer commandServer = Libbox.newCommandServer(service.dispatcher, service);
                    service.commandServer = commandServer;
                    commandServer.start();
                    commandServer.startOrReloadService(prepared, new OverrideOptions());
                    service.appendStartupLog("command server complete");
                    // running is set and the listener told only after the server has loaded the
                    // config; a throw at any earlier step skips this.
                    MaomaoVpnService.running = true;
                    StateChangeCallback stateChangeCallback = MaomaoVpnService.statusListener;
                    if (stateChangeCallback != null) {
                        stateChangeCallback.invoke(Boolean.TRUE);
                    }
                    service.startForeground(1, service.buildNotification("\u5df2\u8fde\u63a5"));
                } catch (Throwable th) {
                    // Any failure, including a rejected config, is saved for the lastError channel
                    // call and logged, and then the service is stopped.
                    MaomaoVpnService.lastError = ErrorUtils.stackTraceToString(th);
                    service.appendStartupLog("startCore failed: " + MaomaoVpnService.lastError);
                    Log.e("MaomaoVpnService", "Unable to start VPN", th);
                    service.stopVpn();
                }
                return;
            default:
                ((FontCallback) target).onFontRetrieved((Typeface) argument);
        }
    }
}
