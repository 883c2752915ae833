// Stand-in for the Torque app, the host program that loads the plug-in (it cannot be had here):
// its remote service, answering through the ECU stand-in over Torque's own adapter link and
// recording the PIDs it is sent, its vehicle profile setting, the plug-in full-access setting,
// and its package with a launcher screen that broadcasts APP_LAUNCHED when it opens.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.prowl.torque.remote.ITorqueService;

public class TorqueStandIn extends ITorqueService.Stub {
    public static final String PACKAGE = "org.prowl.torque";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, "org.prowl.torque.remote.TorqueService");
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, "org.prowl.torque.Main");
    private final ElmDevice ecu;
    private final Application app;
    /** The vehicle profile chosen in Torque. */
    public volatile String profile = "PERODUA1.3";
    /** Torque's "Allow plugins full access" setting. */
    public volatile boolean fullAccess = true;
    public volatile boolean accessHeld;
    /** Whether Torque's own link to the adapter is up: it links when it opens, while Bluetooth is on. */
    public volatile boolean linked;
    /** How long each command's answer takes, in milliseconds, as over a slow link. */
    public volatile long answerDelay;
    /** The PID rows plug-ins sent, one line each: name, short name, PID, formula, min, max, unit, header. */
    public final List<String> pids = Collections.synchronizedList(new ArrayList<>());
    /** The commands plug-ins sent through Torque, oldest first. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    public TorqueStandIn(Application app, ElmDevice ecu) {
        this.app = app;
        this.ecu = ecu;
    }

    /** Installs Torque with its launcher screen; AndroidHost hands its remote service to the binds. */
    public void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, launcher);
    }

    /** Removes Torque: nothing can open it or bind its service. */
    public void uninstall() {
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
        shadowOf(app).declareComponentUnbindable(SERVICE);
    }

    /** Torque's broadcasts to plug-ins, e.g. PID_QUERY, OBD_CONNECTED, APP_QUITTING. */
    public void broadcast(String action) {
        app.sendBroadcast(new Intent("org.prowl.torque." + action));
    }

    public String describe() {
        return "torque: profile " + profile + ", full access " + (fullAccess ? "on" : "off") + (accessHeld ? " (held by a plug-in)" : "")
                + ", link to the ECU " + (linked ? "up" : "down") + "\ntorque PIDs received: " + pids.size()
                + (pids.isEmpty() ? "" : "\n    " + String.join("\n    ", pids))
                + "\ntorque commands seen: " + commands.subList(Math.max(0, commands.size() - 12), commands.size());
    }

    @Override
    public int getVersion() {
        return 41;
    }

    @Override
    public String[] getVehicleProfile() {
        return new String[]{profile};
    }

    @Override
    public String[] sendCommand(String header, String command) {
        commands.add(command);
        try {
            Thread.sleep(answerDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!linked)
            return null;
        if (header != null && !header.isEmpty())
            ecu.answer("ATSH" + header);
        return ecu.answer(command).split("\r");
    }

    @Override
    public void sendPIDData(String pluginName, String[] names, String[] shortNames, String[] modeAndPids, String[] equations,
            float[] minValues, float[] maxValues, String[] units, String[] headers) {
        for (int i = 0; i < names.length; i++)
            pids.add(String.join(",", pluginName + ": " + names[i], shortNames[i], modeAndPids[i], equations[i],
                    Float.toString(minValues[i]), Float.toString(maxValues[i]), units[i], headers[i]));
    }

    @Override
    public boolean isConnectedToECU() {
        return linked;
    }

    @Override
    public int requestAccess(String reason) {
        if (!fullAccess)
            return -1;
        if (accessHeld)
            return -2;
        accessHeld = true;
        return 0;
    }

    @Override
    public void releaseAccess(String reason, boolean reconnect) {
        accessHeld = false;
    }

    /** Torque's screen: opening it links to the adapter and broadcasts APP_LAUNCHED, as Torque does on start. */
    public static class Screen extends Activity {
        static TorqueStandIn torque;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Torque");
            setContentView(text);
            torque.linked = android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled();
            torque.broadcast("APP_LAUNCHED");
        }
    }
}
