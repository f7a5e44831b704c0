package com.obrovio.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the app's local form ("dd/MM/yyyy HH:mm:ss[.SSS]") and the server's .NET form
 * ("yyyy-MM-ddTHH:mm:ss[.SSS][+hh:mm]").
 */
public class DateTime {

    public static final String AMPLUS_FORMAT = "dd/MM/yyyy HH:mm:ss";
    public static final String AMPLUS_FORMAT_MS = "dd/MM/yyyy HH:mm:ss.SSS";
    public static final String NET_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String NET_FORMAT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * parseAny tries these in order and takes the first one that reads the whole text. "XXX" reads
     * offsets such as "+02:00" or "Z".
     */
    private static final String[] KNOWN_FORMATS = {
            AMPLUS_FORMAT_MS, AMPLUS_FORMAT,
            NET_FORMAT_MS + "XXX", NET_FORMAT + "XXX", NET_FORMAT_MS, NET_FORMAT
    };

    /**
     * Converts a date from one {@link SimpleDateFormat} pattern to another; the value is returned
     * unchanged when it can't be parsed with {@code fromPattern}.
     */
    public static String convertDateTime(String value, String fromPattern, String toPattern) {
        try {
            // Parsing here is lenient: a day 32 rolls into the next month, and text after the
            // pattern is ignored. Both formats use the default time zone, so the clock time is
            // kept.
            Date date = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(value);
            return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(date);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The local date "dd/MM/yyyy HH:mm:ss[.SSS]" in the .NET form "yyyy-MM-ddTHH:mm:ss[.SSS]",
     * followed with {@code withOffset} by the device's UTC offset at that date ("+hh:mm").
     * A value in another form is returned unchanged.
     */
    public static String getNETDateTime(String amplusDate, boolean withOffset) {
        // Millis are used when the text ends in '.' followed by 1 to 3 digits. A trailing ".5" is
        // read as 5 ms and written as ".005".
        boolean withMillis = amplusDate.matches(".*\\.\\d{1,3}$");
        Date date = parse(amplusDate, withMillis ? AMPLUS_FORMAT_MS : AMPLUS_FORMAT);
        // A null date throws before this point, at matches.
        if (date == null) {
            return amplusDate;
        }
        String net = new SimpleDateFormat(withMillis ? NET_FORMAT_MS : NET_FORMAT, Locale.ENGLISH).format(date);
        return withOffset ? net + getOffset(date) : net;
    }

    /**
     * {@link #getNETDateTime(String, boolean)} without offset.
     */
    public static String getNETDateTime(String amplusDate) {
        return getNETDateTime(amplusDate, false);
    }

    /**
     * Now in the local form "dd/MM/yyyy HH:mm:ss".
     */
    public static String getAMPlusDateTime() {
        return getAMPlusDateTime(new Date());
    }

    public static String getAMPlusDateTime(Date date) {
        return new SimpleDateFormat(AMPLUS_FORMAT, Locale.ENGLISH).format(date);
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * True when {@code date} is later than {@code other}; both may be in the local or the .NET
     * form. False when either can't be read.
     */
    public static boolean isDateAfter(String date, String other) {
        Date first = parseAny(date);
        Date second = parseAny(other);
        // Equal dates give false.
        return first != null && second != null && first.after(second);
    }

    private static String getOffset(Date date) {
        // Taken from the default zone at that instant, so summer time is included. -180 minutes
        // gives "-03:00"; 330 gives "+05:30".
        int minutes = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.ENGLISH, "%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    private static Date parseAny(String value) {
        if (value == null) {
            return null;
        }
        for (String pattern : KNOWN_FORMATS) {
            Date date = parse(value, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /** Parses the whole text with the pattern, or null. */
    private static Date parse(String value, String pattern) {
        // A new format is created per call because SimpleDateFormat is not thread-safe. It is not
        // lenient, so a day 32 fails instead of rolling over.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        // Without the index check, text after the pattern, such as "10:00:00xyz", would still
        // parse.
        return date != null && position.getIndex() == value.length() ? date : null;
    }
}
