/*
 * Robolectric tests that set PID reply bytes on host.ecu and poll until the main screen's gauges
 * and the realtime list show the computed values. They also check that choosing none, changing the
 * list's PIDs, a screen off and on and leaving a screen all keep reading going.
 */
package com.norsarex.obd.peroduaOBDPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import obd.norsarex.com.perodua.R;

/** The gauges and the realtime list showing values read from the ECU. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads the gauge's private "value" field by reflection and polls up to 6 s, enough for
     * several read passes.
     */
    private boolean gaugeShows(int id, float value) {
        return host.runUntil(() -> (float) ReflectionHelpers.getField(host.main.findViewById(id), "value") == value, 6000);
    }

    /**
     * Draws each row through the list's adapter; before an adapter is set the result is empty.
     */
    private String[] rows(ShowData list) {
        ListView view = list.findViewById(R.id.simpleListView);
        String[] rows = new String[view.getAdapter() == null ? 0 : view.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = ((TextView) view.getAdapter().getView(i, null, view)).getText().toString();
        return rows;
    }

    @Test
    public void theGaugesShowTheFormulaValuesAndANoneGaugeStaysAtZero() {
        host.linked();
        // Worked values: 0x1AF8 is 6904, a quarter of which is the 1726 RPM expected; 0x7B is 123,
        // shown 40 lower as 83.
        host.ecu.pidData.put("0C", "1AF8");
        host.ecu.pidData.put("05", "7B");
        assertTrue(gaugeShows(R.id.gaugeleft, 1726f));
        assertTrue(gaugeShows(R.id.gauge, 83f));
        // 0x2000 is 8192, and 8192 / 4 = 2048.
        host.ecu.pidData.put("0C", "2000");
        assertTrue(gaugeShows(R.id.gaugeleft, 2048f));

        host.ecu.pidData.put("0D", "3C");
        assertTrue(gaugeShows(R.id.gaugecenter, 60f));
        host.tap(host.main, R.id.gaugecenter);
        // Item 10 is the none entry: this gauge drops to zero and stays there while the others
        // keep reading.
        host.pick(10);
        assertTrue(gaugeShows(R.id.gaugecenter, 0f));
        host.run(1000);
        assertTrue(gaugeShows(R.id.gaugecenter, 0f));
        assertTrue(gaugeShows(R.id.gaugeleft, 2048f));

        host.tap(host.main, R.id.gauge);
        // Back dismisses the dialog without a choice, and reading goes on.
        host.back();
        host.ecu.pidData.put("0C", "3000");
        assertTrue(gaugeShows(R.id.gaugeleft, 3072f));
    }

    @Test
    public void theRealtimeListShowsTheChosenPidsAndPickDataChangesAndKeepsThem() {
        host.linked();
        host.ecu.pidData.put("0C", "1AF8");
        host.ecu.pidData.put("05", "7B");
        // 0x80 is 128, and 128 × 100 / 255 ≈ 50.19608 gives the Load row; PIDs with no data set
        // show 0.0.
        host.ecu.pidData.put("04", "80");
        ShowData.workerThread = null; // the first list screen since the app started: no reader yet
        host.tap(host.main, R.id.listrealtime);
        ShowData list = (ShowData) host.front();
        list.findViewById(R.id.pickData).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> rows(list).length == 5 && rows(list)[2].equals("RPM: 1726.0 rpm"), 5000));
        assertArrayEquals(new String[]{"Load: 50.19608 %", "Coolant: 83.0 C", "RPM: 1726.0 rpm", "Speed: 0.0 km/h", "Intake: 0.0 C"}, rows(list));

        host.tap(list, R.id.pickData);
        // Item 3 drops Speed, and the remaining choices are saved in setup slots 7 to 10.
        host.pick(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> rows(list).length == 4 && rows(list)[2].equals("RPM: 1726.0 rpm"), 5000));
        assertArrayEquals(new String[]{"Load: 50.19608 %", "Coolant: 83.0 C", "RPM: 1726.0 rpm", "Intake: 0.0 C"}, rows(list));
        assertEquals("0,1,2,4", String.join(",", Arrays.copyOfRange(host.main.readSetup(), 7, 11)));

        // The list keeps updating after the screen wakes.
        host.setScreen(false);
        host.setScreen(true);
        host.ecu.pidData.put("0C", "2000");
        assertTrue(host.runUntil(() -> rows(list)[2].equals("RPM: 2048.0 rpm"), 5000));

        // Leaving the list returns to the main screen, whose gauges read again.
        host.back();
        assertTrue(host.front() instanceof MainActivity);
        host.ecu.pidData.put("0C", "3000");
        assertTrue(gaugeShows(R.id.gaugeleft, 3072f));
    }
}
