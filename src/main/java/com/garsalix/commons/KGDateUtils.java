/*
 * Converts between Date values and three text forms: compact yyyyMMddHHmmss, display yyyy-MM-dd
 * HH:mm:ss, and ASN.1 UTCTime text. Every call builds its own SimpleDateFormat, so no formatter is
 * shared between threads. All parsing goes through parse, which turns a ParseException into an
 * unchecked RuntimeException.
 */
package com.garsalix.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具类
 */
public class KGDateUtils {

    private static final String DATE_TIME = "yyyyMMddHHmmss";
    private static final String DATE_TIME_SHOW = "yyyy-MM-dd HH:mm:ss";
    /**
     * The text of ASN1UTCTime.getTime(), such as "191030120000GMT+00:00".
     */
    private static final String UTC_TIME = "yyMMddHHmmssz";

    /**
     * 比较日期，结果同 a.compareTo(b)
     */
    public static int compareDate(Date a, Date b) {
        return a.compareTo(b);
    }

    public static String format(Date date, String pattern) {
        // Formats in the JVM default time zone; only parseUTC2Date sets another zone.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parse2Date(String date, String pattern) {
        // SimpleDateFormat is lenient by default, so an out-of-range field rolls over instead of
        // failing: 20190231000000 under yyyyMMddHHmmss gives 3 March 2019.
        return parse(date, new SimpleDateFormat(pattern));
    }

    /**
     * 按UTC时区解析
     */
    public static Date parseUTC2Date(String date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parse(date, sdf);
    }

    /**
     * @return yyyyMMddHHmmss
     */
    public static String dateTime(Date date) {
        return format(date, DATE_TIME);
    }

    /**
     * 解析ASN1UTCTime.getTime()的时间文本
     */
    public static Date parseUTCTime(String utcTime) {
        return parse2Date(utcTime, UTC_TIME);
    }

    /**
     * ASN1UTCTime.getTime()的时间文本转为yyyyMMddHHmmss
     */
    public static String formatUTCTime(String utcTime) {
        // The zone in the text is honoured when parsing, and the result is printed in the default
        // zone, so 191030120000GMT+00:00 on a UTC+8 JVM becomes 20191030200000.
        return dateTime(parseUTCTime(utcTime));
    }

    /**
     * yyyyMMddHHmmss 转为 yyyy-MM-dd HH:mm:ss
     */
    public static String getDate(String dateTime) {
        return format(parse2Date(dateTime, DATE_TIME), DATE_TIME_SHOW);
    }

    /**
     * yyyy-MM-dd HH:mm:ss 转为 yyyyMMddHHmmss
     */
    public static String toTimeStamp(String date) {
        return dateTime(parse2Date(date, DATE_TIME_SHOW));
    }

    /**
     * 时间加减小时
     *
     * @param date  yyyy-MM-dd HH:mm:ss
     * @param type  add 加，sub 减
     * @param hours 小时数
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String dealHour(String date, String type, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse2Date(date, DATE_TIME_SHOW));
        // Any type other than "sub", null included, adds hours: "2019-08-13 23:30:00" plus 2 hours
        // gives "2019-08-14 01:30:00".
        calendar.add(Calendar.HOUR_OF_DAY, "sub".equals(type) ? -hours : hours);
        return format(calendar.getTime(), DATE_TIME_SHOW);
    }

    private static Date parse(String date, SimpleDateFormat sdf) {
        try {
            return sdf.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
