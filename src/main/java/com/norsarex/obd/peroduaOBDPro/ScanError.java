/*
 * Shows trouble codes and status read from a vehicle adapter through a bound OBDadapterService.
 * onResume binds the service and wires the four buttons; onServiceConnected stores the service and
 * sets bound; onPause disconnects and unbinds. The scan button calls readErrorCodes, which picks
 * its command by whether modelName contains "1.5", decodes two-byte codes into a letter plus four
 * hex digits, and looks each code up in a raw CSV table. The diagnosis button starts a repeating
 * Timer that queries four PIDs and tests status bits against a second CSV table. Work on other
 * threads passes text to the screen through handler, using the shared resultText field.
 */
package com.norsarex.obd.peroduaOBDPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import obd.norsarex.com.perodua.R;

public class ScanError extends Activity implements View.OnClickListener {
    // Decodes resource strings: ROT13 for letters, digits rotated by 5.
    public static final String rot13(String s) {
        StringBuffer sb  = new StringBuffer();
        int len = s.length();

        for(int i =0; i < len ; i++){
            int c = s.charAt(i);
            if (c >= 'a' && c <= 'm') {
                c += 13;
            }
            else if (c >= 'n' && c <= 'z') {
                c -= 13;
            }
            else if (c >= 'A' && c <= 'M') {
                c +=13;
            }
            else if (c >= 'N' && c <= 'Z') {
                c -=13;
            }

            else if ( (c >= '0' && c <= '4') ) {
                c +=5;
            }
            else if ( (c >= '5' && c <= '9') ) {
                c -=5;
            }
            sb.append((char)c);
        }

        return sb.toString();
    }

