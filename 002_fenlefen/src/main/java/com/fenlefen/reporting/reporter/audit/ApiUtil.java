/*
 * Turns a relative age such as "2h" into an epoch-millisecond instant that far before now, for use
 * as a condition bound. Each parse failure is traced and yields 0.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.trace.Trace;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ApiUtil {
	
	public static long getAgoMillis(String agoStr, String operation) {
		long ago = 0;
		if (agoStr.length() == 0) {
			Trace.error("The AGO value is empty");
			return 0;
		}
		try {
			ago = new Long(agoStr.substring(0, agoStr.length() - 1));
		} catch (NumberFormatException e) {
			Trace.error("The AGO value [" + agoStr.substring(0, agoStr.length() - 1) + "] is not a number");
			return 0;
		}
		char unit = agoStr.charAt(agoStr.length() - 1);

		// Cases fall through so the value ends in minutes: 'd' multiplies by 24 then 60, 'h' by
		// 60, 'm' by nothing. For example, "2h" gives 120 minutes, then 7,200,000 ms below.
		switch (unit) {
		case 'd':
			ago *= 24;
		case 'h':
			ago *= 60;
		case 'm':

			break;
		default:
			Trace.error("Unsupported time unit for AGO [" + unit + "]");
			return 0;
		}

		// seconds
		ago *= 60;
		// ms
		ago *= 1000;

		long millis = System.currentTimeMillis() - ago;

		// for the day unit, round to the start or the end of the day
		if (unit == 'd') {
			// For GTEQ the bound widens to local midnight of that day, and for LTEQ to its last
			// millisecond. Other operations keep the exact instant.
			if (operation.equals("GTEQ")) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(millis);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				millis = cal.getTimeInMillis();

			} else if (operation.equals("LTEQ")) {

				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(millis);
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 999);
				millis = cal.getTimeInMillis();

			}
		}

		if (Trace.isDebugEnabled()) {
			Trace.debug("AGO: " + operation + " " + new Date(millis));
		}

		return millis;
	}

}
