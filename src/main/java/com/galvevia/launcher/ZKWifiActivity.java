/*
 * Lets the user switch the display between hotspot ("direct") mode and Wi-Fi client ("network")
 * mode. updateStatusDisplay sets the toggle button's label from ZKWifiAP.getWifiAPState, and that
 * label decides which confirmation dialog appears. Confirming disables both buttons and starts an
 * AsyncTaskZk with the enable or disable command from Launcher. When taskFinishCallback runs, the
 * status is refreshed and the activity closes. The settings button opens the system Wi-Fi settings
 * and is enabled only while the hotspot is neither enabled nor enabling.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ZKWifiActivity extends Activity implements AsyncTaskClient{
	
	/**
	 * Holds the task started by the most recent confirmation; each confirmation replaces it.
	 */
	private AsyncTaskZk mTask;
	
	Button btnWifiAP;
	Button btnWifiSetting;
	/**
	 * The click handler compares the button text with turnOn to pick the direction, so the label
	 * written by updateStatusDisplay is what selects enable or disable.
	 */
	private final static String turnOn = "Change to Direct mode";
	private final static String turnOff = "Change to Network mode";
	
	boolean wasAPEnabled = false;
	
	private ProgressDialog pDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zkwifi);
		pDialog = new ProgressDialog(this);
		btnWifiAP = (Button) findViewById(R.id.wifiap);
		btnWifiSetting = (Button) findViewById(R.id.wifisetting);

		btnWifiAP.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
            	
            	// A turnOn label means the hotspot was last read as neither enabled nor enabling,
            	// so this branch offers to enable it.
            	if (btnWifiAP.getText().equals(turnOn)) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(ZKWifiActivity.this);
                    builder.setMessage("Changing to direct mode will setup this display as a Wifi access point, your phone's remote control connection will be disconnected. Are you sure you want to change to direct mode?")
                           .setCancelable(false)
                           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, final int id) {
                            	   					// Both buttons stay disabled until the activity
                            	   					// finishes in taskFinishCallback, so a second switch
                            	   					// cannot start while one is running.
                            	   					btnWifiAP.setEnabled(false);
                            	   					btnWifiSetting.setEnabled(false);
                            	   					Toast.makeText(ZKWifiActivity.this, "Turning WiFi AP on...", Toast.LENGTH_LONG).show();
                           	   						mTask = new AsyncTaskZk(ZKWifiActivity.this, ZKWifiActivity.this);
                           	   						// This activity is passed both as the context and as
                           	   						// the AsyncTaskClient whose taskFinishCallback
                           	   						// refreshes the status and closes the screen.
                           	   						mTask.execute(Launcher.m_cmdEnableAP);
                               }
                           })
                           .setNegativeButton("No", new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                               }
                           });
                    final AlertDialog alert = builder.create();
                    alert.show();
            	}
            	else {
                	
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ZKWifiActivity.this);
                    builder.setMessage("Changing to network mode will setup this display as a Wifi client, your phone's remote control connection will be disconnected. Are you sure you want to change to network mode?")
                           .setCancelable(false)
                           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, final int id) {
                            	   					btnWifiAP.setEnabled(false);
                            	   					btnWifiSetting.setEnabled(false);
                            	   					Toast.makeText(ZKWifiActivity.this, "Turning WiFi AP off...", Toast.LENGTH_LONG).show();
                           	   						mTask = new AsyncTaskZk(ZKWifiActivity.this, ZKWifiActivity.this);
                           	   						// Same flow as the enable branch, but with the
                           	   						// disable command.
                           	   						mTask.execute(Launcher.m_cmdDisableAP);
                               }
                           })
                           .setNegativeButton("No", new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                               }
                           });
                    final AlertDialog alert = builder.create();
                    alert.show();
                	
            	}
            }
        });
		
		btnWifiSetting.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(final View v) {
            	startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
		
		updateStatusDisplay();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		// Refreshes the label when the user comes back, for example from the system Wi-Fi settings
		// opened by the second button.
		updateStatusDisplay();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	private void updateStatusDisplay() {
		
		final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		final int wifiStatus = ZKWifiAP.getWifiAPState(wifiManager);
		
		// The constants are read after getWifiAPState has re-derived them, so they share the
		// offset of wifiStatus; any other value, including UNKNOWN (-1) when reflection fails,
		// counts as off and offers direct mode.
		if (wifiStatus != ZKWifiAP.WIFI_AP_STATE_ENABLED && wifiStatus != ZKWifiAP.WIFI_AP_STATE_ENABLING) {
			
			btnWifiAP.setText(turnOn);
			btnWifiSetting.setEnabled(true);
		} else {
			btnWifiAP.setText(turnOff);
			btnWifiSetting.setEnabled(false);
		}
		
		// Launcher.m_apEnabled is true only for a fully enabled hotspot; ENABLING already shows
		// turnOff but leaves the flag false.
		if (wifiStatus == ZKWifiAP.WIFI_AP_STATE_ENABLED) {
			Launcher.m_apEnabled = true;
		} else {
			Launcher.m_apEnabled = false;
		}
		
	}


	@Override
	public void taskFinishCallback(String cmd, String result) {
		updateStatusDisplay();
		Log.v("ZK", cmd + " " + result);
		// The status is refreshed before the screen closes, so Launcher.m_apEnabled reflects the
		// result of the switch.
		finish();
	}

}
