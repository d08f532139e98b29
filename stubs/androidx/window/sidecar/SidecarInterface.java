// Stand-in for the device's window sidecar (androidx.window.sidecar, an OEM library on the device,
// not rebuilt): one device whose display features a test or the example sets; none by default.
package androidx.window.sidecar;

import android.os.IBinder;

public interface SidecarInterface {
    interface SidecarCallback {
        void onWindowLayoutChanged(IBinder windowToken, SidecarWindowLayoutInfo newLayout);
    }

    void setSidecarCallback(SidecarCallback callback);

    SidecarWindowLayoutInfo getWindowLayoutInfo(IBinder windowToken);

    void onWindowLayoutChangeListenerAdded(IBinder windowToken);

    void onWindowLayoutChangeListenerRemoved(IBinder windowToken);
}
