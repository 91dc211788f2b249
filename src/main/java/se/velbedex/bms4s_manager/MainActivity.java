package se.velbedex.bms4s_manager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return; // the fragment manager brings the fragments back
        read_settings();
        if (TerminalFragment.auto_connect == 1 && !TerminalFragment.auto_bt_address.equals(""))
            open_terminal(TerminalFragment.auto_bt_address, false);
        else
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DevicesFragment(), "devices").commit();
    }

    /**
     * Reads back the key;value; pairs that TerminalFragment.write_settings saves.
     */
    void read_settings() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(TerminalFragment.store)))) {
            String[] pairs = reader.readLine().split(";", -1);
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                String value = pairs[i + 1];
                switch (pairs[i]) {
                    case TerminalFragment.s_clear_setting: TerminalFragment.clear_setting = Integer.parseInt(value); break;
                    case TerminalFragment.s_auto_connect: TerminalFragment.auto_connect = Integer.parseInt(value); break;
                    case TerminalFragment.s_auto_bt_address: TerminalFragment.auto_bt_address = value; break;
                    case TerminalFragment.s_language: TerminalFragment.language = Integer.parseInt(value); break;
                    case TerminalFragment.s_debug2: TerminalFragment.debug2 = Integer.parseInt(value); break;
                    case TerminalFragment.s_bt_classic: TerminalFragment.bt_classic = Integer.parseInt(value); break;
                }
            }
        } catch (FileNotFoundException ignored) {
            // the first start: nothing saved yet
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens the terminal for the device; from the device list, Back returns to it. */
    void open_terminal(String address, boolean from_list) {
        Bundle args = new Bundle();
        args.putString("device", address);
        Fragment fragment = new TerminalFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, "terminal");
        if (from_list)
            transaction.addToBackStack(null);
        transaction.commit();
    }
}
