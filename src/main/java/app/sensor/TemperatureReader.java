/*
 * Runs a polling cycle against a 1-Wire temperature probe behind a USB serial port. open starts a
 * SerialIoManager thread and sends a reset; receive collects the echoed bytes, and once a reset is
 * answered sendCommands writes the current phase's commands bit by bit. phase and pendingPhase
 * chain the steps: ROM read (2), conversion (3), scratchpad read (5) and scratchpad write (6).
 * pollTask and timeoutTask are delayed timers on the handler; each finished reading goes into data
 * and out to the UI through notifyUi.
 */
package app.sensor;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import serial.SerialIoListener;
import serial.SerialIoManager;
import util.IntEnums;

public final class TemperatureReader implements SerialIoListener {
    // 1-Wire commands: a reset at 9600 baud, then each bit as a byte at 115200
    private static final byte RESET = (byte) 0xF0, READ_ROM = 0x33, SKIP_ROM = (byte) 0xCC, CONVERT_T = 0x44,
            READ_SCRATCHPAD = (byte) 0xBE, WRITE_SCRATCHPAD = 0x4E, READ_SLOT = (byte) 0xFF;
    /**
     * Set to 1 after an error or disconnect, 3 while the ROM is read, 4 when pollTask fires after
     * a reset, and 5 once a reading has been stored.
     */
    public int status = 1;

    public final ChainedDataNode data = new ChainedDataNode();
    public final Handler handler = new Handler(Looper.myLooper());
    public final PollTask pollTask = new PollTask(this, 1);

    public final PollTask timeoutTask = new PollTask(this, 2);

    public UsbSerialPort port;
    public SerialIoManager ioThread;
    /**
     * bytesWritten counts the bytes sent since the last reset, the reset byte included; receive
     * waits for that many echoes in buffer before it acts.
     */
    public int phase, pendingPhase, initState, counter, resolutionSetting = 0, bytesWritten;
    public byte[] buffer;
    public ProbeListener listener;

    public TemperatureReader() {
        notifyUi();
    }

    public final void advanceState() {
        switch (IntEnums.ordinal(phase)) {
            case 0:
                // In this branch a pendingPhase of 1 means nothing is queued, so a conversion
                // (phase 3) follows; otherwise the queued phase runs and pendingPhase returns to
                // 1. Either way the bus is reset first.
                if (pendingPhase == 1) {
                    phase = 3;
                } else {
                    phase = pendingPhase;
                    pendingPhase = 1;
                }
                sendInit();
                break;
            case 3:
                // Phase 5 is the scratchpad read; its reset is sent 800 ms later by timeoutTask
                // rather than at once.
                phase = 5;
                handler.postDelayed(timeoutTask, 800);
                break;
        }
    }

