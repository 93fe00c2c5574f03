/*
 * Converts Date objects and formatted time strings into epoch milliseconds.
 */
package com.pn.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间转换工具
 */
public class DateUtil {

    /**
     * Date 转毫秒
     */
    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * 按格式把时间字符串转成毫秒，使用设备默认时区
     */
    public static long stringToLong(String strTime, String pattern) throws ParseException {
        // Parsing uses the device locale and default time zone, so the same text gives different
        // milliseconds in different zones. Text that does not match the pattern throws
        // ParseException.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date = format.parse(strTime);
        return dateToLong(date);
    }
}
