/*
 * Runs one of three Wi-Fi commands off the UI thread: polling for the local IP address, or
 * switching the access point on or off through ZKWifiAP. The command is the first execute
 * argument. The result is kept in m_result instead of being returned, and onPostExecute passes the
 * command and result to the client on the UI thread. The IP command requires the activity to be a
 * Launcher.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncTaskZk extends AsyncTask<String, Integer, String>
{
	AsyncTaskClient 	m_client;
	Activity			m_activity;
	String				m_command;
	String				m_result;

	AsyncTaskZk(Activity activity, AsyncTaskClient client)
    {
		m_client = client;
		m_activity = activity;    
    }
	
	@Override
    protected String doInBackground(String... sUrl) 
	{
		// Only the first argument is used; an unrecognised command leaves m_result null.
		m_command = sUrl[0];
		
        if (m_command.equals(Launcher.m_cmdGetIP))
        {
			String ip = null;
			WifiManager wifiManager;
			
	   	    // poll once a second, for at most 20 tries, until an address is available
	   	    int count = 0;
	   	    // Sleeps one second before each attempt, so 20 attempts take about 20 seconds; an
	   	    // address first seen on the third check returns after about 3 seconds, and if every
	   	    // check fails m_result stays null.
	   	    while ( ip == null && count++ < 20)
	   	    {
	   	    	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	   	    	
		   	    wifiManager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);	   		
	   	    	wifiManager.getConnectionInfo();
	   	    	ip = ((Launcher) m_activity).getLocalIpAddress();
	   	    }
	   	    m_result = ip;
	   	    return null;
        }
        else if (m_command.equals(Launcher.m_cmdEnableAP))
        {
        	WifiManager wifimanager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
        	// The int status from ZKWifiAP is passed on as a decimal string.
        	int result = ZKWifiAP.setWifiApEnabled (wifimanager, true);
        	m_result = Integer.toString(result);
        	Log.v("ZK","setWifiApEnabled result = " + m_result);
        }
        else if (m_command.equals(Launcher.m_cmdDisableAP))
        {
        	WifiManager wifimanager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
        	int result = ZKWifiAP.setWifiApEnabled (wifimanager, false);
        	m_result = Integer.toString(result);
        	Log.v("ZK","setWifiApDisabled result = " + m_result);
        }
        return null;

     }

	 @Override
     protected void onPreExecute() 
     {
		 super.onPreExecute();

     }

     @Override
     protected void onPostExecute(String result) 
     {
    	 super.onPostExecute(result);
    	 // The result parameter is always null because doInBackground returns null; the client
    	 // gets m_result instead.
    	 m_client.taskFinishCallback(m_command, m_result);
     }
}
