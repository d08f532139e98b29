/*
 * One receiver with two behaviours chosen by kind: kind 0 installs the update download the main
 * activity queued once it completes, and any other kind finishes a web view activity on its close
 * action. Each branch casts activity, so kind 0 needs a MainActivity and the others a
 * WebViewActivity.
 */
package app.vpn;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivofen.vpn.MainActivity;

import io.flutter.plugins.urllauncher.WebViewActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadReceiver extends BroadcastReceiver {
    public final int kind;
    public final Activity activity;

    public DownloadReceiver(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // Every completed download arrives here; only the id that installUpdate stored in
                // activity.downloadId is acted on, and with no stored id every broadcast is
                // ignored.
                long completedId = intent.getLongExtra("extra_download_id", -1L);
                MainActivity activity = (MainActivity) this.activity;
                Long downloadId = activity.downloadId;
                if (downloadId == null || completedId != downloadId.longValue()) {
                    return;
                }
                // A null URI means the file is not available, so nothing is launched and
                // downloadId stays set.
                Uri uriForDownloadedFile = activity.getSystemService(DownloadManager.class).getUriForDownloadedFile(completedId);
                if (uriForDownloadedFile != null) {
                    Intent installIntent = new Intent("android.intent.action.VIEW");
                    installIntent.setDataAndType(uriForDownloadedFile, "application/vnd.android.package-archive");
                    // The read grant lets the package installer open the downloaded file through
                    // this URI.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(installIntent);
                    // Clearing the id makes a repeated completion broadcast for the same id a
                    // no-op.
                    activity.downloadId = null;
                    return;
                }
                return;
            default:
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.activity).finish();
                    return;
                }
                return;
        }
    }
}
