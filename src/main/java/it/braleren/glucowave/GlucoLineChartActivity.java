/*
 * Sets up the trend chart screen: it finds the three period buttons and the chart view, then sizes
 * the chart and picks a font size and colour palette. Next it opens the database and draws the
 * weekly chart. drawChart asks the database for the last 30 days grouped by hour, weekday or day
 * of month, builds the x-axis labels for that mode, and passes both to the view through setData.
 */
package it.braleren.glucowave;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.widget.Button;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the glucose trend charts.
 *
 */
public class GlucoLineChartActivity extends CustomActivity {

    public Button DayChart;
    public Button WeekChart;
    public Button MonthChart;
    private Calendar mStartDate;
    private Calendar mStopDate;
    private Calendar mAverageStartDate;
    private Calendar mAverageStopDate;
    private GlucoWaveDB db;

    public SimpleChart mTmpChartView;
    private int mHolderWidth = 300;
    private int mHolderHeight = 150;
    private static final int CHART_LEFT_GAP = 20;
    private static final int CHART_RIGHT_GAP = 16;
    public static final int CHART_GAP_TOP = 24;
    public static final int CHART_GAP_BOTTOM = 20;
    private boolean mFillGraph = false;
    private boolean mWhiteGraph = false;
    private boolean mAverageLine = false;
    private boolean mZoomChart = true;

    private int mWhiteBgColor = Color.BLUE;
    private int mWhiteTxtColor = Color.YELLOW;
    private int mWhiteGridColor = Color.GREEN;
    private int mWhiteLineColor = Color.RED;
    private int mBlackBgColor = Color.rgb(239, 238, 213);
    private int mBlackTxtColor = Color.rgb(0, 0, 0);
    private int mBlackGridColor = Color.rgb(192, 192, 192);
    private int mBlackLineColor = Color.rgb(69, 114, 167);

    // Trend chron modes
    private static final int DAILY_DOT_CHART = 0;
    private static final int WEEKLY_LINE_CHART = 1;
    private static final int MONTHLY_LINE_CHART = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.graphs_layout);

        DayChart = (Button) findViewById(R.id.day);
        WeekChart = (Button) findViewById(R.id.week);
        MonthChart = (Button) findViewById(R.id.month);

        // The view is stored as a SimpleChart but cast to TwoLineChart, so the layout must declare
        // that type or the cast throws ClassCastException.
        mTmpChartView = (TwoLineChart) findViewById(R.id.chart);
        mTmpChartView.setGeometry(mHolderWidth, mHolderHeight, CHART_LEFT_GAP,
                CHART_RIGHT_GAP, CHART_GAP_TOP, CHART_GAP_BOTTOM);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int fontSize = 12;

        // The non-short-circuit & gives the same result here. A 480x800 screen gets 18; a 240x320
        // screen gets 12, the same as the default, as does every other size.
        if (width >= 480 & height >= 800) {
            fontSize = 18;
        } else if (width <= 240 & height <= 320) {
            fontSize = 12;
        }

        // mWhiteGraph starts false, so the black palette branch runs.
        if (mWhiteGraph) {
            mTmpChartView.setSkinParams(mWhiteBgColor, mWhiteGridColor,
                    mWhiteLineColor, mWhiteTxtColor, fontSize, mFillGraph,
                    mAverageLine, mZoomChart);
        } else {
            mTmpChartView.setSkinParams(mBlackBgColor, mBlackGridColor,
                    mBlackLineColor, mBlackTxtColor, fontSize, mFillGraph,
                    mAverageLine, mZoomChart);
        }

        // Initialize DB
        db = new GlucoWaveDB(this);

        drawChart(WEEKLY_LINE_CHART);

    }

    private void drawChart(int charttype) {
        Map<Integer, GlucoChartItem> items = new HashMap<Integer, GlucoChartItem>();
        Calendar endDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // All three modes cover the same window, from 30 days before now up to now.
        startDate.add(Calendar.DAY_OF_YEAR, -30);
        switch (charttype) {
            case DAILY_DOT_CHART:
                items = db.getHourPerHour(startDate, endDate);
                // Thirteen labels at two-hour steps from 00 to 24, zero-padded below ten; for
                // example, i = 4 gives "08" and i = 6 gives "12".
                String[] labelx = new String[13];
                for (int i = 0; i < 13; i++) {
                    labelx[i] = (i * 2) < 10 ? "0" + (i * 2) : "" + (i * 2);
                }
                mTmpChartView.setData(items, "Daily Trend", labelx, "Daily Trend", 13, false);
                break;
            case WEEKLY_LINE_CHART:
                items = db.getPerDayOfWeek(startDate, endDate);
                // Weekday abbreviations starting on Monday, which gives seven x steps.
                String[] label1 = {"lun", "mar", "mer", "gio", "ven", "sab", "dom"};
                mTmpChartView.setData(items, "Daily Trend", label1, "Weekly Trend", label1.length, true);
                break;
            case MONTHLY_LINE_CHART:
                items = db.getPerDayOfMonth(startDate, endDate);
                // One step per day of the current month, for example 30 in a 30-day month. Even
                // indices get an empty label, so only even days are shown: i = 1 gives "2" and i =
                // 3 gives "4".
                int numStepX = endDate.getActualMaximum(Calendar.DAY_OF_MONTH);
                String[] monthLabel = new String[numStepX];
                for (int i = 0; i < numStepX; i++) {
                    if ((i) % 2 == 0) {
                        monthLabel[i] = "";
                    } else {
                        monthLabel[i] = "" + (i + 1);
                    }
                }
                mTmpChartView.setData(items, "Daily Trend", monthLabel, "Monthly Trend", numStepX, false);
                break;
            default:
                break;
        }

    }

}
