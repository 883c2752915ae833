/*
 * Robolectric tests of the main screen after a fresh launch with no linked adapter. They cover the
 * setup record readSetup returns: address, model index, model name, four gauge rows and four list
 * rows. They also check the gauge labels and ranges, the two started services, and how gauge
 * clicks, Back and the model spinner change them.
 */
package com.norsarex.obd.peroduaOBDPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.view.View;

import host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import obd.norsarex.com.perodua.R;

/** The main screen's start, gauge PID choice and model choice, through the host as the start program joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AndroidHost host;
    private MainActivity main;

    /**
     * A new host and launch per test, so each starts from the default record.
     */
    @Before
    public void launch() {
        host = new AndroidHost();
        main = host.launch();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Joins the gauge's private label and range fields, read by reflection, into a form such as
     * "Coolant/C -40.0..215.0".
     */
    static String gauge(View gauge) {
        return ReflectionHelpers.getField(gauge, "upperText") + "/" + ReflectionHelpers.getField(gauge, "lowerText") + " "
                + ReflectionHelpers.getField(gauge, "minValue") + ".." + ReflectionHelpers.getField(gauge, "maxValue");
    }

    @Test
    public void firstStartWritesTheDefaultRecordLabelsTheGaugesAndStartsTheServices() {
        // Slots 3 to 6 hold table rows 1 to 4 for gauge, gaugeleft, gaugecenter and gaugeright in
        // that order; slots 7 to 10 hold the list's rows.
        assertEquals("00:0D:18:00:00:01,0,Perodua 1.3,1,2,3,4,1,2,3,4", String.join(",", main.readSetup()));
        assertEquals("Coolant/C -40.0..215.0", gauge(main.findViewById(R.id.gauge)));
        assertEquals("RPM/rpm 0.0..8000.0", gauge(main.findViewById(R.id.gaugeleft)));
        assertEquals("Speed/km/h 0.0..255.0", gauge(main.findViewById(R.id.gaugecenter)));
        assertEquals("Intake/C -40.0..215.0", gauge(main.findViewById(R.id.gaugeright)));
        Notification notification = shadowOf(host.running(InitiationService.class)).getLastForegroundNotification();
        assertEquals("Do not close this!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        OBDadapterService adapter = host.running(OBDadapterService.class);
        assertNotNull(adapter);
        // The default address is not paired in the host, so the link fails; runUntil only waits
        // here, and the next line checks the exact text.
        host.runUntil(() -> adapter.status.startsWith("cannot link"), 3000);
        assertEquals("cannot link to 00:0D:18:00:00:01: not paired", adapter.status);
    }

    @Test
    public void pickingAGaugesPidRewritesItsSlotAndRelabelsIt() {
        main.findViewById(R.id.gaugecenter).performClick();
        host.run(100);
        // Item 0 puts table row 0 into gaugecenter's slot 5 and relabels it Load, 0 to 100.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.run(1500);
        assertEquals("00:0D:18:00:00:01,0,Perodua 1.3,1,2,0,4,1,2,3,4", String.join(",", main.readSetup()));
        assertEquals("Load/% 0.0..100.0", gauge(main.findViewById(R.id.gaugecenter)));

        main.findViewById(R.id.gaugeright).performClick();
        host.run(100);
        // Item 10 is the none entry: the slot stores 10 and the gauge gets empty labels with a 0
        // to 100 range.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(10);
        host.run(1500);
        assertEquals("10", main.readSetup()[6]);
        assertEquals("/ 0.0..100.0", gauge(main.findViewById(R.id.gaugeright)));
    }

    @Test
    public void backLeavesBluetoothOnWhenTheAppDidNotTurnItOn() {
        // Back closes the last screen and stops the worker, but Bluetooth was on before launch, so
        // it stays on.
        host.back();
        assertNull(host.front());
        assertTrue(host.bluetooth.isEnabled());
        assertTrue(host.running(OBDadapterService.class).stopFindAdapter);
    }

    @Test
    public void choosingTheModelSavesItAndHandsItToTheService() {
        ((android.widget.Spinner) main.findViewById(R.id.vehicellist)).setSelection(1);
        // Spinner item 1 lands in slots 1 and 2, reaches the service's modelName and is confirmed
        // by a toast.
        host.run(500);
        assertEquals("00:0D:18:00:00:01,1,Perodua 1.5,1,2,3,4,1,2,3,4", String.join(",", main.readSetup()));
        assertEquals("Perodua 1.5", host.running(OBDadapterService.class).modelName);
        assertEquals("Vehicle model: Perodua 1.5", ShadowToast.getTextOfLatestToast());
    }
}
