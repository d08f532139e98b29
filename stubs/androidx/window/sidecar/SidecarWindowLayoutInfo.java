// Stand-in for the device's window sidecar (androidx.window.sidecar, an OEM library on the device,
// not rebuilt): one device whose display features a test or the example sets; none by default.
package androidx.window.sidecar;

import java.util.ArrayList;
import java.util.List;

public final class SidecarWindowLayoutInfo {
    public List<SidecarDisplayFeature> displayFeatures = new ArrayList<>();
}
