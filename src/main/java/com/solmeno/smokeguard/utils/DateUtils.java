/*
 * Time helpers that use the device clock, the default time zone and the default locale.
 */
package com.solmeno.smokeguard.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    //当前时间（毫秒）
    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    //时间差，单位：秒
    public static long getTimeDiffrence(long last, long now) {
        // Integer division truncates, for example last 1000 and now 62500 give 61.
        return (now - last) / 1000;
    }

    //当前时间 yyyy-MM-dd HH:mm:ss
    public static String getDateYMDHMS() {
        // A new formatter on each call means no instance is shared, since SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
