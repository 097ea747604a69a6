package it.braleren.glucowave;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * This activity shows a detailed list of user input for a single day,
 * with time of day.
 * 
 */
public class LogTableActivity extends CustomActivity {

	// ----- Application preferences -----
	private int mMeasureUnit;
	private int mMinRange, mMaxRange;

	// ----- Local variables -----
	private GlucoWaveDB db;
	private List<GlucoLog> logs;
	private GlucoLog mSelectedGlucoLog;
	private Calendar mStartDate;
	// ----- Views -----
	private ImageView mNavigateRight;
	private ImageView mNavigateLeft;
	private TextView mPickDate;
	private DateTimeSetListener mDateTimeListener;
	// ----- Dialogs -----
	static final int DATE_DIALOG_ID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load layout
		setContentView(R.layout.dailylog_layout);
		// Load today's current date and time
		mStartDate = Calendar.getInstance();
		// Read application preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Read measure unit (0 = mg/dL, 1 = mmol/L)
		mMeasureUnit = prefs.getInt("measure_unit", 0);
		// Read minimum and maximum range
		mMinRange = prefs.getInt("min_value_gb", GlucoLog.MIN_GLUCO_VALUE);
		mMaxRange = prefs.getInt("max_value_gb", GlucoLog.MAX_GLUCO_VALUE);
		// Associate mPickDate with layout TextView, initialize it with current
		// date using a DateTimeSetListener that also reloads the list
		mPickDate = (TextView) findViewById(R.id.dailylog_pickdate);
		// This override also copies the picked day into mStartDate and reloads the list for that
		// day.
		mDateTimeListener = new DateTimeSetListener(mPickDate, true) {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mDateTime.set(year, monthOfYear, dayOfMonth);
				updateDateDisplay();
				// After this assignment, mStartDate and the listener's mDateTime are the same
				// Calendar, so the arrow buttons change that object too.
				mStartDate = mDateTime;
				updateList(mStartDate);
			}
		};
		mDateTimeListener.updateDateDisplay();
		// Set on click listener for dialog box, to let user choose day
		mPickDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		// Navigation one day back button
		mNavigateLeft = (ImageView) findViewById(R.id.dailylog_navigate_left);
		mNavigateLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calendar is lenient by default, so day 1 minus one becomes day 0, which resolves
				// to 31 December of the previous year. The forward button rolls over into January
				// the same way.
				mStartDate.set(Calendar.DAY_OF_YEAR,
						mStartDate.get(Calendar.DAY_OF_YEAR) - 1);
				mDateTimeListener.setDate(mStartDate);
				mDateTimeListener.updateDateDisplay();
				updateList(mStartDate);
			}
		});
		// Navigation one day forward button
		mNavigateRight = (ImageView) findViewById(R.id.dailylog_navigate_righ);
		mNavigateRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStartDate.set(Calendar.DAY_OF_YEAR,
						mStartDate.get(Calendar.DAY_OF_YEAR) + 1);
				mDateTimeListener.setDate(mStartDate);
				mDateTimeListener.updateDateDisplay();
				updateList(mStartDate);
			}
		});
		// Set up database reference, and update list
		db = new GlucoWaveDB(this);
		updateList(mStartDate);
	}

	// updateList queries db to find glucologs of the given day
	// and displays them in the list
	private void updateList(Calendar c) {
		// Create view support data structures
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		logs = new ArrayList<GlucoLog>();
		logs = db.getDailyGlucoLog(c);
		// iter hold number of found glucolog
		int iter = logs.size();
		for (int i = 0; i < iter; i++) {
			GlucoLog p = logs.get(i);
			HashMap<String, Object> logMap = new HashMap<String, Object>();
			// Select correct image
			if (p.getGlucoLogValue() < mMinRange) {
				logMap.put("image", R.drawable.ic_list_yellow);
			} else if (p.getGlucoLogValue() > mMaxRange) {
				logMap.put("image", R.drawable.ic_list_red);
			} else {
				logMap.put("image", R.drawable.ic_list_green);
			}
			// Fill in the time of day when glucose was collected
			// If there is available note, concatenate its first characters
			String DATE_FORMAT = "HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			String datetime = sdf.format(p.getGlucoLogTime().getTime());
			if (p.getNotes() != null && p.getNotes().length() > 0) {
				String notes = p.getNotes();
				if (notes.length() > 8) {
					notes = notes.substring(0, 7);
				}
				datetime = datetime.concat("-" + notes + "..");
			}
			logMap.put("datetime", datetime);
			// Fill in the time of the day
			logMap.put("timeofday", tod.getTimeOfDayTitle(p
					.getSelectedPartOfDay()));
			// Values are stored as mg/dL and converted only for display when the unit preference
			// is 1.
			String glucoseString = "" + p.getGlucoLogValue();
			if (mMeasureUnit == 1)
				glucoseString = GlucoLog.convertToMMOLS(new Float(p
						.getGlucoLogValue().intValue()));
			// Add to log map
			logMap.put("glucose", glucoseString + "");
			// Unit 0 shows the mg/dL label; any other value shows the mmol/L label.
			logMap.put("measureunit",
					mMeasureUnit == 0 ? getText(R.string.add_mddl)
							: getText(R.string.add_mmlol));
			data.add(logMap);
		}
		String[] from = { "image", "datetime", "timeofday", "glucose",
				"measureunit" };
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.dailylog_list, from, new int[] { R.id.dailog_list_img,
						R.id.dailog_list_datetime, R.id.dailog_list_timeofday,
						R.id.dailog_list_glucose,
						R.id.dailog_list_measure_unit });
		ListView listView = (ListView) findViewById(R.id.dailylog_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// On Item click starts edit of glucolog information
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are added to data in the same order as logs, so the list position indexes
				// logs directly.
				mSelectedGlucoLog = logs.get(position);
				startEditLog();
			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				mSelectedGlucoLog = logs.get(pos);
				startLongClick();
				// Returning true consumes the long press, so the row's click does not follow.
				return true;
			}
		});
	}

	// Inner dialog box to choose from edit and delete measurement
	private void startLongClick() {
		final CharSequence[] items = { getString(R.string.discard),
				getString(R.string.mod) };
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.glicemia));
		b.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item 0 is the first entry, discard. After deleting, the list is reloaded so
				// positions match logs again.
				if (item == 0) {
					deleteGlucolog(mSelectedGlucoLog.getId());
					updateList(mStartDate);
				} else {
					startEditLog();
				}
			}
		});
		AlertDialog alert = b.create();
		alert.show();
	}

	// Delete glucolog from DB with given id
	private void deleteGlucolog(int id) {
		GlucoWaveDB db = new GlucoWaveDB(this);
		Log.d(LogFormActivity.class.getCanonicalName(), String.valueOf(id));
		db.deleteGlucolog(id);
		db.close();
	}

	// Starts edit screen with informations on mSelectedGlucolog
	private void startEditLog() {
		// Starts edit activity
		Intent i = new Intent(this, LogFormActivity.class);
		i.putExtra("edit", true);
		i.putExtra("logvalue", mSelectedGlucoLog.getGlucoLogValue());
		Log.d("debug", mSelectedGlucoLog.getSelectedPartOfDay() + "");
		i.putExtra("tod", mSelectedGlucoLog.getSelectedPartOfDay());
		i.putExtra("time", mSelectedGlucoLog.getGlucoLogTime()
				.getTimeInMillis());
		i.putExtra("note", mSelectedGlucoLog.getNotes());
		i.putExtra("id", mSelectedGlucoLog.getId());
		// The result code is not checked; onActivityResult reloads the list whatever it is.
		startActivityForResult(i, 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This also reloads after the edit form is cancelled, so the list always reflects the
		// database for mStartDate.
		updateList(mStartDate);
	}

}
