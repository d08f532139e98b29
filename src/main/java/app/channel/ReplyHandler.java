/*
 * One method only, so a lambda can stand in for it.
 */
package app.channel;

// Takes the Dart side's answer to a message the host sent.
public interface ReplyHandler {
    void reply(Object message);
}
