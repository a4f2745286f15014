/*
 * Holds one grid cell's date plus its today and ECG flags.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.calendar;

public class CalenderDay {

	public int year;
	public int month;
	public int day;
	boolean isToday;
	boolean hasEcg;

	/**
	 * Packs to yyyymmdd, e.g. 2016, 3, 7 gives 20160307.
	 */
	public int getDay() {
		return year * 10000 + month * 100 + day;
	}
}
