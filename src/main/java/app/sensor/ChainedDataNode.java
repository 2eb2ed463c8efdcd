/*
 * Extends DeviceConfig with a name, a temperature, a timestamp and a next link. Resolution changes
 * go to a DeviceConfig built from this node, and toBytes encodes that linked config while the link
 * exists.
 */
package app.sensor;

import java.util.Date;

public final class ChainedDataNode extends DeviceConfig {
    public String name;
    public float temperature;
    public Date timestamp;
    public DeviceConfig next;
    public ChainedDataNode()
    {
        super();
        this.name = null;
        this.timestamp = null;
        this.next = null;
    }

    @Override
    public final void setResolution(int ires)
    {
        // Values outside 9 to 12 are ignored without error.
        if (ires >= 9 && ires <= 12) {
            if (this.next == null) {
                this.next =  new DeviceConfig(this);
            }
            this.next.setResolution(ires);
            if (this.next != null) {
                // A linked config equal to this node is dropped, so toBytes falls back to the
                // inherited encoding.
                if (this.next.equals(this)) {
                    this.next = null;
                }
            }
        }
    }

    @Override
    public final byte[] toBytes()
    {
        if (this.next != null) {
            return this.next.toBytes();
        }
        return super.toBytes();
    }
}
