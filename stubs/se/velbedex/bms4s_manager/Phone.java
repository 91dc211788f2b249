/*
 * Stand-in for the phone around the app, with Robolectric as the phone itself: it hosts the app's
 * two services the way Android binds them, pairs the board stand-in (Bms4sBoard), launches
 * MainActivity as the launcher would, answers permission requests as a user would, and does what
 * a user does on the screen. Run by main, it reads those steps from standard input and prints
 * what the screen shows after each one (README).
 */
package se.velbedex.bms4s_manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

public class Phone {
    public final Bms4sBoard board;
    public ActivityController<MainActivity> controller;
    private ShadowActivity.PermissionsRequest answered;
    private int toasts = 0;
    private String shown = "";

    /** A phone fresh from its box, with the board paired and the app not yet started. */
    public Phone(boolean classic, boolean off) throws IOException {
        // the app's process starts anew
        TerminalFragment.auto_connect = 0;
        TerminalFragment.auto_connect_state = 0;
        TerminalFragment.clear_setting = 1;
        TerminalFragment.auto_bt_address = "";
        TerminalFragment.debug2 = 0;
        TerminalFragment.language = 0;
        TerminalFragment.bt_classic = 0;
        host(SerialService.class, Robolectric.setupService(SerialService.class));
        host(SerialService2.class, Robolectric.setupService(SerialService2.class));
        board = new Bms4sBoard(classic, off);
        board.pair();
    }

    private static void host(Class<?> type, SerialService service) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
    }

    /** Taps the app's icon. */
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** The phone's clock runs on, and with it the app's timer and the board's answers. */
    public void waitFor(double seconds) {
        for (int ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { // lets the classic link's reader thread hand on what came
                for (int i = 0; i < 500 && !board.sent(); i++)
                    Thread.sleep(1);
                Thread.sleep(2);
            } catch (InterruptedException | IOException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
    }

    /** Runs what is due now, and grants what the app asked for, as a user would. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            controller.pause().resume(); // the permission dialog closes
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void tap(String title) {
        Menu menu = new RoboMenu(controller.get());
        controller.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(title)) {
                controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Picks an item of the open dialog or, with none open, of the device list. */
    public void pick(String text) {
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            CharSequence[] items = shadowOf(dialog).getItems();
            shadowOf(dialog).clickOnItem(indexOf(items, text));
        } else {
            ListView list = devices().getListView();
            CharSequence[] items = new CharSequence[list.getCount()];
            for (int i = 0; i < items.length; i++)
                items[i] = list.getItemAtPosition(i).toString();
            shadowOf(list).performItemClick(indexOf(items, text));
        }
        settle();
    }

    private static int indexOf(CharSequence[] items, String text) {
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(text))
                return i;
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(text))
                return i;
        throw new IllegalArgumentException("no item " + text);
    }

    /** Types into the command field, then Send. */
    public void type(String text) {
        TextView field = controller.get().findViewById(R.id.send_text);
        field.setText(text);
        controller.get().findViewById(R.id.send_btn).performClick();
        settle();
    }

    /** Answers the open document picker with the file, put in the phone's Documents folder. */
    public void file(File source) throws IOException {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        File copy = new File(documents, source.getName());
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (picker == null || !Intent.ACTION_OPEN_DOCUMENT.equals(picker.intent.getAction()))
            throw new IllegalStateException("no document picker open");
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        settle();
    }

    public String clipboard() {
        ClipData clip = controller.get().getSystemService(ClipboardManager.class).getPrimaryClip();
        return clip == null ? "" : clip.getItemAt(0).getText().toString();
    }

    public String terminal() {
        TextView text = controller.get().findViewById(R.id.receive_text);
        return text == null ? "" : text.getText().toString();
    }

    ListFragment devices() {
        Fragment list = controller.get().getSupportFragmentManager().findFragmentByTag("devices");
        return list != null && list.isVisible() ? (ListFragment) list : null;
    }

    AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the screen shows: the device list or the terminal, an open dialog and a new toast. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        ListFragment list = devices();
        if (list != null) {
            text.append("[paired devices]\n");
            for (int i = 0; i < list.getListView().getCount(); i++)
                text.append(list.getListView().getItemAtPosition(i).toString().replace("\n", "  ")).append('\n');
        } else {
            // the terminal: what came since the last look, or all of it where it changed
            String now = terminal();
            text.append(now.startsWith(shown) ? now.substring(shown.length()) : now).append('\n');
            shown = now;
        }
        AlertDialog dialog = openDialog();
        if (dialog != null)
            text.append("[dialog] ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(String.join(" | ", shadowOf(dialog).getItems())).append('\n');
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            text.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    /** The start command of the README: the options become system properties of the run. */
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--version") || args[i].equals("--data"))
                System.setProperty("phone" + args[i], args[++i]);
            else
                System.setProperty("phone" + args[i], "true");
        }
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the phone, steps from standard input. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Phone phone = new Phone(Boolean.getBoolean("phone--classic"), Boolean.getBoolean("phone--off"));
            phone.board.version = System.getProperty("phone--version", phone.board.version);
            String data = System.getProperty("phone--data");
            File files = RuntimeEnvironment.getApplication().getFilesDir();
            if (data != null && new File(data).isDirectory())
                copy(new File(data), files);
            try {
                phone.start();
                System.out.print(phone.screen());
                BufferedReader steps = new BufferedReader(new InputStreamReader(System.in));
                for (String step = steps.readLine(); step != null && !step.trim().equals("quit"); step = steps.readLine()) {
                    step = step.trim();
                    if (step.isEmpty() || step.startsWith("#"))
                        continue;
                    String verb = step.split(" ")[0];
                    String rest = step.substring(verb.length()).trim();
                    System.out.println("--- " + step);
                    try {
                        switch (verb) {
                            case "tap": phone.tap(rest); break;
                            case "pick": phone.pick(rest); break;
                            case "type": phone.type(rest); break;
                            case "wait": phone.waitFor(Double.parseDouble(rest)); break;
                            case "file": phone.file(new File(rest)); break;
                            case "clipboard": System.out.println("[clipboard] " + phone.clipboard()); break;
                            case "unplug": phone.board.unplug(); phone.waitFor(0.5); break;
                            default: throw new IllegalArgumentException("unknown step " + verb);
                        }
                    } catch (RuntimeException | IOException e) {
                        System.out.println("[phone] " + e.getMessage());
                    }
                    System.out.print(phone.screen());
                }
            } finally {
                if (data != null)
                    copy(files, new File(data));
            }
        }

        private static void copy(File from, File to) throws IOException {
            to.mkdirs();
            for (File file : from.listFiles())
                if (file.isFile())
                    Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
