/*
 * A checked exception that carries only a message, thrown when the chosen USB device cannot be
 * opened.
 */
package app.sensor;

public final class ProbeException extends Exception {
    public ProbeException(String message) {
        super(message);
    }
}
