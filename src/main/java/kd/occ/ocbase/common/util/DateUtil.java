/*
 * Moves a date to a fixed time on the same calendar day, using the default time zone.
 */
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * 当天的开始时刻 00:00:00
	 */
	public static Date getDayFirst(Date date) {
		return dayAt(date, 0, 0, 0);
	}

	/**
	 * 当天的最后时刻 23:59:59
	 */
	public static Date getDayLast2(Date date) {
		return dayAt(date, 23, 59, 59);
	}

	private static Date dayAt(Date date, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		// Milliseconds are zeroed too, so the day end is 23:59:59.000, one second before the next
		// midnight. A null date throws.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
