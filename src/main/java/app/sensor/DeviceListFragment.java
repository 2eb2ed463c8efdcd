/*
 * Builds a plain list of the attached USB devices, each row showing the product name and the
 * device name. A tap replaces the "main" fragment in R.id.fragment with a TemperatureFragment
 * whose "Device" argument is the tapped device's id. The device list is read once, when the view
 * is made, so a device attached later appears only after the view is made again.
 */
package app.sensor;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import si.perpro.android.utmp_basic.R;

/**
 * The attached USB devices to choose from; a choice shows a TemperatureFragment for it.
 */
public final class DeviceListFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<UsbDevice> devices = new DeviceState().listDevices();
        List<String> names = new ArrayList<>();
        for (UsbDevice device : devices) {
            String product = device.getProductName();
            // A device that reports no product name is listed by its device name alone; otherwise
            // a product "Adapter" on /dev/bus/usb/001/002 shows as "Adapter
            // (/dev/bus/usb/001/002)".
            names.add(product == null ? device.getDeviceName() : product + " (" + device.getDeviceName() + ")");
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Bundle args = new Bundle();
            // The click position indexes the same devices list that the names were built from, so
            // the id belongs to the row that was tapped.
            args.putInt("Device", devices.get(position).getDeviceId());
            TemperatureFragment fragment = new TemperatureFragment();
            fragment.setArguments(args);
            getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "main").commit();
        });
        return list;
    }
}
