/*
 * Shows a form for creating or editing a visit, and deletes one when started with ACTION_DELETE.
 * onCreate first loads the places through getPlaces; with none it opens PlaceActivity and leaves
 * the form unbuilt until onActivityResult recreates the activity. The list listeners and the date
 * and time dialogs write the user's choices into the shared visit object and mCalendar, and Save
 * hands them to VisitDB as an insert or, for ACTION_EDIT, an update of the intent's id. Each
 * database helper opens its own VisitDB and closes it before returning.
 */
package it.braleren.glucowave;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

public class VisitActivity extends PreferenceActivity {

	private ListPreference mState, mType, mPlace;
	private EditTextPreference mNotes;
	private Preference mTimePicker, mDatePicker;
	
	private static final int DIALOG_TIMEPICKER = 0;
	private static final int DIALOG_DATEPICKER = 1;
	/**
	 * Mirror mCalendar's fields for the picker dialogs and the summaries; each dialog callback
	 * updates both.
	 */
	private int mHour, mMonth, mDay, mMinute, mYear;
	private Calendar mCalendar;
	/**
	 * Place names and their positions as strings, filled by getPlaces in the order of list.
	 */
	private CharSequence[] cs,csValues;
	private Button mSave, mDelete;
	
	/**
	 * Places as last read by getPlaces; a place entry value is a position in this list.
	 */
	private List<PlaceDAO> list;
    /**
     * Visit being built; the listeners and save helpers write into it, and ACTION_EDIT replaces it
     * with the stored one.
     */
    private VisitDAO visit;
	
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID = 0;
	private DateTimeSetListener mDateTimeListener;
	private VisitDB visitDB;
	   /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visit = new VisitDAO();

        setContentView(R.layout.simplelist_layout);
        addPreferencesFromResource(R.xml.visit_settings);
        mCalendar = Calendar.getInstance();

        // Get the intent that started this activity
        