	/**
	 * Set true only in onServiceConnected and false on disconnect or in onPause; each adapter call
	 * below checks it first.
	 */
	boolean bound = false;

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.scan_button) {
			// Stops a running diagnosis timer so its repeating task cannot overwrite the scan
			// result.
			if (scanTimer!=null){
				scanTimer.cancel();
				scanTimer=null;
			}
			outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			outputView.setText("scan button pressed");
			scanStarted=true;
			scanning=true;
			// Runs on the UI thread, so the screen does not redraw during this second.
			waitOneSecond();
			scanPhase=0;
			
			// Must match the model test in onCreate, so a "1.5" model gets the second command and
			// reply pair.
			if (modelName.contains("1.5")){
				String comd=rot13(getResources().getString(R.string.scancmd2));
				String okRsp=rot13(getResources().getString(R.string.scanOK2));
				resultText=readErrorCodes(comd,okRsp,null);
			}else{
			String comd=rot13(getResources().getString(R.string.scancmd));
			String okRsp=rot13(getResources().getString(R.string.scanOK));
			resultText=readErrorCodes(comd,okRsp,null);
			}
			// readErrorCodes returns an empty string when the service is unbound or disconnected,
			// so that case also shows this message.
			if (resultText.length()<2){
				resultText= "No error codes exist";
			}
			handler.post(new Runnable() {
				public void run() {
					outputView.setText(resultText);
					Log.d("Torque","print from scan erro");
				}
			});
			
		}
		if (v.getId() == R.id.erase) {
			
			outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			if (scanTimer!=null){
				scanTimer.cancel();
				scanTimer=null;
			}
			// Only logs the command chosen in onCreate; nothing is sent to the adapter.
			Log.d(logTag,eraseCommand);
			resultText="Sorry, this feature is not available in this free version of the plugin.";
			handler.post(new Runnable() {
				public void run() {
					outputView.setText(resultText);
					Log.d("Torque","print from erase");
				}
			});
			
		}

		if (v.getId() == R.id.signal_status) {
           scanning=true;
           scanStarted=false;
           if (scanTimer!=null){
				scanTimer.cancel();
				scanTimer=null;
			}

			outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			// Both posts run in order on the UI thread, so the second text replaces the first at
			// once.
			handler.post(new Runnable() {
				public void run() {
					outputView.setText("checking signal status, please wait");
				}
			});
			handler.post(new Runnable() {
				public void run() {
					outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
					outputView.setText("sorry this feature is not available in this free version");
				}
			});

		}

		if (v.getId() == R.id.diagnosis_status) {
            if (scanTimer!=null){
				scanTimer.cancel();
				scanTimer=null;
			}
			outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			handler.post(new Runnable() {
				public void run() {
					outputView.setText("checking diagnosis status, please wait");
				}
			});
			
			// Each PID is sent in turn; its index i is also used to match rows in the CSV table.
			final String diagPID[]={"2211CC","2211CD","2211CE","2211CF"};
			// A one-element array lets the anonymous TimerTask assign the reader, because captured
			// locals must be final.
			final BufferedReader[] diagReader={null};

			scanTimer = new Timer();
			// The first run comes after 1000 ms, then one every 1500 ms, until another button or
			// onPause cancels the timer.
			scanTimer.schedule(new TimerTask() {
				public void run() {
					Log.d("Torque","masuk timer mmmmmmmmmmmmmmmmmm mmmmmmm ");
					try {
						resultText= "diagnosis status ";
						for (int i=0;i<4;i++){
							// The table is reopened for each PID because the reader is read to its
							// end and closed at the end of each pass.
							InputStream inputStream = getResources().openRawResource(R.raw.diagstatus1);
							diagReader[0] = new BufferedReader(
									new InputStreamReader(inputStream));
							Log.d("Torque","masuk dalam for loop"+i+"digstatlen"+diagPID.length);

							if (bound) {
								if (adapterService.connected==true) {
									Log.d("Torque","trying to talk to adapter");
									adapterService.sendCommand(diagPID[i]);
									adapterReply=adapterService.readResponse();
									int j=0;
									// A null reply is retried up to five more times. A send or
									// read IOException leaves the loop and is handled by the catch
									// below.
									while (adapterReply==null && j<5){
										adapterService.sendCommand(diagPID[i]);
										adapterReply=adapterService.readResponse();
										j++;
										Log.d("Torque", String.valueOf(adapterReply));
									}                              

								} else {
									resultText="OBD adapter is not connected.";
								}

							}
							
							resultText+="\n";
							
							// Lines are read only while a reply exists; adapterReply is a field,
							// so a reply from an earlier PID or an earlier run can still be used
							// here.
							while ((csvLine = diagReader[0].readLine()) != null && adapterReply!=null ) {
								
							    if (adapterReply.contains("62")){
							    csvFields = csvLine.split(",");
								Log.d("Torque","after csvLine "+csvFields[0]+"diagPID "+diagPID[i]+" "+i);
								// CSV columns are the PID, bit number, label, text for a clear
								// bit, and text for a set bit.
								if (diagPID[i].toUpperCase().contains(csvFields[0].toUpperCase().trim())) {
									resultText+=csvFields[2]+" : ";
					                bitMask=1;
									bitMask=bitMask<<Integer.valueOf(csvFields[1]);
									Log.d("Torque","statusRsp"+adapterReply);
									// Characters 6 and 7 of the trimmed reply are read as one hex
									// byte. For example, the reply "6211CC05" gives "05" = 5; with
									// bit column 2 the mask is 4, 5 & 4 = 4, so the set-bit text
									// is used.
									statusBit=Integer.parseInt(adapterReply.trim().substring(6, 8), 16) & bitMask;
									Log.d("Torque","parseInt"+Integer.parseInt(adapterReply.trim().substring(6, 8), 16)+" "+statusBit);
									if (statusBit==0){
										resultText+=csvFields[3] +"\n";
									}else {
										resultText+=csvFields[4] +"\n";
								   }
								}
							  }
							}Log.d("Torque","reader closing");
							diagReader[0].close();
						}
					} catch (IOException e) {
						Log.d("Torque","error b4 print");
						Log.e(getClass().getCanonicalName(),e.getMessage(), e);
					}
					// Set after the loop ends, so this notice is what the posted runnable shows.
					resultText="Sorry this feature is only available in full version of this plugin";
					handler.post(new Runnable() {
						public void run() {
							// Other buttons set scanTimer to null when they cancel it, so posts
							// still queued from a cancelled run leave the screen alone.
							if (scanTimer!=null){
							outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
							outputView.setText(resultText);
							}
						}
					});
				}
			}, 1000, 1500);
		}

	}

	String csvLine;
	String[] csvFields;
	Timer scanTimer;
	OBDadapterService adapterService;
   
	/**
	 * Spins on SystemClock.uptimeMillis instead of sleeping, holding the calling thread for about
	 * 1000 ms.
	 */
	public void waitOneSecond() {
		long startTime = SystemClock.uptimeMillis();
		long elapsedTime = 0L;
		while (elapsedTime < 1000) {
			elapsedTime = SystemClock.uptimeMillis() - startTime;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The cast works only for a binder returned by OBDadapterService in the same process.
			OBDadapterService.LocalBinder binder = (OBDadapterService.LocalBinder) service;
			Log.d("Showdata","trying to bind");
			adapterService = binder.getService();
			Log.d("Showdata","successbind");
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only called when the service connection is lost; onPause clears the flag itself
			// after unbinding.
			bound = false;
		}
	};

	String scanCommand;
	String eraseCommand;
    String  modelName;
    String scanOkReply;
    String eraseOkReply;
    /**
     * Gap in hex characters between code starts, set by readErrorCodes: 4 for "1.5" models, 6 for
     * others.
     */
    int step = 1;
	int flag = 0;
	int pending = 0;
    int scanPhase=0;
    String adapterReply=null;
    int statusBit;
    int bitMask=1;
	 
	String pendingText = "";
	String resultText = "";

	/**
	 * Sends one command and returns the reply. A failed send is only printed and the read is still
	 * tried; a failed read gives "" instead of null. A null from readResponse is passed on, and
	 * callers retry on it.
	 */
	public String getElmData(String command) {

		ReentrantLock adapterLock = new ReentrantLock();
		String res;
				
		adapterLock.lock();
		try {
			adapterService.sendCommand(command);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			res = adapterService.readResponse();
		} catch (IOException e) {
			e.printStackTrace();
			res = "";
		}

		adapterLock.unlock();

		return res;
	}
	

    String logTag = "ScanError";
	String blank = " ";

	/**
	 * Returns "" when the service is unbound or not connected; otherwise the result holds decoded
	 * codes with their descriptions, or an error message.
	 */
	public String readErrorCodes(String command1,String positiveRsp,String command2){
		String [][]errorReply=new String[50][10];
		String []errorCode=new String[50];
		int []byteValue=new int[5];
		String errorText="";
		if (bound){
			if (adapterService.connected==true) {
				// When command2 is given, it is sent up to six times in all until the reply
				// contains "OK".
				if (command2!=null){
					String res=getElmData(command2);
					int i=0;
			        if (res.contains("OK") ==false){
				    while (res.contains("OK") ==false && i<5){
					res=getElmData(command2);
					i++;//wait until command 2 sucess
			        }}
				}
				
				String dtcLong=getElmData(command1);
				int ij=0;
				while (dtcLong==null && ij<5){
					dtcLong=getElmData(command1);
					ij++;
				}

				int totalDTCs=0;
				int endLength=0;
				
				// The positive reply must appear within the first two characters before any
				// decoding is done.
				if (dtcLong!=null && dtcLong.length()>=2 && dtcLong.substring(0,2).contains(positiveRsp)) {
					String dtcHex=dtcLong.replace(",", "");
					dtcHex=dtcHex.replaceAll("\\s+","");
					dtcHex=dtcHex.trim();
					Log.d(logTag, "DTCLong " + dtcHex);
					// In the "1.5" layout, codes start at index 2 with no count field, and at most
					// one code is looked up when the reply is longer than four characters.
					if (modelName.contains("1.5")){
						endLength=dtcHex.length()-3;
						if (endLength >1){totalDTCs=1;}else{totalDTCs=0;}
						
						ij=2; step=4;
					} else {try {totalDTCs = Integer.parseInt(dtcHex.substring(2,4),16);}
					catch (NumberFormatException | StringIndexOutOfBoundsException e) {errorText="Error in reading error codes";}
					endLength = dtcHex.length() - 3;	
					ij=4; step=6;}
					int ik= 0;

					// Each code is four hex characters, which makes two bytes; in the count layout a
					// status byte follows each code.
					while (ij<endLength) {
						errorCode[ik]=new String(dtcHex.substring(ij, ij+4));
						String s1=dtcHex.substring(ij, ij+2);
						String s2=dtcHex.substring(ij+2,ij+4);

						ij=ij+step;//next error code value

						try{
							byteValue[0] = Integer.parseInt(s1, 16);
							byteValue[1] = Integer.parseInt(s2, 16);
						}catch(NumberFormatException e ){
							Log.d(logTag, "number "+e.getMessage());
						}
						// The top two bits of the first byte choose the letter. For bytes 0x01
						// 0x33, 0x01 & 0xC0 = 0 gives "P", 0x01 & 0x3F gives "01", and 0x33 gives
						// "33", so the code is "P0133"; a first byte of 0xC1 would give "U0133".
						if ((byteValue[0]&0xC0)==0xC0)
							errorReply[ik][1]="U";
						if ((byteValue[0]&0xC0)==0x80)
							errorReply[ik][1]="B";
						if ((byteValue[0]&0xC0)==0x40)
							errorReply[ik][1]="C";
						if ((byteValue[0]&0xC0)==0x0)
							errorReply[ik][1]="P";

						errorReply[ik][2] = Integer.toHexString(byteValue[0]&0x3F);
						if (errorReply[ik][2].length()<2){errorReply[ik][2] = "0" +errorReply[ik][2];}

						errorReply[ik][3] = Integer.toHexString(byteValue[1]);
						if (errorReply[ik][3].length()<2){errorReply[ik][3] = "0" +errorReply[ik][3];}
						errorCode[ik]=errorReply[ik][1]+errorReply[ik][2]+errorReply[ik][3];

						ik++;}
					try {
						String csvLine;
						String[] csvFields;
						
						// Only the first totalDTCs codes are looked up. A null entry there throws
						// a NullPointerException, which is logged and ends the lookup.
						for(int i=0; i< totalDTCs; i++){
							
							if (errorCode[i].toUpperCase().contains("P0000"))continue;
							InputStream inputStream1 = getResources().openRawResource(R.raw.dtcgen);
							BufferedReader csvReader = new BufferedReader(new InputStreamReader(inputStream1));
							errorText+="\n"+errorCode[i]+"  ";
							int flag=0;
							while ((csvLine = csvReader.readLine()) != null ) {
								csvFields=csvLine.split(",");
								String comparstring = errorCode[i].toUpperCase();

								// Any row whose first field appears inside the code adds its
								// description, so several matching rows are all appended.
								if (comparstring.contains(csvFields[0].toUpperCase().trim())==true) { 
									errorText=errorText+csvFields[1];
									flag=1;
								}

							}if (flag==0) errorText=errorText+"custom error codes";
							csvReader.close();
						}
						
					} catch (IOException ex) {
						Log.e(getClass().getCanonicalName(),ex.getMessage(), ex);
					}
					catch(NullPointerException exception){Log.e(getClass().getCanonicalName(),exception.getMessage(), exception);} 
					
				}
				// This replaces any decoded text when the reply is null or does not start with the
				// positive reply.
				if (dtcLong==null || dtcLong.indexOf(positiveRsp)!=0){

					errorText="Error in scanning error codes. "+dtcLong;
				}
				// Sends "ATAR" up to six times in all until the reply contains "OK".
				dtcLong=getElmData("ATAR");

				Log.d(logTag, "ATARsent response recvd" + dtcLong);
				ij = 0;
				// A null reply counts as one without "OK".
				while ((dtcLong == null || !dtcLong.contains("OK")) && ij < 5) {
					ij++;
					dtcLong = getElmData("ATAR");
				}
			
			}
			
		}

		return errorText;

	}
    private NumberFormat numberFormat;
    private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logTag, "plugin activity started oncreate");
		setContentView(R.layout.main);
		View mainView = LayoutInflater.from(this).inflate(R.layout.main, null);
		scanButton = findViewById(R.id.scan_button);
		eraseButton = findViewById(R.id.erase);
		diagnosisButton=findViewById(R.id.diagnosis_status);
		signalButton=findViewById(R.id.signal_status);
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		// Created on the main thread, so runnables posted to it from timer threads run on the UI
		// thread.
		handler = new Handler();
    	// This replaces the layout set above, so the buttons found earlier belong to a layout that
    	// is not displayed. onResume looks them up again against mainView.
    	setContentView(mainView);
    	modelName= getIntent().getStringExtra("modelName");

    	// Chooses which set of resource strings is used; the scan button makes the same test again
    	// when it runs.
    	if (modelName.contains("1.5")){
    		scanCommand=rot13(getResources().getString(R.string.scancmd2));
    		eraseCommand=rot13(getResources().getString(R.string.erasecmd2));
    		scanOkReply=rot13(getResources().getString(R.string.scanOK2));
    		eraseOkReply=rot13(getResources().getString(R.string.eraseOK2));
    	}
    	else{
    		scanCommand=rot13(getResources().getString(R.string.scancmd));
    		eraseCommand=rot13(getResources().getString(R.string.erasecmd));
    		scanOkReply=rot13(getResources().getString(R.string.scanOK));
    		eraseOkReply=rot13(getResources().getString(R.string.eraseOK));
    	}

	}
	boolean scanning;
	boolean scanStarted;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) // Calls when oprion
														// Menu is slected
	{
		int id = item.getItemId();
		if (id == R.id.instruction) {
			AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(this);
			alertDialBuilder.setTitle("Instructions");

			alertDialBuilder
					.setMessage("This plugin is for Perodua cars\n\n"
							+ "New vehicles with new engine such as Axia does not require any setup. Vehicles with older engines are supported by this plugin and requires special setup as below\n\n"
							+ "1. This plugin requires full access to OBD device. Check the 'Allow plugin full access' in Settings --> Plugins\n\n"
							+ "2. For 1.3 litre engines, create a new vehicle profile in Torque. Under Menu, select 'Vehicle Profile'. then click 'create new profile'..., \n\n"
							+ "3. Name the profile 'PERODUA1.3'. Scroll to the bottom and click 'Show advance settings'\n\n"
							+ "4. Scroll to the bottom. For 1.3 litre engines, in 'Preferred OBD Protocol' select 'ISO 14230(fast init,10.4baud)'\n\n"
							+ "5. Click 'Save'\n\n"
							+ "6. For 1.5 litre engines, create a profile, name it 'PERODUA1.5', but set the 'Preferred OBD Protocol' to 'ISO 15765-4CAN (11bit 500k baud).\n\n"
							+ "7. Create another vehicle profile and name it 'Blank' scroll to the bottom and 'Save'. Do not put any advanced settings\n\n"
							+ "8. Select the correct Perodua  vehicle profile you created earlier everytime you want scan by tapping on Menu --> 'Vehicle Profile'-->select the ones that you created. For other vehicles, use the 'Blank' profile.\n\n"
							+ "9. Create custom PIDs from Settings --> Manage extra PID/Sensors --> tap settings and select 'Add predefinedset'. Select 'Perodua PIDs'\n\n"
							+ "10. Now you are ready to use the Torque for scanning your car. Create new displays in 'Realtime Information' and select PIDs which starts with '{PERODUA}'");

			// create alert dialog
			AlertDialog alertDialog = alertDialBuilder.create();
			// The message TextView is looked up after show() so that the dialog has built its
			// views.
			alertDialog.show();
			((TextView) alertDialog.findViewById(android.R.id.message))
					.setTextSize(15);
		}
		if (id == R.id.about) {

			ImageView imageView = new ImageView(this);
			// Set the ImageView source to the logo drawable.
					 
			imageView.setImageResource(R.drawable.logo);

			AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(this);
			alertDialBuilder.setMessage(getResources().getString(
					R.string.app_label) + "\n Version:1.1.6\n\n");
			alertDialBuilder.setView(imageView);
			AlertDialog alertDialog = alertDialBuilder.create();
			alertDialog.show();
			TextView textViewmessage = alertDialog
					.findViewById(android.R.id.message);
			textViewmessage.setTextSize(30);

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	protected void onPause() {
		Log.d("Torque", "onPause");
		super.onPause();
		// Both timers are cancelled, but the fields keep their references; scanTimer stays
		// non-null here.
		if (resumeTimer!=null){
		resumeTimer.cancel();}
		if (scanTimer!=null){
			scanTimer.cancel();
		}
		
		if (bound) {
			// The adapter is disconnected before unbinding while adapterService is still valid.
			// bound is reset here because unbinding does not trigger onServiceDisconnected.
			adapterService.disconnect();
			unbindService(serviceConnection);
			bound = false;
		}

	}

	Button scanButton;
	Button eraseButton;
	Button signalButton;
	Button diagnosisButton;
	TextView outputView;
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "plugin activity started on resume " + modelName);
		// Looked up again here because the layout set last in onCreate is the one on screen.
		scanButton = findViewById(R.id.scan_button);
		eraseButton = findViewById(R.id.erase);
		diagnosisButton=findViewById(R.id.diagnosis_status);
		signalButton=findViewById(R.id.signal_status);
	    scanButton.setOnClickListener(this);
		eraseButton.setOnClickListener(this);
		diagnosisButton.setOnClickListener(this);
		signalButton.setOnClickListener(this);
		outputView = findViewById(R.id.textview2);
		Toast.makeText(getApplicationContext(),
				"Free version - limited PIDs. Get the paid version to read more data ",
				Toast.LENGTH_LONG).show();

		Intent intent = new Intent(this, OBDadapterService.class);
		Log.d(logTag, "binding");

		// The binding finishes later, so bound is usually still false when the next line logs it.
		boolean success = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		Log.d(logTag, "bound" + bound);
		scanning=false;
		scanStarted=false;
		if (success){
		// Schedules one refresh 1000 ms later, only when the bind request was accepted.
		resumeTimer = new Timer();
		    resumeTimer.schedule(new TimerTask() {
			public void run() {
				
				refreshDisplay();
			}
		}, 1000);}
	}

	private Timer resumeTimer;
	
	private void refreshDisplay() {
		// Runs on the timer thread; the view is only read here and changed inside the posted
		// runnables.
		final ProgressBar simpleProgressBar=findViewById(R.id.simpleProgressBar);

		runOnUiThread(new Runnable() {
			public void run() {
		        simpleProgressBar.setVisibility(View.VISIBLE);
		        signalButton.setEnabled(false);
		        eraseButton.setEnabled(false);
		        diagnosisButton.setEnabled(false);
		        scanButton.setEnabled(false);
			}
		});
		
		// Queued right after the first runnable, so the buttons are turned back on as soon as they
		// were turned off.
		runOnUiThread(new Runnable() {
			public void run() {
				 simpleProgressBar.setVisibility(View.INVISIBLE);
			      signalButton.setEnabled(true);
			      eraseButton.setEnabled(true);
			      diagnosisButton.setEnabled(true);
			      scanButton.setEnabled(true);
			}
		});
	   
		// Copies resultText now, so later changes to the field do not change what is shown.
		final String printText=resultText;
		handler.post(new Runnable() {
			public void run() {
				outputView.setText(printText);
				Log.d("Torque","print from minta");
			}
		});


	}
}
