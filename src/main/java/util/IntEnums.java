/*
 * Turns a 1-based int code into a 0-based index; status 1, for example, gives 0.
 */
package util;

public final class IntEnums {
    private IntEnums() {
    }

    // the int-coded enums count from 1
    public static int ordinal(int value) {
        return value - 1;
    }
}
