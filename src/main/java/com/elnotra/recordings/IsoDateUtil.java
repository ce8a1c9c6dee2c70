package com.elnotra.recordings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * ISO date utility
 */
public final class IsoDateUtil {

    /**
     * ISO 8601 timestamp -> Calendar
     * @param s the ISO 8601 standard date to parse
     * @return the calendar with parsed date
     * @throws IllegalArgumentException if s is not such a date
     */
    public static Calendar parseIsoDate(String s) {
        // The calendar uses the default time zone, but setTime fixes the instant, so the returned
        // time does not depend on that zone.
        Calendar c = GregorianCalendar.getInstance();

        // Zulu time
        String d = s.replace("Z", "+00:00");
        try {
            // Drops the character at index 22. For a 25-character "yyyy-MM-ddTHH:mm:ss+hh:mm"
            // input, that is the offset colon, giving "+hhmm", the form the Z pattern parses.
            d = d.substring(0, 22) + d.substring(23);
        } catch (IndexOutOfBoundsException ex) {
            System.err.println("ISO8601 date toCalendar(): Invalid length");
        }

        Date date = null;
        try {
            date = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ").parse(d);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
        c.setTime(date);
        return c;
    }

    /**
     * Convert a POSIX Epoch time to UTC ISO 8601 timestamp
     * @param ms the POSIX time in milliseconds
     * @return the ISO 8601 UTC timestamp
     */
    public static String formatIsoDate(long ms) {
        Date d = new Date(ms);

        // The output is formatted in UTC, so the literal 'Z' suffix is accurate.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(utc);
        return sdf.format(d);
    }
}
