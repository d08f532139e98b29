// Stand-in for the device's window sidecar (androidx.window.sidecar, an OEM library on the device,
// not rebuilt): one device whose display features a test or the example sets; none by default.
package androidx.window.sidecar;

import android.content.Context;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SidecarProvider {
    // The device's sidecar version, and its sidecar (null: the device has none).
    public static String apiVersion = "1.0.0";
    public static Device device = new Device();

    public static String getApiVersion() {
        return apiVersion;
    }

    public static SidecarInterface getSidecarImpl(Context context) {
        return device;
    }

    // The device: the same display features for every window it reports.
    public static final class Device implements SidecarInterface {
        private final Set<IBinder> windows = new LinkedHashSet<>();
        private List<SidecarDisplayFeature> features = new ArrayList<>();
        private SidecarCallback callback;

        // The device's folds and hinges change; every window it reports is told.
        public void setDisplayFeatures(List<SidecarDisplayFeature> features) {
            this.features = new ArrayList<>(features);
            for (IBinder window : new ArrayList<>(windows)) {
                if (callback != null) {
                    callback.onWindowLayoutChanged(window, getWindowLayoutInfo(window));
                }
            }
        }

        public boolean reports(IBinder windowToken) {
            return windows.contains(windowToken);
        }

        @Override
        public void setSidecarCallback(SidecarCallback callback) {
            this.callback = callback;
        }

        @Override
        public SidecarWindowLayoutInfo getWindowLayoutInfo(IBinder windowToken) {
            SidecarWindowLayoutInfo info = new SidecarWindowLayoutInfo();
            info.displayFeatures = new ArrayList<>(features);
            return info;
        }

        @Override
        public void onWindowLayoutChangeListenerAdded(IBinder windowToken) {
            windows.add(windowToken);
        }

        @Override
        public void onWindowLayoutChangeListenerRemoved(IBinder windowToken) {
            windows.remove(windowToken);
        }
    }
}
