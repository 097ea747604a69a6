/*
 * Line chart screen: setLine runs before super.onCreate so the line view is chosen, then init runs
 * and the hourly average for the daily window is drawn.
 */
package it.braleren.glucowave;

import android.os.Bundle;

public class DailyLineChartActivity extends ChartActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setLine(true);
        super.onCreate(savedInstanceState);
        mWindowEnabled = new int []{DAILY_WINDOW, WEEKLY_WINDOW, MONTHLY_WINDOW, SIXDAYS_WINDOW, NINDAYS_WINDOW};
        mChartType = DAILY_LINE_CHART;
        init();
        mChartTitle.setText(R.string.chart_average_hour_by_hour);
        drawChart(mChartType, mWindowEnabled[0]);
    }
}
