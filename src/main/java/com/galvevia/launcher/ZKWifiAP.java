/*
 * Switches the device's Wi-Fi hotspot on or off through hidden WifiManager methods reached by
 * reflection, and reads its state the same way. setWifiApEnabled sends a fixed HTTP GET to a local
 * port and builds an open-auth configuration. It then turns client Wi-Fi off, makes the hotspot
 * call, and polls getWifiAPState every half second until the state leaves its transitional values
 * or the pass budget runs out. On disable it turns client Wi-Fi back on. getWifiAPState rewrites
 * the shared public state constants on every call, so they carry the 10-based values only after it
 * has seen such a state.
 */
package com.galvevia.launcher;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ZKWifiAP {

	 // Wi-Fi Hotspot states - shifted by 10 in getWifiAPState when the platform reports 10-based values
    public static int WIFI_AP_STATE_DISABLING = 0;
    public static int WIFI_AP_STATE_DISABLED = 1;
    public static int WIFI_AP_STATE_ENABLING = 2;
    public static int WIFI_AP_STATE_ENABLED = 3;
    public static int WIFI_AP_STATE_FAILED = 4 ;

    public final static int WIFI_AP_STATE_UNKNOWN = -1;
    /**
     * Set to 10 once getWifiAPState sees a raw state of 10 or more, and never reset to 0
     * afterwards.
     */
    private static int stateOffset = 0;
    /**
     * Indexed by state - stateOffset, so the order must match the 0..4 offsets below.
     */
    private final static String[] WIFI_STATE_TEXTSTATE = new String[] { "DISABLING", "DISABLED", "ENABLING", "ENABLED",    "FAILED" };	

    private static String TAG = "ZKAP";
    /**
     * Client Wi-Fi state captured on the first enable call; -1 means not yet captured, and the
     * disable path resets it so the next enable records it again.
     */
    private static int stateWifiWasIn = -1;
    /**
     * While true, the disable path turns client Wi-Fi back on whatever stateWifiWasIn holds.
     */
    private static boolean alwaysEnableWifi = true;
    /**
     * Maximum polling passes; at 500 ms each, 25 passes wait up to about 12.5 seconds.
     */
    private static int tryLoop = 25;
    
    /**
     * Blocks the calling thread with Thread.sleep for up to tryLoop passes, then returns a fresh
     * hotspot state, or WIFI_AP_STATE_UNKNOWN if the hidden getter cannot be called.
     */
    public static int setWifiApEnabled(WifiManager wifi, boolean enabled)
    {
    	Log.d(TAG,"*** setWifiApEnabled CALLED **** " + enabled);  
    	String msg = "GET /zk_ctl?q HTTP/1.0\r\n";
    	msg += "Accept: */*\r\n";
    	msg += "Connection: close\r\n\r\n";

    	// The boolean result is ignored, so a failed request does not stop the switch.
    	send_http_req("127.0.0.1", 8173, msg);

    	WifiConfiguration config = new WifiConfiguration();
    	// Launcher.m_randSSID names the hotspot when it is set; otherwise a fixed default SSID is
    	// used.
    	if (Launcher.m_randSSID != null) {
    		config.SSID = Launcher.m_randSSID;
    	}
    	else
    		config.SSID = "ZKDisplay_0";
    	config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
    	
    	int state = WIFI_AP_STATE_UNKNOWN;

    	// Recorded only when nothing is stored yet, so repeated enable calls keep the state seen
    	// before the first one.
    	if (enabled && stateWifiWasIn == -1)
    		stateWifiWasIn = wifi.getWifiState();

    	try {

    		Log.d(TAG, ((enabled) ? "enabling" : "disabling") + " wifi ap: calling");

    		// Client Wi-Fi is switched off before the hotspot call in both directions; the disable
    		// branch below turns it back on.
    		wifi.setWifiEnabled(false);

    			// getMethod throws if the platform lacks the hidden method; the catch only logs,
    			// and execution still falls through to the polling below.
    			Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
    			if(method != null) {
    				method.invoke(wifi, config, enabled);
    			}

    			Method method2 = wifi.getClass().getMethod("getWifiApState");
    			if(method2 != null) {
    				state = (Integer) method2.invoke(wifi);
    			}

    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "setWifiApEnabled " + e.getMessage());
    	}

    	if (!enabled) {
    		int loopMax = tryLoop;
    		int wifiState = getWifiAPState(wifi);
    		// Waits while the hotspot is disabling, still enabled or failed; with a 10-based
    		// platform a reading of 13 (ENABLED) keeps polling until 11 appears or the passes run
    		// out.
    		while (loopMax > 0
    				&& ((wifiState == WIFI_AP_STATE_DISABLING)
    						|| (wifiState == WIFI_AP_STATE_ENABLED) || (wifiState == WIFI_AP_STATE_FAILED)))
    		{
    			Log.d(TAG, ((enabled) ? "enabling" : "disabling") + " wifi ap: waiting, pass: " + (tryLoop - loopMax));
    			try {
    				Thread.sleep(500);
    				// The counter drops only after a full sleep; an interrupted sleep is logged
    				// and does not use up a pass.
    				loopMax--;
    			} catch (Exception e) {
    				Log.e(TAG, e.getMessage());
    			}
    			wifiState = getWifiAPState(wifi);
    		}
    		
    		Log.d(TAG, ((enabled) ? "enabling" : "disabling") + " wifi ap: done, pass: " + (tryLoop - loopMax));

    		// Client Wi-Fi is restored if it was enabled, enabling or unknown before the hotspot
    		// went on, or whenever alwaysEnableWifi is set.
    		if ((stateWifiWasIn == WifiManager.WIFI_STATE_ENABLED) || (stateWifiWasIn == WifiManager.WIFI_STATE_ENABLING)
    				|| (stateWifiWasIn == WifiManager.WIFI_STATE_UNKNOWN) || alwaysEnableWifi) {
    			Log.d(TAG, "enable wifi: calling");
    			wifi.setWifiEnabled(true);
    		}

    		stateWifiWasIn = -1;
    	}
    	else if (enabled) {
    		int loopMax = tryLoop;
    		// Each condition calls getWifiAPState again, so one pass may read up to three
    		// successive states.
    		while (loopMax > 0
    				&& ((getWifiAPState(wifi) == WIFI_AP_STATE_ENABLING)    //Enabling state
    						|| (getWifiAPState(wifi) == WIFI_AP_STATE_DISABLED) || (getWifiAPState(wifi) == WIFI_AP_STATE_FAILED)))
    		{
    			Log.d(TAG, ((enabled) ? "enabling" : "disabling") + " wifi ap: waiting, pass: " + (tryLoop - loopMax));
    			try {
    				Thread.sleep(500);
    				loopMax--;
    			} catch (Exception e) {
    				Log.e(TAG, e.getMessage());
    			}
    		}
    		
    		Log.d(TAG, ((enabled) ? "enabling" : "disabling") + " wifi ap: done, pass: " + (tryLoop - loopMax));
    	}

    	Log.v(TAG, "finishing");

    	// Reads the state once more rather than reusing a value from the loops or from the
    	// reflective getter call above.
    	return getWifiAPState(wifi);
    }
    
    /**
     * Returns the raw platform value, or WIFI_AP_STATE_UNKNOWN if reflection fails; as a side
     * effect it re-derives the five public state constants from stateOffset.
     */
    public static int getWifiAPState(WifiManager wifi) {
    	int state = WIFI_AP_STATE_UNKNOWN;
	    try {
	    	Method method2 = wifi.getClass().getMethod("getWifiApState");
	    	state = (Integer) method2.invoke(wifi);
	    }
	    catch (Exception e)
	    {
	    	Log.v(TAG, e.toString());
	    }	   
    	
	    // For example, a raw state of 13 sets stateOffset to 10, so ENABLED becomes 13 and the label
	    // index is 13 - 10 = 3.
	    if (state >=10)
	    	stateOffset = 10;
	    
    	WIFI_AP_STATE_DISABLING = 0 + stateOffset;
    	WIFI_AP_STATE_DISABLED = 1 + stateOffset;
    	WIFI_AP_STATE_ENABLING = 2 + stateOffset;
    	WIFI_AP_STATE_ENABLED = 3 + stateOffset;
    	WIFI_AP_STATE_FAILED = 4 + stateOffset;    	
    	
        // Any value other than UNKNOWN must fall in stateOffset..stateOffset+4 to index the label array.
        Log.d(TAG, "getWifiAPState.state " + ((state == WIFI_AP_STATE_UNKNOWN) ? "UNKNOWN" : WIFI_STATE_TEXTSTATE[state - stateOffset]));
        return state;
    }
    
	/**
	 * Opens a TCP connection with a 3-second connect timeout, writes the message bytes and closes
	 * the socket without reading a reply; returns true once the write succeeds, and false on any
	 * IOException.
	 */
	private static boolean send_http_req(String ipaddr, int port, String msg) {

		Socket socket = null;
		try {
			socket = new Socket();
			SocketAddress adr = new InetSocketAddress(ipaddr, port);
			socket.connect(adr, 3000); // 3S
			DataOutputStream dos = new DataOutputStream(
					socket.getOutputStream());
			dos.write(msg.getBytes());

			return true;
		} catch (UnknownHostException e) {
			Log.e("send_http_req", "S: Error", e);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
