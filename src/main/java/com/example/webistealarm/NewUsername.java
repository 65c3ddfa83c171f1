/*
 * Collects a username and password from two text fields, forcing the soft keyboard open on start.
 * Save requires both to be non-empty and shows a toast for the first empty one. Otherwise it
 * commits both to the shared preferences that MissedAlertDialog reads for its database calls,
 * hides the keyboard and finishes. Stopping the activity also hides the keyboard and finishes it.
 */
package com.example.webistealarm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class NewUsername extends Activity {
	
	Editable user, pass;
	String username, password;
	boolean StringIsInteger = true;
	ArrayList<String> carerarray = new ArrayList<String>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newusername);
		final Button SaveButton = (Button) findViewById(R.id.button3);
		final EditText edittext1 = (EditText) findViewById(R.id.editText1);
		final EditText edittext2 = (EditText) findViewById(R.id.editText2);
		
		InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// A forced show keeps the keyboard up until it is hidden explicitly, which is why both the
		// save path and onStop hide it.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		SaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) { 

				user = edittext1.getText();
				username = user.toString();
				
				pass = edittext2.getText();
				password = pass.toString();
				
				// Only a truly empty field is rejected; a whitespace-only username or password
				// passes.
				if(username.equals(""))
					{
			    	Toast.makeText(NewUsername.this, "Please enter a username", Toast.LENGTH_SHORT).show();
				    }
				else if(password.equals(""))
					{
			    	Toast.makeText(NewUsername.this, "Please enter a password", Toast.LENGTH_SHORT).show();
				    }
				else
					{
			        SharedPreferences shpr = getSharedPreferences("com.example.webistealarm",MODE_MULTI_PROCESS);
			        SharedPreferences.Editor prefedit = shpr.edit();
			        prefedit.putString("username",username);
			        prefedit.putString("password",password);
			        // commit writes synchronously, so the values are stored before finish runs.
			        prefedit.commit();  
			        
		  			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		  			inputManager.hideSoftInputFromWindow(edittext1.getWindowToken(), 0); 
		  			
					finish();
					}
					
			}
		});
	}
	
		@Override
		public void onStop() 
			{
			EditText edittext1 = (EditText) findViewById(R.id.editText1);
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
  			inputManager.hideSoftInputFromWindow(edittext1.getWindowToken(), 0); 
			// Finishing in onStop discards the screen once it is left, so reopening it needs a
			// fresh launch.
			finish();
			super.onStop();
			}

}
