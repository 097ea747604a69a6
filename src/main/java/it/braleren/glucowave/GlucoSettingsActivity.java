/*
 * A settings screen that shows the diabetes type spinner, filled from a resource array, along with
 * the diagnosis year, glucose unit and threshold fields. Pressing save first checks that both
 * limits parse as integers, showing a toast if not. Only if they do are all fields written to the
 * private "GlucowavePreferences" store, along with isFirstTime set to false.
 */
package it.braleren.glucowave;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * This activity shows basic application parameters such as :
 * - Diabetes type spinner
 * - Diagnosis year
 * - glucose measurement unit
 * - upper and lower thresholds.
 * 
 *
 */
public class GlucoSettingsActivity extends CustomActivity {
	
	private Spinner mDiabetesType;
	private EditText mDiagnosysYear;
	private RadioGroup mGlucoseUnit;
	private EditText mUpperRange;
	private EditText mLowerRange;
	private Button mSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		
		mDiabetesType = (Spinner) findViewById(R.id.settings_diabetes_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.diabetes_type, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mDiabetesType.setAdapter(adapter);
	    mDiabetesType.setOnItemSelectedListener(new SelectedListener());
	    
	    mDiagnosysYear = (EditText) findViewById(R.id.settings_diagnosys_year);
	    mGlucoseUnit = (RadioGroup) findViewById(R.id.settings_glucose_unit);
	    mUpperRange = (EditText) findViewById(R.id.settings_upper_limit);
	    mLowerRange = (EditText) findViewById(R.id.settings_lower_limit);
	    mSave = (Button) findViewById(R.id.settings_save);
	    mSave.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // checkForm returns true when there is an error, so preferences are saved only
                // when it returns false.
                if (checkForm() == false) {
                    savePreferences();                
                }
            }
        });	    
	}
	
	private boolean checkForm() {
		// Starts as an error and is cleared only after both parses succeed. Empty text or a
		// decimal such as "12.5" fails the parse, shows the toast and leaves the flag true.
		boolean formerror = true;
		// savePreferences parses both limits as whole numbers.
		try {
			Integer.parseInt(mUpperRange.getText().toString());
			Integer.parseInt(mLowerRange.getText().toString());
			formerror = false;
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.user_settings_error, Toast.LENGTH_SHORT).show();
		}
		return formerror;
	}
	
	private void savePreferences() {
		// Get values from form
	     SharedPreferences mySharedPreferences = getSharedPreferences("GlucowavePreferences", MODE_PRIVATE);
	     // create a new editor for the Shared preferences
	     SharedPreferences.Editor editor = mySharedPreferences.edit(); 
	     // Store the information
	     editor.putInt("diabetes_type", mDiabetesType.getSelectedItemPosition());  
	     // The year is stored as raw text with no check.
	     editor.putString("diagnosys_year", mDiagnosysYear.getText().toString());
	     // Stores the checked button's view id, not its position, and -1 if no button is checked.
	     editor.putInt("glucose_unit", mGlucoseUnit.getCheckedRadioButtonId());
	     editor.putInt("upper_limit", Integer.parseInt(mUpperRange.getText().toString()));
	     editor.putInt("lower_limit", Integer.parseInt(mLowerRange.getText().toString()));
		 // Every successful save clears this flag.
		 editor.putBoolean("isFirstTime", false);
	     // Commit the information to preferences.
	     editor.commit();
	}

}
