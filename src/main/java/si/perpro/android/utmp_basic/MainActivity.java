/*
 * Hosts the app's single fragment slot, showing a TemperatureFragment tagged "main" when the
 * activity is first created. Intents delivered to the already-running activity are passed on as
 * local broadcasts.
 */
package si.perpro.android.utmp_basic;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sensor.TemperatureFragment;

public class MainActivity extends AppCompatActivity {
    /** Read by each TemperatureFragment as it is made, so it is set before any is. */
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, which restores any saved fragments, so that those
        // fragments already find this instance.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the shown fragment by itself, so adding
        // another here would create a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, new TemperatureFragment(), "main").commit();
        }
    }

    // USB_DEVICE_ATTACHED reaches the running activity here and goes on to the fragment.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
