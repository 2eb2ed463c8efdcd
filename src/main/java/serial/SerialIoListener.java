/*
 * The pair of callbacks through which SerialIoManager hands reads and read failures back to its
 * owner.
 */
package serial;

public interface SerialIoListener {
    // called on the I/O thread with each read
    void onNewData(byte[] data);

    // called on the I/O thread when reading fails while running
    void onRunError(Exception e);
}
