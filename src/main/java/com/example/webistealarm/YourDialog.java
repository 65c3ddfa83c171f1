/*
 * Shows the alarm check-in dialog. It rings and vibrates, then waits 40 seconds for the user to
 * press Yes or No. On start it reads the addressee number and the auto-SMS threshold from the
 * launching intent. It also starts or cancels a repeating GPS broadcast alarm to match whether the
 * GPS provider is enabled, and keeps the GPSrunning preference in step. Yes reports UserIsOk and
 * No logs, reports CheckProblem and sends an SMS; both then clear the missed-alert counter file
 * and open R_U_OK, while a timeout counts a miss and may escalate.
 */
package com.example.webistealarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

//*********************************************************************************************************
//***************Activity name: YourDialog *************
//************Activity Dialog, that pops out when the alarm is turned ON*************
//*********************************************************************************************************

public class YourDialog extends Activity {

	public Button yes;
	public Button no;
	/**
	 * Starts true and is set false by either button, so when the delayed CANCEL_DIALOG message
	 * arrives, only an unanswered dialog is counted as a missed alert.
	 */
	boolean noButtonPressed = true;	//Variable that specifies if the user select the No or the Yes button
	/**
	 * The message code posted with a 40000 ms delay in onCreate and matched in the handler
	 * callback.
	 */
	private final int CANCEL_DIALOG = 1;
	
	MediaPlayer player;
	private Vibrator vibrator;
	private Handler mHandler;
	String CellphoneNumber;	 // Phone number of the addressee
	String autoSMSNumber; // autoSMSNumber Number of Missed Alerts theat will auto SMS the addressee
	String wifiname;
	String GPSinterval;
	int TIME_DURATION;
	boolean GPSrunning; 
	float LastGPSLat;
	float LastGPSLong;
	String MyCellphoneID;
	/**
	 * autoSMSNumber parsed once in onCreate; the timeout handler sends an automatic SMS once the
	 * missed count reaches this value.
	 */
	int autoSMSNumberInt;
	/**
	 * Matching this PendingIntent later needs the same receiver class, action and request code 99,
	 * so both branches of onCreate build it the same way.
	 */
	PendingIntent pendingIntent2;
	
	///////////////////////////Security//////////////////////////////
	String username;
	String password;
	String token;
	//////////////////////////////////////////////////////////////////
	
