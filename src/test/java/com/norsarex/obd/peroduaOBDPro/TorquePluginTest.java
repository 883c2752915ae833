package com.norsarex.obd.peroduaOBDPro;

import static com.norsarex.obd.peroduaOBDPro.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import host.TorqueStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obd.norsarex.com.perodua.PluginActivity;
import obd.norsarex.com.perodua.R;

/** The Torque plug-in: the PID list, the link setup, the plug-in screen and the launch-Torque button. */
@RunWith(RobolectricTestRunner.class)
public class TorquePluginTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
        // PluginReceiver1.connected is static, so it outlives the host and would carry into the
        // next test.
        PluginReceiver1.connected = false;
    }

    /**
     * The resources hold the commands encoded; decoding gives the form that appears in
     * host.torque.commands.
     */
    private String decoded(int id) {
        return PluginActivity.decode(host.app.getString(id));
    }

    private PluginActivity openPlugin() {
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, and the host opens a
        // started activity only on its next step, so run lets the screen come to the front.
        host.app.startActivity(new Intent("org.prowl.torque.ACTIVITY_PLUGIN").setClass(host.app, PluginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(300);
        return (PluginActivity) host.front();
    }

    /** Starts the app, opens the plug-in screen with Torque on this profile and waits for its lock. */
    private PluginActivity lockedPlugin(String profile) {
        host.launch();
        host.torque.linked = true;
        host.torque.profile = profile;
        PluginActivity plugin = openPlugin();
        // The lock counts as done once the scan button is enabled and Torque has been sent the
        // decoded test command.
        assertTrue(host.runUntil(() -> plugin.findViewById(R.id.scan_button).isEnabled() && host.torque.commands.contains(decoded(R.string.testcmd)), 5000));
        return plugin;
    }

    private void scanShows(PluginActivity plugin, String result) {
        host.tap(plugin, R.id.scan_button);
        assertTrue(host.runUntil(() -> text(plugin, R.id.textview2).equals(result), 3000));
    }

    @Test
    public void aPidQuerySendsThePidListDecodedThenTheServiceStops() throws IOException {
        host.torque.broadcast("PID_QUERY");
        assertTrue(host.runUntil(() -> host.torque.pids.size() == 4, 3000));
        // The first of the four PIDs must match the first line of the raw pid list: fields 0, 1, 3
        // and 6 are rot13-decoded, field 0 is prefixed with "Perodua PIDs: ", and the literals
        // -10c, 0.0, 8000.0 and 7E0 fill the other places.
        String[] first = new BufferedReader(new InputStreamReader(host.app.getResources().openRawResource(R.raw.pidlist))).readLine().split(",");
        assertEquals(String.join(",", "Perodua PIDs: " + PluginReceiver1.PluginService.rot13(first[0]), PluginReceiver1.PluginService.rot13(first[1]),
                "-10c", PluginReceiver1.PluginService.rot13(first[3]), "0.0", "8000.0", PluginReceiver1.PluginService.rot13(first[6]), "7E0"),
                host.torque.pids.get(0));
        // Once it has answered, the service is gone and the free-version toast is the latest one.
        host.run(300);
        assertNull(host.running(PluginReceiver1.PluginService.class));
        assertEquals("Free version - limited PIDs. Get the paid version to read more data.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torqueStartingRunsTheLinkSetupOnlyForAMatchingProfileUntilTheEcuAnswers() {
        host.torque.linked = true;
        host.torque.profile = "PERODUA1.3 CFE";
        host.torque.broadcast("APP_LAUNCHED");
        host.run(3500);
        assertNotNull(host.running(PluginReceiver1.StartCommService.class));
        // In 6.5 s, neither the CFE profile nor Blank draws any command or sets connected,
        // although the setup service is running.
        host.torque.profile = "Blank";
        host.run(3000);
        assertTrue(host.torque.commands.isEmpty());
        assertFalse(PluginReceiver1.connected);

        // With PERODUA1.3, exactly cmd0 then cmd1 are sent, connected is set, and the setup
        // service stops itself.
        host.torque.profile = "PERODUA1.3";
        assertTrue(host.runUntil(() -> PluginReceiver1.connected, 4000));
        assertEquals(List.of(decoded(R.string.cmd0), decoded(R.string.cmd1)), host.torque.commands);
        assertTrue(host.runUntil(() -> host.running(PluginReceiver1.StartCommService.class) == null, 4000));

        // Each of these two broadcasts alone changes the flag within 100 ms.
        host.torque.broadcast("APP_QUITTING");
        host.run(100);
        assertFalse(PluginReceiver1.connected);
        host.torque.broadcast("OBD_CONNECTED");
        host.run(100);
        assertTrue(PluginReceiver1.connected);
    }

    @Test
    public void thePluginScreenLocksTorqueAndScansThroughIt() {
        // Access already held before the screen opens is still held after the lock, and is gone
        // once the screen is left.
        host.torque.accessHeld = true;
        host.ecu.storedCodes.addAll(List.of("P0133", "U0100"));
        PluginActivity plugin = lockedPlugin("PERODUA1.3");
        assertTrue(host.torque.accessHeld);
        assertEquals("", text(plugin, R.id.textview2));

        // Torque's answers are delayed by 300 ms, yet the click must return sooner and show the
        // pressed note, so the scan cannot wait on the main thread.
        host.torque.answerDelay = 300;
        long tapped = System.currentTimeMillis();
        plugin.findViewById(R.id.scan_button).performClick();
        assertTrue(System.currentTimeMillis() - tapped < 300);
        assertEquals("scan button pressed", text(plugin, R.id.textview2));
        assertTrue(host.runUntil(() -> text(plugin, R.id.textview2).startsWith("Error Codes"), 3000));
        assertEquals("Error Codes\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\nU0100  Lost Communication With ECM/PCM A",
                text(plugin, R.id.textview2));
        host.torque.answerDelay = 0;
        // Erase answers at once, and signal status answers later. Diagnosis status shows its
        // waiting note first and then the full-version message.
        host.tap(plugin, R.id.erase);
        assertEquals("Sorry, this feature is not available in this free version of the plugin.", text(plugin, R.id.textview2));
        host.tap(plugin, R.id.signal_status);
        assertTrue(host.runUntil(() -> text(plugin, R.id.textview2).equals("Sorry this feature is only available in full version of this plugin"), 3000));
        host.tap(plugin, R.id.diagnosis_status);
        assertEquals("checking diagnosis status, please wait", text(plugin, R.id.textview2));
        assertTrue(host.runUntil(() -> text(plugin, R.id.textview2).equals("Sorry this feature is only available in full version of this plugin"), 3000));

        shadowOf(plugin).clickMenuItem(R.id.instruction);
        assertEquals("Instructions", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        shadowOf(plugin).clickMenuItem(R.id.about);
        assertEquals("Car OBD-II reader\n Version:1.1.6\n\n", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The first back goes to the showing About dialog; the second leaves the plug-in screen,
        // which frees Torque's access.
        host.back();
        host.back();
        assertFalse(host.torque.accessHeld);
    }

    @Test
    public void aCfeProfileTakesOneCodeWithoutACountByte() {
        // With a CFE profile, only the first of the two stored codes is shown. An empty store
        // gives the no-code text with its leading space.
        PluginActivity plugin = lockedPlugin("PERODUA1.5 CFE");
        host.ecu.storedCodes.addAll(List.of("C0035", "U0100"));
        scanShows(plugin, "Error Codes\nC0035  Left Front Wheel Speed Sensor Circuit");
        host.ecu.storedCodes.clear();
        scanShows(plugin, " no error code exists");
    }

    @Test
    public void aProfileWithoutCfeSurvivesACountAboveItsCodesAndAReplyWithoutOne() {
        // Without CFE, one stored code yields only the heading, and an empty store yields the
        // no-code text; the screen still answers both scans.
        PluginActivity plugin = lockedPlugin("PERODUA1.5");
        host.ecu.storedCodes.add("P0133");
        scanShows(plugin, "Error Codes");
        host.ecu.storedCodes.clear();
        scanShows(plugin, " no error code exists");
    }

    @Test
    public void aLockThatComesBeforeTorquesServiceConnectsSaysItCannotLock() throws InterruptedException {
        host.launch();
        host.torque.linked = true;
        // the main thread stays busy, so Torque's connection is not delivered before the lock runs
        host.activities.add(Robolectric.buildActivity(PluginActivity.class, new Intent("org.prowl.torque.ACTIVITY_PLUGIN")).create().start().resume());
        // While the test thread sleeps, the host's clock thread keeps advancing the system clock,
        // but no main-looper message runs until host.run.
        Thread.sleep(4000);
        host.run(300);
        PluginActivity plugin = (PluginActivity) host.front();
        assertTrue(text(plugin, R.id.textview2).startsWith("cannot lock torque"));
        assertTrue(plugin.findViewById(R.id.scan_button).isEnabled());
        assertFalse(host.torque.accessHeld);
    }

    @Test
    public void withoutAccessOrWithoutTheAppStartedThePluginSaysSo() {
        host.launch();
        host.torque.linked = true;
        host.torque.fullAccess = false;
        PluginActivity plugin = openPlugin();
        assertTrue(host.runUntil(() -> text(plugin, R.id.textview2).startsWith("cannot lock torque"), 5000));
        assertTrue(host.torque.commands.isEmpty());

        host.back();
        host.back();
        // With InitiationService stopped, the plug-in opened with full access only asks for Torque
        // to be started from the app and holds no access.
        host.app.stopService(new Intent(host.app, InitiationService.class));
        host.run(100);
        host.torque.fullAccess = true;
        PluginActivity again = openPlugin();
        assertTrue(host.runUntil(() -> text(again, R.id.textview2).equals("start Torque from PeroduaOBD app"), 5000));
        assertFalse(host.torque.accessHeld);
    }

    @Test
    public void theTorqueButtonFreesTheAdapterAndOpensTorqueOrSaysItIsMissing() {
        MainActivity main = host.linked();
        OBDadapterService adapter = host.running(OBDadapterService.class);
        // The button ends the worker threads of both the adapter service and the main screen,
        // stops pid reading, drops the socket and opens Torque, whose link then sets connected.
        host.tap(main, R.id.torquepro);
        assertTrue(host.front() instanceof TorqueStandIn.Screen);
        assertFalse(adapter.workerThread.isAlive());
        assertFalse(main.workerThread.isAlive());
        assertTrue(main.pidReader.stopReading);
        assertFalse(adapter.connected);
        assertNull(adapter.socket);
        assertTrue(host.runUntil(() -> PluginReceiver1.connected, 3000));

        // Back on the main screen the app links to the adapter again. Once Torque is uninstalled,
        // the button only shows a toast and the main screen stays in front.
        host.back();
        assertTrue(host.runUntil(() -> "connected to OBDII".equals(text(main, R.id.status)), 5000));
        host.torque.uninstall();
        host.tap(main, R.id.torquepro);
        assertEquals("Torque not installed, please get it from Googleplay", ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() instanceof MainActivity);
    }
}
