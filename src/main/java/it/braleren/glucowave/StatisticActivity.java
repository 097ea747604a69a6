/*
 * Shows summary statistics of the stored readings for a chosen date window as an eight-row list.
 * Left and right arrows cycle through five windows, wrapping at both ends. Each click recomputes
 * the start and stop dates, retitles the window, and rebuilds the list. updateList queries
 * GlucoWaveDB.getStatistics with those dates and the range limits from preferences, and maps the
 * result onto rows for a SimpleAdapter. calculateWindow must run before updateList, and the
 * preferences must be read before the first updateList, since the query uses both.
 */
package it.braleren.glucowave;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class StatisticActivity extends CustomActivity {
	
	
	/**
	 * Row titles read in order by updateList, so it needs at least eight entries.
	 */
	private String[] mStatisticsNameArray;
	/**
	 * Indexed by the position in mWindowEnabled, so it needs one title per enabled window.
	 */
	private String[] mWindowNameArray;

	
	
	protected int DAILY_WINDOW = 0;
	protected int WEEKLY_WINDOW=1;
	protected int MONTHLY_WINDOW = 2;
	protected int SIXDAYS_WINDOW = 3;
	protected int NINDAYS_WINDOW = 4;

	protected int MONTH_NUM_WINDOW = 3;
	
	/**
	 * Maps each arrow position to the window code passed to calculateWindow.
	 */
	protected int[] mWindowEnabled = {DAILY_WINDOW, WEEKLY_WINDOW, MONTHLY_WINDOW, SIXDAYS_WINDOW,NINDAYS_WINDOW} ;
	
	private TextView mChartTitle;

	protected ImageView mNavigateLeft;
	protected ImageView mNavigateRight;
	
	protected GlucoWaveDB db;
	
	private int mMeasureUnit;
	protected TextView mWindowTitle;

	protected Calendar mStartDate;
	protected Calendar mStopDate;
	
	private int mMinRange;
	private int mMaxRange;
	
	protected int mSelectedChartWindow=0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.statistic_layout);
		
	    mWindowTitle= (TextView)findViewById(R.id.statistic_window);
		mChartTitle = (TextView)findViewById(R.id.statistic_title);
		
		mChartTitle.setText(R.string.chart_statistics);
		mStatisticsNameArray = getResources().getStringArray(R.array.statistics);
		mWindowNameArray = getResources().getStringArray(R.array.chart_window_string);
		mWindowTitle.setText(R.string.chart_statistics);
		
		mSelectedChartWindow = 0;
		
		mNavigateLeft = (ImageView)findViewById(R.id.statistic_navigate_left);
		mNavigateLeft.setOnClickListener(new View.OnClickListener() {  

		public void onClick(View v) { 
		  	// Adding the length before the modulo keeps the index in range when stepping back: 0
		  	// wraps to 4.
		  	mSelectedChartWindow  = (mSelectedChartWindow - 1 + mWindowEnabled.length) % mWindowEnabled.length;

	        calculateWindow(mWindowEnabled[Math.abs( mSelectedChartWindow )]);
			mWindowTitle.setText(mWindowNameArray[Math.abs( mSelectedChartWindow )]);
			updateList();
	        } 
		});
		
		mNavigateRight = (ImageView)findViewById(R.id.statistic_navigate_righ);
		mNavigateRight.setOnClickListener(new View.OnClickListener() {  
		
			public void onClick(View v) {
				// Position 4 wraps to 0.
				mSelectedChartWindow  = (mSelectedChartWindow + 1) % mWindowEnabled.length;
				calculateWindow(mWindowEnabled[Math.abs( mSelectedChartWindow )]);
				mWindowTitle.setText(mWindowNameArray[Math.abs( mSelectedChartWindow )]);
				updateList();
			} 
		});

		mWindowTitle.setText(mWindowNameArray[mSelectedChartWindow]);
		calculateWindow(mWindowEnabled[mSelectedChartWindow]);

		SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(this);

		mMeasureUnit = myprefs.getInt("measure_unit", 0 );
		
		// Range limits passed to getStatistics; the GlucoLog constants apply when no preference is
		// stored.
		mMinRange  = myprefs.getInt("min_value_gb", GlucoLog.MIN_GLUCO_VALUE);
		mMaxRange  = myprefs.getInt("max_value_gb", GlucoLog.MAX_GLUCO_VALUE);

		updateList();
		
	}
	
	/**
	 * Start is 00:00:00 today and stop is 23:59:59 today; milliseconds keep the current clock
	 * value. Wider windows move only the start back. Weekly begins at midnight seven days earlier,
	 * spanning eight calendar days. An unknown code behaves like daily.
	 */
	protected void calculateWindow(int window) {
		
		mStartDate = Calendar.getInstance();
		mStopDate = Calendar.getInstance();
		
		mStartDate.set(Calendar.MINUTE,0);
		mStartDate.set(Calendar.HOUR_OF_DAY,0);
		mStartDate.set(Calendar.SECOND,0);

		mStopDate.set(Calendar.MINUTE,59);
		mStopDate.set(Calendar.HOUR_OF_DAY,23);
		mStopDate.set(Calendar.SECOND,59);

		
		if (window == DAILY_WINDOW)
			;
		else if (window == WEEKLY_WINDOW)
			mStartDate.add(Calendar.DAY_OF_YEAR, -7);
		else if (window == MONTHLY_WINDOW)
			mStartDate.add(Calendar.DAY_OF_YEAR, -30);
		else if (window == SIXDAYS_WINDOW)
			mStartDate.add(Calendar.DAY_OF_YEAR, -60);
		else if (window == NINDAYS_WINDOW)
			mStartDate.add(Calendar.DAY_OF_YEAR, -90);
		
	}
	
	
	
	/**
	 * Opens the database for one query and closes it straight after. It then builds rows in this
	 * order: average, maximum, minimum, in range, low, high, total and readings per day.
	 */
	private void updateList() {
	
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
		
		int  count=0;
		StatisticDao datastatistic = new StatisticDao();
		db = new GlucoWaveDB(this);
		datastatistic =	db.getStatistics(mStartDate, mStopDate, mMinRange, mMaxRange);
		db.close();
		
		// Unit label for the average, maximum and minimum rows. Unit 1 swaps it once, in the
		// average block, and the swapped label is reused below.
		String secondvalue =getString(R.string.add_mddl);
		HashMap<String, Object> map = new HashMap<String, Object>();
		float average = datastatistic.getAverage();
		// Row colour is chosen from the unconverted value, before any unit conversion of the
		// displayed text.
		if (GlucoLog.isGlucoValueLow(average))
			map.put("image", R.drawable.ic_list_yellow);
		else if (GlucoLog.isGlucoValueHigh(average))
			map.put("image", R.drawable.ic_list_red);
		else 
			map.put("image", R.drawable.ic_list_green);
		
		String tempString = average + "";
		if (mMeasureUnit==1)
		{
			tempString = GlucoLog.convertToMMOLS(average);
			secondvalue= getString(R.string.add_mmlol);
		}
		
		map.put("value", tempString);
		map.put("secondvalue", secondvalue );
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		map = new HashMap<String, Object>();
		float maxvalue = datastatistic.getMaxValue();
		if (GlucoLog.isGlucoValueLow(maxvalue))
			map.put("image", R.drawable.ic_list_yellow);
		else if (GlucoLog.isGlucoValueHigh(maxvalue))
			map.put("image", R.drawable.ic_list_red);
		else 
			map.put("image", R.drawable.ic_list_green);
		tempString = maxvalue+ "";
		if (mMeasureUnit==1)
		{
			tempString = GlucoLog.convertToMMOLS(maxvalue);
		}
		map.put("value", tempString);
		map.put("secondvalue", secondvalue );
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		map = new HashMap<String, Object>();
		float minvalue = datastatistic.getMinValue();
		if (GlucoLog.isGlucoValueLow(minvalue))
			map.put("image", R.drawable.ic_list_yellow);
		else if (GlucoLog.isGlucoValueHigh(minvalue))
			map.put("image", R.drawable.ic_list_red);
		else 
			map.put("image", R.drawable.ic_list_green);
		
			
		tempString = minvalue+ "";
		if (mMeasureUnit==1)
		{
			tempString = GlucoLog.convertToMMOLS(minvalue);
		}
		map.put("value", tempString);
		map.put("secondvalue", secondvalue);
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		
		map = new HashMap<String, Object>();
		map.put("image", R.drawable.ic_list_green);
		// Count of readings inside the range, with its percentage as the second column.
		map.put("value",datastatistic.getInRange() );
		map.put("secondvalue", datastatistic.getInRangePerc() + "%");
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		map = new HashMap<String, Object>();
		float percIpoGlicemie =datastatistic.getIpoPerc();
		map.put("image", R.drawable.ic_list_yellow);
		map.put("value",datastatistic.getIpoNumber());
		map.put("secondvalue",percIpoGlicemie + "%");
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		map = new HashMap<String, Object>();
		float percIperGlicemie =datastatistic.getIperPerc();
		map.put("image", R.drawable.ic_list_red);
		map.put("value",datastatistic.getIperNumber());
		map.put("secondvalue", percIperGlicemie + "%");
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		map = new HashMap<String, Object>();
		map.put("image", R.drawable.ic_list_blu);
		map.put("value",datastatistic.getTotal());
		map.put("secondvalue", "");
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		// Window length in seconds; about 86,399 for the daily window.
		long diffseconds = (mStopDate.getTimeInMillis() - mStartDate.getTimeInMillis()) / 1000;
		
		map = new HashMap<String, Object>();
		map.put("image", R.drawable.ic_list_blu);
		// Readings per day to one decimal: 864000 gives the result in tenths, rounding is applied,
		// then division by 10. For 20 readings over the weekly window (≈691,199 s): 17,280,000 /
		// 691,199 ≈ 25.0, which rounds to 25 and shows as 2.5.
		map.put("value",Math.round(datastatistic.getTotal()*864000f /diffseconds) / 10f);
		Log.d("DEBUG",((datastatistic.getTotal()*86400) / diffseconds )+"");
		map.put("secondvalue", "");
		map.put("title",mStatisticsNameArray[count++]);
		data.add(map);
		
		// Keys paired by position with the view ids below, so both arrays must stay in the same
		// order.
		String[] from = {"image", "title", "value", "secondvalue"};
		
		SimpleAdapter adapter = new SimpleAdapter(this, data,
		R.layout.statistic_list, from, 
		new int[] { R.id.statistic_listview_img, R.id.statistic_listview_name,
		R.id.statistic_listview_value, R.id.statistic_listview_secondvalue });
		
		ListView listView = (ListView)findViewById(R.id.statistic_listview);
		listView.setAdapter(adapter);
		
	}
	
	
	
}
