/*
 * Keeps one Calendar that date and time picker dialogs update, and writes its date or time into
 * the given TextViews after each change. Date callbacks touch only year, month and day, and time
 * callbacks touch only hour and minute, so a date and a time can be picked separately into the
 * same value.
 */
package it.braleren.glucowave;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Callback received when a date or time is set in a picker dialog.
 */
public class DateTimeSetListener implements DatePickerDialog.OnDateSetListener, 
TimePickerDialog.OnTimeSetListener{
    /**
     * May become null through setDate; the callbacks and getters then replace it with the current
     * time.
     */
    protected Calendar mDateTime = Calendar.getInstance();
      

    private TextView mDateDisplay;
    private TextView mTimeDisplay;

    public DateTimeSetListener(TextView dateDisplay, TextView timeDisplay) {
        this.mDateDisplay = dateDisplay;
        this.mTimeDisplay = timeDisplay;
    }
    
    /**
     * true keeps the view for the date and false keeps it for the time; the other view stays null,
     * so only the matching update method may be called.
     */
    public DateTimeSetListener(TextView display, boolean type) {
    	if (type) 
    		this.mDateDisplay = display;
    	else
    		this.mTimeDisplay = display;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (mDateTime == null) mDateTime = Calendar.getInstance();
        mDateTime.set(year, monthOfYear, dayOfMonth);
        updateDateDisplay();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	if (mDateTime == null) mDateTime = Calendar.getInstance();
        mDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mDateTime.set(Calendar.MINUTE, minute);
        updateTimeDisplay();
    }  

    public Calendar getDateTime() {
    	if (mDateTime == null) mDateTime = Calendar.getInstance();

    	return mDateTime;
    }
    
    public int getDateTime(int calendar_field) {
    	if (mDateTime == null) mDateTime = Calendar.getInstance();

    	return mDateTime.get(calendar_field);
    }
    
    public void setDate(Calendar c) {
    	// Stores the caller's Calendar object itself, so later picker changes also alter that
    	// object.
    	mDateTime = c;
    	updateDateDisplay();
    }
    
    public void updateTimeDisplay() {
    	mTimeDisplay.setText(
    			new StringBuilder()
    			.append(Utils.pad(mDateTime.get(Calendar.HOUR_OF_DAY)))
    			.append(":")
    			.append(Utils.pad(mDateTime.get(Calendar.MINUTE))));
    }
    
    public void updateDateDisplay() {
    	// Day-month-year with no zero padding and a trailing space; for example, day 7 of month
    	// index 2 shows as 7-3- followed by the year.
    	mDateDisplay.setText(
                new StringBuilder()
                // Month is 0 based so add 1
                .append(mDateTime.get(Calendar.DAY_OF_MONTH)).append("-")
                .append(mDateTime.get(Calendar.MONTH) + 1).append("-")
                .append(mDateTime.get(Calendar.YEAR)).append(" "));
    }

    /**
     * Needs both display views, which only the two-view constructor sets.
     */
    public void updateDateTimeDisplay() {
    	updateDateDisplay();
    	updateTimeDisplay();
    }


}
