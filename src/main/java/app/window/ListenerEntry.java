/*
 * Pairs an activity with a consumer and the executor it wants layouts on; DispatchingCallback
 * calls accept for each entry whose activity matches.
 */
package app.window;

import android.app.Activity;

import app.concurrent.CallbackExecutor;
import app.window.layout.LayoutConsumer;
import app.window.layout.LayoutInfo;

// One layout listener of an activity, with the last layout handed to it.
public final class ListenerEntry {
    public final Activity activity;
    public final CallbackExecutor executor;
    public final LayoutConsumer callback;
    /**
     * Null until the first accept; written on the caller's thread before the consumer runs.
     */
    public LayoutInfo lastInfo;

    public ListenerEntry(Activity activity, CallbackExecutor executor, LayoutConsumer callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void accept(LayoutInfo info) {
        lastInfo = info;
        // The consumer runs on the entry's executor, not on the thread that called accept.
        executor.execute(() -> callback.accept(info));
    }
}
