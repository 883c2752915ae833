/*
 * Runs as a foreground service whose notification carries the text passed under "inputExtra". Each
 * start command builds the notification again and returns START_STICKY, so the system restarts the
 * service after killing it. It offers no binding.
 */
package com.norsarex.obd.peroduaOBDPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import obd.norsarex.com.perodua.R;

/**
 * Started by MainActivity and kept running in the foreground, with the "inputExtra" text in its
 * notification. PluginActivity checks that it runs before it locks Torque.
 */
public class InitiationService extends Service {
    static final String CHANNEL_ID = "my_channel_01";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which leaves the notification text empty.
        String text = intent == null ? null : intent.getStringExtra("inputExtra");
        // Notification channels exist only from Android 8.0 on; low importance keeps the
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "OBD link", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
        // Notification ID 2 is reused on every start, so a later start replaces the shown text
        // instead of adding a second notification.
        startForeground(2, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.app_label)).setContentText(text).build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
