/*
 * Shows a temperature reading from a USB serial probe and drives the probe's connect and
 * disconnect cycle. Device choice goes through detectDevices and openDevice, which record the
 * device in deviceState and post a DelayedAction. That action, like the permission receiver and
 * onResume, ends in connectProbe, which replaces probe with a new TemperatureReader on the opened
 * port. The probe's status decides isBusy, which gates detection and reconnection and enables menu
 * items. Receivers are registered in onStart and unregistered in onStop, and onPause posts a
 * disconnect.
 */
package app.sensor;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.Arrays;
import java.util.List;

import si.perpro.android.utmp_basic.MainActivity;
import si.perpro.android.utmp_basic.R;

public class TemperatureFragment extends Fragment implements ProbeListener
{
    public static final int DEFAULT_MODE = 0;

    public final DeviceState deviceState;
    public final UsbPermissionReceiver permissionReceiver;
    public final UsbEventReceiver usbListener;
    public TemperatureReader probe;
    public final TemperatureFormatter unitState;
    public AutoSizeTextView labelView;
    public AutoSizeTextView valueView;
    public LinearLayout rootLayout;
    public final PaddingLayoutListener paddingListener = new PaddingLayoutListener(this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a connection is started or resumed, and cleared in onPause.
     */
    public boolean pendingRefresh;
    public TemperatureFragment() {
        // acquire references to state objects
        this.permissionReceiver = new UsbPermissionReceiver(this, new DelayedAction(this,3));
        this.usbListener = new UsbEventReceiver(this);
        this.deviceState = new DeviceState();
        this.unitState = new TemperatureFormatter();
        // A reader exists from construction on, so probe is non-null until connectProbe replaces
        // it.
        this.probe = new TemperatureReader();
        this.probe.listener = this;
    }

    public static void connectProbe(TemperatureFragment that)
    {
        UsbSerialPort port = null;
        if (that.deviceState == null) return;
        // A probe in any status other than 1 or 2 blocks a second connection.
        if (that.isBusy()) return;
        try {
            port = that.deviceState.openPort();
            if (that.probe != null) {
                // The old reader is disconnected before being replaced, even when openPort
                // returned no port.
                that.probe.disconnect(1);
            }
            if (port != null) {
                // With no port, the old, now disconnected reader stays in probe.
                that.probe = new TemperatureReader();
                that.probe.port = port;
                that.probe.open(that);
            }
            // Set even when no port was opened.
            that.pendingRefresh = true;
        } catch (ProbeException ignored) {
            // A ProbeException tears the reader down; any other failure marks status 1 and lets
            // the reader update the UI.
            that.probe.disconnect(1);
        } catch (Exception e){
            that.probe.status = 1;
            that.probe.notifyUi();
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        int state = this.deviceState.state;
        // A remembered device (state 2 or a nonzero deviceId) is reconnected only in states 1 and
        // 3; otherwise the display is reset and USB devices are scanned again.
        if (state == 2 || this.deviceState.deviceId != 0) {
            if (state == 1 || state == 3) {
                // Posting defers the connect until onResume has returned.
                this.mainHandler.post(new DelayedAction(this, 0));
            }
            this.pendingRefresh = true;
        } else {
            this.refreshDisplay(getActivity());
            this.detectDevices();
        }
    }

    /**
     * Must stay paired with onStop(): the same receiver and listener registered here are unregistered
     * there. unregisterReceiver throws if the receiver was never registered.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Context cnt = getActivity();
        // register receivers
        if (cnt != null) {
            // The permission broadcast is registered on the activity context. usbListener is
            // registered twice with LocalBroadcastManager, once per action, and the single
            // unregisterReceiver call in onStop removes both filters.
            IntentFilter filter = new IntentFilter("si.perpro.android.utmp_basic.GRANT_USB");
            cnt.registerReceiver(this.permissionReceiver, filter);
            LocalBroadcastManager.getInstance(cnt)
                    .registerReceiver(this.usbListener, new IntentFilter("si.perpro.android.utmp_basic.UI_UPDATE"));
            LocalBroadcastManager.getInstance(cnt)
                    .registerReceiver(this.usbListener, new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        }
        View mainView = getView();
        if (mainView != null) {
            // getView() is non-null only after onCreateView has returned a view.
            mainView.addOnLayoutChangeListener(this.paddingListener);
        }
    }

    @Override
    public final void onStop() {
        Context cnt = getActivity();
        if (cnt != null) {
            LocalBroadcastManager.getInstance(cnt).unregisterReceiver(this.usbListener);
            cnt.unregisterReceiver(this.permissionReceiver);
        }
        View mainView = getView();
        if (mainView != null) mainView.removeOnLayoutChangeListener(this.paddingListener);
        super.onStop();
    }

    public final boolean isBusy()
    {
        // No reader counts as idle.
        if (this.probe == null) return false;
        int status = this.probe.status;
        // statuses 1 and 2 are the disconnected states
        if (status == 1) return false;
        if (status == 2) return false;
        return true;
    }

    // detect and select device dialog
    public final void detectDevices() {
        if (this.isBusy()) return;
        List<UsbDevice> devices = this.deviceState.listDevices();
        // One device opens at once, none shows a toast, and two or more replace this fragment with
        // a DeviceListFragment tagged "main".
        switch (devices.size()) {
            case 1:
                UsbDevice device = devices.get(0);
                this.openDevice(device);
                break;
            case 0:

                // requireContext throws if the fragment is not attached.
                CharSequence text = requireContext().getResources().getString(R.string.no_devices);
                Context cnt = getActivity();
                if (cnt != null) {
                    Toast toast = Toast.makeText(cnt.getApplicationContext(), text, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            default:
                DeviceListFragment fragment = new DeviceListFragment();
                FragmentManager fm = getParentFragmentManager();
                FragmentTransaction cmd = fm.beginTransaction();
                cmd.replace(R.id.fragment, fragment, "main");
                cmd.commit();
                break;
        }
    }

    public final void openDevice(UsbDevice dev){
        if (dev == null) return;
        if (this.isBusy()) return;
        // accept only devices with a single serial port
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(dev);
        // The USB serial prober must recognize the device and find exactly one port; otherwise the
        // call does nothing.
        boolean ok = driver != null && driver.getPorts().size() == 1;
        if (ok) {
            // Records the device before posting command 2, which runs connectProbe on the main
            // thread after this method returns.
            this.deviceState.state = 1;
            this.deviceState.deviceId = dev.getDeviceId();
            this.deviceState.portIndex = 0;
            DelayedAction cmd = new DelayedAction(this, 2);
            this.mainHandler.post(cmd);
        }
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        DeviceState state = this.deviceState;
        super.onCreate(bundle);
        // show the options menu
        setHasOptionsMenu(true);
        try {
            Bundle args = getArguments();
            if (args != null) {
                // getInt returns 0 for a missing key, so any arguments bundle moves the state to
                // 1, even one without a device ID.
                int deviceId = args.getInt("Device");
                state.state = 1;
                state.deviceId = deviceId;
                state.portIndex = 0;
            }
        } catch (NullPointerException e) {
            // The toast appears only when a device is known or the probe is not in status 1.
            if (state.state == 2 || state.deviceId != 0 || this.probe.status != 1) {
                Context cnt = getActivity();
                if (cnt != null) {
                    Toast.makeText(cnt.getApplicationContext(), "NullPointerException while reading bundle!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // main menu selection
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        FragmentActivity cnt;
        TemperatureReader rd;
        int itemId = item.getItemId();
        if (itemId == R.id.units) {
            TemperatureFormatter units = this.unitState;
            // Unit 2 switches to 1 and any other value to 2; the saved value is 0 for unit 2 and 1
            // otherwise.
            units.unit = units.unit == 2 ? 1 : 2;
            MainActivity activity = units.activity;
            // A null activity throws here and is caught, so the unit still changes but is not
            // saved.
            try {
                SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                editor.putInt(activity.getString(R.string.saved_unit), units.unit != 2 ? 1 : 0);
                editor.apply();
            } catch (NullPointerException ignored) {}
            return true;
        }
        if (itemId == R.id.detect) {
            this.detectDevices();
            return true;
        }
        if (itemId == R.id.resolution) {
            String[] lines = {"9 bits", "10 bits", "11 bits", "12 bits"};
            List<String> choices = Arrays.asList(lines);
            rd = this.probe;
            if (rd != null) {
                // The current resolution picks the preselected line: 12 matches "12 bits" at index
                // 3, while a value with no matching line gives -1 and nothing is preselected.
                String selectedLine = String.format("%s bits", rd.data.resolution);
                int selected = choices.indexOf(selectedLine);
                cnt = getActivity();
                if (cnt != null) {
                    String title;
                    ResolutionClickListener listener;
                    AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
                    title = requireContext().getResources().getString(R.string.probe_resolution);
                    builder.setTitle(title);
                    listener = new ResolutionClickListener(this, lines);
                    builder.setSingleChoiceItems(lines, selected, listener);
                    builder.create().show();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu)
    {
        if (this.deviceState != null) {
            // Detection is enabled only while idle; units and resolution only while a probe is
            // busy.
            boolean isBusy = this.isBusy();
            menu.findItem(R.id.detect)
                    .setEnabled(!isBusy);
            menu.findItem(R.id.units)
                    .setEnabled(isBusy);
            menu.findItem(R.id.resolution)
                    .setEnabled(isBusy);
        }
    }

    @Override
    public final void onPause()
    {
        // The disconnect is posted, so it runs after the fragment has paused; the display is reset
        // at once.
        mainHandler.post(new DelayedAction(this, 1));
        this.pendingRefresh = false;
        this.refreshDisplay(getActivity());
        super.onPause();
    }

    /**
     * labelView and valueView must already exist, so this can only run after onCreateView() has built them.
     */
    public final void refreshDisplay(FragmentActivity ma) {
        // Invalidating the menu makes onPrepareOptionsMenu recompute which items are enabled.
        if (ma != null) ma.invalidateOptionsMenu();
        this.labelView.setText("");
        if (this.probe != null) {
            this.valueView.setText(ProbeStatus.text(this.probe.status));
        }
    }
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_measures, menu);
    }

