/*
 * Collects the user's profile and, once it passes validation, stores it in the
 * "GlucowavePreferences" file and opens GlucoSettingsActivity. Tapping the birth-date field opens
 * a date picker that uses mDateTimeListener both as its callback and as the source of its starting
 * date. checkForm must return true before savePreferences runs.
 */
package it.braleren.glucowave;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;

public class ProfileActivity  extends CustomActivity {
	private EditText mFirstName;
	private EditText mLastName; 
	private EditText mEmail; 
	private EditText mPassword; 
	private EditText mDateDisplay; 
	private RadioButton mFemaleSex; 
	private RadioButton mMaleSex; 
	private RadioGroup mSex;
	/**
	 * Passed to DatePickerDialog as its date callback. Its getDateTime values give the picker's
	 * starting date.
	 */
	private DateTimeSetListener mDateTimeListener;	
	private Button mSave;
	static final int DATE_DIALOG_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DEBUG","ProfileActivity.class");
		setContentView(R.layout.profile_layout);
	
		mFirstName = (EditText) findViewById(R.id.profile_firstname);
		mLastName = (EditText)findViewById(R.id.profile_lastname);
		mEmail = (EditText)findViewById(R.id.profile_email); 
		mPassword = (EditText)findViewById(R.id.profile_password); 	
		mDateDisplay = (EditText) findViewById(R.id.profile_birthdate); 
		mFemaleSex = (RadioButton) findViewById(R.id.profile_female); 
		mMaleSex = (RadioButton) findViewById(R.id.profile_male);
		mSex = (RadioGroup)	findViewById(R.id.profile_sex);

		mDateTimeListener = new DateTimeSetListener(mDateDisplay,true);
		mDateTimeListener.updateDateDisplay();
		mDateDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// showDialog builds the dialog through onCreateDialog the first time and reuses it
				// after that, so its starting date comes from the first opening.
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		mSave = (Button) findViewById(R.id.profile_save);
		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				if(checkForm())
					savePreferences();



			}		
		});
	}
	
	/**
	 * Checks run in order and stop at the first failure, showing only that toast. For example, an
	 * empty last name plus a bad email shows just the last-name message. The password needs at
	 * least 8 characters. A sex must be checked, since -1 means no radio button is selected.
	 */
	protected boolean checkForm() {
		if (Utils.isEmpty(mFirstName.getText())) {
			Toast.makeText(getApplicationContext(),"First Name non valida", Toast.LENGTH_SHORT).show();
			
		} else 
		if (Utils.isEmpty(mLastName.getText())) {
			Toast.makeText(getApplicationContext(),"Last Name non valida", Toast.LENGTH_SHORT).show();
			
		} else 
		if(!Utils.emailValidator(mEmail.getText().toString())) {
			Toast.makeText(getApplicationContext(),"Mail non valida", Toast.LENGTH_SHORT).show();
			
		} else 
		if(Utils.isEmpty(mPassword.getText()) || mPassword.getText().toString().length() < 8) {
			Toast.makeText(getApplicationContext(),"passwordnon valida", Toast.LENGTH_SHORT).show();
			
		} else if (mSex.getCheckedRadioButtonId() == -1) {
			Toast.makeText(getApplicationContext(),"Seleziona genere", Toast.LENGTH_SHORT).show();

		} else {
			return  true;
		} 
		return false;
	}
	
	protected void savePreferences() {
		// Mode 0 is MODE_PRIVATE. MenuActivity reads isFirstTime from this same file.
		SharedPreferences mySharedPreferences = getSharedPreferences("GlucowavePreferences", 0);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
			//Centro l'editor sulle mie shared preferences
		editor.putString("firstname", mFirstName.getText().toString());
		editor.putString("lastname", mLastName.getText().toString());
		editor.putString("email", mEmail.getText().toString());
		// Stores the checked RadioButton's view id, not a separate sex code.
		editor.putInt("genre", mSex.getCheckedRadioButtonId());
		// Only the value from Utils.hashPassword is stored. The typed text is not.
		editor.putString("password", Utils.hashPassword(mPassword.getText().toString()));
		editor.putString("birthdate", mDateDisplay.getText().toString());
		// Left true, so MenuActivity's first-run check keeps opening setup until the flag is
		// cleared.
		editor.putBoolean("isFirstTime", true);
		editor.commit();
		// This activity is not finished, so going back returns to the filled form.
		Intent serverIntent = new Intent(ProfileActivity.this, GlucoSettingsActivity.class);
		startActivity(serverIntent);

		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DATE_DIALOG_ID:
			dialog =  new DatePickerDialog(this, 
					mDateTimeListener, mDateTimeListener.getDateTime(Calendar.YEAR), mDateTimeListener.getDateTime(Calendar.MONTH), mDateTimeListener.getDateTime(Calendar.DAY_OF_MONTH));
			break;
		// Any other id returns null.
		default:
			break;
		}
		return dialog;
		
	}	

}
