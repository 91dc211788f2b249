/*
 * Drives a line-oriented serial terminal to a BMS4S over Bluetooth, through one of two bound
 * services chosen by bt_classic. Incoming bytes go through receive(): in cmd state they are shown
 * raw, otherwise background_receive() gathers fragments into rec_line and background_process()
 * reads the line according to bstate. A Handler tick every second calls timeout(), which re-polls
 * the status command m1 in list state and, when the newline timer runs out, flushes the partial
 * line and sends any command queued by send_command(). Menu choices move bstate between status,
 * settings and a firmware update that sends a BmsVersions table one line at a time. Preferences
 * live in static fields and are saved by write_settings().
 */
package se.velbedex.bms4s_manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

public class TerminalFragment extends Fragment implements ServiceConnection, SerialListener  {
    /**
     * When true, send() routes every message to debug_send(), which feeds simulated replies into
     * background_receive(). onCreate() and onServiceConnected() also skip reading the device
     * address and attaching the service.
     */
    public boolean debug1 = false;
    /**
     * Version chosen in the update dialog: an entry of R.array.bms4s_version copied by the dialog,
     * compared against con_version once the pv reply arrives.
     */
    private String sel_version = "0";
    /**
     * Major version parsed from the connected device's pv reply; it also picks which entry the
     * update dialog preselects.
     */
    private String con_version = "0";
    /**
     * cmd shows replies raw; list parses m1 status lines; settings and settings3 show the ps
     * listing and wait for a change to be confirmed; upd0, upd1, updx and upd2 are the steps of a
     * firmware update.
     */
    private enum TerminalState {help, cmd, list, settings, settings3, upd0, upd1, upd2, updx}
    /**
     * Decides how received data is handled: receive() shows it directly only in cmd, and every
     * other state goes through background_receive().
     */
    private TerminalState bstate = TerminalState.cmd;
    /**
     * Starts true so timeout() does nothing until onResume() clears it, and onPause() sets it
     * again.
     */
    private boolean pause = true;
    final Handler handler = new Handler();
    /**
     * Counts ticks while in list state, so m1 is sent once every refresh_delay ticks.
     */
    int cmd_time = 0;
    /**
     * Reschedules itself every 1000 ms whatever the connection state, until the fragment is
     * destroyed; timeout() is only called once connected.
     */
    private final Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            if (connected == Connected.True)
                timeout();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Pending covers the gap between connect() and the onSerialConnect() or onSerialConnectError()
     * callback. Only True lets timeout() and send() work.
     */
    private enum Connected {False, Pending, True}
    private final boolean hexEnabled = false;
    /**
     * Set when the last shown fragment ended in CR, so that a following fragment starting with LF
     * can remove what that CR left on screen.
     */
    private boolean pendingNewline = false;
    /**
     * Appended by send() to every outgoing message.
     */
    private final String newline = "\r\n";
    /**
     * Keys written by write_settings() as key;value; pairs, one for each static preference below.
     */
    public static final String s_auto_connect = "connect";
    public static final String s_auto_bt_address = "btaddr";
    public static final String s_clear_setting = "clear";
    public static final String s_debug2 = "debug2";
    public static final String s_language = "language";
    public static final String s_bt_classic = "bt_classic";
    /**
     * Static, so all instances of this fragment share these values. write_settings() stores them,
     * and the menu dialogs change them.
     */
    public static int auto_connect = 0;
    /**
     * When it is 2, onSerialConnect() saves the settings once and then sets it to 1. The
     * auto_connect dialog sets it together with auto_connect.
     */
    public static int auto_connect_state = 0;
    public static int clear_setting = 1;
    public static String auto_bt_address = "";
    public static int debug2 = 0;
    /**
     * 0 means no choice yet: onCreate() turns it into 2 (English texts) or 4 (Swedish texts). Help
     * code treats any value of 3 or more as Swedish.
     */
    public static int language = 0;  // default: select language
    public static int bt_classic = 0;
    /**
     * File name passed to openFileOutput, so the settings file sits in app-private storage.
     */
    public static final String store = "VelbeDexBMS4S_store";
    private String deviceAddress;
    private SerialService service;
    private SerialService2 service2;
    private TextView receiveText;
    private TextView sendText;
    private Connected connected = Connected.False;
    private boolean initialStart = true;
    private boolean initialStart2 = true;
    /**
     * Index of the settings area picked in the dialog. It picks both the block of the ps listing
     * and the help text in HelpText.
     */
    int selected_settings;
    /**
     * Static copy of receiveText, so the static debug_msg() can write to the screen.
     */
    private static TextView receiveText2;
    /**
     * Ticks left before the partial reply is flushed and any queued command is sent. 0 means idle.
     */
    int newline_timer;
    /**
     * State and command that send_command() stores while a reply may still be arriving. timeout()
     * applies them once the newline timer reaches zero.
     */
    TerminalState next_state;
    String next_command = "";
    /**
     * Table of update lines for the selected version. line_no indexes into it, nof_lines is its
     * length, and fail_cnt counts failed tries of the current line.
     */
    String[] sptr = {""};
    int nof_lines;
    int line_no;
    int fail_cnt;
    String ps_listing = "";
    /**
     * Received text gathered across fragments until a flush or an update acknowledge hands it to
     * background_process().
     */
    String rec_line = "";
    /**
     * Last state reported by background_receive(), so at debug level 1 and up each state change is
     * printed once.
     */
    TerminalState last_bstate = TerminalState.cmd;

