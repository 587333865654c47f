/*
 * Turns time values into strings: a count of seconds as hh:mm:ss, epoch milliseconds as date or
 * date-time text in the default time zone, yyyyMMdd as yyyy-MM-dd, and the current time as
 * yyyyMMddHHmmss.
 */
package com.um.walking.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {

	public static String s2hms(long time) {
		// 格式为 00:00:00
		long hour = time / 3600;
		// For example, 3725 gives hour 1 with 125 left, so min 2 and sec 5, giving "01:02:05";
		// hours are not wrapped at 24.
		time %= 3600;
		long min = time / 60;
		long sec = time % 60;
		return (0 == hour && 0 == min && 0 == sec) ? "00:00:00"
				: String.format("%02d:%02d:%02d", hour, min, sec);
	}

	public static String s2ymdhms(long time) {
		// 格式为yyyy-MM-dd HH:mm:ss
		SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return smf.format(new Date(time));
	}

	public static String s2ymd(long time) {
		// 格式为 yyyy-MM-dd
		SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
		return smf.format(new Date(time));
	}

	public static String s2ymd(String date) {
		// 格式为yyyyMMdd 返回为 yyyy-MM-dd
		return date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
				+ date.substring(6);
	}
	
	public static String getNow() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}	
}
