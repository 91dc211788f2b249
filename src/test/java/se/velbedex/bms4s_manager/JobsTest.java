package se.velbedex.bms4s_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** One test for each job of shared/JOBS.md, run as the README runs the app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static Phone connected(boolean classic) throws Exception {
        Phone phone = new Phone(classic, false);
        phone.start();
        phone.pick("BMS4S");
        phone.waitFor(3);
        return phone;
    }

    static String saved() throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), TerminalFragment.store).toPath()));
    }

    @Test
    public void start_lists_paired_devices_and_connects_to_the_picked_one() throws Exception {
        Phone phone = new Phone(false, false);
        phone.start();
        assertTrue(phone.screen().contains("BMS4S  " + Bms4sBoard.ADDRESS));
        phone.pick("BMS4S");
        phone.waitFor(0.5);
        assertTrue(phone.terminal().contains("connecting...\nconnected\n"));
        TerminalFragment terminal = RulesTest.terminal(phone);
        phone.controller.pause().stop().destroy();
        assertFalse(terminal.handler.hasMessages(0)); // its timer stops when the screen is left

        Phone off = new Phone(false, true);
        off.start();
        off.pick("BMS4S");
        off.waitFor(0.5);
        assertTrue(off.terminal().contains("connection failed: gatt status 133"));
    }

    @Test
    public void auto_connect_skips_the_list_on_the_next_start() throws Exception {
        Phone phone = connected(false);
        phone.tap("Auto connect");
        phone.pick("Yes");
        assertTrue(saved().contains("connect;1;btaddr;" + Bms4sBoard.ADDRESS + ";"));
        phone.controller.pause().stop().destroy();

        Phone again = new Phone(false, false);
        again.start();
        assertNull(again.devices());
        again.waitFor(3);
        assertTrue(again.terminal().contains("SoC= 80 (78) %"));
    }

    @Test
    public void status_shows_the_board_and_polls_every_ten_seconds() throws Exception {
        Phone phone = connected(false);
        String status = phone.terminal();
        assertTrue(status.startsWith(HelpText.list_help_en));
        assertTrue(status.contains("SoC= 80 (78) %\nVoltage= 13.24 V\nVoltage cell 1-4=\n  3.312 3.308 3.315 3.310 V\n"
                + "Current= -2.500 A\nBattery2 voltage= 12.710 V\nCharging is allowed\nLoad is on\n"
                + "Charge stop adjustment= 0 V\nBeep=0\nLED blink=1\nTemperature sensors:\n  T1 21\n  T2 23\n"));
        phone.board.soc = 55;
        phone.board.charging = false;
        phone.waitFor(10);
        assertTrue(phone.terminal().contains("SoC= 55 (78) %"));
        assertTrue(phone.terminal().contains("Charging is OFF"));
    }

    @Test
    public void terminal_sends_what_is_typed_and_keeps_debug_and_sud_local() throws Exception {
        Phone phone = connected(false);
        phone.tap("Terminal");
        phone.type("pv");
        phone.waitFor(1);
        assertEquals("pv\npv\nBMS4S 3.x.76\n", phone.terminal());
        phone.type("debug 2");
        phone.waitFor(1);
        assertEquals(2, TerminalFragment.debug2);
        assertFalse(phone.terminal().contains("debug"));
        phone.type("debug x");
        assertEquals(2, TerminalFragment.debug2);
        phone.controller.pause().stop().destroy();

        Phone off = new Phone(false, true);
        off.start();
        off.pick("BMS4S");
        off.waitFor(0.5);
        off.type("m1");
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settings_show_one_area_and_list_it_again_after_a_change() throws Exception {
        Phone phone = connected(false);
        phone.tap("Settings");
        phone.pick("General");
        phone.waitFor(3);
        assertTrue(phone.terminal().startsWith(HelpText.help_en[0]));
        assertTrue(phone.terminal().endsWith("\nWorkMode= 0\nWorkmodExt= 0\nTimeEstimate= 60 min\nTimeBeep= 10 s\n"
                + "TimeRelay= 100 ms\nBatteryCapacity= 200 Ah"));
        phone.type("du=1234");
        phone.waitFor(3);
        phone.type("wm=1");
        phone.waitFor(5);
        assertTrue(phone.terminal().contains("WorkMode= 1\n"));
        assertFalse(phone.terminal().contains("VoltDiff"));
    }

    @Test
    public void update_sends_the_board_image_line_by_line() throws Exception {
        Phone phone = connected(false);
        phone.tap("Update");
        assertTrue(phone.terminal().startsWith(HelpText.update_help_en));
        phone.tap("Update");
        phone.pick("Auto detect");
        phone.waitFor(6);
        assertTrue(phone.terminal().endsWith("---*\n"));
        assertEquals("BMS4S 3.x.101", phone.board.version);
    }

    @Test
    public void hex_file_asks_for_storage_and_opens_the_picker() throws Exception {
        Phone phone = connected(false);
        phone.type("sud");
        assertTrue(phone.terminal().contains(" read_hex_file  0 1 1 "));
        File hex = File.createTempFile("newsw", ".hex");
        File named = new File(hex.getParentFile(), "newsw.hex");
        assertTrue(hex.renameTo(named));
        phone.file(named);
        assertTrue(phone.terminal().contains(" file exists  file is file  can read file "));
    }

    @Test
    public void help_shows_the_general_help() throws Exception {
        Phone phone = connected(false);
        phone.tap("Help");
        assertEquals(HelpText.general_help_en, phone.terminal());
    }

    @Test
    public void language_is_picked_and_saved() throws Exception {
        Phone phone = connected(false);
        phone.tap("Language");
        assertTrue(phone.screen().contains("[dialog] Language/språk: English | English with help | Swedish | Swedish with help"));
        assertEquals(1, phone.openDialog().getListView().getCheckedItemPosition());
        phone.pick("Swedish with help");
        assertEquals(4, TerminalFragment.language);
        assertTrue(saved().contains("language;4;"));
        phone.tap("Help");
        assertEquals(HelpText.general_help_se, phone.terminal());
    }

    @Test
    public void debug_level_is_saved_but_not_the_fifth_item() throws Exception {
        Phone phone = connected(false);
        phone.tap("Debug level");
        phone.pick("2");
        assertTrue(saved().contains("debug2;2;"));
        phone.tap("Debug level");
        phone.pick("3, show address");
        assertEquals(3, TerminalFragment.debug2);
        assertTrue(saved().contains("debug2;2;"));
        assertTrue(phone.terminal().endsWith(Bms4sBoard.ADDRESS + "\n"));
    }

    @Test
    public void clear_copy_and_clear_command_line() throws Exception {
        Phone phone = connected(false);
        String screen = phone.terminal();
        phone.tap("Copy");
        assertEquals(screen, phone.clipboard());
        phone.tap("Clear");
        assertEquals("", phone.terminal());
        phone.tap("Clear command line");
        phone.pick("No");
        assertTrue(saved().contains("clear;0;"));
        phone.type("h");
        assertEquals("h", ((TextView) phone.controller.get().findViewById(R.id.send_text)).getText().toString());
    }

    @Test
    public void saved_settings_are_read_back_at_start() throws Exception {
        Phone phone = new Phone(false, false);
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(TerminalFragment.store, 0)) {
            out.write("clear;0;connect;0;btaddr;AA:BB:CC:DD:EE:FF;language;3;debug2;1;bt_classic;1;".getBytes());
        }
        phone.start();
        assertEquals(0, TerminalFragment.clear_setting);
        assertEquals(0, TerminalFragment.auto_connect);
        assertEquals("AA:BB:CC:DD:EE:FF", TerminalFragment.auto_bt_address);
        assertEquals(3, TerminalFragment.language);
        assertEquals(1, TerminalFragment.debug2);
        assertEquals(1, TerminalFragment.bt_classic);
    }

    @Test
    public void each_transport_connects_and_reports_a_lost_link() throws Exception {
        for (boolean classic : new boolean[]{false, true}) {
            Phone phone = connected(classic);
            assertEquals(classic ? 1 : 0, TerminalFragment.bt_classic);
            assertTrue(phone.terminal().contains("SoC= 80 (78) %"));
            phone.board.unplug();
            phone.waitFor(0.5);
            assertTrue(phone.terminal().endsWith("connection lost: disconnected\n"));
            phone.controller.pause().stop().destroy();
        }
    }
}
