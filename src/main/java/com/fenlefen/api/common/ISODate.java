/*
 * Converts an ISO-8601 text to a Date by trying three java.time parsers in turn and passing the
 * first result, in epoch milliseconds, to the Date constructor. A null text throws
 * IllegalArgumentException, not ParseException.
 */
package com.fenlefen.api.common;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A time written in ISO-8601: "2013-06-28T10:15:30Z", "2013-06-28T10:15:30+01:00", or without
 * offset (UTC) "2013-06-28T10:15:30" and "2013-06-28".
 */
public class ISODate extends Date {
	private static final long serialVersionUID = 1L;

	public ISODate(String iso) throws ParseException {
		super(toMillis(iso));
	}

	private static long toMillis(String iso) throws ParseException {
		if (iso == null) {
			throw new IllegalArgumentException("No date given");
		}
		// The order matters: OffsetDateTime rejects "2013-06-28T10:15:30", so that text goes to
		// LocalDateTime, and "2013-06-28" goes on to LocalDate, giving midnight UTC.
		try {
			return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			try {
				return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli();
			} catch (DateTimeParseException e2) {
				try {
					return LocalDate.parse(iso).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
				} catch (DateTimeParseException e3) {
					throw new ParseException("Not an ISO-8601 date: " + iso, e3.getErrorIndex());
				}
			}
		}
	}
}
