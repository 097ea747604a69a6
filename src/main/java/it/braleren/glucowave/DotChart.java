/*
 * Draws each glucose reading as a small circle, placed across the width by minute of day and up
 * the height by value, and in line mode joins consecutive circles with straight segments. The data
 * map, gaps, size, paints, thresholds, mDrawLine and the isReadyToDraw flag all come from
 * SimpleChart. onDraw runs the base drawing first, then draws the axes and points only once
 * isReadyToDraw is set.
 */
package it.braleren.glucowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class DotChart extends SimpleChart {

    public DotChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotChart(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d("debug", " prima " + isReadyToDraw);
        if (isReadyToDraw) {

            Log.d("debug", " onDraw");
            float yMax = getMaxYValue();
            float yMin = getMinYValue(yMax);
            int numberOfDataPoints = mLineChartArray.size();

            drawYAxis(yMax, yMin);
            drawXAxis(mlabelsx);

            // Pixels per glucose unit. For example, with a height of 150, a top gap of 24 and a
            // bottom gap of 20, there are 106 pixels to fill; with yMax 200 and yMin 50, dy is 106
            // / 150, about 0.707.
            float dy = (mHeight - mGapTop - mGapBottom) / (yMax - yMin);
            float x = mGapLeft;
            float y = mHeight - mGapBottom;
            float oldX = x;
            float oldY = y - dy;
            float widthX = mWidth - mGapLeft - mGapRight;


            long mMinInDay = 60 * 24;

            if (numberOfDataPoints > 0) {
                GlucoChartItem item = mLineChartArray.get(0);
                int index = 0;

                // Points are visited in the key set's iteration order, and in line mode each
                // segment joins a point to the one visited just before it.
                Set<Integer> dataSet = mLineChartArray.keySet();
                Iterator<Integer> it = dataSet.iterator();
                while (it.hasNext()) {
                    int key = it.next();
                    item = mLineChartArray.get(key);
                    int dow = item.getMinuteOfDay();
                    // x position is proportional to the minute of the day
                    x = mGapLeft + (dow * (widthX) / mMinInDay);
                    // Using the dy example above, a value of 140 gives y = 150 - 20 - (90 *
                    // 0.707), about 66.4, since screen y grows downward.
                    y = mHeight - mGapBottom - ((item.glucovalue - yMin) * dy);

                    // Only values strictly above mMaxValue or strictly below mMinValue are
                    // coloured as out of range, so a value equal to either threshold is drawn
                    // green.
                    if (mDrawLine == false) {
                        if (item.getGlucovalue() > mMaxValue) {
                            // red circle
                            mCirclePaint.setColor(Color.rgb(223, 83, 83));
                        } else if (item.getGlucovalue() < mMinValue) {
                            // yellow circle
                            mCirclePaint.setColor(Color.rgb(245, 199, 13));
                        } else {
                            // green circle
                            mCirclePaint.setColor(Color.rgb(148, 202, 0));
                        }
                    } else {
                        // line mode circle
                        mCirclePaint.setColor(Color.rgb(69, 114, 67));
                    }
                    mCanvas.drawCircle(x, y, 2, mCirclePaint);

                    // The first point is skipped because oldX and oldY only hold a real point
                    // after one pass through the loop.
                    if (mDrawLine && index > 0) {
                        mCanvas.drawLine(oldX, oldY, x, y, mLinePaint);
                    }
                    oldX = x;
                    oldY = y;

                    index++;
                }
            }

        }
    }

}
