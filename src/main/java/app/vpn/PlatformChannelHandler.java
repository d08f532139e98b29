/*
 * Serves two roles chosen by what target holds. As a CallHandler it is bound to MainActivity and
 * answers platform-channel calls: queueing an update download, starting or stopping the VPN
 * service, and reporting run state, last error, device id and diagnostic logs. Unknown or null
 * method names fall through to notImplemented. As a ReplyHandler its target is another
 * PlatformChannelHandler, whose own target is a HandledCallback, and it forwards the handled flag
 * of a JSON reply to that callback.
 */
package app.vpn;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import app.channel.CallHandler;
import app.channel.ReplyHandler;
import app.content.ServiceStarter;
import app.errors.ErrorUtils;
import app.input.HandledCallback;
import app.messaging.MethodInvocation;
import app.result.CallResult;
import app.text.StringUtils;
import app.util.MiscUtils;

import com.brivofen.vpn.MainActivity;
import com.brivofen.vpn.MaomaoVpnService;

import java.io.File;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformChannelHandler implements CallHandler, ReplyHandler {
    public final Object target;

    public PlatformChannelHandler(Object target) {
        this.target = target;
    }

    @Override // CallHandler
    public void onMethodCall(MethodInvocation call, CallResult result) {
        MainActivity activity = (MainActivity) this.target;
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method != null) {
            // Shared default for string arguments: a missing url or config becomes an empty
            // string, so the blank checks below reject it.
            String value = "";
            switch (method) {
                case "installUpdate": {
                    String url = (String) call.argument("url");
                    if (url != null) {
                        value = url;
                    }
                    if (StringUtils.isBlank(value)) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                    // From Android 8 the app needs the user's permission to install packages;
                    // without it the settings page for that permission is opened and false
                    // returned, so the caller must try again after the user grants it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                        result.success(Boolean.FALSE);
                        return;
                    }
                    DownloadManager downloadManager = activity.getSystemService(DownloadManager.class);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(value));
                    request.setTitle("\u732b\u732b\u52a0\u901f\u5668\u66f4\u65b0");
                    request.setDescription("正在下载新版本");
                    request.setMimeType("application/vnd.android.package-archive");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The APK is saved to the app's external Downloads folder under a fixed name.
                    // The returned id is stored so DownloadReceiver can match the completion
                    // broadcast and launch the installer.
                    request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "MaomaoVPN-update.apk");
                    activity.downloadId = Long.valueOf(downloadManager.enqueue(request));
                    // True only means the download was queued, not that it finished or installed.
                    result.success(Boolean.TRUE);
                    return;
                }
                case "isRunning": {
                    // Reads the service's static flag, which VpnStartTask sets to true once the
                    // core has started.
                    result.success(Boolean.valueOf(MaomaoVpnService.running));
                    return;
                }
                case "disconnect": {
                    Intent intent = new Intent(activity, MaomaoVpnService.class);
                    // The disconnect is delivered as an action to the service itself; from Android
                    // 8 it goes through startForegroundService.
                    intent.setAction("maomao.vpn.DISCONNECT");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ServiceStarter.startForegroundService(activity, intent);
                    } else {
                        activity.startService(intent);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "connect": {
                    String config = (String) call.argument("config");
                    if (config != null) {
                        value = config;
                    }
                    // The config is stored before it is validated, so even an empty value replaces
                    // any earlier pending config.
                    activity.pendingConfig = value;
                    if (StringUtils.isBlank(value)) {
                        result.error("INVALID_CONFIG", "VPN config is empty", null);
                        return;
                    }
                    // The result is held and not answered here; StateChangeRunnable completes it
                    // with the VPN state once the service reports a change.
                    activity.pendingResult = result;
                    // prepare returns an intent while the user has not yet approved this app as a
                    // VPN. The consent screen's outcome comes back to MainActivity under
                    // VPN_REQUEST_CODE; otherwise the VPN starts at once.
                    Intent consentIntent = VpnService.prepare(activity);
                    if (consentIntent != null) {
                        activity.startActivityForResult(consentIntent, MainActivity.VPN_REQUEST_CODE);
                        return;
                    } else {
                        activity.startVpn();
                        return;
                    }
                }
                case "deviceIdentifier": {
                    result.success(Settings.Secure.getString(activity.getContentResolver(), "android_id"));
                    return;
                }
                case "lastError": {
                    // Holds the stack trace text of the last failed start, as written by
                    // VpnStartTask.
                    result.success(MaomaoVpnService.lastError);
                    return;
                }
                case "diagnosticLog": {
                    // The core log is read from external files storage when it exists and from
                    // internal storage otherwise; the startup log is always read from internal
                    // storage.
                    File externalFilesDir = activity.getExternalFilesDir(null);
                    if (externalFilesDir == null) {
                        externalFilesDir = activity.getFilesDir();
                    }
                    Object startupLog;
                    try {
                        startupLog = MiscUtils.readText(new File(activity.getFilesDir(), "native-startup.log"));
                    } catch (Throwable e) {
                        startupLog = ErrorUtils.createFailure(e);
                    }
                    // A read that throws becomes a Result.Failure and then an empty string, so a
                    // missing log file never fails the call.
                    if (startupLog instanceof Result.Failure) {
                        startupLog = "";
                    }
                    Object coreLog;
                    try {
                        coreLog = MiscUtils.readText(new File(externalFilesDir, "sing-box.log"));
                    } catch (Throwable e) {
                        coreLog = ErrorUtils.createFailure(e);
                    }
                    if (coreLog instanceof Result.Failure) {
                        coreLog = "";
                    }
                    String log = "NATIVE STARTUP\n" + startupLog + "\nSING-BOX\n" + coreLog;
                    // Only the last 65536 characters are returned.
                    int length = log.length();
                    // Example: a 70000-character log starts at index 70000 - 65536 = 4464, while a
                    // 1000-character log starts at 0 and is returned whole.
                    result.success(log.substring(length - Math.min(65536, length)));
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    @Override // ReplyHandler
    public void reply(Object message) {
        PlatformChannelHandler handler = (PlatformChannelHandler) this.target;
        boolean handled = false;
        if (message != null) {
            try {
                // A reply whose handled key is missing or not boolean is logged and counted as
                // unhandled, and a null message is unhandled too.
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((HandledCallback) handler.target).onHandled(handled);
    }
}
