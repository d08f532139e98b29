/*
 * These tests start the app through AndroidHost and send it method calls with host.call, which
 * takes a method name and an argument map and returns the app's answer. The answers checked here
 * are a one-element list holding the value for success, and null for a method the app doesn't
 * know. The tests cover the simple queries and the diagnostic log, which joins two log files and
 * keeps only its tail. They also cover the update flow: the settings screen when installs aren't
 * allowed, then the download, then the installer once the matching download completes.
 */
package com.brivofen.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A successful answer is a one-element list, so comparing against this checks the whole
     * answer; an error answer is a three-element list instead.
     */
    private static List<?> success(Object value) {
        return Collections.singletonList(value);
    }

    @Test
    public void startsAndAnswersTheSimpleCalls() {
        AndroidHost host = new AndroidHost();
        // The value is written after the host has started but before the call, so deviceIdentifier
        // must read ANDROID_ID at call time.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals(host.activity, MaomaoVpnService.statusListener.activity);
        assertEquals(success(false), host.call("isRunning", null));
        assertEquals(success(""), host.call("lastError", null));
        assertEquals(success("a1b2c3"), host.call("deviceIdentifier", null));
        // An unknown method gets null itself, which is not the same as success(null).
        assertNull(host.call("noSuchMethod", null));
    }

    @Test
    public void diagnosticLogJoinsTheStartupAndCoreLogsAndKeepsTheTail() throws Exception {
        AndroidHost host = new AndroidHost();
        // With neither log file present, the answer still holds both section headers, with empty
        // sections under them.
        assertEquals(success("NATIVE STARTUP\n\nSING-BOX\n"), host.call("diagnosticLog", null));

        Files.writeString(new File(host.activity.getFilesDir(), "native-startup.log").toPath(), "started\n");
        // The 70008-character core log alone is more than 65536 characters, so the answer is cut
        // from the front. It is exactly 65536 long and ends with the core log's end; starting with
        // "x" shows that the headers and startup section were dropped.
        String core = "x".repeat(70000) + "core end";
        Files.writeString(new File(host.activity.getExternalFilesDir(null), "sing-box.log").toPath(), core);
        String log = (String) ((List<?>) host.call("diagnosticLog", null)).get(0);
        assertEquals(65536, log.length());
        assertTrue(log.endsWith("xcore end"));
        assertTrue(log.startsWith("x"));
    }

    @Test
    public void installUpdateDownloadsAndOpensTheInstaller() {
        AndroidHost host = new AndroidHost();
        // A url of only spaces is refused with false.
        assertEquals(success(false), host.call("installUpdate", Map.of("url", " ")));

        // While installs from unknown sources aren't allowed, the answer is false and the app
        // opens the system settings screen for its own package.
        assertEquals(success(false), host.call("installUpdate", Map.of("url", "https://updates.example/app.apk")));
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:com.brivofen.vpn"), settings.getData());

        // Once the package manager reports that installs may be requested, the same call starts a
        // download, answers true and leaves its id in the activity's downloadId.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(success(true), host.call("installUpdate", Map.of("url", "https://updates.example/app.apk")));
        long id = host.activity.downloadId;
        DownloadManager.Request request = shadowOf(host.activity.getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals(Uri.parse("https://updates.example/app.apk"), shadowOf(request).getUri());

        // A completion broadcast for another id (id + 1) must be ignored; settle lets the main
        // looper deliver it before the check that nothing was opened.
        host.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        host.settle();
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        // Completing the real download opens a VIEW intent with the APK MIME type, pointing at the
        // download's content URI, and clears downloadId back to null.
        host.completeDownload(id);
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://downloads/all_downloads/" + id), install.getData());
        assertNull(host.activity.downloadId);
    }
}
