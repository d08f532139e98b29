/*
 * Bridges named method calls to the engine's messages in both directions. setMethodCallHandler
 * wraps each incoming MethodInvocation and packs its CallResult answer into the list encoding.
 * invokeMethod sends a call and unpacks the reply through deliver. Both directions share that
 * encoding, so deliver must stay the exact inverse of the packing done in setMethodCallHandler.
 */
package app.messaging;

import app.channel.CallHandler;
import app.result.CallResult;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named method channel over the engine's messages. An answer travels as a one-element list for
 * success, a three-element list (code, message, details) for an error, and null for not
 * implemented.
 */
public final class PlatformChannel {
    public final FlutterEngine engine;
    public final String name;

    public PlatformChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(CallHandler handler) {
        // Null clears the engine's handler for this name. Otherwise each incoming message is cast
        // to MethodInvocation, so the engine must deliver it in that form.
        engine.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodInvocation) message, new CallResult() {
                    @Override
                    public void success(Object result) {
                        // The singleton list keeps a null success apart from notImplemented's null
                        // answer: a null result travels as [null], whose size is 1.
                        reply.reply(Collections.singletonList(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                }));
    }

    /**
     * A null callback sends the call with no reply handler, so nothing receives the answer.
     */
    public void invokeMethod(String method, Object arguments, CallResult callback) {
        engine.send(name, new MethodInvocation(method, arguments),
                callback == null ? null : answer -> deliver(answer, callback));
    }

    // Hands an answer, packed as above, to the result it stands for.
    public static void deliver(Object answer, CallResult result) {
        if (answer == null) {
            result.notImplemented();
            return;
        }
        List<?> packed = (List<?>) answer;
        // Size 1 means success. Any other size is read as an error at indexes 0 to 2, so a
        // two-element list would throw IndexOutOfBoundsException.
        if (packed.size() == 1) {
            result.success(packed.get(0));
        } else {
            result.error((String) packed.get(0), (String) packed.get(1), packed.get(2));
        }
    }
}
