/*
 * Adapts the sidecar's callbacks, which are keyed by window token, to callbacks per activity.
 * register maps a token to its activity and reports the current layout at once. The sidecar
 * callback installed by setCallback looks the token up and forwards later changes. unregister
 * drops the mapping and the sidecar's listener. setCallback must run before register, which uses
 * the callback field directly.
 */
package app.window;

import android.app.Activity;
import android.os.IBinder;

import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import app.callbacks.DispatchingCallback;
import app.window.layout.LayoutInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Window layouts from the device's sidecar, reported per activity.
public final class SidecarExtension implements ExtensionInterface {
    public final SidecarInterface sidecar;
    /**
     * Tokens of registered windows; a layout for a token not in this map is ignored.
     */
    public final Map<IBinder, Activity> windows = new HashMap<>();
    public DispatchingCallback callback;

    public SidecarExtension(SidecarInterface sidecar) {
        this.sidecar = sidecar;
    }

    @Override
    public void setCallback(DispatchingCallback callback) {
        this.callback = callback;
        // The lambda captures the parameter, so calling setCallback again replaces the sidecar
        // callback as well.
        sidecar.setSidecarCallback((windowToken, layout) -> {
            Activity activity = windows.get(windowToken);
            if (activity != null) {
                callback.onWindowLayoutChanged(activity, toLayoutInfo(layout));
            }
        });
    }

    @Override
    public void register(IBinder windowToken, Activity activity) {
        windows.put(windowToken, activity);
        sidecar.onWindowLayoutChangeListenerAdded(windowToken);
        // Reads the layout right after adding the listener, so a new listener gets a first layout
        // without waiting for a change.
        callback.onWindowLayoutChanged(activity, toLayoutInfo(sidecar.getWindowLayoutInfo(windowToken)));
    }

    @Override
    public void unregister(Activity activity) {
        // Only the first window found for the activity is removed. The immediate return also stops
        // the loop before it resumes iterating a HashMap that remove has just changed, which would
        // throw ConcurrentModificationException.
        for (Map.Entry<IBinder, Activity> window : windows.entrySet()) {
            if (window.getValue().equals(activity)) {
                windows.remove(window.getKey());
                sidecar.onWindowLayoutChangeListenerRemoved(window.getKey());
                return;
            }
        }
    }

    private static LayoutInfo toLayoutInfo(SidecarWindowLayoutInfo layout) {
        // Copies the feature list, so the LayoutInfo does not share the sidecar's list.
        return new LayoutInfo(new ArrayList<>(layout.displayFeatures));
    }
}
