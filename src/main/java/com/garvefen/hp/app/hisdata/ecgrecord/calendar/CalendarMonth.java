/*
 * Holds one calendar month as a year and a 1-based month number, with an equality check and a
 * packed numeric key.
 */
package com.garvefen.hp.app.hisdata.ecgrecord.calendar;

public class CalendarMonth {

    int year;
    int month;

    public CalendarMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public boolean compareTo(CalendarMonth month) {
        return this.year == month.year && this.month == month.month;
    }

    /**
     * Packs the month into yyyymm form, e.g. year 2016, month 3 gives 201603; the popup uses this
     * as its cache key.
     */
    public int getMonth() {
        return year * 100 + month;
    }

    public CalendarMonth copy() {
        return new CalendarMonth(year, month);
    }
}
