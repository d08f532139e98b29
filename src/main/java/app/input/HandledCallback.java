/*
 * One method only, so a lambda can stand in for it.
 */
package app.input;

// Told whether the Dart side handled a key event.
public interface HandledCallback {
    void onHandled(boolean handled);
}
