/*
 * Parses a compact yyyyMMddHHmmss timestamp into epoch milliseconds in the TimeZone.ZERO zone,
 * with optional milliseconds after one skipped character.
 */
package com.fenlefen.persistence;

import com.sun.msv.datatype.xsd.datetime.TimeZone;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimestampToEpochConverter<Container> implements FieldConverter<Container, String, Long> {
  public Long convert(Object container, String field) {
    String timestamp;
    int year, month, day, hour, minute, second, millis;
    timestamp = field;
    
    year = Integer.parseInt(timestamp.substring(0, 4));
    // Calendar months are zero-based, so a stored 01 becomes 0.
    month = Integer.parseInt(timestamp.substring(4, 6)) - 1;
    day = Integer.parseInt(timestamp.substring(6, 8));
    hour = Integer.parseInt(timestamp.substring(8, 10));
    minute = Integer.parseInt(timestamp.substring(10, 12));
    second = Integer.parseInt(timestamp.substring(12, 14));
    // Index 14 is skipped, and indices 15 to 17 hold the milliseconds.
    millis = timestamp.length() > 15 ? Integer.parseInt(timestamp.substring(15, 18)) : 0;
    Calendar c = new GregorianCalendar(TimeZone.ZERO);
    // Clearing stops the current time's milliseconds from surviving, because set leaves that field
    // untouched.
    c.clear(Calendar.MILLISECOND);
    c.set(year, month, day, hour, minute, second);
    return c.getTimeInMillis() + millis;
  }
}
