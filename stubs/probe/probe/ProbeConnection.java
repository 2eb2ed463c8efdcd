/*
 * Stand-in for the hardware (see ProbeAdapter): Robolectric's UsbDeviceConnection with the adapter
 * behind it. OUT transfers go to the adapter, IN transfers give its echoes within their timeout,
 * and the line coding sets the baud rate.
 */
package probe;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ProbeConnection extends ShadowUsbDeviceConnection {
    private static final Set<ProbeConnection> OPEN = ConcurrentHashMap.newKeySet();

    @RealObject
    private UsbDeviceConnection realConnection;
    private final LinkedBlockingDeque<byte[]> echoes = new LinkedBlockingDeque<>();
    private volatile int baud = 9600;

    static boolean echoesPending() {
        for (ProbeConnection connection : OPEN) {
            if (!connection.echoes.isEmpty() && connection.adapter() != null) return true;
        }
        return false;
    }

    private ProbeAdapter adapter() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return ProbeAdapter.ATTACHED.get(device.getDeviceName());
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        if (adapter() == null) return -1;
        // SET_LINE_CODING: the baud rate comes first, little endian
        if (request == 0x20) baud = buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16;
        // Every control request succeeds with its full length in this stub, whatever its type,
        // value or index, and only SET_LINE_CODING changes anything; real hardware may refuse a
        // request.
        return length;
    }

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        OPEN.add(this);
        return super.claimInterface(usbInterface, force);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        ProbeAdapter adapter = adapter();
        if (adapter == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            echoes.add(adapter.transfer(Arrays.copyOfRange(buffer, offset, offset + length), baud));
            return length;
        }
        try {
            byte[] echo = echoes.poll(timeout, TimeUnit.MILLISECONDS);
            if (echo == null) return -1;
            int taken = Math.min(length, echo.length);
            System.arraycopy(echo, 0, buffer, offset, taken);
            if (taken < echo.length) echoes.addFirst(Arrays.copyOfRange(echo, taken, echo.length));
            return taken;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        // Closing here only drops the connection from OPEN, whereas the platform's
        // UsbDeviceConnection.close also releases the device's file descriptor.
        OPEN.remove(this);
    }
}
