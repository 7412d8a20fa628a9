/*
 * Formats dates and turns pairs of instants into short elapsed-time labels. One label is a fixed
 * "mm:ss" clock built with plain millisecond arithmetic. The other is a compact relative tag such
 * as "3d" measured against the current time, using Joda-Time period counts and picking the largest
 * whole unit that is nonzero.
 */
package com.pellevik.android.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateUtil
{
    /**
     * Milliseconds in one minute; H is milliseconds in one hour.
     */
    static long  Min = 60 * 1000l;
    static long  H = Min * 60l;

    public static String format(Date date, String dateFormat){
        // A new formatter is built on each call with the US locale, so month and day names do not
        // follow the device language.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat,
                Locale.US);

        return formatter.format(date);
    }

    public static String timeDifference(Date startDate, Date endDate, String prefix){
        if (startDate == null || endDate == null){
            return "";
        }
        long start = startDate.getTime();
        long end = endDate.getTime();
        long diff = end - start;

        // Minutes are not capped at 59, so a 75-minute gap gives "75:00". Example: a diff of
        // 125000 ms gives minutes 2 and seconds 5, so the result is prefix + "02:05".
        int minutes = (int)(diff / Min);
        String minutesStr = minutes < 10 ? "0" + minutes : "" + minutes;
        int seconds = (int)((diff % Min)/1000l);
        String result = seconds < 10 ? minutesStr + ":0" + seconds : minutesStr + ":" + seconds;
        return prefix + result;
    }


    /**
     * Show a relative date or time, such as '2 weeks', '3 days', etc
     */
    public static String shortFuzzyString(Date date)
    {
        if (date == null){
            return "";
        }

        DateTime startDate = new DateTime(date);
        DateTime endDate = new DateTime();
        int days = Days.daysBetween(startDate, endDate).getDays();

        // Under one whole day the label falls back to hours, then minutes, then seconds. A date in
        // the future or less than a second ago still yields "1s".
        if (days <= 0)
        {
            int hours = Hours.hoursBetween(startDate, endDate).getHours();
            int minutes = Minutes.minutesBetween(startDate, endDate).getMinutes();
            if (hours > 0)
            {
                return hours + "h";
            }
            else if(minutes > 0)
            {
                return minutes + "m";
            }
            else{
                int seconds = Seconds.secondsBetween(startDate,endDate).getSeconds();
                return seconds > 0 ? seconds + "s" : "1s";
            }
        }

        // Units are checked from largest down. A 40-day gap gives months 1, so "1mo"; a 10-day gap
        // gives months 0 and weeks 1, so "1w"; 3 days gives "3d".
        int years = Years.yearsBetween(startDate, endDate).getYears();
        int months = Months.monthsBetween(startDate, endDate).getMonths();
        int weeks = Weeks.weeksBetween(startDate, endDate).getWeeks();

        if (years > 0)
        {
            return years + "y";
        }
        if (months > 0)
        {
            return months + "mo";
        }
        if (weeks > 0)
        {
            return weeks + "w";
        }
        return days + "d";
    }
}
