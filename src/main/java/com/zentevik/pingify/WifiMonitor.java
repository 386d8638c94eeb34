/*
 * Watches Wi-Fi and cellular connectivity and forwards changes to PingifyNativeInterface.
 * StartMonitor registers two broadcast receivers and starts a looper thread that owns a
 * PhoneStateListener. StopMonitor unregisters the receivers, quits that looper and removes the
 * listener. The general receiver reports each network broadcast and sends the current SSID and
 * BSSID as JSON. The RSSI receiver folds signal strength into wifiState and reacts only when that
 * state changes, and the registered flag stops repeat starts and stops and makes late callbacks
 * return early.
 */
package com.zentevik.pingify;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garbenex.util.PooledBroadcastReceiver;
import com.garbenex.WifiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiMonitor
{
	/**
	 * Set before any receiver is registered and cleared only after all teardown, so StartMonitor
	 * and StopMonitor each run their body at most once per cycle.
	 */
	private boolean registered = false;
	private Context appContext;
	
	// -1 = unknown / not connected, 0 = poor signal, 1 = good signal
	private int wifiState;
	private PhoneStateListener psListener;
	private Thread phoneStateLooperThread;
	/**
	 * Volatile because the looper thread writes it and StopMonitor reads it from the caller's
	 * thread.
	 */
	private volatile Looper phoneStateLooper;
	
	/**
	 * Number of buckets for WifiManager.calculateSignalLevel, which then returns 0 to 4; levels
	 * above POOR_SIGNAL_LEVEL count as good, so 3 and 4 are good and 0, 1 and 2 are poor.
	 */
	private static final int RSSI_LEVELS = 5;
	private static final int POOR_SIGNAL_LEVEL = 2;
	public WifiMonitor(Context context)
	{
		appContext = context.getApplicationContext();
		//initialize state base
		wifiState = -1;
	}
	
	
	public void StartMonitor()
	{
		if(!registered)
		{
			Log.d("WifiMonitor", "Enabling wifi monitor");
			registered = true;
			// Starting from -1 makes the first RSSI reading while connected differ from the prior
			// state, so it is signaled.
			ResetMonitor();
			
			// The same receiver is registered under three filters, so it runs for network state,
			// Wi-Fi on/off and general connectivity broadcasts alike.
			appContext.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			appContext.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			appContext.registerReceiver(rssiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
			
			registerCellularDataListener(appContext);
		}
	}
	
	public void StopMonitor()
	{
		if(registered)
		{
			Log.d("WifiMonitor", "Disabling wifi monitor");
			ResetMonitor();
			try
			{
				// One unregisterReceiver call removes a receiver for every filter it was
				// registered with; IllegalArgumentException, thrown when it is not registered, is
				// ignored.
				appContext.unregisterReceiver(receiver);
				appContext.unregisterReceiver(rssiReceiver);
			}
			catch(IllegalArgumentException ex)
			{
				//swallow
			}
			catch(Exception ex)
			{
				Log.e("WifiMonitor", "Failed to unregisterReceiver", ex);
			}
			
			try
			{
				if (phoneStateLooperThread != null) {
					Log.d("WifiMonitor", "stopping looper thread");
					// Quitting the looper ends the thread; clearing it lets the next StartMonitor
					// register a new listener.
					if (phoneStateLooper != null) {
						phoneStateLooper.quit();
					}
					phoneStateLooperThread = null;
					Log.d("WifiMonitor", "looper thread stopped");
				}
				if(psListener != null)
				{
					TelephonyManager tManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
					// LISTEN_NONE stops callbacks to this listener.
					tManager.listen(psListener, PhoneStateListener.LISTEN_NONE);
					psListener = null;
				}
			}
			catch(Exception ex)
			{
				Log.e("WifiMonitor", "TelephonyManager listener was not registered, unable to remove", ex);
			}
			registered = false;
		}
	}
	
	private void ResetMonitor()
	{
		wifiState = -1;

	}
	
	private BroadcastReceiver receiver = new PooledBroadcastReceiver()
	{
		@Override
		public void receive(Context context, Intent intent)
		{
			if(!registered)
				return;
			
			// Every matching broadcast triggers the native change signals, whatever its action.
			SignalNetworkChange();
			UpdateWifiSsid();
			
			try
			{
				JSONObject data = new JSONObject();
				// Empty strings are the defaults kept when WifiHelper returns null, so the JSON
				// always has both keys.
				data.put("ssid", "");
				data.put("bssid", "");
				WifiHelper.WifiInfo wifi = WifiHelper.getWifiInfo(context);
				if (wifi != null) {
					data.put("ssid", wifi.ssid);
					data.put("bssid", wifi.bssid);
				}
				PingifyNativeInterface.SignalUpdateWiFi(data.toString());
			}
			catch(JSONException e)
			{
			}
		}
	};
	
	private BroadcastReceiver rssiReceiver = new PooledBroadcastReceiver()
	{
		@Override
		public void receive(Context context, Intent intent)
		{
			if(!registered)
			{

				return;

			}

			// The previous state is kept so only transitions are reported; equal consecutive
			// readings are dropped.
			int prevState = wifiState;
			int level;
			WifiManager manager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// With no WifiManager the state is left as it was, so no change is signaled.
			if (manager != null) {
				WifiInfo wifi = null;
				try {
					wifi = manager.getConnectionInfo();
				} catch (Exception ex) {
					Log.e("WifiMonitor", "Exception getting wifi connection info", ex);
				}
				if (wifi != null) {
					int rssi = wifi.getRssi();
					// Example: a level of 3 sets wifiState to 1, a level of 2 sets it to 0.
					level = WifiManager.calculateSignalLevel(rssi, RSSI_LEVELS);
					Log.d("WifiMonitor", "Wifi connected to " + wifi.getSSID() + " with RSSI = " + rssi + ", level = " + level);
					if (level > POOR_SIGNAL_LEVEL) {
						wifiState = 1;
					} else {
						wifiState = 0;
					}
				} else {
					// No connection info, including when getConnectionInfo threw, maps to -1.
					wifiState = -1;
				}
			}
			if(prevState != wifiState)
			{

				// Both 0 and -1 are passed as poor; for example going from 1 to -1 signals poor =
				// true.
				SignalWifiSignalChange(wifiState != 1);
			}
		}
	};
	
	private void SignalWifiSignalChange(Boolean poor)
	{
	}
	
	private void SignalNetworkChange()
	{
		try
		{
			PingifyNativeInterface.SignalNetworkChanged();
		}
		catch(Exception ex)
		{
			Log.e("WifiMonitor", "Error signaling network change", ex);
		}
	}
	
	private void UpdateWifiSsid()
	{
		try
		{
			PingifyNativeInterface.SignalNetworkChanged();
		}
		catch(Exception ex)
		{
			Log.e("WifiMonitor", "Error updating wifi ssid",ex);
		}
	}
	
	private void UpdateCellNetwork()
	{
		try
		{

			PingifyNativeInterface.SignalNetworkChanged();
		}
		catch(Exception ex)
		{
			Log.e("WifiMonitor", "Exception updating cell network name", ex);
			
		}
	}
	
	private void registerCellularDataListener(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			if (phoneStateLooperThread == null) {
				// Created on each start, as StopMonitor ends it. A PhoneStateListener delivers
				// callbacks on the looper of the thread that creates it, so this thread prepares a
				// Looper, creates the listener and then loops.
				phoneStateLooperThread = new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						phoneStateLooper = Looper.myLooper();
						psListener = new PhoneStateListener() {
							@Override
							public void onDataConnectionStateChanged(int state) {
								if (!registered) {
									return;
								}
								// Each data-state callback starts a new thread for
								// UpdateCellNetwork, so the native call runs off the looper
								// thread.
								new Thread() {
									@Override
									public void run() {
										UpdateCellNetwork();
									}
								}.start();
							}
						};
						TelephonyManager tManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
						tManager.listen(psListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
						Log.d("WifiMonitor", "Registering PhoneStateListener");
						// The operator name is sent once, at registration; later data-state
						// changes only send the network-changed signal.
						String carrierName = tManager.getNetworkOperatorName();
						try {
							JSONObject data = new JSONObject();
							data.put("carrierName", "");
							if(carrierName != "")
								data.put("carrierName", carrierName);
							PingifyNativeInterface.SignalUpdateCellularNetwork(data.toString());
						} catch (JSONException e) {

						}
						// Blocks here handling listener callbacks until StopMonitor quits the looper.
						Looper.loop();
					}
				});
				phoneStateLooperThread.start();
			}
		}
	}

}
