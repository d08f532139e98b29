/*
 * Runs on the UI thread to publish a VPN state change: it sends stateChanged over the platform
 * channel and completes any connect call still waiting for its result.
 */
package app.vpn;

import app.messaging.PlatformChannel;
import app.result.CallResult;

import com.brivofen.vpn.MainActivity;

public final class StateChangeRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean state;

    public StateChangeRunnable(MainActivity activity, boolean state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        PlatformChannel channel = activity.channel;
        boolean state = this.state;
        if (channel != null) {
            channel.invokeMethod("stateChanged", state, null);
        }
        CallResult pendingResult = activity.pendingResult;
        if (pendingResult != null) {
            pendingResult.success(state);
        }
        // Clearing the field answers a held result only once; later state changes reach only the
        // channel.
        activity.pendingResult = null;
    }
}
