/*
 * Holds two flag bytes and a resolution and packs them into three bytes; setResolution keeps the
 * resolution between 9 and 12, and the copy constructor and equals cover all three fields.
 */
package app.sensor;

public class DeviceConfig {
    public byte flagHigh, flagLow;
    public int resolution;

    public DeviceConfig(DeviceConfig other) {
        resolution = other.resolution;
        flagHigh = other.flagHigh;
        flagLow = other.flagLow;
    }

    public DeviceConfig() {
    }

    // Third byte holds (resolution - 9) in its top three bits, the lower five bits are always set
    public byte[] toBytes() {
        // For example resolution 12 gives (3 << 5) | 0x1F = 0x7F, and resolution 9 gives 0x1F.
        return new byte[]{flagHigh, flagLow, (byte) (((byte) (resolution - 9) << 5) | (byte) 0b0001_1111)};
    }

    public void setResolution(int resolution) {
        if (resolution < 9 || resolution > 12) {
            throw new IllegalArgumentException();
        }
        this.resolution = resolution;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DeviceConfig)) return false;
        DeviceConfig that = (DeviceConfig) other;
        return (this.resolution == that.resolution && this.flagHigh == that.flagHigh && this.flagLow == that.flagLow);
    }
}
