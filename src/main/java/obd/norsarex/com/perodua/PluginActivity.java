/*
 * Connects to Torque's remote service and drives OBD requests through it for one screen. onResume
 * loads the default command strings and binds. When binding is accepted, it schedules lockTorque
 * to run once, one second later. lockTorque requests access, picks a command set from the vehicle
 * profile and checks that the ECU answers. The buttons then start either a one-off scan thread
 * that calls scanErrorCodes or a repeating statusTimer, and these threads share resultText,
 * vehicleProfile and statusResponse. onPause cancels the timers, gives back the OBD lock when it
 * was granted or answered -2, and unbinds.
 */
package obd.norsarex.com.perodua;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsarex.obd.peroduaOBDPro.InitiationService;
import com.norsarex.obd.peroduaOBDPro.PluginReceiver1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.prowl.torque.remote.ITorqueService;

/**
 * Torque plugin screen: binds to the Torque service, takes exclusive OBD access, then runs
 * fault-code scans and status polls through it. The blocking work runs on Timer threads and a scan
 * thread, and UI updates go back through handler or runOnUiThread.
 */
public class PluginActivity extends Activity implements View.OnClickListener {


    private static final byte[] SALT = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Only the connection callbacks below set and clear this; lockTorque checks it for null before
     * each access request and while retrying.
     */
    private ITorqueService torqueService = null;
    private Button scanButton, eraseButton, diagnosisButton, signalButton;
    /**
     * vehicleProfile stays null until lockTorque reads it, and the scan button sends nothing while
     * it is null.
     */
    String vehicleProfile, resultText = ""; // text shown to the user, including error messages collected in the loops
    String extraText = "";
    TextView outputText;
    private Handler handler;
    private NumberFormat numberFormat;
    String response =" ";
    /**
     * accessResult starts at 1, a value onPause does not release on, so leaving before lockTorque
     * has asked for access releases nothing. retries is one counter shared by every retry loop in
     * lockTorque and is reset to 0 after each loop.
     */
    int accessResult = 1, retries = 0;
    int counter = 0;
    /**
     * Number of 4-digit groups parsed by the latest scanErrorCodes call; that call and the scan
     * thread both reset it to 0 first.
     */
    int dtcCount=0;
    /**
     * Raw reply to the last status PID sent, written by whichever status TimerTask is running.
     */
    String [] statusResponse = null;
    /**
     * bitMask is 1 shifted left by the bit index from a CSV line, and statusBit is the reply byte
     * ANDed with it, so only zero versus nonzero is used.
     */
    int bitMask = 1 , statusBit;
    private boolean active = true;
    /**
     * One-shot timer created in onResume that runs lockTorque off the UI thread; onPause cancels
     * it.
     */
    private Timer lockTimer;
    String [] csvFields;
    /**
     * Each of the four buttons cancels and nulls this before doing its own work, so at most one
     * status poll stays scheduled. The polls' posted updates check it for null, so a stopped poll
     * does not overwrite newer text.
     */
    Timer statusTimer;
    String csvLine;

