/*
 * Runs MainActivity under Robolectric against ProbeAdapter, a simulated USB serial adapter with
 * one temperature probe, and checks what TemperatureFragment shows and does. The tests cover
 * status text, menu state, unit and resolution changes, the device choice list, USB permission
 * handling, probe loss, pause and resume, and attach notifications. Each test attaches adapters
 * before or after start, then advances the app with ProbeAdapter.runFor so that the reader
 * threads' echoes are consumed and the main looper runs. stopApp tears the activity down after
 * every test.
 */
package app.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import probe.ProbeAdapter;
import si.perpro.android.utmp_basic.MainActivity;
import si.perpro.android.utmp_basic.R;

@RunWith(RobolectricTestRunner.class)
public class TemperatureFragmentTest {
    /**
     * Each ROM is eight bytes: a family byte, six serial bytes, then a last byte in the CRC
     * position. The label shows all eight as upper-case hex.
     */
    private static final byte[] ROM = {0x28, (byte) 0xFF, 0x4C, 0x1A, 0x62, 0x16, 0x03, (byte) 0xED};
    private static final byte[] OTHER_ROM = {0x28, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, (byte) 0x9E};

    private ActivityController<MainActivity> controller;

    private MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 1.5 s of app time lets the first connection and the first reading finish before the test
        // looks at the views.
        ProbeAdapter.runFor(Duration.ofMillis(1500));
        return controller.get();
    }

    // the readers stop and the receivers go, so that no test hears another's probe
    @After
    public void stopApp() {
        controller.pause().stop().destroy();
        // Running the main looper once more lets work posted during teardown finish before the
        // next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("main");
    }

    private String value() {
        return ((TemperatureFragment) shown()).valueView.getText().toString();
    }

    private String label() {
        return ((TemperatureFragment) shown()).labelView.getText().toString();
    }

    @Test
    public void startsWithStatusAndMenuAndFindsNoDevice() throws Exception {
        MainActivity activity = start();
        // With no adapter attached, the value view shows status 1's text, only Detect is enabled,
        // and a toast reports that no devices were found.
        assertEquals("Not connected", value());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.detect).isEnabled());
        assertFalse(menu.findItem(R.id.units).isEnabled());
        assertFalse(menu.findItem(R.id.resolution).isEnabled());
        assertEquals(activity.getString(R.string.no_devices), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readsTheOneDeviceInCelsiusThenFahrenheit() throws Exception {
        new ProbeAdapter(ROM, -10.125).attach(true);
        MainActivity activity = start();
        assertEquals("28FF4C1A621603ED", label());
        // -10.125 is a multiple of 1/16, so a 12-bit reading gives it exactly; a thin space
        // (U+2009) separates the number from the unit.
        assertEquals("-10.125\u2009°C", value());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.units).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.units);
        ProbeAdapter.runFor(Duration.ofMillis(1500));
        // -10.125 °C × 9/5 + 32 = 13.775 °F; the saved unit preference becomes 1.
        assertEquals("13.775\u2009°F", value());
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt(activity.getString(R.string.saved_unit), -1));
    }

    @Test
    public void choosesOneOfTwoDevices() throws Exception {
        new ProbeAdapter(ROM, 20).attach(true);
        ProbeAdapter chosen = new ProbeAdapter(OTHER_ROM, 30).attach(true);
        start();
        // With two devices attached, the main slot shows the chooser list instead of a reading.
        ListView list = (ListView) shown().getView();
        // The row order is not fixed, so the row is found by the chosen adapter's device name.
        int position = list.getItemAtPosition(0).toString().contains(chosen.device.getDeviceName()) ? 0 : 1;
        list.performItemClick(null, position, position);
        ProbeAdapter.runFor(Duration.ofMillis(1500));
        assertEquals("28010203040506" + "9E", label());
        assertEquals("30.000\u2009°C", value());
    }

    @Test
    public void connectsOnlyOncePermissionIsGranted() throws Exception {
        ProbeAdapter adapter = new ProbeAdapter(ROM, 21).attach(false);
        MainActivity activity = start();
        TemperatureFragment fragment = (TemperatureFragment) shown();
        // An adapter attached without permission leaves the state at 2, meaning permission was
        // asked for.
        assertEquals(2, fragment.deviceState.state);

        // The test sends the grant result broadcast itself, as the system would after its
        // permission dialog.
        activity.sendBroadcast(new Intent("si.perpro.android.utmp_basic.GRANT_USB").putExtra("permission", false));
        ProbeAdapter.runFor(Duration.ofMillis(1500));
        assertEquals(4, fragment.deviceState.state);
        assertEquals("Not connected", value());

        // Detect asks again, so the state goes from 4 back to 2. Only after permission is granted
        // in the UsbManager shadow and the grant broadcast is sent does the reading appear.
        shadowOf(activity).clickMenuItem(R.id.detect);
        ProbeAdapter.runFor(Duration.ofMillis(100));
        assertEquals(2, fragment.deviceState.state);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(adapter.device, true);
        activity.sendBroadcast(new Intent("si.perpro.android.utmp_basic.GRANT_USB").putExtra("permission", true));
        ProbeAdapter.runFor(Duration.ofMillis(1500));
        assertEquals("21.000\u2009°C", value());
    }

    @Test
    public void writesTheChosenResolutionToTheProbe() throws Exception {
        ProbeAdapter adapter = new ProbeAdapter(ROM, 23.4).attach(true);
        MainActivity activity = start();
        // 23.4 °C at the default 12-bit resolution becomes round(23.4 × 16) = 374, and 374/16 =
        // 23.375.
        assertEquals("23.375\u2009°C", value());

        shadowOf(activity).clickMenuItem(R.id.resolution);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists 9 to 12 bits, so the checked row 3 is 12 bits and row 0 is 9.
        assertEquals(3, choices.getCheckedItemPosition());
        choices.performItemClick(null, 0, 0);
        ProbeAdapter.runFor(Duration.ofMillis(3000));
        assertEquals(9, adapter.resolution());
        // At 9 bits the raw value 374 loses its low three bits and becomes 368, which is 368/16 =
        // 23.000 °C.
        assertEquals("23.000\u2009°C", value());
    }

    @Test
    public void showsTheStatusWhenTheProbeStopsAnsweringAndTheAdapterGoes() throws Exception {
        ProbeAdapter adapter = new ProbeAdapter(ROM, 20).attach(true);
        start();
        // With present false the adapter stops answering resets, so the status becomes "No probe"
        // and the ROM label is cleared; detaching the adapter afterwards brings back "Not
        // connected".
        adapter.present = false;
        ProbeAdapter.runFor(Duration.ofMillis(1500));
        assertEquals("No probe", value());
        assertEquals("", label());

        adapter.detach();
        ProbeAdapter.runFor(Duration.ofMillis(500));
        assertEquals("Not connected", value());
    }

    @Test
    public void disconnectsOnPauseAndReadsAgainOnResume() throws Exception {
        ProbeAdapter adapter = new ProbeAdapter(ROM, 20).attach(true);
        start();
        controller.pause();
        ProbeAdapter.runFor(Duration.ofMillis(100));
        // Pausing disconnects the probe, and status 2 is "Disconnected".
        assertEquals(2, ((TemperatureFragment) shown()).probe.status);

        // The new temperature can only be read after resume has reconnected.
        adapter.celsius = 25;
        controller.resume();
        ProbeAdapter.runFor(Duration.ofMillis(1500));
        assertEquals("25.000\u2009°C", value());
    }

    @Test
    public void notifiesAndOpensADeviceAttachedWhileRunning() throws Exception {
        MainActivity activity = start();
        ProbeAdapter adapter = new ProbeAdapter(ROM, 20).attach(true);
        // controller.newIntent goes through MainActivity.onNewIntent, which rebroadcasts the
        // intent locally to the fragment's UsbEventReceiver.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, adapter.device));
        ProbeAdapter.runFor(Duration.ofMillis(1500));

        Notification notification = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("USB device attached", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(adapter.device.getDeviceName()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The attached device is opened directly from the broadcast, so its reading appears
        // without going through the choice list.
        assertEquals("20.000\u2009°C", value());
    }
}
