/*
 * Covers the remaining screens and the GPS receiver. The tests check that NewUsername stores
 * credentials and that LogActivity shows and clears the log file. They also check that
 * AlarmManagerBroadcastReceiverGPS turns a fix, or the lack of one, into preferences, log lines
 * and readings. fireGpsAlarm goes through ready() and the toggle so that the GPS alarm exists,
 * then fires it so that a location listener is registered for fix() to feed. The last test checks
 * that a posted reading carries the device id, Wi-Fi name and credentials set on the host.
 */
package com.example.webistealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class ScreensTest extends AppTest {

	void type(NewUsername screen, String username, String password) {
		((EditText) screen.findViewById(R.id.editText1)).setText(username);
		((EditText) screen.findViewById(R.id.editText2)).setText(password);
		// Both fields are filled before button3 is clicked, so each call tests one pair of values.
		click(screen, R.id.button3);
	}

	NewUsername openNewUsername() throws Exception {
		// NewUsername is reached as a user would reach it, from the main screen's menu, and is
		// built from the intent that was started.
		menu(launch(), R.id.AddUsername);
		return open(nextStarted());
	}

	/** Switches checks on with GPS enabled and fires the GPS alarm that the toggle scheduled. */
	void fireGpsAlarm() throws Exception {
		// GPS must be enabled before the toggle, or no GPS alarm is scheduled and alarmFor gives
		// null.
		gps(true);
		click(ready(), R.id.toggleButton1);
		alarms().fireAlarm(alarmFor(AlarmManagerBroadcastReceiverGPS.class));
		idle();
	}

	@Test
	public void newUsernameSavesTheCredentialsAndRefusesEmptyFields() throws Exception {
		NewUsername screen = openNewUsername();
		// An empty username and an empty password each get their own toast. The screen stays open
		// and no key is stored.
		type(screen, "", "s3cret");
		assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());
		type(screen, "carol", "");
		assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertFalse(prefs().contains("username"));

		type(screen, "carol", "s3cret");
		assertEquals("carol", prefs().getString("username", null));
		assertEquals("s3cret", prefs().getString("password", null));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void logScreenShowsClearsAndGoesBack() throws Exception {
		R_U_OK main = launch();
		// The alert button writes a log line first, so LogActivity has text to show when it is
		// built from the intent that ViewAcelLog started.
		click(main, R.id.button2);
		menu(main, R.id.ViewAcelLog);
		ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class, nextStarted()).setup();
		LogActivity logScreen = controller.get();
		assertTrue(text(logScreen, R.id.textView1).toString().startsWith("Alert Button-GPS OFF: "));

		menu(logScreen, R.id.ClearLog);
		assertEquals("", read(log));
		assertEquals("", text(logScreen, R.id.textView1).toString());

		// Brought to the front again, it shows what was logged meanwhile
		controller.pause();
		// The line is logged while LogActivity is paused, and resume reads the file again.
		click(main, R.id.button2);
		controller.resume();
		assertTrue(text(logScreen, R.id.textView1).toString().startsWith("Alert Button-GPS OFF: "));

		menu(logScreen, R.id.ViewAcel);
		Intent back = nextStarted();
		assertEquals(R_U_OK.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	@Test
	public void gpsAlarmStoresLogsAndReportsAFix() throws Exception {
		fireGpsAlarm();
		// The fix is toasted and stored as floats in tgpref11 and tgpref12. It is also logged and
		// posted as a GPSReading.
		fix(-26.25, 28.0);
		assertEquals("Current Lat: -26.25 Long: 28.0", ShadowToast.getTextOfLatestToast());
		assertEquals(-26.25f, prefs().getFloat("tgpref11", 0), 0);
		assertEquals(28.0f, prefs().getFloat("tgpref12", 0), 0);
		assertTrue(read(log).startsWith("GPS reading:  "));
		assertEquals("28.0", awaitReading("GPSReading").getString("gpsLongitude"));
	}

	@Test
	public void gpsAlarmWithoutAFixLogsItAfter90Seconds() throws Exception {
		fireGpsAlarm();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The listener registered by the first broadcast is kept so the test can check that the
		// end of its wait removes it.
		LocationListener first = shadowOf(locations).getLocationUpdateListeners().get(0);
		// A second broadcast while the first waits, to a new receiver as Android gives each one
		new AlarmManagerBroadcastReceiverGPS().onReceive(app, new Intent("com.example.webistealarm.GPS_SENT"));
		// The test waits in real time, up to 120 seconds, for the no-fix line. The line must
		// appear more than 80 seconds after the second broadcast.
		long start = System.currentTimeMillis();
		while (!read(log).startsWith("Could not get a GPS fix: ") && System.currentTimeMillis() - start < 120000) {
			Thread.sleep(500);
		}
		assertTrue(read(log).startsWith("Could not get a GPS fix: "));
		assertTrue(System.currentTimeMillis() - start > 80000);
		// The first listener must be gone once the no-fix line has been logged.
		assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(first));
		// A fix ends the second receiver's wait
		fix(-26.25, 28.0);
		// After the fix no listener is left, and a GPSReading is posted.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		awaitReading("GPSReading");
	}

	@Test
	public void readingCarriesEveryField() throws Exception {
		// The device id, the Wi-Fi SSID and the credentials are set before checks start, so that
		// the ServiceStarted reading can carry them.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		type(openNewUsername(), "carol", "s3cret");

		long before = System.currentTimeMillis();
		click(ready(), R.id.toggleButton1);
		JSONObject reading = awaitReading("ServiceStarted");
		assertEquals("356938035643809", reading.getString("readingValue"));
		// readingDate is a millisecond timestamp in a string, no earlier than the moment checks
		// were turned on.
		assertTrue(Long.parseLong(reading.getString("readingDate")) >= before);
		assertEquals("carol", reading.getString("userName"));
		assertEquals("s3cret", reading.getString("password"));
		assertTrue(reading.getString("wifiName").contains("HomeNet"));
		// No fix has been taken, so both coordinates are 0.0.
		assertEquals("0.0", reading.getString("gpsLatitude"));
		assertEquals("0.0", reading.getString("gpsLongitude"));
	}
}
