package com.norsarex.obd.peroduaOBDPro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import host.AndroidHost;

import org.robolectric.shadows.ShadowDialog;

import obd.norsarex.com.perodua.R;

/** The start program's host with the user's steps the tests share. */
class AppHost extends AndroidHost {
    /**
     * Set by linked; open and stopGaugeReader need it.
     */
    MainActivity main;

    /** Starts the app and links it to the OBDII stand-in through the status line's device dialog. */
    MainActivity linked() {
        main = launch();
        main.findViewById(R.id.status).performClick();
        pick(0);
        assertTrue(runUntil(() -> "connected to OBDII".equals(text(main, R.id.status)), 5000));
        return main;
    }

    /** Picks a dialog item after a moment, as a person does. */
    void pick(int item) {
        run(500);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        run(300);
    }

    void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each tap gives the app 300 ms to react.
        run(300);
    }

    /** Opens a screen from the main screen and waits until the adapter service has linked again. */
    Activity open(int button) {
        tap(main, button);
        run(1500);
        assertTrue(runUntil(() -> running(OBDadapterService.class).connected, 5000));
        return front();
    }

    /** Ends the main screen's gauge reader, so that a test can talk to the adapter itself. */
    void stopGaugeReader() {
        main.stopWorker = true;
        // Waits up to three seconds for the reader thread to end, and fails the test if it does
        // not.
        assertTrue(runUntil(() -> !main.workerThread.isAlive(), 3000));
    }

    /**
     * The view must be a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
