/*
 * A view that holds a map of GlucoChartItem readings together with the geometry, colours, labels
 * and Y bounds needed to plot them as one line chart. Callers supply geometry, skin parameters and
 * data; setData marks the chart ready to draw. onDraw then configures every paint on the canvas.
 * The protected helpers compute Y bounds and the average from the map, and draw axes and title
 * onto the canvas saved by setPaint, so they depend on setPaint having run first in the same draw
 * pass. The measure unit and range limits come from the default shared preferences; unit 1
 * converts the limits in the constructor and the readings in setData.
 */
package it.braleren.glucowave;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One Line chart
 */
public class SimpleChart extends View {
	
	protected boolean mZoomChart;
	protected Canvas mCanvas = null;
	protected Paint mBGPaint = new Paint();
	protected Paint mLinePaint = new Paint();
	protected Paint mCirclePaint = new Paint();
	protected Paint mGridPaintFull = new Paint();
	protected Paint mGridPaintDot = new Paint();
	protected Paint mTitlePaint = new Paint();
	protected Paint mAveragePaint = new Paint();
	protected Paint mAverageTxtPaint = new Paint();
	protected Paint mMaxPaint = new Paint();
	protected Paint mMaxTxtPaint = new Paint();
	protected Paint mMinPaint = new Paint();
	protected Paint mMinTxtPaint = new Paint();
	protected int mWidth;
	protected int mHeight;
	protected int mGapLeft;
	protected int mGapRight;
	protected int mGapTop;
	protected int mGapBottom;
	protected int mLineColor;
	protected int mGridColor;
	protected int mBgColor;
	protected int mTextColor;
	protected int mTextSize;
	protected boolean mFillGraph;
	protected boolean mAverageLine;
	protected String[] mlabelsx;
	protected boolean isReadyToDraw = false;
	protected int mNumStepX;
	protected String mTitle;
	protected String mUrl;
	protected Map<Integer, GlucoChartItem> mLineChartArray;
	/**
	 * Range limits read from preferences in the constructor; 120 and 80 are only the fallbacks.
	 */
	protected float mMaxValue = 120;
	protected float mMinValue = 80;
	
	public final static int DAILY_CHART = 1;
	public final static int WEEKLY_CHART = 2;
	public final static int MONTHLY_CHART = 3;
	
	/**
	 * Count of vertical grid lines and X labels, set per data set. LABEL_Y_SHOW is static and
	 * shared by all charts, and yields LABEL_Y_SHOW + 1 horizontal lines.
	 */
	protected int LABEL_X_SHOW = 13;
	protected static int LABEL_Y_SHOW = 6;

	/**
	 * Value 1 makes the constructor convert the limits and setData convert every reading with
	 * GlucoLog.convertToMMOL. Any other value leaves them as stored.
	 */
	int mMeasureUnit=0;
	protected boolean mDrawLine=false;

	
	public SimpleChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLineChartArray  = new HashMap<Integer,GlucoChartItem>();
		SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(context);
		mMeasureUnit = myprefs.getInt("measure_unit", mMeasureUnit);
		mMinValue = myprefs.getInt("min_value_gb", (int)mMinValue);
		mMaxValue = myprefs.getInt("max_value_gb", (int)mMaxValue);

