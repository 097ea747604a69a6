/*
 * Maps hours of the day and stored part-of-day indexes to titles from one shared list, through a
 * single instance created by getInstance.
 */
package it.braleren.glucowave;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TimeOfDay {
	/**
	 * Order matters: getTimeOfDay(Calendar) returns indexes 0 to 6, and getTimeOfDayTitle falls
	 * back to index 12, the last default entry.
	 */
	private static String[] timeOfDay= { "Befare Breakfast", "After Breakfast",
	"Before Lunch", "After Lunch", "After Dinner", "Before Bed",
	"At nigth", "Before Activity", "During Activity",
	"After Activity", "Before Snack", "After Snack", "Other" };
	private static TimeOfDay instance;
	
	private String title;
	private int startHour;
	private int stopHour;

	/**
	 * Assigns the caller's array to the shared static list, so all later lookups use those titles.
	 */
	private TimeOfDay(String[] _timeOfDay){
		this.timeOfDay= new String[_timeOfDay.length];
		this.timeOfDay=_timeOfDay;
	}
	
	/**
	 * The array is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static TimeOfDay getInstance(String[] _timeOfDay){
		if(instance == null){
			instance = new TimeOfDay(_timeOfDay);
		}
		return instance;
	}
	
	
	public int getTimeOfDay(Calendar c) {
		int top = 0;
		// Later tests override earlier ones: hour 3 gets 0 and then 6, hour 9 gets 1, and hours 5
		// to 7 end as 0.
		int hour=c.get(Calendar.HOUR_OF_DAY);
		if (hour <= 5 || hour > 7)
			top = 0;
		if (hour > 7 && hour <= 11)
			top = 1;
		if (hour > 11 && hour <=13)
			top = 2;
		if (hour > 13 && hour <=16)
			top = 3;
		if (hour > 16 && hour <=20)
			top = 4;
		if (hour > 20 && hour <=23)
			top = 5;
		if (hour < 5)
			top = 6;
		return top;
	}
	
	public String getTimeOfDayTitle(int part_of_day) {
		if (part_of_day < timeOfDay.length && part_of_day >= 0)
			return timeOfDay[part_of_day];
		else
			return timeOfDay[12];// Other
	}
	
	/**
	 * Out-of-range indexes map to the last index, for example 20 gives 12 with the default 13
	 * titles.
	 */
	public int getTimeOfDay(int part_of_day) {
		if (part_of_day < timeOfDay.length && part_of_day >= 0)
			return part_of_day;
		else
			return (timeOfDay.length - 1);
	}
	
	public int getTimeOfDayIndex(String tod){
	// Matching ignores case, and the loop stops before the last title, so that title returns -1
	// just like an unknown one.
	for (int i = 0; i < (timeOfDay.length - 1); i++) {
		if (tod.equalsIgnoreCase(timeOfDay[i]))
			return i;
		}
		return -1;
	}
		
	public CharSequence[] getSelectTimeOfDay(){
		List<String> list = Arrays.asList(timeOfDay);
		CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
		return cs;
	}
	
	
	public String[] getTimeOfDay() {
		return this.timeOfDay;
	}
	
}