    /**
     * With the one-second tick, status is polled about every 10 s.
     */
    final int refresh_delay = 10; // refresh every 10 timeout ticks
    /**
     * Called once per second while connected. In list state the first tick sends m1 and cmd_time
     * climbs to 10, where it wraps to 0, so the 11th tick sends again. Trace: ticks 1 (send), 2–9
     * idle, 10 reset, 11 becomes 1 (send).
     */
    public void timeout() {
        if (!pause) {
            if (bstate == TerminalState.list) {
                cmd_time++;
                if (cmd_time == 1) {
                    // An empty message makes background_receive() process whatever partial line is
                    // buffered, so the previous reply is finished before the new poll starts.
                    background_receive("");
                    send("m1");
                    if (debug2 > 2)
                        receiveText.append("cs: "+bstate+".");
                    start_nl_timer();
                }
                else if (cmd_time >= refresh_delay)
                    cmd_time = 0;
            }
            // The decrement only runs when the timer is armed, and the block runs on the tick it
            // reaches zero. The buffer is flushed first, then bstate is switched before the queued
            // command goes out, so its reply is read in the new state.
            if (newline_timer != 0 && --newline_timer == 0) {
                background_receive("");
                if (!next_command.equals("")) {
                    bstate = next_state;
                    if (debug2 > 2)
                        receiveText.append("nl: "+next_command+".");
                    send(next_command);
                    next_command = "";
                }
            }
        }
        else {
            // Resetting here means the first list tick after resuming sends m1 at once.
            cmd_time = 0;
        }
    }
    /**
     * Two ticks, so a flush happens one to two seconds later, depending on where the current
     * second is. background_receive() re-arms it on each non-empty fragment, so the flush waits
     * for the line to go quiet.
     */
    void start_nl_timer() {
        newline_timer = 2;
    }
    void stop_nl_timer() {
        newline_timer = 0;
    }
    /**
     * While the newline timer runs, a reply may still be arriving. The command is then parked in
     * next_command and replaces any earlier parked one, and timeout() sends it. Otherwise it is
     * sent now with its state, and the timer is armed to catch the reply.
     */
    void send_command(String command, TerminalState state) {
        if (debug1) {
            bstate = state;
            send(command);
            send("\n");
        }
        if (newline_timer != 0) {
            next_command = command;
            next_state = state;
            if (debug2 > 2)
                receiveText.append("scd: "+command+".");
        } else {
            // An m1 request in list state is dropped, because timeout() already polls m1 on its
            // own.
            if (bstate != TerminalState.list || !command.contains("m1")) {
                if (debug2 > 2)
                    receiveText.append("sc: "+command+".");
                bstate = state;
                send(command);
                start_nl_timer();
            }
        }
    }
    /**
     * At debug level 1 or higher the screen is kept and only a marker is appended, so trace output
     * is not lost.
     */
    void clear_screen() {
        if (debug2 >= 1)
            receiveText.append(" clear_screen ");
        else
            receiveText.setText("");
    }

    /**
     * Reports whether the app holds all-files access, through
     * Environment.isExternalStorageManager, which exists from Android 11.
     */
    public boolean checkStoragePermissions() {
        return Environment.isExternalStorageManager();
    }
    /**
     * Runs "logcat -d" and joins every output line after the prefix "log: " with no separator
     * between lines. Any exception gives the text "Exception".
     */
    private static String getAdbLogCat() {
        try {
            String[] command = {"logcat", "-d"};
            InputStream inputStream = Runtime.getRuntime().exec(command).getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = bufferedReader.readLine();
            String return_string = "log: ";
            while (line != null) {
                return_string += line;
                line = bufferedReader.readLine();
            }
            return return_string;
        } catch (Exception e) {
            return "Exception";
        }
    }
    public TerminalFragment() {
    }

