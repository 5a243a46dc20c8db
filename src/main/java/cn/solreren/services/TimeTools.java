/*
 * Formats epoch milliseconds in the device's default time zone with ASCII digits. A new formatter
 * is made on each call, so no SimpleDateFormat, which is not thread-safe, is shared.
 */
package cn.solreren.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 时间格式化。 */
public class TimeTools {
    /** yyyyMMddHHmmss */
    public static String getTimeNum(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String getDateTimeString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
