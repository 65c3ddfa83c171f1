package com.example.webistealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

// The class which requests a location fix and reports it

public class AlarmManagerBroadcastReceiverGPS extends BroadcastReceiver {

	/**
	 * Each broadcast has its own receiver, so its task unregisters the listener that it registered.
	 */
	public LocationManager mlocManager = null;
	public LocationListener mlocListener;
	private static final String TAG = "MyService";
	Context c;
	float LastLocLat;
	float LastLocLong;
	int TIME_DURATION;
	String MyCellphoneID;
	String username;
	String password;
	String wifiname;
	boolean hasLocation = false;
	String GPSinterval;
	LocationControl lc = new LocationControl();
	static Thread thread1;

	File root = Environment.getExternalStorageDirectory();
	File f = new File(root, "RegularAlerts.txt");

	public void onReceive(Context context, Intent intent) {

		// Remember context in a global variable
		c = context;

		mlocManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new MyLocationListener();
		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The minimum interval of 180000 ms (3 minutes) is longer than the 90 second wait, so
			// in practice at most one fix is expected per alarm.
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 180000, 0, mlocListener);
		} else {
			mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 180000, 0, mlocListener);
		}

		//Get phones id
		TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		MyCellphoneID=tm.getDeviceId();

		// Get current wifi name
		ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// When wifi is not connected the SSID is recorded as an empty string rather than null.
		if (mWifi.isConnected()) {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			wifiname = wifiMgr.getConnectionInfo().getSSID();
		} else {
			wifiname = "";			
		}

		// Do all the handling of retrieving gps location in the background using AsyncTask()
		lc.execute(c);
	}

	public class MyLocationListener implements LocationListener
	{

		public void onLocationChanged(Location loc)
		{	
			// Cancelling with interrupt set wakes the sleeping task; a task still queued never runs,
			// so the listener removes its own updates here.
			lc.cancel(true);
			mlocManager.removeUpdates(this);
			float CurrentLocLat;
			float CurrentLocLong;

			CurrentLocLat = (float) loc.getLatitude();
			CurrentLocLong = (float) loc.getLongitude();
			String Text = "Current Lat: " +CurrentLocLat+" Long: "+ CurrentLocLong;
			Toast.makeText(c, Text, Toast.LENGTH_SHORT).show();

			// Write locaion to last locaion in shared preferences
			String sharedPREFS = "com.example.webistealarm";
			SharedPreferences preferences = c.getSharedPreferences(sharedPREFS, Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = preferences.edit();
			// The preference keys tgpref11 and tgpref12 hold the last latitude and longitude that
			// other parts of the app read back.
			editor.putFloat("tgpref11", CurrentLocLat);
			editor.putFloat("tgpref12", CurrentLocLong);
			editor.commit();
			
			// Write to log file for showing in log tab
			DifferentMethods.writeToLog(c, "GPS reading: ", CurrentLocLat, CurrentLocLong);
			
			// And write to database
			// Get username and password from shared preferences
			username = preferences.getString("username", "guest");
			// The username and password both default to "guest" when they are not set in
			// preferences.
			password = preferences.getString("password", "guest");
			// Send to database
			DifferentMethods.sendToDatabase(c, "GPSReading", MyCellphoneID, CurrentLocLat, CurrentLocLong, wifiname, username, password);						
		}

		public void onProviderDisabled(String provider)
		{	
			Toast.makeText( c,
					"GPS Disabled",
					Toast.LENGTH_SHORT).show();			
		}


		public void onProviderEnabled(String provider)
		{
			Toast.makeText( c,
					"GPS Enabled",
					Toast.LENGTH_SHORT).show();			
		}


		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

	}

	// AsyncTask, doing the retrieval of gps in the background
	public class LocationControl extends AsyncTask<Context, Void, Void> {

		@Override		
		public Void doInBackground(Context... params) {
			try {

				Log.d("tagname", "Asynctask started");				
				
				// The background task waits 90 seconds for a fix; if onLocationChanged fires first
				// it cancels this task, which interrupts the sleep.
				Thread.sleep(90000);

				Log.d("tagname", "no gps fix yet after sleep");

				// Updates are removed here after 90 seconds, so a fix that arrives later is never
				// delivered.
				mlocManager.removeUpdates(mlocListener);

				Log.d("tagname", "stop receiving gps updates");

				Calendar ci = Calendar.getInstance();
				int minute = ci.get(Calendar.MINUTE);
				String minutestring;
				if(minute < 10) {
					minutestring = "0" + minute;
				}else {
					minutestring = minute + "";
				}
				int second = ci.get(Calendar.SECOND);
				String secondstring;
				if(second < 10) {
					secondstring = "0" + second;
				}else {
					secondstring = second + "";
				}
				// The month is zero based in Calendar, so 1 is added; for example 5 March at
				// 9:07:03 gives "5-3-2024  at  9:07:03", with the hour left unpadded.
				String CiDateTime = ci.get(Calendar.DATE) + "-" + (ci.get(Calendar.MONTH) + 1) + "-" + ci.get(Calendar.YEAR)+ "  at  "+ ci.get(Calendar.HOUR_OF_DAY) + ":" + minutestring + ":" + secondstring;
				try{
					// The file is appended to; createNewFile runs first only when it does not
					// exist yet.
					if(f.exists())
					{
						FileWriter fw = new FileWriter(f, true);
						BufferedWriter out = new BufferedWriter(fw);
						out.write("Could not get a GPS fix: " + CiDateTime + "\n\n");
						out.close();
					}else{
						f.createNewFile();
						FileWriter fw = new FileWriter(f, true);
						BufferedWriter out = new BufferedWriter(fw);
						out.write("Could not get a GPS fix: " + CiDateTime + "\n\n");
						out.close();
					}
				}catch(Exception e){}			
			}
			catch (InterruptedException e) {
				e.printStackTrace();
				Log.d("tagname", "gps fix - thread1 interrupted");
				mlocManager.removeUpdates(mlocListener);			
				Log.d("tagname", "stop receiving gps updates");
			}
			return null;
		}


	}
	
}
