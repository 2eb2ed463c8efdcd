/*
 * Handles two kinds of broadcast on behalf of a TemperatureFragment. For a UI update it either
 * writes the reading's ROM label and formatted temperature straight into the fragment's views or,
 * when the data is not valid, has the fragment redraw its status. For a USB attach it posts a
 * notification that opens MainActivity and then asks the fragment to open the new device.
 */
package app.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import si.perpro.android.utmp_basic.MainActivity;

/**
 * The fragment's local broadcasts: readings to show, and devices attached while the app runs.
 */
public final class UsbEventReceiver extends BroadcastReceiver {
    public final TemperatureFragment owner;

    public UsbEventReceiver(TemperatureFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("si.perpro.android.utmp_basic.UI_UPDATE".equals(intent.getAction())) {
            if (intent.getBooleanExtra("DataValid", false)) {
                owner.labelView.setText(intent.getStringExtra("ROM"));
                // A missing Temperature extra is read as 0 and shown as that value.
                owner.valueView.setText(owner.unitState.formatTemperature(intent.getFloatExtra("Temperature", 0)));
            } else {
                owner.refreshDisplay(owner.getActivity());
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The device comes from the intent's EXTRA_DEVICE, so an attach broadcast without one
            // fails here on getDeviceName.
            new NotificationHelper(context).showNotification("USB device attached",
                    "Device " + device.getDeviceName() + " is attached", new Intent(context, MainActivity.class));
            owner.openDevice(device);
        }
    }
}
