/*
 * Static helpers shared by the alarm receivers: checking whether LEDService is running, appending
 * timestamped entries to a text file at the external storage root, texting a supervisor number,
 * and posting a reading as JSON over HTTP. sendToDatabase packs its arguments into a seven-string
 * list in a fixed order, and PostDatahttps unpacks that list by index on a background thread
 * before calling postAReading. writeToLog reads a latitude and longitude that both equal zero as
 * no known location, and sendSMS does the same when the GPS provider is enabled.
 */
package com.example.webistealarm;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DifferentMethods {

	/**
	 * These paths are built once, when the class initializes. f is the log file that both
	 * writeToLog and sendSMS append to.
	 */
	static File root = Environment.getExternalStorageDirectory();
	static File f = new File(root, "RegularAlerts.txt");
	static File f2 = new File(root, "AlertsMissedCounter.txt");

	// Find out whether the LED service is running
	public static boolean isLEDServiceRunning(Context c) {
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE); 
		// Integer.MAX_VALUE asks for every running service so that none is left out, and each
		// entry is matched on its fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
			if (LEDService.class.getName().equals(service.service.getClassName())) { 
				return true; 
			} 
		} 
		return false; 
	}
	
	// Append a timestamped entry to the alert log file
	public static void writeToLog (Context c,String message,double LastLocLat,double LastLocLong) {

		// Calendar.MONTH counts from zero, hence the +1 below. Minutes and seconds are padded to
		// two digits while day, month and hour are not, so hour 9, minute 7, second 4 gives
		// "9:07:04".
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
		String CiDateTime = ci.get(Calendar.DATE) + "-" + (ci.get(Calendar.MONTH) + 1) + "-" + ci.get(Calendar.YEAR)+ "  at  "+ ci.get(Calendar.HOUR_OF_DAY) + ":" + minutestring + ":" + secondstring;
		
		
		// Both values must be exactly zero; a reading with only one coordinate at zero still logs
		// both numbers.
		boolean gpsDisabled = (LastLocLat == 0) && (LastLocLong == 0);
		try{
			if(gpsDisabled)
			{
				// Append mode keeps earlier entries, and each entry ends with a blank line to
				// separate it from the next.
				if(f.exists())
				{
					FileWriter fw = new FileWriter(f, true);
					BufferedWriter out = new BufferedWriter(fw);
					out.write(message + " " + CiDateTime + "\n" + "GPS disabled" + "\n\n");
					out.close();
				}else{
					f.createNewFile();
					FileWriter fw = new FileWriter(f, true);
					BufferedWriter out = new BufferedWriter(fw);
					out.write(message + " " + CiDateTime + "\n" + "GPS disabled" + "\n\n");
					out.close();
				}
			}else
			{
				if(f.exists())
				{
					FileWriter fw = new FileWriter(f, true);
					BufferedWriter out = new BufferedWriter(fw);
					out.write(message + " " + CiDateTime + "\n" + "Last GPS lat: " + LastLocLat + "\n" + "Last GPS long: " + LastLocLong + "\n\n");
					out.close();
				}else{
					f.createNewFile();
					FileWriter fw = new FileWriter(f, true);
					BufferedWriter out = new BufferedWriter(fw);
					out.write(message + " " + CiDateTime + "\n" + "Last GPS lat: " + LastLocLat + "\n" + "Last GPS long: " + LastLocLong + "\n\n");
					out.close();
				}
			}
		}catch(Exception e){}

	}
	
	// Send sms to supervisor
	public static void sendSMS (Context c, String CellphoneFinal, double LastLocLat, double LastLocLong) {

		// If there is no cellphone number on preferences, display toast,
		// otherwise send sms
		if(CellphoneFinal == null)
		{
			// A null number and an empty number both end here: a toast plus a note in the log
			// file, and no text is sent.
			Toast.makeText(c, "No supervisor Cellphone registered\nAlert NOT sent!!",
					Toast.LENGTH_SHORT).show();
			try{
				FileWriter fw = new FileWriter(f, true);
				BufferedWriter out = new BufferedWriter(fw);
				out.write("Last alert text message was not sent\nno carer registered\n\n");
				out.close();
			}catch (Exception e){}
		}
		else
		{
			if(CellphoneFinal.equals(""))
			{
				Toast.makeText(c, "No supervisor Cellphone registered\nAlert NOT sent!!",
						Toast.LENGTH_SHORT).show();
				try{
					FileWriter fw = new FileWriter(f, true);
					BufferedWriter out = new BufferedWriter(fw);
					out.write("Last alert text message was not sent\nno carer registered\n\n");
					out.close();
				}catch (Exception e){}
			}
			else
			{
				// The coordinates go into the text only when the GPS provider is enabled and they
				// are not both zero; in every other case the text just says GPS disabled.
				LocationManager mlocManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

				// Send a text		

				if(mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{

					// A location of 0,0 means no location is known
					boolean gpsDisabled = (LastLocLat == 0) && (LastLocLong == 0);
					if(gpsDisabled)
					{

						String smstext = "Alert from Assisted Living: Service user says there is a problem. Please contact them immediately!!"
								+" GPS disabled";
						SmsManager sms = SmsManager.getDefault();
						// divideMessage splits text longer than one SMS into parts that are sent
						// as one multipart message. No sent or delivery intents are passed, so
						// success is never reported back here.
						ArrayList<String> parts = sms.divideMessage(smstext);
						sms.sendMultipartTextMessage(CellphoneFinal, null, parts, null, null);
						Toast.makeText(c, "Alert SMS sent to carer " + CellphoneFinal,
								Toast.LENGTH_SHORT).show();
					}else
					{
						// The link puts the latitude and longitude in twice, as the query point
						// and as the map centre.
						String smstext = "Alert from Assisted Living: Service user says there is a problem. Please contact them immediately!!"
								+" Click the following link for their location: www.maps.google.com/maps?q=" + LastLocLat + "," + LastLocLong +  "(User's+Location)&z=25&ll=" + LastLocLat + "," + LastLocLong;
						SmsManager sms = SmsManager.getDefault();
						ArrayList<String> parts = sms.divideMessage(smstext);
						sms.sendMultipartTextMessage(CellphoneFinal, null, parts, null, null);
						Toast.makeText(c, "Alert SMS sent to carer " + CellphoneFinal,
								Toast.LENGTH_SHORT).show();	

					}
				}else
				{
					String smstext = "Alert from Assisted Living: Service user says there is a problem. Please contact them immediately!!"
							+" GPS disabled";
					SmsManager sms = SmsManager.getDefault();
					ArrayList<String> parts = sms.divideMessage(smstext);
					sms.sendMultipartTextMessage(CellphoneFinal, null, parts, null, null);
					Toast.makeText(c, "Alert SMS sent to carer " + CellphoneFinal,
							Toast.LENGTH_SHORT).show();	
				}
			}
		}
	}
	
	// Send alert to database
	public static void sendToDatabase(Context c, String readingType, String MyCellphoneID, double LastLocLat,
			double LastLocLong, String wifiname, String username, String password) {
		// Post this alert to database
		ArrayList<String> readingFields = new ArrayList<String>();
		// The order is part of the contract: indexes 0 to 6 are type, device id, latitude,
		// longitude, wifi name, username and password, exactly as doInBackground reads them.
		readingFields.add(readingType);
		readingFields.add(MyCellphoneID);
		readingFields.add(""+LastLocLat);
		readingFields.add(""+LastLocLong);
		readingFields.add(wifiname);
		readingFields.add(username);
		readingFields.add(password);
		// Returns at once; the post runs off the calling thread and its outcome is not reported to
		// the caller.
		new PostDatahttps().execute(readingFields);					
	}
	
	// AsyncTask for posting an alert
	private static class PostDatahttps extends AsyncTask<ArrayList<String>,Void,ArrayList<String>>{

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			// Only the first list passed to execute is read.
			ArrayList<String> passed = params[0];
			String type = passed.get(0);
			String val = passed.get(1);
			String gpsLat = passed.get(2);
			String gpsLong = passed.get(3);
			String wifinam = passed.get(4);
			String username = passed.get(5);
			String password = passed.get(6);			
			postAReading(type,val,gpsLat,gpsLong,wifinam,username,password);
			return null;
		}
	}

	// Posting to HttpClient
	public static void postAReading(String type, String val, String gpsLat, String gpsLong,
			String wifinam, String username, String password) {
		HttpClient httpClient = new DefaultHttpClient();
		JSONObject json = new JSONObject();

		try {
			// The endpoint comes from the readings.url system property, with a built-in default
			// when it is unset.
			HttpPost httpPost = new HttpPost(System.getProperty("readings.url", "https://readings-server.example/secure/readings"));

			// readingDate is milliseconds since the epoch, written as a decimal string.
			long theDateLong = new Date().getTime(); 
			String theDateString = String.valueOf(theDateLong);

			// add everything in a json
			json.put("readingType", type);
			// readingValue carries the second list entry, the device id that sendToDatabase
			// received as MyCellphoneID.
			json.put("readingValue", val);
			json.put("readingDate", theDateString);
			json.put("userName", username);
			json.put("password", password);
			json.put("wifiName", wifinam);
			json.put("gpsLatitude", gpsLat);
			json.put("gpsLongitude", gpsLong);
			StringEntity entity = new StringEntity(json.toString(), "UTF-8");

			httpPost.setEntity(entity);

			// The response is ignored. Any exception is printed and swallowed, so the caller
			// cannot tell a failed post from a successful one.
			httpClient.execute(httpPost);  


		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both success and a caught failure, so the client's connections are released
		// either way.
		httpClient.getConnectionManager().shutdown();
	}
}
