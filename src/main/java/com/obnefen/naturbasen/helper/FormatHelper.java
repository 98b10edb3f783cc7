package com.obnefen.naturbasen.helper;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatHelper {
    private static final String TAG = FormatHelper.class.getName();
    private static SimpleDateFormat serverFormat;
    private static SimpleDateFormat serverParser;
    private static SimpleDateFormat serverTimeZone;

    /**
     * Must run before any formatting. The formatters use the device's default locale and time
     * zone.
     */
    public static void init() {
        // Fields are year-day-month: 5 March 2020 formats as "2020-05-03".
        serverFormat = new SimpleDateFormat("yyyy-dd-MM");
        serverParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTimeZone = new SimpleDateFormat("Z");
    }

    /**
     * Upper case first character of a given word
     *
     * @param word Word to upper case the first character of
     * @return Given word with the first character upper case
     */
    public static String upperCaseFirstCharacter(String word) {
        if (word != null && word.length() > 0) {
            return word.substring(0, 1).toUpperCase() + word.substring(1);
        } else {
            return word;
        }
    }

    /**
     * @param milliseconds Number of milliseconds since 1970 January 1
     * @return {@link String} representing the date
     */
    public static String formatServerDate(long milliseconds) {
        String date;
        try {
            date = serverFormat.format(new Date(milliseconds));
        } catch (Exception e) {
            // Fallback when formatting throws, including before init().
            date = "1970-01-01";
            Log.e(TAG, "error formatting date");
        }
        return date;
    }

    /**
     * @param milliseconds Number of milliseconds since 1970 January 1
     * @return {@link String} representing the date
     */
    public static String formatServerMillisDate(long milliseconds) {
        String date;
        try {
            date = serverParser.format(new Date(milliseconds));
        } catch (Exception e) {
            date = "";
        }
        return date;
    }

    /**
     * @param milliseconds Number of milliseconds since 1970 January 1
     * @return {@link String} representing the date
     */
    public static String formatServerMillisDate(String milliseconds) {
        String date;
        try {
            // A non-numeric string returns "" rather than throwing.
            long millis = Long.parseLong(milliseconds);
            date = formatServerMillisDate(millis);
        } catch (Exception e) {
            date = "";
        }
        return date;
    }

    /**
     * @param serverDate Date as returned in a json object
     * @return Number of milliseconds since 1970 January 1
     */
    public static synchronized long parseServerDateToMillis(String serverDate) {
        long millis;
        try {
            String cleandate = serverDate.replaceAll("^/Date\\(", "");
            long milliseconds = Long.parseLong(cleandate.substring(0, cleandate.indexOf('+')));
            String timeZone = serverDate.substring(serverDate.indexOf('+') + 1, serverDate.length());
            timeZone = timeZone.replaceAll("\\)/", "");
            millis = milliseconds + Long.parseLong(timeZone);
        } catch (Exception e) {
            millis = 0;
            Log.e(TAG, "error parsing serverdate " + e);
        }
        return millis;
    }

    /**
     * @param milliseconds Milliseconds since 1970 January 1
     * @return {@link String} representing the date
     */
    public static synchronized String parseServerDate(long milliseconds) {
        String date = "";
        // Returns "" before init() instead of throwing.
        if (serverParser != null) {
            try {
                date = serverParser.format(new Date(milliseconds));
            } catch (Exception e) {
                date = "";
                Log.e(TAG, "error parsing server date" + e);
            }
        }
        return date;
    }

    public static synchronized String paresDateToServerFormat(Calendar date) {
        // Builds "/Date(<millis><zone>)/", where "Z" gives an offset such as "+0100". This is the
        // shape parseServerDateToMillis reads.
        return "/Date(" + date.getTimeInMillis() + serverTimeZone.format(date.getTime()) + ")/";
    }
}
