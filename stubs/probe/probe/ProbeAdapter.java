/*
 * Stand-in for the hardware (a device is not rebuilt): a USB serial adapter with one DS18B20-like
 * probe on its 1-Wire line, attached to Robolectric's UsbManager. ProbeConnection hands it what the
 * app writes and gives back what the adapter echoes, as the probe would answer.
 */
package probe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProbeAdapter {
    static final Map<String, ProbeAdapter> ATTACHED = new ConcurrentHashMap<>();
    private static int devices;

    public final UsbDevice device;
    /** The probe's temperature in degrees C, and whether it is on the line. */
    public volatile double celsius;
    public volatile boolean present = true;
    volatile boolean attached;

    private final byte[] rom;
    // scratchpad: temperature LSB, MSB, TH, TL, config, 3 reserved; the CRC is added when read
    private final byte[] scratchpad = {0x50, 0x05, 0x4B, 0x46, 0x7F, (byte) 0xFF, 0x0C, 0x10};
    private int mode, bitIndex;
    private byte[] sending;
    private final byte[] receiving = new byte[3];

    private static final int IDLE = 0, ROM_COMMAND = 1, FUNCTION_COMMAND = 2, SEND = 3, RECEIVE = 4;

    /** rom: family code, 6 serial bytes and CRC. */
    public ProbeAdapter(byte[] rom, double celsius) {
        this.rom = rom.clone();
        this.celsius = celsius;
        String serialNumber = "SN" + ++devices;
        String name = String.format("/dev/bus/usb/001/%03d", devices);
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0x0A, 0, 0);
        serial.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "adapter", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{serial});
        device = new UsbDevice.Builder(name, 0x1234, 0x0001, 0, 0, 0, "Stand-in", "1-Wire adapter", "1.0",
                new UsbConfiguration[]{configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
    }

    public ProbeAdapter attach(boolean permission) {
        attached = true;
        ATTACHED.put(device.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return this;
    }

    public void detach() {
        attached = false;
        ATTACHED.remove(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    public int resolution() {
        return 9 + (scratchpad[4] >> 5 & 3);
    }

    /** The adapter's echo of bytes written at a baud rate: 9600 is a 1-Wire reset, else a slot each. */
    synchronized byte[] transfer(byte[] written, int baud) {
        byte[] echo = written.clone();
        for (int i = 0; i < echo.length; i++) {
            if (baud == 9600) {
                if (present) {
                    mode = ROM_COMMAND;
                    bitIndex = 0;
                    echo[i] = (byte) 0xE0;
                }
            } else if (present) {
                boolean one = written[i] == (byte) 0xFF;
                if (slot(one) == 0 && one) echo[i] = (byte) 0xFE;
            }
        }
        return echo;
    }

    // one bit slot; gives the bit on the line
    private int slot(boolean one) {
        int bit = one ? 1 : 0;
        switch (mode) {
            case ROM_COMMAND:
            case FUNCTION_COMMAND:
                receiving[0] = (byte) (receiving[0] & ~(1 << bitIndex) | bit << bitIndex);
                if (++bitIndex == 8) command(receiving[0]);
                return bit;
            case SEND:
                bit &= sending[bitIndex / 8] >> (bitIndex % 8) & 1;
                if (++bitIndex == sending.length * 8) mode = sending == rom ? FUNCTION_COMMAND : IDLE;
                if (mode != SEND) bitIndex = 0;
                return bit;
            case RECEIVE:
                receiving[bitIndex / 8] = (byte) (receiving[bitIndex / 8] & ~(1 << bitIndex % 8) | bit << bitIndex % 8);
                if (++bitIndex == 24) {
                    System.arraycopy(receiving, 0, scratchpad, 2, 3);
                    mode = IDLE;
                }
                return bit;
            default:
                return bit;
        }
    }

    private void command(byte command) {
        bitIndex = 0;
        if (mode == ROM_COMMAND) {
            // Only Read ROM (0x33) and Skip ROM (0xCC) are followed in this stub; Match ROM
            // (0x55), Search ROM (0xF0) and Alarm Search, which a DS18B20 answers, leave this
            // probe idle until the next reset.
            mode = command == 0x33 ? SEND : command == (byte) 0xCC ? FUNCTION_COMMAND : IDLE;
            sending = rom;
            return;
        }
        // Copy Scratchpad, Recall E2 and Read Power Supply, which a DS18B20 also takes, are
        // ignored in this stub.
        mode = IDLE;
        // Convert T latches the temperature at once in this stub, whereas a DS18B20 needs up to
        // 750 ms at 12 bits and answers read slots with 0 while it converts.
        if (command == 0x44) {
            // the conversion latches the temperature at the configured resolution
            int raw = (int) Math.round(celsius * 16) & ~((1 << (12 - resolution())) - 1);
            scratchpad[0] = (byte) raw;
            scratchpad[1] = (byte) (raw >> 8);
        } else if (command == (byte) 0xBE) {
            sending = new byte[9];
            System.arraycopy(scratchpad, 0, sending, 0, 8);
            sending[8] = crc8(scratchpad);
            mode = SEND;
        } else if (command == 0x4E) {
            mode = RECEIVE;
        }
    }

    // Maxim CRC-8, x^8 + x^5 + x^4 + 1
    public static byte crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean mix = ((crc ^ b >> i) & 1) != 0;
                crc >>= 1;
                if (mix) crc ^= 0x8C;
            }
        }
        return (byte) crc;
    }

    /**
     * Lets the app's clock run: the main looper in 10 ms steps, each after the adapter's echoes
     * have been read.
     */
    public static void runFor(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 10) {
            long deadline = System.nanoTime() + 1_000_000_000L;
            while (ProbeConnection.echoesPending() && System.nanoTime() < deadline) Thread.sleep(1);
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
