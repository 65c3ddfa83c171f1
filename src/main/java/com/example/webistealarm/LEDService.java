package com.example.webistealarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class LEDService extends Service {
	private static final String TAG = "LEDService";

	public volatile boolean keeprunning=true;
	public TaskClass task;
	Thread mythread;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Each start command creates a new task and thread, while all of them share the one
		// keeprunning field of the service.
		task = new TaskClass(keeprunning);
		mythread = new Thread(task);
		mythread.start();
		// START_STICKY asks the system to restart the service if it is killed, which starts a new
		// flashing thread.
		return START_STICKY;
	}

	public class TaskClass implements Runnable {
		public TaskClass(boolean token) {
			// The constructor writes the outer keeprunning field, so creating a task with true
			// sets it for every thread.
			keeprunning = token;
		}

		public void stopThread() {
			keeprunning = false;
			// Wakes the worker from its 200 second sleep, so it stops at once.
			mythread.interrupt();
		}

		public void run() {
			while(keeprunning) {
				try { 	
					// Acquire a partial wake lock
					PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
					// Held while the notification is posted and released before the sleep.
					wakeLock.acquire();

					// Flash the LED red through a notification
					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					int notificationID = 1;
					Notification notification = new Notification();
					notification.icon = android.R.drawable.stat_notify_error;
					// Opaque red with 100 ms on and 100 ms off makes the LED blink quickly.
					notification.ledARGB = 0xFFFF0000;
					notification.flags = Notification.FLAG_SHOW_LIGHTS;
					notification.ledOnMS = 100;
					notification.ledOffMS = 100;
					// The same ID 1 is reused, so each pass replaces the notification rather than
					// adding one, and onDestroy cancels it by that ID.
					notificationManager.notify(notificationID, notification);
					wakeLock.release();

					// Sleep for 200 seconds
					Thread.sleep(200000); 

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Cancels the LED notification and stops the worker loop
	@Override
	public void onDestroy() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		int notificationID = 1;
		notificationManager.cancel(notificationID);
		task.stopThread();	
		super.onDestroy();
	}

}
