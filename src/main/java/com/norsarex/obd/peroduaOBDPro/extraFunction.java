/*
 * Sends fixed command strings to the ECU through the bound OBDadapterService. onCreate shows a
 * warning dialog: Yes sends "1083" and resends it while the reply contains "7F", reporting the
 * result in messageView, and No finishes the activity. The fan toggle and the injector button send
 * a preset command chosen by toggle state or radio label, but only while the service is bound and
 * connected. onResume binds the service, bound turns true in the callback, and onPause sends "20"
 * when connected before disconnecting and unbinding.
 */
package com.norsarex.obd.peroduaOBDPro;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import obd.norsarex.com.perodua.R;

public class extraFunction extends AppCompatActivity {
    OBDadapterService service;
    boolean bound;
    Button disableInjButton,reEnterButton, exitButton;
    RadioGroup injectorGroup;
    RadioButton selectedRadio;
    ToggleButton fanToggle;
    TextView messageView;
    /**
     * Preset command strings passed unchanged to sendCommand. The injector handler picks one by
     * radio label, and the fan toggle picks one by its checked state.
     */
    String injector1Cmd = "30420702", injector2Cmd = "30420704", injector3Cmd = "30420708", injector4Cmd = "30420710", allInjOffCmd="30420701",
            allInjOnCmd="30420700", fanOnCmd="304A0701",fanOffCmd="304A0700";
    String logTag ="extraFuntion";

    /**
     * bound is set only here and cleared in onPause/onStop; onResume binds again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OBDadapterService.LocalBinder binder = (OBDadapterService.LocalBinder) service;
            Log.d("Showdata", "trying to bind");
            extraFunction.this.service = binder.getService();
            Log.d("Showdata", "successbind");
            extraFunction.this.bound=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            extraFunction.this.bound=false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_function);
        disableInjButton = findViewById(R.id.goDisableInj);
        injectorGroup = findViewById(R.id.disableInjGroup);
        fanToggle = findViewById(R.id.toggleButton);
        messageView = findViewById(R.id.messageText);
        reEnterButton = findViewById(R.id.reEnter);
        exitButton = findViewById(R.id.exitMode);

        // The dialog is built and shown before onResume binds the service. Because
        // setCancelable(false) is set, only Yes or No dismisses it.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("You are about to change some input/output value for the ECU. Enter this mode at your own risks. Continue?");
        builder1.setTitle("WARNING...!");
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    // If bound is still false when Yes is tapped, nothing is sent and messageView
                    // is left unchanged; the re-enter button runs the same exchange later.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Log.d(logTag,"starting mode 1083");
                        if (bound) {
                            if (service.connected) {
                                try {
                                    // Keep requesting mode 1083 while the ECU answers negatively
                                    service.sendCommand("1083");
                                    String reply = service.readResponse();
                                    // Resends "1083" up to 5 more times while the reply contains
                                    // "7F".
                                    for (int i = 0; reply.contains("7F") && i < 5; i++){
                                        service.sendCommand("1083");
                                        reply=service.readResponse();
                                    }
                                    // At most six sends happen, the first plus five retries. A
                                    // reply that still contains "7F" after the last one counts as
                                    // failure, as does an IOException.
                                    if(reply.contains("7F"))
                                    messageView.setText("Connection to ECU in this mode failed. Press re-enter mode to try again");
                                    else
                                        messageView.setText("ECU connected");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    messageView.setText("Connection to ECU in this mode failed. Press re-enter mode to try again");
                                }
                            }
                            else
                                messageView.setText("Bluetooth is not connected. Go back to main page");
                        }

                    }
                });
        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        Log.d(logTag,"exiting mode 1083");
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
        // The toggle has already flipped when this runs. If the send throws, it is flipped back so
        // it matches the last command sent. When the service is unbound or not connected, nothing
        // is sent and the toggle keeps its new state.
        fanToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bound  && service.connected){
                    if (fanToggle.isChecked()){
                        try {
                            service.sendCommand(fanOnCmd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            fanToggle.setChecked(false);
                        }
                        Log.d(logTag,"fan ON");
                    }
                    else
                    {
                        try {
                            service.sendCommand(fanOffCmd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            fanToggle.setChecked(true);
                        }
                        Log.d(logTag,"fan OFF");
                    }

                }

            }
        });

        disableInjButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioId = injectorGroup.getCheckedRadioButtonId();
                selectedRadio = findViewById(radioId);
                String selected = selectedRadio.getText().toString();
                // Labels are matched by substring in this order, and the first match wins. A label
                // matching none sends nothing, and a failed send is only printed.
                if (bound && service.connected){
                    try {
                        if (selected.contains("Injector1")) {
                            Log.d(logTag, "inj1 OFF");
                            service.sendCommand(injector1Cmd);
                        } else if (selected.contains("Injector2")) {
                            service.sendCommand(injector2Cmd);
                            Log.d(logTag, "inj2 OFF");
                        } else if (selected.contains("Injector3")) {
                            service.sendCommand(injector3Cmd);
                            Log.d(logTag, "inj3 OFF");
                        } else if (selected.contains("Injector4")) {
                            service.sendCommand(injector4Cmd);
                            Log.d(logTag, "inj4 OFF");
                        } else if (selected.contains("All inj ON")) {
                            service.sendCommand(allInjOnCmd);
                            Log.d(logTag, "all On");
                        } else if (selected.contains("All inj OFF")) {
                            service.sendCommand(allInjOffCmd);
                            Log.d(logTag, "all OFF");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


            }
        });
        // Repeats the Yes handler's exchange on demand, with up to six "1083" sends while replies
        // contain "7F". The "re-connecting..." text is replaced by the outcome and stays as is if
        // the service is unbound.
        reEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageView.setText("re-connecting...");
                if (bound) {
                    if (service.connected) {
                        try {
                            service.sendCommand("1083");
                            String reply = service.readResponse();
                            for (int i = 0; reply.contains("7F") && i < 5; i++){
                                service.sendCommand("1083");
                                reply=service.readResponse();
                            }
                            if(reply.contains("7F"))
                                messageView.setText("Connection to ECU in this mode failed. Press re-enter mode to try again");
                            else
                                messageView.setText("ECU connected");
                        } catch (IOException e) {
                            e.printStackTrace();
                            messageView.setText("Connection to ECU in this mode failed. Press re-enter mode to try again");
                        }
                    }
                    else
                        messageView.setText("Bluetooth is not connected. Go back to main page");
                }

            }
        });
        // Finishing triggers onPause, which sends "20" when connected and unbinds.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag,"exiting");
                finish();
            }
        });
    }
    /**
     * Binds on every resume because onPause unbinds. bound turns true only when onServiceConnected
     * runs, so each handler checks it first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OBDadapterService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends "20" only while connected and ignores an IOException from it. It then disconnects and
     * unbinds whether or not the send worked, and clearing bound makes later clicks send nothing
     * until the service is bound again.
     */
    @Override
    protected void onPause(){
        super.onPause();
        Log.d(logTag,"onPause start");
        if(bound) {
            if(service.connected)
                try {
                    service.sendCommand("20");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            service.disconnect();
            unbindService(serviceConnection);
            bound = false;
        }
        Log.d(logTag,"onPause ends");

    }

    /**
     * After onPause has run, bound is already false and this branch is skipped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(bound) {
            service.disconnect();
            unbindService(serviceConnection);
            bound = false;
        }

    }


}
