/*
 * Bridges broadcasts from the Torque app to two short-lived services that talk to its remote
 * ITorqueService. A PID_QUERY broadcast starts PluginService. PluginService binds and checks the
 * version, then sends the PID definitions parsed from the raw pidlist resource, optionally runs a
 * link test, and unbinds and stops. An APP_LAUNCHED broadcast starts StartCommService, which binds
 * and polls every 3 seconds, sending setup commands until they succeed. The static connected flag
 * is shared by the receiver and both services in the same process. It decides whether
 * StartCommService still has setup to do and whether PluginService runs its link test.
 */
package com.norsarex.obd.peroduaOBDPro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.prowl.torque.remote.ITorqueService;

import obd.norsarex.com.perodua.R;

/**
 * Each action is tested separately, and an Intent carries one action, so at most one branch that
 * starts a service runs per broadcast.
 */
public class PluginReceiver1 extends BroadcastReceiver {
    String tag  = "pluginreceiver";
    /**
     * Used both as a log tag and as the profile name handed to sendPIDData; PluginService.onStart
     * resets it before each bind.
     */
    public static String profileName = "Perodua PIDs";//plugin name, so it can be identified within Torque


    public static boolean keepGoing = false;
    /**
     * Set true by an OBD_CONNECTED broadcast or a successful setup in StartCommService. Cleared by
     * APP_LAUNCHED, APP_QUITTING and a failed cmd2 check in sendPidData. Being static, it starts
     * false in every new process.
     */
    public static boolean connected = false;
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(tag, "Broadcast received:" + intent.getAction());
        if ("org.prowl.torque.PID_QUERY".equals(intent.getAction())) {
            // From Android O a service started with startForegroundService must call
            // startForeground soon after; PluginService.onStart does that before binding.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, PluginService.class));
            }
            else {
                context.startService(new Intent(context, PluginService.class));
            }
        }

        if ("org.prowl.torque.OBD_CONNECTED".equals(intent.getAction())) {
            connected =true;
            Log.d(tag, "isconn=" + connected);
        }

        if ("org.prowl.torque.APP_LAUNCHED".equals(intent.getAction())) {
            // Clearing the flag first makes the next StartCommService pass run setup instead of
            // taking the stop branch straight away.
            connected =false;
            Log.d(tag, "isconn=" + connected);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, StartCommService.class));
            }
            else {
                context.startService(new Intent(context, StartCommService.class));
            }
        }else if ("org.prowl.torque.APP_QUITTING".equals(intent.getAction())) {
            connected =false;
        }
    }

    /**
     * Binds to the remote service and, once bound, runs startCommunication repeatedly on a Timer
     * until connected is true; then it unbinds and stops itself.
     */
    public static class StartCommService extends Service {

        String tag  = "StartComm";
        protected ITorqueService torqueService;

        /**
         * Holds the one-shot Timer for the next pass; each pass replaces it, so only one pending
         * pass exists at a time.
         */
        Timer timer;
        /**
         * One pass of the setup loop. While connected is false it may send setup commands and
         * always schedules another pass 3000 ms later. Once connected is true it tears the service
         * down instead. The first pass runs from onServiceConnected and later passes run on the
         * Timer's thread.
         */
        public void startCommunication(){

            // The resource strings are stored ROT13/ROT5-transformed; rot13 is its own inverse, so
            // this yields the command text actually sent.
            final String cmd1 = PluginService.rot13(getResources().getString(R.string.cmd1));
            final String cmd2 = PluginService.rot13(getResources().getString(R.string.cmd2));
            final String cmd0 = PluginService.rot13(getResources().getString(R.string.cmd0)); //ATSP
            final String testcmd = PluginService.rot13(getResources().getString(R.string.testcmd));
            final String OBDOK = PluginService.rot13(getResources().getString(R.string.OBDOK));
            final String OBDerror = PluginService.rot13(getResources().getString(R.string.OBDerror));

            Log.d(tag, "StartTalk");
            try {

                //check connection
                if(!connected){
                    String[]respond0 = torqueService.getVehicleProfile();
                    // Setup is tried only when the profile text from getVehicleProfile() contains the vehprofile
                    // string and does not contain "CFE". Otherwise the timer still reschedules a
                    // later check.
                    if(Arrays.toString(respond0).toUpperCase().contains(getResources().getString(R.string.vehprofile)) && !Arrays.toString(respond0).toUpperCase().contains("CFE")){

                        Log.d(tag, "profile respond"+ Arrays.toString(respond0));
                        //try to connect to ECU
                        boolean isConntoECU=false;
                        // ij caps the outer attempts at 2. Each attempt sends cmd0 up to 3 times
                        // and cmd1 up to 3 times, so at most 12 commands go out per pass.
                        int ij=0;
                        // An empty array prints as "[]", which holds no "OK", so the loop body
                        // always runs at least once.
                        String[] CheckData = new String[0];
                        while(!Arrays.toString(CheckData).toUpperCase().contains("OK") && ij<2){
                            Log.d(tag, " in start talk kira"+ 0 );
                            Log.d(tag, "sending cmd0 (ATSP)");
                            CheckData = torqueService.sendCommand("", cmd0);
                            Log.d(tag, "cmd0 respond " + Arrays.toString(CheckData));
                            int j2=0;
                            // A reply counts as success when the printed array contains "OK"
                            // anywhere; each inner loop adds up to two resends.
                            while(!Arrays.toString(CheckData).contains("OK") && j2<2){
                                CheckData = torqueService.sendCommand("", cmd0);
                                j2++;
                            }

                            Log.d(tag, "sending cmd1(Atsh)");
                            CheckData = torqueService.sendCommand("", cmd1);
                            j2=0;
                            while(!Arrays.toString(CheckData).contains("OK")  && j2<2){
                                CheckData = torqueService.sendCommand("", cmd1);
                                j2++;
                            }

                            // Only the last cmd1 reply decides the result; cmd0 failing does not
                            // stop cmd1 being tried.
                            isConntoECU = Arrays.toString(CheckData).contains("OK");
                            ij++;

                            Log.d(tag, "checkdata respond" + Arrays.toString(CheckData));
                        }

                        // On failure connected stays false, so the pass scheduled below repeats
                        // the whole check.
                        if(isConntoECU ) {
                            connected = true;
                        }

                        Log.d(tag, "exit checkdata respond isconn " + connected);

                    }
                    //start scheduling; the timer that ran this call ends after it
                    if(timer!=null)
                        timer.cancel();
                    timer = new Timer();
                    Log.d(tag, "start timer for"+Arrays.toString(respond0)+ " "+connected);
                    // For example, when the profile does not match, no commands are sent and this
                    // task simply runs the check again 3 seconds later.
                    timer.schedule(new TimerTask(){
                        @Override
                        public void run() {
                            startCommunication();
                        }
                    }, 3000);
                }else{
                    // Reached on the pass after connected became true, so teardown comes up to 3
                    // seconds after a successful setup.
                    Log.d("isConntoEcu", torqueService.isConnectedToECU() + " tutup " + connected);
                    if(timer!=null)
                        timer.cancel();
                    //unbind torque service
                    unbindService(connection);
                    stopSelf();
                }
            } catch (Throwable t) {
                Log.e("Torque", t.getMessage(), t);
            }
        }

        /**
         * Shared by bindService and both unbindService calls in this service; it must be the same
         * instance for the unbind to match.
         */
        private ServiceConnection connection = new ServiceConnection() {
            /** Called when the connection to the remote service is established */
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                torqueService = ITorqueService.Stub.asInterface(service);

                try {
                    // When getVersion() returns a value below 17, only the toast is shown. No communication
                    // starts, and the service unbinds and stops.
                    if ( torqueService.getVersion() < 17) {
                        Log.d(profileName, "Your version of Torque is too old! - Please upgrade it!");
                        Toast.makeText(getApplicationContext(), "Your version of Torque is too old! - Please upgrade it!", Toast.LENGTH_LONG).show();
                        unbindService(connection);
                        stopSelf();
                        return;
                    }
                } catch (RemoteException e) {
                    Log.d(profileName, "error trying version!");
                    unbindService(connection);
                    stopSelf();
                    return;
                }

                // Starts the first pass directly on the binder callback, only after the version
                // check passed.
                startCommunication();

            }

            /** Called when the connection with the service disconnects unexpectedly */
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Cancelling stops any pending pass from running against the torqueService that is
                // cleared next.
                if(timer!=null)
                    timer.cancel();

                torqueService = null;
            }
        };

        @Override
        public void onStart(Intent intent, int startId) {
            // The default onStartCommand calls this onStart, so this runs for each start request.
            super.onStart(intent, startId);

            Log.d(tag, "Startcomm Service started");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "my_channel_01";
                String channelName = "Channel human readable title";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);

                Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(getApplicationInfo().icon);
                Notification notification = notificationBuilder.setContentTitle("").setCategory(null).setPriority(Notification.PRIORITY_LOW).setContentText("").build();
                // Foreground id 1 and channel "my_channel_01" are also used by PluginService;
                // re-creating an existing channel does not add a new one.
                startForeground(1, notification);
            }

            Intent intent2 = new Intent();
            intent2.setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
            // Flags 0 omit BIND_AUTO_CREATE, so the connection callbacks fire only while the
            // remote TorqueService exists.
            bindService(intent2, connection, 0);

        }


        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     *    Service that reads the PID list and sends it to Torque.
     */
    public static class PluginService extends Service {

        String tag  = "pluginservice";

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Set in onServiceConnected and used by sendPidData, which runs only after the version
         * check.
         */
        protected ITorqueService torqueService;

        private ServiceConnection connection = new ServiceConnection() {
            /** Called when the connection to the remote service is established */
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                torqueService = ITorqueService.Stub.asInterface(service);
                rot13("801000500876479");
                Log.d("Torque", "serviceconnection");

                try {
                    // When getVersion() returns a value below 17, the method returns before sendPidData.
                    // The service then unbinds and stops.
                    if ( torqueService.getVersion() < 17) {
                        Log.d(profileName, "Your version of Torque is too old! - Please upgrade it!");
                        Toast.makeText(getApplicationContext(), "Your version of Torque is too old! - Please upgrade it!", Toast.LENGTH_LONG).show();
                        unbindService(connection);
                        stopSelf();
                        return;
                    }
                } catch (RemoteException e) {
                    Log.d(profileName, "error trying version!");
                    unbindService(connection);
                    stopSelf();
                    return;
                }

                // sendPidData unbinds and stops the service itself, whether or not the send
                // succeeded.
                try {
                    Log.d("Torque", "keepgoing=" + keepGoing);
                    sendPidData();
                } catch (Throwable t) {
                    Log.e(profileName, "Error sending PID data:" + t.getMessage(), t);
                }
            }

            /** Called when the connection with the service disconnects unexpectedly */
            @Override
            public void onServiceDisconnected(ComponentName className) {
                torqueService = null;
            }
        };

        // checking if the service is already running or not
        public boolean isServiceRunning(Class<?> serviceClass) {
            // Matches by fully qualified class name; Integer.MAX_VALUE asks for every running
            // service the platform will report.
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }

            return false;
        }
        //ROT13 for letters, ROT5 for digits
        public static final String rot13(String s) {
            final StringBuffer buf = new StringBuffer();

            for (int i=0; i < s.length(); ++i) {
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
                    c +=5;
                else if (c >= '5' && c <= '9')
                    c -=5;
                buf.append(c);
            }

            return buf.toString();
        }
        private static final byte[] keyData = new byte[] {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };
        /**
         * Pads non-negative values to an even number of hex digits: 5 gives "05" and 255 gives
         * "ff". Negative values keep their sign and are never padded, so -16 gives "-10" and -5
         * gives "-5".
         */
        public static String toHexByte(int number) {
            String str = Integer.toString(number, 16);
            if (str.length()%2==1 && !str.startsWith("-"))
                str = "0" + str;
            return str;
        }

        /**
         * Parses a table from a text file.
         * @param in the {@link BufferedReader} to read the information from
         * @return a parsed table
         * @throws IOException if the BufferedReader cannot be read from
         */
        public static String[][] parseTable(BufferedReader in, String demilitor) throws IOException {
            /* Parse the table into a vector */
            Vector line;
            String str;
            Vector vec = new Vector();
            int maxcols = 0;
            while ((str = in.readLine()) != null) {
                // Skips comment lines starting with "#" and lines of 5 or fewer characters after
                // trimming, which also drops blank lines.
                if (!str.trim().startsWith("#") && str.trim().length() > 5) {
                    line = splitFields(str.trim(), demilitor);
                    vec.addElement(line);
                    if (line.size() > maxcols) maxcols = line.size();
                }
            }
            // The reader is closed here, so callers must not reuse it.
            in.close();

            // Rows are padded with "" to the widest row. For example, rows of 8 and 6 fields give
            // a 2x8 table whose second row ends in two "" cells; empty input gives a 0x0 array.
            String[][] ret = new String[vec.size()][maxcols];
            for (int i = 0; i < vec.size(); i++) {
                line = (Vector) vec.elementAt(i);
                int j = 0;
                for (; j < line.size(); j++)
                    ret[i][j] = (String) line.elementAt(j);
                for (; j < maxcols; j++)
                    ret[i][j] = "";
            }
            return ret;
        }

        /**
         * Splits the fields up in to a vector. Fields may be enclosed by speech marks if there are
         * delimiters in the data.
         * @param str string of data
         * @param demilitor the demilitor.
         * @return a Vector filled with fields of data.
         */
        public static Vector splitFields(String str, String demilitor) {
            Vector vec = new Vector();
            StringTokenizer tok;
            // The true flag makes the tokenizer return each delimiter as its own token, which is
            // how empty fields are detected.
            tok = new StringTokenizer(str, demilitor, true);
            String accum = "";
            boolean lastdemilitor = false;
            boolean lpaf = false;

            while (tok.hasMoreTokens()) {
                String token = (tok.nextToken()).trim();
                if (token.equals(demilitor) && !lpaf) {
                    // A leading delimiter or two delimiters in a row add an empty field, so "a,,b"
                    // gives ["a","","b"].
                    if (lastdemilitor || vec.size() == 0)
                        vec.addElement(new String());

                    lastdemilitor = true;
                    continue;
                }
                lastdemilitor = false;

                // Tokens are trimmed before this check, so whitespace around a delimiter is lost
                // even inside quotes.
                if (token.startsWith("\"") && !lpaf) {
                    accum = token.substring(1);
                    if (token.endsWith("\"") && token.length() > 1) {
                        token = accum.substring(0, accum.length() - 1);
                        accum = "";
                        lpaf = false;
                    } else
                        lpaf = true;
                } else if (lpaf)
                    if (!token.endsWith("\"")) {
                        accum += token;
                    } else {
                        token = accum + token.substring(0, token.length() - 1);
                        accum = "";
                        lpaf = false;
                    }
                // A field whose opening quote is never closed is never added.
                if (lpaf == false)
                    vec.addElement(token);
            }
            // A trailing delimiter adds a final empty field, so "a," gives ["a",""].
            if (lastdemilitor) vec.addElement(new String());
            return vec;
        }

        // Reads the PID list and passes it to Torque
        public void sendPidData() {
            final String cmd1 = rot13(getResources().getString(R.string.cmd1));
            final String cmd2 = rot13(getResources().getString(R.string.cmd2));
            final String cmd0 = rot13(getResources().getString(R.string.cmd0)); //ATSP
            final String testcmd = rot13(getResources().getString(R.string.testcmd));
            final String OBDOK = rot13(getResources().getString(R.string.OBDOK));
            final String OBDerror = rot13(getResources().getString(R.string.OBDerror));

            try {
                Log.d(tag, "Sending PID data");
                InputStream fstream = getResources().openRawResource(R.raw.pidlist);
                BufferedReader in = new BufferedReader(new InputStreamReader(fstream));

                // Each non-comment line of pidlist is one PID definition with comma-separated
                // fields.
                String[][] table = parseTable(in, ",");


                // The data is stored column-major: one array per field across all rows, in the
                // shape the sendPIDData() call takes. Each row of pidlist needs at least 8 columns. Column 2
                // must be hex, and columns 4 and 5 must be floats, or the whole send fails in the
                // catch below.
                String[][] pidColumns = new String[6][table.length];

                float[] sensmin = new float[table.length];
                float[] sensmax = new float[table.length];
                String[] cmpname = new String[table.length];
                String[] cmpval = new String[table.length];

                // Columns 0, 1, 3 and 6 go through rot13, column 2 is sent as a negated hex value,
                // columns 4 and 5 become the min and max floats, and column 7 is sent unchanged.
                for (int i1 = 0; i1 < table.length; i1++)
                {

                    pidColumns[0][i1] = rot13(table[i1][0]);
                    pidColumns[1][i1] = rot13(table[i1][1]);
                    // For example, "10" parses to 16 and is negated to -16, which toHexByte turns
                    // into "-10".
                    int PID_hex = Integer.parseInt(table[i1][2],16);
                    PID_hex = -PID_hex;	//the PID is sent negated
                    pidColumns[2][i1] = toHexByte(PID_hex);
                    pidColumns[3][i1] = rot13(table[i1][3]);
                    sensmin[i1] = Float.parseFloat(table[i1][4]);
                    sensmax[i1] = Float.parseFloat(table[i1][5]);
                    pidColumns[4][i1] = rot13(table[i1][6]);
                    pidColumns[5][i1] = table[i1][7];


                    cmpname[i1] = "";
                    cmpval[i1] = "";
                }

                // Reads row 1, so a table of fewer than two rows throws here and the send is
                // skipped through the catch below.
                Log.d(tag, "Sending PID data"+profileName+" "+pidColumns[0][1]+ " " + pidColumns[2][1]+table.length);

                // The order of the eight arrays must match the sendPIDData parameters; the min and
                // max arrays sit between the fourth and fifth string columns.
                torqueService.sendPIDData(profileName, pidColumns[0], pidColumns[1], pidColumns[2], pidColumns[3], sensmin, sensmax, pidColumns[4],  pidColumns[5]);

                String[] respond0 = torqueService.getVehicleProfile();
                // Same profile test as StartCommService: the upper-cased profile text must contain
                // the vehprofile string and must not contain "CFE".
                if(Arrays.toString(respond0).toUpperCase().contains(getResources().getString(R.string.vehprofile)) && !Arrays.toString(respond0).toUpperCase().contains("CFE")) {
                    Log.d(tag, "checking isconn " +connected);
                    // The link test runs only when a connection was already reported or set up;
                    // otherwise the service goes straight to the toast.
                    if (connected) {
                        Log.d(tag, "sending testcmd");
                        String[] CheckData = torqueService.sendCommand("", testcmd);
                        Log.d(tag, "testcmd respond " + Arrays.toString(CheckData));

                        // If the testcmd reply lacks the OBDOK text, cmd2 is tried once before the
                        // link is declared lost.
                        if (!Arrays.toString(CheckData).contains(OBDOK)) {
                            Log.d(tag, "sending cmd2 (ATFI)");
                            CheckData = torqueService.sendCommand("", cmd2);
                            Log.d(tag, "cmd2 respond" + Arrays.toString(CheckData) + " 0 isConn=" + connected);

                            if (!Arrays.toString(CheckData).contains("OK")) {
                                // Clearing the flag before restarting StartCommService makes its
                                // first pass run setup rather than stop.
                                connected = false;
                                //start service again
                                if(!isServiceRunning(StartCommService.class)){
                                    Log.d(tag, "restarting startcommservice");
                                    startService(new Intent(this, PluginReceiver1.StartCommService.class));
                                }
                            }
                        }
                    }
                    // Shown whenever the profile test passes, whether or not the link test ran or
                    // succeeded.
                    Toast.makeText(getApplicationContext(), "Free version - limited PIDs. Get the paid version to read more data.", Toast.LENGTH_LONG).show();
                }

            } catch (Throwable t) {
                Log.e("Torque", t.getMessage(), t);
            }

            // Kept in its own try so the service unbinds and stops even after a failed send, and
            // an error while unbinding is only logged.
            try {
                Log.d(profileName, "unbinding conn");
                unbindService(connection);
                Log.d(profileName, "unbinding conn done");
                stopSelf();
            } catch (Throwable t) {
                Log.e("Torque", t.getMessage(), t);
            }

        }
        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);

            Log.d(tag, "Plugin Service started");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "my_channel_01";
                String channelName = "Channel human readable title";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);

                Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(getApplicationInfo().icon);
                Notification notification = notificationBuilder.setContentTitle("").setCategory(null).setPriority(Notification.PRIORITY_LOW).setContentText("").build();
                startForeground(1, notification);
            }

            Intent intent2 = new Intent();
            intent2.setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
            // Flags 0 omit BIND_AUTO_CREATE, so sendPidData runs only when the remote
            // TorqueService exists; the returned flag is only logged.
            boolean successfulBind = bindService(intent2, connection, 0);
            Log.d(tag, "after service conn - successfulbind "+ successfulBind);
            profileName = "Perodua PIDs";
        }

    }


}
