/*
 * Flutter activity that hosts the VPN channel. configureFlutterEngine installs a
 * PlatformChannelHandler for Dart's calls. onCreate registers a download-complete receiver and
 * puts a status listener on MaomaoVpnService. pendingConfig and pendingResult carry a connect
 * across the consent screen: onActivityResult either starts the service with that config or
 * answers false. onDestroy undoes each registration.
 */
package com.brivofen.vpn;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.content.ServiceStarter;
import app.messaging.PlatformChannel;
import app.result.CallResult;
import app.vpn.DownloadReceiver;
import app.vpn.PlatformChannelHandler;
import app.vpn.StateChangeCallback;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
    /**
     * The channel name Dart calls on; AndroidHost sends to this same constant.
     */
    public static final String CHANNEL = "com.brivofen.vpn/vpn";
    // The request code of the VPN consent screen.
    public static final int VPN_REQUEST_CODE = 24;

    public Long downloadId;
    public String pendingConfig;
    public CallResult pendingResult;
    public PlatformChannel channel;
    private final DownloadReceiver downloadReceiver = new DownloadReceiver(this, 0);

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        channel = new PlatformChannel(flutterEngine, CHANNEL);
        channel.setMethodCallHandler(new PlatformChannelHandler(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        // A static field, so the service reaches the newest activity; onDestroy clears it only
        // while it still belongs to this activity.
        MaomaoVpnService.statusListener = new StateChangeCallback(this);
    }

    // Starts the VPN service with the config of the pending connect.
    public void startVpn() {
        Intent intent = new Intent(this, MaomaoVpnService.class);
        intent.setAction("maomao.vpn.CONNECT");
        intent.putExtra("vpn_config", pendingConfig);
        ServiceStarter.startForegroundService(this, intent);
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        // Results for other request codes pass only to the superclass.
        if (code != VPN_REQUEST_CODE) {
            return;
        }
        // On OK this method only starts the service and leaves pendingResult unanswered. On
        // refusal Dart gets false once, and clearing the result keeps it from being answered
        // twice.
        if (resultCode == RESULT_OK) {
            startVpn();
        } else if (pendingResult != null) {
            pendingResult.success(Boolean.FALSE);
            pendingResult = null;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        // The identity check keeps a newer activity's listener when an older activity is destroyed
        // after it.
        if (MaomaoVpnService.statusListener != null && MaomaoVpnService.statusListener.activity == this) {
            MaomaoVpnService.statusListener = null;
        }
        if (channel != null) {
            // Detaches the handler, so no later call reaches this destroyed activity.
            channel.setMethodCallHandler(null);
        }
        super.onDestroy();
    }
}
