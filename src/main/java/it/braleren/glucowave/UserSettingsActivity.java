/*
 * Lets the user set a low and a high glucose threshold and a measure unit, and stores the
 * thresholds as unit 0 ints. onCreate builds the preference screen, sends Save to checkForm and
 * Discard to goToActivity, and has init fill the fields from the stored ints, converted with
 * GlucoLog.convertToMMOLS when the stored unit is 1. Changing the unit list resets both fields to
 * that unit's defaults and input rules. checkForm parses the fields in the unit the list last
 * persisted, converts them back, checks them with GlucoLog and either saves and opens MenuActivity
 * or shows an error and reloads the stored values.
 */
package it.braleren.glucowave;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class UserSettingsActivity extends PreferenceActivity{
    private static final int DIALOG_TIMEPICKER = 0;
    private static final int EDIT = 0, DELETE = 1;
    private SharedPreferences prefs;
    private Button mSave, mDiscard;
    private EditTextPreference mMinValue, mMaxValue;
    private ListPreference mMeasureUnit;
    /**
     * Unit the list showed before the latest change, starting from the stored one; comparing
     * against it means picking the same unit again keeps what was typed.
     */
    private int unit_old;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.user_settings);
        // The layout supplies the Save and Discard buttons looked up below, and the preferences
        // must already be added for findPreference to find the three fields.
        setContentView(R.layout.simplelist_layout);        
        
        prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        
        mSave = (Button) findViewById(R.id.list_save);
        mSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkForm();
			}
		});
        
        mDiscard = (Button) findViewById(R.id.list_discard);
        mDiscard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToActivity();
			}
		});

        mMinValue = (EditTextPreference) findPreference("min_value_preference");
        mMaxValue = (EditTextPreference) findPreference("max_value_preference");
        mMeasureUnit = (ListPreference) findPreference("measure_preference");

        
        
        // Runs only after the three preferences are found, since it writes into all of them.
        init();
       
        EditText mDigitMaxValue = mMaxValue.getEditText();
        EditText mDigitMinValue = mMinValue.getEditText();
        
        // At most 4 characters, enough for "120" or "4.4"; both fields start out taking digits and
        // a decimal point but no sign, whatever the stored unit.
        mDigitMaxValue.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)}); 
        mDigitMinValue.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)}); 
        mDigitMaxValue.setKeyListener(DigitsKeyListener.getInstance(false, true));
        mDigitMinValue.setKeyListener(DigitsKeyListener.getInstance(false, true));
        
        mMeasureUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// newValue is the chosen entry as a string; only 0 and 1 change the fields, but
				// any value still becomes unit_old.
				int selected_unit = Integer.parseInt((String) newValue);
				EditText mDigitMaxValue = mMaxValue.getEditText();
		        EditText mDigitMinValue = mMinValue.getEditText();
		            		        		        
		        if(selected_unit != unit_old)
		        {
		        	// Switching discards typed values instead of converting them: unit 0 gets 80
		        	// and 120 with whole numbers only, unit 1 gets 4.4 and 6.6 with a decimal
		        	// point allowed, matching the parsing in checkForm.
		        	if(selected_unit == 0){
		        		mMinValue.setText("80");
		        		mMaxValue.setText("120");
		        		mDigitMaxValue.setKeyListener(DigitsKeyListener.getInstance(false, false));
		        		mDigitMinValue.setKeyListener(DigitsKeyListener.getInstance(false, false));
		        	}
		        	else
		        		if(selected_unit == 1)
		        		{
		        			mMinValue.setText("4.4");
		        			mMaxValue.setText("6.6");
		        			mDigitMaxValue.setKeyListener(DigitsKeyListener.getInstance(false, true));
		                	mDigitMinValue.setKeyListener(DigitsKeyListener.getInstance(false, true));
				        	}
				        	
		        }
		        unit_old = selected_unit;
				// Returning true lets the list persist the new value under measure_preference,
				// which is where checkForm reads the unit.
				return true;
			}
		});
        
        
    }
    
    private void init()
    {
    	mMeasureUnit.setDefaultValue(prefs.getInt("measure_unit", 0));
    	// The list is set back to the stored unit too, as checkForm parses the fields in its unit.
    	mMeasureUnit.setValueIndex(prefs.getInt("measure_unit", 0));
    	// Reset on every init, including after a failed save, so it matches the values just
    	// loaded.
    	unit_old = prefs.getInt("measure_unit", 0);	
       
    	// Stored thresholds are always unit 0 ints, 80 and 120 when nothing is stored; unit 1
    	// shows them converted, and any other stored unit leaves the fields as they were.
    	if(prefs.getInt("measure_unit", 0) == 0){
	        mMaxValue.setText(new StringBuilder().append(prefs.getInt("max_value_gb",120)).toString());
			mMinValue.setText(new StringBuilder().append(prefs.getInt("min_value_gb",80)).toString());
    	}else if(prefs.getInt("measure_unit", 0) == 1){
    		mMaxValue.setText(GlucoLog.convertToMMOLS(prefs.getInt("max_value_gb",120)));
			mMinValue.setText(GlucoLog.convertToMMOLS(prefs.getInt("min_value_gb",80)));
    	}
    	
    }
    
    private void checkForm()
    {
    	Log.d("prova", "prova");
    	try
    	{
    		// Uses the list's persisted string, not the stored measure_unit int, so a unit picked
    		// but not yet saved decides the parsing.
    		int measureunit = Integer.parseInt(prefs.getString("measure_preference", "0"));
    		int min_value=80, max_value=120;
    		if(measureunit == 0)
    		{
    			// Text such as "4.4" or an empty field throws NumberFormatException here and is
    			// handled in the catch below.
    			min_value = Integer.parseInt(mMinValue.getText());
    			max_value = Integer.parseInt(mMaxValue.getText());
    		}
    		else if(measureunit == 1)
    		{
    			float min_float = Float.parseFloat(mMinValue.getText());
    			float max_float = Float.parseFloat(mMaxValue.getText());
    			// Unit 1 inputs go back through GlucoLog.convertToMGDL so the stored thresholds
    			// stay unit 0 ints.
    			min_value = GlucoLog.convertToMGDL(min_float);
    			max_value = GlucoLog.convertToMGDL(max_float);	    			
    		}
    		
    		// If either bound fails the check nothing is written, and init puts the last stored
    		// values back in the fields.
    		if(!GlucoLog.isGlucoValueCorrect(min_value) || !GlucoLog.isGlucoValueCorrect(max_value)){
    			Toast.makeText(UserSettingsActivity.this,R.string.user_settings_error, Toast.LENGTH_SHORT).show();
    			init();
    			return;
    		}	
    		
    		SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("measure_unit",  measureunit);
			editor.putInt("max_value_gb", max_value);
			editor.putInt("min_value_gb",  min_value);
			// commit writes synchronously, so MenuActivity, started right after, reads the new
			// values.
			editor.commit();
    		
    	}
    	catch(NumberFormatException e)
    	{
    		// Unparseable input gets the same error toast and reload as a value that fails the
    		// check.
    		Toast.makeText(UserSettingsActivity.this,R.string.user_settings_error, Toast.LENGTH_SHORT).show();
    		init();
    		return;
    	}
    	
    	goToActivity();
    }
    
    private void goToActivity()
    {
    	//Launch the MenuActivity
        Intent serverIntent = new Intent(this, MenuActivity.class);
        // MenuActivity is started without finishing this activity, so it stays on the back stack.
        startActivity(serverIntent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simplemenu, menu);
        return true;
    }
    /**
     * Replies to options menu
     * 
     * Through items ID we identify the selected menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent;
        switch (item.getItemId()) {
        // The home case falls through to default's break; returning false leaves the event to
        // normal menu processing.
        case R.id.simplemenu_home:
            // Launch home activity
            serverIntent = new Intent(this, MenuActivity.class);
            startActivity(serverIntent);
        default:
            break;
        }

        return false;
    }


}
