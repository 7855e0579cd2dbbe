package com.fenlefen.api.common;

import java.util.Calendar;
import java.util.Date;

/**
 * A span of time and the band its metrics are reported in: "minutes" (5 minute points) up to a
 * day, "hours" up to a week, "days" up to 90 days, "weeks" beyond.
 */
public class TimeSpan {
	private static final long DAY = 24L * 3600 * 1000;

	private final Date start;
	private final Date end;

	public TimeSpan(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public long getMilliseconds() {
		return end.getTime() - start.getTime();
	}

	public String getTimeBand() {
		long ms = getMilliseconds();
		if (ms <= DAY) {
			return "minutes";
		} else if (ms <= 7 * DAY) {
			return "hours";
		} else if (ms <= 90 * DAY) {
			return "days";
		}
		return "weeks";
	}

	/** @return the start, moved back to the beginning of its band */
	public Calendar getStartCalendar() {
		return getStartCalendar(start, getTimeBand());
	}

	/**
	 * @return the date moved back to the beginning of the band: the 5 minutes, the hour, the day
	 *         or the week it falls in
	 */
	public static Calendar getStartCalendar(Date date, String timeBand) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		if ("minutes".equals(timeBand)) {
			c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 5 * 5);
			return c;
		}
		c.set(Calendar.MINUTE, 0);
		if ("hours".equals(timeBand)) {
			return c;
		}
		c.set(Calendar.HOUR_OF_DAY, 0);
		if ("weeks".equals(timeBand)) {
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		}
		return c;
	}
}
