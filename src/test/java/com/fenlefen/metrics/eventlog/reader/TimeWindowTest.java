/*
 * Tests TimeWindow bounds for times on one fixed day in local time. The one-argument constructor
 * gives a 5-minute window, and the other takes a unit and a count. A start is aligned down to its
 * window, and an end is one millisecond before the next window's start.
 */
package com.fenlefen.metrics.eventlog.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The roll-up of 5-minute metrics into an hour runs when the 5-minute window closes with the hour
 * window: both must share one end instant, and no earlier 5-minute window may.
 */
public class TimeWindowTest {

    /**
     * Calendar.getInstance starts from the current time, so milliseconds are zeroed to make exact
     * Date comparisons hold.
     */
    private static Date at(int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.JANUARY, 5, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Test
    public void fiveMinuteWindowsCloseWithTheirHour() {
        TimeWindow fiveMinutes = new TimeWindow(at(10, 37, 42));
        assertEquals(at(10, 35, 0), fiveMinutes.getStartTime());
        // 10:37:42 falls in the window from 10:35:00 to 10:39:59.999.
        assertEquals(at(10, 39, 59).getTime() + 999, fiveMinutes.getEndTime().getTime());

        TimeWindow hour = new TimeWindow(at(10, 37, 42), TimeWindow.TimeWindowUnitType.Hour, 1);
        assertEquals(at(10, 0, 0), hour.getStartTime());
        // That 5-minute window ends at 10:39:59.999, but the hour window ends at 10:59:59.999.
        assertNotEquals(hour.getEndTime(), fiveMinutes.getEndTime());

        TimeWindow last = new TimeWindow(at(10, 58, 3));
        // 10:58:03 falls in the 10:55 window, the last of the hour, so it ends together with the
        // hour window.
        assertEquals(hour.getEndTime(), last.getEndTime());
        assertEquals(at(11, 0, 0), last.next().getStartTime());
    }

    @Test
    public void hourWindowsSpanTheirUnitOverTheDay() {
        TimeWindow twoHours = new TimeWindow(at(14, 20, 0), TimeWindow.TimeWindowUnitType.Hour, 2);
        assertEquals(at(14, 0, 0), twoHours.getStartTime());
        assertEquals(at(15, 59, 59).getTime() + 999, twoHours.getEndTime().getTime());

        TimeWindow eightHours = new TimeWindow(at(17, 5, 0), TimeWindow.TimeWindowUnitType.Hour, 8);
        // Eight-hour windows line up on 0:00, 8:00 and 16:00, so 17:05 falls in the window that
        // starts at 16:00.
        assertEquals(at(16, 0, 0), eightHours.getStartTime());
    }
}
