/*
 * Edits a single alarm on a preference screen. The launching intent's extras seed a set of working
 * fields and the preference widgets. Change listeners and the time picker dialog keep those fields
 * current as the user edits. Save or Delete then sends all the fields back as extras of a
 * RESULT_OK intent and finishes the activity. ServiceAlarm is also started each time the screen is
 * created.
 */
package it.braleren.glucowave;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

public class AlarmSettings extends PreferenceActivity {

	/**
	 * DIALOG_TIMEPICKER shares the value 0 with EDIT, but the two never meet: one is a dialog id
	 * and the other an action passed to exitWithResult.
	 */
	private final static int DIALOG_TIMEPICKER = 0;
	private final static int EDIT = 0;
	private final static int DELETE = 1;

	private CheckBoxPreference mEnabledPref;
	private ListPreferenceMultiSelect mDaysofweekPref;
	private Preference mTimePref;
	private ListPreference mEventPref;
	private ListPreference mTypePref;
	private Button mSave;
	private Button mDelete;
	
	/**
	 * Working copies of the alarm being edited, filled from the intent extras of the same names
	 * and returned unchanged in name by exitWithResult.
	 */
	private boolean mEnabled = false;
	private int mEvent = 0;
	private int mType = 0;
	private int mHour = 0;
	private int mMinute = 0;
	private int mId = 0;
	private boolean[] mDayOfWeek = null;

	private String[] alarm_events;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//start service
		startService(new Intent(this, ServiceAlarm.class));
		
		//to menage selected item with every language
		alarm_events= getResources().getStringArray(R.array.alarm_event);
		
		// The preferences must be inflated before findPreference can find them, and the layout set
		// before findViewById can reach the two buttons.
		addPreferencesFromResource(R.xml.alarm_preference);
		setContentView(R.layout.alarmsetting_layout);
		//GET
		mEnabledPref = (CheckBoxPreference) findPreference("alarm_enabled");
		mTimePref = findPreference("alarm_datetime");
		mDaysofweekPref = (ListPreferenceMultiSelect) findPreference("alarm_days");
		mEventPref = (ListPreference) findPreference("alarm_timeofday");
		mTypePref = (ListPreference) findPreference("alarm_type");
		mSave = (Button)findViewById(R.id.alarmsetting_save);
		mDelete = (Button)findViewById(R.id.alarmsetting_discard);
		
		//EXTRAS
		Intent request = getIntent();
		Calendar c = Calendar.getInstance();
		
		//Take parameter from past intent
		mEnabled = request.getBooleanExtra("enabled", false);
		mEvent = request.getIntExtra("event", 0);
		mType = request.getIntExtra("type", 0);
		mHour = request.getIntExtra("hour", c.get(Calendar.HOUR_OF_DAY));
		mMinute = request.getIntExtra("minute", c.get(Calendar.MINUTE));
		// When no days extra is given, a seven-entry array with every day unselected is used, so
		// the loop over indexes 0 to 6 in the days listener can rely on its length.
		mDayOfWeek = request.getBooleanArrayExtra("days");
		//inizializzo i giorni
		if(mDayOfWeek==null || mDayOfWeek.length==0){
			mDayOfWeek = new boolean[7];
		}
		// An id of -1 marks a new alarm; it is checked at the end of onCreate to disable Delete.
		mId = request.getIntExtra("id", -1);
		
		//SET
		
		mEnabledPref.setChecked(mEnabled);
		
		//Set the default alarm type
		mTypePref.setDefaultValue(mType);
		
		//Set the default alarm event, so selected item of ListPreference
		mEventPref.setDefaultValue(alarm_events[mEvent]);
		// mEvent is used as an index into both alarm_events and the list entries, so it has to
		// fall within the alarm_event array.
		mEventPref.setValueIndex(mEvent);
		//Set the default days, so selected item of ListPreference
		mDaysofweekPref.setDefault(mDayOfWeek);
		updateTime();
		
