/*
 * Converts between Date and String in one of two patterns: an ISO 8601 timestamp in UTC with
 * milliseconds, or month/day/year in the default time zone. Each call builds its own formatter.
 */
package com.aldaren.android;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static String formatDate(java.util.Date date, DateFormatType type) {
        DateFormat df;

        // The 'Z' is a quoted literal, not a zone offset, so setting the formatter to UTC is what
        // makes the output actually be UTC.
        if (type == DateFormatType.ISO8601) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CANADA);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            df = new SimpleDateFormat("MM/dd/yyyy");
        }

        // A null date gives an empty string rather than an exception.
        if (date != null) return df.format(date);
        return "";
    }

    public static java.util.Date parseDate(String dateString, DateFormatType type) {
        DateFormat format;

        if (type == DateFormatType.ISO8601) {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CANADA);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            format = new SimpleDateFormat("MM/dd/yyyy");
        }

        java.util.Date date = null;
        try {
            // Null or empty input returns null. Unparseable input is logged and also returns null,
            // so callers must check for null.
            if (dateString != null && !dateString.isEmpty()) {
                date = format.parse(dateString);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
