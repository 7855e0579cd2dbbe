/*
 * Formats dates, durations and name-value pairs for event log lines. logToString pairs its
 * arguments as JSON keys and values through the recursive toJson, which quotes and escapes
 * strings, renders Date values with the shared SimpleDateFormat, and walks lists and maps.
 */
package com.fenlefen.metrics.eventlog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Utils {
	
	/**
	 * sdf is built from this once at class initialization, so assigning it later does not change
	 * the format in use.
	 */
	public static String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
		
	/**
	 * Synchronized because SimpleDateFormat is not thread-safe and both methods share the one sdf
	 * instance.
	 */
	public synchronized static String toDateString(Date date) {
		return sdf.format(date);
	}
	
	public synchronized static Date fromDateString(String date) throws ParseException {
		return sdf.parse(date);
	}
	
	/**
	 * Example: 3725000 gives "3725000 ms (1 hours, 2 mins, 5 secs)"; hours are not wrapped into
	 * days, and 1000 or less gets no breakdown.
	 */
	public static String formatMillis(long millis) {
		StringBuilder builder = new StringBuilder();
		builder.append(millis).append(" ms");
		if (millis > 1000) {
			builder.append(
					String.format(" (%d hours, %d mins, %d secs)",
			            TimeUnit.MILLISECONDS.toHours(millis),
			            TimeUnit.MILLISECONDS.toMinutes(millis) -  
			            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
			            TimeUnit.MILLISECONDS.toSeconds(millis) -
			            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
			));
		}
		return builder.toString();
	}
	  
	/**
	 * Arguments alternate name, value; an odd count throws IllegalArgumentException, and zero
	 * arguments yield "{}".
	 */
	public static String logToString(Object... args) {
		if (args.length % 2 != 0) { 
			throw new IllegalArgumentException("Even number of arguments required. These should be name-value pairs. Received: " + args);
		}
		
 	    StringBuffer result = new StringBuffer("{");
	    for (int i = 0; i < args.length; i+=2) {
	         result.append(toJson(args[i]));
	         result.append(":");
	         result.append(toJson(args[i+1]));
	         if (i + 2 < args.length) {
	        	 result.append(", ");
	         }
	    }
	    result.append("}");
	    return result.toString();
	}
	
	private static String escapeControl(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String toJson(Object val) {
		String result = null;
		if (val == null) {
			result = "null";
		} else if (val instanceof String) {
			// Backslashes are doubled before quotes are escaped; the reverse order would also
			// double the backslash added before each quote.
			result = "\"" + escapeControl(((String)val).replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
		} else if (val instanceof Boolean) {
			Boolean v = (Boolean)val;
			result = v.booleanValue() ? "true" : "false";
		} else if (val instanceof Date) {
			Date d = (Date)val;
			result = toJson(toDateString(d));
		}
		else if (val instanceof List<?>) {
			List<?> list = (List<?>)val;
			result = "[";
			for (int i=0 ; i<list.size();i++) {
				result += toJson(list.get(i));
				if (i < list.size() - 1) result += ", ";
			}
			result += "]";
		} else if (val instanceof Map<?,?>) {
			Map<?,?> map = (Map<?,?>)val;
			result = "{";
			Set<?> keys = map.keySet();
			Iterator<?> keyIt = keys.iterator();
			int i = 0;
			while (keyIt.hasNext()) {
				Object key = keyIt.next();
				result += toJson(key) + ":" + toJson(map.get(key));
				if (i < keys.size() - 1) result += ", ";
				i++;
			} 
			result += "}";
		} else {
			// Numbers and any other type, including map keys that are not strings, are written by
			// toString without quoting.
			result = val.toString();
		}
		return result;
	}
	
	/**
	 * Declared after FORMAT, whose initializer runs first in textual order, so FORMAT is already
	 * set when this reads it.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);

}
