/*
 * These tests check small library classes on their own. A wrapped key-event reply passes the
 * handled flag from Dart's JSON to a callback. WebViewActivity finishes only on its close
 * broadcast. A VpnStartTask posted to the main looper delivers its typeface to a FontCallback once
 * the looper runs.
 */
package com.brivofen.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import app.fonts.FontCallback;
import app.input.HandledCallback;
import app.vpn.PlatformChannelHandler;
import app.vpn.VpnStartTask;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void keyEventReplyTellsWhetherDartHandledTheKey() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // The outer handler wraps an inner one that wraps the callback, so each reply passes
        // through both layers before reaching handled::add.
        PlatformChannelHandler reply = new PlatformChannelHandler(new PlatformChannelHandler((HandledCallback) handled::add));
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{\"handled\":false}"));
        // A null reply and an object without "handled" both count as not handled. The first
        // KeyEventChannel log line records the JSON failure.
        reply.reply(null);
        reply.reply(new JSONObject("{}"));
        assertEquals(List.of(true, false, false, false), handled);
        assertTrue(ShadowLog.getLogsForTag("KeyEventChannel").get(0).msg.startsWith("Unable to unpack JSON message"));
    }

    @Test
    public void webViewClosesOnTheCloseAction() {
        WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView.sendBroadcast(new Intent("another action"));
        // The broadcast is delivered only when the main looper idles; without this, isFinishing
        // would be read before the receiver ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(webView.isFinishing());
        webView.sendBroadcast(new Intent("close action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.isFinishing());
    }

    @Test
    public void fontCallbackGetsTheLoadedTypeface() {
        List<Typeface> fonts = new ArrayList<>();
        FontCallback callback = new FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                fonts.add(typeface);
            }
        };
        // Posting doesn't run the task. The callback fires only after the looper idles, and it
        // receives the same Typeface instance that was passed in.
        new Handler(Looper.getMainLooper()).post(new VpnStartTask(1, callback, Typeface.MONOSPACE));
        assertTrue(fonts.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fonts.size());
        assertSame(Typeface.MONOSPACE, fonts.get(0));
    }
}
