package arrays;

import java.util.Arrays;

public final class ArrayHelper {
    private ArrayHelper() {
    }

    public static float[] copyOf(float[] original, int length) {
        return Arrays.copyOf(original, length);
    }
}
