/*
 * Test host in which call, settle, answerConsent and deliverServiceIntents cooperate. call sends
 * to the channel and then settles. settle alternates idling the main looper with consent answers
 * and service starts, until a round does nothing and no VPN start thread runs. completeDownload
 * drives the download receiver directly. The state kept across rounds is the single service
 * controller and a start id that keeps rising.
 */
package com.brivofen.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import app.messaging.MethodInvocation;
import app.vpn.VpnStartTask;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays Android and the Dart UI around the app, for the tests and the start example: launches
 * MainActivity, sends method calls on its channel, answers the VPN consent screen with OK, hands
 * each service intent the app starts to one running MaomaoVpnService, and waits for the main
 * looper and the VPN start thread.
 */
public final class AndroidHost {
    /**
     * A sentinel distinct from every answer, null included, since null is notImplemented's packed
     * reply.
     */
    public static final Object UNANSWERED = new Object();

    /**
     * setup runs MainActivity's onCreate, which registers its download receiver and status
     * listener before any test call.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final FlutterEngine engine = activity.getFlutterEngine();
    public ServiceController<MaomaoVpnService> service;
    // Whether the user answers OK on the VPN consent screen.
    public boolean consent = true;
    /**
     * Rises with each start, as Android gives each onStartCommand a new start id.
     */
    private int startId;

    // Sends a call from Dart, lets the system act on it, and returns the answer as the channel
    // packs it (UNANSWERED while none came).
    public Object call(String method, Object arguments) {
        AtomicReference<Object> answer = new AtomicReference<>(UNANSWERED);
        // answer::set keeps the packed reply: [value], [code, message, details] or null.
        engine.sendFromDart(MainActivity.CHANNEL, new MethodInvocation(method, arguments), answer::set);
        settle();
        return answer.get();
    }

    public void settle() {
        // At most 1000 rounds with 10 ms sleeps, roughly ten seconds, before giving up.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | runs both steps every round, even when the consent step
            // already acted.
            boolean acted = answerConsent() | deliverServiceIntents();
            // A round counts as quiet only when nothing acted and no thread has a VpnStartTask
            // frame; the final idle runs anything posted in the meantime.
            if (!acted && !startTaskRunning()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    // The user answers the VPN consent screen; on OK the system grants consent.
    private boolean answerConsent() {
        // Any activity started for a result counts as acted, but only the VPN request code gets an
        // answer.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        if (request.requestCode == MainActivity.VPN_REQUEST_CODE) {
            if (consent) {
                // A null prepare intent means consent is already granted, as VpnService.prepare
                // reports it.
                ShadowVpnService.setPrepareResult(null);
            }
            // Feeds MainActivity.onActivityResult: OK starts the service, and cancel answers the
            // pending call with false.
            shadowOf(activity).receiveResult(request.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        return true;
    }

    // Android runs one MaomaoVpnService: it gets each start, and is destroyed once it stops itself.
    private boolean deliverServiceIntents() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only the first intent creates the service; later ones go to the same instance, as
            // Android does for a running service.
            if (service == null) {
                service = Robolectric.buildService(MaomaoVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            acted = true;
        }
        // The service is destroyed only after its start thread ends and it has stopped itself, so
        // a stop during a start is not torn down early.
        if (service != null && !startTaskRunning() && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            acted = true;
        }
        return acted;
    }

    private static boolean startTaskRunning() {
        // Finds the start thread by a VpnStartTask frame on any thread's stack, since the host
        // holds no reference to that thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(VpnStartTask.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // The download manager finishes a download and tells the app.
    public void completeDownload(long id) {
        DownloadManager downloadManager = activity.getSystemService(DownloadManager.class);
        // Marks the request successful before the broadcast, so its status reads as done when the
        // broadcast arrives.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloadManager).getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the id as the download manager's does; idling the looper delivers
        // it to the activity's receiver.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