    // bind service to connect to torque
    private ServiceConnection connection = new ServiceConnection() {

        // Called asynchronously some time after bindService returns. The proxy built here is what
        // lockTorque and the button handlers call.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            torqueService = ITorqueService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Once this is null, lockTorque's access retry loop stops.
            torqueService = null;
        }

    };

    /**
     * Compares the class name against every service ActivityManager reports as running. lockTorque
     * uses this twice: to decide whether to attempt a lock, and to choose the "start Torque"
     * message.
     */
    private boolean isServiceRunning(Class cls) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs on the lockTimer thread because every remote call blocks. It relies on onResume having
     * already assigned outputText and all four buttons. The buttons are disabled for the whole
     * attempt and re-enabled at the end whatever the outcome.
     */
    private void lockTorque() { // lock torque here
        final ProgressBar  simpleProgressBar = findViewById(R.id.simpleProgressBar);
        runOnUiThread(new Runnable() {
            public void run() {
                simpleProgressBar.setVisibility(View.VISIBLE);
                signalButton.setEnabled(false);eraseButton.setEnabled(false);diagnosisButton.setEnabled(false);scanButton.setEnabled(false);
            }
        });
        try {

            // No access is requested unless InitiationService is running; otherwise only the
            // message set further down is shown.
            if (isServiceRunning(InitiationService.class)) {

                try {
                    // Adds one more second before the first request, on top of the timer's
                    // one-second delay.
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {	e2.printStackTrace(); }

                handler.post(new Runnable() {
                    public void run() {
                        outputText.setText("Please wait...Checking to lock Torque.... Do not exit. Exiting now may disrupt the Plugin operation\n");
                    }
                });
                Log.d("Torque", "isConn from pluginAct " + PluginReceiver1.connected);
                // Torque's service not connected yet counts as refused access.
                accessResult = torqueService == null ? -1 : torqueService.requestAccess("OBD"); // request exclusive access to Torque
                // Up to 20 more requests follow the first, so at most 21 in all. A -2 answer is
                // followed by releasing the OBD lock before asking again.
                while (accessResult!= 0 && torqueService != null && retries < 20){ // try to access 20 times, else exit loop and print access denied error
                    if (accessResult == -2) {torqueService.releaseAccess("OBD", false);}
                    accessResult = torqueService.requestAccess("OBD");
                    retries++;
                }
                retries=0;

                if (accessResult == 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            outputText.setText("Torque is locked, checking OBD communication.....please wait");
                        }
                    });
                    // The reply is re-requested up to 5 more times until it contains "OK"; the
                    // code goes on even if it never does.
                    response= Arrays.toString(torqueService.sendCommand("", decode(getResources().getString(R.string.omitheader))));
                    while (!response.contains("OK") && retries < 5) {
                        response = Arrays.toString(torqueService.sendCommand("", decode(getResources().getString(R.string.omitheader))));
                        retries++;
                    }
                    retries=0;

                    // The profile is flattened to uppercase with whitespace removed, so the later
                    // substring checks for "1.5", "1.3" and "CFE" ignore case and spacing.
                    vehicleProfile = Arrays.toString(torqueService.getVehicleProfile()).toUpperCase().replaceAll("\\s+","");
                    // The second command set is chosen when the profile lacks the vehprofile
                    // resource text or contains "1.5"; otherwise the first set, the same one
                    // onResume loads. extraCmd is not reassigned in the second branch, so it keeps
                    // the value onResume gave it.
                    if(!vehicleProfile.contains(getResources().getString(R.string.vehprofile)) || vehicleProfile.contains("1.5")) {// vehicle profile check
                        headerCmd = decode(getResources().getString(R.string.header2));
                        testCmd = decode(getResources().getString(R.string.testcmd));
                        okResponse = decode(getResources().getString(R.string.OBDOK));
                        errorCmd = decode(getResources().getString(R.string.scancmd2));
                        protocolCmd = decode(getResources().getString(R.string.protocol2));
                        scanOk = decode(getResources().getString(R.string.scanOK2));
                        eraseOk = decode(getResources().getString(R.string.eraseOK2));
                        eraseCmd = decode(getResources().getString(R.string.erasecmd2));
                    } else {
                        headerCmd = decode(getResources().getString(R.string.cmd1));
                        extraCmd = decode(getResources().getString(R.string.cmd2));
                        testCmd = decode(getResources().getString(R.string.testcmd));
                        okResponse = decode(getResources().getString(R.string.OBDOK));
                        errorCmd = decode(getResources().getString(R.string.OBDerror));
                        protocolCmd = decode(getResources().getString(R.string.cmd0));
                        scanOk = decode(getResources().getString(R.string.scanOK));
                        eraseOk = decode(getResources().getString(R.string.eraseOK));
                        eraseCmd = decode(getResources().getString(R.string.erasecmd));
                    }

                    // A null reply is retried up to 5 more times before its text is checked.
                    String[] str = torqueService.sendCommand("", testCmd); //try sending test comand if the ECU responds
                    while (str==null && retries < 5){
                        str = torqueService.sendCommand("", testCmd);
                        retries++;
                    }
                    retries = 0;

                    response = Arrays.toString(str);
                    // Each round re-sends the protocol and header commands, plus extraCmd for
                    // "1.3" profiles, and then tests again. At most 5 rounds run.
                    while (!response.contains(okResponse) && retries < 5) {
                        torqueService.sendCommand("", protocolCmd);
                        torqueService.sendCommand("",headerCmd);

                        if (vehicleProfile.contains("1.3")) {torqueService.sendCommand("",extraCmd);}
                        response = Arrays.toString(torqueService.sendCommand("", testCmd));   // send test command again
                        retries++;

                    }

                    // Only failure writes resultText here; success leaves the field as it was.
                    if (!response.contains(okResponse)) {
                        resultText = "It seems that we cannot talk to the ECU. Make sure you allow Torque to initiate communication and you have selected the right vehicle profile. Please restart this plugin";
                    }


                }

                // This covers both a refused request and a service that disconnected during the
                // retries.
                if (accessResult!= 0) {
                    resultText = "cannot lock torque - please allow plugin to access torque by checking the 'Allow plugins full access' checkbox in Settings-->Plugins. Otherwise, check connectivity to dongle and restart this plugin";

                }

            }



            // When InitiationService is not running, this replaces any message set above.
            if (!isServiceRunning(InitiationService.class)) {
                resultText = "start Torque from PeroduaOBD app";
            }


        } catch (RemoteException e1) {
            // A RemoteException ends the attempt early, but the code after the catch still
            // re-enables the buttons and posts resultText.
            Log.e(getClass().getCanonicalName(), e1.getMessage(), e1);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                simpleProgressBar.setVisibility(View.INVISIBLE);
                signalButton.setEnabled(true);eraseButton.setEnabled(true);diagnosisButton.setEnabled(true);scanButton.setEnabled(true);
            }
        });

        // resultText is read once into a final local, so the posted Runnable shows the value held
        // at this point.
        final String message = resultText;
        handler.post(new Runnable() {
            public void run() {
                outputText.setText(message);
                Log.d("Torque","print from minta");

            }
        });
    }



    /**
     * Applies ROT13 to ASCII letters and shifts digits by 5 modulo 10, leaving every other
     * character unchanged. For example "a" becomes "n", "N" becomes "A", "7" becomes "2" and "-"
     * stays "-". Each mapping is its own inverse, so applying decode twice returns the input.
     * Every command and expected reply read from string resources passes through this.
     */
    public static final String decode(String s) {
        StringBuffer sb = new StringBuffer();
        // Loop through whole string
        for (int i=0; i<s.length(); i++) {
            // Get character of current index
            int c = s.charAt(i);

            // If it's a letter ROT13 it, digits are rotated by 5
            if (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'A' && c <= 'Z') c -= 13;
            else if (c >= '0' && c <= '4') c += 5;
            else if (c >= '5' && c <= '9') c -= 5;
            // Add the new character to the buffer
            sb.append((char) c);
        }
        return sb.toString();
    } // end of decode


    /**
     * Optionally sends stopCmd first, retrying until the reply contains "OK" (up to 5 more times),
     * then sends scanCmd. The reply is accepted only when okPrefix starts right after the "[" of
     * Arrays.toString, that is, at the start of the first element. Returns readable text. A
     * RemoteException is logged and whatever errstr held is returned.
     */
    public String scanErrorCodes(String scanCmd,String okPrefix,String stopCmd) {
        int errbidx = 0, numDTC = 0, erloop=0, endIdx=0;
        String [] error = new String [50]; // will store the raw 4-digit groups of the response
        String [][] eq = new String [50][10]; // will store each error code components
        String [] diffcodes =  new String [50]; // will store the error code
        int [] byteValue = new int[5];
        String errstr = "";
        dtcCount = 0;
        try{
            if (stopCmd!=null) {

                String [] diffresp = torqueService.sendCommand("", stopCmd); // stop command
                int subloop=0;
                String     stopResponse = Arrays.toString(diffresp);
                while (!stopResponse.contains("OK")&& subloop < 5) {
                    stopResponse = Arrays.toString(torqueService.sendCommand("", stopCmd)); // stop command

                    subloop++;
                }
            }

            String [] diffresp = torqueService.sendCommand("", scanCmd); // send scan command

            int i=0;
            while (diffresp==null && i < 5){
                diffresp = torqueService.sendCommand("", scanCmd);
                i++;
            }
            if(diffresp!=null && Arrays.toString(diffresp).indexOf(okPrefix)==1){
                String dtcHex = Arrays.toString(diffresp);
                // Flattens the reply. For example {"43 01", "01 33"} prints as "[43 01, 01 33]",
                // and after removing commas, brackets and whitespace it becomes "43010133".
                dtcHex = dtcHex.replace(",", "").replace("[", "").replace("]", "");
                dtcHex = dtcHex.replaceAll("\\s+","");
                dtcHex = dtcHex.trim();
                if (vehicleProfile.contains("CFE")){ // special treatment for CFE vehicles
                    // For CFE profiles, groups start at index 2 and are 4 digits apart. The count
                    // is fixed at 1 whenever anything remains, so only the first code is looked
                    // up.
                    endIdx = (dtcHex.length() - 3); // 3 additional characters at the end are skipped
                    numDTC = endIdx > 1 ? 1 : 0;
                    errbidx = 2;
                    erloop = 4;

                } else {
                    // For non-CFE profiles the count comes from hex digits 2-3 of the response,
                    // for example "03" gives 3 codes. Only numDTC codes are looked up, even if
                    // more groups were parsed. A reply too short to hold the count, "43" alone, holds none.
                    try { numDTC = (Integer.parseInt(dtcHex.substring(2, 4), 16)); } // get number of DTC from the results
                    catch (StringIndexOutOfBoundsException e) { numDTC = 0; }
                    // Groups start at index 4 and are 6 digits apart: 4 digits are read and the
                    // next 2 are skipped.
                    endIdx = (dtcHex.length() - 3); // 3 additional characters at the end are skipped
                    errbidx = 4;
                    erloop = 6;
                }
                // Worked case: "43010133000" has length 11, so endIdx is 8. The only group starts
                // at 4 and is "0133"; the next start, 10, is not below 8, so parsing stops.
                for (int loop = errbidx; loop < endIdx; loop += erloop) { // break down the response into error codes groups
                    error[dtcCount] = (new String(dtcHex.substring(loop, loop + 4))); // get the first 4 digits
                    String x1 = dtcHex.substring(loop, loop + 2);
                    String y1 = dtcHex.substring(loop + 2, loop + 4);
                    byteValue[0] = Integer.parseInt(x1, 16);
                    byteValue[1] = Integer.parseInt(y1, 16);
                    // The top two bits of the first byte choose the letter as in OBD-II: 00 P, 01
                    // C, 10 B, 11 U. The four tests cover every value, so exactly one matches.
                    if ((byteValue[0] & 0xC0) == 0xC0) {
                        eq[dtcCount][1] = "U";
                    }
                    if ((byteValue[0] & 0xC0) == 0x80) {
                        eq[dtcCount][1] = "B";
                    }
                    if ((byteValue[0] & 0xC0) == 0x40) {
                        eq[dtcCount][1] = "C";
                    }
                    if ((byteValue[0] & 0xC0) == 0x00) {
                        eq[dtcCount][1] = "P";
                    }

                    // The low 6 bits and the second byte become two-digit hex each. For 0x01 and
                    // 0x33 the result is "P0133". Integer.toHexString gives lowercase, which is
                    // why the lookup below compares in uppercase.
                    eq[dtcCount][2] = Integer.toHexString(byteValue[0] & 0x3F);
                    if (eq[dtcCount][2].length() < 2) {
                        eq[dtcCount][2] = "0" + eq[dtcCount][2];
                    }

                    eq[dtcCount][3] = Integer.toHexString(byteValue[1]);
                    if (eq[dtcCount][3].length() < 2) {
                        eq[dtcCount][3] = "0" + eq[dtcCount][3];
                    }
                    diffcodes[dtcCount] = eq[dtcCount][1] + eq[dtcCount][2] + eq[dtcCount][3];  // compile all components to become the error code
                    dtcCount++;
                }
                errstr = "Error Codes";
                // The loop is bounded by the count the ECU reported, not by dtcCount, the number
                // of groups actually parsed.
                for (int j = 0; j < numDTC; j++){ // get what the code means
                    try {
                        if (!(diffcodes[j].toUpperCase().contains("P0000"))) { //only display decoded errors if it is not a placeholder of no error
                            // The DTC CSV is reopened for each code. Every line whose first field
                            // is contained in the code appends its second field, so several lines
                            // can match. If none match, "custom error codes" is appended.
                            InputStream inStr = getResources().openRawResource(R.raw.dtcgen); // read from DTC list
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inStr));
                            errstr = errstr + "\n" + diffcodes[j] + "  ";
                            String line;
                            Boolean isnull = true;
                            while ((line = reader.readLine()) != null) {
                                String[] pid = line.split(",");  // get the error codes from each line
                                if (diffcodes[j].toUpperCase().contains(pid[0].toUpperCase().trim())) {
                                    errstr = errstr + pid[1].toString(); //concatenate error meaning
                                    isnull = false;
                                }
                            }
                            if (isnull == true){
                                errstr = errstr + "custom error codes";
                            }
                            reader.close();
                        }

                    } catch (IOException | NullPointerException e) {
                        Log.e(getClass().getCanonicalName(), e.getMessage(), e);
                        break;
                    }
                }
                // With a zero count, the final text is " no error code exists", replacing the
                // "Error Codes" header.
                if (numDTC ==0) {
                    errstr = "Error Codes";
                }
                if ((numDTC ==0) ){
                    errstr = " no error code exists";
                }
            }
            // A null or rejected reply replaces everything above. Arrays.toString(null) gives
            // "null", so the message then ends in "null".
            if ((diffresp==null || Arrays.toString(diffresp).indexOf(okPrefix)!=1)){ // error codes not available from ECU
                errstr= "Error in scanning error codes. "+ Arrays.toString(diffresp);
            }
            // This ATAR exchange runs after every scan outcome; the reply is re-requested up to 5
            // more times.
            String ataResp = Arrays.toString(torqueService.sendCommand("", "ATAR")); // send ATAR until the adapter answers OK
            i=0;
            while (!ataResp.contains("OK")&& i < 5) {
                ataResp = Arrays.toString(torqueService.sendCommand("", "ATAR"));
                i++;
            }
        } catch (RemoteException e1) {
            Log.e(getClass().getCanonicalName(), e1.getMessage(), e1);
        }
        return errstr;
    }//end of fault code scan



    @Override

    public void onClick(View v) {
        // Stops any status poll first, so its periodic posts cannot replace the scan result.
        if (v.getId() == R.id.scan_button) {

            if (statusTimer!=null) {
                statusTimer.cancel();
                statusTimer=null;

            }
            outputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            outputText.setText("scan button pressed");
            // The remote calls block, so the scan runs off the UI thread and posts its result.
            new Thread(new Runnable() {
                public void run() {
                    dtcCount = 0;
                    resultText = "";
                    // While lockTorque has not yet read the profile, the scan is skipped and an
                    // empty text is posted.
                    if (vehicleProfile != null) {
                        // Only a "1.5" profile selects the second scan command and OK reply here.
                        // stopCmd is null in both branches, so no stop command is sent.
                        if (vehicleProfile.contains("1.5")) {
                            String scanCommand =  decode(getResources().getString(R.string.scancmd2));
                            String scanOkReply =  decode(getResources().getString(R.string.scanOK2));
                            resultText = resultText + scanErrorCodes(scanCommand,scanOkReply,null);
                        } else {
                            String scanCommand =  decode(getResources().getString(R.string.scancmd));
                            String scanOkReply =  decode(getResources().getString(R.string.scanOK));
                            resultText = resultText + scanErrorCodes(scanCommand,scanOkReply,null);
                        }

                    }

                    handler.post(new Runnable() {
                        public void run() {
                            outputText.setText(resultText);
                            Log.d("Torque","print from scan erro");

                        }
                    });
                }
            }).start();
        }

        // Sends nothing to the adapter; it only stops polling and shows a fixed message.
        if (v.getId() == R.id.erase) {
            outputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            if (statusTimer!=null) {
                statusTimer.cancel();
                statusTimer=null;

            }
            resultText = "Sorry, this feature is not available in this free version of the plugin.";

            handler.post(new Runnable() {
                public void run() {
                    outputText.setText(resultText);
                    Log.d("Torque","print from erase");

                }
            });


        }

        // Polls three PIDs and maps bits of each reply byte to text from the signalstatus CSV.
        if (v.getId() == R.id.signal_status) {

            if (statusTimer!=null) {
                statusTimer.cancel();
                statusTimer=null;
            }
            outputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            handler.post(new Runnable() {
                public void run() {
                    outputText.setText("checking signal status, please wait" );


                }
            });
            final String [] diagPID = new String[] {"221147","221148", "221149"};
            statusTimer= new Timer();
            // The first run comes after 1 s and then repeats every 1 s on the timer thread, until
            // a button or onPause cancels it.
            statusTimer.schedule(new TimerTask() {
                public void run() {
                    Log.d("Torque", "masuk timer mmmmmmmmmmmmmmmmmm mmmmmmm ");
                    try {
                        resultText="";

                        resultText= resultText+"signal status ";
                        for (int i = 0; i < diagPID.length; i++) {
                            InputStream inStr1 = getResources().
                                    openRawResource(R.raw.signalstatus); // read from list of signal states
                            BufferedReader reader1 = new BufferedReader(new InputStreamReader(inStr1));

                            Log.d("Torque", "masuk dalam for loop" + i);


                            try {
                                Log.d("Torque", "trying to talk to adapter");

                                // A null reply is retried up to 5 more times. If a RemoteException
                                // is thrown, statusResponse keeps the reply from the previous PID
                                // or run.
                                statusResponse = torqueService.sendCommand("", diagPID[i]);
                                int tries=0;
                                while (statusResponse==null && tries < 5){
                                    statusResponse = torqueService.sendCommand("", diagPID[i]);
                                    tries++;
                                    Log.d("Torque", Arrays.toString(statusResponse));

                                }

                            } catch (RemoteException e) {
                                Log.e(getClass().getCanonicalName(), e.getMessage(), e);

                            }

                            resultText = resultText + "\n";
                            // CSV lines are read only while the reply contains "62", the
                            // positive-response byte for service 22 requests. Otherwise this PID
                            // adds only the newline above.
                            while ((csvLine = reader1.readLine()) != null && Arrays.toString(statusResponse).contains("62")) {
                                // Fields used: [0] PID, matched by containment; [1] bit index; [2]
                                // label; [3] text for a clear bit; [4] text for a set bit.
                                csvFields = csvLine.split(",");
                                Log.d("Torque", "after csvLine " + csvFields[0]+"diagPID "+ diagPID[i]+" "+i);
                                if (diagPID[i].toUpperCase().contains(csvFields[0].toUpperCase().trim()))
                                {
                                    resultText = resultText + csvFields[2] + " : ";
                                    bitMask=1;
                                    bitMask = (bitMask << Integer.parseInt(csvFields[1]));
                                    Log.d("Torque", "statusRsp"+Arrays.toString(statusResponse));

                                    // Characters 7–8 of the printed reply form the byte after "62"
                                    // and the PID. For "[62114705]" that byte is "05". Bit index 2
                                    // gives mask 4, and 5&4=4 picks field [4]. Bit index 1 gives
                                    // mask 2, and 5&2=0 picks field [3].
                                    statusBit=(Integer.parseInt(Arrays.toString(statusResponse).trim().substring(7,9),16))&bitMask;// get the status response
                                    Log.d("Torque", "parseInt"+
                                            Integer.parseInt(Arrays.toString(statusResponse).trim().substring(7,9),16) +" "+statusBit);


                                    if (statusBit ==0){
                                        resultText = resultText +csvFields[3]+"\n";
                                    }else {
                                        resultText = resultText +csvFields[4]+"\n";
                                    }

                                }

                            }
                            Log.d("Torque", "reader closing");
                            reader1.close();
                        }


                    } catch (IOException e) {
                        Log.d("Torque", "error b4 print");
                        Log.e(getClass().getCanonicalName(), e.getMessage(), e);
                    }

                    // The text posted is this fixed message, assigned after the loop and replacing
                    // what the loop built.
                    resultText="Sorry this feature is only available in full version of this plugin";
                    handler.post(new Runnable() {
                        public void run() {
                            // The update is skipped if another button has nulled statusTimer since
                            // this run started.
                            if (statusTimer!=null) {
                                outputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                outputText.setText(resultText);
                            }

                        }
                    });

                }
            }, 1000, 1000);// end of timer


        }

        // Same procedure as the signal poll, with four PIDs and the diagstatus1 CSV.
        if (v.getId() == R.id.diagnosis_status) {

            if (statusTimer!=null) {
                statusTimer.cancel();
                statusTimer=null;
            }
            outputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            handler.post(new Runnable() {
                public void run() {
                    outputText.setText("checking diagnosis status, please wait" );


                }
            });
            final String [] diagPID = new String[] {"2211CC","2211CD", "2211CE","2211CF"};
            statusTimer= new Timer();
            // The first run comes after 1 s and then repeats every 1.5 s.
            statusTimer.schedule(new TimerTask() {
                public void run() {
                    Log.d("Torque", "masuk timer mmmmmmmmmmmmmmmmmm mmmmmmm ");
                    try {
                        resultText="";

                        resultText= resultText+"diagnosis status ";
                        for (int i = 0; i < diagPID.length; i++) {
                            InputStream inStr1 = getResources().
                                    openRawResource(R.raw.diagstatus1); // read from list of diagnosis states
                            BufferedReader reader1 = new BufferedReader(new InputStreamReader(inStr1));

                            Log.d("Torque", "masuk dalam for loop" + i);


                            try {
                                Log.d("Torque", "trying to talk to adapter");

                                statusResponse = torqueService.sendCommand("", diagPID[i]);
                                int tries=0;
                                while (statusResponse==null && tries < 5){
                                    statusResponse = torqueService.sendCommand("", diagPID[i]);
                                    tries++;
                                    Log.d("Torque", Arrays.toString(statusResponse));

                                }

                            } catch (RemoteException e) {
                                Log.e(getClass().getCanonicalName(), e.getMessage(), e);

                            }

                            resultText = resultText + "\n";
                            while ((csvLine = reader1.readLine()) != null && Arrays.toString(statusResponse).contains("62")) {
                                csvFields = csvLine.split(",");
                                Log.d("Torque", "after csvLine " + csvFields[0]+"diagPID "+ diagPID[i]+" "+i);
                                if (diagPID[i].toUpperCase().contains(csvFields[0].toUpperCase().trim()))
                                {
                                    resultText = resultText + csvFields[2] + " : ";
                                    bitMask=1;
                                    bitMask = (bitMask << Integer.parseInt(csvFields[1]));
                                    Log.d("Torque", "statusRsp"+Arrays.toString(statusResponse));

                                    statusBit=(Integer.parseInt(Arrays.toString(statusResponse).trim().substring(7,9),16))&bitMask;// get the status response
                                    Log.d("Torque", "parseInt"+
                                            Integer.parseInt(Arrays.toString(statusResponse).trim().substring(7,9),16) +" "+statusBit);


                                    if (statusBit ==0){
                                        resultText = resultText +csvFields[3]+"\n";
                                    }else {
                                        resultText = resultText +csvFields[4]+"\n";
                                    }

                                }

                            }
                            Log.d("Torque", "reader closing");
                            reader1.close();
                        }


                    } catch (IOException e) {
                        Log.d("Torque", "error b4 print");
                        Log.e(getClass().getCanonicalName(), e.getMessage(), e);
                    }

                    resultText="Sorry this feature is only available in full version of this plugin";
                    handler.post(new Runnable() {
                        public void run() {
                            if (statusTimer!=null) {
                                outputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                outputText.setText(resultText);
                            }

                        }
                    });

                }
            }, 1000, 1500);// end of timer


        }

    }

    /**
     * setContentView runs twice, and the second call shows the separately inflated mainView. The
     * views on screen are therefore mainView's, and onResume looks them up again, replacing the
     * button references found here. handler is created on the main thread, so everything posted to
     * it runs there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Torque", "plugin activity started oncreate");
        setContentView(R.layout.main);

        LayoutInflater inflater = LayoutInflater.from(PluginActivity.this);
        View mainView = inflater.inflate(R.layout.main, null);

        scanButton = findViewById(R.id.scan_button);
        eraseButton = findViewById(R.id.erase);
        diagnosisButton = findViewById(R.id.diagnosis_status);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.mipmap.iclauncherfree);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        handler = new Handler();


        setContentView(mainView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The message TextView is looked up only after show(), because an AlertDialog builds
            // its content views when it is shown.
            case R.id.instruction:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Instructions");
                builder.setMessage("To run this as plugin in Torque Pro, launch Torque Pro from this app");
                AlertDialog dialog = builder.create();
                dialog.show();
                TextView textView = dialog.findViewById(android.R.id.message);
                textView.setTextSize(15);
                break;


            // Shows the app label and version text, with the logo image as the dialog's custom
            // view.
            case R.id.about:
                ImageView image = new ImageView(PluginActivity.this);
                image.setImageResource(R.drawable.logo);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(getResources().getString(R.string.app_label)+"\n Version:1.1.6"+"\n\n");
                builder1.setView(image);
                AlertDialog dialog1 = builder1.create();
                dialog1.show();
                TextView textView1 = dialog1.findViewById(android.R.id.message);
                textView1.setTextSize(30);

                break;

            default:
                break;
        }

        // The superclass result is returned even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }


    /**
     * onResume sets the defaults, and lockTorque may replace them with the second set depending on
     * the vehicle profile.
     */
    String headerCmd , extraCmd, testCmd,okResponse,errorCmd,protocolCmd,scanOk,eraseOk,eraseCmd; // decoded commands and expected responses

    /**
     * Cancelling the timers stops further scheduled lock attempts and polls before the lock is
     * released and the service unbound.
     */
    @Override
    protected void onPause() {
        Log.d("Torque", "onPause");
        super.onPause();
        if (lockTimer!=null) {lockTimer.cancel();}
        if (statusTimer != null) {statusTimer.cancel();}

        // -2 is included because lockTorque's retry loop can end with that value.
        if (accessResult == 0 || accessResult == -2) { // don't leave torque locked
            try {
                torqueService.releaseAccess("OBD", false); // release exclusive access to torque
            } catch (RemoteException e) {
                Log.e(getClass().getCanonicalName(), e.getMessage(), e);
            }
        }
        // Pairs with the bindService call made in every onResume.
        unbindService(connection);
    }

    @Override
    protected void onResume() { // when you go back to plugin, it should lock torque again

        super.onResume();
        Log.d("Torque", "plugin activity started on resume");


        headerCmd = decode(getResources().getString(R.string.cmd1));
        extraCmd = decode(getResources().getString(R.string.cmd2));
        testCmd = decode(getResources().getString(R.string.testcmd));
        okResponse = decode(getResources().getString(R.string.OBDOK));
        errorCmd = decode(getResources().getString(R.string.OBDerror));
        protocolCmd = decode(getResources().getString(R.string.cmd0));
        scanOk = decode(getResources().getString(R.string.scanOK));
        eraseOk = decode(getResources().getString(R.string.eraseOK));
        eraseCmd = decode(getResources().getString(R.string.erasecmd));


        // The views are looked up here, before the lock timer fires, because lockTorque updates
        // them.
        outputText = findViewById(R.id.textview2);
        scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(this);
        eraseButton = findViewById(R.id.erase);
        eraseButton.setOnClickListener(this);
        diagnosisButton = findViewById(R.id.diagnosis_status);
        diagnosisButton.setOnClickListener(this);
        signalButton = findViewById(R.id.signal_status);
        signalButton.setOnClickListener(this);

        Toast.makeText(getApplicationContext(),"Free version - limited PIDs. Get the paid version to read more data ",
                Toast.LENGTH_LONG).show();




        Intent intent = new Intent();


        intent.setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
        // Flags 0 mean no BIND_AUTO_CREATE, so binding does not start Torque's service itself.
        // When bindService returns false, no lock attempt is scheduled.
        if (bindService(intent, connection, 0)) {

            lockTimer = new Timer();
            // A one-shot run after 1 s, leaving time for onServiceConnected. If the proxy is still
            // null then, lockTorque records -1 and reports that Torque could not be locked.
            lockTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    lockTorque();
                }
            }, 1000);

        }

    }






}
