package com.example.webistealarm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import com.android.internal.telephony.ISms;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import stubs.ReadingsServer;

/**
 * Sets up the host as a phone would have it (mounted storage, granted permissions, networks, GPS,
 * the ring tone's media info) and reaches the readings through the readings.url setting; when the
 * setting is not given, the stand-in from stubs/ is started for it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

	// One folder for the whole run, since DifferentMethods keeps its files in static fields
	static final File STORAGE = new File("target/external-storage").getAbsoluteFile();
	static ReadingsServer standIn;
	static final String CARER = "0821234567";

	Application app;
	File log = new File(STORAGE, "RegularAlerts.txt");
	File counter = new File(STORAGE, "AlertsMissedCounter.txt");
	int readingsBefore;

	@Before
	public void setUpHost() throws Exception {
		STORAGE.mkdirs();
		log.delete();
		counter.delete();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Created only now, so the receivers that it registers find the storage set up above
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.SEND_SMS);
		// The phone's SMS service: SmsManager asks it for the SIM's subscription, 1, when it splits a text
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) ->
						method.getName().equals("asBinder") ? new Binder()
								: method.getReturnType() == int.class ? 1
								: method.getReturnType() == boolean.class ? false : null));
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		gps(false);
		network(ConnectivityManager.TYPE_WIFI, true);
		network(ConnectivityManager.TYPE_MOBILE, false);
		// The ring tone; Robolectric's player spins when a looping clip ends, so it is given a
		// length past the check dialog's 40 seconds
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.nokiasms),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		if (System.getProperty("readings.url") == null) {
			standIn = new ReadingsServer(0);
			System.setProperty("readings.url", "http://127.0.0.1:" + standIn.port() + "/secure/readings");
		}
		readingsBefore = readings().length();
	}

	void gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	void network(int type, boolean connected) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
	}

	/** A location fix from the GPS provider. */
	void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("com.example.webistealarm", Context.MODE_MULTI_PROCESS);
	}

	void saveCarer(R_U_OK main, String number) {
		EditText field = (EditText) main.findViewById(R.id.editText1);
		// The field has the focus while the user types in it
		shadowOf(main).setCurrentFocus(field);
		field.setText(number);
		click(main, R.id.button3);
	}

	/** A carer and a 10 minute period, entered as a user would. */
	R_U_OK ready() throws Exception {
		R_U_OK main = launch();
		saveCarer(main, CARER);
		click(main, R.id.button4);
		pick(5);
		return main;
	}

	/** Starts the activity that an intent sent by the app names, as Android would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** R_U_OK as the launcher starts it: through the manifest's MAIN/LAUNCHER intent. */
	R_U_OK launch() throws ClassNotFoundException {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Picks an entry of the list dialog that the app has just shown. */
	void pick(int position) {
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		list.performItemClick(null, position, position);
		idle();
	}

	CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm whose broadcast goes to the given receiver, or null. */
	ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	ShadowSmsManager.TextMultipartParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	String read(File file) throws IOException {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	void write(File file, String text) throws IOException {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	JSONArray readings() throws Exception {
		InputStream in = new URL(System.getProperty("readings.url")).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONArray(body);
	}

	/** Waits for a reading of the given type, posted since this test began, to reach the server. */
	JSONObject awaitReading(String type) throws Exception {
		for (int tries = 0; tries < 100; tries++) {
			JSONArray all = readings();
			for (int i = readingsBefore; i < all.length(); i++) {
				if (type.equals(all.getJSONObject(i).getString("readingType"))) {
					return all.getJSONObject(i);
				}
			}
			Thread.sleep(100);
		}
		assertTrue("no " + type + " reading arrived", false);
		return null;
	}
}