	File f;
	File f2;
	File root = Environment.getExternalStorageDirectory();	
		
	

	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		
		f = new File(root, "RegularAlerts.txt");
	    // f2 holds one '1' per unanswered dialog, so its count of '1' characters is the number of
	    // alerts missed in a row.
	    f2 = new File(root, "AlertsMissedCounter.txt");
	    
	    
		// Data retrieval from the starting intent
		Bundle extras = getIntent().getExtras();
		// autoSMSNumber must still be set after this block, because Integer.parseInt below throws
		// on null or non-numeric text.
		if(extras !=null) {						
			CellphoneNumber = extras.getString("FromServiceToken");
			autoSMSNumber = extras.getString("FromServiceToken2");				
		}
		// MODE_MULTI_PROCESS makes this read pick up values another process has written to the
		// same preferences file.
		SharedPreferences GPSpreference = getSharedPreferences("com.example.webistealarm", Context.MODE_MULTI_PROCESS);
		GPSrunning = GPSpreference.getBoolean("GPSrunning", false);
		LastGPSLat = GPSpreference.getFloat("tgpref11", 0);
		LastGPSLong = GPSpreference.getFloat("tgpref12", 0);
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		//True if location services are ON
		if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// GPS enabled and the alarm already marked running: nothing to do, so no second
			// repeating alarm is scheduled.
			if (GPSrunning) { }
			else {
				final Intent intent2 = new Intent(YourDialog.this, AlarmManagerBroadcastReceiverGPS.class);
				intent2.setAction("com.example.webistealarm.GPS_SENT");		
				pendingIntent2 = PendingIntent.getBroadcast(YourDialog.this, 99, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// The interval is parsed as milliseconds for setRepeating; the default "600000"
				// gives a broadcast every 600000 ms, ten minutes.
				GPSinterval = GPSpreference.getString("tgpref13", "600000");
				TIME_DURATION = Integer.parseInt(GPSinterval);
				AlarmManager am2 = (AlarmManager) getSystemService(ALARM_SERVICE);		
				// The first broadcast is due now, and later ones follow every TIME_DURATION ms
				// while the device is woken for each.
				am2.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), TIME_DURATION, pendingIntent2);
				GPSrunning = true;
				//save the state of the GPS  - true 
				SharedPreferences.Editor GPSeditor = GPSpreference.edit();
				GPSeditor.putBoolean("GPSrunning", true);
				GPSeditor.commit();
				}
		}
		//If location services are OFF
		else {
			// GPS disabled while the flag says running: the repeating alarm is cancelled and the
			// flag cleared, so the next dialog with GPS on schedules it again.
			if(GPSrunning == true) {
				//Rebuild the GPS alarm intent so the running alarm can be cancelled
				final Intent intent2 = new Intent(YourDialog.this, AlarmManagerBroadcastReceiverGPS.class);
				intent2.setAction("com.example.webistealarm.GPS_SENT");
				pendingIntent2 = PendingIntent.getBroadcast(YourDialog.this, 99, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);		
				am.cancel(pendingIntent2);				
				GPSrunning = false;
				//save the state of the GPS  - false 
				SharedPreferences.Editor GPSeditor = GPSpreference.edit();
				GPSeditor.putBoolean("GPSrunning", false);
				GPSeditor.commit();
			}
			else {}
		}
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		MyCellphoneID = tm.getDeviceId();
		// Throws NumberFormatException if the intent gave no numeric value, before the handler or
		// buttons are set up.
		autoSMSNumberInt = Integer.parseInt(autoSMSNumber);
		
		//WiFi SSID
		ConnectivityManager connManager1 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo managerInfo = connManager1.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		  // Off WiFi the SSID sent with every report is the empty string.
		  if (managerInfo.isConnected()) {
		       WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		       WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		       wifiname = wifiInfo.getSSID();
			} 
		  else {
				wifiname = "";
			}
		  
		username = GPSpreference.getString("username", "YOUR_DEFAULT_USERNAME");
		password = GPSpreference.getString("password", "YOUR_DEFAULT_PASSWORD");

	    
	    // The callback runs on the main thread when the delayed message is due; returning false
	    // lets the Handler's own handleMessage run too.
	    mHandler =  new Handler(new Handler.Callback() {

	    	@Override
	    	public boolean handleMessage(Message message) {

	    		if (message.what == CANCEL_DIALOG) {

	    			// Stops and releases the ringtone player, which both buttons only stop, before
	    			// anything else; finish() at the end runs
	    			// whether or not the dialog was answered.
	    			player.stop();
	    			player.release();
	    			if (noButtonPressed == true) {			    		    	
	    				// Appends one '1' without a newline, creating the file first if needed;
	    				// any failure is swallowed and the count below then reads whatever the
	    				// file holds.
	    				try {
	    					if(f2.exists()){
	    						FileWriter fw = new FileWriter(f2, true);
	    						BufferedWriter out = new BufferedWriter(fw);
	    						out.write("1");
	    						out.close();
	    					}
	    					else {
	    						f2.createNewFile();
	    						FileWriter fw = new FileWriter(f2, true);
	    						BufferedWriter out = new BufferedWriter(fw);
	    						out.write("1");
	    						out.close();
	    					}
	    				}
	    				catch (Exception e) { }
	    				// ****    Read - f2
	    		    	StringBuilder text = new StringBuilder();
	    		    	String line;
	    		    	int NumberOfAlertsMissed;
	    		    	try {
	    		    		BufferedReader br = new BufferedReader(new FileReader(f2));    		   
	    		    		while ((line = br.readLine()) != null) {
	    		    			text.append(line);
	    		    		}   		
	    		    		br.close();
	    		    	}
	    		    	catch (IOException e) {}
	    		    	// Counts '1' characters across all lines; for example "11" before this
	    		    	// timeout becomes "111" after the append, giving 3.
	    		    	int counter = 0;
	    		    	for (int i = 0; i < text.length(); i++)
	    		    	{
	    		    		if (text.charAt(i) == '1')
	    		    	    	counter++;
	    		    	}
	    		    	NumberOfAlertsMissed = counter;	    		    	
	    		    	// ****
	    		    
	    		    		Toast.makeText(YourDialog.this.getBaseContext(), "Missed " + NumberOfAlertsMissed + " alerts:", Toast.LENGTH_SHORT).show();
					    	// Any miss is logged and reported as CheckMissed, with the stored
					    	// coordinates only when GPS is enabled and marked running, otherwise
					    	// with 0, 0.
					    	if (NumberOfAlertsMissed >= 1) {
					    		
					    		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
								//True if location services are ON
								if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
								{	
									if (GPSrunning) {
										// Re-read because the stored latitude and longitude may
										// have changed during the 40-second wait.
										SharedPreferences GPSpreference = getSharedPreferences("com.example.webistealarm", Context.MODE_MULTI_PROCESS);
										LastGPSLat = GPSpreference.getFloat("tgpref11", 0);
										LastGPSLong = GPSpreference.getFloat("tgpref12", 0);
										DifferentMethods.writeToLog(YourDialog.this, "Alert Missed:", LastGPSLat, LastGPSLong);
										DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "CheckMissed", MyCellphoneID, LastGPSLat, LastGPSLong, wifiname, username, password);
									}
									else {
										DifferentMethods.writeToLog(YourDialog.this, "Alert Missed:", 0, 0);
										DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "CheckMissed", MyCellphoneID, 0, 0, wifiname, username, password);
									}		
								}
								//If location services are OFF
								else {
									DifferentMethods.writeToLog(YourDialog.this, "Alert Missed:", 0, 0);
									DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "CheckMissed", MyCellphoneID, 0, 0, wifiname, username, password);
														
								}
						
					    		// NEW_TASK and CLEAR_TOP open MissedAlertDialog with the addressee
					    		// number and the miss count, here as an int extra.
					    		Intent missedAlertIntent = new Intent(YourDialog.this.getBaseContext(), MissedAlertDialog.class);						
					    		missedAlertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    		missedAlertIntent.putExtra("FromServiceToken", CellphoneNumber);
					    		missedAlertIntent.putExtra("FromServiceToken2", NumberOfAlertsMissed);
					    		startActivity(missedAlertIntent);
					    	}
			    			// Checked separately from the block above, so at the threshold both
			    			// happen; with autoSMSNumber "3", the third timeout in a row opens
			    			// MissedAlertDialog and sends the SMS.
			    			if (NumberOfAlertsMissed >= autoSMSNumberInt) {
			    				
			    				LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
								//True if location services are ON
								if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
								{	
									if (GPSrunning) {			
										// Uses the coordinates re-read in the block above, as the
										// count is at least 1 whenever this threshold is reached
										// with a positive setting.
										DifferentMethods.writeToLog(YourDialog.this, "Auto SMS sent: ", LastGPSLat , LastGPSLong);
										DifferentMethods.sendSMS(YourDialog.this, CellphoneNumber, LastGPSLat , LastGPSLong);
									}
									else {
										DifferentMethods.writeToLog(YourDialog.this, "Auto SMS sent: ", 0 , 0);
										DifferentMethods.sendSMS(YourDialog.this, CellphoneNumber, 0 , 0);
									}		
								}
								//If location services are OFF
								else {
									DifferentMethods.writeToLog(YourDialog.this, "Auto SMS sent: ", 0 , 0);
									DifferentMethods.sendSMS(YourDialog.this, CellphoneNumber, 0 , 0);
														
								}
								    								    			
			    				}
					    }
	    			        				
	    			// Ends the dialog after a timeout; after a button press it has already been
	    			// finished.
	    			YourDialog.this.finish();
	    		}

	    		return false;
	    	}
	    });
		
		
		//Dialog box settings
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, or Android rejects the request.
		setContentView(R.layout.activity_dialog);		
		yes = (Button) findViewById(R.id.btn_yes);
		no = (Button) findViewById(R.id.btn_no);
		
		// Built once and used by both buttons to stop LEDService when the user answers.
		final Intent intentLEDService = new Intent(this, LEDService.class);
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				player.stop();
				
				// Set before anything else so a pending CANCEL_DIALOG message skips the miss
				// count.
				noButtonPressed = false;
				SharedPreferences GPSpreference = getSharedPreferences("com.example.webistealarm", Context.MODE_MULTI_PROCESS);
				LastGPSLat = GPSpreference.getFloat("tgpref11", 0);
				LastGPSLong = GPSpreference.getFloat("tgpref12", 0);
				stopService(intentLEDService);
				
				LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				//True if location services are ON
				if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{	
					if (GPSrunning) {					
						DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "UserIsOk", MyCellphoneID, LastGPSLat, LastGPSLong, wifiname, username, password);
					}
					else {					
						DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "UserIsOk", MyCellphoneID, 0, 0, wifiname, username, password);
					}		
				}
				//If location services are OFF
				else {					
					DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "UserIsOk", MyCellphoneID, 0, 0, wifiname, username, password);								
				}
				
				//Clear the Missed Alerts Counter
		    	try {
		    		// Opening with append false truncates f2, so the next run counts misses from
		    		// zero.
		    		FileWriter fw = new FileWriter(f2, false);
		    		BufferedWriter out = new BufferedWriter(fw);
		    		out.write("");
		    		out.close();
		    		}
		    	catch (IOException e) {}
				
				// SINGLE_TOP with CLEAR_TOP returns to an existing R_U_OK instance rather than
				// stacking a new one.
				Intent mainIntent = new Intent(YourDialog.this.getBaseContext(), R_U_OK.class);						
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
	    		
				Toast.makeText(getBaseContext(), "Alert not sent", Toast.LENGTH_SHORT).show();
				YourDialog.this.finish();			
			}
		});
		
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// No also reloads the coordinates so the alert, database report and SMS use the
				// latest stored fix.
				SharedPreferences GPSpreference = getSharedPreferences("com.example.webistealarm", Context.MODE_MULTI_PROCESS);
				LastGPSLat = GPSpreference.getFloat("tgpref11", 0);
				LastGPSLong = GPSpreference.getFloat("tgpref12", 0);
				stopService(intentLEDService);
				
				noButtonPressed = false;
				
				LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				//True if location services are ON
				if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{	
					// The same GPS rule as the other paths: stored coordinates only when GPS is
					// enabled and the alarm is running, otherwise 0, 0 everywhere.
					if (GPSrunning) {
						DifferentMethods.writeToLog(YourDialog.this, "Alert:", LastGPSLat, LastGPSLong);
						DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "CheckProblem", MyCellphoneID, LastGPSLat, LastGPSLong, wifiname, username, password);
						DifferentMethods.sendSMS(YourDialog.this, CellphoneNumber, LastGPSLat, LastGPSLong);
					}
					else {
						DifferentMethods.writeToLog(YourDialog.this, "Alert:", 0, 0);
						DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "CheckProblem", MyCellphoneID, 0, 0, wifiname, username, password);
						DifferentMethods.sendSMS(YourDialog.this, CellphoneNumber, 0, 0);
					}		
				}
				//If location services are OFF
				else {
					DifferentMethods.writeToLog(YourDialog.this, "Alert:", 0, 0);
					DifferentMethods.sendToDatabase(YourDialog.this.getBaseContext(), "CheckProblem", MyCellphoneID, 0, 0, wifiname, username, password);
					DifferentMethods.sendSMS(YourDialog.this, CellphoneNumber, 0, 0);									
				}
				
				player.stop();
				
				//Clear the Missed Alerts Counter
		    	try {
		    		// Answering No also resets the counter, since the user was reached and the
		    		// alert was sent directly.
		    		FileWriter fw = new FileWriter(f2, false);
		    		BufferedWriter out = new BufferedWriter(fw);
		    		out.write("");
		    		out.close();
		    		}
		    	catch (IOException e) {}
				
				Intent mainIntent = new Intent(YourDialog.this, R_U_OK.class);						
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
    		
				YourDialog.this.finish();			
			}
		});
		
		//Music settings
		player = MediaPlayer.create(getBaseContext(), R.raw.nokiasms);
		// Looping is set just after start and lasts until a button or the timeout calls stop.
		player.start();
		player.setLooping(true);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A single 3000 ms vibration, unlike the sound, which keeps looping.
		vibrator.vibrate(3000);
		
		// Gives the user 40000 ms, 40 seconds, to answer before the handler treats the alert as
		// missed.
		mHandler.sendEmptyMessageDelayed(CANCEL_DIALOG, 40000);
	}
	
	
	/**
	 * Back is ignored, so the dialog ends only through Yes, No or the timeout.
	 */
	@Override
	public void onBackPressed() {}
			
}
