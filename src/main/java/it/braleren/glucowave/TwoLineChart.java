/*
 * Draws one or two series of glucose readings on top of the SimpleChart base. Each map key is an x
 * slot from 0 to LABEL_X_SHOW-1, and each value is plotted against a y range from getMaxYValue and
 * getMinYValue. setData stores the series, labels and title and sets isReadyToDraw. onDraw then
 * draws the axes, the first series as joined points, dashed horizontal lines at mMaxValue and
 * mMinValue, and the second series when mLineNumber is 2.
 */
package it.braleren.glucowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TwoLineChart extends SimpleChart {
	/**
	 * Second series, keyed by x slot like mLineChartArray and plotted on the same axes.
	 */
	protected Map<Integer, GlucoChartItem> mSecondLineChartArray = new HashMap<Integer, GlucoChartItem>();

	/**
	 * Number of series to draw; the second series is painted only when this is 2.
	 */
	protected int mLineNumber=1;
	
	public TwoLineChart(Context context) {
		super(context);
	}
	
    public TwoLineChart(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(isReadyToDraw) {
			
			float maxY=getMaxYValue();
			float minY = getMinYValue(maxY);
			
			int ValuesCount = mLineChartArray.size();
			
			drawYAxis(maxY, minY);
			drawXAxis(mlabelsx);	
	
			// Slots are spread evenly across the plot width: with width 400, gaps of 40 and 20 and
			// 7 slots, each step is 340 / 6, about 56.7 px. The y step is pixels per glucose unit.
			float pointStepX = (float)(mWidth -  mGapLeft - mGapRight)/(LABEL_X_SHOW-1);
			float pointStepY = (mHeight - mGapTop - mGapBottom)/(maxY - minY);
			
			float drawOffsetX = mGapLeft;
			float drawOffsetY = mHeight - mGapBottom;
			
			float OldX = drawOffsetX;
			// This starting point is never joined to anything, because noLineDraw blocks a segment
			// before the first plotted point.
			float OldY = drawOffsetY - pointStepY;

			float NewX ,NewY;
			GlucoChartItem GlucoChartItem;
			
	        boolean mMaxLine = true;
	        boolean mMinLine = true;
			
			if(ValuesCount > 0 ){
				
				boolean noLineDraw = false;
				
				for(int k=0; k<LABEL_X_SHOW; k++){
					
					// Slots with no reading are skipped, and the next present point is joined to
					// the previous one, so a gap is bridged by a single segment.
					if(mLineChartArray.containsKey(k)){
						
						GlucoChartItem = mLineChartArray.get(k);
						
						Log.d("debug", k+" pp");
						NewX = drawOffsetX + k * pointStepX ;
						// Values are measured up from the bottom gap: with a 250 px plot, maxY 200
						// and minY 50, the step is about 1.67, so 110 sits about 100 px above the
						// bottom.
						NewY = drawOffsetY - (GlucoChartItem.glucovalue - minY) * pointStepY;
						
						if(noLineDraw) mCanvas.drawLine(OldX, OldY, NewX, NewY, mLinePaint);
						
						mCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
						
		
						mCanvas.drawCircle(NewX, NewY, 3, mCirclePaint);
						
						OldX = NewX;
						OldY = NewY;
						
						noLineDraw = true;
					}
				}
			}
			
			// Both flags are locals set to true above, so the dashed max and min lines are drawn
			// on each pass.
			if (mMaxLine) {
	            mMaxPaint.setColor(Color.rgb(223, 83, 83));
	            mMaxPaint.setStyle(Paint.Style.FILL);
	            mMaxPaint.setAntiAlias(true);
	            mMaxPaint.setStrokeWidth(1.5f);
	            mMaxPaint.setPathEffect(new DashPathEffect(new float[] {5, 5},1));
	            
				mAverageTxtPaint.setStyle(Paint.Style.FILL);
				mAverageTxtPaint.setTextAlign(Paint.Align.LEFT);
				mAverageTxtPaint.setColor(Color.RED);
				mAverageTxtPaint.setTextSize(10);
				// Same value-to-pixel mapping as the points, so the dashed line sits at mMaxValue
				// on the y scale.
				NewY = (drawOffsetY - (mMaxValue - minY) * pointStepY);
				mCanvas.drawLine(mGapLeft, NewY, mWidth - mGapRight, NewY, mMaxPaint);
	        }
			
			if (mMinLine) {
	            mMinPaint.setColor(Color.rgb(245, 199, 13));
	            mMinPaint.setStyle(Paint.Style.FILL);
	            mMinPaint.setAntiAlias(true);
	            mMinPaint.setStrokeWidth(1.5f);
	            mMinPaint.setPathEffect(new DashPathEffect(new float[] {5, 5},1));
	            
				mAverageTxtPaint.setStyle(Paint.Style.FILL);
				mAverageTxtPaint.setTextAlign(Paint.Align.LEFT);
				mAverageTxtPaint.setColor(Color.RED);
				mAverageTxtPaint.setTextSize(10);
				
				NewY = (drawOffsetY - (mMinValue - minY) * pointStepY);				
				mCanvas.drawLine(mGapLeft, NewY, mWidth - mGapRight, NewY, mMinPaint);
	        }
			
			if(mLineNumber==2){
				
				ValuesCount = mSecondLineChartArray.size();
				
				// Recomputed with the same formulas, so the second series shares the first series'
				// scale and axes.
				pointStepX = (float)(mWidth -  mGapLeft - mGapRight)/(LABEL_X_SHOW-1);
				pointStepY= (mHeight - mGapTop - mGapBottom)/(maxY - minY);
				
				drawOffsetX = mGapLeft;
				drawOffsetY = mHeight - mGapBottom;
				
				OldX= drawOffsetX;
				OldY = drawOffsetY - pointStepY;
				
				if(ValuesCount > 0 ){
					
					boolean noLineDraw = false;
					GlucoChartItem = mSecondLineChartArray.get(0);
					
					for(int k=0; k<LABEL_X_SHOW; k++){
						
						if(mSecondLineChartArray.containsKey(k)){
							
							GlucoChartItem = mSecondLineChartArray.get(k);

							NewX = drawOffsetX + k * pointStepX ;
							NewY = drawOffsetY - (GlucoChartItem.glucovalue - minY) * pointStepY; 	
							
							if (noLineDraw) mCanvas.drawLine(OldX, OldY, NewX, NewY, mLinePaint);	
							
							// Radius 2, smaller than the first series' radius 3, so the two
							// series' points differ in size.
							mCanvas.drawCircle(NewX, NewY, 2, mCirclePaint); 
							
							OldX = NewX;
							OldY = NewY;
							noLineDraw = true;
							
						}
					}
				}
			}	
		}
	}


    
	/**
	 * Stores everything onDraw needs and sets isReadyToDraw, which onDraw checks before drawing
	 * anything; label_x_show sets the slot count used for the x spacing.
	 */
	public void setData(Map<Integer, GlucoChartItem> ChartArray, Map<Integer, GlucoChartItem> SecondChartArray, String Url, String[] labelsx, String title, int label_x_show, boolean drawLine){
		
		this.mLineChartArray = ChartArray;

		this.mUrl = Url;

		this.mlabelsx = labelsx;
		
		this.isReadyToDraw = true;
		

		this.mTitle = title;
		
		this.setLabelXShow(label_x_show);
		
		this.mSecondLineChartArray = SecondChartArray;
		
		this.mDrawLine = drawLine;
		
	}
	

}
