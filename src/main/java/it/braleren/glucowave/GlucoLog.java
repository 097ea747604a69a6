/*
 * A glucose log entry holds a reading value, the time of the reading, an insert time, notes, a
 * part-of-day selection, local and remote ids, and sync and delete flags. Static helpers convert
 * between mg/dl and mmol/l using a factor of 18 and test a value against the shared thresholds.
 * The static and instance range checks use the same MIN_GLUCO_VALUE and MAX_GLUCO_VALUE fields, so
 * changing those fields at run time changes both sets of checks.
 */
package it.braleren.glucowave;

import android.content.res.Resources;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Calendar;

public class GlucoLog {
	
	public static String DEFAULT_GLUCO_UNIT = "mg/dl";
	
	public static Integer MIN_GLUCO_VALUE = 80;
	public static Integer MAX_GLUCO_VALUE = 140;
	public GlucoLog() {
		super();
	}

	/**
	 * The Resources argument is not used.
	 */
	public GlucoLog(Resources r) {
		
	}

	public Calendar GlucoLogTime = Calendar.getInstance();

	public Calendar getGlucoLogTime() {
		return GlucoLogTime;
	}

	public void setGlucoLogTime(Calendar GlucoLogTime) {
		// Stores a clone, so later changes to the caller's Calendar do not affect this entry.
		this.GlucoLogTime = (Calendar) GlucoLogTime.clone();
	}
	
	public void setGlucoLogTime(int mYear, int mMonth, int mDay, int mHour, int mMinute) {
		Log.d("DEBUG","Setterd time " + mYear + "-" + mMonth + "-" + mDay + "-" + mHour + "-" + mMinute);
		// Calendar months are zero-based, with January as 0. Seconds and milliseconds keep
		// whatever the instance held when it was created.
		this.GlucoLogTime.set(mYear, mMonth, mDay, mHour, mMinute);
		Log.d("DEBUG","Time in mss" + this.GlucoLogTime.getTimeInMillis());
	}

	public Integer GlucoLogValue;

	/**
	 * @return the GlucoLogValue
	 */
	public Integer getGlucoLogValue() {
		return GlucoLogValue;
	}

	/**
	 * @param glucoLogValue
	 *            the GlucoLogValue to set
	 */
	public void setGlucoLogValue(Integer glucoLogValue) {
		GlucoLogValue = glucoLogValue;
	}
	
	public void setGlucoLogValue(String glucoLogValue) {
		// A null string leaves the value unchanged, while non-numeric text makes parseInt throw
		// NumberFormatException.
		if(glucoLogValue!=null)
			GlucoLogValue = Integer.parseInt(glucoLogValue);
	}

	public void setGlucoLogValue(int glucoLogValue) {
		GlucoLogValue = Integer.valueOf(glucoLogValue);
	}

	public Calendar InsertTime;

	/**
	 * @return the InsertTime
	 */
	public Calendar getInsertTime() {
		return InsertTime;
	}

	/**
	 * @param InsertTime
	 *            the InsertTime to set
	 */
	public void setInsertTime(Calendar InsertTime) {
		this.InsertTime = (Calendar) InsertTime.clone();
	}

	public String Notes;

	/**
	 * @return the Notes
	 */
	public String getNotes() {
		return Notes;
	}

	/**
	 * @param Notes
	 *            the Notes to set
	 */
	public void setNotes(String Notes) {
		this.Notes = Notes;
	}

	private int id_remote;

	/**
	 * @return the id_remote
	 */
	public int getIdRemote() {
		return id_remote;
	}

	/**
	 * @param id_remote
	 *            the id_remote to set
	 */
	public void setIdRemote(int id_remote) {
		this.id_remote = id_remote;
	}

	private boolean to_sync;

	/**
	 * @return the to_sync
	 */
	public boolean isToSync() {
		return to_sync;
	}

	/**
	 * @param to_sync
	 *            the to_sync to set
	 */
	public void setToSync(boolean to_sync) {
		this.to_sync = to_sync;
	}

	private boolean to_delete;

	/**
	 * @return the to_delete
	 */
	public boolean isToDelete() {
		return to_delete;
	}

	/**
	 * @param to_delete
	 *            the to_delete to set
	 */
	public void setToDelete(boolean to_delete) {
		this.to_delete = to_delete;
	}

	private int id;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	
	public static Integer convertToMGDL(Float valueToconvert) {
		// The result is truncated, not rounded: 5.5 mmol/l gives 99.0, which becomes 99.
		return Float.valueOf(valueToconvert.floatValue()*18) .intValue();
	}
	
	
	public static String convertToMMOL(Integer valueToconvert) {
		// The cast to float avoids integer division; for example, 100 gives 5.555…, which is
		// formatted as "5.6".
		Float converted = Float.valueOf((float)valueToconvert/18);
		return formatFloat(converted);
	}
	
	public static String convertToMMOLS(float valueToconvert) {
		Float converted = Float.valueOf(valueToconvert/18);
		return formatFloat(converted);
	}

	public static Float convertToMMOL(float valueToconvert) {
		Float converted =  Float.valueOf(valueToconvert/18);
		return converted;
	}
	
	private static String formatFloat(Float value) {
		String toReturn = "";
		// -1 is treated as "no value" and turns into an empty string; for example,
		// convertToMMOLS(-18) divides to -1 and returns "". Any other value keeps at most one
		// decimal and drops a trailing zero, so 6.0 becomes "6".
		if (value.floatValue()==-1f) {
			toReturn = "";
		} else {
			DecimalFormat dec = new DecimalFormat("###.#");
			toReturn = dec.format(value);
		}
		return toReturn;
	}

	public int SelectedPartOfDay;

	/**
	 * @return the SelectedPartOfDay
	 */
	public int getSelectedPartOfDay() {
		return SelectedPartOfDay;
	}

	/**
	 * @param selectedPartOfDay
	 *            the SelectedPartOfDay to set
	 */
	public void setSelectedPartOfDay(int selectedPartOfDay) {
		SelectedPartOfDay = selectedPartOfDay;
	}

	
	public static boolean isGlucoValueHigh(float glucoValue )
	{
		// The comparison is strict, so 140 itself is not high and 80 itself is not low.
		return glucoValue > MAX_GLUCO_VALUE ;
	}
	
	public static boolean isGlucoValueLow(float glucoValue)
	{
		return glucoValue < MIN_GLUCO_VALUE ;
	}
	
	public static boolean isGlucoValueCorrect(float glucoValue)
	{
		// Both bounds are exclusive, so only values from just above 10 up to just below 400 pass.
		return (glucoValue < 400 && glucoValue > 10) ;
	}

	public boolean isGlucoValueHigh() {
		// The instance checks unbox GlucoLogValue, so they throw NullPointerException unless a
		// value has been set first.
		return this.GlucoLogValue > MAX_GLUCO_VALUE;
	}

	public boolean isGlucoValueLow() {
		return this.GlucoLogValue < MIN_GLUCO_VALUE;
	}

	public boolean isGlucoValueCorrect() {
		return (this.GlucoLogValue < 400 && this.GlucoLogValue > 10);
	}
}
