/*
 * Base screen for the glucose charts. onCreate picks the line or dot chart view from the flag a
 * subclass set. init wires the left and right arrows and sizes and colours the chart from the
 * screen size. drawChart turns a window type into a start and stop date, queries GlucoWaveDB for
 * that range and hands the result, with x-axis labels, to the chart. Subclasses must call setLine
 * or setDot before super.onCreate, then set mWindowEnabled and mChartType and call init before the
 * first drawChart.
 */
package it.braleren.glucowave;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ChartActivity extends CustomActivity {
    
    /**
     * Chart type codes read by the switch in drawChart; a subclass stores one of them in
     * mChartType.
     */
    protected final static int DAILY_DOT_CHART = 0;
    protected final static int WEEKLY_LINE_CHART = 1;
    protected final static int MONTHLY_LINE_CHART = 2;
    protected final static int DAILY_LINE_CHART = 3;
    /**
     * The chart view chosen in onCreate; it stays null unless isLine or isDot was set first, and
     * both init and drawChart use it.
     */
    protected SimpleChart mChart;
   
    /**
     * Margins handed to setGeometry; they are static, so the top gap raised to 60 on a big screen
     * stays raised for later charts in the same process.
     */
    protected static int CHART_LEFT_GAP = 30;
    protected static int CHART_RIGHT_GAP = 5;
    public static int CHART_GAP_TOP = 10;
    public static int CHART_GAP_BOTTOM = 25;
    
    protected TextView mChartTitle;
    protected int mChartType;
    protected ImageView mNavigateLeft;
    protected ImageView mNavigateRight;
    protected int mSelectedChartWindow;
    protected TextView mWindowTitle;
    /**
     * Window title per window type, keyed by position in the chart_window_string array, so that
     * array's order has to follow the window type numbers below.
     */
    private Map<Integer, String> CHART_WINDOW;
    /**
     * Window type codes compared in calculateWindow; codes 5 and 6 are not in the default enabled
     * list, so the arrows only reach them if a subclass adds them.
     */
    protected int DAILY_WINDOW = 0;
    protected int WEEKLY_WINDOW = 1;
    protected int MONTHLY_WINDOW = 2;
    protected int SIXDAYS_WINDOW = 3;
    protected int NINDAYS_WINDOW = 4;
    protected int LAST_MONTHLY_WINDOW = 5;
    protected int PREVIOUS_MONTH_WINDOW = 6;
    protected int MONTH_NUM_WINDOW = 3;
    /**
     * Window types the arrows cycle through, in order; element 0 is drawn first, and
     * mSelectedChartWindow is a position in this array rather than a window type.
     */
    protected int [] mWindowEnabled = {DAILY_WINDOW, WEEKLY_WINDOW, MONTHLY_WINDOW, SIXDAYS_WINDOW, NINDAYS_WINDOW};
    
    /**
     * Chart size used on screens that match none of the size tiers in init.
     */
    protected int mHolderWidth = 300;
    protected int mHolderHeight = 350;
    /**
     * Skin options passed to setSkinParams; with mWhiteGraph false, the second set of colours
     * below is used.
     */
    protected boolean mFillGraph = true;
    protected boolean mWhiteGraph = false;
    protected boolean mAverageLine = false;
    protected boolean mZoomChart = true;
    protected int mWhiteBgColor = Color.BLUE;
    protected int mWhiteTxtColor = Color.YELLOW;
    protected int mWhiteGridColor = Color.GREEN;
    protected int mWhiteLineColor = Color.RED;
    private int mBlackBgColor = Color.rgb(239, 238, 213);
    private int mBlackTxtColor = Color.rgb(0, 0, 0);
    private int mBlackGridColor = Color.rgb(192, 192, 192);
    private int mBlackLineColor = Color.rgb(69, 114, 167);
    
    protected boolean isDot = false;

	public boolean isDot() {
		return isDot;
	}

	public void setDot(boolean isDot) {
		this.isDot = isDot;
	}

	/**
	 * Set by a subclass before onCreate, as isDot is, to choose which chart view onCreate keeps.
	 */
	protected boolean isLine = false;
	protected boolean populate = false;
    
    /**
     * Query range, rewritten by calculateWindow on every drawChart.
     */
    protected Calendar mStartDate;
    protected Calendar mStopDate;
    
    protected GlucoWaveDB db;
    
    public boolean isLine() {
		return isLine;
	}

	public void setLine(boolean isLine) {
		this.isLine = isLine;
	}
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_layout);
        mWindowTitle = (TextView) findViewById(R.id.chart_window);
        mStartDate = Calendar.getInstance();
        mSelectedChartWindow = 0;
        // Both views are in the layout; the unused one is hidden so only the chosen chart shows.
        TwoLineChart mTwoLineChart = (TwoLineChart) findViewById(R.id.chart_linechart); 
        DotChart mDotChart = (DotChart) findViewById(R.id.chart_dotchart);
        if (isLine){
        	mChart = mTwoLineChart;
        	mDotChart.setVisibility(View.GONE);
        }
        if (isDot){
        	mChart = mDotChart;
        	mTwoLineChart.setVisibility(View.GONE);
        }
        String[] chartWindowStringArray = getResources().getStringArray(R.array.chart_window_string);
        CHART_WINDOW = new HashMap<Integer, String>();
        for (int i=0; i < chartWindowStringArray.length; i++){
        	CHART_WINDOW.put(i, chartWindowStringArray[i]);
        }
        mChartTitle = (TextView) findViewById(R.id.chart_title);
        
    }
    
    protected void init(){
    	
        // Shows the title of the first window, so mWindowEnabled must already hold the subclass's
        // list when init runs.
        mWindowTitle.setText(CHART_WINDOW.get(mWindowEnabled[mSelectedChartWindow]));
        mNavigateLeft = (ImageView) findViewById(R.id.chart_navigate_left);
        mNavigateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Adding the length before % wraps the first window round to the last one.
            	mSelectedChartWindow = (mSelectedChartWindow-1+mWindowEnabled.length)%(mWindowEnabled.length);
                mWindowTitle.setText(CHART_WINDOW.get(mWindowEnabled[Math.abs(mSelectedChartWindow)]));
                drawChart(mChartType, mWindowEnabled[Math.abs(mSelectedChartWindow)]);
            }
        });
       
        mNavigateRight = (ImageView) findViewById(R.id.chart_navigate_righ);
        mNavigateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Wraps forwards: with five windows, position 4 becomes 5 % 5 = 0.
            	mSelectedChartWindow = (mSelectedChartWindow+1)%(mWindowEnabled.length);
                mWindowTitle.setText(CHART_WINDOW.get(mWindowEnabled[Math.abs(mSelectedChartWindow)]));
                drawChart(mChartType, mWindowEnabled[Math.abs(mSelectedChartWindow)]);
            }
        });
        
        Display display = getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth(); 
        int height = display.getHeight(); 
        
        // The big test comes first because any screen that passes it also passes the normal one.
        // For example, 480x800 is normal, while 320x480 matches no tier and keeps the 300x350
        // default and text size 12.
        boolean isBigMode = (width >= 600) & (height >= 1024);
        boolean isNormalMode = (width >= 480) & (height >= 800);
        boolean isSmallMode = (width <=240) & (height <=320);
        
        int textSize = 12;
        if (isBigMode) {
        	CHART_GAP_TOP = 60;
        	mHolderWidth = 550;
        	mHolderHeight = 650;
        	textSize = 14;
        }
        else if (isNormalMode) {
          	mHolderWidth = 450;
        	mHolderHeight = 530;
        	textSize = 14;   	
        }
        else if (isSmallMode) {
          	mHolderWidth = 240;
        	mHolderHeight = 200;
        	textSize = 10;
        }
      
        mChart.setGeometry(mHolderWidth, mHolderHeight, CHART_LEFT_GAP, CHART_RIGHT_GAP, CHART_GAP_TOP, CHART_GAP_BOTTOM);
        if (mWhiteGraph)
        	mChart.setSkinParams(mWhiteBgColor, mWhiteGridColor, mWhiteLineColor, mWhiteTxtColor, textSize, mFillGraph, mAverageLine, mZoomChart);
        else
        	mChart.setSkinParams(mBlackBgColor, mBlackGridColor, mBlackLineColor, mBlackTxtColor, textSize, mFillGraph, mAverageLine, mZoomChart);
    }
    
    /**
     * Sets mStartDate and mStopDate for a window type. The stop date is the current time for every
     * type except PREVIOUS_MONTH_WINDOW, and the start is 00:00:00 of the day the window begins.
     * An unknown type leaves both dates at the current time.
     */
    protected void calculateWindow(int windowtype){
    	mStartDate = Calendar.getInstance();
        mStopDate = Calendar.getInstance();
        if (windowtype == DAILY_WINDOW){
        	mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        	mStartDate.set(Calendar.MINUTE, 0);
        	mStartDate.set(Calendar.SECOND, 0);
        }
    	else if (windowtype == WEEKLY_WINDOW){
    		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        	mStartDate.set(Calendar.MINUTE, 0);
        	mStartDate.set(Calendar.SECOND, 0);
    		// Midnight seven days before today, so the range covers the past seven days plus today
    		// so far.
    		mStartDate.add(Calendar.DAY_OF_YEAR, -7);
        }
    	else if (windowtype == MONTHLY_WINDOW){
    		Log.d("DEBUGMontly", "DEBUGMontly");
    		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        	mStartDate.set(Calendar.MINUTE, 0);
        	mStartDate.set(Calendar.SECOND, 0);
    		mStartDate.add(Calendar.DAY_OF_YEAR, -30);
        }
    	else if (windowtype == LAST_MONTHLY_WINDOW){
    		Log.d("LAST_MONTHLY_WINDOW", "LAST_MONTHLY_WINDOW");
    		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        	mStartDate.set(Calendar.MINUTE, 0);
        	mStartDate.set(Calendar.SECOND, 0);
    		// First day of the current month at midnight.
    		mStartDate.set(Calendar.DAY_OF_MONTH, 1);
        }
    	else if (windowtype == SIXDAYS_WINDOW){
    		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        	mStartDate.set(Calendar.MINUTE, 0);
        	mStartDate.set(Calendar.SECOND, 0);
        	mStartDate.add(Calendar.DAY_OF_YEAR, -60);
        }
    	else if (windowtype == NINDAYS_WINDOW){
    		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        	mStartDate.set(Calendar.MINUTE, 0);
        	mStartDate.set(Calendar.SECOND, 0);
        	mStartDate.add(Calendar.DAY_OF_YEAR, -90);
        }
    	else if (windowtype == PREVIOUS_MONTH_WINDOW){
    		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
        	mStartDate.set(Calendar.MINUTE, 0);
        	mStartDate.set(Calendar.SECOND, 0);
    		// The month is moved back before day 1 is set; Calendar clamps a day such as the 31st
    		// to the end of the shorter month, and day 1 then replaces it.
    		mStartDate.add(Calendar.MONTH, -1);
    		mStartDate.set(Calendar.DAY_OF_MONTH, 1);
    		
    		mStopDate.set(Calendar.HOUR_OF_DAY, 23);
        	mStopDate.set(Calendar.MINUTE, 59);
        	mStopDate.set(Calendar.SECOND, 59);
    		// The month is moved back before getActualMaximum, so the length read is the previous
    		// month's. From any day in March, for example, the stop becomes the last day of
    		// February, the 28th or 29th, at 23:59:59.
    		mStopDate.add(Calendar.MONTH, -1);
    		int lastDate = mStopDate.getActualMaximum(Calendar.DATE);
    		mStopDate.set(Calendar.DAY_OF_MONTH, lastDate);
        }
    		
    }
    
    /**
     * Recomputes the window, opens a new GlucoWaveDB for the query and closes it at the end.
     * calculateWindow has to run first because each query reads mStartDate and mStopDate. A chart
     * type outside the four codes queries nothing and sends no data to the chart.
     */
    protected void drawChart(int charttype, int windowtype){
        calculateWindow(windowtype);
        Map<Integer, GlucoChartItem> log = new HashMap<Integer, GlucoChartItem>();
        db = new GlucoWaveDB(this);
        mChart.invalidate();
        switch (charttype){
	        case DAILY_DOT_CHART:
	        	log = db.getHourPerHour(mStartDate, mStopDate);
	        	int numStepXday = 13;
	    		String [] labelx = new String [numStepXday];
	    		
	    		// one label every two hours, zero-padded
	    		for (int i=0; i<numStepXday; i++){
	    			// i=4 gives "08" and i=5 gives "10"; the last of the 13 labels is "24".
	    			labelx[i] = ((i*2<10)?("0"+(i*2)):""+(i*2));
	    		}
	    		mChart.setData(log, "Daily Trend", labelx, "Daily Trend", numStepXday, false);
	        	break;
	        case WEEKLY_LINE_CHART:
	        	log = db.getPerDayOfWeek(mStartDate, mStopDate);
	    		String [] label = getResources().getStringArray(R.array.weekdays_small);
	    		// fill missing weekdays with a zero value
	    		for (int i = 1; i < 8; i++ ) {
	    			if (log.containsKey(i)){
	    				
	    			}
	    			else {
	    				GlucoChartItem item= new GlucoChartItem();
	    				item.setGlucovalue(0.0F);
	    				log.put(i, item);
	    			}
	    		}
	    		// The number of x steps follows the length of the weekday label array.
	    		mChart.setData(log, "Daily Trend", label, "Weekly Trend", label.length, false);
	        	break;
	        case MONTHLY_LINE_CHART:
	        	log = db.getPerDayOfMonth(mStartDate, mStopDate);
	        	// One x step per day of the stop date's month, e.g. 31 for a 31-day month. Only
	        	// odd positions get a label, showing i+1, so days 2, 4 ... 30 are labelled.
	        	int numStepXmonth = mStopDate.getActualMaximum(Calendar.DAY_OF_MONTH);
	    		String [] monthLabel = new String [numStepXmonth];
	    		for (int i=0; i<numStepXmonth; i++){
	    			if (i%2 == 0)
	    				monthLabel[i] = "";
	    			else monthLabel[i] = ""+(i+1);
	    				
	    		}
	    		mChart.setData(log, "Daily Trend", monthLabel, "Monthly Trend", numStepXmonth, false);
	    		break;
	        case DAILY_LINE_CHART:
	        	log = db.getAverageHourPerHour(mStartDate, mStopDate);
	    		
	    		int numStepX = 25;
	    		String [] labelxx = new String [numStepX];
	    		
	    		for (int i=0; i<numStepX; i++){
	    			if (i%2 == 0)
	    				labelxx[i] = "";
	    			else labelxx[i] = ""+(i<10?("0"+i):i);
	    				
	    		}
	
	        	mChart.setData(log, "Daily Trend", labelxx, "Daily Trend", numStepX, false);
	        	break;
        }
        
        db.close();
           
    }

}
