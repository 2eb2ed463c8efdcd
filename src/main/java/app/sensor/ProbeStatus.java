/*
 * Maps the int-coded probe statuses 1 to 5 to their display text; any other value, 0 included,
 * gives an empty string.
 */
package app.sensor;

public final class ProbeStatus {
    private ProbeStatus() {
    }

    // the text shown for a probe status
    public static String text(int status) {
        switch (status) {
            case 1:
                return "Not connected";
            case 2:
                return "Disconnected";
            case 3:
                return "Connecting";
            case 4:
                return "No probe";
            case 5:
                return "Connected";
            default:
                return "";
        }
    }
}
