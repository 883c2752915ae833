// The start program (see README): under Robolectric it plays Android's part through AndroidHost
// and the user's part through commands read from standard input, one a line, and prints the
// screen after each.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.nitri.gauge.Gauge;

import obd.norsarex.com.perodua.PluginActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    static final String HELP = "commands: tap ID | pick N | button TEXT | spinner ID N | menu ID | back | wait SECONDS | show"
            + " | shot FILE.png | ecu codes CODE... | ecu pid PID BYTES | ecu log | screen off|on | bluetooth on|off | allow | deny"
            + " | torque pids|launch|connected|quit|plugin|remove | torque profile NAME | torque access on|off | torque show | quit";
    private AndroidHost host;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartProgram.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // the app's own logs and stack traces go to a file, so that standard output shows the screen
        System.setErr(new PrintStream(new FileOutputStream("target/start-program.log"), true));
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    commands.add(line.trim());
            } catch (IOException e) {
                // end of input
            }
            commands.add("quit");
        }, "stdin");
        input.setDaemon(true);
        input.start();
        host = new AndroidHost();
        host.launch();
        System.out.println(HELP);
        print();
        while (true) {
            String command = commands.poll();
            if (command == null) {
                host.run(20);
                continue;
            }
            if (command.isEmpty() || command.startsWith("#"))
                continue;
            System.out.println("> " + command);
            if (command.equals("quit"))
                break;
            try {
                execute(command);
            } catch (RuntimeException e) {
                System.out.println("(" + e + ")");
            }
            host.run(500);
            print();
        }
        host.close();
    }

    private void execute(String command) throws IOException {
        String[] words = command.split("\\s+");
        String rest = command.substring(words[0].length()).trim();
        Activity front = host.front();
        switch (words[0]) {
            case "tap":
                view(front, words[1]).performClick();
                break;
            case "pick":
                shadowOf((AlertDialog) openDialog()).clickOnItem(Integer.parseInt(words[1]));
                break;
            case "button":
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) openDialog()).getButton(which);
                    if (button != null && button.getText().toString().equalsIgnoreCase(rest)) {
                        button.performClick();
                        return;
                    }
                }
                System.out.println("(no dialog button " + rest + ")");
                break;
            case "spinner":
                ((Spinner) view(front, words[1])).setSelection(Integer.parseInt(words[2]));
                break;
            case "menu":
                shadowOf(front).clickMenuItem(front.getResources().getIdentifier(words[1], "id", front.getPackageName()));
                break;
            case "back":
                host.back();
                break;
            case "wait":
                host.run((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "show":
                break;
            case "shot":
                View root = front.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("(screenshot in " + words[1] + ")");
                break;
            case "ecu":
                ecu(words);
                break;
            case "torque":
                torque(words);
                break;
            case "screen":
                host.setScreen(words[1].equals("on"));
                break;
            case "bluetooth":
                host.setBluetooth(words[1].equals("on"));
                break;
            case "allow":
            case "deny":
                host.answerEnableRequest(words[0].equals("allow"));
                break;
            default:
                System.out.println(HELP);
        }
    }

    private void ecu(String[] words) {
        switch (words[1]) {
            case "codes":
                host.ecu.storedCodes.clear();
                host.ecu.storedCodes.addAll(Arrays.asList(words).subList(2, words.length));
                break;
            case "pid":
                host.ecu.pidData.put(words[2].toUpperCase(), words[3].toUpperCase());
                break;
            default:
                break;
        }
        System.out.println("ecu: stored codes " + host.ecu.storedCodes + ", PID data " + host.ecu.pidData + ", outputs " + host.ecu.outputs);
        synchronized (host.ecu.log) {
            int from = Math.max(0, host.ecu.log.size() - 12);
            System.out.println("ecu received last: " + host.ecu.log.subList(from, host.ecu.log.size()));
        }
    }

    private void torque(String[] words) {
        switch (words[1]) {
            case "pids":
                host.torque.broadcast("PID_QUERY");
                break;
            case "launch":
                host.app.startActivity(new Intent(Intent.ACTION_MAIN).setComponent(TorqueStandIn.LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "connected":
                host.torque.broadcast("OBD_CONNECTED");
                break;
            case "quit":
                host.torque.broadcast("APP_QUITTING");
                break;
            case "plugin":
                host.app.startActivity(new Intent("org.prowl.torque.ACTIVITY_PLUGIN").setClass(host.app, PluginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "profile":
                host.torque.profile = words[2];
                break;
            case "access":
                host.torque.fullAccess = words[2].equals("on");
                break;
            case "remove":
                host.torque.uninstall();
                break;
            default:
                break;
        }
        System.out.println(host.torque.describe());
    }

    private static View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        return view;
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            throw new IllegalStateException("no dialog is open");
        return dialog;
    }

    private void print() {
        Activity front = host.front();
        StringBuilder screen = new StringBuilder();
        if (front == null) {
            screen.append("== (home screen: the app is closed) (bluetooth ").append(host.bluetooth.isEnabled() ? "on" : "off").append(")\n");
        } else {
            screen.append("== ").append(front instanceof TorqueStandIn.Screen ? "Torque (stand-in)" : front.getClass().getSimpleName()).append(" == (bluetooth ")
                    .append(host.bluetooth.isEnabled() ? "on" : "off").append(")\n");
            describe(front.getWindow().getDecorView(), screen);
            if (front instanceof TorqueStandIn.Screen)
                screen.append(host.torque.describe()).append('\n');
            Menu menu = new RoboMenu(front);
            front.onCreateOptionsMenu(menu);
            if (menu.size() > 0) {
                screen.append("menu:");
                for (int i = 0; i < menu.size(); i++)
                    screen.append(' ').append(idName(menu.getItem(i).getItemId())).append(" (").append(menu.getItem(i).getTitle()).append(')');
                screen.append('\n');
            }
        }
        if (host.enableRequest != null)
            screen.append("system dialog: an app wants to turn on Bluetooth (allow / deny)\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && AndroidHost.owner(dialog) == front) {
            AlertDialog alert = (AlertDialog) dialog;
            screen.append("-- dialog --\n");
            if (shadowOf(alert).getTitle() != null && shadowOf(alert).getTitle().length() > 0)
                screen.append("title: ").append(shadowOf(alert).getTitle()).append('\n');
            if (shadowOf(alert).getMessage() != null)
                screen.append("message: ").append(lines(shadowOf(alert).getMessage())).append('\n');
            CharSequence[] items = alert.getListView() == null ? null : shadowOf(alert).getItems();
            for (int i = 0; items != null && i < items.length; i++)
                screen.append(i).append(alert.getListView().isItemChecked(i) ? " (x) " : " ( ) ").append(items[i].toString().replace('\n', ' ')).append('\n');
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE)
                    screen.append("[").append(button.getText()).append("] ");
            }
            screen.append('\n');
        }
        if (ShadowToast.getLatestToast() != null)
            screen.append("latest toast: ").append(lines(ShadowToast.getTextOfLatestToast())).append('\n');
        System.out.print(screen);
        System.out.flush();
    }

    private void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() == View.NO_ID ? null : idName(view.getId());
        if (view instanceof Gauge) {
            screen.append(id).append(" (gauge): ").append(field(view, "upperText")).append(" / ").append(field(view, "lowerText"))
                    .append(", range ").append(field(view, "minValue")).append(" .. ").append(field(view, "maxValue"))
                    .append(", value ").append(field(view, "value")).append('\n');
        } else if (view instanceof Spinner) {
            Object selected = ((Spinner) view).getSelectedItem();
            screen.append(id).append(" (spinner): ").append(selected).append(" of ").append(((Spinner) view).getCount()).append(" items\n");
        } else if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            screen.append(id).append(" (list): ").append(adapter == null ? 0 : adapter.getCount()).append(" rows\n");
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                screen.append("  ").append(i).append(": ").append(row instanceof TextView ? ((TextView) row).getText() : adapter.getItem(i)).append('\n');
            }
        } else if (view instanceof CompoundButton && id != null) {
            screen.append(id).append(((CompoundButton) view).isChecked() ? " [x] " : " [ ] ").append(((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof Button && id != null) {
            screen.append(id).append(" [button").append(view.isEnabled() ? "" : ", disabled").append("]: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && id != null && !id.startsWith("android:")) {
            screen.append(id).append(": ").append(lines(((TextView) view).getText())).append('\n');
        } else if (view instanceof ProgressBar && id != null) {
            screen.append(id).append(": (busy)\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), screen);
        }
    }

    private String idName(int id) {
        try {
            String name = host.app.getResources().getResourceEntryName(id);
            return host.app.getResources().getResourcePackageName(id).equals("android") ? "android:" + name : name;
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    /** A text of several lines, its later lines indented under the first. */
    private static String lines(CharSequence text) {
        return String.valueOf(text).replace("\n", "\n    ");
    }

    private static Object field(View view, String name) {
        return ReflectionHelpers.getField(view, name);
    }
}
