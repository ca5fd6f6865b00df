/*
 * Converts between Calendar and UTC ISO-style text with milliseconds; null passes through as null.
 */
package com.radiusnetworks.statuskit.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class Timestamps {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, fixed to UTC and
     * the US locale.
     */
    private static final ThreadLocal<SimpleDateFormat> formatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(UTC);
            return format;
        }
    };

    public static Calendar parse(String json) throws ParseException {
        if (json == null) {
            return null;
        }
        // The parsed instant is set on a calendar in the default time zone; the instant itself is
        // unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(formatHolder.get().parse(json));
        return calendar;
    }

    public static String valueOf(Calendar timestamp) {
        if (timestamp == null) {
            return null;
        }
        return formatHolder.get().format(timestamp.getTime());
    }

}
