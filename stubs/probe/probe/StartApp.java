/*
 * The start: does the host's part and no more. Runs MainActivity in Robolectric with the probe
 * stand-in attached at the temperature given as -Dtemperature (degrees C), lets the app's clock run
 * for -Dseconds, prints each change of what the screen shows and writes it to target/screen.png.
 * Run by the README's start command, not by its test command.
 */
package probe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import app.sensor.TemperatureFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import si.perpro.android.utmp_basic.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final byte[] ROM = {0x28, (byte) 0xFF, 0x4C, 0x1A, 0x62, 0x16, 0x03, (byte) 0xED};

    @Test
    public void start() throws Exception {
        new ProbeAdapter(ROM, Double.parseDouble(System.getProperty("temperature", "21.5"))).attach(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        for (int step = 0; step < 10 * Integer.parseInt(System.getProperty("seconds", "5")); step++) {
            ProbeAdapter.runFor(Duration.ofMillis(100));
            String screen = screen(activity);
            if (!screen.equals(shown)) System.out.printf("%5d ms  %s%n", (step + 1) * 100, screen);
            shown = screen;
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen written to target/screen.png");
    }

    private static String screen(MainActivity activity) {
        TemperatureFragment fragment =
                (TemperatureFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
        StringBuilder text = new StringBuilder("label '" + fragment.labelView.getText() + "', value '"
                + fragment.valueView.getText() + "', menu:");
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            text.append(' ').append(menu.getItem(i).getTitle()).append(menu.getItem(i).isEnabled() ? " on" : " off");
        }
        return text.toString();
    }
}
