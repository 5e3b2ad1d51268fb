package com.tornetor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class ISO8601 {

    /**
     * Null in, null out.
     */
    public static String normalize(String dateString) {
        if (dateString == null) {
            return null;
        }
        // convert date strings of the format '2012-08-02 19:58:29+0000' or
        // '2012-08-02 19:58:29Z' to '2012-08-02T19:58:29+0000' or '2012-08-02T19:58:29Z';
        // a 'Z' is appended when neither 'Z' nor '+' is present
        if (dateString.length() > 11
                && dateString.charAt(10) == ' ') {
            dateString = dateString.substring(0, 10) + 'T'
                    + dateString.substring(11);
        }
        if (dateString.endsWith("Z") || dateString.contains("+")) {
            return dateString;
        } else {
            return dateString + 'Z';
        }
    }

    /**
     * Both patterns read the time as UTC. parse(String) ignores trailing text, so with the second
     * pattern an offset such as "+0200" is dropped rather than applied.
     */
    public static Date toDate(String dateString) throws ParseException {
        ParseException e = null;
        // try each format in turn, rethrowing the last parse error if none match
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String format : formats) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(format);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                return (formatter.parse(dateString));
            } catch (ParseException pe) {
                e = pe;
            }
        }
        throw e;
    }

    /**
     * Always ends in "+0000", which normalize leaves alone and toDate reads back through its
     * second pattern.
     */
    public static String fromDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date) + "+0000";
    }

}
