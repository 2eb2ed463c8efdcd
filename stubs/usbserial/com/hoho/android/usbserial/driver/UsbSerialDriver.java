/*
 * Stand-in for the USB serial library that the app was written against (see UsbSerialProber).
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public final class UsbSerialDriver {
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(List<UsbSerialPort> ports) {
        this.ports = ports;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
