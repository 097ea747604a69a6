/*
 * Holds one chart point: a glucose value, its own copy of a timestamp, and the minute of day and
 * day of week taken from it, plus a separate hour field. setDatetime is the only place the derived
 * fields are filled, so an item whose time was never set reports minute 0 and day 0.
 */
package it.braleren.glucowave;

import java.util.Calendar;

public class GlucoChartItem {


    public float glucovalue;
    public int hour;
    private Calendar mDatetime = Calendar.getInstance();

    private int mMinuteOfDay;
    private int mDayOfWeek;

    /**
     * @return the value
     */
    public float getGlucovalue() {
        return glucovalue;
    }

    /**
     * @param value the value to set
     */
    public void setGlucovalue(float value) {
        this.glucovalue = value;
    }

    /**
     * @return the datetime
     */
    public Calendar getDatetime() {
        return mDatetime;
    }

    /**
     * @param datetime the datetime to set
     */
    public void setDatetime(Calendar datetime) {
        // Copies the instant into this item's Calendar, so later changes to the argument do not
        // move the stored time. The derived fields are read from the argument itself, so 14:35
        // gives 14 * 60 + 35 = 875.
        this.mDatetime.setTimeInMillis(datetime.getTimeInMillis());
        this.mMinuteOfDay = (datetime.get(Calendar.HOUR_OF_DAY) * 60)
                + datetime.get(Calendar.MINUTE);
        this.mDayOfWeek = datetime.get(Calendar.DAY_OF_WEEK);
    }

    public void setHour(int h) {
        this.hour = h;
    }

    public int getHour() {
        return hour;
    }

    public int getMinuteOfDay() {
        return mMinuteOfDay;
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

}
