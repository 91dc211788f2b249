package se.velbedex.bms4s_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules that the jobs rest on: the parsers, the update's retries, the link. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static TerminalFragment terminal(Phone phone) {
        return (TerminalFragment) phone.controller.get().getSupportFragmentManager().findFragmentByTag("terminal");
    }

    @Test
    public void status_skips_short_or_incomplete_replies_and_shows_beep_and_adjustment() throws Exception {
        Phone phone = JobsTest.connected(false);
        phone.tap("Clear");
        terminal(phone).onSerialRead("m1\n3.3,3.3,3.3,3.3,1.0,50,1,1,12.0,50,0.000,0\n".getBytes());
        phone.waitFor(2.5);
        terminal(phone).onSerialRead("m1\n3.3,3.3,3.3,3.3,1.0,50,1,1,12.0,50,0.000,0,1,T121\n".getBytes());
        phone.waitFor(2.5);
        assertEquals("  ", phone.terminal());

        phone.board.beep = 5;
        phone.board.chargeStopAdjustment = 0.1f;
        phone.waitFor(10);
        assertTrue(phone.terminal().contains("Charge stop adjustment= -0.100 V\nBeep=5 high voltage\nLED blink=1\n"));
    }

    @Test
    public void update_stops_on_the_version_checks() throws Exception {
        Phone phone = JobsTest.connected(false);
        String[][] cases = {
                {"BMS4S 3.x.76 beta", "3", "Updating of special SW-versions not supported, aborting:"},
                {"BMS4S 2.x.76", "3", "selected: 3 connected: 2 aborting"},
                {"BMS4S 7.x.76", "Auto detect", "Cannot determine BMS4S version, aborting"},
                {"BMS4S 3.x.101", "3", "Connected BMS4S already updated"}};
        for (String[] c : cases) {
            phone.board.version = c[0];
            phone.tap("Update");
            phone.tap("Update");
            phone.pick(c[1]);
            phone.waitFor(3);
            assertTrue(c[0], phone.terminal().contains(c[2]));
            assertFalse(phone.board.updating);
        }
    }

    @Test
    public void update_resends_a_refused_line_and_gives_up_after_the_fourth() throws Exception {
        String good = BmsVersions.v3[1];
        try {
            Phone phone = JobsTest.connected(false);
            BmsVersions.v3[1] = good.substring(0, 9) + (good.charAt(9) == '0' ? '1' : '0') + good.substring(10);
            phone.tap("Update");
            phone.tap("Update");
            phone.pick("3");
            for (int i = 0; i < 50 && !phone.terminal().endsWith("C"); i++)
                phone.waitFor(0.1);
            BmsVersions.v3[1] = good;
            phone.waitFor(3);
            assertTrue(phone.terminal().endsWith(">\n-C--*\n"));

            BmsVersions.v3[1] = good.substring(0, 9) + (good.charAt(9) == '0' ? '1' : '0') + good.substring(10);
            phone.board.version = "BMS4S 3.x.76";
            phone.tap("Update");
            phone.tap("Update");
            phone.pick("3");
            phone.waitFor(15);
            assertTrue(phone.terminal().endsWith(">\n-CCCCupdate failed, switch off power and retry\n"));

            phone.board.restarting = true;
            phone.board.version = "BMS4S 3.x.76";
            phone.tap("Update");
            phone.tap("Update");
            phone.pick("3");
            phone.waitFor(15);
            assertTrue(phone.terminal().endsWith(">\n>>>>update failed, switch off power and retry\n"));
        } finally {
            BmsVersions.v3[1] = good;
        }
    }

    @Test
    public void settings_show_the_picked_area_alone_and_a_refusal_raw() throws Exception {
        Phone phone = JobsTest.connected(false);
        phone.tap("Language");
        phone.pick("Swedish with help");
        phone.tap("Settings");
        phone.pick("Logs and bluetooth");
        phone.waitFor(3);
        assertTrue(phone.terminal().startsWith(HelpText.help_se[6]));
        String unlock = "(?s).*(su=\\d+).*";
        assertEquals(HelpText.help_se[5].replaceAll(unlock, "$1"), HelpText.help_en[5].replaceAll(unlock, "$1"));
        assertTrue(phone.terminal().endsWith("\nTimePrint= 0 s\nTimeMemlog= 3600 s\nTimeioOpen= 600 s"));
        assertFalse(phone.terminal().contains("WorkMode"));
        phone.type("to=65500");
        phone.waitFor(5);
        assertTrue(phone.terminal().endsWith("TimeioOpen= 600 sto=65500\nlocked, unlock with du=PIN\n"));
    }

    @Test
    public void terminal_shows_control_characters_as_caret_text() throws Exception {
        Phone phone = JobsTest.connected(false);
        phone.tap("Terminal");
        terminal(phone).onSerialRead("a\rb\u0007\n".getBytes());
        terminal(phone).onSerialRead("ok\r".getBytes());
        terminal(phone).onSerialRead("\nnext".getBytes());
        assertEquals("a^Mb^G\nok\nnext", phone.terminal());
    }

    @Test
    public void le_writes_go_in_pieces_of_twenty_bytes() throws Exception {
        Phone phone = JobsTest.connected(false);
        phone.tap("Terminal");
        String command = "du=" + "1234567890".repeat(5);
        phone.type(command);
        phone.waitFor(1);
        assertEquals(command + "\n" + command + "\nwrong PIN\n", phone.terminal());
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Bms4sBoard.ADDRESS)).getBluetoothGatts();
        assertEquals((command.length() + 2) % 20, shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes().length);
    }
}
