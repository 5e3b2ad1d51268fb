/*
 * Turns dates, phone numbers, call durations and names into display strings. An unparseable date,
 * a placeholder date or an invalid phone number becomes "--". The phone formatters use
 * PhoneNumberUtils to validate and normalize, then cut fixed character positions after the first
 * two.
 */
package com.tornetor.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public final class Format {

    public static String relativeDate(String dateString) {
        try {
            return relativeDate(ISO8601.toDate(dateString));
        } catch (ParseException e) {
            return "--";
        }
    }

    /**
     * Times less than 10 seconds past the epoch count as unset and show "--"; later times get a
     * relative phrase from PrettyTime.
     */
    public static String relativeDate(Date date) {
        if (date.getTime() < 10000) {
            return "--";
        }
        return new PrettyTime().format(date);
    }

    public static String mediumDateTime(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(
               date)
               + ", "
               + DateFormat.getTimeInstance(DateFormat.SHORT).format(
               date);
    }

    public static String phoneNumber(String number) {
        if(PhoneNumberUtils.isValidPhoneNumber(number)) {
            number = PhoneNumberUtils.normalize(number);
            // Skips the first two characters of the normalized value and groups the next ten as
            // 3-3-4, so "+15551234567" gives "(555) 123-4567".
            return "(" + number.substring(2, 5) + ") " + number.substring(5, 8) + "-"
                    + number.substring(8, 12);
        } else if (number != null && number.length() == 5) {
            return number;
        } else {
            return "--";
        }
    }

    public static String signUpPhoneNumber(String number) {
        if (PhoneNumberUtils.isValidPhoneNumber(number)) {
            number = PhoneNumberUtils.normalize(number);
            return number.substring(2, 5) + "-" + number.substring(5, 8) + "-"
                    + number.substring(8, 12);
        } else {
            return "--";
        }
    }

    /**
     * Formats a number as it is being typed. A normalized value of length 9 or more gets the full
     * layout with whatever follows; length 6 to 8 gets the area code and the rest; length 3 to 5
     * only drops the first two characters; anything shorter gives an empty string.
     */
    public static String partialPhoneNumber(String number) {
        number = PhoneNumberUtils.normalize(number);
        if (number.length() > 8) {
            return "(" + number.substring(2, 5) + ") " + number.substring(5, 8) + "-"
                    + number.substring(8);
        } else if (number.length() > 5) {
            return "(" + number.substring(2, 5) + ") " + number.substring(5);
        } else if (number.length() > 2) {
            return number.substring(2);
        } else {
            return "";
        }
    }

    public static String tenDigitNumber(String number) {
        number = PhoneNumberUtils.normalize(number);
        return number.substring(2);
    }

    /**
     * 125 seconds gives "02:05". Minutes are not carried into hours, so 3725 gives "62:05".
     */
    public static String duration(int seconds) {
        int mins = seconds / 60;
        int secs = seconds - mins * 60;
        String rs = "";
        if (mins < 10) {
            rs += "0" + mins + ":";
        } else {
            rs += mins + ":";
        }
        if (secs < 10) {
            rs += "0" + secs;
        } else {
            rs += secs;
        }
        return rs;
    }
    /**
     * Takes the first letter of each space-separated word and keeps at most two, so "Ada Mae Lee"
     * gives "AM". Precondition: words are separated by single spaces and there is no leading
     * space.
     */
    public static String getInitials(String name) {
        String initials = "";
        for (String s: name.split(" ")) {
            initials += s.substring(0,1);
        }

        if (initials.length() > 1) {
            return initials.substring(0, 2);
        } else {
            return initials;
        }
    }
}
