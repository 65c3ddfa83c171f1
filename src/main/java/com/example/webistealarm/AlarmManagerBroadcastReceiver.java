package com.example.webistealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

// The class which starts up the activity for going off alarm

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	public static final String ONE_TIME = "onetime";

	String token, token2;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
        PowerManager pm= (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, so the alarm dialog
        // is visible even if the device was asleep.
        PowerManager.WakeLock screenLock =pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |  
        		PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        screenLock.acquire();

	    // Get the parameter(s) from the intent	    
	    token=intent.getStringExtra("ToServiceToken");
	    // Either token may be null if the sending intent did not set it, and it is passed on to
	    // the dialog unchanged.
	    token2=intent.getStringExtra("ToServiceToken2");

	    // Launch the alarm dialog
	    Intent i = new Intent(context, YourDialog.class);
	    // A new task is needed when starting an activity from a receiver
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Add the parameter(s)
	    i.putExtra("FromServiceToken",token);
	    i.putExtra("FromServiceToken2",token2);
	    context.startActivity(i);
	    
	    // The lock is released as soon as startActivity returns, so it covers only the launch and
	    // not the time the dialog is showing.
	    screenLock.release();
	}
}
