/*
 * Runs a read loop on whatever thread calls run, passing each non-empty read to the listener until
 * close moves the state to 3. Every read and write of state is synchronized on the manager, so the
 * loop sees a close on its next check.
 */
package serial;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads a serial port on its own thread and hands each read to the listener. State 1 is new, 2
 * running, 3 stopping; the owner moves a running manager to 3 to stop it.
 */
public class SerialIoManager implements Runnable {
    /**
     * Each read waits at most 200 ms, so a close is noticed within about one timeout even when no
     * data arrives.
     */
    private static final int READ_TIMEOUT = 200;

    public int state = 1;
    private final UsbSerialPort port;
    private final SerialIoListener listener;

    public SerialIoManager(UsbSerialPort port, SerialIoListener listener) {
        this.port = port;
        this.listener = listener;
    }

    public synchronized int getState() {
        return state;
    }

    @Override
    public void run() {
        synchronized (this) {
            // A second call to run, or a call after close, returns at once, so the loop never runs
            // twice on one manager.
            if (state != 1) return;
            state = 2;
        }
        byte[] buffer = new byte[256];
        try {
            while (getState() == 2) {
                int length = port.read(buffer, READ_TIMEOUT);
                // Only the bytes actually read are copied out, so the listener may keep the array
                // while the buffer is reused for the next read.
                if (length > 0) listener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            // a read that fails once stopping has begun is the port closing
            if (getState() == 2) listener.onRunError(e);
        }
    }

    // A manager that never ran does not start after this.
    public synchronized void close() {
        state = 3;
    }
}
