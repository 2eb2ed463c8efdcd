/*
 * Stand-in for the platform's native USB device ids, which Robolectric gives as 0 for every device:
 * the id that Android derives from a device's name, bus x 1000 + device number.
 */
package probe;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class DeviceIds {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
