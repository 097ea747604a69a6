/*
 * Shows a form for entering a new glucose reading or editing an existing one. onCreate reads the
 * launching intent's extras (edit flag, value, part of day, time, note, id), fills the views, and
 * connects the date and time labels to one DateTimeSetListener, which both picker dialogs update
 * and which supplies the reading's time when saving. Saving reads the value in the user's
 * preferred unit, converts mmol/L input to mg/dL, and validates it. It then inserts or updates the
 * row through GlucoWaveDB, refreshes the related alarms, opens LogTableActivity and finishes. In
 * edit mode a top-bar button deletes the record and returns RESULT_OK to the caller.
 */
package it.braleren.glucowave;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * This is a Dialog Form on which users can add a new glucose value to
 * the system
 * 
 */
public class LogFormActivity extends CustomActivity {

	// ----- Application Preferences -----
	private int mMeasureUnit;

	// ----- View Elements -----
	private EditText mGlucoValue;
	/**
	 * The selected item's title is turned back into a part-of-day index by tod.getTimeOfDayIndex
	 * when the reading is saved.
	 */
	private Spinner mPartofDay;
	private Button mSaveLog;
	private TextView mNotes;
	private TextView mPickDate;
	private TextView mPickTime;
	private RelativeLayout mGlucometerView;
	/**
	 * Holds the chosen date and time: both picker dialogs write into it, and addGlucoValue reads
	 * it as the reading's time.
	 */
	private DateTimeSetListener mDateTimeListener;
	private TextView mMeauseUnitText;

	// ----- Editing Tools -----
	protected Button icon2;
	private boolean edit;
	/**
	 * Always kept in mg/dL, as LogTableActivity passes it; it is converted only for display when
	 * the mmol/L unit is selected.
	 */
	private int mLogvalue;
	private int mTod;
	private String mNote;
	private long mTime;
	/**
	 * Defaults to -1 when the intent has no "id", as it does for a new reading; it is used only on
	 * the edit and delete paths.
	 */
	private int mId;
	private GlucoLog glucolog;
	/**
	 * Set to true by both buttons of the note dialog, after the user has left the value field.
	 */
	private boolean nokey = false;

