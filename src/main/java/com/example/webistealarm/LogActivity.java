package com.example.webistealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Log screen: shows RegularAlerts.txt, the file that DifferentMethods.writeToLog and
 * AlarmManagerBroadcastReceiverGPS append to.
 */
public class LogActivity extends Activity {

	File root = Environment.getExternalStorageDirectory();
	File f = new File(root, "RegularAlerts.txt");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
	}

	// R_U_OK brings this screen back with REORDER_TO_FRONT, so the file is read again each time
	// it comes to the front, not only when it is created.
	@Override
	public void onResume() {
		super.onResume();
		StringBuilder text = new StringBuilder();
		String line;
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			while ((line = br.readLine()) != null) {
				text.append(line).append("\n");
			}
			br.close();
		}
		catch (IOException e) {}
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setText(text);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_log, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ClearLog:
				// Opening with append false empties the file
				try {
					FileWriter fw = new FileWriter(f, false);
					fw.write("");
					fw.close();
				}
				catch (IOException e) {}
				TextView textView1 = (TextView) findViewById(R.id.textView1);
				textView1.setText("");
				break;
			case R.id.ViewAcel:
				Intent mainIntent = new Intent(LogActivity.this, R_U_OK.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(mainIntent);
				break;
		}
		return true;
	}
}
