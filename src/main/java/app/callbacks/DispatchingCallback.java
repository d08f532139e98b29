/*
 * Fans one activity's new layout out to every listener entry of that activity held by the adapter
 * in target; the sidecar extension calls it on registration and on each later change.
 */
package app.callbacks;

import android.app.Activity;

import app.window.ListenerEntry;
import app.window.WindowLayoutAdapter;
import app.window.layout.LayoutInfo;

// The extension's callback: a layout for an activity goes to every listener of that activity.
public final class DispatchingCallback {
    public final int kind;
    public final Object target;

    public DispatchingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onWindowLayoutChanged(Activity activity, LayoutInfo info) {
        // target must be a WindowLayoutAdapter, or this cast throws ClassCastException.
        for (ListenerEntry entry : ((WindowLayoutAdapter) target).listeners) {
            if (entry.activity.equals(activity)) {
                entry.accept(info);
            }
        }
    }
}
