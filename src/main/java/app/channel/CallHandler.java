/*
 * Each call handed in is answered through exactly one method of its CallResult.
 */
package app.channel;

import app.messaging.MethodInvocation;
import app.result.CallResult;

// Answers the method calls that arrive on a PlatformChannel.
public interface CallHandler {
    void onMethodCall(MethodInvocation call, CallResult result);
}
