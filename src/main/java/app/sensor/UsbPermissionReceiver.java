/*
 * Receives the USB permission result, records it in the fragment's device state, then posts the
 * stored action to the main thread.
 */
package app.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles events fired when a permission is needed to interact with a USB
 * device.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final TemperatureFragment mainFragment;
    public final Runnable onGranted;

    public UsbPermissionReceiver(TemperatureFragment fragment, DelayedAction act) {
        super();
        this.mainFragment = fragment;
        this.onGranted = act;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The action is matched ignoring case; any other action is ignored.
        if ("si.perpro.android.utmp_basic.GRANT_USB".equalsIgnoreCase(intent.getAction())) {
            boolean granted = intent.getBooleanExtra("permission", false);
            // A missing extra counts as a denial. State becomes 3 on a grant and 4 on a denial,
            // and the action is posted in both cases.
            this.mainFragment.deviceState.state = granted ? 3 : 4;
            this.mainFragment.mainHandler.post(this.onGranted);
        }
    }
}