		if (mMeasureUnit == 1) {
			// mMinY and mMaxY already hold 20 and 400 here, because field initializers run before
			// the constructor body regardless of where they are declared.
			mMinY  = GlucoLog.convertToMMOL(mMinY);
			mMaxY = GlucoLog.convertToMMOL(mMaxY);
			mMinValue = GlucoLog.convertToMMOL(mMinValue);
			mMaxValue = GlucoLog.convertToMMOL(mMaxValue);
		}
	}
	
	public SimpleChart(Context context) {
		// Same limits, keys and unit as a chart inflated from a layout.
		this(context, null);
	}
		
	public void setLabelXShow(int label_x_show) {
		LABEL_X_SHOW = label_x_show;
	}
	
	/**
	 * Stores the canvas for the draw helpers and refreshes each paint from the current skin
	 * parameters, so setSkinParams changes take effect on the next draw.
	 */
	protected void setPaint(Canvas canvas) {
		mCanvas = canvas;
		
		mBGPaint.setColor(Color.TRANSPARENT);
		mBGPaint.setStyle(Style.STROKE);
		mBGPaint.setStrokeWidth(12);
		mCanvas.drawPaint(mBGPaint);
		
		mLinePaint.setColor(mLineColor);
		
		if (mFillGraph ) {
			mLinePaint.setStyle(Style.FILL_AND_STROKE);
		} else  {
			mLinePaint.setStyle(Style.FILL);
		}
		mLinePaint.setAntiAlias(true);	
		mLinePaint.setStrokeWidth(5);
		
		mCirclePaint.setColor(mLineColor);
		mCirclePaint.setStyle(Style.FILL_AND_STROKE);
		mCirclePaint.setAntiAlias(true);	
		mCirclePaint.setStrokeWidth(5);

		mGridPaintDot.setColor(mGridColor);
		mGridPaintDot.setAntiAlias(true);	
		mGridPaintDot.setStyle(Style.STROKE);
		mGridPaintDot.setStrokeWidth(0.5f);
		// Dashes of 5 px on and 5 px off. This paint is used for every grid line except the first
		// one on each axis.
		mGridPaintDot.setPathEffect( new DashPathEffect(new float[] { 5, 5 }, 1) );

		mGridPaintFull.setColor(mGridColor);
		mGridPaintFull.setAntiAlias(true);	
		mGridPaintFull.setStyle(Style.STROKE);
		mGridPaintFull.setStrokeWidth(1f);

		mTitlePaint.setStyle(Style.FILL);
		mTitlePaint.setTextAlign(Align.LEFT);
		mTitlePaint.setAntiAlias(true);
		mTitlePaint.setColor(mTextColor);
		mTitlePaint.setTextSize(mTextSize);
	}
	
	
	/**
	 * Y bounds of the plot. The getters below only widen them, so they never shrink back when
	 * smaller data is set later.
	 */
	protected float mMaxY = 400;
	protected float mMinY = 20;
	
	/**
	 * Scans every item for the largest glucovalue, starting from 0, and raises mMaxY only when the
	 * data goes past it. With readings peaking at 350 it returns 400; with a peak of 420, mMaxY
	 * becomes 420 and stays there.
	 */
	protected float getMaxYValue() {
		Set<Integer> keys = mLineChartArray.keySet() ;
		Iterator<Integer> itrkeys = keys.iterator();

		float MaxY = 0;
		
		while (itrkeys.hasNext()) {
			Integer Key = itrkeys.next();
			GlucoChartItem GlucoChartItem =mLineChartArray.get(Key);
			
		    if (MaxY < GlucoChartItem.glucovalue) {
		    	MaxY=GlucoChartItem.glucovalue;
		    }
		}
		if (MaxY > mMaxY)
			mMaxY = MaxY ;
		
		return mMaxY;
	}
	
	/**
	 * Sums every glucovalue and divides by the item count. An empty map gives 0/0, which in float
	 * arithmetic is NaN.
	 */
	protected float getGraphAverage() {
		Set<Integer> keys = mLineChartArray.keySet() ;
		Iterator<Integer> itrkeys = keys.iterator();

		float average = 0;
		
		while (itrkeys.hasNext()) {
			Integer Key = itrkeys.next();
			GlucoChartItem GlucoChartItem =mLineChartArray.get(Key);
			
		    average += GlucoChartItem.glucovalue ;
		}
		return average / mLineChartArray.size();

	}
		
	/**
	 * Without zoom, MinY is 0, so the first call lowers mMinY from 20 to 0. With zoom, the scan
	 * starts from MaxY and keeps the smallest reading. For readings 90 and 150 that gives 90,
	 * which is not below 20, so 20 is returned.
	 */
	protected float getMinYValue(float MaxY) {
		float MinY = 0;
		
		if (mZoomChart) {
			MinY =  MaxY;
			Set<Integer> keys = mLineChartArray.keySet() ;
			Iterator<Integer> itrkeys = keys.iterator();
	
			while (itrkeys.hasNext()) {
				Integer Key = itrkeys.next();
				GlucoChartItem GlucoChartItem =mLineChartArray.get(Key);
				
			    if (MinY > GlucoChartItem.glucovalue) {
			    	MinY=GlucoChartItem.glucovalue;
			    }
			}		
		}
		if (MinY < mMinY)
			mMinY = MinY;
		
		return mMinY ;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setData has set isReadyToDraw.
		if (isReadyToDraw) {
			super.onDraw(canvas);
			setPaint(canvas);
		} else {
			return;
		}
	}
	
	protected void drawXAxis(String[] labelx) {
		Rect TextRect = new Rect();

		// Horizontal space between X grid lines. With width 320, gaps 30 and 10, and 13 labels:
		// 280 / 12 ≈ 23.3 px.
		float mStepX = (mWidth - mGapLeft - mGapRight)/ (float)(LABEL_X_SHOW - 1);
		float IndexStep = (float)mLineChartArray.size() / LABEL_X_SHOW;	
		float NewX =0 , NewY=0;

		NewY = mHeight - mGapBottom ;
		int Index = 0;
		for (int j = 0; j < LABEL_X_SHOW ; j++) {
			Index = (int) (j * IndexStep);
			if (Index >= mLineChartArray.size()) {
				Index = mLineChartArray.size()-1;
			}
			if (j == LABEL_X_SHOW-1)
				Index =mLineChartArray.size()-1;
			
			NewX = mGapLeft + j * mStepX;
			
			/* full line */
			if ( j == 0)
				mCanvas.drawLine(NewX,mGapTop,NewX,NewY + 3,mGridPaintFull);
			else 
				mCanvas.drawLine(NewX,mGapTop,NewX,NewY + 3,mGridPaintDot);
			
			// labelx must hold at least LABEL_X_SHOW entries.
			String StrLablel = labelx[j];
			mTitlePaint.getTextBounds(StrLablel, 0, StrLablel.length(), TextRect);	
			// Shifts the text left by half its width so the label is centred under its grid line.
			NewX = NewX - (TextRect.right/2);
			
			mCanvas.drawText(StrLablel,NewX ,mHeight - mGapBottom  + 13 ,mTitlePaint);
		}
	}
	
	protected void drawTitle(String Title ) {
		Rect TextRect = new Rect();
	
		/* draw title */
		mTitlePaint.getTextBounds(Title, 0, Title.length(), TextRect);	
		// The title is centred horizontally with its baseline at y 10, and mUrl goes on a second
		// line at y 20. mUrl must be non-null.
		mCanvas.drawText(Title,(mWidth - TextRect.right)/2 ,10,mTitlePaint);
	
		String Text= mUrl;
		mTitlePaint.getTextBounds(Text, 0, Text.length(), TextRect);	
		mCanvas.drawText(Text,(mWidth - TextRect.right)/2 ,20,mTitlePaint);
	}
	
	protected void drawYAxis(float MaxY, float MinY) {
		float mLabelIndex;
		float mStepY = (MaxY - MinY) / LABEL_Y_SHOW;
		float ScaleY = (mHeight - mGapTop - mGapBottom) / (MaxY - MinY);
		float NewX, NewY, OldX, OldY;
		
		for (int i = 0;   i <= LABEL_Y_SHOW; i++) {
			/* left and right line */
			mLabelIndex = i * mStepY * ScaleY ;
			
			OldX = mGapLeft - 2;
			OldY = mHeight - mGapBottom - mLabelIndex;
			NewX = mWidth - mGapRight;
			NewY = mHeight - mGapBottom - mLabelIndex;
			/* full line */
			if ( i == 0)
				mCanvas.drawLine(OldX,OldY,NewX,NewY,mGridPaintFull);
			else 
				mCanvas.drawLine(OldX,OldY,NewX,NewY,mGridPaintDot);
			
			/* text on the y axis */
			int Value =  (int)MinY + (int)(i  * mStepY);
			// Label is drawn at x 2 with its baseline on the grid line. Truncation to int makes
			// labels step unevenly when mStepY has a fraction.
			mCanvas.drawText("" +Value  , 2, NewY , mTitlePaint);	
		}		
	}

	/**
	 * The plot area is the rectangle left after removing the four gaps from Width by Height. All
	 * axis positions are computed from these values.
	 */
	public void setGeometry(int Width, int Height, int GapLeft, int GapRight, int GapTop, int GapBottom) {
		mWidth = Width;
		mHeight = Height;
		mGapLeft = GapLeft;
		mGapRight = GapRight;
		mGapTop = GapTop;
		mGapBottom = GapBottom;
	}
	
	public void setSkinParams(int BgColor, int GridColor, int LineColor, int TextColor, int TextSize, boolean FillGraph, boolean AverageLine, boolean ZoomChart) {
		mBgColor = BgColor;
		mGridColor = GridColor;
		mLineColor = LineColor;
		mTextColor = TextColor;
		mTextSize = TextSize;
		mFillGraph = FillGraph;
		mAverageLine =AverageLine;
		mZoomChart = ZoomChart;	
	}
	
	
	/**
	 * Keeps the caller's map itself. With unit 1 it rewrites each item's value in place, so the
	 * items must be passed unconverted each time.
	 */
	public void setData(Map<Integer, GlucoChartItem> ChartArray, String Url, String[] labelsx,String Title,int label_x_show, boolean drawLine ) {
		mLineChartArray = ChartArray;
		if (mMeasureUnit == 1)
		{
			convertUnitMeasure();
		}
		mUrl = Url;
		mlabelsx = labelsx;
		isReadyToDraw = true;
		mTitle = Title;
		setLabelXShow(label_x_show);
		Log.d("debug","set data");
		mDrawLine = drawLine;
		
	}

	/**
	 * Replaces every item's glucovalue in the map with its GlucoLog.convertToMMOL result.
	 */
	private void convertUnitMeasure() {
		GlucoChartItem GlucoChartItem=new GlucoChartItem();
		Set<Integer> keys = mLineChartArray.keySet() ;
		Iterator<Integer> itrkeys = keys.iterator();
		while (itrkeys.hasNext()) {
			Integer Key = itrkeys.next();
			GlucoChartItem=mLineChartArray.get(Key);
			float logValue = GlucoChartItem.getGlucovalue();
			GlucoChartItem.setGlucovalue(GlucoLog.convertToMMOL(logValue));
			Log.d("debug",GlucoChartItem.getGlucovalue() + "");
		}
	}

}
