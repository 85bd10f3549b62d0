// Stand-in for Chilkat's SYSTEMTIME (not served by any registry): a date's local fields, month 1-12.
package com.chilkatsoft;

import java.util.Calendar;

public class SYSTEMTIME {
    /**
     * Unlike Chilkat's SYSTEMTIME, no day-of-week or millisecond fields are kept.
     */
    private int year, month, day, hour, minute, second;

    void set(Calendar c) {
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
    }

    public int getWYear() { return year; }
    public int getWMonth() { return month; }
    public int getWDay() { return day; }
    public int getWHour() { return hour; }
    public int getWMinute() { return minute; }
    public int getWSecond() { return second; }
}
