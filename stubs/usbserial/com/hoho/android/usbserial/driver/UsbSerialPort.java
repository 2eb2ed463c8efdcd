/*
 * Stand-in for the USB serial library that the app was written against (see UsbSerialProber): a
 * serial port on one USB interface, with CDC line coding and bulk transfers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public final class UsbSerialPort {
    public static final int PARITY_NONE = 0;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CLASS_INTERFACE_OUT = 0x21;

    private final UsbInterface usbInterface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private volatile UsbDeviceConnection connection;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.usbInterface = usbInterface;
        this.in = in;
        this.out = out;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    public void close() throws IOException {
        UsbDeviceConnection open = connection();
        connection = null;
        open.releaseInterface(usbInterface);
        open.close();
    }

    // line coding: baud rate (little endian), stop bits (0 is one, 2 is two), parity, data bits
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Stop bits other than 2 become one and nothing is checked, unlike the library's CDC
        // driver, which sends 1.5 as 1 and rejects bad values.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        // Every port gets this CDC request here, unlike the library, where FTDI, CP210x and other
        // chips get vendor requests.
        int sent = connection().controlTransfer(CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, usbInterface.getId(),
                coding, coding.length, 500);
        if (sent < 0) throw new IOException("Setting line coding failed");
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection open = connection();
        int offset = 0;
        while (offset < src.length) {
            int sent = open.bulkTransfer(out, src, offset, src.length - offset, timeout);
            if (sent <= 0) throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
            offset += sent;
        }
    }

    // 0 when nothing came within the timeout; a transfer that fails before it is an error
    public int read(byte[] dest, int timeout) throws IOException {
        long start = System.nanoTime();
        int length = connection().bulkTransfer(in, dest, dest.length, timeout);
        if (length >= 0) return length;
        if ((System.nanoTime() - start) / 1_000_000 < timeout) throw new IOException("Read failed");
        return 0;
    }

    private UsbDeviceConnection connection() throws IOException {
        UsbDeviceConnection open = connection;
        if (open == null) throw new IOException("Port not open");
        return open;
    }
}
