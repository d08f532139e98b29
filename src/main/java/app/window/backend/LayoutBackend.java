/*
 * Removal takes only the consumer, so the same consumer object passed to add must be passed to
 * remove.
 */
package app.window.backend;

import android.content.Context;

import app.concurrent.CallbackExecutor;
import app.window.layout.LayoutConsumer;

// Reports an activity's window layout (its display features) to listeners.
public interface LayoutBackend {
    void addWindowLayoutListener(Context context, CallbackExecutor executor, LayoutConsumer consumer);

    void removeWindowLayoutListener(LayoutConsumer consumer);
}