    /**
     * Builds a vertical layout with a label of height dpToPx(20) and a value of height
     * dpToPx(72). Each view's maximum text size equals its height.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout.LayoutParams layout_p;
        Context context = getContext();
        int props = LinearLayout.LayoutParams.MATCH_PARENT;
        // The root fills its parent, stacks its children from the top, and starts unpadded until
        // the layout listener sets padding.
        layout_p = new LinearLayout.LayoutParams(props, props);
        layout_p.setMargins(0, 0, 0, 0);
        this.rootLayout = new LinearLayout(context);
        this.rootLayout.setGravity(Gravity.TOP);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setLayoutParams(layout_p);
        this.rootLayout.setPadding(0,0,0,0);

        props = LinearLayout.LayoutParams.MATCH_PARENT;
        layout_p = new LinearLayout.LayoutParams(
                props, dpToPx(20));
        // The label sits 36 dp below the top, with 12 dp on each side.
        layout_p.setMargins(0, dpToPx(36), 0, 0);
        layout_p.setMarginStart(dpToPx(12));
        layout_p.setMarginEnd(dpToPx(12));
        this.labelView = new AutoSizeTextView(context);
        this.labelView.setGravity(Gravity.CENTER);
        this.labelView.setLayoutParams(layout_p);
        this.labelView.setMaxTextSize(dpToPx(20));
        this.rootLayout.addView(this.labelView);

        int params = LinearLayout.LayoutParams.MATCH_PARENT;
        layout_p = new LinearLayout.LayoutParams(
                params, dpToPx(72));
        // The value sits 24 dp below the label, with the same side margins.
        layout_p.setMargins(0, dpToPx(24), 0, 0);
        layout_p.setMarginStart(dpToPx(12));
        layout_p.setMarginEnd(dpToPx(12));

        this.valueView = new AutoSizeTextView(context);
        this.valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.valueView.setLayoutParams(layout_p);
        this.valueView.setMaxTextSize(dpToPx(72));
        this.valueView.setPadding(0,0,0,0);
        this.rootLayout.addView(this.valueView);
        this.labelView.setTypeface(Typeface.MONOSPACE);
        this.valueView.setTypeface(Typeface.MONOSPACE);
        // Makes the monospace face set just above bold, so these two calls must stay in this
        // order.
        this.valueView.setTypeface(this.valueView.getTypeface(), Typeface.BOLD);
        return this.rootLayout;
    }

    // pixels for dp on this display
    private static int dpToPx(int dp) {
        // Uses the system display density: at density 2.75, 20 dp gives round(55.0) = 55 px and 72
        // dp gives 198 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