       if(checkPlaces()){
            final Intent intent = getIntent();
            final String action = intent.getAction();
	        
	        mState = (ListPreference) findPreference("visit_state");
	        mType = (ListPreference) findPreference("visit_type");
	        mPlace = (ListPreference) findPreference("visit_place");
	        mTimePicker = findPreference("visit_hour");
	        mDatePicker = findPreference("visit_date");        
	        mNotes = (EditTextPreference) findPreference("visit_notes");     
	        
	        mPlace.setEntries(cs);
	        mPlace.setEntryValues(csValues);	       
	                
	        
	        if (Intent.ACTION_EDIT.equals(action)) {
	        	 
	        	Log.d("debug", ""+intent.getIntExtra("id", -1) + "aa" + visit.getType());
	        	visit = getVisitById(intent.getIntExtra("id",-1));
	        	Log.d("debug", ""+intent.getIntExtra("id", -1) + "aa" + visit.getType());
	        	mType.setDefaultValue(visit.getType());	        	
	        	// The stored type and state are used directly as list positions.
	        	mType.setValueIndex(visit.getType());	  
	        	
	        	mState.setDefaultValue((visit.getState()));
	        	mState.setValueIndex(visit.getState());
	        	Calendar c = visit.getDatetime();
	        	        
	        	mPlace.setDefaultValue(visit.getPlaceId());
	        	// The value is the position of the visit's place in list; none is checked without one.
	        	mPlace.setValue(null);
	        	// Example: places with ids 7 and 9 and a visit at place 9 select position 1, which
	        	// stores "1" and matches csValues.
	        	for (int i = 0; i < list.size(); i++)
	        		if (list.get(i).getId() == visit.getPlaceId()) mPlace.setValueIndex(i);
	        	// mCalendar takes the stored time so the picker fields read below start from it.
	        	mCalendar.setTimeInMillis(c.getTimeInMillis());
	        	mNotes.setText(visit.getNotes());
	        }
	        else if (Intent.ACTION_DELETE.equals(action)){
	        	// The visit is removed as soon as the screen opens, and the form below is still
	        	// set up.
	        	deleteFromId(intent.getIntExtra("id", -1));
	        }
	        else{
	        	// These values are only shown: visit changes only through the listeners registered
	        	// further down, which are not yet in place.
	        	mNotes.setText("");
	        	mState.setDefaultValue(0);
	        	mState.setValueIndex(0);
	        	mType.setDefaultValue(0);
	        	mType.setValueIndex(0);
	        	mPlace.setValue(null);
	        }
	        
	        // Read after the branches so they hold the stored visit's time when editing and the
	        // current time otherwise.
	        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
	        mMinute = mCalendar.get(Calendar.MINUTE);
	        mMonth = mCalendar.get(Calendar.MONTH);
	        mYear = mCalendar.get(Calendar.YEAR);
	        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
	        updateDate();
	        updateTime();
	        
	        mType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int type = Integer.parseInt((String) newValue);
					visit.setType(type);
					return true;
				}
			});
	        
	        mState.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int state = Integer.parseInt((String) newValue);
	        		visit.setState(state);
					return true;
				}
			});
	        
	        mPlace.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        	public boolean onPreferenceChange(Preference preference, Object newValue) {
					// An empty list or a position outside it leaves visit's place unchanged while
					// still accepting the choice.
					if(list == null || list.size() == 0)
						return true;
					
					int listId = Integer.parseInt((String) newValue);
					if(listId < list.size() && listId >= 0)
						visit.setPlace(list.get(listId));

					return true;
				}
			});
	  
	        mSave = (Button) this.findViewById(R.id.list_save);
	        mSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Edit updates the intent's id, 0 if none was passed; any other action,
					// ACTION_DELETE included, inserts visit as a new one.
					if (Intent.ACTION_EDIT.equals(action)) { 
						updateVisit(intent.getIntExtra("id", 0));
					}
					else{
						insertVisit();		
					}
					exitWithResult(true);
				}
			});
	        
	        mDelete = (Button) this.findViewById(R.id.list_discard);
	        mDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes the intent's id, or -1 when none was passed, then closes the screen.
					deleteFromId(intent.getIntExtra("id", -1));
					exitWithResult(true);
				}
			});
       }
        
        

    }
    
    private boolean insertVisit()
    {
    	visitDB = new VisitDB(this);
    	// Date and notes are copied into visit only here, since the pickers and notes field do not
    	// write into it.
    	visit.setDatetime (mCalendar);
    	visit.setNotes(mNotes.getText());
    	visitDB.insertVisitDAO(visit);
    	visitDB.close();
		return true;	
    }
    
    private void exitWithResult(boolean result){
    	 
        
    	Intent resultIntent = new Intent();
        // -1 is the value of Activity.RESULT_OK, so the caller always gets a success result.
        setResult(-1, resultIntent);
        finish();
    }
    
    private boolean updateVisit(int id)
    {
    	visitDB = new VisitDB(this);
    	// The intent's id goes onto visit before the update, so VisitDB receives it with the other
    	// fields.
    	visit.setId(id);
    	visit.setDatetime (mCalendar);
    	visit.setNotes(mNotes.getText());
    	visitDB.updateVisitDAO(visit);
    	visitDB.close();
		return true;	
    }
    
    private VisitDAO getVisitById(int id)
    {
    	 visitDB = new VisitDB(this);
    	 VisitDAO visit = new VisitDAO();
    	 visit = visitDB.getVisitDAO(id);
    	 visitDB.close();
    	 return visit;	
    }
    
    private boolean deleteFromId(int id)
    {
    	visitDB = new VisitDB(this);
    	visitDB.deleteVisitDAO(id);
    	visitDB.close();
    	return true;	
    }

    
    private boolean checkPlaces()
    {
    	boolean toStart = false;
        cs = getPlaces();
        
        // Null or empty opens PlaceActivity with request code 0 and returns false; otherwise
        // returns true.
        if(cs == null||cs.length == 0)
        {
    		Intent i = new Intent(this, PlaceActivity.class);
    		startActivityForResult(i, 0);
        }
        else
        	toStart = true;
        return toStart; 
    }
    
    public CharSequence[] getPlaces()
    {
    	visitDB = new VisitDB(this);
    	list = visitDB.getAllPlace();	
    	int i;
    	Log.d("debug","ciao");
    	// csValues holds positions, not place ids: three places give "0", "1" and "2", and the
    	// place listener maps the chosen string back through list.
    	cs = new CharSequence[list.size()];
    	csValues = new CharSequence[list.size()];
        for(i=0;i<list.size();i++){
        	cs[i] = list.get(i).getName();
        	csValues[i] = i+"";
        }
    	visitDB.close();
		return cs;     	
    }
    
    protected void onResume()
    {
    	super.onResume();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no place at start the form was not set up: it is built again once one is added.
		if (mPlace == null) {
			if (resultCode == RESULT_OK) recreate(); else finish();
			return;
		}
		// Any other return reloads the places, opening PlaceActivity again if none are left, and
		// gives the list the new names and positions.
		checkPlaces();
		mPlace.setEntries(cs);
		mPlace.setEntryValues(csValues);
	}
    
	private void addPlace()
	{
		Intent i = new Intent(this, PlaceActivity.class);
		startActivityForResult(i, 0);
	}



   

   
   
    private void goToHome(){
    	Intent i = new Intent(this, PlaceActivity.class);
		startActivityForResult(i, 0);
    }
    
	private void updateTime() {
		// Hour comes from HOUR_OF_DAY, so the summary uses the 24-hour clock like the picker.
		mTimePicker.setSummary(new StringBuilder().append(Utils.pad(mHour))
				.append(":").append(Utils.pad(mMinute)).toString());
	}
	  
    private void updateDate() {
    	// Day, month, year; the month gets +1 because Calendar.MONTH counts from 0, so January
    	// shows as 1 before padding.
    	mDatePicker.setSummary(new StringBuilder().append(Utils.pad(mDay)).append("/")
    			.append(Utils.pad(mMonth + 1)).append("/")
    			.append(Utils.pad(mYear)).toString());
    }
    
    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		// Both checks run, and the superclass still handles the click afterward.
		if (preference == mTimePicker) {
			showDialog(DIALOG_TIMEPICKER);
		}
		if (preference == mDatePicker) {
			showDialog(DIALOG_DATEPICKER);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
    

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		// showDialog calls this only on the first request for each id and reuses the dialog later,
		// so each picker starts from the values at its first opening; the time picker uses 24-hour
		// mode.
		switch (id) {
		case DIALOG_TIMEPICKER:
			d = new TimePickerDialog(this, new OnSetTime(), mHour, mMinute, true);
			d.setTitle("Time");
			break;
		case DIALOG_DATEPICKER:
			d = new DatePickerDialog(this, new OnSetDate(), mYear, mMonth, mDay);
			d.setTitle("Date");
			break;
		}
		return d;
	}
    
    
    /**
     * Called when the user selects a new time
     */
    private class OnSetTime implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	// The view's hour and minute match the arguments; mCalendar is updated too so the next
        	// save uses the new time.
        	mHour = view.getCurrentHour();
	        mMinute = view.getCurrentMinute();
	        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        mCalendar.set(Calendar.MINUTE, minute);
			updateTime();
        	
        }
    }
    
    /**
     * Called when the user selects a new date
     */
    private class OnSetDate implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;					
			// mCalendar takes the chosen date so the next save stores it, and the summary is
			// redrawn from the mirrored fields.
			mCalendar.set(Calendar.YEAR, year);
	        mCalendar.set(Calendar.MONTH, monthOfYear);
	        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDate();
        	
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.visitmenu, menu);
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
        // Each target activity is started without finishing this one; returning false leaves the
        // event to normal menu processing.
        switch (item.getItemId()) {
        case R.id.visitmenu_home:
            // Launch home activity
            serverIntent = new Intent(this, MenuActivity.class);
            startActivity(serverIntent);
            break;
        case R.id.visitmenu_place_list:
            // Launch place list activity
            serverIntent = new Intent(this, PlaceListActivity.class);
            startActivity(serverIntent);
            break;
        case R.id.visitmenu_place_add:
            // Launch place activity
            serverIntent = new Intent(this, PlaceActivity.class);
            startActivity(serverIntent);
            break;
        default:
            break;
        }

        return false;
    }


}
