/*
 * Keeps one Bluetooth serial link to an OBD adapter for the app. Start commands and connect store
 * the target address, and a single worker thread links whenever connected is false, sends the
 * model's setup commands and only then marks the link up. Other screens reach the socket and
 * streams through public fields or the static instance. The static sendCommand/readResponse pair
 * counts unread replies per input stream, so a reply one caller skipped is never read as
 * another's. disconnect closes everything and clears connected, which makes the worker link again
 * on its next pass.
 */
package com.norsarex.obd.peroduaOBDPro;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import obd.norsarex.com.perodua.PluginActivity;
import obd.norsarex.com.perodua.R;
import obdreader.ObdDataReader;

/**
 * Holds the link to the Bluetooth ELM327 adapter for every screen. A worker thread links whenever
 * the link is down, until stopFindAdapter is set or the worker is interrupted.
 */
public class OBDadapterService extends Service {
    /**
     * The standard Serial Port Profile UUID, through which RFCOMM reaches the adapter's serial
     * service.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "OBDadapterService";
    /** The running service, for readers that get no binder (ObdDataReader.readValues). */
    public static volatile OBDadapterService instance;

    /**
     * Written as "connecting to <address>", "connected to <name>" or "cannot link to <address>:
     * <reason>".
     */
    public volatile String status = "not connected";
    /**
     * Selects the setup commands in initCommands; a start intent's "modelName" extra replaces it.
     */
    public volatile String modelName = "Perodua 1.3";
    public volatile boolean connected;
    /**
     * Once true, the worker loop ends at its next check; each start command sets it back to false.
     */
    public volatile boolean stopFindAdapter;
    public volatile Thread workerThread;
    public volatile BluetoothSocket socket;
    public volatile OutputStream outputStream;
    public volatile InputStream inputStream;
    public String[] commandCodes;
    public String[] commandUnits;
    /**
     * link reads it once at its start and compares again at the end, so a connect made during
     * linking throws the half-built link away.
     */
    private volatile String deviceAddress;
    /** Replies not yet read on each link: the adapter answers every command once, ending with its '>' prompt. */
    private static final Map<InputStream, Integer> owedReplies = Collections.synchronizedMap(new WeakHashMap<>());
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OBDadapterService getService() {
            return OBDadapterService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which leaves the service idle until a later
        // start or connect.
        if (intent != null) {
            if (intent.getStringExtra("modelName") != null)
                modelName = intent.getStringExtra("modelName");
            stopFindAdapter = false;
            connect(intent.getStringExtra("device"));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag and interrupt come before disconnect so the worker ends instead of linking
        // again, and the interrupt cuts its sleep short.
        stopFindAdapter = true;
        if (workerThread != null)
            workerThread.interrupt();
        disconnect();
        instance = null;
        super.onDestroy();
    }

    /** Drops the current link and lets the worker link to this address; it does not block. */
    public String connect(String address) {
        deviceAddress = address;
        // Clearing connected here is what sends a running worker to link again, now to the new
        // address.
        disconnect();
        status = "connecting to " + address;
        // Only one worker runs; a live one picks up the new address on its next pass.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(this::findAdapter, "find-adapter");
            workerThread.start();
        }
        return status;
    }

