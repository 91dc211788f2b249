package se.velbedex.bms4s_manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

/**
 * The phone's paired Bluetooth devices, by name and address. Picking one opens the terminal for it.
 */
@SuppressLint("MissingPermission")
public class DevicesFragment extends ListFragment {
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        // Asked the way TerminalFragment.verifyPermissions asks for storage; the list fills when
        // the answer resumes the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            getActivity().requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
            return;
        }
        devices.clear();
        ArrayList<String> items = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                items.add(device.getName() + "\n" + device.getAddress());
            }
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice device = devices.get(position);
        // State 2 makes TerminalFragment.onSerialConnect save the address.
        TerminalFragment.auto_bt_address = device.getAddress();
        TerminalFragment.auto_connect_state = 2;
        TerminalFragment.bt_classic = device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ? 1 : 0;
        ((MainActivity) getActivity()).open_terminal(device.getAddress(), true);
    }
}
