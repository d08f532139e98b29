// Stand-in for the Flutter engine and its Dart side (the host, not rebuilt): it keeps the handler
// each channel name registers, delivers a message from "Dart" to it and hands back the answer, and
// keeps the messages the app sends to Dart. Objects pass as they are, with no codec.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    public interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    public interface Reply {
        void reply(Object answer);
    }

    private final Map<String, MessageHandler> handlers = new HashMap<>();
    // The messages the app sent to Dart, in order; this Dart side answers none of them.
    public final List<Object> sentToDart = new ArrayList<>();

    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, Object message, Reply reply) {
        // The channel is ignored and reply is never called, while Flutter calls it with Dart's
        // answer or null.
        sentToDart.add(message);
    }

    // A message from Dart; a channel with no handler answers null, as Flutter does.
    public void sendFromDart(String channel, Object message, Reply reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
