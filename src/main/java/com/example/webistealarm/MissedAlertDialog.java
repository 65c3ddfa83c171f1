/*
 * Shows a title-less screen that reports how many alerts were missed and asks whether the user is
 * OK, while the LED service runs. The phone number and missed count come from the launching
 * intent's extras. Either answer stops the LED service and logs the response. It also sends a
 * database record, using the last stored GPS coordinates only when GPS is enabled and the
 * GPSrunning flag is set, and zeros otherwise. It then empties the missed-alert counter file and
 * closes. "Yes" records a retraction and shows a toast, "No" records a problem and also sends an
 * SMS, and leaving the app stops the LED service.
 */
package com.example.webistealarm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class MissedAlertDialog extends Activity {

	/**
	 * Held so isApplicationBroughtToBackground can look up the activity manager and this package's
	 * name.
	 */
	final Context context = this;
	public Button yes, no;
	private final int CANCEL_DIALOG = 1;
	String token, CellphoneNumber, MyCellphoneID, wifiname, username, password, AlertTitle;
	int autoSMSNumberInt, NumberOfAlertsMissed;
	private Vibrator vibrator;
	public boolean activitySwitchFlag = false;
	float LastGPSLat, LastGPSLong;
	boolean GPSrunning;
	
	MediaPlayer player;
	private Handler mHandler;
	
	File root = Environment.getExternalStorageDirectory();
	File regularAlertsFile = new File(root,"RegularAlerts.txt");
	/**
	 * Both buttons truncate this external-storage file to empty after the user answers.
	 */
	File alertsMissedCounterFile = new File(root,"AlertsMissedCounter.txt");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras, CellphoneNumber stays null and NumberOfAlertsMissed stays 0, so the text
		// reads "0 Alerts Missed".
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
			{
			CellphoneNumber = extras.getString("FromServiceToken");
			NumberOfAlertsMissed = extras.getInt("FromServiceToken2");
			}
		
    	SharedPreferences shpr = getSharedPreferences("com.example.webistealarm", MODE_MULTI_PROCESS);
    	
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// The device ID identifies this phone in every database record either button sends.
		MyCellphoneID = tm.getDeviceId();
		
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The SSID is recorded only while wifi is connected; otherwise an empty string goes into
		// the database calls.
		if (mWifi.isConnected()) 
			{
    	    WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	    wifiname = wifiMgr.getConnectionInfo().getSSID();
			}
		else wifiname = "";
		
        // Both fall back to the same default string until NewUsername has saved real credentials
        // under these keys.
        username = shpr.getString("username", "systemuserclt");
        password = shpr.getString("password", "systemuserclt");
        
		Intent intentLEDService = new Intent(MissedAlertDialog.this, LEDService.class);
		// A running service is stopped and started again rather than left as it is, so each dialog
		// restarts it.
		if(!DifferentMethods.isLEDServiceRunning(getBaseContext())) {startService(intentLEDService);}
		else
			{
			stopService(intentLEDService);
			startService(intentLEDService);
			}
		
		// Removing the title must happen before setContentView, otherwise the framework rejects
		// the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_missed_dialog);
		yes = (Button) findViewById(R.id.btn_yes);
		no = (Button) findViewById(R.id.btn_no);
		TextView txta = (TextView) findViewById(R.id.txt_dia);
		
		// The count picks singular or plural, e.g. 1 gives "1 Alert Missed" and 3 gives "3 Alerts
		// Missed".
		if(NumberOfAlertsMissed==1) txta.setText(NumberOfAlertsMissed+" Alert Missed\nAre you OK now?");
		else txta.setText(NumberOfAlertsMissed+" Alerts Missed\nAre you OK now?");

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intentLEDService = new Intent(MissedAlertDialog.this, LEDService.class);
				// The LED service is stopped before any logging or sending, so the indicator ends
				// regardless of how those calls go.
				stopService(intentLEDService);	
				
		    	SharedPreferences shpr = getSharedPreferences("com.example.webistealarm", MODE_MULTI_PROCESS);
		    	// Preferences are re-read at click time with MODE_MULTI_PROCESS, so values written
		    	// by another process after onCreate are picked up.
		    	LastGPSLat = shpr.getFloat("tgpref11",0);
		    	LastGPSLong = shpr.getFloat("tgpref12",0);
		    	GPSrunning = shpr.getBoolean("GPSrunning", false);
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				// Real coordinates are used only when the GPS provider is enabled and GPSrunning
				// is true; each other path logs and sends 0, 0.
				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
					if(GPSrunning)
						{
						DifferentMethods.writeToLog(MissedAlertDialog.this, "Missed Alert Retracted:", LastGPSLat, LastGPSLong);
						DifferentMethods.sendToDatabase(getBaseContext(), "MissedAlertRetract", MyCellphoneID, LastGPSLat, LastGPSLong, wifiname, username, password);	
						}
					else
						{
						DifferentMethods.writeToLog(MissedAlertDialog.this, "Missed Alert Retracted:", 0, 0);
						DifferentMethods.sendToDatabase(getBaseContext(), "MissedAlertRetract", MyCellphoneID, 0, 0, wifiname, username, password);	
						}
					}
				else
					{
					DifferentMethods.writeToLog(MissedAlertDialog.this, "Missed Alert Retracted:", 0, 0);
					DifferentMethods.sendToDatabase(getBaseContext(), "MissedAlertRetract", MyCellphoneID, 0, 0, wifiname, username, password);	
					}

				
				try {
					// Opening with append set to false truncates the file, so writing "" leaves it
					// empty and resets the counter; an IOException is swallowed and leaves the
					// file unchanged.
					FileWriter fw = new FileWriter(alertsMissedCounterFile,false);
					BufferedWriter out = new BufferedWriter(fw);
					out.write("");
					out.close();
					} catch (IOException e) {}
				
				// Only this answer shows a toast before closing.
				Toast.makeText(getBaseContext(), "Alert not sent", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intentLEDService = new Intent(MissedAlertDialog.this, LEDService.class);
				stopService(intentLEDService);	
				
		    	SharedPreferences shpr = getSharedPreferences("com.example.webistealarm", MODE_MULTI_PROCESS);
		    	LastGPSLat = shpr.getFloat("tgpref11",0);
		    	LastGPSLong = shpr.getFloat("tgpref12",0);
		    	GPSrunning = shpr.getBoolean("GPSrunning", false);
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
					if(GPSrunning)
						{
						// The same coordinate choice as the "Yes" handler, with an added SMS to
						// the number taken from the extras.
						DifferentMethods.writeToLog(MissedAlertDialog.this, "Alert:", LastGPSLat, LastGPSLong);
						DifferentMethods.sendToDatabase(getBaseContext(), "CheckProblem", MyCellphoneID, LastGPSLat, LastGPSLong, wifiname, username, password);	
						DifferentMethods.sendSMS(MissedAlertDialog.this, CellphoneNumber, LastGPSLat, LastGPSLong);		
						}
					else
						{
						DifferentMethods.writeToLog(MissedAlertDialog.this, "Alert:", 0, 0);
						DifferentMethods.sendToDatabase(getBaseContext(), "CheckProblem", MyCellphoneID, 0, 0, wifiname, username, password);	
						DifferentMethods.sendSMS(MissedAlertDialog.this, CellphoneNumber, 0, 0);		
						}
					}
				else
					{
					DifferentMethods.writeToLog(MissedAlertDialog.this, "Alert:", 0, 0);
					DifferentMethods.sendToDatabase(getBaseContext(), "CheckProblem", MyCellphoneID, 0, 0, wifiname, username, password);	
					DifferentMethods.sendSMS(MissedAlertDialog.this, CellphoneNumber, 0, 0);		
					}

				
				
				try {
					FileWriter fw = new FileWriter(alertsMissedCounterFile,false);
					BufferedWriter out = new BufferedWriter(fw);
					out.write("");
					out.close();
					} catch (IOException e) {}
						
				// Unlike the "Yes" path, no toast is shown here.
				finish();
			}
		});
	}
	
	// Back is ignored so the user has to answer the dialog
	@Override
	public void onBackPressed() 
	{
	}
	
	/**
	 * onStop also runs when another activity of this app covers the dialog; the LED service is
	 * stopped only when another package's activity is on top.
	 */
	public void onStop()
		{
		if(isApplicationBroughtToBackground())
	        {
			Intent intentLEDService = new Intent(MissedAlertDialog.this, LEDService.class);
			stopService(intentLEDService);	
	        }
		super.onStop();
		}
	
	/**
	 * Checks the single most recent task and returns true only when its top activity belongs to a
	 * different package; an empty task list gives false.
	 */
	private boolean isApplicationBroughtToBackground() 
		{
	    ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
	    List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks( 1 );
	    if( !tasks.isEmpty() )
	    	{
	        ComponentName topActivity = tasks.get( 0 ).topActivity;
	        if( !topActivity.getPackageName().equals( context.getPackageName() ) ) 
	        	{ return true;}
	    	}
	    return false;
		}
	
}
