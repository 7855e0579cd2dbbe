package com.fenlefen.api.common;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time as web clients pass it: an ISO-8601 date (see {@link ISODate}), or relative to now:
 * "now", or an amount ago with a unit, e.g. "10m", "10minutes", "24h", "10hours", "5d", "5days",
 * "1w"; an amount without unit counts hours; "today" and "yesterday" are the starts (local time) of
 * this day and the day before.
 */
public class WebDate extends Date {
	private static final long serialVersionUID = 1L;
	private static final Pattern AGO = Pattern.compile("(\\d+)\\s*(s|secs?|seconds?|m|mins?|minutes?|h|hours?|d|days?|w|weeks?)?");

	public WebDate(String reference) throws ParseException {
		super(toMillis(reference));
	}

	private static long toMillis(String reference) throws ParseException {
		if (reference != null && ("today".equals(reference.trim()) || "yesterday".equals(reference.trim()))) {
			java.time.LocalDate day = java.time.LocalDate.now();
			if ("yesterday".equals(reference.trim())) {
				day = day.minusDays(1);
			}
			return day.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
		}
		try {
			return isRelative(reference) ? System.currentTimeMillis() - agoMillis(reference) : new ISODate(reference).getTime();
		} catch (RuntimeException e) {
			throw new ParseException("Not a date: " + reference, 0);
		}
	}

	/** @return whether the text is a date that WebDate understands */
	public static boolean parses(String reference) {
		try {
			new WebDate(reference);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	private static boolean isRelative(String reference) {
		return reference != null && ("now".equals(reference.trim()) || AGO.matcher(reference.trim()).matches());
	}

	private static long agoMillis(String reference) {
		if (reference == null) {
			throw new IllegalArgumentException("No date given");
		}
		String ref = reference.trim();
		if ("now".equals(ref)) {
			return 0;
		}
		Matcher m = AGO.matcher(ref);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not a relative date: " + reference);
		}
		long amount = Long.parseLong(m.group(1));
		String unit = m.group(2) == null ? "h" : m.group(2);
		switch (unit.charAt(0)) {
		case 's':
			return TimeUnit.SECONDS.toMillis(amount);
		case 'm':
			return TimeUnit.MINUTES.toMillis(amount);
		case 'd':
			return TimeUnit.DAYS.toMillis(amount);
		case 'w':
			return TimeUnit.DAYS.toMillis(7 * amount);
		default:
			return TimeUnit.HOURS.toMillis(amount);
		}
	}
}
