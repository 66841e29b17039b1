/*
 * Formats a date as a relative day label plus a time: "today HH:mm:ss", "yesterday HH:mm:ss",
 * otherwise "yyyy-MM-dd HH:mm:ss", all in the default time zone.
 */
package ch.cynotro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomDateFormat {
	
	public String format(Date date) {
		StringBuilder out = new StringBuilder();
		Date now = new Date();
		if(isSameDay(date, now)) {
			out.append("today");
		} else {
			// Yesterday is found by subtracting 24 hours from now and is then compared by calendar
			// day.
			Date yesterday = new Date(now.getTime() - 24*60*60*1000);
			if(isSameDay(date, yesterday)) {
				out.append("yesterday");
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
				out.append(dateFormat.format(date));
			}
		}
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",Locale.US);
		out.append(" ").append(timeFormat.format(date));
		return out.toString();
	}

	// compares the full calendar day, not only the day of month
	private static boolean isSameDay(Date a, Date b) {
		return a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDate() == b.getDate();
	}
}
