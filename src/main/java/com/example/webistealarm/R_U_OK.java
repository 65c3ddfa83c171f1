/*
 * Main screen of a check-in alarm app. The user registers a carer's phone number, picks how often
 * checks fire, and switches repeating alarms on or off. All settings live in one SharedPreferences
 * file opened with MODE_MULTI_PROCESS, so the broadcast receivers started by AlarmManager read the
 * same keys; the fields here mirror those keys and are re-read at several points. Turning the
 * toggle on schedules a repeating broadcast to AlarmManagerBroadcastReceiver, plus one to
 * AlarmManagerBroadcastReceiverGPS when GPS is enabled; turning it off rebuilds matching
 * PendingIntents to cancel them. Events are passed to DifferentMethods for logging, SMS and
 * database reporting.
 */
package com.example.webistealarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Nearly all state changes go through anonymous listeners set up in onCreate. Most editing paths
 * check toggleButton1 first and refuse to change settings while the alarms are running.
 */
public class R_U_OK extends Activity {
	
	/**
	 * Anonymous listeners need the activity as a Context, but inside them `this` is the listener,
	 * so this field holds the activity.
	 */
	final Context context = this;

	/**
	 * Mirrors of preference keys: CellphoneFinal is "tgpref" (default empty), Period is "tgpref2"
	 * (minutes as text; null means no period chosen), autoSMSnumber is "tgpref5" (default "3").
	 * Button3Text and Button4Text are "tgpref6" and "tgpref7", and username and password are the
	 * keys of the same names.
	 */
	String CellphoneFinal, MyCellphoneID, Period, autoSMSnumber, Button3Text, Button4Text, username, password, wifiname;
	/**
	 * GPSinterval ("tgpref13") holds the GPS repeat time in milliseconds as text.
	 * GPSintervalMessage is the readable form shown in the settings dialog.
	 */
	String GPSinterval, GPSintervalMessage;
	/**
	 * PeriodInt is the check period in minutes ("tgpref3"); it is multiplied by 60*1000 when
	 * scheduling. TIME_DURATION is GPSinterval parsed to milliseconds.
	 */
	int PeriodInt, TIME_DURATION;
	/**
	 * Last known coordinates, read from "tgpref11" and "tgpref12". When those keys are absent they
	 * are 0.0, the same value used when GPS is off.
	 */
	float LastGPSLat, LastGPSLong;
	/**
	 * pendingIntent drives the check alarm and pendingIntent2 the GPS alarm. Both are rebuilt on
	 * every toggle click rather than kept from the previous one.
	 */
	PendingIntent pendingIntent, pendingIntent2, pendingIntentStop;
	Editable cellphone;
	/**
	 * Every carer number saved so far, persisted as "carerarray_size" plus one "tgpref8"+index key
	 * per entry. It backs the Choose Carer list.
	 */
	ArrayList<String> carerarray = new ArrayList<String>();
	/**
	 * StringIsInteger is cleared by the digit check on Save and set back to true afterwards, so
	 * each attempt starts fresh. GPSrunning mirrors the "GPSrunning" key and records whether the
	 * GPS alarm was scheduled.
	 */
	boolean StringIsInteger = true, GPSrunning;
	