    public final void open(ProbeListener listener) {
        this.listener = listener;
        // Without a port only the listener is kept and nothing is started.
        if (port == null)
            return;
        try {
            port.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE);
            // a second start finds the manager of the first still in place
            if (ioThread != null) {
                throw new IllegalStateException("already started");
            }
            ioThread = new SerialIoManager(port, this);
            new Thread(ioThread, SerialIoManager.class.getSimpleName()).start();
            // The first cycle reads the ROM (phase 2) and queues a conversion (phase 3) to follow
            // it.
            phase = 2;
            pendingPhase = 3;
            sendInit();
        } catch (Exception e) {
            // Any failure while starting, a second start included, tears the connection down with
            // status 1.
            disconnect(1);
        }
    }

    public final void disconnect(int reset) {
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(pollTask);
        if (ioThread != null) {
            synchronized (ioThread) {
                if (ioThread.getState() == 2) {
                    ioThread.state = 3;
                }
            }
            ioThread.close();
        }
        ioThread = null;
        if (port != null) try {
            port.close();
        } catch (IOException ignored) {
        }
        port = null;
        // status takes the caller's value; notifyUi then clears name and timestamp unless that
        // value is 5.
        status = reset;
        notifyUi();
    }

    // Each bit is sent as a whole byte: 0xFF for a set bit, 0x00 for a cleared one
    public final void writeBits(byte bits) {
        byte[] array = new byte[8];
        // Bits go out least significant first: READ_ROM 0x33 becomes FF FF 00 00 FF FF 00 00.
        for (int i = 0; i < 8; i++)
            array[i] = ((1 << i & bits) > 0) ? (byte) 0xFF : (byte) 0;
        try {
            port.write(array, 500);
            bytesWritten += 8;
        } catch (IOException e) {
            status = 1;
        } catch (NullPointerException e) {
            disconnect(1);
        }
        // Each call queues another pollTask 300 ms ahead; receive removes all of them at once when
        // the whole answer has come back.
        handler.postDelayed(pollTask, 300);
    }

    public final void sendInit() {
        byte[] array = new byte[]{RESET};
        // The reset byte is the only one expected back, so receive treats the next byte as the
        // answer to the reset.
        bytesWritten = 1;
        buffer = new byte[0];
        try {
            port.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE);
            port.write(array, 500);
            initState = 1;
        } catch (IOException e) {
            status = 1;
            notifyUi();
        } catch (NullPointerException e) {
            disconnect(1);
        }
        handler.postDelayed(pollTask, 300);
    }

    public final void notifyUi() {
        // Only status 5 keeps the reading; any other status clears name and timestamp, so the
        // broadcast reports DataValid false and the next sendCommands reads the ROM again.
        boolean success = (status == 5);
        if (success) {
            data.setResolution(resolutionSetting);

            // A further node in data queues a scratchpad write (phase 6) for advanceState to pick
            // up.
            if (data.next != null)
                pendingPhase = 6;
        } else {
            data.name = null;
            data.timestamp = null;
        }
        if (listener != null) {
            // The listener is cast to TemperatureFragment, and a broadcast goes out only while it
            // has pendingRefresh set and is attached to an activity.
            TemperatureFragment f = (TemperatureFragment) listener;
            if (f.pendingRefresh) {
                FragmentActivity activity = f.getActivity();
                if (activity != null) {
                    Intent intent = new Intent("si.perpro.android.utmp_basic.UI_UPDATE");
                    intent.putExtra("DataValid", data.name != null & data.timestamp != null);
                    if (data.name != null & data.timestamp != null) {
                        intent.putExtra("Temperature", data.temperature);
                        intent.putExtra("ROM", data.name);
                        intent.putExtra("Date", data.timestamp);
                    }
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public final void onNewData(byte[] data) {
        // Called from the IO thread; posting moves the work onto the handler's thread, where the
        // timers also run.
        handler.post(() -> receive(data));
    }

    @Override
    public final void onRunError(Exception e) {
        handler.post(() -> disconnect(1));
    }

    /**
     * Gathers the answer to the writes since the last reset; once it is whole, acts on the phase.
     * A reset that no probe answered is left to pollTask.
     */
    private void receive(byte[] answer) {
        if (port == null) return;
        int gathered = buffer.length;
        // Echoes can arrive in several chunks, so each chunk is appended until at least
        // bytesWritten bytes have been gathered.
        buffer = Arrays.copyOf(buffer, gathered + answer.length);
        System.arraycopy(answer, 0, buffer, gathered, answer.length);
        if (buffer.length < bytesWritten) return;
        if (bytesWritten == 1) {
            if (buffer[0] != RESET) {
                // The pending timeout is cancelled before the commands go out, and sendCommands
                // queues fresh ones.
                handler.removeCallbacks(pollTask);
                sendCommands();
            }
            return;
        }
        handler.removeCallbacks(pollTask);
        // The conversion command returns nothing to parse, so the cycle moves on with phase 4.
        if (phase == 3) {
            phase = 4;
            advanceState();
            return;
        }
        if (phase == 2) {
            StringBuilder rom = new StringBuilder();
            // Slot 0 is the READ_ROM echo, so slots 1 to 8 hold the eight ROM bytes, written as 16
            // hex digits.
            for (int i = 1; i <= 8; i++) rom.append(String.format("%02X", answerByte(i)));
            data.name = rom.toString();
        } else if (phase == 5) {
            // Slots 0 and 1 echo SKIP_ROM and READ_SCRATCHPAD, so slot 2 is scratchpad byte 0;
            // bits 5 and 6 of the configuration byte give the resolution, e.g. 0x7F gives 9 + 3 =
            // 12.
            byte config = answerByte(6);
            data.resolution = 9 + (config >> 5 & 3);
            // The two bytes form a signed 16-bit value in sixteenths of a degree: 0x0191 is 401,
            // or 25.0625, and 0xFF5E is -162, or -10.125.
            int raw = (short) ((answerByte(3) & 0xFF) << 8 | answerByte(2) & 0xFF);
            // below 12 bits the lowest bits are undefined
            raw &= ~((1 << (12 - data.resolution)) - 1);
            data.temperature = raw / 16f;
            data.flagHigh = answerByte(4);
            data.flagLow = answerByte(5);
            data.timestamp = new Date();
            status = 5;
            notifyUi();
        }
        // Each completed answer other than a conversion ends the step with phase 1 and asks
        // advanceState for the next one.
        phase = 1;
        advanceState();
    }

    // the phase's commands after a reset that a probe answered; the ROM is read first when unknown
    private void sendCommands() {
        // The wanted phase is kept in pendingPhase so it runs after the ROM read.
        if (phase != 2 && data.name == null) {
            pendingPhase = phase;
            phase = 2;
        }
        try {
            port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            disconnect(1);
            return;
        }
        switch (phase) {
            case 2:
                // Status 3 marks the ROM read, and the notifyUi call reports no valid data while
                // it runs.
                status = 3;
                notifyUi();
                writeBits(READ_ROM);
                for (int i = 0; i < 8; i++) writeBits(READ_SLOT);
                break;
            case 3:
                writeBits(SKIP_ROM);
                writeBits(CONVERT_T);
                break;
            case 5:
                writeBits(SKIP_ROM);
                writeBits(READ_SCRATCHPAD);
                // With nine read slots bytesWritten ends at 1 + 11 * 8 = 89.
                for (int i = 0; i < 9; i++) writeBits(READ_SLOT);
                break;
            case 6:
                writeBits(SKIP_ROM);
                writeBits(WRITE_SCRATCHPAD);
                for (byte b : data.toBytes()) writeBits(b);
                break;
        }
    }

    // The byte read in the given writeBits slot after the reset: a bit is 1 when its echo is 0xFF.
    private byte answerByte(int slot) {
        int value = 0;
        for (int i = 0; i < 8; i++) {
            // Offset 1 skips the reset echo and each slot is 8 bytes wide, so slot 2 starts at
            // buffer[17].
            if (buffer[1 + slot * 8 + i] == READ_SLOT) value |= 1 << i;
        }
        return (byte) value;
    }
}
