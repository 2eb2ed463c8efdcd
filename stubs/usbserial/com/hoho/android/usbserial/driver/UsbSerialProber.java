/*
 * Stand-in for the USB serial library that the app was written against, which no registry here
 * serves: only the members that the app calls, doing real USB I/O through UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

public final class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    // A driver with a port for each interface that has a bulk IN and a bulk OUT endpoint; null
    // when the device has none.
    public UsbSerialDriver probeDevice(UsbDevice device) {
        // Any device with bulk IN and OUT endpoints is accepted here, unlike the library, which
        // probes only vendor and product IDs in its table.
        List<UsbSerialPort> ports = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) ports.add(new UsbSerialPort(usbInterface, in, out));
        }
        return ports.isEmpty() ? null : new UsbSerialDriver(ports);
    }
}
