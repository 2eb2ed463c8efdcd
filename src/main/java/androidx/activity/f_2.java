package androidx.activity;

import java.util.Objects;

public final class f_2 {
    private f_2() {
    }

    // the text shown for a probe status
    public static String u(int status) {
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

    public static void n(Object o) {
        Objects.requireNonNull(o);
    }
}
