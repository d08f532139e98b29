/*
 * Immutable holder that stores the list as given; SidecarExtension passes it a fresh copy.
 */
package app.window.layout;

import java.util.List;

// A window's layout: its display features (folds and hinges).
public final class LayoutInfo {
    public final List<?> displayFeatures;

    public LayoutInfo(List<?> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
