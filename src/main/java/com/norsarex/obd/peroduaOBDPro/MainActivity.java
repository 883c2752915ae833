/*
 * Runs the main dashboard of an OBD reader. It keeps a comma-separated setup record in the private
 * file setup.txt, binds to OBDadapterService for the adapter link, and drives four Gauge views
 * from live PID values. onResume reads the record, starts and binds the service, then schedules
 * updateGauges, which reschedules itself every second until the binding callback sets serviceBound
 * and then starts workerThread. That thread polls readPids and, every ten seconds, readErrorCodes.
 * Gauge taps, the spinner and the device picker each rewrite fields of the record and restart the
 * reader, while the shared flags stopWorker and torqueMode gate the loop and its rescheduling, and
 * onPause and onStop tear it all down.
 */
package com.norsarex.obd.peroduaOBDPro;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import de.nitri.gauge.Gauge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import obd.norsarex.com.perodua.R;
import obdreader.ObdDataReader;

/**
 * Receives vehicle spinner picks through OnItemSelectedListener; most other state lives in
 * package-visible fields shared by anonymous listeners, Timer threads and the worker thread.
 */
public class MainActivity  extends androidx.appcompat.app.AppCompatActivity implements AdapterView.OnItemSelectedListener{
    Button listRealtimeButton;
    Button scanButton;
    Button torqueButton;
    Button extraFunctionButton;
    Timer setupTimer;
    Timer dataTimer;
    /**
     * Null when the device has no Bluetooth radio; connectBluetooth and updateGauges test for null
     * before using it.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    TextView statusView;
    TextView engineHealthView;
    /**
     * Counts calls to updateGauges that found Bluetooth off; only the first such call, when the
     * pre-increment yields 1, raises the enable request.
     */
    int errorAttempts;
    Spinner vehicleSpinner;
    Gauge gauge;
    Gauge gaugeLeft;
    Gauge gaugeCenter;
    Gauge gaugeRight;
    /**
     * Static socket and streams reachable from other screens; onPause and onStop close them only
     * when the socket reports connected.
     */
    public static OutputStream btOutput;
    public static InputStream btInput;
    public static BluetoothSocket btSocket;
    Thread workerThread;
    /**
     * Loop guard for workerThread: true ends the poll loop after its current pass, and a gauge tap
     * sets it to pause reading while the picker is open.
     */
    boolean stopWorker;
    public static BluetoothDevice selectedDevice;
    /**
     * Address of the chosen adapter, loaded from field 0 of the setup record, passed to
     * adapterService.connect and used to preselect the entry in the device picker.
     */
    public static String  deviceAddress;
    int counter;
    String lastLine;
    boolean connected;
    /**
     * Latest values for the four gauges, written by the worker thread and read by the Runnable it
     * posts to the UI thread.
     */
    float reading1,reading2,reading3, reading4;
    String upperLabel=null;
    String lowerLabel=null;
    /**
     * Scale of the main gauge, copied from the PID table's lower and upper limit columns, or 0 to
     * 100 when the choice is none.
     */
    float min1, max1;
    String upperLabelLeft=null;
    String lowerLabelLeft=null;
    float min2, max2;
    String upperLabelCenter=null;
    String lowerLabelCenter=null;
    float min3, max3;
    String upperLabelRight=null;
    String lowerLabelRight=null;
    float min4, max4;
    int selectedGauge, selectedGaugeLeft, selectedGaugeCenter, selectedGaugeRight; // index of selected pid for gauges
    /**
     * Setup fields from listSlot onward, filled in onResume and handed to ShowData as the items
     * extra.
     */
    String [] selectedItems;
    /**
     * When true, updateGauges stops rescheduling itself while the service is unbound; set when the
     * external app is launched and in onPause and onStop, cleared in onResume.
     */
    boolean torqueMode;
    ArrayAdapter vehicleAdapter;
    String vehicleIndex;
    String statusText;
    /**
     * Field positions in the setup record, parsed in onCreate from string resources: meterSlot for
     * the first of four gauge choices, modelSlot for the model index with the model text after it,
     * listSlot for the first list item.
     */
    int meterSlot;
    int listSlot ;
    int modelSlot ;
    String modelName;
    String gaugeSelection1Text,gaugeSelection2Text,gaugeSelection3Text,gaugeSelection4Text;
    boolean serviceBound = false;
    /**
     * Value per nick, shared by the four UI-thread Runnables in updateGauges, each of which
     * recomputes it just before use.
     */
    float nickValue;
    private static String TAG = "mainactivity";
    private static final byte[] keyBytes = new byte[] {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    };
    /**
     * Walks the running-service list from ActivityManager and matches by fully qualified class
     * name, so onCreate starts InitiationService only when no instance of it is listed.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Intent serviceIntent = new Intent(this, InitiationService.class);
        listRealtimeButton = findViewById(R.id.listrealtime);
        scanButton = findViewById(R.id.scan);
        torqueButton = findViewById(R.id.torquepro);
        statusView = findViewById(R.id.status);
        extraFunctionButton = findViewById(R.id.extrafuntion);
        gauge = findViewById(R.id.gauge);
        gaugeLeft = findViewById(R.id.gaugeleft);
        gaugeCenter = findViewById(R.id.gaugecenter);
        gaugeRight = findViewById(R.id.gaugeright);
        engineHealthView = findViewById(R.id.enginehealth);
        final ScrollView layout = findViewById(R.id.relLayout);
        vehicleSpinner=findViewById(R.id.vehicellist);
        // Starting values before onResume loads the record; connected starts true, so the buttons
        // open their screens before any adapter link is confirmed.
        counter =0;
        connected = true;
        deviceAddress = "null";
        lastLine="kosong";
        errorAttempts = 0;
        stopWorker = false;
        selectedGauge = 0;
        torqueMode = false;
        // The three slot positions must parse as integers; otherwise parseInt throws here and
        // onCreate fails.
        listSlot = Integer.parseInt(getResources().getString(R.string.listIndex));
        modelSlot = Integer.parseInt(getResources().getString(R.string.modelIndex));
        meterSlot = Integer.parseInt(getResources().getString(R.string.meterIndex));
        vehicleSpinner.setOnItemSelectedListener(this);
        // Two fixed model entries; onItemSelected stores the picked position as the model index
        // and the entry text as the model name.
        List<String> list = new ArrayList<String>();
        list.add("Perodua 1.3");
        list.add("Perodua 1.5");
        vehicleAdapter = new ArrayAdapter(this, R.layout.spinner_item,list);
        vehicleSpinner.setAdapter(vehicleAdapter);
        Log.d(TAG,"onCreate starting..."+SystemClock.uptimeMillis());

        if (!isServiceRunning(InitiationService.class)) {
        serviceIntent.putExtra("inputExtra", "Do not close this!");
            // From API 26 (Build.VERSION_CODES.O) a service started from the app must be started
            // in the foreground, so the call is chosen by platform level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
            else
            startService(serviceIntent);
        }
        boolean torquePresent = isPackageInstalled("org.prowl.torque");
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device picker opens only after the service is bound, because
                // connectBluetooth and its dialog call adapterService without checking it.
                if (serviceBound ) {
                    connected = true;
                    connectBluetooth();
                }
            }
        });
        listRealtimeButton.setOnClickListener(new View.OnClickListener(){ //onClick button to create and start ShowData class to show
            //list of realtime data
            @Override
            public void onClick(View v) {
                if (connected) {
                    // selectedItems holds the list fields of the setup record, filled by onResume
                    // before the screen can take clicks.
                    Intent i = new Intent(MainActivity.this.getBaseContext(), ShowData.class);
                    Log.d(TAG,"starting realtime items"+selectedItems[0]);
                    i.putExtra("items", selectedItems);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(),"Btooth not connected"+selectedDevice ,Toast.LENGTH_LONG).show();
                }
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener(){ //onClick button to scan and display error codes and descriptions
            @Override
            public void onClick(View v) {
                if (connected) {
                    Intent i = new Intent(MainActivity.this.getBaseContext(), ScanError.class);
                    // ScanError receives the model name from the current setup record.
                    i.putExtra("modelName",modelName);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(),"Btooth not connected"+selectedDevice ,Toast.LENGTH_LONG).show();
                }
            }
        });
        torqueButton.setOnClickListener(new View.OnClickListener(){ //onClick button to start Torque Pro

            @Override
            public void onClick(View v) {
                // Checked again on each click, since the package may be installed or removed while
                // this screen stays open.
                boolean torquePresent = isPackageInstalled("org.prowl.torque");
                Log.d(TAG,"launch torque clicked"+torquePresent);
                if (torquePresent) {
                    // All adapter users are stopped first: the flag and pidReader.stopReading end
                    // the poll loop, torqueMode stops updateGauges from rescheduling, and both
                    // timers are cancelled.
                    stopWorker=true;
                    pidReader.stopReading = true;
                    torqueMode = true;
                    if (setupTimer!=null) {
                        setupTimer.cancel();
                    }
                    if (dataTimer!=null) {
                        dataTimer.cancel();
                    }

                    Log.d(TAG,"starting torque "+workerThread+stopWorker+btSocket);
                    if (workerThread!=null) { //for mainactivity OBDscrapeIntent and socket

                        stopWorker=true;
                        pidReader.stopReading=true;
                        Log.d(TAG,"starting torque - interrupting worker ");
                        workerThread.interrupt();
                        // Busy-waits until the worker has ended, so no read is in progress when
                        // the service link is closed below.
                        while (workerThread.isAlive()) {}
                    }
                    // The service's own search worker is stopped and waited for, then its socket
                    // and streams are closed, releasing the adapter before the other package is
                    // launched.
                    if (serviceBound ) {
                        adapterService.connected = false;
                        adapterService.stopFindAdapter=true;
                        Log.d(TAG,"starting torque, stopfindadpt ="+adapterService.stopFindAdapter);
                        if (adapterService.workerThread!=null) {
                            Log.d(TAG,"starting torque, interrupting mboundservice worker ");
                            adapterService.workerThread.interrupt();
                            while (adapterService.workerThread.isAlive()) {}
                        }

                        if (adapterService.socket!=null) { //for mainactivity OBDscrapeIntent and socket
                            try {
                                adapterService.socket.close();
                                if (adapterService.outputStream!=null)
                                    adapterService.outputStream.close();
                                if (adapterService.inputStream!=null)
                                    adapterService.inputStream.close();
                            } catch (IOException e0) { }
                        }
                    }
                    // Launch intent for the package that isPackageInstalled just confirmed is
                    // present.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("org.prowl.torque");
                    startActivity(launchIntent);
                } else {
                    Toast.makeText(getApplicationContext(),"Torque not installed, please get it from Googleplay" ,Toast.LENGTH_LONG).show();
                }

            }
        });
        extraFunctionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (connected) {
                    Intent i = new Intent(MainActivity.this.getBaseContext(), extraFunction.class);
                    i.putExtra("modelName",modelName);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(),"Btooth not connected"+selectedDevice ,Toast.LENGTH_LONG).show();
                }
            }
        });

        gauge.setOnClickListener(new View.OnClickListener(){ //onClick cluster gauge to change pid to show with
            //the gauge
            @Override
            public void onClick(View v) {

                // Each tap rebuilds the choice list from the raw PID table, so the picker always
                // matches what updateGauges will load.
                String[][] gaugeTable;
                gaugeTable = loadPidTable();
                String [] gaugeName =new String[gaugeTable.length+1];
                Log.d(TAG,"gauge name lentgh "+gaugeName.length+" "+gaugeTable.length);
                // Pauses the poll loop while the picker is open; a choice restarts it through
                // onResume, a cancel through updateGauges.
                stopWorker = true;
                for (int i=0;i<gaugeTable.length;i++){
                    gaugeName[i]=gaugeTable[i][0];
                }
                // The extra last entry has index gaugeTable.length, which updateGauges treats as
                // an unused gauge with blank labels and a 0 to 100 scale.
                gaugeName [gaugeTable.length] = "none";
                AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);

                // The stored index preselects its entry.
                builder.setSingleChoiceItems(gaugeName, selectedGauge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedGauge =which;
                        Log.d(TAG,"gauge item selected"+which);
                        // The record is rebuilt from all its fields with only this gauge's slot
                        // replaced; for a slot of 3 and a choice of 5, a,0,m,1,2,3,4 becomes
                        // a,0,m,5,2,3,4.
                        String [] PrevReading = readSetup();
                        String filedRecord = PrevReading[0];
                        PrevReading[meterSlot] = Integer.toString(selectedGauge);
                        for (int i=1;i<PrevReading.length;i++){
                            filedRecord = filedRecord+","+PrevReading[i];
                        }
                        saveSetup(filedRecord);
                        dialog.dismiss();
                        // Calling onResume directly rereads the record, starts and binds the
                        // service again and schedules updateGauges one second later, which applies
                        // the new choice.
                        onResume();
                    }
                });
                // Closing the picker without a choice starts again the reader that the tap stopped.
                builder.setOnCancelListener(dialog -> updateGauges());
                statusDialog=builder.create();
                statusDialog.show();
            }
        });
        gaugeLeft.setOnClickListener(new View.OnClickListener(){ //onClick cluster gauge to change pid to show with
            //the gauge
            @Override
            public void onClick(View v) {

                // Same flow as the main gauge, but the choice is kept in selectedGaugeLeft and
                // written to the slot after meterSlot.
                String[][] gaugeTable;
                gaugeTable = loadPidTable();
                String [] gaugeName =new String[gaugeTable.length+1];
                Log.d(TAG,"gauge name lentgh "+gaugeName.length+" "+gaugeTable.length);
                stopWorker = true;
                for (int i=0;i<gaugeTable.length;i++){
                    gaugeName[i]=gaugeTable[i][0];
                }
                gaugeName [gaugeTable.length] = "none";
                AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);

                builder.setSingleChoiceItems(gaugeName, selectedGaugeLeft, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedGaugeLeft = which;
                        Log.d(TAG,"gauge item selected"+which);

                        String [] PrevReading = readSetup();
                        String filedRecord = PrevReading[0];
                        // Second of the four gauge slots.
                        PrevReading[meterSlot+1] = Integer.toString(selectedGaugeLeft);
                        for (int i=1;i<PrevReading.length;i++){
                            filedRecord = filedRecord+","+PrevReading[i];
                        }
                        saveSetup(filedRecord);
                        dialog.dismiss();
                        onResume();
                    }
                });
                builder.setOnCancelListener(dialog -> updateGauges());
                statusDialog=builder.create();
                statusDialog.show();
            }
        });
        gaugeCenter.setOnClickListener(new View.OnClickListener(){ //onClick cluster gauge to change pid to show with
            //the gauge
            @Override
            public void onClick(View v) {

                // Same flow as the main gauge, with selectedGaugeCenter and the third gauge slot.
                String[][] gaugeTable;
                gaugeTable = loadPidTable();
                String [] gaugeName =new String[gaugeTable.length+1];
                Log.d(TAG,"gauge name lentgh "+gaugeName.length+" "+gaugeTable.length);
                stopWorker = true;
                for (int i=0;i<gaugeTable.length;i++){
                    gaugeName[i]=gaugeTable[i][0];
                }
                gaugeName [gaugeTable.length] = "none";
                AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);

                builder.setSingleChoiceItems(gaugeName, selectedGaugeCenter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedGaugeCenter = which;
                        Log.d(TAG,"gauge item selected"+which);
                        String [] PrevReading = readSetup();
                        String filedRecord = PrevReading[0];
                        // Third of the four gauge slots.
                        PrevReading[meterSlot+2] = Integer.toString(selectedGaugeCenter);
                        for (int i=1;i<PrevReading.length;i++){
                            filedRecord = filedRecord+","+PrevReading[i];
                        }
                        saveSetup(filedRecord);
                        dialog.dismiss();
                        onResume();
                    }
                });
                builder.setOnCancelListener(dialog -> updateGauges());
                statusDialog=builder.create();
                statusDialog.show();
            }
        });
        gaugeRight.setOnClickListener(new View.OnClickListener(){ //onClick cluster gauge to change pid to show with
            //the gauge
            @Override
            public void onClick(View v) {

                // Same flow as the main gauge, with selectedGaugeRight and the fourth gauge slot.
                String[][] gaugeTable;
                gaugeTable = loadPidTable();
                String [] gaugeName =new String[gaugeTable.length+1];
                Log.d(TAG,"gauge name lentgh "+gaugeName.length+" "+gaugeTable.length);
                stopWorker = true;
                for (int i=0;i<gaugeTable.length;i++){
                    gaugeName[i]=gaugeTable[i][0];
                }
                gaugeName [gaugeTable.length] = "none";
                AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);

                builder.setSingleChoiceItems(gaugeName, selectedGaugeRight, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedGaugeRight = which;
                        Log.d(TAG,"gauge item selected"+which);
                        String [] PrevReading = readSetup();
                        String filedRecord = PrevReading[0];
                        // Fourth of the four gauge slots.
                        PrevReading[meterSlot+3] = Integer.toString(selectedGaugeRight);
                        for (int i=1;i<PrevReading.length;i++){
                            filedRecord = filedRecord+","+PrevReading[i];
                        }
                        saveSetup(filedRecord);
                        dialog.dismiss();
                        onResume();
                    }
                });
                builder.setOnCancelListener(dialog -> updateGauges());
                statusDialog=builder.create();
                statusDialog.show();
            }
        });
    }
    /**
     * Returns the comma-separated fields of the last line of setup.txt, since each line read
     * replaces the array; an empty file leaves the one-element array holding l. Callers index the
     * result by slot and write it back through saveSetup, so the file has to exist already, which
     * onResume ensures by writing a default record on first run.
     */
    public String [] readSetup ( ){
        //read bluetooth address,pids selection and vehicle index from internal storage
        String [] values={"l"};
        FileInputStream FIS=null;
        String FileSepar = ",";
        try {
            FIS = openFileInput("setup.txt");
        } catch (FileNotFoundException e) {
            Log.d(TAG,"dalam readFile() fileread fail");
            e.printStackTrace();
        }
        BufferedReader BR = new BufferedReader(new InputStreamReader(FIS));
        Log.d(TAG,"dalam readFile() inpustream"+FIS.toString());
        String readString = null;
        StringBuffer SB = new StringBuffer();
        try {
            while ( (readString = BR.readLine()) != null ) {
                // String.split drops trailing empty fields, so a record ending in commas yields
                // fewer fields than it has slots.
                values=readString.split(FileSepar);
                SB.append(readString );
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try { BR.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        Log.d(TAG,"dalam FileRead() selepas read len"+values.length+SB.toString());
        return values;
    }

    /**
     * Sends an optional setup command and then the scan command through adapterService, and turns
     * the reply into one line per trouble code with its description from the raw dtcgen table.
     * Returns an empty string when the service is unbound or not connected, which readErrorCodes
     * reports as no error code. A reply not starting with passCode gives an error text quoting it,
     * a parse failure a fixed error text, and on the connected path ATAR is sent afterwards in
     * every case.
     */
    public String queryErrorCodes(String attention, String passCode, String lastAttention) //read
        //and process error codes based on attention and response from Bluetooth device

    {
        String errorCode ;
        // Buffers for up to 50 decoded codes; constructEcu uses column 1 for the letter and
        // columns 2 and 3 for the two hex bytes.
        String[] ecuNum = new String[50];
        String[][] constructEcu = new String[50][10];
        String[] concatEcu = new String[50];
        int [] scannedByte = new int[5];
        String line;
        int ecuCount=0;
        String resultDTC="";
        if (serviceBound) {
            if (adapterService.connected) {
                // When given, lastAttention is sent and resent up to five more times until its
                // reply contains OK; readErrorCodes passes null, so it skips this step.
                if (lastAttention!=null) {
                    String lastReply="";
                    try {
                        adapterService.sendCommand(lastAttention);
                        lastReply = adapterService.readResponse();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; ((!lastReply.contains("OK")) && (i < 5)); i++) {
                        try {
                            adapterService.sendCommand(lastAttention);
                            lastReply = adapterService.readResponse();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                String check ;
                try {
                    adapterService.sendCommand(attention);
                    check = adapterService.readResponse();
                } catch (IOException e) {
                    e.printStackTrace();
                    check = null;
                }
                // A null reply, including one caused by an IOException, gets up to five more
                // tries.
                if (check == null) {
                    for (int i = 0; ((check == null) && (i < 5)); i++) {
                        try {
                            adapterService.sendCommand(attention);
                            check = adapterService.readResponse();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (check != null)
                if (check.indexOf(passCode) == 0) {
                    // status is copied to statusView by dataTimer every 500 ms.
                    adapterService.status = "ECU connected";
                    check = check.replace(",", "");
                    check = check.replaceAll("\\s+", "").trim();
                    int startIndex;
                    int step;
                    try {
                    // Model names containing 1.5 carry no count field: codes sit at 4-character
                    // steps from index 2, and one code is reported when at least 5 characters
                    // remain. A 10-character reply gives ecuCount 1, so only the first decoded
                    // code is looked up.
                    if (modelName.contains("1.5")) {
                        startIndex = 2;
                        step = 4;
                        if ((check.length() - (startIndex + 1)) > 1) {
                            ecuCount = 1;
                        } else {
                            ecuCount = 0;
                        }
                    } else {
                        // For other models, characters 2..3 hold the code count in hex and each
                        // code takes 6 characters. For example, "43020133..." gives a count of 2
                        // with the first code at index 4. A non-hex or missing count lands in the
                        // handler below.
                        startIndex = 4;
                        step = 6;
                        String ecuCountString = check.substring(2, startIndex);
                        ecuCount = Integer.parseInt(ecuCountString, 16);
                    }
                        // Walks the reply while four characters remain from i, decoding one
                        // two-byte code per step; with the 6-character step the two characters
                        // after each code are skipped.
                        for (int i = startIndex, j = 0; i < (check.length() - 3); ) {
                            ecuNum[j] = new String(check.substring(i, i + 4));
                            String dtcByteA = check.substring(i, i + 2);
                            String dtcByteB = check.substring(i + 2, i + 4);
                            scannedByte[0] = Integer.parseInt(dtcByteA, 16);
                            scannedByte[1] = Integer.parseInt(dtcByteB, 16);
                            // The top two bits of the first byte pick the letter: 00 P, 01 C, 10
                            // B, 11 U. The low six bits and the second byte follow as two hex
                            // digits each. For example, 0133 gives P0133, and C123 gives top bits
                            // 11, so U, then 0xC1 & 0x3f = 01 and then 23, giving U0123.
                            if ((scannedByte[0] & 0xc0) == 0xc0)
                                constructEcu[j][1] = "U";
                            if ((scannedByte[0] & 0xc0) == 0x80)
                                constructEcu[j][1] = "B";
                            if ((scannedByte[0] & 0xc0) == 0x40)
                                constructEcu[j][1] = "C";
                            if ((scannedByte[0] & 0xc0) == 0x00)
                                constructEcu[j][1] = "P";
                            // Zero padding keeps each part at two digits, so a value of 5 becomes
                            // 05.
                            constructEcu[j][2] = Integer.toHexString(scannedByte[0] & 0x3f);
                            if (constructEcu[j][2].length() < 2)
                                constructEcu[j][2] = "0" + constructEcu[j][2];
                            if (constructEcu[j][2].length() == 2)
                                constructEcu[j][3] = Integer.toHexString(scannedByte[1]);
                            else
                                constructEcu[j][3] = Integer.toHexString(scannedByte[1]);
                            if (constructEcu[j][3].length() < 2)
                                constructEcu[j][3] = "0" + constructEcu[j][3];
                            concatEcu[j] = constructEcu[j][1] + constructEcu[j][2] + constructEcu[j][3];
                            i = i + step;
                            j = j + 1;
                        }
                        // Only the first ecuCount decoded codes are looked up, each against the
                        // whole dtcgen table, which is reopened for each code.
                        if (ecuCount!=0) {
                            for (int j = 0; j < ecuCount; j++) {
                                try {
                                    boolean ifFound = false;
                                    // Codes equal to P0000 produce no line at all.
                                    if (!concatEcu[j].toUpperCase().contains("P0000")) {
                                        InputStream htmlStream = getResources().openRawResource(R.raw.dtcgen);
                                        BufferedReader br = new BufferedReader(new InputStreamReader(htmlStream));
                                        resultDTC = resultDTC + "\n" + concatEcu[j] + "  ";

                                        while ((line = br.readLine()) != null) {
                                            String[] temp = line.split(",");
                                            // A table line matches when the code contains its
                                            // first field, ignoring case and surrounding spaces.
                                            // The second field of every matching line is appended,
                                            // and a code with no match gets the custom error codes
                                            // text.
                                            if (concatEcu[j].toUpperCase().contains(temp[0].toUpperCase().trim())) {
                                                resultDTC = resultDTC + temp[1];
                                                ifFound = true;
                                            }
                                        }
                                        if (!ifFound)
                                            resultDTC = resultDTC + "custom error codes";
                                        br.close();
                                    }
                                } catch (IOException | NullPointerException e) {
                                    // An IOException, or a null entry when ecuCount exceeds the
                                    // codes decoded, ends the lookup with the lines gathered so
                                    // far.
                                    Log.e(getClass().getCanonicalName(), e.getMessage(), e);
                                    break;
                                }
                            }
                        }
                        errorCode=resultDTC;
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        // A non-hex count or code, or a substring past the end of the reply,
                        // replaces any partial result with the fixed error text.
                        Log.d(TAG, "exception " + e.getMessage());
                        ecuCount = 0;
                        errorCode = "Error in reading error codes";
                    }
                } else {
                    errorCode = "Error in scanning error codes. " + check;
                }
                else
                    errorCode="Error in scanning error codes. " + check;
                // ATAR is sent whatever the scan gave, and resent up to five more times until the
                // reply contains OK.
                try {
                    adapterService.sendCommand("ATAR");
                    String replyAR = adapterService.readResponse();
                    for (int i = 0; ((!replyAR.contains("OK")) && (i < 5)); i++) {
                        adapterService.sendCommand("ATAR");
                        replyAR = adapterService.readResponse();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } //mboundservice n if
            else {
                errorCode = "";
            }
        } // service bound if
        else {
            errorCode = "";
        }

        return errorCode;
    }
    /**
     * Replaces setup.txt with the single record, because MODE_PRIVATE truncates the old content.
     * Callers must therefore pass every field, which they do by rebuilding the record from
     * readSetup. Write errors are only logged.
     */
    private void saveSetup (String record){ //save device address and selected realtime data to internal storage
        String FILENAME = "setup.txt";
        BufferedWriter BW = null;
        try {
            BW = new BufferedWriter(new OutputStreamWriter(openFileOutput(FILENAME,
                    Context.MODE_PRIVATE)));
            BW.write(record);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try{
                if(BW != null)
                    BW.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the raw pidlistlong2 table and keeps five columns per row in the order updateGauges
     * reads them: 0 name, 1 upper text, 2 lower text from source column 6, 3 lower limit from
     * column 4, and 4 upper limit from column 5. An IOException yields a table of zero rows, which
     * leaves the pickers with only the none entry and every gauge on 0 to 100.
     */
    public String[][] loadPidTable (){ //return array of string of available pid and description from
        //this obd scraper
        String[][] gaugeTable = new String [0][0];

        BufferedReader br = null;
        InputStream htmlStream = getResources().openRawResource(R.raw.pidlistlong2);
        br = new BufferedReader(new InputStreamReader(htmlStream));
        String[][] allElements;

        try {
            allElements = PluginReceiver1.PluginService.parseTable(br, ",");
            // Every source row needs at least seven columns, because column 6 is read.
            gaugeTable = new String [allElements.length][5];
                for (int i=0; i<allElements.length;i++) {
                    gaugeTable[i][0]=allElements[i][0];
                    gaugeTable[i][1]=allElements[i][1];
                    gaugeTable[i][2]=allElements[i][6];
                    gaugeTable[i][3]=allElements[i][4];
                    gaugeTable[i][4]=allElements[i][5];
                }
        }
        catch (IOException e) {
        }
        return gaugeTable;
    }
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception becomes false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * With Bluetooth off, it raises the enable prompt, whose result arrives in onActivityResult
     * with request code 0, and then calls updateGauges. With Bluetooth on, it lists the bonded
     * devices and, on a pick, stores the address in field 0 of the record and asks adapterService
     * to connect. When BLUETOOTH_CONNECT is not granted, it returns before prompting.
     */
    private void connectBluetooth (){ //create alertdialog for selecting of Bluetooth device
        Log.d(TAG, "in btconnect()");
        if (bluetoothAdapter==null){
            Toast.makeText(getApplicationContext(), "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
        } else {

            if (!bluetoothAdapter.isEnabled()) { //if bluetooth is disabled
                Intent btIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return;
                }
                startActivityForResult(btIntent, 0);  //ask user to enable Bluetooth
                Intent btIntent2 = new Intent();
                btIntent2.putExtra("item", "0");
                // setResult only sets the result this activity would hand back to its own caller.
                setResult(1, btIntent2);
                Log.d(TAG, "isbtenabled? "+btStatusMessage);
                updateGauges();
            } else {
                Log.d(TAG, "in btconnect() lepas select");
                AlertDialog.Builder builder;
                ArrayList<String> filteredNames = new ArrayList<String>();
                ArrayList<String> filteredDevice = new ArrayList<String>();
                ArrayList<String> nameAndDevice = new ArrayList<String>();
                int position =0;
                int selectedPnum=0;
                    // Bonded devices are shown as name and address; the one whose address contains
                    // the saved deviceAddress is preselected, and otherwise the first entry is.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {

                        // There are paired devices. Get the name and address of each paired device.
                        for (BluetoothDevice device : pairedDevices) {
                            String deviceName = device.getName();
                            String deviceHardwareAddress = device.getAddress(); // MAC address
                            filteredNames.add(deviceName);
                            filteredDevice.add(deviceHardwareAddress);
                            nameAndDevice.add(deviceName + "\n" + deviceHardwareAddress);
                            if (deviceHardwareAddress.contains(deviceAddress)) {
                                selectedPnum = position;
                            }
                            position++;
                        }
                    }

                Log.d(TAG,"selepas populate bt list");
                String [] filteredNamesArray = filteredNames.toArray(new String[0]);
                String [] filteredDeviceArray = filteredDevice.toArray(new String[0]);
                String [] nameAndDeviceArray = nameAndDevice.toArray(new String[0]);
                builder=new AlertDialog.Builder(MainActivity.this);
                builder.setSingleChoiceItems(nameAndDeviceArray, selectedPnum, new DialogInterface.OnClickListener() {
                    @Override //pick item from alertdialog
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG,"building alertdialog");
                        // The picked address is matched back to its BluetoothDevice in the same
                        // bonded set, stopping at the first equal address.
                        if (pairedDevices.size() > 0) {

                            // There are paired devices. Get the name and address of each paired device.
                            for (BluetoothDevice device : pairedDevices) {
                                String deviceHardwareAddress = device.getAddress(); // MAC address

                                if (deviceHardwareAddress.equals(filteredDeviceArray[which])) {
                                    selectedDevice = device;
                                    deviceAddress = filteredDeviceArray[which];
                                    String[] PrevReading = readSetup(); //read previous selected mmsocket, ecu slot cluster slot
                                    // Field 0 takes the new address, and the remaining fields are
                                    // carried over unchanged.
                                    String filedRecord = filteredDeviceArray[which];
                                    for (int i = 1; i < PrevReading.length; i++) { //include device address in the entry

                                            filedRecord = filedRecord + "," + PrevReading[i];
                                    }
                                    saveSetup(filedRecord); //save mmsocket and other selected pid or ecu name
                                    break;

                                }
                            }

                        }


                        dialog.dismiss();
                        Log.d (TAG,"dalam connecttoBT()  "+selectedDevice);
                        // The old worker is interrupted and waited for by busy-waiting, then
                        // stopWorker is cleared so the worker started by updateGauges can run.
                        stopWorker = true;
                        if (workerThread!=null) {
                            if (workerThread.isAlive())
                                workerThread.interrupt();
                            while (workerThread.isAlive());
                            stopWorker = false;
                        }
                        // updateGauges runs before connect; while bound it starts a worker whose
                        // loop does nothing until adapterService reports connected.
                        updateGauges();
                        adapterService.stopFindAdapter = false;
                        // stopFindAdapter is cleared so the service may search again; connect
                        // returns the text shown on the status line.
                        statusText = adapterService.connect(deviceAddress);
                        statusView.setText(statusText);
                    }
                });
                statusDialog=builder.create();
                statusDialog.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed with no action; every other item goes to the superclass.
        if (id == R.id.action_settings) {return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { //pick item from spinner


        // Stores the spinner position in modelSlot and the entry text in the next field, and
        // updates modelName, which readErrorCodes and queryErrorCodes branch on. It then stops the
        // worker, reconnects through the service with the new model when bound, and restarts the
        // gauges. Choosing the second entry, for example, writes 1 followed by its text.
        String thing = parent.getItemAtPosition(position).toString();
        String [] PrevData =readSetup();

        String filedRecord = PrevData[0];

        PrevData[modelSlot] = Integer.toString(position);
        PrevData[modelSlot+1] = thing;
        modelName = thing;
        for (int i=1;i<PrevData.length;i++)
        {
            filedRecord = filedRecord+","+PrevData[i];
        }
        saveSetup(filedRecord);
        Toast.makeText(parent.getContext(), "Vehicle model: " + thing, Toast.LENGTH_LONG).show();
        if (workerThread!=null) {
            stopWorker=true;
            if (workerThread.isAlive())
                workerThread.interrupt();
            while (workerThread.isAlive()) ;
            stopWorker = false;
        }
        if (serviceBound){
            // The service gets the new model name before connect is called.
            adapterService.modelName = modelName;
            adapterService.stopFindAdapter = false;
            statusView.setText("connecting...");
                    statusText = adapterService.connect(deviceAddress);
                    statusView.setText(statusText);
        }
        updateGauges();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Rotates letters by 13 within their case and digits by 5 within 0 to 9, and leaves other
     * characters as they are: a becomes n, N becomes A, 2 becomes 7 and 8 becomes 3. Applying it
     * twice returns the input. readErrorCodes passes the scan command and reply-prefix resources
     * through it before use.
     */
    public static final String rot13(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c >= 'a' && c <= 'm')
                c += 13;
            else if (c >= 'n' && c <= 'z')
                c -= 13;
            else if (c >= 'A' && c <= 'M')
                c += 13;
            else if (c >= 'A' && c <= 'Z')
                c -= 13;
            else if (c >= '0' && c <= '4')
                c += 5;
            else if (c >= '5' && c <= '9')
                c -= 5;
            sb.append(c);
        }
        return sb.toString();
    }
    /**
     * Applies the four gauge choices to the views and stops any running reader thread, both this
     * screen's and ShowData's. It then either reschedules itself one second later while the
     * service is unbound, or starts a new workerThread that polls the adapter. It is called from
     * timers, the worker's error path and UI handlers, so it may run off the UI thread, and the
     * scale changes are posted with runOnUiThread.
     */
    public void updateGauges ( ){ //method to update the gauges after new pids are selected
        // Needle animation interval and step factor are reset on all four gauges each call.
        gauge.setDeltaTimeInterval(8);
        gauge.setNeedleStepFactor(1f);
        gaugeLeft.setDeltaTimeInterval(8);
        gaugeLeft.setNeedleStepFactor(1f);
        gaugeRight.setDeltaTimeInterval(8);
        gaugeRight.setNeedleStepFactor(1f);
        gaugeCenter.setDeltaTimeInterval(8);
        gaugeCenter.setNeedleStepFactor(1f);
        String[][] gaugeTable;
        gaugeTable = loadPidTable();
        String [] gaugeName =new String[gaugeTable.length];
        String [] shortName = new String[gaugeTable.length];
        float [] lowerLimit= new float[gaugeTable.length];
        float [] upperLimit= new float[gaugeTable.length];
        String [] unit =new String[gaugeTable.length];

        for (int i=0;i<gaugeTable.length;i++){
            gaugeName[i]=gaugeTable[i][0];
            unit[i]=gaugeTable[i][2];
            // Limit columns must parse as floats; a non-numeric entry throws here.
            lowerLimit[i]=Float.parseFloat(gaugeTable[i][3]);
            upperLimit[i]=Float.parseFloat(gaugeTable[i][4]);
            shortName[i]=gaugeTable[i][1];

        }
        Log.d(TAG,"in setup() selected index "+selectedGauge);

        // An index equal to the table length is the picker's none entry; it, and any larger index,
        // gets blank labels and a 0 to 100 scale.
        if (selectedGauge<gaugeTable.length){
            this.upperLabel=shortName[selectedGauge];
            this.lowerLabel=unit[selectedGauge];
            min1=lowerLimit[selectedGauge];
            max1=upperLimit[selectedGauge];
        }
        else {
            this.upperLabel = "";
            this.lowerLabel = "";
            min1 = 0;
            max1 = 100;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // Value per nick is one hundredth of the range, so limits of 0 and 8000 give 80
                // per nick on a 120-nick dial with a major nick every 10.
                nickValue=(max1-min1)/100;
                gauge.setTotalNicks(120);
                gauge.setMajorNickInterval(10);
                gauge.setUpperText(MainActivity.this.upperLabel);
                gauge.setLowerText(lowerLabel);
                gauge.setMinValue(min1);
                gauge.setMaxValue(max1);
                gauge.setValuePerNick(nickValue);
            }
        });

        if (selectedGaugeLeft<gaugeTable.length) {
            this.upperLabelLeft = shortName[selectedGaugeLeft];
            this.lowerLabelLeft = unit[selectedGaugeLeft];
            min2 = lowerLimit[selectedGaugeLeft];
            max2 = upperLimit[selectedGaugeLeft];
        }
        else {
            this.upperLabelLeft = "";
            this.lowerLabelLeft = "";
            min2 = 0;
            max2 = 100;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                nickValue=(max2-min2)/100;
                gaugeLeft.setTotalNicks(120);
                gaugeLeft.setMajorNickInterval(10);
                gaugeLeft.setUpperText(upperLabelLeft);
                gaugeLeft.setLowerText(lowerLabelLeft);
                gaugeLeft.setMinValue(min2);
                gaugeLeft.setMaxValue(max2);
                gaugeLeft.setValuePerNick(nickValue);
            }
        });

        if (selectedGaugeCenter<gaugeTable.length) {
            this.upperLabelCenter = shortName[selectedGaugeCenter];
            this.lowerLabelCenter = unit[selectedGaugeCenter];
            min3 = lowerLimit[selectedGaugeCenter];
            max3 = upperLimit[selectedGaugeCenter];
        }
        else {
            this.upperLabelCenter = "";
            this.lowerLabelCenter = "";
            min3 = 0;
            max3 = 100;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                nickValue=(max3-min3)/100;
                gaugeCenter.setTotalNicks(120);
                gaugeCenter.setMajorNickInterval(10);
                gaugeCenter.setUpperText(upperLabelCenter);
                gaugeCenter.setLowerText(lowerLabelCenter);
                gaugeCenter.setMinValue(min3);
                gaugeCenter.setMaxValue(max3);
                gaugeCenter.setValuePerNick(nickValue);
            }
        });

        if (selectedGaugeRight<gaugeTable.length) {
            this.upperLabelRight = shortName[selectedGaugeRight];
            this.lowerLabelRight = unit[selectedGaugeRight];
            min4 = lowerLimit[selectedGaugeRight];
            max4 = upperLimit[selectedGaugeRight];
        }
        else {
            this.upperLabelRight = "";
            this.lowerLabelRight = "";
            min4 = 0;
            max4 = 100;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                nickValue=(max4-min4)/100;
                gaugeRight.setTotalNicks(120);
                gaugeRight.setMajorNickInterval(10);
                gaugeRight.setUpperText(upperLabelRight);
                gaugeRight.setLowerText(lowerLabelRight);
                gaugeRight.setMinValue(min4);
                gaugeRight.setMaxValue(max4);
                gaugeRight.setValuePerNick(nickValue);
            }
        });
        // The previous worker is interrupted and waited for with stopWorker held true, and the
        // flag is cleared afterwards so the next worker can loop.
        if (workerThread!= null ) { //for mainactivity OBDscrapeIntent and socket
            stopWorker=true;
            if (!workerThread.isInterrupted())
                workerThread.interrupt();

            Log.d(TAG,"in setup() closing old workerthred"+workerThread.isAlive()+workerThread.isInterrupted());
            while (workerThread.isAlive()) {stopWorker=true;}
            Log.d(TAG,"in setup() 2after closing old owrker thread");
            stopWorker = false;
        }
        // ShowData's static worker is also interrupted and waited for, so its reads have ended
        // before a new poll loop starts.
        if (ShowData.workerThread != null) { //for mainactivity OBDscrapeIntent and socket

            Log.d(TAG,"in setup() 3closing showdata thread"+ShowData.workerThread.isAlive()+ShowData.workerThread.isInterrupted());
            ShowData.workerThread.interrupt();
            while (ShowData.workerThread.isAlive()) {}
        }
        if (bluetoothAdapter!=null) {
            if (!bluetoothAdapter.isEnabled())
            {
                // Because of the pre-increment, only the first call that finds Bluetooth off, when
                // errorAttempts was 0, raises the enable request; errorAttempts is reset only in
                // onCreate.
                if (++errorAttempts<2)
                {// if bt is turned off, fix it.
                    Intent btIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // A missing BLUETOOTH_CONNECT permission returns here, before any worker or
                    // retry timer is set up.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        // TODO: Consider calling
                        //    ActivityCompat#requestPermissions
                        // here to request the missing permissions, and then overriding
                        //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                        //                                          int[] grantResults)
                        // to handle the case where the user grants the permission. See the documentation
                        // for ActivityCompat#requestPermissions for more details.
                        return;
                    }
                    startActivityForResult(btIntent, 0);
                    Intent btIntent2 = new Intent();
                    btIntent2.putExtra("item", "0");
                    setResult(1, btIntent2);
                }
            }
        }
        // Binding completes asynchronously after onResume, so until onServiceConnected sets
        // serviceBound this branch retries every second, unless torqueMode marks the screen as
        // paused or handed over.
        if (!serviceBound) {
            if (torqueMode == false) {
                if (setupTimer != null) {
                    setupTimer.cancel();
                }
                setupTimer = new Timer();

                setupTimer.schedule(new TimerTask() {
                    public void run() {
                        updateGauges();

                    }

                }, 1 * 1000);
            }
        }
        else {


            Log.d(TAG,"in setup() 4starting new thread");
            // Each pass reads the four current choices, so a change applies from the next pass.
            // While adapterService reports not connected, the pass reads nothing and the loop
            // checks again at once.
            workerThread = new Thread(new Runnable() {
                public void run()   {
                    long sTime=SystemClock.uptimeMillis();
                    Log.d(TAG,"setup() new thread 5dalamrun()"+stopWorker+adapterService.connected);
                    while(!(Thread.currentThread().isInterrupted()) && !stopWorker){
                        int gaugePids[]={selectedGauge, selectedGaugeLeft, selectedGaugeCenter, selectedGaugeRight};
                        if (adapterService.connected) {
                            connected=true;
                            // sTime starts when the thread starts, so the first code scan runs ten
                            // seconds in, and engineHealthView shows scanning.... until then.
                            if ((SystemClock.uptimeMillis()-sTime)> (10*1000)) {  //every 10000ms do scan function

                                sTime=SystemClock.uptimeMillis();
                                scanStatus=readErrorCodes();
                            }
                            try {
                                // readPids reads straight from the service's streams, with this
                                // activity as context.
                                String [][] gaugeReading=pidReader.readPids(MainActivity.this,gaugePids, adapterService.outputStream, adapterService.inputStream);
                                // Row 1 of the result holds the values for the four gauges in the
                                // order given in gaugePids.
                                reading1=Float.parseFloat(gaugeReading [1][0]); //gauge 0
                                reading2=Float.parseFloat(gaugeReading [1][1]); //gauge 1
                                reading3=Float.parseFloat(gaugeReading [1][2]); //gauge 2
                                reading4=Float.parseFloat(gaugeReading [1][3]); //gauge 3
                                // The four values and the latest scan text are applied together on
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        engineHealthView.setText(scanStatus);
                                        gauge.moveToValue(reading1);
                                        gaugeLeft.moveToValue(reading2);
                                        gaugeCenter.moveToValue(reading3);
                                        gaugeRight.moveToValue(reading4);
                                    }
                                });
                            } catch (IOException e) {
                                // A read failure ends this worker and shows connecting text. When
                                // Bluetooth is on, the service is asked to reconnect, and
                                // updateGauges is scheduled one second later to start a fresh
                                // worker.
                                Log.d(TAG, "setup() exception " + e.getMessage());
                                stopWorker = true;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        statusView.setText("connecting..");
                                        engineHealthView.setText("scanning....");
                                    }
                                });
                                if (bluetoothAdapter.isEnabled()) {
                                    adapterService.stopFindAdapter = false;
                                    adapterService.connect(deviceAddress);
                                }
                                e.printStackTrace();
                                if (setupTimer != null)
                                    setupTimer.cancel();
                                setupTimer = new Timer();
                                setupTimer.schedule(new TimerTask() {

                                    public void run() {
                                        updateGauges();
                                    }

                                }, 1 * 1000);
                            }
                        }
                    }
                    Log.d(TAG,"in setup after new thread 7stopped"+stopWorker);
                }

            });
            workerThread.start();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"dalam onactivity result "+Integer.toString(resultCode)+" "+Integer.toString(requestCode));
        // For request 1, the "item" extra is compared with paired device names, not addresses.
        if (requestCode == 1 && resultCode==RESULT_OK) {
            // Request 1 stores the item extra in deviceAddress and then selects the first bonded
            // device with that name.
            deviceAddress =  data.getStringExtra("item");
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                return;
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {

                // There are paired devices. Find the one whose name matches.
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName();

                    if (deviceName.equals(deviceAddress)) {
                        selectedDevice=device;
                        break;

                    }
                }

            }
        }
        //if bluetooth not enabled, open it, take action depend on what user choice.
        if (requestCode==0){
            // Request 0 is the Bluetooth enable prompt from connectBluetooth and updateGauges; an
            // accepted prompt is remembered so onBackPressed can turn Bluetooth off again.
            Log.d(TAG,"btooth request"+resultCode);
            if (resultCode==RESULT_OK) {
                // Only an accepted prompt sets the flag; a refusal leaves it as it was and shows
                // the message at once.
                btEnabledByApp = true;
                statusText = "bluetooth is ON";
                }
                else {
                    statusText = "bluetooth is not ON. Please switch ON bluetooth";
                    statusView.setText("bluetooth is not ON. Please switch ON bluetooth");
                }
        }
    }
    @Override
    public void onBackPressed() {
        // After the normal back handling, the service's search worker is told to stop and
        // interrupted. Bluetooth is disabled only when this screen's enable prompt was accepted
        // earlier.
        super.onBackPressed();
        if (adapterService!=null && adapterService.workerThread!=null) {
            adapterService.stopFindAdapter=true;
            Log.d(TAG,"onPause interrupting worker ");
            adapterService.workerThread.interrupt();
        }
        if (bluetoothAdapter!=null) {
            if (btEnabledByApp) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return;
                }
                bluetoothAdapter.disable();
            }
        }
    }
    /**
     * Last picker dialog created; each new picker replaces the reference.
     */
    AlertDialog statusDialog;
    private boolean serviceRunning = true;

    @Override
    protected void onPause() {
        // Releases what onResume set up: the service is disconnected and unbound, torqueMode stops
        // updateGauges from rescheduling, both timers are cancelled, the worker is ended and the
        // static socket and streams are closed if still connected.
        super.onPause();
        if (serviceBound) {
            adapterService.disconnect();
            serviceBound = false;
            unbindService(serviceConnection);
        }
        torqueMode = true;
        if (setupTimer!=null) {
            setupTimer.cancel();
        }
        if (dataTimer!=null) {
            dataTimer.cancel();
        }
        Log.d(TAG,"onPause "+workerThread+stopWorker+btSocket);
        if (workerThread!=null) { //for mainactivity OBDscrapeIntent and socket

            stopWorker=true;
            Log.d(TAG,"onPause interrupting worker ");
            workerThread.interrupt();
            // Busy-waits until the interrupted worker has left its loop.
            while (workerThread.isAlive()) {}
        }

        if (btSocket!=null) { //for mainactivity OBDscrapeIntent and socket
            if (btSocket.isConnected()) {
                try {
                    btSocket.close();
                    btOutput.close();
                    btInput.close();
                } catch (IOException e0) {
                }
            }
        }
        if (!serviceRunning) {
            final Intent serviceIntent = new Intent(this, InitiationService.class);
            stopService(serviceIntent);
            finish();}
        Log.d(TAG,"onPause complete ");
    }
    @Override
    protected void onResume(){
        // Loads the setup record, writing a default one on first run, into deviceAddress, the
        // model, the four gauge indices and the list items. It then starts and binds
        // OBDadapterService with the address and model, schedules updateGauges after one second,
        // and starts dataTimer to copy the service status to the status line every 500 ms while
        // bound.
        super.onResume();
        connected = true;
        torqueMode = false;
        // Reset here, then overwritten from field 3 of the record below.
        selectedGauge = 0;
        String [] PrevReading={"roi","oo"};
        //store mmsocket and gauge selection in file
        FileInputStream FIS=null;

        boolean firstRun=false;
        try {
            FIS = openFileInput("setup.txt");
        } catch (FileNotFoundException e) {
            firstRun=true;
            Log.d(TAG,"fileread fail");
            e.printStackTrace();
        }
        if (firstRun) {
            BufferedWriter BW = null;
            // Default record of eleven fields: an address, vehicle index 0, the model text, gauge
            // indices 1 to 4 and list items 1 to 4. Its model text does not contain 1.5, so the
            // six-character code layout applies.
            String overwrite = "00:0D:18:00:00:01,"+"0,"+"Perodua1.3,1,2,3,4,1,2,3,4";
            try {
                BW = new BufferedWriter(new OutputStreamWriter(openFileOutput("setup.txt",
                        Context.MODE_PRIVATE)));
                BW.write(overwrite);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try{
                    if(BW != null)
                        BW.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        if (FIS==null) {
            try {
                FIS = openFileInput("setup.txt");
            } catch (FileNotFoundException e) {
                Log.d(TAG, "file write fail");
                e.printStackTrace();
            }
        }
        BufferedReader BR = new BufferedReader(new InputStreamReader(FIS));
        Log.d(TAG,"onresume inputstream"+FIS.toString());
        String readString = null;
        StringBuffer SB = new StringBuffer();
        Log.d(TAG,"dlm true");
            try {
                // As in readSetup, the last line wins; lastLine holds null once the loop ends.
                while ( (readString =lastLine= BR.readLine()) != null ) {
                    PrevReading=readString.split(",");
                    SB.append(lastLine);
                }
                // Fields 0 to 6 are read at fixed positions here, while other handlers write
                // through the slot indices from resources; fields 1 and 3 to 6 must parse as
                // integers.
                deviceAddress = PrevReading[0];
                vehicleIndex = PrevReading[1];
                modelName = PrevReading[2];
                gaugeSelection1Text = PrevReading[3];
                selectedGauge = Integer.parseInt(gaugeSelection1Text);
                gaugeSelection2Text = PrevReading[4];
                selectedGaugeLeft = Integer.parseInt(gaugeSelection2Text);
                gaugeSelection3Text = PrevReading[5];
                selectedGaugeCenter = Integer.parseInt(gaugeSelection3Text);
                gaugeSelection4Text = PrevReading[6];
                selectedGaugeRight = Integer.parseInt(gaugeSelection4Text);
                // Setting the spinner may report that position to onItemSelected, which rewrites
                // the record and reconnects when bound.
                vehicleSpinner.setSelection(Integer.parseInt(vehicleIndex));
                // The array is as long as the whole record, but only its first length minus
                // listSlot entries are filled, and the rest stay null.
                selectedItems = new String [PrevReading.length];
                for (int i=listSlot;i<PrevReading.length;i++){
                    selectedItems[i-listSlot]=PrevReading[i];
                }
            } catch (IOException e1) {
                Log.d(TAG,"exception dlm read");
                e1.printStackTrace();
            } finally {
                try { BR.close(); } catch (IOException e) { e.printStackTrace(); }
            }

        Log.d(TAG,"on resume to start service"+modelSlot+listSlot);

        Intent intent = new Intent(this, OBDadapterService.class);
        intent.putExtra("device",deviceAddress);
        intent.putExtra("modelName", modelName);
        Log.d(TAG, "onresume Starting svc");
        // The service is both started and bound, so it keeps running after unbinding; serviceBound
        // becomes true only later, in onServiceConnected.
        startService(intent);
        Log.d(TAG, "onresume service started to binding");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "onresume bound"+serviceBound);
        Log.d(TAG,deviceAddress+gaugeSelection1Text+gaugeSelection2Text+gaugeSelection3Text+selectedItems[0]+selectedItems[1]+selectedItems[2]+selectedItems[3]+SB.toString());
        Log.d(TAG,"on resume "+deviceAddress+"and"+selectedDevice);
        // Earlier timers are cancelled before new ones are made, since the gauge pickers also call
        // onResume directly.
        if (setupTimer!=null) {
            setupTimer.cancel();
            setupTimer=null;
        }
        setupTimer = new Timer();
            setupTimer.schedule(new TimerTask() {
                public void run() {
                    updateGauges();
                }
            }, 1 * 1000);
        if (dataTimer!=null) {
            dataTimer.cancel();
            dataTimer=null;
        }
        dataTimer = new Timer();
        // After a one-second delay, it runs every 500 ms and updates the view only while bound.
        dataTimer.schedule(new TimerTask() {
            public void run() {
                if (serviceBound)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            statusView.setText(adapterService.status);
                        }
                    });
            }
        }, 1 * 1000, 500);


    }
    @Override
    protected void onStop()
    {
        // Repeats onPause's teardown, except that the worker is not interrupted: it is waited for
        // after stopWorker is set, so it ends at its next loop check.
        super.onStop();
        torqueMode = true;
        if (serviceBound) {
            adapterService.disconnect();
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (setupTimer!=null) {
            setupTimer.cancel();
        }
        if (dataTimer!=null) {
            dataTimer.cancel();
        }
        if (workerThread!=null) { //for mainactivity OBDscrapeIntent and socket

            stopWorker=true;
            while (workerThread.isAlive()) {}
        }

        if (btSocket!=null) { //for mainactivity OBDscrapeIntent and socket
            if (btSocket.isConnected()) {
                try {
                    btSocket.close();
                    btOutput.close();
                    btInput.close();
                } catch (IOException e0) {
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Latest readErrorCodes text, written by the worker every ten seconds and shown in
     * engineHealthView.
     */
    String scanStatus = "scanning....";

    /**
     * Chooses the scan command and expected reply prefix by whether modelName contains 1.5,
     * matching the two layouts in queryErrorCodes, and decodes both resources with rot13. It runs
     * on workerThread.
     */
    public String readErrorCodes() {
        String checkError="";
        if (modelName.contains("1.5")) {
            checkError = checkError + queryErrorCodes(rot13(getResources().getString(R.string.scancmd2)), rot13(getResources().getString(R.string.scanOK2)), null);
        }
        else {
            checkError = checkError + queryErrorCodes(rot13(getResources().getString(R.string.scancmd)), rot13(getResources().getString(R.string.scanOK)), null);
        }
        // The text is empty when the service is unbound or not connected, and when the reply holds
        // no codes or only P0000.
        if (checkError.length()==0)
        {
            checkError="no error code exist";}
        return checkError;
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the service instance
            OBDadapterService.LocalBinder binder = (OBDadapterService.LocalBinder) service;
            Log.d(TAG,"serviceconn() before bind ");
            // Sets the service reference and serviceBound, which the gauge restart, dataTimer and
            // click handlers check before they use adapterService.
            adapterService = binder.getService();
            serviceBound = true;
            Log.d(TAG,"serviceconn() after "+serviceBound);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; adapterService keeps its last reference.
            serviceBound = false;
        }
    };
    OBDadapterService adapterService;
    String btStatusMessage = null;
    /**
     * Set only when the user accepts the enable prompt; read by onBackPressed.
     */
    boolean btEnabledByApp;

    /**
     * Reads the four gauge values for the worker; its stopReading flag is set when the external
     * app is launched.
     */
    final ObdDataReader pidReader = new ObdDataReader();
}
