/*
 * A single run reads the calls file line by line. Each call goes through host.call, and then the
 * loop handles what follows in a fixed order: it drains the activities the call started, prints
 * the answer through PRINTER, completes any download the call left pending, and prints the calls
 * the app sent to Dart since the previous line. The printed index carries across lines, so each
 * outgoing call is printed exactly once. Draining the started activities comes first, so a
 * settings screen the app opens can grant permission in time for the next line.
 */
package com.brivofen.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.messaging.MethodInvocation;
import app.messaging.PlatformChannel;
import app.result.CallResult;

import com.android.internal.net.VpnConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start example, not part of the test run: Robolectric launches MainActivity as Android does,
 * and this plays the Dart UI and the system. It sends the method calls in the file that
 * -Dcalls names (one a line: the method, then its arguments as a JSON object, if any), and prints
 * each answer and each call the app sends to Dart. As the system it shows the VPN consent screen
 * (answered OK), lets the user allow installs when the app opens that settings screen, and lets a
 * started download complete.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * PlatformChannel.deliver routes an answer to exactly one of these three methods; error
     * details are received but not printed.
     */
    private static final CallResult PRINTER = new CallResult() {
        @Override
        public void success(Object result) {
            System.out.println("  answer: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("  error: " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("  not implemented");
        }
    };

    @Test
    public void run() throws Exception {
        // When prepare returns the confirmation intent, it reports that consent is still needed,
        // so the first connect goes through the consent screen.
        ShadowVpnService.setPrepareResult(VpnConfig.getIntentForConfirmation());
        AndroidHost host = new AndroidHost();
        System.out.println("started " + host.activity.getClass().getName() + ", channel " + MainActivity.CHANNEL);
        // This counts the entries of sentToDart already printed, across all lines.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // For the line connect {"config":"x"}, the space is at index 7, so the method is
            // "connect" and the JSON starts at index 8. A line with no space is sent with null
            // arguments rather than an empty map, and invalid JSON throws JSONException, which
            // ends the run.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Map<String, Object> arguments = null;
            if (space >= 0) {
                arguments = new HashMap<>();
                JSONObject json = new JSONObject(line.substring(space + 1));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // json.get keeps the JSON types, so numbers and booleans arrive as their boxed
                    // Java types, not as strings.
                    arguments.put(key, json.get(key));
                }
            }
            // Only the argument names are printed, not their values.
            System.out.println("> " + method + (arguments == null ? "" : " " + arguments.keySet()));
            Object answer = host.call(method, arguments);
            Intent opened;
            // Every activity the call started is drained. The install settings screen also grants
            // permission, so a later installUpdate line can succeed.
            while ((opened = shadowOf(host.activity).getNextStartedActivity()) != null) {
                System.out.println("  system opened " + opened);
                if ("android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(opened.getAction())) {
                    shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
                    System.out.println("  user allowed installs from this app");
                }
            }
            // UNANSWERED is compared by identity and marks a call that produced no answer, which
            // is a different case from null.
            if (answer == AndroidHost.UNANSWERED) {
                System.out.println("  no answer");
            } else {
                PlatformChannel.deliver(answer, PRINTER);
            }
            // A non-null downloadId means the call started a download; completing it opens the
            // installer, whose intent is printed next.
            if (host.activity.downloadId != null) {
                System.out.println("  download " + host.activity.downloadId + " completed");
                host.completeDownload(host.activity.downloadId);
                System.out.println("  system opened " + shadowOf(host.activity).getNextStartedActivity());
            }
            // Only the entries added since the previous line are printed.
            for (; printed < host.engine.sentToDart.size(); printed++) {
                MethodInvocation call = (MethodInvocation) host.engine.sentToDart.get(printed);
                System.out.println("  app -> Dart: " + call.method + " " + call.arguments);
            }
        }
    }
}
