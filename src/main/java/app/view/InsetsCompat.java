/*
 * Immutable wrapper around one WindowInsets value, as WindowInsetsHelper.getCurrentInsets returns
 * it.
 */
package app.view;

import android.view.WindowInsets;

// The window insets that WindowInsetsHelper read.
public final class InsetsCompat {
    public final WindowInsets insets;

    public InsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }
}
