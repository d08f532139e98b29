/*
 * setCallback must come before register, because register reports the current layout through the
 * callback at once.
 */
package app.window;

import android.app.Activity;
import android.os.IBinder;

import app.callbacks.DispatchingCallback;

// A source of window layouts for activities.
public interface ExtensionInterface {
    void setCallback(DispatchingCallback callback);

    void register(IBinder windowToken, Activity activity);

    void unregister(Activity activity);
}
