/*
 * Formats a temperature given in degrees Celsius with three decimals and a thin space before the
 * unit sign, converting to Fahrenheit when the saved unit preference calls for it.
 */
package app.sensor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import si.perpro.android.utmp_basic.MainActivity;
import si.perpro.android.utmp_basic.R;
import util.IntEnums;

public final class TemperatureFormatter {
    public final MainActivity activity = MainActivity.instance;
    public int unit;

    public TemperatureFormatter() {
        try {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            int defaultUnit = activity.getResources().getInteger(R.integer.default_unit);
            int currentUnit = prefs.getInt(activity.getString(R.string.saved_unit), defaultUnit);
            // A saved 0 maps to unit 2 and any other value to 1; when MainActivity.instance is
            // null the lookup throws and unit falls back to 2.
            this.unit = currentUnit == 0 ? 2 : 1;
        } catch (NullPointerException e) {
            this.unit = 2;
        }
    }

    public final String formatTemperature(float value) {
        if (IntEnums.ordinal(unit) != 0) {
            return String.format(Locale.getDefault(), "%.03f\u2009\u00b0C", value);
        } else {
            // For example 25 becomes 25 * 9 / 5 + 32 = 77.000.
            return String.format(Locale.getDefault(), "%.03f\u2009\u00b0F", (double) value * 9.0 / 5.0 + 32);
        }
    }

}