	// ----- Dialogs -----
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	static final int NOTE_DIALOG_ID = 2;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.log_form_layout);
		
		// Read application preferences (0 = mg/dL, 1 = mmol/L)
		mMeasureUnit = PreferenceManager.getDefaultSharedPreferences(this).getInt("measure_unit", 0);
		// Current date
		Calendar c = Calendar.getInstance();

		glucolog = new GlucoLog();
		
		// Get information from calling activity bundle
		Intent request = getIntent();
		edit = request.getBooleanExtra("edit", false);
		mLogvalue = request.getIntExtra("logvalue", -1);
		Log.d("debug", request.getIntExtra("tod", tod.getTimeOfDay(Calendar.getInstance()))+"");
		// Without a "tod" extra, the part of day is taken from the current clock time.
		mTod = request.getIntExtra("tod", tod.getTimeOfDay(Calendar.getInstance()));
		mNote = request.getStringExtra("note");
		// Without a "time" extra, the reading defaults to now; c is then moved to this instant
		// before the labels are filled.
		mTime = request.getLongExtra("time", c.getTimeInMillis());
		mId = request.getIntExtra("id", -1);
		
		// Update calendar for current view
		c.setTimeInMillis(mTime);
		// Glucometer image view
		mGlucometerView = (RelativeLayout) findViewById(R.id.glucometer);

		// Create glucolog
		glucolog = new GlucoLog();

		// Notes and measure unit views
		mNotes = (TextView) findViewById(R.id.comment);
		mMeauseUnitText = (TextView) findViewById(R.id.add_meausure_unit);
		
		Log.d("debug", mTime+"");
		// Glucose value
		mGlucoValue = (EditText) findViewById(R.id.glucovalue);
		
		mPickTime = (TextView) findViewById(R.id.pickTime);
		mPickDate = (TextView) findViewById(R.id.pickDate);
		
		mDateTimeListener = new DateTimeSetListener(mPickDate, mPickTime);
		// Set on click listeners for dialogs
		mPickDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		mPickTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});
		
		// Seeding the listener before updating the display makes the labels, and the initial
		// picker values, start at the reading's time rather than the listener's own default.
		mDateTimeListener.setDate(c);
		mDateTimeListener.updateDateTimeDisplay();
		
		// Enumerative list of partsofday
		mPartofDay = (Spinner) findViewById(R.id.spinner);
		CustomArrayAdapter adapter = new CustomArrayAdapter(this, android.R.layout.simple_spinner_item, tod.getSelectTimeOfDay());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPartofDay.setAdapter(adapter);
		mPartofDay.setOnItemSelectedListener(new SelectedListener());
		// Set spinner to appropriate parts of time
		mPartofDay.setSelection(tod.getTimeOfDay(mTod));
		
		// A unit preference of 1 means mmol/L; any other value shows mg/dL.
		if (mMeasureUnit == 1)
			mMeauseUnitText.setText(R.string.add_mmlol);
		else
			mMeauseUnitText.setText(R.string.add_mddl);
		// Save log button
		mSaveLog = (Button) findViewById(R.id.save);
		mSaveLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addGlucoValue();
			}
		});
		
		// Note on click listener
		mNotes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(
						LogFormActivity.this);
				ab.setTitle(R.string.add_note);
				final EditText input = new EditText(LogFormActivity.this);
				input.setText(mNotes.getText());
				input.setLines(3);
				ab.setView(input);
				// Ok copies the dialog text into the notes label, moves focus from the value field
				// to the save button and hides the keyboard.
				ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						mNotes.setText(input.getText());
						nokey = true;
						if (mGlucoValue.hasFocus()) {
							mSaveLog.requestFocus();
						}
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(
								mGlucoValue.getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						dialog.cancel();
					}// onClick
				});// ab.setPositiveButton
				ab.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								nokey = true;
								dialog.cancel();
								if (mGlucoValue.hasFocus()) {
									mSaveLog.requestFocus();
								}
							}
						});// ab.setNegativeButton
				ab.show();
			}
		});
		
		// Edit section loading information from bundle
		if (edit) {
			if (mMeasureUnit == 1) {
				// The mg/dL value received in the intent is shown converted when the user works in
				// mmol/L.
				mGlucoValue.setText(GlucoLog.convertToMMOLS(mLogvalue));
			} else
				mGlucoValue.setText(mLogvalue + "");
			mNotes.setText(mNote);
		}

		// Show keyboard for input
		if (!nokey) {
			InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

			mgr.showSoftInput(mGlucoValue, InputMethodManager.SHOW_IMPLICIT);
		}
		// Only an existing record can be deleted, so the second top-bar icon becomes a delete
		// button in edit mode.
		if (edit) {
			icon2 = (Button) findViewById(R.id.topbar_icon2);
			icon2.setBackgroundResource(R.drawable.ic_bar_cancel);
			icon2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteGlucolog(mId);
				}

			});
		}
	}
	
	// Select the right dialog to show
	// Called when a user clicks on a specific view and requests which dialog box to show
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// With managed dialogs the Activity creates each dialog once per id, so the initial fields
		// come from the listener's state when that id is first shown.
		switch (id) {

		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(
					this,
					mDateTimeListener,
					mDateTimeListener.getDateTime(Calendar.HOUR_OF_DAY),
					mDateTimeListener.getDateTime(Calendar.MINUTE), true);
			break;
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateTimeListener,
					mDateTimeListener.getDateTime(Calendar.YEAR),
					mDateTimeListener.getDateTime(Calendar.MONTH),
					mDateTimeListener.getDateTime(Calendar.DAY_OF_MONTH));
			break;

		default:

			dialog = null;
			break;
		}
		return dialog;
	}

	// Push log insert in GLUCOWAVE Database
	private boolean addGlucoValue() {
		int glucose;
		String glucovalue;
		EditText gluvalue = (EditText) findViewById(R.id.glucovalue);
		glucovalue = gluvalue.getText().toString();
		// Empty input shows an error toast and returns false without touching the database.
		if (glucovalue.length() != 0) {
			if (mMeasureUnit == 1) {
				// If mmOl scale is selected, replace , symbol
				// With . symbol and convert value to float 
				if (glucovalue.contains(",")) {
					// Allows a decimal comma: "5,6" becomes "5.6", which parses to 5.6f before it
					// is converted to mg/dL.
					glucovalue = glucovalue.replace(",", ".");
				}
				Float glucofloat;
				try {
					glucofloat = Float.parseFloat(glucovalue);
				} catch (NumberFormatException e) {
					Toast.makeText(getApplicationContext(), R.string.error_invalid_parameter, Toast.LENGTH_SHORT).show();
					return false;
				}
				// The value is always stored in mg/dL, whatever unit the user typed in.
				glucose = GlucoLog.convertToMGDL(glucofloat);
			} else {
				try {
					glucose = Integer.parseInt(glucovalue);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.error_invalid_parameter, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			// Set value on glucolog
			glucolog.setGlucoLogValue(glucose);
			// A value that fails the GlucoLog check stops the save before any database write.
			if (!glucolog.isGlucoValueCorrect()) {
				Toast.makeText(getApplicationContext(), R.string.error_invalid_parameter, Toast.LENGTH_SHORT).show();
				return false;
			}
			// Set Description
			glucolog.setNotes(mNotes.getText().toString());
			Log.d("DEBUG", mPartofDay.getSelectedItem().toString());
			// The spinner's displayed title is turned back into the part-of-day index that is
			// stored with the reading.
			glucolog.setSelectedPartOfDay(tod.getTimeOfDayIndex(mPartofDay.getSelectedItem().toString()));
			glucolog.setInsertTime(Calendar.getInstance());
			// The insert time is the moment of saving, while the reading time is whatever the
			// pickers hold.
			glucolog.setGlucoLogTime(mDateTimeListener.getDateTime());

			// DB insert
			GlucoWaveDB db = new GlucoWaveDB(this);
			// In edit mode the row with mId is updated; otherwise a new row is inserted.
			if (edit) {
				glucolog.setId(mId);
				db.updateGlucolog(glucolog);
			} else {
				db.insertGlucoLog(glucolog);
			}
			db.close();

			AlarmNotificationManager mNotificationManager = AlarmNotificationManager.getInstance(this);
			// Alarms tied to the reading's part of day are refreshed, and the IPOGLICEMIA alarms
			// are refreshed as well when the value counts as low.
			mNotificationManager.updateCorrelatedAlarms(this, glucolog.getSelectedPartOfDay());
			if (glucolog.isGlucoValueLow()) {
				mNotificationManager.updateCorrelatedAlarms(this, AlarmDAO.IPOGLICEMIA);
			}
			// Intent which opens Log table activity
			Intent serverIntent = new Intent(this, LogTableActivity.class);
			startActivity(serverIntent);
			finish();
		} else {
			Toast.makeText(this, R.string.error_invalid_parameter, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Removes the edited record and returns RESULT_OK; LogTableActivity reloads its list in
	 * onActivityResult.
	 */
	private void deleteGlucolog(int id) {
		GlucoWaveDB db = new GlucoWaveDB(this);
		Log.d(LogFormActivity.class.getCanonicalName(), String.valueOf(mId));
		db.deleteGlucolog(mId);
		db.close();
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.addlogmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mItem) {
		// Handle item selection
		switch (mItem.getItemId()) {
		case R.id.addlogmenu_home:
			// Intent which opens home menu activity
			Intent serverIntent = new Intent(this, MenuActivity.class);
			startActivity(serverIntent);
			break;
		case R.id.addlogmenu_chart:
			// Intent which opens chart menu activity
			serverIntent = new Intent(this, ChartMenuActivity.class);
			startActivity(serverIntent);
			break;
		case R.id.addlogmenu_settings:
			// Intent which opens user settings activity
			Intent UserSettingsIntent = new Intent(this, UserSettingsActivity.class);
			startActivity(UserSettingsIntent);
			break;
		}
		// Each menu item opens its screen without finishing this form.
		return false;
	}
}
