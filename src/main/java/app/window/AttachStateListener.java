/*
 * Defers registration until the view reports its window attached.
 */
package app.window;

import android.app.Activity;
import android.view.View;

// Registers the activity with the extension once its window is attached, then removes itself.
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final SidecarExtension extension;
    public final Activity activity;

    public AttachStateListener(SidecarExtension extension, Activity activity) {
        this.extension = extension;
        this.activity = activity;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Removed first, so a later reattachment does not register the same activity again.
        view.removeOnAttachStateChangeListener(this);
        // Reads the token only now, after attachment; it becomes the extension's key for this
        // activity.
        extension.register(activity.getWindow().getAttributes().token, activity);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
