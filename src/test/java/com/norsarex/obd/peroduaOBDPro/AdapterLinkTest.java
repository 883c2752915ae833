/*
 * Robolectric tests that drive the app through AppHost against host.ecu, which records every
 * command it gets in log and answers from storedCodes, outputs and sessionsRefused. Each test
 * first links through the status line. Each then checks the saved setup record, screen texts or
 * the ECU's log while switching devices and models, scanning fault codes, running output tests and
 * turning Bluetooth off.
 */
package com.norsarex.obd.peroduaOBDPro;

import static com.norsarex.obd.peroduaOBDPro.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import host.AndroidHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obd.norsarex.com.perodua.PluginActivity;
import obd.norsarex.com.perodua.R;

/** Linking to the adapter, the model choice, the fault-code scans and the output tests. */
@RunWith(RobolectricTestRunner.class)
public class AdapterLinkTest {
    /**
     * A new host for every test; close releases it afterwards.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Setup commands come from string resources through PluginActivity.decode, so the expected log
     * entries are built the same way.
     */
    private String decoded(int id) {
        return PluginActivity.decode(host.app.getString(id));
    }

    @Test
    public void pickingAPairedDeviceSavesItsAddressAndLinks() {
        // linked() picks the first paired device from the status line's dialog and waits for the
        // link.
        MainActivity main = host.linked();
        assertEquals(AndroidHost.ADAPTER_ADDRESS, main.readSetup()[0]);
        // The default model does not contain "1.5", so the six-command setup must have reached the
        // ECU.
        assertTrue(host.ecu.log.containsAll(List.of("ATZ", "ATE0", "ATS0", decoded(R.string.cmd0), decoded(R.string.cmd1), decoded(R.string.cmd2))));

        main.findViewById(R.id.status).performClick();
        // Item 1 selects OTHER_ADDRESS, which fails to link; the status reports that, yet the
        // address is still saved.
        host.pick(1);
        // 5000 ms leaves room for the worker's one-second pause between tries.
        assertTrue(host.runUntil(() -> text(main, R.id.status).startsWith("cannot link to " + AndroidHost.OTHER_ADDRESS), 5000));
        assertEquals(AndroidHost.OTHER_ADDRESS, main.readSetup()[0]);
    }

    @Test
    public void theModelPicksTheLinkCommandsAndTheEngineHealthLineShowsStoredCodes() {
        MainActivity main = host.linked();
        host.ecu.storedCodes.addAll(List.of("P0133", "U0100"));
        // The engine health line fills in by itself from the stored codes, so the test polls for
        // up to 15 s.
        assertTrue(host.runUntil(() -> text(main, R.id.enginehealth).contains("U0100"), 15000));
        assertEquals("\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\nU0100  Lost Communication With ECM/PCM A",
                text(main, R.id.enginehealth));

        // Cleared so the next checks see only the commands of the relink the model change causes.
        host.ecu.log.clear();
        ((Spinner) main.findViewById(R.id.vehicellist)).setSelection(1);
        // Spinner item 1 selects the 1.5 model, so the service links again with its five-command
        // setup.
        assertTrue(host.runUntil(() -> host.running(OBDadapterService.class).connected, 5000));
        assertTrue(host.ecu.log.containsAll(List.of(decoded(R.string.protocol2), decoded(R.string.header2))));
        assertFalse(host.ecu.log.contains(decoded(R.string.cmd1)));
        // Stops the main screen's reader so readErrorCodes has the link to itself.
        host.stopGaugeReader();
        // With this model the same two stored codes read back as P0133 only.
        assertEquals("\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)", main.readErrorCodes());
        host.ecu.storedCodes.clear();
        // No stored codes gives this fixed text rather than an empty string.
        assertEquals("no error code exist", main.readErrorCodes());
    }