	//Alert files on external storage
	File root = Environment.getExternalStorageDirectory();
	/**
	 * f2 is emptied when the toggle is turned on and overwritten with "N" when it is turned off.
	 */
	File f = new File(root, "RegularAlerts.txt");
	File f2 = new File(root, "AlertsMissedCounter.txt");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The layout must be set before any findViewById call below, or they would return null.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		//Check if SD card is present on phone
		//If not present, application doesn't run
		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		// Widgets, listeners and stored state are wired up only when external storage is mounted;
		// otherwise the activity shows a toast and finishes.
		if(isSDPresent)
		{
			//Declare all the widgets in use
			ToggleButton toggleButton1 = (ToggleButton) findViewById(R.id.toggleButton1);
			Button button1 = (Button) findViewById(R.id.button1);
			Button button2 = (Button) findViewById(R.id.button2);
			Button button3 = (Button) findViewById(R.id.button3);
			final EditText edittext1 = (EditText) findViewById(R.id.editText1);
			final TextView textView1 = (TextView) findViewById(R.id.textView1);
			Button button4 = (Button) findViewById(R.id.button4);
			final TextView textView2 = (TextView) findViewById(R.id.textView2);
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The device id is passed to every sendToDatabase call as the identifier for this
			// phone.
			MyCellphoneID = tm.getDeviceId();
			
			String CarerPref = "com.example.webistealarm";
			// The same file name and mode are used everywhere in this class, so every read and
			// write sees the same keys as the receivers.
			SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
			CellphoneFinal = appSharedPrefs.getString("tgpref", "");
			// Null as the default, rather than a number, is what lets the toggle tell "never
			// chosen" apart from a real period.
			Period = appSharedPrefs.getString("tgpref2", null);
			PeriodInt = appSharedPrefs.getInt("tgpref3", 0);
			
			boolean ToggleButton1State = appSharedPrefs.getBoolean("tgpref4", false);
			toggleButton1.setChecked(ToggleButton1State);
			
			autoSMSnumber = appSharedPrefs.getString("tgpref5", "3");
			
			Button3Text = appSharedPrefs.getString("tgpref6", "Save");
			Button4Text = appSharedPrefs.getString("tgpref7", "Set");
			GPSinterval = appSharedPrefs.getString("tgpref13", "600000");
			// When neither key is stored, the message is built from the default interval, giving
			// "600000 ms".
			GPSintervalMessage = appSharedPrefs.getString("GPSintervalMessage", (GPSinterval+" ms"));
			GPSrunning = appSharedPrefs.getBoolean("GPSrunning", false);
			username = appSharedPrefs.getString("username", "systemuserclt");
			password = appSharedPrefs.getString("password", "systemuserclt");
			
			// Rebuilds carerarray from the indexed keys. A missing size gives 0 and leaves the
			// list empty.
			int size = appSharedPrefs.getInt("carerarray_size", 0); 
	        
	         for(int i=0; i<size; i++)
	         {
	        	 carerarray.add(appSharedPrefs.getString("tgpref8" + i, null));
	         }
			
			button3.setText(Button3Text);
			button4.setText(Button4Text);
			
			// CellphoneFinal defaults to "" rather than null, so equals is always safe here.
			if(CellphoneFinal.equals(""))
			{
				textView1.setText("        Carer's cellphone not registered. Enter below.");
			}
			else
			{
				textView1.setText("                  Carer registered: " + CellphoneFinal);
			}
			
			if(Period == null)
			{
				textView2.setText("  No alert period set");
			}
			else if(Period != null)
			{
				// Integer division picks the unit. For example 30 gives 0 and shows "30 mins", 60
				// gives 1 and shows "1 hr", and 240 gives 4 and shows "4 hrs"; 90 would also give
				// 1 and show "1 hr".
				int PeriodIntHours = (PeriodInt/60);
				if(PeriodIntHours < 1)
				{
					textView2.setText("  Alert Period: "+PeriodInt+" mins");
				}
				else if(PeriodIntHours == 1)
				{
					textView2.setText("  Alert Period: "+PeriodIntHours+" hr");
				}
				else
				{
					textView2.setText("  Alert Period: "+PeriodIntHours+" hrs");
				}
			}
			
			// Any stored label other than "Save" or "Change" is reset to "Save", so the click
			// handler below always finds one of its two expected labels.
			final String button3text = (String) button3.getText();
			
			if(button3text.equals("Save") | button3text.equals("Change"))
			{
				button3.setText(button3text);
			}
			else
			{
				button3.setText("Save");
			}
			
			// The label decides the action: "Save" validates and stores the typed number, and
			// "Change" clears the field so a new number can be typed.
			button3.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The label is read once, at the start of the click. Both branches below
					// compare against this snapshot, not the label as it is updated during the
					// click.
					final Button button3 = (Button) v;
					final String buttontext = (String) button3.getText();
					// Editing is refused while the alarms run, because the carer number is copied
					// into the alarm intent's extras only when the toggle is turned on.
					if(toggleButton1.isChecked())
					{
						InputMethodManager inputManager = (InputMethodManager)
						        getSystemService(Context.INPUT_METHOD_SERVICE); 

						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
						        InputMethodManager.HIDE_NOT_ALWAYS);
						
						Toast.makeText(R_U_OK.this, "Please turn OFF first!", Toast.LENGTH_SHORT).show();
					}
					else if(buttontext.equals("Save"))
					{
						cellphone = edittext1.getText();
						CellphoneFinal = cellphone.toString();
						//If an alpha character is entered, flag on
						for(int i=0; i<CellphoneFinal.length(); i++)
						{
							if(!Character.isDigit(CellphoneFinal.charAt(i)))
							{
								StringIsInteger = false;
							}
						}
						if(StringIsInteger)
						{ 
							String CarerPref = "com.example.webistealarm";
							SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
							SharedPreferences.Editor editor = appSharedPrefs.edit();
							editor.putString("tgpref", CellphoneFinal);
							// The current carer is committed on its own before being appended to
							// the history list.
							editor.commit();
							
							// Each valid Save appends the number, so saving the same number twice
							// lists it twice in Choose Carer.
							carerarray.add(CellphoneFinal);
							editor.putInt("carerarray_size", carerarray.size());
					         
					        // Rewrites every indexed entry from index 0, so the stored keys always
					        // match carerarray's current order and size.
					        for(int i=0; i<carerarray.size(); i++)
					        {
					        	editor.putString("tgpref8" + i, carerarray.get(i));
					        	editor.commit();
					        }
			    			
							// An empty input still passes validation, so this branch shows "not
							// registered" and leaves the button as "Save".
							if(CellphoneFinal.equals(""))
							{
								textView1.setText("        Carer's cellphone not registered. Enter below.");
							}
							else
							{
								textView1.setText("                  Carer registered: " + CellphoneFinal);
								button3.setText("Change");
								Button3Text = button3.getText().toString();
								editor.putString("tgpref6", Button3Text);
								editor.commit();
							}
							
							InputMethodManager inputManager = (InputMethodManager)
							        getSystemService(Context.INPUT_METHOD_SERVICE); 

							inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
							        InputMethodManager.HIDE_NOT_ALWAYS);
						}
						else
						{
							Toast.makeText(R_U_OK.this, "Please enter a valid cellphone number" +
			    					"\nAll characters must be numerical", Toast.LENGTH_SHORT).show();
			    			textView1.setText("        Carer's cellphone not registered. Enter below.");
						}
						// Resets the flag for the next attempt whether or not this one passed.
						StringIsInteger=true; 
					}
					// This is a separate if, not else-if. It still does not run in the same click
					// as a successful Save, because buttontext holds the label read before Save
					// changed it to "Change".
					if(buttontext.equals("Change"))
					{
						if(toggleButton1.isChecked())
						{
							Toast.makeText(R_U_OK.this, "Please turn OFF first!" +
									"\nCarer " + CellphoneFinal + " NOT Registered", Toast.LENGTH_SHORT).show();
						}
						else
						{
							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    			mgr.showSoftInput(edittext1, InputMethodManager.SHOW_IMPLICIT);
			    			// Clears the field and switches the label back to "Save", so the next
			    			// click runs the validation branch.
			    			edittext1.setText("");
			    	    	textView1.setText("Enter carer's cellphone number below & press \'Save\'");
			    	    	button3.setText("Save");
			    	    	
			    	    	//Update the value of button3Text in shared preferences
			    	    	String CarerPref = "com.example.webistealarm";
			    			SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
			    			SharedPreferences.Editor editor = appSharedPrefs.edit();
			    			Button3Text = button3.getText().toString();
			    			editor.putString("tgpref6", Button3Text);
			    			editor.commit();
						}
					}
				}
			});
			
			// The label is forced to "Set" on every create, replacing the stored "tgpref7" text
			// applied above.
			button4.setText("Set");
			
			// Opens a list of check periods. The choice is saved immediately, but it only reaches
			// the alarm the next time the toggle is turned on.
			button4.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					final Button button4 = (Button) v;
					final String buttontext = (String) button4.getText();
					
					if(toggleButton1.isChecked())
					{
						InputMethodManager inputManager = (InputMethodManager)
						        getSystemService(Context.INPUT_METHOD_SERVICE); 

						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
						        InputMethodManager.HIDE_NOT_ALWAYS);
						
						Toast.makeText(R_U_OK.this, "Please turn OFF first!", Toast.LENGTH_SHORT).show();
					}
					else 
					{
						// Uses the `context` field because inside the listener `this` is not a
						// Context.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("How often do you wish to be checked?");

						final ListView modeList = new ListView(context);
						String[] stringArray = new String[]{"4hrs", "3hrs", "2hrs", "1 hr", "30 mins", "10 mins", "2 mins"};
						ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);

						modeList.setAdapter(modeAdapter);

						builder.setView(modeList);
						final Dialog dialog = builder.create();
						
						dialog.show();
						modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long itemID)
							{
								
								// List position maps to minutes: 0→240, 1→180, 2→120, 3→60, 4→30,
								// 5→10, 6→2. These match the labels in stringArray.
								if(position==0)
								{
									Period = "240";
								}
								else if (position==1)
								{
									Period = "180";
								}
								else if (position==2)
								{
									Period = "120";
								}
								else if (position==3)
								{
									Period = "60";
								}
								else if (position==4)
								{
									Period = "30";
								}
								else if (position==5)
								{
									Period = "10";
								}
								else if (position==6)
								{
									Period = "2";
								}
								
								// Period is kept as text for display, and PeriodInt as a number
								// for the alarm interval.
								PeriodInt = Integer.parseInt(Period);
								
								int PeriodIntHours = (PeriodInt/60);
								if(PeriodIntHours < 1)
								{
									textView2.setText("  Alert Period: "+PeriodInt+" mins");
								}
								else if(PeriodIntHours == 1)
								{
									textView2.setText("  Alert Period: "+PeriodIntHours+" hr");
								}
								else
								{
									textView2.setText("  Alert Period: "+PeriodIntHours+" hrs");
								}
								
								//Update period in shared preferences
								String CarerPref = "com.example.webistealarm";
								SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
								SharedPreferences.Editor editor = appSharedPrefs.edit();
								// Both forms are written together so that "tgpref2" and "tgpref3"
								// never disagree after a choice.
								editor.putString("tgpref2", Period);
								editor.putInt("tgpref3", PeriodInt);
								editor.commit();
								
								dialog.dismiss();
							}
						});
						
						// The label and "tgpref7" are updated as soon as the dialog opens, before
						// any item is picked. Closing the dialog without a pick leaves Period
						// unchanged.
						button4.setText("Change");
		    	    	
		    	    	//Update the value of button4Text in shared preferences
		    	    	String CarerPref = "com.example.webistealarm";
		    			SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
		    			SharedPreferences.Editor editor = appSharedPrefs.edit();
		    			button4.getText().toString();
		    			editor.putString("tgpref7", Button4Text);
		    			editor.commit();
					}
				}
			});
			
			//Intents and alarm managers used by the toggle button
			final Intent intent = new Intent(this, AlarmManagerBroadcastReceiver.class);
			final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Both variables hold the same system AlarmManager. They are kept apart only so each
			// alarm has its own name.
			final AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			final Intent intent2 = new Intent(this, AlarmManagerBroadcastReceiverGPS.class);
			final Intent intentLEDService = new Intent(this, LEDService.class);
			
			toggleButton1.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// By the time onClick runs, the ToggleButton has already flipped, so isChecked
					// is the new state.
					boolean on = ((ToggleButton) v).isChecked();
					final String CarerPref = "com.example.webistealarm";
					final SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
					
					if(on)
					{
						// No alarm can start until a period has been chosen. Without one, the else
						// branch unchecks the toggle again.
						if(Period != null)
						{	
							SharedPreferences.Editor editor = appSharedPrefs.edit();
							// Persisting the checked state lets onCreate restore the toggle after
							// the activity is recreated.
							editor.putBoolean("tgpref4", true);
			    			editor.commit();
			    			
			    			//Clear the missed alarm counter
	    	    			if(f2.exists())
	    	    			{
	    	    				try 
	    	    				{
	    	    					FileWriter fw = new FileWriter(f2, false);
	    	    					BufferedWriter out = new BufferedWriter(fw);
	    	    					out.write("");
	    	    					out.close();
	    	    				}
	    	    				catch(Exception e)
	    	    				{
	    	    					
	    	    				}
	    	    			}
	    	    			
							// The action, extras and request code together identify this alarm.
							// FLAG_UPDATE_CURRENT replaces the extras of any existing matching
							// PendingIntent, so the receiver gets the current carer number and
							// missed-alert threshold.
							intent.setAction("com.example.webistealarm.SMS_SENT");
							intent.putExtra("ToServiceToken", ""+CellphoneFinal);
							intent.putExtra("ToServiceToken2", ""+autoSMSnumber);
							pendingIntent = PendingIntent.getBroadcast(
									context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							
							// Re-read here so credentials saved elsewhere since onCreate are used
							// in the report.
							username = appSharedPrefs.getString("username", "systemuserclt");
							password = appSharedPrefs.getString("password", "systemuserclt");
					        
							ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
							NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							// wifiname is the SSID when Wi-Fi is connected, otherwise empty. It is
							// sent with every database report from this class.
							if(mWifi.isConnected())
			                {
								WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
			                	WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			                	wifiname = wifiInfo.getSSID();
			                }
			                else
			                {
			                	wifiname = "";
			                }
							
							//Set up GPS
							LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					    	// The GPS alarm is scheduled only when the GPS provider is enabled;
					    	// otherwise the start is reported with coordinates 0.0.
					    	if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
					    	{
								intent2.setAction("com.example.webistealarm.GPS_SENT");
								pendingIntent2 = PendingIntent.getBroadcast(
										context, 99, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
					    		
								//Set the interval of GPS alarms from myLocation preferences
								SharedPreferences appSharedPrefs1 = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
								GPSinterval = appSharedPrefs1.getString("tgpref13", "600000");
								LastGPSLat = appSharedPrefs1.getFloat("tgpref11", 0);
								LastGPSLong = appSharedPrefs1.getFloat("tgpref12", 0);
								// For example, the default "600000" becomes 600000 ms, so the GPS
								// broadcast repeats every 10 minutes.
								TIME_DURATION = Integer.parseInt(GPSinterval);
								
								// Starting at the current time makes the first GPS broadcast fire
								// right away.
								alarmManager2.setRepeating(AlarmManager.RTC_WAKEUP, 
			                			System.currentTimeMillis(),
			                			TIME_DURATION, pendingIntent2);
								
								GPSrunning = true;
								// Reuses the editor opened when "tgpref4" was written. The second
								// commit saves only the new key.
								editor.putBoolean("GPSrunning", true);
				    			editor.commit();
							
								//Send user details
								DifferentMethods.sendToDatabase(getBaseContext(), "ServiceStarted",
										   						MyCellphoneID, LastGPSLat, LastGPSLong, wifiname,
										   						username, password);
								Log.d("tagname", "Toggle button turned on");
					    	}
					    	else
					    	{
					    		//Send user details
								DifferentMethods.sendToDatabase(getBaseContext(), "ServiceStarted",
										   						MyCellphoneID, 0.0, 0.0, wifiname,
										   						username, password);
					    	}
							
							ConnectivityManager connManager1 = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			    	    	NetworkInfo mMobile = connManager1.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			    	    	
			    	    	// If either network is connected, the check alarm is scheduled at
			    	    	// once. The interval is PeriodInt*60*1000: for example 240 minutes
			    	    	// gives 14,400,000 ms, which fits in an int.
			    	    	if(mWifi.isConnected() | (mMobile != null && mMobile.isConnected()))
			    	    	{
			    	    		Toast.makeText(R_U_OK.this,
		    	                		" Connected to the Internet", 
		    	                		Toast.LENGTH_SHORT).show();
			    	    		
			    	    		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
			                			System.currentTimeMillis(),
			                			(PeriodInt*60*1000), pendingIntent);
			    	    	}
							else
							{
								// Offline path: every button in this dialog chain ends by
								// scheduling the same check alarm, so the alarm starts whatever
								// the user answers.
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						 
				    	 		// set title
				    	 		alertDialogBuilder.setTitle("Please connect to the Internet");
				    	 		
				    	 		// set dialog message
				    	 		alertDialogBuilder
				    	 			.setMessage("Connect to WiFi?")
				    	 			.setCancelable(false)
				    	 			.setPositiveButton("Yes",new DialogInterface.OnClickListener() 
				    	 			{
				    	    			public void onClick(DialogInterface dialogC,int id)
				    	    			{
				    	    				// Opens the Wi-Fi picker and then schedules the alarm,
				    	    				// without waiting for a connection.
				    	    				startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)); 
				    	    				Toast.makeText(R_U_OK.this, "Yes clicked", Toast.LENGTH_SHORT).show();
				    	    				dialogC.cancel();
				    	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
				    			                			System.currentTimeMillis(),
				    			                			(PeriodInt*60*1000), pendingIntent);
				    	    			}
				    	    		})
				    	    		.setNegativeButton("No",new DialogInterface.OnClickListener() 
				    	    		{
				    	    			public void onClick(DialogInterface dialogC,int id) 
				    	    			{
				    	    				//Connect to 3G
				    	    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				    	    		 
				    	    	 			// set title
				    	    	 			alertDialogBuilder.setTitle("Please connect to a 3G network");
				    	    	 			
				    	    	 			// set dialog message
				    	    	 			alertDialogBuilder
				    	    	 				.setMessage("Connect to 3G network?")
				    	    	 				.setCancelable(false)
				    	    	 				.setPositiveButton("Yes",new DialogInterface.OnClickListener() 
				    	    	 				{
				    	    	    				public void onClick(DialogInterface dialogA,int id)
				    	    	    				{
				    	    	    					// This local intent hides the outer `intent`, which
				    	    	    					// is why the alarm below still uses pendingIntent
				    	    	    					// built from the receiver intent.
				    	    	    					Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
			    	    	    							intent.setClassName("com.android.phone", "com.android.phone.Settings"); 
			    	    	    							startActivity(intent);
			    	    	    					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
				    	    			                			System.currentTimeMillis(),
				    	    			                			(PeriodInt*60*1000), pendingIntent);
			    	    	    					dialogA.cancel();
				    	    	    				}
				    	    	    	    		})
				    	    	    	    		.setNegativeButton("No",new DialogInterface.OnClickListener() 
				    	    	    	    		{
				    	    	    	    			public void onClick(DialogInterface dialogB,int id) 
				    	    	    	    			{
				    	    	    	    				Toast.makeText(R_U_OK.this,
				    			    	                		"Not connected to the Internet!!", 
				    			    	                		Toast.LENGTH_SHORT).show();
				    	    	    	    	
				    	    	    	    				// When the user declines both networks, the first
				    	    	    	    				// check is pushed 2000 ms into the future instead of
				    	    	    	    				// firing immediately.
				    	    	    	    				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
				    	    			                			System.currentTimeMillis()+2000,
				    	    			                			(PeriodInt*60*1000), pendingIntent);
				    	    	    	    				dialogB.cancel();
				    	    	    	    			}
				    	    	    	    		});
				    	    	 				// create alert dialog
				    	    	 				AlertDialog alertDialog = alertDialogBuilder.create();
				    	    	 				
				    	    	 				// show it
				    	    	 				alertDialog.show(); 
				    	    				// The first dialog is cancelled after the second one
				    	    				// is shown, so only the 3G question stays on screen.
				    	    				dialogC.cancel();
				    	    			}
				    	    		});
				 
				    	 			// create alert dialog
				    	 			AlertDialog alertDialog = alertDialogBuilder.create();
				    	 			
				    	 			// show it
				    	 			alertDialog.show();
							}
						}
						else
	    	    		{
							Toast.makeText(R_U_OK.this, "Service has not started.\n" +
									"Please set the time between alerts!", Toast.LENGTH_SHORT).show();
	    	    			// Unchecks the toggle so the display matches the fact that no alarm
	    	    			// was scheduled.
	    	    			toggleButton1.setChecked(false);
	    	    		}
					}
					else
					{
						// Off path: persist the state, stop the LED service, cancel the alarms,
						// reset the counter file and report the stop.
						SharedPreferences.Editor editor = appSharedPrefs.edit();
						editor.putBoolean("tgpref4", false);
						editor.commit(); 
						
						//Turn the LED off
						stopService(intentLEDService);
						
						// Cancelling needs a PendingIntent that matches the scheduled one. So the
						// same component, action and request code are rebuilt here before cancel.
						intent.setAction("com.example.webistealarm.SMS_SENT");
						intent.putExtra("ToServiceToken", ""+CellphoneFinal);
						intent.putExtra("ToServiceToken2", ""+autoSMSnumber);
						pendingIntent = PendingIntent.getBroadcast(
								context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pendingIntent);
						
						//Cancel the GPS if it has been set
						LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				    	// The GPS alarm, and the GPSrunning flag, are cleared whenever the flag
				    	// says the alarm runs, even if the GPS provider has since been disabled.
				    	if(appSharedPrefs.getBoolean("GPSrunning", false))
				    	{
							intent2.setAction("com.example.webistealarm.GPS_SENT");
							pendingIntent2 = PendingIntent.getBroadcast(
									context, 99, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
				    		
							alarmManager2.cancel(pendingIntent2);
							
							GPSrunning = false;
							editor.putBoolean("GPSrunning", false);
			    			editor.commit();
							
				    	}
				    	//Reset the missed alarm counter
	    	    		if(f2.exists())
	    	   			{
	    	   				try 
	    	   				{
	    	   					FileWriter fw = new FileWriter(f2, false);
	    	   					BufferedWriter out = new BufferedWriter(fw);
	    	   					// Writes "N" to the missed-alert file rather than leaving it
	    	   					// empty, as the on path does.
	    	   					out.write("N");
	    	   					out.close();
	    	   				}
	    	   				catch(Exception e)
	    	   				{
	    	   					
	    	   				}
	    	   			}
						
						//Send user details
						if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
				    	{
							//Get the location coords
							LastGPSLat = appSharedPrefs.getFloat("tgpref11", 0);
							// Coordinates come from the stored preferences, not a new fix, so they
							// are whatever was last saved.
							LastGPSLong = appSharedPrefs.getFloat("tgpref12", 0);
							username = appSharedPrefs.getString("username", "systemuserclt");
					        password = appSharedPrefs.getString("password", "systemuserclt");
					        
							DifferentMethods.sendToDatabase(getBaseContext(), "ServiceStopped",
									   						MyCellphoneID, LastGPSLat, LastGPSLong, wifiname,
									   						username, password);
				    	}
						else
						{
							//Send user details
							DifferentMethods.sendToDatabase(getBaseContext(), "ServiceStopped",
									   						MyCellphoneID, 0.0, 0.0, wifiname,
									   						username, password);
						}
					}
				}
			});
			
			// Moves the task to the background without finishing the activity. Scheduled alarms
			// are not touched.
			button1.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{	
					//Send the app to the background
					moveTaskToBack(true);
				}
			});
			
			// Manual alert button. It logs, texts the carer and reports to the database, and picks
			// one of three event labels depending on the GPS provider and GPSrunning.
			button2.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					//Check if GPS is on
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	
	    	    	if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
	    	    	{
	    	    		// Stored coordinates are sent only when GPS is enabled and the GPS alarm
	    	    		// was scheduled. Every other case sends 0.0, 0.0.
	    	    		if(GPSrunning)
	    	    		{
	    	    			//Get the location coords
	    	    			String CarerPref = "com.example.webistealarm";
	    	    			SharedPreferences appSharedPrefs1 = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
	    	    			LastGPSLat = appSharedPrefs1.getFloat("tgpref11", 0);
		    				LastGPSLong = appSharedPrefs1.getFloat("tgpref12", 0);
		    				username = appSharedPrefs1.getString("username", "systemuserclt");
					        password = appSharedPrefs1.getString("password", "systemuserclt");
	    	    			
	    	    			//Write to the log
		    				DifferentMethods.writeToLog(R_U_OK.this, "Alert Button-GPS ON-Checks ON:", LastGPSLat, LastGPSLong);
		    				// Texts CellphoneFinal as it is held in this field, which Save and
		    				// Choose Carer update.
		    				DifferentMethods.sendSMS(R_U_OK.this, CellphoneFinal, LastGPSLat, LastGPSLong);
		    				
		    				//Send user details
							DifferentMethods.sendToDatabase(getBaseContext(), "Alert Button",
									   						MyCellphoneID, LastGPSLat, LastGPSLong, wifiname,
									   						username, password);
	    	    		}
	    	    		else
	    	    		{
	    	    			//Write to the log
		    				DifferentMethods.writeToLog(R_U_OK.this, "Alert Button-GPS ON-Checks OFF:", 0.0, 0.0);
		    				DifferentMethods.sendSMS(R_U_OK.this, CellphoneFinal, 0.0, 0.0);
		    				
		    				//Send user details
							DifferentMethods.sendToDatabase(getBaseContext(), "AlertButtonGPSONChecksOff",
									   						MyCellphoneID, 0.0, 0.0, wifiname,
									   						username, password);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		//Write to the log
		    			DifferentMethods.writeToLog(R_U_OK.this, "Alert Button-GPS OFF:", 0.0, 0.0);
		    			DifferentMethods.sendSMS(R_U_OK.this, CellphoneFinal, 0.0, 0.0);
		    			
		    			//Send user details
	    				DifferentMethods.sendToDatabase(getBaseContext(), "AlertButtonGPSOFF",
	    												MyCellphoneID, 0.0, 0.0, wifiname,
	    												username, password);
	    	    	}
				}
			});
		}
		else
		{
			// Reached only when external storage is not mounted. The activity closes right after
			// the toast.
			Toast.makeText(this, "no sdcard is present. please insert", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Fills the options menu that onOptionsItemSelected handles.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	 /**
	  * Dispatches menu items. Each branch that changes alarm settings checks the toggle first;
	  * GPSinterval instead reschedules the running GPS alarm.
	  */
	 public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) 
	        {
	        	// Shows a read-only summary. Credentials and the carer number are re-read from
	        	// preferences, while Period, autoSMSnumber and GPSintervalMessage come from the
	        	// fields.
	        	case R.id.currentsettings:
	        		String wifistatus, threeGstatus, GPSstatus;
	        		ConnectivityManager connManagerStatus = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        		NetworkInfo mWifiStatus = connManagerStatus.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        		NetworkInfo mMobileStatus = connManagerStatus.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        		LocationManager lmStatus = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        		
	        		String CarerPref = "com.example.webistealarm";
	        		SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
					username = appSharedPrefs.getString("username", "systemuserclt");
			        password = appSharedPrefs.getString("password", "systemuserclt");
	        		CellphoneFinal = appSharedPrefs.getString("tgpref", "");
	        		
	        		// Each status string is simply "ON" or "OFF" from the connection state or
	        		// provider check at this moment.
	        		if(mWifiStatus.isConnected())
	        		{
	        			wifistatus = "ON";
	        		}
	        		else
	        		{
	        			wifistatus = "OFF";
	        		}
	        		
	        		if(mMobileStatus != null && mMobileStatus.isConnected())
	        		{
	        			threeGstatus = "ON";
	        		}
	        		else
	        		{
	        			threeGstatus = "OFF";
	        		}
	        		
	        		if(lmStatus.isProviderEnabled(LocationManager.GPS_PROVIDER))
	        		{
	        			GPSstatus = "ON";
	        		}
	        		else
	        		{
	        			GPSstatus = "OFF";
	        		}
	        		
	        		final AlertDialog.Builder settingsDialogBuilder = new AlertDialog.Builder(R_U_OK.this);
	    	 		// set title
	        		settingsDialogBuilder.setTitle("Current Settings");
	    	 		// set dialog message
	        		settingsDialogBuilder
	    	 				.setMessage(  "Carer: " + CellphoneFinal + "\n"
	    	 							+ "Alert Period: " + Period + " mins" + "\n"
	    	 							+ "Text carer: " + autoSMSnumber + " missed alerts" + "\n"
	    	 							+ "Wi-Fi: " + wifistatus + "\n"
	    	 							+ "3G: " + threeGstatus + "\n"
	    	 							+ "GPS: " + GPSstatus + "\n"
	    	 							+ "GPS interval: " + GPSintervalMessage + "\n"
	    	 							+ "Username: " + username + "\n"
	    	 							+ "Password: " + password)
	    	 				.setCancelable(false)
	    	 				.setNeutralButton("Close", new DialogInterface.OnClickListener() //Close the dialog 
	    	 				{
	    	    				public void onClick(DialogInterface dialog,int id)
	    	    				{
	    	    					dialog.cancel();
	    	    				}
	    	    	    		});
	    	 				// create alert dialog
	    	 				AlertDialog SettingsAlertDialog = settingsDialogBuilder.create();
	    	 				// show it
	    	 				SettingsAlertDialog.show();
	        		break;
	        	case R.id.about:
	        		// The version text comes from the app's string resources, so it changes with
	        		// the resources without any code change.
	        		String appversion = getResources().getString(R.string.app_version);
	            	
	            	final AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(R_U_OK.this);
	    	 		// set title
	        		aboutDialogBuilder.setTitle("Software Information");
	    	 		// set dialog message
	        		aboutDialogBuilder
	    	 				.setMessage("Name: Are You OK?" + "\n"
	    	 							+ "Version: " + appversion + "\n"
	    	 							+ "Created by: Alex Sample")
	    	 				.setCancelable(false)
	    	 				.setNeutralButton("Close", new DialogInterface.OnClickListener() //Close the dialog 
	    	 				{
	    	    				public void onClick(DialogInterface dialog,int id)
	    	    				{
	    	    					dialog.cancel();
	    	    				}
	    	    	    		});
	    	 				// create alert dialog
	    	 				AlertDialog AboutAlertDialog = aboutDialogBuilder.create();
	    	 				// show it
	    	 				AboutAlertDialog.show();
	        		break;
	            case R.id.ViewAcelLog:
	            	startActivity(new Intent(R_U_OK.this, LogActivity.class));
	            	break;
	            case R.id.AddUsername:
	            	Intent NewUsernameIntent = new Intent(R_U_OK.this, NewUsername.class);
	            	// Starts NewUsername as a new task, so it sits outside this activity's back
	            	// stack.
	            	NewUsernameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	startActivity(NewUsernameIntent);
	            	break;
	            // Same period picker and minute mapping as button4, but it also shows the chosen
	            // minutes in a toast and leaves button4's label alone.
	            case R.id.ChangePeriod:
	            	final ToggleButton toggleButton1 = (ToggleButton) findViewById(R.id.toggleButton1);
	            	if(toggleButton1.isChecked())
	    			{
	    				Toast.makeText(R_U_OK.this, "Please turn OFF first!", Toast.LENGTH_SHORT).show();
	    			}
	    			else 
	    			{
	    				AlertDialog.Builder builder = new AlertDialog.Builder(R_U_OK.this);
	    				builder.setTitle("How often do you wish to be checked?");

	    				final ListView modeList = new ListView(R_U_OK.this);
	    				String[] stringArray = new String[]{"4hrs", "3hrs", "2hrs", "1 hr", "30 mins", "10 mins", "2 mins"};
	    				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(R_U_OK.this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);

	    				modeList.setAdapter(modeAdapter);

	    				builder.setView(modeList);
	    				final Dialog dialog = builder.create();
	    				
	    				dialog.show();
	    				modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    				{
	    					@Override
	    					public void onItemClick(AdapterView<?> parent, View view, int position, long itemID)
	    					{
	    						
	    						if(position==0)
	    						{
	    							Period = "240";
	    						}
	    						else if (position==1)
	    						{
	    							Period = "180";
	    						}
	    						else if (position==2)
	    						{
	    							Period = "120";
	    						}
	    						else if (position==3)
	    						{
	    							Period = "60";
	    						}
	    						else if (position==4)
	    						{
	    							Period = "30";
	    						}
	    						else if (position==5)
	    						{
	    							Period = "10";
	    						}
	    						else if (position==6)
	    						{
	    							Period = "2";
	    						}
	    						
	    						PeriodInt = Integer.parseInt(Period);
	    						
	    						// textView2 from onCreate is a local there and out of reach here,
	    						// so it is looked up again.
	    						TextView textView2 = (TextView) findViewById(R.id.textView2);
	    						int PeriodIntHours = (PeriodInt/60);
								if(PeriodIntHours < 1)
								{
									textView2.setText("  Alert Period: "+PeriodInt+" mins");
								}
								else if(PeriodIntHours == 1)
								{
									textView2.setText("  Alert Period: "+PeriodIntHours+" hr");
								}
								else
								{
									textView2.setText("  Alert Period: "+PeriodIntHours+" hrs");
								}
	    						
	    						Toast.makeText(R_U_OK.this, "Time between alerts is: " + Period + " mins", Toast.LENGTH_SHORT).show();
	    						
	    						//Update Period in shared preferences
	    						String CarerPref = "com.example.webistealarm";
	    						SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
	    						SharedPreferences.Editor editor = appSharedPrefs.edit();
	    						editor.putString("tgpref2", Period);
	    						editor.putInt("tgpref3", PeriodInt);
	    						editor.commit();
	    						
	    						dialog.dismiss();
	    					}
	    				});
	    			}
	            	break;
	            // Sets how many missed alerts happen before an SMS. The value reaches the alarm
	            // only as the "ToServiceToken2" extra built when the toggle is next turned on.
	            case R.id.ChangeAutoSMS:
	            	final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton1);
	            	if(toggleButton.isChecked())
	    			{
	    				Toast.makeText(R_U_OK.this, "Please turn OFF first!", Toast.LENGTH_SHORT).show();
	    			}
	    			else 
	    			{
	    				AlertDialog.Builder builder = new AlertDialog.Builder(R_U_OK.this);
	    				builder.setTitle("How many missed alerts before sending an SMS?");

	    				final ListView modeList = new ListView(R_U_OK.this);
	    				String[] stringArray = new String[]{"Miss 1 Alert", "Miss 2 Alerts", "Miss 3 Alerts",
	    													"Miss 4 Alerts", "Miss 5 Alerts"};
	    				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(R_U_OK.this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);

	    				modeList.setAdapter(modeAdapter);

	    				builder.setView(modeList);
	    				final Dialog dialog = builder.create();
	    				
	    				dialog.show();
	    				modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    				{
	    					@Override
	    					public void onItemClick(AdapterView<?> parent, View view, int position, long itemID)
	    					{
	    						
	    						// Position maps directly to counts: 0→"1" through 4→"5".
	    						if(position==0)
	    						{
	    							autoSMSnumber = "1";
	    						}
	    						else if (position==1)
	    						{
	    							autoSMSnumber = "2";
	    						}
	    						else if (position==2)
	    						{
	    							autoSMSnumber = "3";
	    						}
	    						else if (position==3)
	    						{
	    							autoSMSnumber = "4";
	    						}
	    						else if (position==4)
	    						{
	    							autoSMSnumber = "5";
	    						}
	    						
	    						//Update missed alert number in shared preferences
	    						String CarerPref = "com.example.webistealarm";
	    						SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
	    						SharedPreferences.Editor editor = appSharedPrefs.edit();
	    						editor.putString("tgpref5", autoSMSnumber);
	    						editor.commit();
	    						
	    						dialog.dismiss();
	    					}
	    				});
	    			}
	            	break;
	            	
	            // Lets the user pick a previously saved carer. The list adapter reads carerarray
	            // directly.
	            case R.id.ChooseCarer:
	            	final ToggleButton toggleButton3 = (ToggleButton) findViewById(R.id.toggleButton1);
	            	if(toggleButton3.isChecked())
	    			{
	    				Toast.makeText(R_U_OK.this, "Please turn OFF first!", Toast.LENGTH_SHORT).show();
	    			}
	    			else 
	    			{
	    				final EditText edittext1 = (EditText) findViewById(R.id.editText1);
	    				
	    				AlertDialog.Builder builder = new AlertDialog.Builder(R_U_OK.this);
	    				builder.setTitle("Choose Carer cellphone");

	    				final ListView modeList = new ListView(R_U_OK.this);
	    				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(R_U_OK.this, android.R.layout.simple_list_item_1, android.R.id.text1, carerarray);

	    				modeList.setAdapter(modeAdapter);

	    				builder.setView(modeList);
	    				final Dialog dialog = builder.create();
	    				
	    				dialog.show();
	    				modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    				{
	    					@Override
	    					public void onItemClick(AdapterView<?> parent, View view, int position, long itemID)
	    					{	
	    						
	    						// Only the entry whose index equals the clicked position is
	    						// applied, so the loop body runs once at most.
	    						for(int i=0;i<carerarray.size();i++)
	    						{
	    							if(position==i)
		    						{
	    								// Putting the number into the edit field keeps the screen
	    								// in step with CellphoneFinal, which comes from the
	    								// field's text.
	    								edittext1.setText("" + carerarray.get(position));
	    								cellphone = edittext1.getText();
	    								CellphoneFinal = cellphone.toString();
	    								
	    								if(CellphoneFinal==null | CellphoneFinal.equals(""))
	    								{
	    									final TextView textView1 = (TextView) findViewById(R.id.textView1);
	    									textView1.setText("        Carer's cellphone not registered. Enter below.");
	    								}
	    								else
	    								{
	    									final TextView textView1 = (TextView) findViewById(R.id.textView1);
	    									textView1.setText("                  Carer registered: " + CellphoneFinal);
	    									Toast.makeText(R_U_OK.this, "Carer Registered: " + CellphoneFinal, Toast.LENGTH_SHORT).show();
	    								}
	    								
	    								//Update carer number in shared preferences
	    								String CarerPref = "com.example.webistealarm";
	    								SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
	    								SharedPreferences.Editor editor = appSharedPrefs.edit();
	    								editor.putString("tgpref", CellphoneFinal);
	    								editor.commit();
		    						}
	    						}
	    						
	    						// After a pick, button3 shows "Change", so its next press clears
	    						// the field instead of saving.
	    						final Button button3 = (Button) findViewById(R.id.button3);
								button3.setText("Change");
	    						
	    						dialog.dismiss();
	    					}
	    				});
	    			}
	            	break;
	            case R.id.DeleteCarer:
	            	// The emptied list is stored the way Save stores it, so the deleted carers do
	            	// not return on the next onCreate.
	            	carerarray.clear();
	            	SharedPreferences.Editor carerEditor = getSharedPreferences("com.example.webistealarm", Context.MODE_MULTI_PROCESS).edit();
	            	carerEditor.putInt("carerarray_size", carerarray.size());
	            	carerEditor.commit();
	            	break;
	            // GPS interval picker. Unlike the other settings, it is allowed while the toggle
	            // is on and reschedules the running GPS alarm.
	            case R.id.GPSinterval:
	            	AlertDialog.Builder builder4 = new AlertDialog.Builder(R_U_OK.this);
    				builder4.setTitle("How many missed alerts before sending an SMS?");

    				final ListView modeList4 = new ListView(R_U_OK.this);
    				String[] stringArray4 = new String[]{"2 mins", "5 mins", "10 mins",
    													"30 mins", "1 hour"};
    				ArrayAdapter<String> modeAdapter4 = new ArrayAdapter<String>(R_U_OK.this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray4);

    				modeList4.setAdapter(modeAdapter4);

    				builder4.setView(modeList4);
    				final Dialog dialog2 = builder4.create();
    				
    				dialog2.show();
    				modeList4.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    				{
    					@Override
    					public void onItemClick(AdapterView<?> parent, View view, int position, long itemID)
    					{
    						
    						// Positions map to milliseconds: 2 min=120000, 5 min=300000, 10
    						// min=600000, 30 min=1800000, 1 hr=3600000.
    						if(position==0)
    						{
    							GPSinterval = "120000";
    							GPSintervalMessage = "2 mins";
    						}
    						else if (position==1)
    						{
    							GPSinterval = "300000";
    							GPSintervalMessage = "5 mins";
    						}
    						else if (position==2)
    						{
    							GPSinterval = "600000";
    							GPSintervalMessage = "10 mins";
    						}
    						else if (position==3)
    						{
    							GPSinterval = "1800000";
    							GPSintervalMessage = "30 mins";
    						}
    						else if (position==4)
    						{
    							GPSinterval = "3600000";
    							GPSintervalMessage = "1 hr";
    						}
    						
    						//Update GPS interval in shared preferences
    						String CarerPref = "com.example.webistealarm";
    						SharedPreferences appSharedPrefs = getSharedPreferences(CarerPref, Context.MODE_MULTI_PROCESS);
    						SharedPreferences.Editor editor = appSharedPrefs.edit();
    						// The raw interval and its readable label are stored together so the
    						// settings dialog shows the same choice after a restart.
    						editor.putString("tgpref13", GPSinterval);
    						editor.putString("GPSintervalMessage", GPSintervalMessage);
    						editor.commit();
    						
    						TIME_DURATION = Integer.parseInt(GPSinterval);
    						
    						//If checked, stop the GPS alarm and set with new interval
    						final ToggleButton toggleButton1 = (ToggleButton) findViewById(R.id.toggleButton1);
    						// Rescheduling happens only when the toggle is on, the GPS provider is
    						// enabled and GPSrunning is true. Otherwise the new interval waits for
    						// the next time the toggle is turned on.
    						if(toggleButton1.isChecked())
    						{
    							//Set up GPS
    			    	    	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    			    	    	if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
    			    	    	{
    								// Built with the same component and action as in the toggle
    								// handler, so the PendingIntent matches the GPS alarm already
    								// scheduled.
    								final Intent intent2 = new Intent(R_U_OK.this, AlarmManagerBroadcastReceiverGPS.class);
    								if(GPSrunning)
    								{
    									intent2.setAction("com.example.webistealarm.GPS_SENT");
    									pendingIntent2 = PendingIntent.getBroadcast(
    											context, 99, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
    						    		final AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    									// The old GPS alarm is cancelled, then set again with the
    									// new TIME_DURATION, starting now.
    									alarmManager2.cancel(pendingIntent2);
    									
    									alarmManager2.setRepeating(AlarmManager.RTC_WAKEUP, 
    				                			System.currentTimeMillis(),
    				                			TIME_DURATION, pendingIntent2);
								    }
    								
    			    	    	}
    						}
    						
    						dialog2.dismiss();
    					}
    				});
	            	break;
	            case R.id.GPS:
	            	// Opens the system location settings so the user can enable GPS.
	            	startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	            	break;
	            case R.id.Wifi:
	            		startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)); 
	            	break;
	            case R.id.ThreeG:
	            	Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
    				// Names a specific phone settings activity. startActivity is not guarded here,
    				// so a device without that activity would reject the intent.
    				intent.setClassName("com.android.phone", "com.android.phone.Settings");
    				startActivity(intent); 
	            	break;
	            default:
	                // Unknown items still return true, the same result as handled ones.
	                return true;
	        }
	        return true;
	    }
	 
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back brings LogActivity forward, reusing an existing instance through REORDER_TO_FRONT,
		 // and the key is still passed on to the default handling afterwards.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {

		        	Intent logIntent = new Intent(R_U_OK.this, LogActivity.class);
			        logIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        startActivity(logIntent);
		        }
		        return super.onKeyDown(keyCode, event);
	 }
}
