/*
 * Holds one set of summary statistics over a collection of measurements: average, standard
 * deviation, extremes, counts of values above and below range, and the total count, plus two maps
 * keyed by a part-of-day code. Callers fill it through the setters and add methods, then read
 * derived values back. The percentage getters all divide by Total and return 0 when Total is 0, so
 * Total must be set for them to mean anything.
 */
package it.braleren.glucowave;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StatisticDao {
	
	private float Average;
	private float StandardDeviation;
	private float MaxValue;
	private float MinValue;
	private int InRange;
	private int IperNumber;
	private int IpoNumber;
	private int MeasureFreq;
	private int MeasurePerDayNumber;
	private int Total;
	/**
	 * Both maps start empty and are keyed by the same part-of-day integer passed to the add
	 * methods; adding the same key again replaces the earlier item.
	 */
	private Map<Integer, StatisticItem> AveragePartOfDay = new HashMap<Integer,StatisticItem>();
	private Map<Integer, StatisticItem> CountPartOfDay=new HashMap<Integer, StatisticItem>();


	
	//getter and setter
	
	public float getAverage() {
		return Average;
	}
	public void setAverage(float average) {
		Average = average;
	}
	public float getStandardDeviation() {
		return StandardDeviation;
	}
	public void setStandardDeviation(float standardDeviation) {
		StandardDeviation = standardDeviation;
	}
	public float getMaxValue() {
		return MaxValue;
	}
	public void setMaxValue(float maxValue) {
		MaxValue = maxValue;
	}
	public float getMinValue() {
		return MinValue;
	}
	public void setMinValue(float minValue) {
		MinValue = minValue;
	}
	public void setInRange(int inRange) {
		InRange = inRange;
	}
	public int getIperNumber() {
		return IperNumber;
	}
	public void setIperNumber(int iperNumber) {
		IperNumber = iperNumber;
	}
	public int getIpoNumber() {
		return IpoNumber;
	}
	public void setIpoNumber(int ipoNumber) {
		IpoNumber = ipoNumber;
	}
	public int getIperPerc() {
		
		// Multiplies before dividing so integer truncation happens once: IperNumber 1 and Total 3
		// give 100/3 = 33.
		return Total>0?IperNumber*100/Total:0;
	}
	
	public int getInRange() {
		// Derived from Total minus both out-of-range counts, so the InRange field set by
		// setInRange is not what this returns.
		return Total>0?Total-IpoNumber-IperNumber:0;
	}
	
	public int getInRangePerc() {
		return Total>0?(Total-IpoNumber-IperNumber)*100/Total:0;
	}
	
	public int getIpoPerc() {
		return Total>0?IpoNumber*100/Total:0;
	}
	public int getMeasureFreq() {
		return MeasureFreq;
	}
	public void setMeasureFreq(int measureFreq) {
		MeasureFreq = measureFreq;
	}
	
	public Map<Integer, StatisticItem> getAveragePartOfDay() {
		return AveragePartOfDay;
	}
	
	public void addCountPartOfDay(int partofday,StatisticItem countPartOfDay) {
		this.CountPartOfDay.put(partofday, countPartOfDay);
	}
	
	public Map<Integer, StatisticItem> getCountPartOfDay() {
		return CountPartOfDay;
	}
	public void addAveragePartOfDay(int partofday,StatisticItem averagePartOfDay) {
		this.AveragePartOfDay.put(partofday, averagePartOfDay);
	}
	public StatisticItem getAverage(int TimeOfDay)
	{
		
		// Returns null when no item was added for that part of day.
		return (AveragePartOfDay.containsKey(TimeOfDay))?AveragePartOfDay.get(TimeOfDay):null;
	}
	public StatisticItem getCountPartOfDay(int timeofday)
	{	
		return CountPartOfDay.containsKey(timeofday)?CountPartOfDay.get(timeofday):null;
	}
	public float getPercCountPartOfDay(int timeofday)
	{	
		int total=0;
		Set<Map.Entry<Integer, StatisticItem>> keys=CountPartOfDay.entrySet();
		Iterator<Map.Entry<Integer, StatisticItem>> it=keys.iterator();
		while(it.hasNext())
		{
			StatisticItem item=it.next().getValue();
			// Each count is rounded to an int before summing, so the denominator is a whole
			// number.
			total+=Math.round(item.getmValue());
		}
		
		// Counts 2 and 6 give total 8, and a key holding 2 yields 2/8*100 = 25.0. The key must be
		// present whenever any count is positive, because its Float value is unboxed here.
		return total>0?CountPartOfDay.get(timeofday).getmValue()/total*100:0;
	}
	
	public int getMeasurePerDayNumber() {
		return MeasurePerDayNumber;
	}
	public void setMeasurePerDayNumber(int measurePerDayNumber) {
		MeasurePerDayNumber = measurePerDayNumber;
	}
	public int getTotal() {
		return Total;
	}
	public void setTotal(int total) {
		Total = total;
	}



}
