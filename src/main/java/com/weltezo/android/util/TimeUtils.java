/*
 * Static helpers that turn millisecond timestamps or durations into display strings. Durations are
 * split with integer division and modulo. Relative and date labels compare a Joda DateTime against
 * today's local midnight, taken from the current clock. formatTime hands a Calendar-built Date to
 * SimpleDateFormat. The methods share no state; the date helpers treat 0 as an unknown time and
 * return an empty string.
 */
package com.weltezo.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * 常用的时间显示格式化方法
 */
public class TimeUtils {
    /**
     * 格式化时长：超过一小时为 H:mm:ss，否则为 m:ss
     */
    public static String formatDuration(long milli) {
        String fmt;
        // Strictly greater than one hour, so exactly 3,600,000 ms takes the short branch and
        // prints "60:00". %2d pads a single-digit leading field with a space, so 5,025,000 ms
        // gives " 1:23:45".
        if (milli > 1000 * 60 * 60) {
            fmt = String.format("%2d:%02d:%02d",
                    milli / (60 * 60 * 1000),
                    milli % (60 * 60 * 1000) / (60 * 1000),
                    milli % (60 * 1000) / 1000);
        } else {
            fmt = String.format("%2d:%02d",
                    milli / (60 * 1000),
                    milli % (60 * 1000) / 1000);
        }
        return fmt;
    }

    public static String formatSeconds(long milli) {
        // Partial seconds round up: 1,500 ms gives "2s", 1 ms gives "1s" and 0 gives "0s".
        return String.format("%ds",
                (int) Math.ceil(milli / 1000.0));
    }

    public static String formatMinutesSeconds(long milli) {
        // Minutes are not wrapped into hours: 3,725,000 ms is 3,725 s and prints "62:05".
        long seconds = milli / 1000;
        return String.format("%02d:%02d",
                seconds / 60, seconds % 60);
    }


    /**
     * 获取相对的时间描述，精确到分钟：
     * 10分钟以内 => 刚刚
     * 1小时以内 => xx分钟前
     * 今天以内 => xx小时前
     * 昨天 => 昨天HH:mm
     * 今年以内 => M-d HH:mm
     * 今年以前 => yyyy-M-d HH:mm
     */
    public static String formatRelativeTime(long milli) {
        if (milli == 0) { // unknown
            return "";
        }

        // A future timestamp makes delta negative and falls into the "just now" case below.
        long delta = System.currentTimeMillis() - milli;
        if (delta < 600000) { // 10分钟以内算刚刚
            return "刚刚";
        }

        if (delta < 3600000) { // 1小时以内算 xx分钟前
            // Whole minutes, truncated, so a delta of 1,799,999 ms gives 29; only values from 10
            // to 59 reach here.
            long m = delta / 60000;
            return m + "分钟前";
        }

        DateTime dt = new DateTime(milli);
        DateTime todayEarlyMorning = new DateTime().withTimeAtStartOfDay();
        if (!dt.isBefore(todayEarlyMorning)) { // 今天以内，用 xx小时前
            // Hours are counted back from now, not from midnight, so a 150-minute delta gives 2.
            long h = delta / 3600000;
            return h + "小时前";
        }

        // Strictly after yesterday's midnight, so a time of exactly 00:00 yesterday skips this
        // branch and is formatted with its date below.
        if (dt.isAfter(todayEarlyMorning.minusDays(1))) { // 昨天，用 昨天HH:mm
            return dt.toString("昨天HH:mm");
        }

        // withDayOfYear(1) on today's midnight gives 00:00 on 1 January of the current year.
        if (dt.isBefore(todayEarlyMorning.withDayOfYear(1))) { // 今年以前，要显示年份来加以区分
            return dt.toString("yyyy-M-d HH:mm");
        }

        // 其他情况，用 M-d HH:mm
        return dt.toString("M-d HH:mm");
    }

    /**
     * 今天 => HH:mm
     * 今天以前且同一年 => MM/dd
     * 其他年份 => yy/MM/dd
     */
    public static String formatDateShort(long milli) {
        if (milli == 0) {
            return "";
        }
        DateTime dt = new DateTime(milli);
        DateTime todayEarlyMorning = new DateTime().withTimeAtStartOfDay();
        if (dt.isBefore(todayEarlyMorning)) {
            // Only times before today reach here, so a differing year is always an earlier one.
            if (todayEarlyMorning.getYear() != dt.getYear()) {
                return dt.toString("yy/MM/dd");
            } else {
                return dt.toString("MM/dd");
            }
        } else {
            return dt.toString("HH:mm");
        }
    }

    public static String formatDateTime(long milli) {
        if (milli == 0) { // unknown
            return "";
        }

        DateTime dt = new DateTime(milli);
        DateTime todayEarlyMorning = new DateTime().withTimeAtStartOfDay();
        if (dt.isBefore(todayEarlyMorning)) { // 今天以前，使用 MM/dd HH:mm
            if (dt.isBefore(todayEarlyMorning.withDayOfYear(1))) {// 今年以前，要显示年份来加以区分
                return dt.toString("yyyy/MM/dd HH:mm");
            }
            return dt.toString("MM/dd HH:mm");
        }

        return dt.toString("HH:mm");
    }

    public static String formatTimer(long milli) {
        long minute = milli / 60000;
        long second = (milli % 60000) / 1000;
        // Locale.ENGLISH keeps ASCII digits whatever the device locale. For example, 125,000 ms
        // gives "2:05", and minutes grow past 59 with no hour field.
        return String.format(Locale.ENGLISH,
                "%1$01d:%2$02d",
                minute,
                second);
    }

    /**
     * 获得时间的文字格式
     * 格式请参考SimpleDateFormat
     *
     * @param timestamp 时间戳
     * @param format    时间格式描述
     * @return 时间的文字格式
     */
    public static String formatTime(long timestamp, String format) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        // A new formatter is built per call with the default locale and time zone. An invalid
        // pattern makes this constructor throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = c.getTime();
        return sdf.format(date);
    }

}
