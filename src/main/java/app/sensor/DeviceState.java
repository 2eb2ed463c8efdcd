/*
 * Holds which USB device and port the app has chosen and how far its permission request has gone,
 * and opens that port through usb-serial-for-android's default prober. Each call looks the device
 * up by id in UsbManager's current list, reached through MainActivity.instance, which must be set
 * before any method here runs. openPort has three outcomes: it returns an open port, returns null
 * after asking for permission, or throws ProbeException.
 */
package app.sensor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.perpro.android.utmp_basic.MainActivity;

/**
 * The chosen USB device. state: 0 none, 1 chosen, 2 permission asked, 3 granted, 4 denied.
 */
public final class DeviceState {
    /**
     * These are plain public fields that callers write directly; portIndex must be a valid index
     * into the ports of the probed driver.
     */
    public int state, deviceId, portIndex;

    public final List<UsbDevice> listDevices() {
        // Each call returns a new list, so a caller may keep it or change it without touching the
        // manager's map.
        return new ArrayList<>(usbManager().getDeviceList().values());
    }

    /**
     * The chosen device's port, opened. Without permission it is asked for, and null returned.
     */
    public final UsbSerialPort openPort() throws ProbeException {
        MainActivity activity = MainActivity.instance;
        UsbManager manager = usbManager();
        UsbDevice device = null;
        // If no attached device has the chosen id, device stays null and the check below throws.
        for (UsbDevice attached : manager.getDeviceList().values()) {
            if (attached.getDeviceId() == deviceId) device = attached;
        }
        if (device == null) throw new ProbeException("Device " + deviceId + " is not attached");
        // Once permission has been denied, this throws without asking again; a caller has to move
        // state away from 4 before another request is made.
        if (state == 4) throw new ProbeException("Permission denied for " + device.getDeviceName());
        if (!manager.hasPermission(device)) {
            state = 2;
            Intent grant = new Intent("si.perpro.android.utmp_basic.GRANT_USB").setPackage(activity.getPackageName());
            // From Android 12 (API S) a PendingIntent must declare whether it is mutable; a
            // mutable one lets the system add the grant result extras to the broadcast.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            manager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, grant, flags));
            return null;
        }
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        UsbDeviceConnection connection = manager.openDevice(device);
        // The prober gives null for a device that no known driver matches, and openDevice gives
        // null when the device cannot be opened.
        if (driver == null || connection == null) throw new ProbeException("Cannot open " + device.getDeviceName());
        UsbSerialPort port = driver.getPorts().get(portIndex);
        try {
            port.open(connection);
        } catch (IOException e) {
            // The connection is closed before rethrowing, so a port that fails to open does not
            // keep the device held; the IOException's message becomes the ProbeException's
            // message.
            connection.close();
            throw new ProbeException(e.getMessage());
        }
        return port;
    }

    private static UsbManager usbManager() {
        return (UsbManager) MainActivity.instance.getSystemService(Context.USB_SERVICE);
    }
}
