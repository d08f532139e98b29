// Stand-in for the device's window sidecar (androidx.window.sidecar, an OEM library on the device,
// not rebuilt): one device whose display features a test or the example sets; none by default.
package androidx.window.sidecar;

import android.graphics.Rect;

// A fold or a hinge, with its bounds in the window.
public final class SidecarDisplayFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;

    public final int type;
    public final Rect rect;

    public SidecarDisplayFeature(int type, Rect rect) {
        this.type = type;
        this.rect = rect;
    }
}
