package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's UTC time, for when the device clock cannot be trusted: the difference between the
 * server's clock and the device's is taken when the server is asked (fetchAndStoreSystemUtcDate)
 * and kept in the preferences; until then the device clock is used as it is.
 */
public class SystemTimeManager {

    private static final String KEY_OFFSET = "systemUtcOffset";
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String[] SERVER_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    private final Context mContext;

    private SystemTimeManager(Context context) {
        // The application context, so an instance does not keep an activity alive.
        mContext = context.getApplicationContext();
    }

    public static SystemTimeManager getInstance(Context context) {
        // A new instance on each call; the offset lives in the preferences, so all instances
        // agree.
        return new SystemTimeManager(context);
    }

    /**
     * Asks the server for its UTC date and keeps how far the device clock is from it.
     * @return the date as the server gave it
     */
    public String fetchAndStoreSystemUtcDate() throws SoapException, IOException, TokenException {
        String serverDate = ServiceManager.getSystemUtcDate();
        // Server minus device: server 12:00:05 against device 12:00:00 gives 5000. A date that
        // does not parse throws here, before the store, so the previous offset stays.
        long offset = parseServerDate(serverDate) - System.currentTimeMillis();
        PreferencesManager.putStringPreference(mContext, KEY_OFFSET, String.valueOf(offset));
        return serverDate;
    }

    /**
     * The server's UTC time now, in milliseconds since the epoch.
     */
    public long getSystemUtcDateInMillis() {
        long offset = 0;
        try {
            // A missing or unreadable offset counts as 0: the device clock as it is.
            offset = Long.parseLong(PreferencesManager.getStringPreference(mContext, KEY_OFFSET, "0"));
        } catch (NumberFormatException ignored) {
        }
        // Setting the device clock after the fetch shifts this result by the same amount, until
        // the next fetch.
        return System.currentTimeMillis() + offset;
    }

    /**
     * The server's UTC time now as "yyyy-MM-ddTHH:mm:ss".
     */
    public String getSystemUtcDate() {
        // SimpleDateFormat instances must not be shared between threads, so one is made per call.
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(getSystemUtcDateInMillis()));
    }

    /**
     * A date without zone is taken as UTC; "Z" and "+hh:mm" are honoured.
     */
    private static long parseServerDate(String value) throws IOException {
        if (value != null) {
            // Longest patterns first: parse accepts a matching start of the text, so the bare
            // pattern would read a zoned date and drop its zone.
            for (String pattern : SERVER_FORMATS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Used only where the text has no zone: such a date is read as UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Out-of-range fields, such as month 13, fail instead of rolling over into the
                // next unit.
                format.setLenient(false);
                try {
                    return format.parse(value.trim()).getTime();
                } catch (ParseException ignored) {
                }
            }
        }
        throw new IOException("Fecha UTC del sistema no válida: " + value);
    }
}
