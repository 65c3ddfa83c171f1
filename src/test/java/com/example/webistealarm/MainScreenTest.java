/*
 * Covers R_U_OK, the main screen. The tests cover launching through the launcher intent, saving
 * and checking the carer number and picking the alert period. They also turn checks on and off and
 * check the alarms, counter, preferences and readings that this changes, along with the alert
 * button and the options menu. Settings are read back from the "com.example.webistealarm"
 * preferences: tgpref is the carer, tgpref2 and tgpref3 are the period as a string and as int
 * minutes, tgpref4 tells whether checks are on, tgpref5 is the auto-SMS count and tgpref13 is the
 * GPS interval in milliseconds. Each test starts with the log and counter deleted, Wi-Fi
 * connected, mobile data disconnected and GPS off, as AppTest sets them.
 */
package com.example.webistealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

	@Test
	public void launcherOpensMainScreen() throws Exception {
		R_U_OK main = launch();
		int[] views = {R.id.toggleButton1, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.editText1};
		for (int view : views) {
			assertNotNull(main.findViewById(view));
		}
		// With no carer saved and no period picked, both status lines show their empty-state text.
		assertTrue(text(main, R.id.textView1).toString().contains("Carer's cellphone not registered"));
		assertEquals("  No alert period set", text(main, R.id.textView2).toString());
		RoboMenu menu = new RoboMenu(main);
		// onCreateOptionsMenu is called directly on a RoboMenu so that its item count and titles
		// can be checked without showing a menu.
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(12, menu.size());
		assertEquals("About", menu.findItem(R.id.about).getTitle().toString());
	}

	@Test
	public void withoutStorageItToastsAndFinishes() throws Exception {
		// Storage is reported as removed before launch, so the launched activity toasts and
		// finishes at once.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		R_U_OK main = launch();
		assertEquals("no sdcard is present. please insert", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void savedCarerAndButtonLabelSurviveRestarts() throws Exception {
		saveCarer(launch(), CARER);
		assertEquals(CARER, prefs().getString("tgpref", null));

		// A new launch reads the carer back from tgpref and labels button3 "Change".
		R_U_OK again = launch();
		assertTrue(text(again, R.id.textView1).toString().contains("Carer registered: " + CARER));
		assertEquals("Change", text(again, R.id.button3).toString());
		// With a carer already saved, this save of "999" empties the field and leaves CARER in
		// tgpref.
		saveCarer(again, "999");
		assertEquals("", text(again, R.id.editText1).toString());
		assertEquals(CARER, prefs().getString("tgpref", null));

		// On a third launch the label reads "Save" while tgpref still holds CARER.
		assertEquals("Save", text(launch(), R.id.button3).toString());
	}

	@Test
	public void carerNumberMustBeDigitsOnly() throws Exception {
		R_U_OK main = launch();
		// The space makes "082 123" fail the digits-only rule: a toast is shown, nothing is stored
		// and the label stays "Save".
		saveCarer(main, "082 123");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter a valid cellphone number"));
		assertNull(prefs().getString("tgpref", null));
		assertEquals("Save", text(main, R.id.button3).toString());
		// A refused number does not spoil the next attempt
		saveCarer(main, CARER);
		assertEquals(CARER, prefs().getString("tgpref", null));
	}

	@Test
	public void periodPickedFromTheListIsSavedAndShown() throws Exception {
		R_U_OK main = launch();
		click(main, R.id.button4);
		// Position 4 of the period list is 30 minutes. It is stored both as the string "30" and as
		// the int 30, and it is shown with "mins".
		pick(4);
		assertEquals("30", prefs().getString("tgpref2", null));
		assertEquals(30, prefs().getInt("tgpref3", 0));
		assertEquals("  Alert Period: 30 mins", text(main, R.id.textView2).toString());
	}

	@Test
	public void periodLabelsUseMinsHrAndHrs() throws Exception {
		R_U_OK main = launch();
		menu(main, R.id.ChangePeriod);
		// Position 3 is 60 minutes, shown as "1 hr", and position 0 is 240 minutes, shown as "4
		// hrs". Together with ready()'s position 5, the list runs from 240 down to 10.
		pick(3);
		assertEquals("  Alert Period: 1 hr", text(main, R.id.textView2).toString());
		menu(main, R.id.ChangePeriod);
		pick(0);
		assertEquals("  Alert Period: 4 hrs", text(main, R.id.textView2).toString());
		assertEquals(240, prefs().getInt("tgpref3", 0));
		assertEquals("  Alert Period: 4 hrs", text(launch(), R.id.textView2).toString());
	}

	@Test
	public void checksOnScheduleTheAlarmsAndReportTheStart() throws Exception {
		gps(true);
		// ready() picks position 5, which is 10 minutes, so the check alarm repeats every 600000
		// ms. The alarm carries the carer and the auto-SMS count as extras, and because GPS is
		// enabled, a GPS alarm is also set at the default 600000 ms.
		R_U_OK main = ready();
		click(main, R.id.toggleButton1);

		ShadowAlarmManager.ScheduledAlarm check = alarmFor(AlarmManagerBroadcastReceiver.class);
		assertEquals(10 * 60 * 1000, check.interval);
		Intent sent = shadowOf(check.operation).getSavedIntent();
		assertEquals(CARER, sent.getStringExtra("ToServiceToken"));
		assertEquals("3", sent.getStringExtra("ToServiceToken2"));
		assertEquals(600000, alarmFor(AlarmManagerBroadcastReceiverGPS.class).interval);
		assertTrue(prefs().getBoolean("tgpref4", false));
		awaitReading("ServiceStarted");
	}

	@Test
	public void checksWithoutAPeriodDoNotStart() throws Exception {
		R_U_OK main = launch();
		// With no period picked, the toggle toasts, unchecks itself and schedules no alarm.
		click(main, R.id.toggleButton1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Service has not started."));
		assertFalse(((ToggleButton) main.findViewById(R.id.toggleButton1)).isChecked());
		assertNull(alarmFor(AlarmManagerBroadcastReceiver.class));
	}

	@Test
	public void checksOfflineStillStartAfterTheNetworkQuestions() throws Exception {
		// With both networks down, the toggle first asks a question before anything is scheduled.
		// Declining it leads to the 3G question, and declining that toasts the offline warning;
		// only then is the check alarm set at the usual interval.
		network(ConnectivityManager.TYPE_WIFI, false);
		R_U_OK main = ready();
		click(main, R.id.toggleButton1);
		assertNull(alarmFor(AlarmManagerBroadcastReceiver.class));
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Connect to 3G network?", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Not connected to the Internet!!", ShadowToast.getTextOfLatestToast());
		assertEquals(10 * 60 * 1000, alarmFor(AlarmManagerBroadcastReceiver.class).interval);
	}

	@Test
	public void checksOffCancelTheAlarmsAndReportTheStop() throws Exception {
		gps(true);
		R_U_OK main = ready();
		// Turning checks on empties the counter that was written here. Turning them off cancels
		// both alarms, stops LEDService and writes "N" to the counter.
		write(counter, "11");
		click(main, R.id.toggleButton1);
		assertEquals("", read(counter));
		click(main, R.id.toggleButton1);

		assertNull(alarmFor(AlarmManagerBroadcastReceiver.class));
		assertNull(alarmFor(AlarmManagerBroadcastReceiverGPS.class));
		assertEquals(LEDService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("N", read(counter));
		assertFalse(prefs().getBoolean("tgpref4", true));
		awaitReading("ServiceStopped");
	}

	@Test
	public void checksOffCancelTheGpsAlarmAfterGpsWasTurnedOff() throws Exception {
		gps(true);
		R_U_OK main = ready();
		click(main, R.id.toggleButton1);
		// GPS is switched off between on and off, yet the GPS alarm set while it was on must still
		// be cancelled and GPSrunning cleared.
		gps(false);
		click(main, R.id.toggleButton1);
		assertNull(alarmFor(AlarmManagerBroadcastReceiverGPS.class));
		assertFalse(prefs().getBoolean("GPSrunning", true));
	}

	@Test
	public void settingsAreRefusedWhileChecksAreOn() throws Exception {
		R_U_OK main = ready();
		click(main, R.id.toggleButton1);
		// While checks are on, both buttons and all three menu items that change settings only
		// toast. The toast is reset after each try so that each assertion sees that try's toast,
		// and the carer and period stay as ready() left them.
		int[] buttons = {R.id.button3, R.id.button4};
		for (int button : buttons) {
			click(main, button);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please turn OFF first!"));
			ShadowToast.reset();
		}
		int[] items = {R.id.ChangePeriod, R.id.ChangeAutoSMS, R.id.ChooseCarer};
		for (int item : items) {
			menu(main, item);
			assertEquals("Please turn OFF first!", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		assertEquals(CARER, prefs().getString("tgpref", null));
		assertEquals("10", prefs().getString("tgpref2", null));
	}

	@Test
	public void hideMovesTheTaskToTheBack() throws Exception {
		R_U_OK main = launch();
		click(main, R.id.button1);
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void alertButtonLogsTextsAndReports() throws Exception {
		R_U_OK main = launch();
		saveCarer(main, CARER);
		click(main, R.id.button2);
		// With GPS off from setUpHost, the alert is logged with the "GPS OFF" label and a "GPS
		// disabled" line, and the text to the carer ends the same way.
		assertTrue(read(log).startsWith("Alert Button-GPS OFF: "));
		assertTrue(read(log).contains("\nGPS disabled\n"));
		assertEquals(CARER, lastSms().getDestinationAddress());
		assertTrue(lastSms().getParts().get(0).endsWith("immediately!! GPS disabled"));
		awaitReading("AlertButtonGPSOFF");
	}

	@Test
	public void alertWithoutCarerSendsNoSms() throws Exception {
		// With no carer saved, no SMS is sent and the log records why.
		click(launch(), R.id.button2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No supervisor Cellphone registered"));
		assertNull(lastSms());
		assertTrue(read(log).contains("Last alert text message was not sent\nno carer registered"));
	}

	@Test
	public void alertLabelAndLocationFollowTheGpsState() throws Exception {
		gps(true);
		R_U_OK main = ready();
		click(main, R.id.button2);
		// With GPS on but checks off, the reading type names both states.
		awaitReading("AlertButtonGPSONChecksOff");

		// Checks on, no fix yet: the location is 0,0 and counts as GPS disabled
		click(main, R.id.toggleButton1);
		click(main, R.id.button2);
		assertTrue(read(log).contains("Alert Button-GPS ON-Checks ON:"));
		assertTrue(lastSms().getParts().get(0).endsWith("GPS disabled"));
		// Once checks are on, the reading type is plain "Alert Button".
		assertEquals("0.0", awaitReading("Alert Button").getString("gpsLatitude"));
		// Moving the start index past the readings already posted makes the next awaitReading find
		// only the reading sent after the fix.
		readingsBefore = readings().length();

		// After a fix from the GPS alarm, the log and the text carry the location
		alarms().fireAlarm(alarmFor(AlarmManagerBroadcastReceiverGPS.class));
		idle();
		// fix() feeds the listener that the fired GPS alarm registered, and the next alert uses
		// this fix.
		fix(-26.25, 28.0);
		click(main, R.id.button2);
		assertTrue(read(log).contains("Last GPS lat: -26.25\nLast GPS long: 28.0"));
		// SmsManager may split a long text into parts, so the parts are joined before the map link
		// is looked for.
		assertTrue(String.join("", lastSms().getParts()).contains("maps?q=-26.25,28.0(User's+Location)"));
		JSONObject reading = awaitReading("Alert Button");
		assertEquals("-26.25", reading.getString("gpsLatitude"));
	}

	@Test
	public void currentSettingsAndAboutShowTheirText() throws Exception {
		R_U_OK main = ready();
		// The settings dialog shows ready()'s 10 minute period and the default auto-SMS count of
		// 3. With GPS off, it also shows the default interval of 600000 ms.
		menu(main, R.id.currentsettings);
		String settings = shadowOf(latestDialog()).getMessage().toString();
		assertTrue(settings.contains("Carer: " + CARER + "\nAlert Period: 10 mins\nText carer: 3 missed alerts"));
		assertTrue(settings.contains("GPS: OFF\nGPS interval: 600000 ms"));
		menu(main, R.id.about);
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("Version: 1.0"));
	}

	@Test
	public void autoSmsCountAndGpsIntervalReachTheAlarms() throws Exception {
		gps(true);
		R_U_OK main = ready();
		menu(main, R.id.ChangeAutoSMS);
		// Position 0 of the auto-SMS list is 1, and the toggle then passes it to the check alarm
		// as its second extra.
		pick(0);
		assertEquals("1", prefs().getString("tgpref5", null));
		click(main, R.id.toggleButton1);
		assertEquals("1", shadowOf(alarmFor(AlarmManagerBroadcastReceiver.class).operation).getSavedIntent()
				.getStringExtra("ToServiceToken2"));

		menu(main, R.id.GPSinterval);
		// Position 0 of the GPS interval list is 120000 ms; picking it while checks are on leaves
		// the GPS alarm at that interval.
		pick(0);
		assertEquals("120000", prefs().getString("tgpref13", null));
		assertEquals(120000, alarmFor(AlarmManagerBroadcastReceiverGPS.class).interval);
	}

	@Test
	public void carersCanBeChosenAndDeleted() throws Exception {
		R_U_OK main = launch();
		// After "111" is saved, button3 is pressed again as "Change" so that "222" is accepted as
		// a second entry. Picking position 0 then brings "111" back as the carer.
		saveCarer(main, "111");
		click(main, R.id.button3);
		saveCarer(main, "222");
		menu(main, R.id.ChooseCarer);
		assertEquals(2, ((ListView) shadowOf(latestDialog()).getView()).getAdapter().getCount());
		pick(0);
		assertEquals("111", prefs().getString("tgpref", null));
		assertTrue(text(main, R.id.textView1).toString().contains("Carer registered: 111"));

		// DeleteCarer empties the list, as ChooseCarer on a new launch shows no entries.
		menu(main, R.id.DeleteCarer);
		R_U_OK again = launch();
		menu(again, R.id.ChooseCarer);
		assertEquals(0, ((ListView) shadowOf(latestDialog()).getView()).getAdapter().getCount());
	}

	@Test
	public void shortcutsOpenTheSystemSettings() throws Exception {
		R_U_OK main = launch();
		// Each shortcut only starts a system screen: the GPS and Wi-Fi items by action, the 3G
		// item by an explicit component.
		menu(main, R.id.GPS);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		menu(main, R.id.Wifi);
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, nextStarted().getAction());
		menu(main, R.id.ThreeG);
		assertEquals("com.android.phone.Settings", nextStarted().getComponent().getClassName());
	}

	@Test
	public void addUsernameAndBackOpenTheirScreens() throws Exception {
		R_U_OK main = launch();
		menu(main, R.id.AddUsername);
		Intent username = nextStarted();
		assertEquals(NewUsername.class.getName(), username.getComponent().getClassName());
		// AddUsername opens NewUsername in a new task. Back on the main screen opens LogActivity
		// with REORDER_TO_FRONT, which brings a running instance forward instead of creating a new
		// one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, username.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = nextStarted();
		assertEquals(LogActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
}
