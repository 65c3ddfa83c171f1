/*
 * Drives the check cycle from the alarm to the answer. fireCheck turns checks on in R_U_OK, fires
 * the AlarmManagerBroadcastReceiver alarm and returns the intent for YourDialog. Each test opens
 * that dialog and then answers it, leaves it to time out, or follows it into MissedAlertDialog.
 * The miss counter file, the log and the readings server are shared through AppTest, whose setup
 * deletes both files before each test, so a test writes the counter itself when it needs earlier
 * misses. Each outcome is checked by what it leaves behind: counter contents, log prefixes, the
 * last SMS, the reading type posted and the next activity started.
 */
package com.example.webistealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class CheckTest extends AppTest {

	/** Switches checks on in R_U_OK and fires the check alarm that the toggle scheduled. */
	Intent fireCheck() throws Exception {
		// ready() must come first: with no saved period the toggle schedules nothing, as
		// checksWithoutAPeriodDoNotStart shows, and alarmFor would then give null.
		R_U_OK main = ready();
		click(main, R.id.toggleButton1);
		// Firing only delivers the broadcast. Idling the main looper lets the receiver's
		// startActivity be recorded before nextStarted reads it.
		alarms().fireAlarm(alarmFor(AlarmManagerBroadcastReceiver.class));
		idle();
		return nextStarted();
	}

	/** Leaves the check dialog unanswered until its 40 seconds are up. */
	void timeOut() {
		// idleFor moves the main looper's clock on by 40 seconds and runs the tasks due by then,
		// so the dialog's timeout fires without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS);
	}

	@Test
	public void alarmOpensTheCheckDialogWithBothTokens() throws Exception {
		Intent check = fireCheck();
		assertEquals(YourDialog.class.getName(), check.getComponent().getClassName());
		assertEquals(CARER, check.getStringExtra("FromServiceToken"));
		// The second token is the auto-SMS count as a string. No ChangeAutoSMS item has been
		// picked, so it is the default 3.
		assertEquals("3", check.getStringExtra("FromServiceToken2"));
	}

	@Test
	public void checkRingsAndYesReportsUserIsOk() throws Exception {
		YourDialog dialog = open(fireCheck());
		// The ring must be started and looping, which is why AppTest gives the clip 60 seconds,
		// past the 40 second timeout; the vibration asked for lasts 3000 ms.
		ShadowMediaPlayer ring = shadowOf(dialog.player);
		assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());
		assertTrue(dialog.player.isLooping());
		assertEquals(3000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Two characters in the counter stand for two earlier misses, and answering Yes must empty
		// the file.
		write(counter, "11");
		click(dialog, R.id.btn_yes);
		awaitReading("UserIsOk");
		assertEquals("", read(counter));
		assertEquals(R_U_OK.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Alert not sent", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void noLogsReportsAndTextsTheCarer() throws Exception {
		YourDialog dialog = open(fireCheck());
		click(dialog, R.id.btn_no);
		// startsWith holds only because setUpHost deleted the log, so the No answer writes its
		// first line.
		assertTrue(read(log).startsWith("Alert: "));
		assertEquals(CARER, lastSms().getDestinationAddress());
		awaitReading("CheckProblem");
		assertEquals(R_U_OK.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void unansweredCheckCountsAMissAndOpensTheMissedDialog() throws Exception {
		YourDialog dialog = open(fireCheck());
		timeOut();
		// From an empty counter, an unanswered check leaves one character in the file; the missed
		// dialog receives the same count, 1, as an int extra.
		assertEquals("1", read(counter));
		assertTrue(read(log).startsWith("Alert Missed: "));
		awaitReading("CheckMissed");
		Intent missed = nextStarted();
		assertEquals(MissedAlertDialog.class.getName(), missed.getComponent().getClassName());
		assertEquals(1, missed.getIntExtra("FromServiceToken2", 0));
		// One miss is below the auto-SMS count of 3
		assertNull(lastSms());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void missesAtTheAutoSmsCountTextTheCarer() throws Exception {
		open(fireCheck());
		// The counter is written after the dialog opens but before its time is up. "11" plus this
		// miss makes 3, which equals the default auto-SMS count, so the carer is texted and 3
		// reaches the missed dialog.
		write(counter, "11");
		timeOut();
		assertEquals(CARER, lastSms().getDestinationAddress());
		assertTrue(read(log).contains("Auto SMS sent: "));
		assertEquals(3, nextStarted().getIntExtra("FromServiceToken2", 0));
	}

	@Test
	public void answeredCheckCountsNoMissWhenItsTimeIsUp() throws Exception {
		YourDialog dialog = open(fireCheck());
		click(dialog, R.id.btn_yes);
		// After Yes, running the clock past 40 seconds still leaves the counter empty, so no miss
		// is counted late.
		timeOut();
		assertEquals("", read(counter));
	}

	@Test
	public void checkDialogStartsOrCancelsTheGpsAlarmToMatchTheProvider() throws Exception {
		Intent check = fireCheck();
		// setUpHost turned GPS off, so the toggle scheduled no GPS alarm.
		assertNull(alarmFor(AlarmManagerBroadcastReceiverGPS.class));
		gps(true);
		// The same check intent is opened under each provider state. With GPS enabled, opening
		// YourDialog sets the GPS alarm and GPSrunning; with GPS disabled, it cancels the alarm
		// and clears the flag.
		open(check);
		assertNotNull(alarmFor(AlarmManagerBroadcastReceiverGPS.class));
		assertTrue(prefs().getBoolean("GPSrunning", false));
		gps(false);
		open(check);
		assertNull(alarmFor(AlarmManagerBroadcastReceiverGPS.class));
		assertFalse(prefs().getBoolean("GPSrunning", true));
	}

	@Test
	public void missedDialogYesRetractsTheAlert() throws Exception {
		open(fireCheck());
		timeOut();
		MissedAlertDialog missed = open(nextStarted());
		// A count of 1 gives the singular "Alert"; the next test's count of 2 gives "Alerts".
		assertEquals("1 Alert Missed\nAre you OK now?", text(missed, R.id.txt_dia).toString());
		// Opening the missed dialog starts LEDService; ledServiceShowsItsNotificationWhileRunning
		// builds that service from this same intent.
		assertEquals(LEDService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		click(missed, R.id.btn_yes);
		awaitReading("MissedAlertRetract");
		assertEquals("", read(counter));
		assertEquals("Alert not sent", ShadowToast.getTextOfLatestToast());
		assertTrue(missed.isFinishing());
	}

	@Test
	public void missedDialogNoReportsAndTextsTheCarer() throws Exception {
		open(fireCheck());
		// One written character plus this miss makes 2, below the auto-SMS count. Any SMS seen
		// later therefore comes from the No button, not from the miss.
		write(counter, "1");
		timeOut();
		MissedAlertDialog missed = open(nextStarted());
		assertEquals("2 Alerts Missed\nAre you OK now?", text(missed, R.id.txt_dia).toString());
		click(missed, R.id.btn_no);
		// The "Alert Missed" line is already in the log, so the No answer's line follows a
		// newline.
		assertTrue(read(log).contains("\nAlert: "));
		assertEquals(CARER, lastSms().getDestinationAddress());
		awaitReading("CheckProblem");
		assertEquals("", read(counter));
	}

	@Test
	public void ledServiceShowsItsNotificationWhileRunning() throws Exception {
		open(fireCheck());
		timeOut();
		open(nextStarted());
		// The service is built from the intent that MissedAlertDialog started and given start id
		// 1.
		ServiceController<LEDService> led = Robolectric.buildService(LEDService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is polled for up to 100 × 50 ms = 5 seconds, since the test does not
		// rely on it being posted by the time startCommand returns.
		for (int tries = 0; tries < 100 && shadowOf(notifications).getNotification(1) == null; tries++) {
			Thread.sleep(50);
		}
		// The LED colour is read as ARGB, so 0xFFFF0000 is opaque red.
		assertEquals(0xFFFF0000, shadowOf(notifications).getNotification(1).ledARGB);
		// Without a small icon, current versions do not post it
		assertNotEquals(0, shadowOf(notifications).getNotification(1).icon);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The same 5 second window applies to the wake lock, which must be released by the end of
		// it.
		for (int tries = 0; tries < 100 && lock.isHeld(); tries++) {
			Thread.sleep(50);
		}
		assertFalse(lock.isHeld());
		led.destroy();
		// Destroying the service must remove notification 1.
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
