/*
 * Kotlin callback that the VPN service calls with a Boolean running state. It posts a
 * StateChangeRunnable to the main activity's UI thread, so the channel and the pending result are
 * touched only on that thread.
 */
package app.vpn;

import com.brivofen.vpn.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StateChangeCallback implements Function1 {
    public final MainActivity activity;

    public StateChangeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override // Function1
    public final Object invoke(Object state) {
        boolean running = ((Boolean) state).booleanValue();
        this.activity.runOnUiThread(new StateChangeRunnable(this.activity, running));
        return Unit.INSTANCE;
    }
}
