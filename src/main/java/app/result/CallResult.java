/*
 * PlatformChannel packs each of the three into the reply-list encoding.
 */
package app.result;

// The answer to one method call: exactly one of these is called.
public interface CallResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
