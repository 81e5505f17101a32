/*
 * Formats and parses dates in the "yyyy-MM-dd HH:mm:ss" pattern, building a new SimpleDateFormat
 * on each call.
 */
package com.zalrotia.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtilities {

    public static final String DATE_FORMAT_STANDART = "yyyy-MM-dd HH:mm:ss";

    public static final String DATE_FORMAT_MM_DD_YYYY = "MM/dd/yyyy";

    public static Date getCurrentUTCdateAsDate(){
        // The UTC text is parsed back in the default time zone, so the Date is shifted by the
        // local offset; e.g. at 12:00 in UTC+3 the result reads 09:00 local.
        return stringDateToDate(getUTCdateAsString());
    }

    public static Date getCurrentDateAsDate(){
        return stringDateToDate(getCurrentDateTimeAsString());
    }

    public static String getUTCdateAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STANDART);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public static String getCurrentDateTimeAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STANDART);
        return sdf.format(new Date());
    }


    public static Date stringDateToDate(String strDate) {
        Date dateToReturn = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STANDART);

        try {
            // Unparseable text prints a stack trace and returns null.
            dateToReturn = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    public static Date stringTimeToDate(String inputDate) {
        // "14:30" gives today with hour 14 and minute 30, keeping the current seconds and
        // milliseconds.
        Date date = new Date();
        String[] splitTime = inputDate.split(":");
        date.setHours(Integer.valueOf(splitTime[0]));
        date.setMinutes(Integer.valueOf(splitTime[1]));
       return date;
    }


}
