/*
 * Shows live readings for a chosen set of PID table rows. onCreate turns the "items" intent extra
 * into selectedPids and pre-ticks the picker from setup.txt. onResume sizes the parallel name,
 * value and unit arrays, binds OBDadapterService and schedules refreshData. refreshData retries
 * each second until the binding callback sets bound, then fills names and units from the service's
 * PID table and starts a worker thread that polls values through ObdDataReader and redraws the
 * list on the UI thread. Submitting the picker stops the worker, rewrites setup.txt and reruns
 * onResume; onPause and onStop unbind, cancel the timer and wait for the worker through the
 * stopping flag.
 */
package com.norsarex.obd.peroduaOBDPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import adapter.DataAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import obdreader.ObdDataReader;
import obd.norsarex.com.perodua.R;

public class ShowData extends Activity {

    /**
     * On connect, takes the service object from the LocalBinder and sets bound, which refreshData
     * checks to choose between retrying and starting the poller. On disconnect, bound is cleared,
     * so the worker skips its reads.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OBDadapterService.LocalBinder binder = (OBDadapterService.LocalBinder) service;
            Log.d("Showdata", "trying to bind");
            ShowData.this.service = binder.getService();
            Log.d("Showdata", "successbind");
            ShowData.this.bound=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ShowData.this.bound=false;
        }
    };

    /**
     * Replaces setup.txt in app-private storage with data; MODE_PRIVATE truncates rather than
     * appends, so the file holds only the latest data. I/O errors are only printed, so callers
     * cannot tell whether the write happened.
     */
    private void writeSetupFile(String data) {
        FileOutputStream outputStream ;
        OutputStreamWriter outputStreamWriter;
        BufferedWriter bufferedWriter = null;

        try{
            outputStream = openFileOutput("setup.txt",Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(outputStream);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(data);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally {
            try{
                if(bufferedWriter!=null)
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Restarts polling for the current selectedPids. It is called from Timer threads, so UI work
     * is posted with runOnUiThread. Any previous worker is stopped first, so the old and new
     * workers never both write into pidValues. If the service is not bound, the method reschedules
     * itself after 1000 ms instead of starting a worker.
     */
    public void refreshData(){
        if (workerThread!=null) {
            stopping =true;
            workerThread.interrupt();
            Log.d(logTag, "closing workerthred" + workerThread.isAlive() + workerThread.isInterrupted());
            // Spins until the worker's run method returns. The worker checks its interrupt flag
            // and stopping at the top of each pass, so it exits after its current read.
            while(workerThread.isAlive()){
                stopping =true;
            }
            // Cleared before the new worker starts; otherwise its loop condition would fail at
            // once.
            stopping =false;

        }
        if (bound) {
            try {
                // Each selected row supplies column 1 as the name and column 6 as the unit. For
                // example, selectedPids {4, 9} reads pidList[4][1] and pidList[9][1]. On
                // IOException the arrays keep what onResume allocated.
                String[][] pidList = service.readPidTable();
                for (int i = 0; i < selectedPids.length; i++) {
                    pidNames[i] = pidList[selectedPids[i]][1];
                    pidUnits[i] = pidList[selectedPids[i]][6];
                    pidValues[i] = 0;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        Log.d(logTag, "dataresponse2" + dataHeader+" "+"unitSel1 "+ (pidUnits.length > 0 ? pidUnits[0] : null));
        if (!paused) {
            // The worker later writes new readings into this same pidValues array and calls
            // notifyDataSetChanged on this adapter rather than building a new one.
            dataAdapter = new DataAdapter(this, pidNames, pidValues, pidUnits);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataList.setAdapter(dataAdapter);
                }
            });
        }

        Log.d(logTag, "after dataresponse2");
        if(!bound) {
            // Service not bound yet: try again in a second
            if (!paused) {
                // A cancelled Timer accepts no further tasks, so each retry schedules on a fresh
                // instance.
                refreshTimer.cancel();
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                }, 1 * 1000);
            }
        }else{
            // Polls the selected PIDs until interrupted or stopped
            workerThread =new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs until the thread is interrupted by refreshData, the picker's submit
                    // handler, onPause, onStop or onBackPressed, or until stopping is set.
                    while(!Thread.currentThread().isInterrupted()&&!stopping){
                        dataHeader = "realtime Data\n";
                        refreshCount++;
                        ObdDataReader pidReader=new ObdDataReader();
                        // Starts empty so that when readValues throws, the length check below
                        // skips the update and pidValues keep their previous readings.
                        String[][] dataResponse = new String[0][];
                        if (bound&&service.connected)
                        {
                            try {
                                dataResponse = pidReader.readValues(ShowData.this,selectedPids,service.commandCodes,service.commandUnits);
                            } catch (IOException e) {
                                Log.d(logTag, "dlm loop exception " + e.getMessage());
                                e.printStackTrace();
                            }
                            for (int i=0;i<pidNames.length;i++) {
                                // Row 1 of the response holds the readings in selectedPids order,
                                // so index i matches pidNames. For example, row 1 {"850","23.5"}
                                // yields pidValues {850.0, 23.5}. A non-numeric field makes
                                // parseFloat throw NumberFormatException, which nothing here
                                // catches.
                                if (dataResponse.length > 1) {
                                    pidValues[i] = Float.parseFloat(dataResponse[1][i]);
                                }
                            }
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    dataAdapter.notifyDataSetChanged();
                                    Log.d(logTag, "dalam uithread"+ service.connected);
                                }
                            });
                        }

                    }
                }
            });
            workerThread.start();
        }

    }

    /**
     * Returns the comma-separated fields of the last line of setup.txt. The first listStartIndex
     * fields are kept settings and the rest are PID row indices. For example, "a,b,4,9" with
     * listStartIndex 2 gives PIDs 4 and 9. A missing file or one with no lines returns {"l"}.
     */
    public String[] readSetupFile(){
        FileInputStream fis = null;
        String[] parsedStr = new String[]{"l"};
        try {
            fis = openFileInput("setup.txt");
        } catch (FileNotFoundException e) {
            Log.d(logTag, "fileread fail");
            e.printStackTrace();
            return parsedStr;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
        Log.d(logTag, "" + fis.toString());
        StringBuffer stringBuffer = new StringBuffer();
        String lines;
        try {
            // Each line replaces parsedStr, so only the last line's fields are returned;
            // stringBuffer gathers every line only for the log below.
            while ((lines = bufferedReader.readLine()) != null) {
                parsedStr = lines.split(",");
                stringBuffer.append(lines);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "len" + parsedStr.length + stringBuffer.toString());
        return parsedStr;
    }

    /**
     * Number of leading setup.txt fields that are not PID row numbers. It is read from the
     * listIndex string resource and used by both the pre-tick loop and the submit handler.
     */
    int listStartIndex;
    OBDadapterService service;
    ProgressBar progressBar;
    /**
     * stopping is read by the worker loop and set by refreshData, onPause and onStop; refreshData
     * clears it once the old worker has exited.
     */
    boolean bound,stopping;
    int selectedCount;
    String[] selectedItems;
    String[] pidNames ;
    float[] pidValues ;
    String[] pidUnits;
    Button pickButton;
    boolean[] checkedItems;
    AlertDialog pickDialog;
    /**
     * Row numbers into the PID table, in display order. pidNames, pidValues and pidUnits run
     * parallel to it and are reallocated to its length in onResume.
     */
    int[] selectedPids;
    static String dataHeader="";
    static int refreshCount;
    DataAdapter dataAdapter;
    /**
     * Static, so it outlives this instance; each path that replaces or tears down polling checks
     * it for null before interrupting.
     */
    static Thread workerThread;
    Timer refreshTimer;
    ListView dataList;
    private static String logTag = "showdata";
    private Handler uiHandler;
    boolean paused;
    /**
     * Non-null entries of the "items" extra become selectedPids in their original order; for
     * example, {"4", null, "9"} counts 2 and gives {4, 9}. The method then sizes checkedItems to
     * the raw PID table, ticks the rows saved in setup.txt and wires the picker button. Loading
     * data is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_data);
        uiHandler = new Handler();
        dataList = findViewById(R.id.simpleListView);
        pickButton = findViewById(R.id.pickData);
        progressBar=findViewById(R.id.progressBar);
        stopping=false;
        paused=false;
        selectedCount = 0;
        listStartIndex = Integer.parseInt(getResources().getString(R.string.listIndex));
        selectedItems = getIntent().getStringArrayExtra("items");
        for (int i=0;i<selectedItems.length;i++){
            if (selectedItems[i]!=null){ selectedCount++;}
        }
        selectedPids = new int[selectedCount];
        Log.d("starting" , "pilihan" + selectedItems.length + " " + selectedPids.length);
        for (int i = 0,j = 0;i<selectedItems.length;i++){
            if (selectedItems[i]!=null) {
                selectedPids[j] = Integer.parseInt(selectedItems[i]);
                Log.d(logTag, "piliham " + selectedItems[i] + " pilihan" + selectedPids[j]);
                j++;
            }
        }
        progressBar.setVisibility(View.VISIBLE);
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.pidlistlong2);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String[][] list = PluginReceiver1.PluginService.parseTable(reader,",");
            checkedItems = new boolean[list.length];
            Log.d(logTag, "arrlength" + list.length);
            reader.close();
            String[] parsedStr=readSetupFile();
            // Fields from listStartIndex on are parsed as row numbers into checkedItems. A
            // non-numeric or out-of-range field throws an unchecked exception that the IOException
            // handler below does not catch.
            for (int i=listStartIndex;i<parsedStr.length;i++){
                Log.d(logTag, "arrlength" + i+" "+parsedStr[i]);
                checkedItems[Integer.parseInt(parsedStr[i])] = true;
            }
        }
        catch (IOException e){
            Log.d(logTag, "exception"+e.getMessage());
            Toast.makeText(getApplicationContext(),"exception in showdata"+e.getMessage(),Toast.LENGTH_LONG).show();
        }

        // Each click rereads the raw table and shows column 0 of each row as a label. The dialog
        // works on the shared checkedItems, so ticks from earlier openings remain.
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Integer> selectedList = new ArrayList<>();
                InputStream inputStream = getResources().openRawResource(R.raw.pidlistlong2);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowData.this);
                try {
                    String[][] list = PluginReceiver1.PluginService.parseTable(reader,",");
                    String[] listShow = new String[list.length];
                    for (int i = 0; i<list.length; i++){
                        listShow[i] = list[i][0];
                    }
                    builder.setMultiChoiceItems(listShow, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checkedItems[which] = isChecked;
                            Log.d(logTag, "value " + which + selectedList.size());
                        }
                    });
                    // Builds the new setup line from the first listStartIndex saved fields plus
                    // each ticked row number in ascending order. For example, saved "a,b,4" with
                    // listStartIndex 2 and rows 3 and 7 ticked writes "a,b,3,7". With nothing
                    // ticked, selectedPids becomes empty, setup.txt is not written and onResume is
                    // not called.
                    builder.setPositiveButton("submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The worker, if one has started, must be finished before selectedPids is replaced.
                            if(workerThread!=null && !workerThread.isInterrupted()){
                                Log.d(logTag, "thread");
                                workerThread.interrupt();
                                // Spins until the worker's run method returns, so no poll reads
                                // selectedPids while it is replaced.
                                while(workerThread.isAlive())
                                {}
                                Log.d(logTag, "thread");
                            }
                            Log.d(logTag, "miu "+checkedItems.length);
                            for (int i = 0; i<checkedItems.length; i++){
                                if (checkedItems[i]) {
                                    selectedList.add(i);
                                    Log.d(logTag, "miu "+i);
                                }
                            }
                            Integer[] selectedArray = selectedList.toArray(new Integer[selectedList.size()]);
                            String[] parsedStr=readSetupFile();
                            // Field 0 is copied unconditionally, so even with listStartIndex 0 the
                            // first saved field stays ahead of the new row numbers.
                            String tempobuff=parsedStr[0];
                            for(int i1 =1;i1<listStartIndex;i1++){
                                tempobuff = tempobuff + "," + parsedStr[i1];
                            }
                            selectedPids = new int[selectedList.size()];
                            Log.d(logTag, "soze "+ selectedList.size()+selectedPids.length);
                            if (selectedList.size()>0) {
                                for (int i = 0;i<selectedArray.length; i++){

                                    selectedPids[i] = selectedArray[i];
                                    tempobuff =tempobuff + "," + selectedPids[i];
                                }
                                Log.d(logTag, "tempobuff" + tempobuff);
                                writeSetupFile(tempobuff);
                                // Called directly to resize the parallel arrays to the new
                                // selection, bind again and schedule refreshData.
                                onResume();
                            }
                        }
                    });


                    reader.close();
                    pickDialog = builder.create();
                    pickDialog.show();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(),"exception "+e.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Only interrupts the worker; the onPause and onStop that follow finishing set stopping and
     * wait for it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(workerThread!=null){
            workerThread.interrupt();
        }
    }
    /**
     * Setting paused keeps refreshData from installing a new adapter or rescheduling itself. The
     * service is disconnected and unbound before the worker is stopped, and the method returns
     * only after the worker's run method has returned.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        progressBar.setVisibility(View.VISIBLE);
        dataList.setEnabled(false);
        if(bound) {
            service.disconnect();
            unbindService(serviceConnection);
            bound = false;
        }
        stopping =true;
        if(refreshTimer!=null){
            refreshTimer.cancel();
            refreshTimer=null;
        }
        if (workerThread!=null){
            stopping=true;
            Log.d(logTag,"onPause b4 closing workerthread null?"+workerThread);
            workerThread.interrupt();


            Log.d(logTag,"onPause closing workerthread ?"+workerThread);
            while (workerThread.isAlive()){

            }
            Log.d(logTag,"ONPause after wthread ?"+workerThread);
        }

    }
    /**
     * Reallocates the parallel arrays to selectedPids.length and binds the service. bound turns
     * true only later, in onServiceConnected, so the timed refreshData runs 1000 ms later and
     * keeps retrying until then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (refreshTimer!=null){
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshCount++;
        dataHeader = "realTime Data \n";
        Log.d(logTag, "b4response" + selectedPids.length);
        pidNames = new String[selectedPids.length];
        pidValues = new float[selectedPids.length];
        pidUnits = new String[selectedPids.length];
        Log.d(logTag, "onstart");
        Intent intent = new Intent(this, OBDadapterService.class);
        Log.d(logTag, "binding");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(logTag, "bound"+bound);
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshData();
            }
        }, 1 * 1000);

    }


    /**
     * Repeats the onPause teardown. After onPause, bound is false and refreshTimer is null, so
     * those branches are skipped, and the worker wait ends at once if the thread has already
     * exited.
     */
    @Override
    protected void onStop() {
        super.onStop();
        paused= true;
        if(bound) {
            service.disconnect();
            unbindService(serviceConnection);
            bound = false;
        }
        stopping =true;
        Log.d(logTag,"on Stop, timer= "+refreshTimer);
        if(refreshTimer!=null){
            refreshTimer.cancel();
            refreshTimer=null;
        }
        if(workerThread!=null){
            workerThread.interrupt();
            while(workerThread.isAlive())
            {}
        }
        Log.d(logTag,"ONStop after timer cancel"+refreshTimer);
    }



}