    @Test
    public void bothScanLayoutsDecodeLetterBitsAndPaddingAndSkipEmptySlots() {
        MainActivity main = host.linked();
        // P0000 marks an empty slot and must not appear; the rest cover each leading letter and a
        // hex digit, which returns in lower case with the generic description.
        host.ecu.storedCodes.addAll(List.of("P0000", "C0035", "B0001", "U0101", "P0A0F"));
        host.stopGaugeReader();
        String codes = main.readErrorCodes();
        assertEquals("\nC0035  Left Front Wheel Speed Sensor Circuit\nB0001  Driver Frontal Stage 1 Deployment Control"
                + "\nU0101  Lost Communication With TCM\nP0a0f  custom error codes", codes);

        ScanError scan = (ScanError) host.open(R.id.scan);
        // Given the main screen's commands, the scan screen must give exactly the main screen's
        // text.
        assertEquals(codes, scan.readErrorCodes(decoded(R.string.scancmd), decoded(R.string.scanOK), null));
        // Setting modelName directly moves the scan screen to the second command pair without
        // relinking.
        scan.modelName = "Perodua 1.5";
        host.ecu.storedCodes.remove("P0000");
        assertEquals("\nC0035  Left Front Wheel Speed Sensor Circuit",
                scan.readErrorCodes(decoded(R.string.scancmd2), decoded(R.string.scanOK2), null));
    }

    @Test
    public void aReplyWithoutThePositiveCodeOrTheCountIsAnErrorAndNoLinkGivesNothing() {
        MainActivity main = host.linked();
        host.stopGaugeReader();
        // A refused command returns the raw reply appended to the message.
        assertEquals("Error in scanning error codes. 7F1911", main.queryErrorCodes("1902", decoded(R.string.scanOK), null));
        assertEquals("Error in reading error codes", main.queryErrorCodes("03", "43", null));
        ScanError scan = (ScanError) host.open(R.id.scan);
        // The scan screen gives the same two messages for the same replies.
        assertEquals("Error in scanning error codes. 7F1911", scan.readErrorCodes("1902", decoded(R.string.scanOK), null));
        assertEquals("Error in reading error codes", scan.readErrorCodes("03", "43", null));

        // With Bluetooth off the worker cannot link again after disconnect, so no link exists.
        host.setBluetooth(false);
        host.running(OBDadapterService.class).disconnect();
        // Without a link the scan returns an empty string, which the scan button shows as the
        // no-codes message.
        assertEquals("", scan.readErrorCodes(decoded(R.string.scancmd), decoded(R.string.scanOK), null));
        scan.findViewById(R.id.scan_button).performClick();
        host.run(200);
        assertEquals("No error codes exist", text(scan, R.id.textview2));
    }

