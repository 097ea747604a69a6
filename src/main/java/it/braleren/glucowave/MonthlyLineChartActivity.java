/*
 * Builds the per-day-of-month line chart. Line mode is set before the base onCreate, then the
 * allowed windows and chart type, and finally the first window is drawn.
 */
package it.braleren.glucowave;

import android.os.Bundle;

public class MonthlyLineChartActivity extends ChartActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setLine(true);
		super.onCreate(savedInstanceState);
		// Windows available for this type of chart
		mWindowEnabled = new int[] { 
				LAST_MONTHLY_WINDOW, PREVIOUS_MONTH_WINDOW};
		mChartType = 2;
		init();

		mChartTitle.setText(R.string.chart_per_day_of_month);
		drawChart(mChartType, mWindowEnabled[0]);
	}

}
