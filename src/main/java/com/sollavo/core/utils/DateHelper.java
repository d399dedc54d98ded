package com.sollavo.core.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {
    public enum Tense {
        PAST, ONGOING
    }

    /** Server time format, ISO 8601 with an offset or Z: 2017-05-04T10:00:00+0000, 2017-05-04T10:00:00Z */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static Calendar calendar(String time) throws ParseException {
        // SimpleDateFormat's Z letter takes RFC 822 offsets such as +0000 but not a literal Z. So
        // "2017-05-04T10:00:00Z" is rewritten to "2017-05-04T10:00:00+0000" before parsing. A null
        // time throws here.
        if (time.endsWith("Z")) {
            time = time.substring(0, time.length() - 1) + "+0000";
        }
        // A new formatter on each call, because SimpleDateFormat keeps parse state and is not
        // thread-safe. Locale.US keeps the parsing independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(time));
        return calendar;
    }

    /**
     * The prefix followed by the time relative to now ("2 hr. ago"); past maxTime the date and
     * time are shown instead. Without a calendar only the prefix is returned.
     */
    public static String relativeDate(Calendar calendar, long minResolution, int flags, long maxTime, String prefix) {
        if (calendar == null) {
            return prefix;
        }
        String date = DateUtils.getRelativeDateTimeString(SollavoApplication.getAppContext(),
                calendar.getTimeInMillis(), minResolution, maxTime, flags).toString();
        return TextUtils.isEmpty(prefix) ? date : prefix + " " + date;
    }
}