    @Test
    public void theFaultCodeScreenScansAndShowsItsMessagesAndMenu() {
        host.linked();
        host.ecu.storedCodes.add("P0301");
        ScanError scan = (ScanError) host.open(R.id.scan);
        host.tap(scan, R.id.scan_button);
        assertEquals("\nP0301  Cylinder 1 Misfire Detected", text(scan, R.id.textview2));
        host.tap(scan, R.id.erase);
        // These three buttons only show notices in this version.
        assertEquals("Sorry, this feature is not available in this free version of the plugin.", text(scan, R.id.textview2));
        host.tap(scan, R.id.signal_status);
        assertEquals("sorry this feature is not available in this free version", text(scan, R.id.textview2));
        host.tap(scan, R.id.diagnosis_status);
        // This notice appears after a delay, hence the polling.
        assertTrue(host.runUntil(() -> text(scan, R.id.textview2).equals("Sorry this feature is only available in full version of this plugin"), 3000));

        // Each menu item opens a dialog; the latest dialog's title or message shows which.
        shadowOf(scan).clickMenuItem(R.id.instruction);
        assertEquals("Instructions", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        shadowOf(scan).clickMenuItem(R.id.about);
        assertEquals("Car OBD-II reader\n Version:1.1.6\n\n", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void outputTestsEnterTheModeAndReachTheEcu() {
        host.linked();
        // The output test screen opens with a confirm dialog whose positive button sends "1083".
        extraFunction tests = (extraFunction) host.open(R.id.extrafuntion);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertEquals("ECU connected", text(tests, R.id.messageText));
        assertTrue(host.ecu.log.contains("1083"));

        host.tap(tests, R.id.injector2);
        host.tap(tests, R.id.goDisableInj);
        host.tap(tests, R.id.toggleButton);
        // The writes reach the ECU asynchronously, so the test polls for up to 1 s.
        assertTrue(host.runUntil(() -> "0701".equals(host.ecu.outputs.get("4A")), 1000));
        assertEquals("0704", host.ecu.outputs.get("42"));
        host.tap(tests, R.id.toggleButton);
        assertTrue(host.runUntil(() -> "0700".equals(host.ecu.outputs.get("4A")), 1000));

        host.ecu.log.clear();
        host.tap(tests, R.id.reEnter);
        // Re-entering sends the mode request once and nothing else.
        assertEquals(List.of("1083"), new ArrayList<>(host.ecu.log));
        assertEquals("ECU connected", text(tests, R.id.messageText));
        host.tap(tests, R.id.exitMode);
        assertTrue(host.front() instanceof MainActivity);
        // Leaving the mode sends "20" and returns to the main screen.
        assertTrue(host.ecu.log.contains("20"));
    }

    @Test
    public void aRefusedModeFailsAfterFiveResendsAndTheTestsWorkAgainAfterTheScreenWakes() {
        host.linked();
        extraFunction tests = (extraFunction) host.open(R.id.extrafuntion);
        // Set before confirming, so even the first mode request is refused.
        host.ecu.sessionsRefused = true;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        String failed = "Connection to ECU in this mode failed. Press re-enter mode to try again";
        assertEquals(failed, text(tests, R.id.messageText));
        // One try plus five resends makes six requests before the failure message.
        assertEquals(6, Collections.frequency(host.ecu.log, "1083"));

        // After the screen wakes, the test waits for the service to report connected again before
        // re-entering.
        host.setScreen(false);
        host.setScreen(true);
        assertTrue(host.runUntil(() -> host.running(OBDadapterService.class).connected, 5000));
        host.tap(tests, R.id.reEnter);
        assertEquals(failed, text(tests, R.id.messageText));
        // A second full round of six brings the count to 12.
        assertEquals(12, Collections.frequency(host.ecu.log, "1083"));
        host.ecu.sessionsRefused = false;
        host.tap(tests, R.id.reEnter);
        assertEquals("ECU connected", text(tests, R.id.messageText));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndBackStopsTheSearchAndTurnsItOffAgain() {
        MainActivity main = host.linked();
        host.setBluetooth(false);
        // Bluetooth going off makes the app raise an enable request.
        assertTrue(host.runUntil(() -> host.enableRequest != null, 5000));
        // Declining sets the status text and clears the pending request.
        host.answerEnableRequest(false);
        assertEquals("bluetooth is not ON. Please switch ON bluetooth", main.statusText);
        assertNull(host.enableRequest);
        // Tapping the status line asks again.
        host.tap(main, R.id.status);
        assertNotNull(host.enableRequest);
        host.answerEnableRequest(true);
        // Accepting turns Bluetooth on, and the worker links again.
        assertTrue(host.runUntil(() -> "connected to OBDII".equals(text(main, R.id.status)), 5000));

        // Back ends the worker, and since the app turned Bluetooth on itself it turns it off
        // again, unlike MainScreenTest's back test.
        host.back();
        OBDadapterService adapter = host.running(OBDadapterService.class);
        assertTrue(host.runUntil(() -> !adapter.workerThread.isAlive(), 2000));
        assertTrue(adapter.stopFindAdapter);
        assertFalse(host.bluetooth.isEnabled());
    }
}
