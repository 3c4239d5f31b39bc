/*
 * Keeps one Android Context in static state and serves location, wifi and connectivity managers
 * from it, fetching each on first request and caching it for later calls. It also registers and
 * unregisters broadcast receivers on that context. setContext must be called before any other
 * method, because only getWifiManager checks for a missing context.
 */
package com.melneria.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

public class ServiceProvider
{
	private static final String TAG = "PT.ServiceProvider";
	
	private static Context m_context = null;
	private static LocationManager m_locationManager = null;
	private static WifiManager m_wifiManager = null;
	private static ConnectivityManager m_connectivityManager = null;
	
	public static void setContext(Context context)
	{
		Log.e(TAG, "Set context.");
		m_context = context;
	}
	
	public static LocationManager getLocationManager()
	{
		// The assignment inside the condition fetches the service only while the cache is empty; a
		// null result is logged and returned, and the next call tries again.
		if ((m_locationManager == null) && ((m_locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE)) == null))
			Log.e(TAG, "Could not get location manager.");
		return m_locationManager;
	}
	
	public static WifiManager getWifiManager()
	{
		// Without a context this returns null and caches nothing.
		if(m_context == null) {
			Log.e(TAG, "Context is null.");
			return null;
		}
		if((m_wifiManager == null) && ((m_wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE)) == null))
			Log.e(TAG, "Could not get wifi manager.");
		return m_wifiManager;
	}
	
	public static ConnectivityManager getConnectivityManager()
	{
		if ((m_connectivityManager == null) && ( (m_connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE)) == null))
			Log.e(TAG, "Could not get connectivity manager.");
		return m_connectivityManager;
	}
	
	public static void registerBroadCastReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		m_context.registerReceiver(receiver , intentFilter);
	}
	
	public static void unregisterBroadCastReceiver(BroadcastReceiver receiver)
	{
		// Pass the same receiver object that was registered on this context.
		m_context.unregisterReceiver(receiver);
	}

}
