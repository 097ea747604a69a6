/*
 * Chart screen that draws readings as lines per weekday, offers five time windows and, once set
 * up, draws the first of them, the daily window, straight away.
 */
package it.braleren.glucowave;

import android.os.Bundle;

public class WeeklyLineChartActivity extends ChartActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setLine(true);
        super.onCreate(savedInstanceState);
        mWindowEnabled = new int []{DAILY_WINDOW, WEEKLY_WINDOW, MONTHLY_WINDOW, SIXDAYS_WINDOW, NINDAYS_WINDOW};
        mChartType = WEEKLY_LINE_CHART;
        init();
        mChartTitle.setText(R.string.chart_per_weekday);
        drawChart(mChartType, mWindowEnabled[0]);
    }
}