		//LISTENERS
		mEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				mEnabled = (Boolean)newValue;
				return true;
			}
		});
		
		//LISTENERS
		mTypePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
				String selected = (String)newValue;
				// The list values are numeric strings. Choosing type 1 also resets the time to
				// 00:15 and refreshes the time summary.
				mType = Integer.parseInt(selected);
				
				if(mType == 0){
					mDaysofweekPref.setSummary(R.string.alarm_fixed);
				}
				else if(mType == 1){
					mDaysofweekPref.setSummary(R.string.alarm_event);
					mHour=0;
					mMinute=15;
					updateTime();
				}
				return true;
			}
		});
		
		
		//LISTENERS
		mEventPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				CharSequence[] entries = mEventPref.getEntries();
				String selected = (String)newValue;
				mEvent = Integer.parseInt(selected);
				mEventPref.setSummary(entries[mEvent].toString());
				return true;
			}
		});
		
		//LISTENERS
		mDaysofweekPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The selection is copied into mDayOfWeek before the summary is built from it.
				mDayOfWeek = mDaysofweekPref.getValues();
				
				boolean alltrue=true;
				CharSequence[]entries = mDaysofweekPref.getEntries();
				
				String days = "";
				// Selected entries are joined with '-' and the trailing dash is trimmed, so
				// choosing the second and fourth entries gives "entry2-entry4". When all seven are
				// selected, label[7] is shown instead; when none are, label[8] is shown.
				for(int i=0; i<7; i++){
					if(mDayOfWeek[i])
						days= days.concat(entries[i]+"-");
					else
						alltrue=false;
				}
				String[] label = getResources().getStringArray(R.array.weekdays_everyday);
				
					if(alltrue)
							days=label[7];
					else if(days.length()!=0)
							days=days.substring(0, days.length()-1);
					else
							days=label[8];
				
				
				mDaysofweekPref.setSummary(days);
				// Returning false stops the framework from storing the new value; the choice
				// survives only in mDayOfWeek.
				return false;
			}
		});
		
		mSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitWithResult(EDIT);
			}
		});
		
		mDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitWithResult(DELETE);
			}
		});

		// A new alarm has nothing to delete, so the Delete button is made unclickable.
		if (mId == -1) {
			mDelete.setClickable(false);
		}
	}
	
	/**
	* Update summaries for time preference
	*/
	private void updateTime() {
		mTimePref.setSummary( new StringBuilder().append(Utils.pad(mHour)).append(":")
				.append(Utils.pad(mMinute)));
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The time is not a stored preference; a click opens the picker, and the default
		// tree-click handling still runs afterwards.
		if (preference == mTimePref) {
			showDialog(DIALOG_TIMEPICKER);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		
		switch (id) {
			case DIALOG_TIMEPICKER: {
				// A 24-hour picker. It is built once and reused, and onPrepareDialog loads the
				// current time into it on every show.
				d = new TimePickerDialog(this, new OnSetTime(), mHour, mMinute, true);
				d.setTitle("Time");
				break;
			}
		
			default:
				d = null;
				break;
		}
	
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_TIMEPICKER: {
				TimePickerDialog timeDialog = (TimePickerDialog) dialog;
				// This keeps the dialog in step with mHour and mMinute, for example after a type
				// change has reset them to 0:15.
				timeDialog.updateTime(mHour, mMinute);
				break;
			}
			default:
				break;
		
		}
	
	}
	
	
	/**
	 * Every working field is always returned. The delete flag is added only for DELETE, so the
	 * caller tells an edit from a delete by whether that flag is present.
	 */
	protected void exitWithResult(int action) {
		Intent i = new Intent();

		if (action == DELETE) {
			i.putExtra("delete", true);
		}

		i.putExtra("enabled", mEnabled);
		i.putExtra("event", mEvent);
		i.putExtra("type", mType);
		i.putExtra("hour", mHour);
		i.putExtra("minute", mMinute);
		i.putExtra("days", mDayOfWeek);
		i.putExtra("id", mId);

		setResult(RESULT_OK, i);

		finish();
	}
	
	//HOME MENU SHOW
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();    
        inflater.inflate(R.menu.simplemenu, menu);
        return true;
    }
	
	//HOME MENU FOR NEXT INTENT
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;

        switch (item.getItemId()) {
        case R.id.simplemenu_home:
        	serverIntent = new Intent(this, MenuActivity.class);
        	startActivity(serverIntent);
        }
        // Returns false even when Home was handled and MenuActivity was started.
        return false;
    }
	
	//SET THE NEW ALARM DATE AND TIME
	private class OnSetTime implements TimePickerDialog.OnTimeSetListener {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// The time is read back from the picker view rather than from the callback arguments.
			mHour = view.getCurrentHour();
			mMinute = view.getCurrentMinute();

			updateTime();
		}
	}
		
}