    /**
     * Shares the service lock with link's assignment of the streams; a closing error is only
     * logged, and the fields are cleared in any case.
     */
    public synchronized void disconnect() {
        connected = false;
        try {
            if (socket != null)
                socket.close();
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "closing the link: " + e.getMessage());
        }
        socket = null;
        outputStream = null;
        inputStream = null;
    }

    private void findAdapter() {
        // Example: while unlinked it tries once and then waits 1000 ms; while linked it only
        // checks every 200 ms until connected goes false.
        while (!stopFindAdapter && !Thread.currentThread().isInterrupted()) {
            if (!connected)
                link();
            try {
                Thread.sleep(connected ? 200 : 1000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the worker for good.
                return;
            }
        }
    }

    private void link() {
        String address = deviceAddress;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                throw new IOException("bluetooth is off");
            BluetoothDevice device = null;
            // Only bonded devices are searched, so an unpaired address fails with "not paired"
            // before any socket opens.
            for (BluetoothDevice paired : bluetoothAdapter.getBondedDevices())
                if (paired.getAddress().equals(address))
                    device = paired;
            if (device == null)
                throw new IOException("not paired");
            BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            newSocket.connect();
            synchronized (this) {
                socket = newSocket;
                outputStream = newSocket.getOutputStream();
                inputStream = newSocket.getInputStream();
            }
            // Each reply is read before the next command goes out, so the owed count for the new
            // stream ends at zero.
            for (String command : initCommands()) {
                sendCommand(command);
                readResponse();
            }
            // Example: if connect switched to another address while the setup ran, this link is
            // closed and connected stays false, so the next pass links to the new one.
            if (address.equals(deviceAddress)) {
                connected = true;
                status = "connected to " + device.getName();
            } else
                disconnect();
        } catch (IOException | SecurityException e) {
            disconnect();
            // While the worker is being stopped, status keeps its earlier text.
            if (!Thread.currentThread().isInterrupted())
                status = "cannot link to " + address + ": " + e.getMessage();
        }
    }

    /** Reset, echo off, spaces off, then the model's protocol and header, as PluginActivity sets them up. */
    private String[] initCommands() {
        // A model name containing "1.5" gets five setup commands; any other gets six, each after
        // the three shared ones taken from string resources.
        if (modelName.contains("1.5"))
            return new String[]{"ATZ", "ATE0", "ATS0", decoded(R.string.protocol2), decoded(R.string.header2)};
        return new String[]{"ATZ", "ATE0", "ATS0", decoded(R.string.cmd0), decoded(R.string.cmd1), decoded(R.string.cmd2)};
    }

    private String decoded(int id) {
        return PluginActivity.decode(getResources().getString(id));
    }

    public void sendCommand(String command) throws IOException {
        sendCommand(command, outputStream, inputStream);
    }

    public String readResponse() throws IOException {
        return readResponse(inputStream);
    }

    /** Discards any reply left unread, then writes the command and a carriage return. */
    public static void sendCommand(String command, OutputStream out, InputStream in) throws IOException {
        if (in == null || out == null)
            throw new IOException("adapter not linked");
        // Example: after "010C" was sent and its reply never read, the count is 1, so that reply
        // is read up to its prompt, the count drops to zero, and only then is the new command
        // written.
        while (owedReplies.getOrDefault(in, 0) > 0)
            readResponse(in);
        out.write((command + "\r").getBytes());
        out.flush();
        // The new command owes one more reply on this stream until readResponse takes it.
        owedReplies.merge(in, 1, Integer::sum);
    }

    /** Reads up to the adapter's '>' prompt and returns the reply trimmed. */
    public static String readResponse(InputStream in) throws IOException {
        if (in == null)
            throw new IOException("adapter not linked");
        StringBuilder reply = new StringBuilder();
        // The prompt itself is consumed but not kept; end of stream before it throws rather than
        // returning part of a reply.
        for (int c = in.read(); c != '>'; c = in.read()) {
            if (c < 0)
                throw new IOException("adapter link closed");
            reply.append((char) c);
        }
        // Lowers the count and removes the entry instead of storing zero; a stream with no entry
        // is left alone.
        owedReplies.computeIfPresent(in, (link, owed) -> owed > 1 ? owed - 1 : null);
        return reply.toString().trim();
    }

    /** The pidlistlong2 table; keeps each row's command (column 2) and unit (column 6). */
    public String[][] readPidTable() throws IOException {
        String[][] table = ObdDataReader.loadTable(this);
        commandCodes = ObdDataReader.column(table, 2);
        commandUnits = ObdDataReader.column(table, 6);
        return table;
    }
}
