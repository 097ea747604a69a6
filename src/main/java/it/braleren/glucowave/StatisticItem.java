/*
 * One named statistic value with its unit, a kind code taken from the constants below, and a
 * reference code; the value is a boxed Float and stays null until setValue is called.
 */
package it.braleren.glucowave;

public class StatisticItem {
	/**
	 * Codes for mType, covering the scalar statistics and the two part-of-day kinds that
	 * StatisticDao keeps in its maps.
	 */
	public static final int AVERAGE = 0;
	public static final int STANDARD_DEVIATION = 1;
	public static final int MAX_VALUE = 2;
	public static final int MIN_VALUE = 3;
	public static final int PERC_IN_RANGE = 4;
	public static final int PERC_SUP = 5;
	public static final int PERC_INF = 6;
	public static final int PART_DAY_AVERAGE = 7;
	public static final int PART_DAY_COUNT = 8;
	private String mUnit;
	private String mName;
	/**
	 * Defaults to 0 when setReferOf is never called.
	 */
	private int mReferOf = 0;
	private int mType; // 0=average,1=standard deviation
	private Float mValue;

	public Float getmValue() {
		return mValue;
	}

	public void setValue(Float mValue) {
		this.mValue = mValue;
	}

	public String getUnit() {
		return mUnit;
	}

	public void setUnit(String mUnit) {
		this.mUnit = mUnit;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getType() {
		return mType;

	}

	public int getReferOf() {
		return mReferOf;
	}

	public void setReferOf(int referof) {
		this.mReferOf = referof;
	}

}
