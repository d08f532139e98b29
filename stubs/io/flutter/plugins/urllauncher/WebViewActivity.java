// Stand-in for the url_launcher plugin's in-app web view activity (a Flutter plugin that no
// registry here serves): while it lives, its close receiver is registered for "close action".
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import app.vpn.DownloadReceiver;

public class WebViewActivity extends Activity {
    private final DownloadReceiver closeReceiver = new DownloadReceiver(this, 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the plugin's activity, this shows no web view and loads no URL from the intent.
        super.onCreate(savedInstanceState);
        registerReceiver(closeReceiver, new IntentFilter("close action"), RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
