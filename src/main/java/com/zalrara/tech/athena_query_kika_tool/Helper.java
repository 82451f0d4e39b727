/*
 * Formats millisecond timestamps as text in the fixed GMT+8 zone, for quota day boundaries and
 * logged query times.
 */
package com.zalrara.tech.athena_query_kika_tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Helper {
    public static final String PEKING_TIME_ZONE = "GMT+8";
    public static final TimeZone PEKING_TZ = TimeZone.getTimeZone(PEKING_TIME_ZONE);

    public static String getDate(String format, long timestamp) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(PEKING_TZ);
        return dateFormat.format(new Date(timestamp));
    }
}