    // Lifecycle
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this object and its fields across configuration changes.
        // onStop() relies on that when it leaves the service attached during a rotation.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        if (!debug1) {
            deviceAddress = getArguments().getString("device");
        }
        // Starts the one-second tick; onDestroy() removes it.
        handler.post(runnableCode);
        if (language == 0) {
            language = 2;
            // Picks Swedish texts only when the default locale's ISO 639-2 code is "swe"; any
            // other locale gets English.
            if (Locale.getDefault().getISO3Language().equals("swe"))
                language = 4;
        }
    }

    @Override
    public void onDestroy() {
        // The tick is removed first, so timeout() cannot send through a service that is being
        // stopped.
        handler.removeCallbacks(runnableCode);
        if (connected != Connected.False)
            disconnect();
        // Stops whichever service type bt_classic selects; the same flag picks the service
        // everywhere else.
        if (bt_classic == 0)
            getActivity().stopService(new Intent(getActivity(), SerialService.class));
        else
            getActivity().stopService(new Intent(getActivity(), SerialService2.class));
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the service is already bound, the listener is attached again. Otherwise the service
        // is started, so it keeps running apart from the binding. Exceptions are ignored.
        try {
            if (bt_classic == 0) {
                if (service != null)
                    service.attach(this);
                else
                    getActivity().startService(new Intent(getActivity(), SerialService.class));
            }
            else {
                if (service2 != null)
                    service2.attach(this);
                else
                    getActivity().startService(new Intent(getActivity(), SerialService2.class));
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        if (bt_classic == 0) {
            // The listener is detached only on a real stop; during a configuration change it stays
            // attached and the connection continues.
            if (service != null && !getActivity().isChangingConfigurations())
                service.detach();
        }
        else {
            if (service2 != null && !getActivity().isChangingConfigurations())
                service2.detach();
        }
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(@NonNull Activity activity) {
        // Binding with BIND_AUTO_CREATE creates the service if needed. The binder arrives later in
        // onServiceConnected().
        super.onAttach(activity);
        if (bt_classic == 0)
            getActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
        else
            getActivity().bindService(new Intent(getActivity(), SerialService2.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // unbindService throws if no binding exists, so the call is wrapped and the error ignored.
        try { getActivity().unbindService(this); } catch (Exception ignored) {}
        super.onDetach();
    }

    @Override
    public void onPause() {
        pause = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // connect() runs once per fragment. It runs here if the service is already bound,
        // otherwise in onServiceConnected() once binding finishes while resumed. The initialStart
        // flags, one per service type, stop a second attempt.
        super.onResume();
        if (bt_classic == 0) {
            if (initialStart && service != null) {
                initialStart = false;
                getActivity().runOnUiThread(this::connect);
            }
        }
        else {
            if (initialStart2 && service2 != null) {
                initialStart2 = false;
                getActivity().runOnUiThread(this::connect);
            }
        }
        // Cleared last, so timeout() starts working only after the fragment is fully resumed.
        pause = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to the type that matches bt_classic, the same flag used in
        // onAttach(), so the cast matches the bound service.
        if (!debug1) {
            if (bt_classic == 0) {
                service = ((SerialService.SerialBinder) binder).getService();
                service.attach(this);
            } else {
                service2 = ((SerialService2.SerialBinder) binder).getService();
                service2.attach(this);
            }
            if (bt_classic == 0) {
                if (initialStart && isResumed()) {
                    initialStart = false;
                    getActivity().runOnUiThread(this::connect);
                }
            } else {
                if (initialStart2 && isResumed()) {
                    initialStart2 = false;
                    getActivity().runOnUiThread(this::connect);
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Both references are cleared whichever type was bound; the null checks in onStart() and
        // onStop() then skip the lost service.
        service = null;
        service2 = null;
    }

    /*
     * UI
     */
    @SuppressWarnings({"UnusedVariable", "deprecation", "UnnecessaryReturnStatement"})
    @SuppressLint("SetTextI18n")
    private void do_send(String command) {
        if (bstate == TerminalState.upd2)
            return; // no manual commands while an update is running
        if (bstate == TerminalState.list)
            bstate = TerminalState.cmd; // in case the send button is pressed
        int cmd = 0;
        // Any text containing "debug" or "sud" is handled locally and never sent. For "debug 3"
        // the level becomes 3 and is saved; without exactly one argument, or with one that isn't a
        // number, the level is unchanged but still saved.
        if (command.contains("debug")) {
            cmd = 5;
        }
        else if (command.contains("sud")) {
            cmd = 6;
        }
        switch (cmd) {
            case 5:
                String[] words = command.split(" ");
                if (words.length == 2) {
                    try {
                        debug2 = Integer.parseInt(words[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
                write_settings();
                break;
            case 6:
                // The "sud" text starts the file picker for newsw.hex through read_hex_file().
                read_hex_file();
                break;
            default:
                // Any other text goes out unchanged; send() adds the CRLF.
                send(command);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminal, container, false);
        receiveText = view.findViewById(R.id.receive_text);
        receiveText2 = receiveText;
        receiveText.setTextIsSelectable(false);
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());
        sendText = view.findViewById(R.id.send_text);
        TextUtil.HexWatcher hexWatcher = new TextUtil.HexWatcher(sendText);
        // hexEnabled is fixed at false, so the watcher stays off and the hint is empty.
        hexWatcher.enable(hexEnabled);
        sendText.addTextChangedListener(hexWatcher);
        sendText.setHint(hexEnabled ? "HEX mode" : "");

        View sendBtn = view.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(v -> {
            do_send(sendText.getText().toString());
            // With clear_setting 1 the input line is emptied after each send; 0 keeps it for
            // repeating.
            if (clear_setting == 1)
                sendText.setText("");
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_terminal, menu);
    }

    /**
     * Appends text in the status color, used for debug traces in background_receive() and
     * background_process().
     */
    void receiveText_y(String str) {
        SpannableStringBuilder spn = new SpannableStringBuilder(str);
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    // Modifying UI
    @SuppressWarnings("UnusedVariable")
    @SuppressLint("SetTextI18n")
    void show_update_help() {
        int language1 = 1;
        // Language values of 3 or more give the Swedish text, matching the check in the other help
        // methods.
        if (language >= 3)
            language1 = 2;
        clear_screen();
        bstate = TerminalState.cmd;
        String help_text = (language1 == 1) ?
                "BMS4S manager ver 101\nCan update BMS4S to 101\n\n" +
                        "Before you start updating, it's good to be sure what version of BMS4S you have: command pv. " +
                        "If the printout eg shows BMS4S 3.x.70, it's version 3. The version is also printed on the circuit board." +
                        "Then it is important not to disturb the update while it is in progress, " +
                        "so make sure the app is active during the entire process. " +
                        "If the update fails, the BMS will end up in update mode until the update succeeds, and then you must manually select which version to install. " +
                        "Restarting a failed update can be tricky. But just keep trying until it succeeds: turn off the power, wait 10 s, turn on the power, connect and start the update by selecting correct version. " +
                        "So if you want to perform an update now, just select update from the drop-down menu again."
                :
                "BMS4S manager ver 101\nKan uppdatera BMS4S till 101\n\n" +
                        "Innan du börjar uppdater är det bra att vara säker på vilken version av BMS4S du har: kommando pv. " +
                        "Om utskriften exempelvis visar BMS4S 3.x.70 så är det version 3. Versionen finns också tryckt på kretskortet. " +
                        "Sedan är det viktigt att inte uppdateringen störs under tiden den pågår, så se till att appen är aktiv under hela förloppet. " +
                        "Om uppdateringen misslyckas så kommer BMSen att hamna i uppdateringsläge tills uppdateringen lyckats, och då måste du manuellt välja vilken version som skall installeras. " +
                        "Det kan vara struligt att starta om en misslyckad uppdatering. Men det är bara att försöka tills det lyckas: slå av strömmen, vänta 10 s, stå på strömmen, anslut igen och starta uppdateringen genom att välja rätt version. " +
                        "Så om du vill genomföra en uppdatering nu är det bara att välja uppdatera från rullgardinsmenyn igen.";
        SpannableStringBuilder spn = new SpannableStringBuilder(help_text);
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    /**
     * Static, so code without a fragment reference can print. Nothing shows below debug level 2 or
     * before a view has been created.
     */
    public static void debug_msg(String str) {
        if (debug2 > 1) {
            if (receiveText2 != null)
                receiveText2.append(str + "\n");
        }
    }

    @SuppressLint("SetTextI18n")
    void do_general_help() {
        bstate = TerminalState.cmd;
        clear_screen();
        int language1 = 1;
        if (language >= 3)
            language1 = 2;
        String help_text = (language1 == 1) ?
                "BMS4S manager ver 101\nCan update BMS4S to 101\n\n" +
                        "This is a serial terminal with some predefined procedures with the option of help texts to make it easier to use. " +
                        "This is set under pulldown menu Language. " +
                        "It always starts in Status mode, ie it shows all dynamic data like voltage, SoC, etc. " +
                        "If you select Settings, you will be able to see applied settings in different areas. " +
                        "If you want to change any, you do it with a command made of the two uppercase letters which is in the name of the setting, but these are used as small letters in commands, e.g. the command to change WorkMode is wm=. " +
                        "But before you give any change command you have to unlock BMS4S. You do that with commands du=nnnn, where nnn is the PIN code you set with dp=nnn. Initially it is 1234. " +
                        "You can always choose Terminal mode and give the command h, and you get all existing commands listed"
                :
                "BMS4S manager ver 101\nKan uppdatera BMS4S till 101\n\n" +
                        "Detta är en seriell terminal med några fördefinerade procedurer med möjlighet till hjälptexter som gör den lättare att använda. " +
                        "Detta ställs in under rullgardinsmenyn Språk. " +
                        "Den startar alltid i Status-mod, dvs den visar alla dynamiska data som spänning, SoC mm. " +
                        "Om du väljer Inställningar så kommer du att kunna se gällande inställningar inom olika områden. " +
                        "Om du vill ändra någon, gör du det med ett kommando gjort av de två stora bokstäver som finns i inställningens namn, men som kommando anges de med små bokstäver. Exempelvis så är kommandot för att ändra WorkMode wm=. " +
                        "Men innan du ger något ändringskommando måste du låsa upp BMS4S. Det gör du med kommando du=nnnn, där nnn är den PIN kod du satt med dp=nnn. Initialt är den 1234. " +
                        "Du kan alltid välja Terminal-mod och ge kommandot h, så får du alla existerande kommandon listade";
        SpannableStringBuilder spn = new SpannableStringBuilder(help_text);
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }
    @SuppressWarnings({"UnnecessaryBoxing", "UnnecessaryLocalVariable"})
    @SuppressLint("SetTextI18n")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int language1 = 1;
        if (language >= 3)
            language1 = 2;
        // clear is a separate if, not part of the chain below. After clearing, the id matches none
        // of the later branches, so the result comes from super.onOptionsItemSelected().
        if (id == R.id.clear) {
            receiveText.setText("");
        }
        if (id == R.id.copy) {
            String s = receiveText.getText().toString();
            ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class) ;
            ClipData clip = ClipData.newPlainText("copied text",s);
            clipboard.setPrimaryClip(clip);
        } else if (id == R.id.status) {
            // If already in list state, send_command() drops this m1 and the periodic poll goes
            // on.
            send_command("m1", TerminalState.list);
            if (debug1)
                send("m1");
        } else if (id == R.id.cmd) {
            clear_screen();
            bstate = TerminalState.cmd;
        } else if (id == R.id.settings) {
            final String[] listItems = getResources().getStringArray(R.array.settings);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (language1 == 1)
                builder.setTitle("Select area to see");
            else
                builder.setTitle("Välj område");
            // The chosen area is remembered and ps is requested in settings state.
            // background_process() then shows only that area of the listing.
            builder.setSingleChoiceItems(listItems, selected_settings, (dialog, selected1) -> {
                selected_settings = selected1;
                send_command("ps", TerminalState.settings);
                dialog.dismiss();
            });
            builder.create().show();
        } else if (id == R.id.update) {
            // Update is a two-step menu. The first choice shows the instructions and enters upd0;
            // a second choice while still in upd0 opens the version picker.
            if (bstate == TerminalState.upd0) {
                final String[] listItems = getResources().getStringArray(R.array.bms4s_version);
                // indexOf gives -1 when con_version is not in the list, and the dialog then opens
                // with nothing checked.
                int index = Arrays.asList(listItems).indexOf(con_version);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (language1 == 1)
                    builder.setTitle("Select board version, if Auto fails");
                else
                    builder.setTitle("Välj BMS4S version, om inte Auto fungerar");
                builder.setSingleChoiceItems(listItems, index, (dialog, selected1) -> {
                    sel_version = listItems[selected1];
                    // Entry 6 goes through updx, which opens the hex file picker when the pv reply
                    // arrives. Every other entry goes to upd1, which checks the version and starts
                    // the update.
                    if (selected1 == 6) {
                        send_command("pv", TerminalState.updx);

                    }
                    else
                        send_command("pv", TerminalState.upd1);
                    dialog.dismiss();
                });
                builder.create().show();
            }
            else {
                show_update_help();
                bstate = TerminalState.upd0;
            }
        } else if (id == R.id.clear_cmd) {
            final String[] listItems = getResources().getStringArray(R.array.clear);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (language1 == 1)
                builder.setTitle("Empty the command line after every command");
            else
                builder.setTitle("Töm kommandoraden efter varje kommando");
            // The checked item is the current clear_setting, so the array order must match the
            // values 0 and 1 used by the send button.
            builder.setSingleChoiceItems(listItems, clear_setting, (dialog, selected1) -> {
                clear_setting = selected1;
                write_settings();
                dialog.dismiss();
            });
            builder.create().show();
        } else if (id == R.id.auto_connect) {
            final String[] listItems = getResources().getStringArray(R.array.auto_connect);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (language1 == 1)
                builder.setTitle("Autoconnect when app is started");
            else
                builder.setTitle("Anslut direkt när appen startas");
            builder.setSingleChoiceItems(listItems, auto_connect, (dialog, selected1) -> {
                // Both fields take the same choice. A value of 2 makes onSerialConnect() save once
                // and then step auto_connect_state down to 1.
                auto_connect = selected1;
                auto_connect_state = selected1;
                write_settings();
                dialog.dismiss();
            });
            builder.create().show();
        } else if (id == R.id.help) {
            do_general_help();
        } else if (id == R.id.lang) {
            final String[] listItems = getResources().getStringArray(R.array.help);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Language/språk");
            // Dialog items count from zero and language from one, so item 1 stores 2 (English) and
            // item 3 stores 4 (Swedish); the preselected item is language - 1.
            builder.setSingleChoiceItems(listItems, language - 1, (dialog, selected1) -> {
                language = selected1+1;
                write_settings();
                dialog.dismiss();
            });
            builder.create().show();
        } else if (id == R.id.debug2) {
            final String[] listItems = getResources().getStringArray(R.array.debug2);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Debug level");
            builder.setSingleChoiceItems(listItems, debug2, (dialog, selected1) -> {
                // Item 4 turns on level 3 without saving it and prints the device address. Any
                // other item becomes the level and is saved.
                if (selected1 == 4) {
                    bstate = TerminalState.cmd;
                    debug2 = 3;
                    debug_msg(deviceAddress);
                }
                else {
                    debug2 = selected1;
                    write_settings();
                }
                dialog.dismiss();
            });
            builder.create().show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /*
     * Serial + UI
     */

    private void connect() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            status("connecting...");
            connected = Connected.Pending;
            if (bt_classic == 0) {
                SerialSocket socket = new SerialSocket(getActivity().getApplicationContext(), device);
                service.connect(socket);
            }
            else {
                SerialSocket2 socket2 = new SerialSocket2(getActivity().getApplicationContext(), device);
                service2.connect(socket2);
            }
        } catch (Exception e) {
            onSerialConnectError(e);
        }
    }

    private void disconnect() {
        // The state is set to False before the service call, so timeout() and send() stop using
        // the link at once.
        connected = Connected.False;
        if (bt_classic == 0)
            service.disconnect();
        else
            service2.disconnect();
    }

    @SuppressLint("SetTextI18n")
    void show_help() {

        String help_text = "";
        if (bstate == TerminalState.settings) {
            if (language == 2) {
                if (selected_settings < HelpText.help_en.length) {
                    help_text = HelpText.help_en[selected_settings];
                }
            } else if (language == 4) {
                if (selected_settings < HelpText.help_se.length) {
                    help_text = HelpText.help_se[selected_settings];
                }
            }
        }
        else if (bstate == TerminalState.list) {
            if (language == 2) {
                help_text =  "This is the current status in BMS4S.\n"  +
                        "SoC shows estimated charge level. In parentheses is the estimate right now, which in the long run will affect the first value. " +
                        "The voltage on the system and cells, and the current right now is shown. If you have an extra battery connected, you will see the voltage on it, " +
                        "otherwise it will show zero. Then you see if charging and discharging are allowed, as well as what is presented on the buzzer and the LED right now";
            }
            else if (language == 4) {
                help_text = "Detta är nuvarande status i BMS4S.\n" +
                        "SoC visar uppskattad laddninvå. Inom parentes är en momentan uppskattning just nu, som på sikt kommer påverka första värdet. " +
                        "Spänningen på systemet och cellerna visas, och strömmen just nu. Strömmen visar noll om ingen shunt är inkopplad. " +
                        "Om du har ett extra batteri inkopplad så ser du spänningen på det, annars visar det noll. " +
                        "Sedan ser du om laddning och urladdning är tillåten, samt vad som presenteras på summern och LEDen just nu";
            }
        }
        if (!help_text.equals("")) {
            SpannableStringBuilder spn = new SpannableStringBuilder(help_text);
            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiveText.append(spn);
            receiveText.append("\n\n\n");

        }
    }
    /**
     * Simulates the device when debug1 is set, and only outside cmd state. Short messages come
     * back as their own echo. pv, rp, m1 and ps get fixed replies. Anything longer than 50
     * characters, such as an update line, is answered with "-" so the update advances.
     */
    private void debug_send(String message) {
        if (bstate != TerminalState.cmd) {
            if (message.length() <= 50) {
                receiveText.append("background receive: ");
                receiveText.append(message);
                receiveText.append("\n");
                background_receive(message);
            }
            if (message.contains("pv")) {
                background_receive("BMS4S 3.x.76" + "\n");
            }
            if (message.contains("rp")) {
                background_receive(">" + "\n");
            }
            if (message.contains("m1")) {
                background_receive("3.249,3.248,3.248,3.250,0.000,29,1,1,0.000" + "\n");
            }
            if (message.length() > 50) {
                background_receive("-");
            }
            if (message.contains("ps")) {
                background_receive("WorkMode= 0" + "\n");
                background_receive("Temptarget4= 95 C" + "\n");
                background_receive("Temphi5= 100 C" + "\n");
                background_receive("TimeioOpen= 600 s" + "\n");
            }
        }
    }
    /**
     * Sends one command with a CRLF ending. The echo shows in the send color only in cmd state or
     * at debug level 3 and up. A write failure goes to onSerialIoError(), which disconnects. Any
     * other failure is printed and the state is set back to cmd.
     */
    private void send(String message) {
        try {
            if (debug1) {
                debug_send(message);
                return;
            }
            // Without a live link the message is dropped with a short toast, so callers never
            // queue output themselves.
            if (connected != Connected.True) {
                Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                byte[] data = (message + newline).getBytes();
                SpannableStringBuilder spn = new SpannableStringBuilder(message + '\n');
                spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (bstate == TerminalState.cmd || debug2 > 2)
                    receiveText.append(spn);
                if (bt_classic == 0)
                    service.write(data);
                else
                    service2.write(data);
                // Scrolling to a very large y offset keeps the latest output in view.
                receiveText.scrollTo(0,999999);
            } catch (Exception e) {
                onSerialIoError(e);
            }
        } catch (Exception e) {
            receiveText.append("s:  " + bstate + ": " + message);
            bstate = TerminalState.cmd;
        }
    }


    /**
     * Returns 1 when either storage permission is missing and a request has been started, and 0
     * when both are already granted. The answer arrives later in the permission callback.
     */
    public static int verifyPermissions(Activity activity) {
        // Check if we have read and write permission
        final int REQUEST_EXTERNAL_STORAGE = 1;
        final String[] PERMISSIONS_STORAGE = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        int permission0 = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission1 = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        if ((permission0 != PackageManager.PERMISSION_GRANTED) ||
            (permission1 != PackageManager.PERMISSION_GRANTED)) {
            // We don't have permission so prompt the user
            activity.requestPermissions(
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
            return (1);
        }
        return (0);

    }

    /**
     * Opens the folder picker with the same request code that onActivityResult() checks.
     */
    public void openDirectory(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // Optionally, specify a URI for the file that should appear in the
        // system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        startActivityForResult(intent, 1956);
    }

    /**
     * Opens the document picker at the given location. The pick comes back in onActivityResult()
     * with request code 1956.
     */
    public void openFile(Uri pickerInitialUri) {
        receiveText.append(" openFile ");
        receiveText.append(pickerInitialUri.toString());
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Optionally, specify a URI for the file that should appear in the
        // system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        startActivityForResult(intent, 1956);

    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1956
                && resultCode == Activity.RESULT_OK) {
            // The URI of the selected document is contained in the returned intent
            receiveText.append(" onActivityResult ");
            if (data != null) {
                Uri uri = data.getData();

                receiveText.append(" activity result ");
                receiveText.append(uri.toString());
                File fileName = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "newsw.hex");
                if (fileName.exists())
                    receiveText.append(" file exists ");
                else
                    receiveText.append(" file missing ");
                if (fileName.isFile())
                    receiveText.append(" file is file ");
                if (fileName.canRead())
                    receiveText.append(" can read file ");
                if (fileName.canWrite())
                    receiveText.append(" can write file ");
            }
        }
    }

    /**
     * Prints markers while it requests storage permissions and opens the picker at
     * Documents/newsw.hex. Exceptions are printed with marker "11" and do not stop the final
     * report line.
     */
    private boolean read_hex_file() {
        boolean error = false;
        try {
            receiveText.append(" read_hex_file ");
            receiveText.append(" 0 ");
            int f = verifyPermissions(getActivity());
            receiveText.append(Integer.toString(f));
            receiveText.append(" 1 ");
            File exData = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "newsw.hex");
            receiveText.append(" ");
            receiveText.append(exData.getAbsolutePath());
            receiveText.append(" ");
            openFile(Uri.parse(exData.getAbsolutePath()));

        } catch (Exception ex) {
            receiveText.append("11 ");
            ex.printStackTrace();
        }
        receiveText.append("read_hex_file result "+error);
        return(error);
    }

    @SuppressWarnings({"UnnecessaryBoxing", "deprecation", "UnnecessaryReturnStatement", "UnnecessaryLocalVariable"})
    @SuppressLint({"SetTextI18n", "SourceLockedOrientationActivity"})
    private void background_process(String message) {
        try {
            if (debug2 > 2) {
                receiveText_y("bp ");
                receiveText_y(String.valueOf(bstate));
                receiveText_y(":");
                receiveText.append(message+".");
            }
            // Outside list state, a line holding an echoed m1 is a stray status reply and is
            // discarded. In settings state ps is requested again, so the listing still arrives.
            if (bstate != TerminalState.list && message.contains("m1\n")) {
                if (bstate == TerminalState.settings)
                    send_command("ps", TerminalState.settings);
                return;
            }
            if (bstate == TerminalState.settings) {
                // A listing counts as complete only once it contains TimeioOpen. It is split on
                // blank lines, and block selected_settings is shown. For example,
                // selected_settings 2 shows the third block, and block 0 has the echoed "ps"
                // removed.
                if (message.contains("WorkMode") || message.contains("WorkmodExt")) {
                    ps_listing = message;
                    if (ps_listing.contains("TimeioOpen")) {
                        String[] areas = ps_listing.split("\n\n");
                        if (selected_settings < areas.length) {
                            if (selected_settings == 0)
                                areas[0] = areas[0].replace("ps", "");
                            clear_screen();
                            show_help();
                            receiveText.append(areas[selected_settings]);
                        }
                        // settings3 waits for the reply to a change command typed by the user.
                        bstate = TerminalState.settings3;
                    }
                }

            } else if (bstate == TerminalState.settings3) {
                // A reply with "saved" or "ok" confirms a change, and the listing is fetched again
                // in settings state. Any other reply is shown as it is.
                if (message.contains("saved") || message.contains("ok")) {
                    bstate = TerminalState.settings;
                    send("ps");
                } else {
                    receiveText.append(message);
                }
            } else if (bstate == TerminalState.help) {
                // nothing to do in help state
            } else if (bstate == TerminalState.updx) {
                // Any reply in updx opens the hex file picker and moves on to upd1, where the next
                // pv reply is checked.
                read_hex_file();
                bstate = TerminalState.upd1;
            } else if (bstate == TerminalState.upd1) {
                // Parses the pv reply. For "BMS4S 3.x.76" the second word splits on "." into 3, x
                // and 76, so con_version is "3" and build 76 is below 101, and rp is sent. A third
                // word must contain "20", or the update is refused.
                if (message.contains("BMS4S")) {
                    clear_screen();
                    message = message.replace("pv", "");
                    String[] words = message.split(" ");
                    if (words.length<2)
                        return;
                    String[] version_parts = words[1].split("\\x2e");
                    receiveText.append(message + "\n");
                    if (words.length > 2) {
                        if (!words[2].contains("20")) {
                            receiveText.append("Updating of special SW-versions not supported, aborting:" + "\n");
                            bstate = TerminalState.cmd;
                            return;
                        }
                    }
                    if (version_parts.length < 3)
                        return;
                    con_version = version_parts[0];
                    // With "Auto detect" the connected version is adopted; any other choice that
                    // differs from the device aborts.
                    if (!con_version.equals(sel_version)) {
                        if (!sel_version.equals("Auto detect")) {
                            receiveText.append("The selected SW-version does not match the connected BMS4S" + "\n");
                            receiveText.append("selected: " + sel_version + " connected: " + con_version + " aborting" + "\n");
                            bstate = TerminalState.cmd;
                            return;
                        }
                        sel_version = con_version;
                    }
                    if (!con_version.equals("5") && !con_version.equals("4") && !con_version.equals("3") &&
                            !con_version.equals("2") && !con_version.equals("1")) {
                        receiveText.append("Cannot determine BMS4S version, aborting");
                        bstate = TerminalState.cmd;
                        return;
                    }

                    int version_number = Integer.parseInt(version_parts[2].replace("\n", ""));
                    if (version_number >= 101) {
                        receiveText.append("Connected BMS4S already updated");
                        bstate = TerminalState.cmd;
                        return;
                    }
                    if (bstate == TerminalState.upd1) {
                        send("rp");
                    }
                } else if (message.contains(">")) {
                    if (debug2>0)
                        receiveText_y("> received");
                    receiveText.append(message);
                    if (sel_version.equals("1"))
                        sptr = BmsVersions.v1;
                    else if (sel_version.equals("2"))
                        sptr = BmsVersions.v2;
                    else if (sel_version.equals("3"))
                        sptr = BmsVersions.v3;
                    else if (sel_version.equals("4"))
                        sptr = BmsVersions.v4;
                    else if (sel_version.equals("5"))
                        sptr = BmsVersions.v5;
                    else {
                        receiveText.append("bad BMS4S version, aborting" + "\n");
                        bstate = TerminalState.cmd;
                        return;
                    }
                    nof_lines = sptr.length;
                    line_no = 0;
                    bstate = TerminalState.upd2;
                    fail_cnt = 0;
                    send(sptr[line_no]);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }
            } else if (bstate == TerminalState.upd2) {
                if (message.contains(">")) {
                    line_no = 0;
                    receiveText.append(">");
                    if (++fail_cnt > 3) {
                        bstate = TerminalState.cmd;
                        receiveText.append("update failed, switch off power and retry\n");
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else
                        send(sptr[line_no]);
                } else if (message.contains("-")) {
                    // "-" acknowledges the current line: the counter moves on and failures reset.
                    // After the last line, for example line_no reaching nof_lines, the update ends
                    // in cmd and the screen flag is cleared.
                    ++line_no;
                    fail_cnt = 0;
                    receiveText.append("-");
                    if (line_no < nof_lines) {
                        send(sptr[line_no]);
                    } else {
                        bstate = TerminalState.cmd;
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else if (message.contains("*")) {
                    bstate = TerminalState.cmd;
                    receiveText.append(message);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (message.contains("R") || message.contains("C") || message.contains("A")) {
                    if (message.contains("R")) receiveText.append("R");
                    if (message.contains("C")) receiveText.append("C");
                    if (message.contains("A")) receiveText.append("A");
                    if (++fail_cnt > 3) {
                        bstate = TerminalState.cmd;
                        receiveText.append("update failed, switch off power and retry\n");
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else
                        send(sptr[line_no]);
                } else {
                    receiveText.append(TextUtil.toCaretString(message, true));
                }
            } else if (bstate == TerminalState.list) {
                receiveText.append(" ");
                // Only a reply that starts with the echoed m1 is parsed; anything else is skipped.
                if (message.indexOf("m1") != 0)
                    return;
                message = message.replace("\n", "");
                String separator = ",";
                String[] words = message.split(separator);
                // Needs at least 13 comma-separated fields. If there are more, field 13 must have
                // a space at index 2, or the line is ignored.
                if (words.length >= 13) {
                    if (words.length > 13) {
                        if (words[13].indexOf(" ")!=2)
                            return;
                    }

                    clear_screen();
                    show_help();
                    words[0] = words[0].replace("m1", "");
                    // Total voltage is the sum of the four cell fields. Cells of 3.25 each give
                    // 13.00. String.format uses the default locale, so the decimal mark follows
                    // it.
                    float total_voltage = Float.parseFloat(words[0]) + Float.parseFloat(words[1]) + Float.parseFloat(words[2]) + Float.parseFloat(words[3]);
                    String line = String.format("%.2f", total_voltage);
                    // Field 5 is SoC and field 9 the present estimate, field 4 the current, field
                    // 8 battery 2, and fields 6 and 7 the charge and load flags, where 0 means
                    // off.
                    receiveText.append("SoC= " + words[5]);
                    if (words.length >= 10)
                        receiveText.append(" (" + words[9] + ")");
                    receiveText.append(" %" + "\n");

                    receiveText.append("Voltage= ");
                    receiveText.append(line + " V" + "\n");
                    receiveText.append("Voltage cell 1-4=\n  ");
                    line = words[0] + " " + words[1] + " " + words[2] + " " + words[3];
                    receiveText.append(line + " V" + "\n");
                    receiveText.append("Current= " + words[4] + " A" + "\n");
                    if (words.length>=9)
                        receiveText.append("Battery2 voltage= " + words[8] + " V" + "\n");
                    if (Integer.parseInt(words[6]) == 0)
                        receiveText.append("Charging is OFF" + "\n");
                    else
                        receiveText.append("Charging is allowed" + "\n");
                    if (Integer.parseInt(words[7]) == 0)
                        receiveText.append("Load is OFF" + "\n");
                    else
                        receiveText.append("Load is on" + "\n");
                    if (words.length >= 13) {
                        if (words[10].contains("0.000"))
                            receiveText.append("Charge stop adjustment= 0 V" + "\n");
                        else
                            receiveText.append("Charge stop adjustment= -" + words[10] + " V" + "\n");
                        // Field 11 is a beep code; codes with no case here print only a newline.
                        // Field 12 is printed as the LED blink value.
                        int beep_no = Integer.parseInt(words[11]);
                        String txt;
                        receiveText.append("Beep=" + beep_no);
                        switch (beep_no) {
                            case 2:
                                txt = " low temp chg" + "\n";
                                break;
                            case 3:
                                txt = " high bat temp" + "\n";
                                break;
                            case 4:
                                txt = " low voltage" + "\n";
                                break;
                            case 5:
                                txt = " high voltage" + "\n";
                                break;
                            case 6:
                                txt = " BMS4S fail" + "\n";
                                break;
                            case 7:
                                txt = " temp sens fail" + "\n";
                                break;
                            case 9:
                                txt = " high board temp" + "\n";
                                break;
                            case 10:
                                txt = " low bat2 voltage" + "\n";
                                break;
                            default:
                                txt = "\n";
                                break;
                        }
                        receiveText.append(txt);
                        receiveText.append("LED blink=" + words[12] + "\n");
                    }
                    // Fields 13 to 17 are temperature entries. Each one shows only if it is
                    // shorter than 6 characters and contains a space, and the list stops at the
                    // last field present.
                    if (words.length < 14)
                        return;
                    receiveText.append("Temperature sensors:" + "\n");
                    if ((words[13].length() < 6) && (words[13].contains(" "))) {
                        receiveText.append("  " + words[13] + "\n");
                    }
                    if (words.length < 15)
                        return;
                    if ((words[14].length() < 6) && (words[14].contains(" "))) {
                        receiveText.append("  " + words[14] + "\n");
                    }
                    if (words.length < 16)
                        return;
                    if ((words[15].length() < 6) && (words[15].contains(" "))) {
                        receiveText.append("  " + words[15] + "\n");
                    }
                    if (words.length < 17)
                        return;
                    if ((words[16].length() < 6) && (words[16].contains(" "))) {
                        receiveText.append("  " + words[16] + "\n");
                    }
                    if (words.length < 18)
                        return;
                    if ((words[17].length() < 6) && (words[17].contains(" "))) {
                        receiveText.append("  " + words[17] + "\n");
                    }
                }
            } else {
                receiveText.append(TextUtil.toCaretString(message, true));
            }
        }
        catch (Exception e) {
            receiveText.append("exception bp: " + bstate + " : " + message + e.toString() + " .");
            bstate = TerminalState.cmd;
        }
    }

    /**
     * Adds a fragment to rec_line. An empty message, as sent by timeout() and the status poll, is
     * the signal to process and clear the buffer. During upd2 a "-" acknowledge is processed at
     * once. Any other fragment re-arms the newline timer.
     */
    private void background_receive(String message) {
        if (debug2 > 0) {
            if (last_bstate != bstate) {
                receiveText_y("br state to: " + bstate+".");
            }
            last_bstate = bstate;
        }
        if (debug2 > 2) {
            receiveText_y("br:");
            receiveText.append(message+".");
        }
        rec_line = rec_line + message;
        // In debug1 every fragment triggers processing of the whole buffer, which is never cleared
        // here.
        if (debug1) {
            background_process(rec_line);
            return;
        }
        if (bstate == TerminalState.upd2 && rec_line.contains("-")) { // during an update the "-" acknowledge is handled without waiting for a newline
            background_process(rec_line);
            rec_line = "";
            return;
        }

        if (message.length() == 0) {
            background_process(rec_line);
            rec_line = "";
        }
        else
            start_nl_timer();
    }
    /**
     * Outside cmd state all data goes to the line assembler. In cmd state it is shown as it comes,
     * with CRLF pairs turned into a plain LF.
     */
    private void receive(byte[] data) {
        if (bstate != TerminalState.cmd) {
            background_receive(new String(data));
            return;
        }
        String msg = new String(data);
        if (msg.length() > 0) {
            // don't show CR as ^M if directly before LF
            msg = msg.replace("\r\n", "\n");
            // special handling if CR and LF come in separate fragments
            if (pendingNewline && msg.charAt(0) == '\n') {
                // When a CR ended the last fragment and this one starts with LF, the last two
                // characters on screen, which the CR left, are removed. For example "ok\r" then
                // "\n" ends as "ok" plus a newline.
                Editable edt = receiveText.getEditableText();
                if (edt != null && edt.length() > 1)
                    edt.replace(edt.length() - 2, edt.length(), "");
            }
            pendingNewline = msg.charAt(msg.length() - 1) == '\r';
        }
        receiveText.append(TextUtil.toCaretString(msg, true));
    }

    /**
     * Appends a line in the status color for connection events.
     */
    private void status(String str) {
        SpannableStringBuilder spn = new SpannableStringBuilder(str+'\n');
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    @SuppressWarnings("deprecation")
    private void write_settings() {
        try {
            FileOutputStream outputStream = getContext().openFileOutput(store, Context.MODE_PRIVATE);
            String out = s_clear_setting+';'+clear_setting+';';
            out += s_auto_connect+';'+auto_connect+';';
            out += s_auto_bt_address+';'+auto_bt_address+';';
            out += s_language+';'+language+';';
            out += s_debug2+';'+debug2+';';
            out += s_bt_classic+';'+bt_classic+';';
            outputStream.write(out.getBytes(), 0, out.length());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * SerialListener
     */
    @Override
    public void onSerialConnect() {
        // Marks the link live, saves once if auto_connect_state asks for it, and starts in status
        // mode with an m1 request.
        status("connected");
        connected = Connected.True;
        if (auto_connect_state == 2) {
            write_settings();
            auto_connect_state = 1;
        }
        send_command("m1", TerminalState.list);
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // Shows the reason, then resets the state and closes the service side through
        // disconnect().
        status("connection failed: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        // Every fragment from the service goes to receive(), which picks raw display or line
        // assembly by bstate.
        receive(data);
    }

    @Override
    public void onSerialIoError(Exception e) {
        // A lost link is handled like a connect failure: the reason is shown and the state set to
        // False.
        status("connection lost: " + e.getMessage());
        disconnect();
    }

}
