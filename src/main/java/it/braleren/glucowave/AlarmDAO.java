package it.braleren.glucowave;

/**
 * One alarm: fixed (type 0, rings at hour:minute on the chosen week days) or correlated (type 1,
 * rings hour:minute after a reading of its event). Week days run from Sunday at 0 to Saturday at 6.
 */
public class AlarmDAO {
	/** Index of the hypoglycaemia event in R.array.alarm_event, after the parts of day. */
	public static final int IPOGLICEMIA = 13;

	private int id;
	private boolean enabled;
	private int eventCorrelated;
	private int type;
	private int hour;
	private int minute;
	private boolean[] dayOfWeek = new boolean[7];

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getEventCorrelated() {
		return eventCorrelated;
	}

	public void setEventCorrelated(int eventCorrelated) {
		this.eventCorrelated = eventCorrelated;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public boolean[] getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(boolean[] dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	/** The days as the TEXT column holds them: one '1' or '0' per day, Sunday first. */
	public String getDayOfWeekForDB() {
		StringBuilder days = new StringBuilder();
		for (boolean day : dayOfWeek) {
			days.append(day ? '1' : '0');
		}
		return days.toString();
	}

	public void setDayOfWeekFromDB(String days) {
		dayOfWeek = new boolean[7];
		for (int i = 0; i < dayOfWeek.length && i < days.length(); i++) {
			dayOfWeek[i] = days.charAt(i) == '1';
		}
	}
}
