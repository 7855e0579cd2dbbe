/*
 * Models an aligned time bucket that contains a given instant. The constructor rounds the instant
 * down to a multiple of unit minutes, or of unit hours within the day, and sets an inclusive end
 * at the start plus the span minus one millisecond. Equality, hashing and ordering look only at
 * the start time. next() and previous() shift the start by one span and build a freshly aligned
 * window. JAXB binds the fields as XML elements in the listed order.
 */
package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.Utils;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"time", "startTime", "endTime", "type", "unit"})
public class TimeWindow implements Comparable<TimeWindow> {
    public enum TimeWindowUnitType {
        Minute, Hour
    }

    @XmlElement
    private Date time;

    @XmlElement
    private Date startTime;

    @XmlElement
    private Date endTime;

    // Uses the current clock time, giving the five-minute window around now.
    public TimeWindow() {
        this(new Date());
    }

    public TimeWindow(Date time) {
        this(time, TimeWindowUnitType.Minute, 5);
    }

    // unit must be nonzero, since it is used as a divisor; zero throws ArithmeticException.
    public TimeWindow(Date time, TimeWindowUnitType type, int unit) {
        this.time = time;
        this.type = type;
        this.unit = unit;
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);

        // Align the minute to the unit. Integer division should be fine here.
        if (type == TimeWindowUnitType.Hour) {
            // HOUR_OF_DAY is the 24-hour field (0-23). E.g. unit 5 at
            // 23:40 gives HOUR_OF_DAY 23, set to 20, so 20:00.
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            cal.set(Calendar.HOUR_OF_DAY, (hour / unit) * unit);
        }

        if (type == TimeWindowUnitType.Minute) {
            int minute = cal.get(Calendar.MINUTE);
            // For example, unit 5 at 10:47:23 gives minute 45, so after seconds are truncated the
            // window starts at 10:45:00.000.
            cal.set(Calendar.MINUTE, (minute / unit) * unit);
        } else if (type == TimeWindowUnitType.Hour) {
            cal.set(Calendar.MINUTE, 0);
        }

        // Truncate to the minute.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startTime = cal.getTime();

        // End time is start time plus unit - 1
        Calendar end = Calendar.getInstance();
        end.setTime(startTime);
        if (type == TimeWindowUnitType.Minute) {
            // For unit 5 from 10:45 this adds 4 minutes, and the 59 s and 999 ms below bring the
            // end to 10:49:59.999, inclusive.
            end.add(Calendar.MINUTE, unit - 1);
        } else if (type == TimeWindowUnitType.Hour) {
            // For example, unit 2 from 20:00 adds 119 minutes to 21:59, then reaches 21:59:59.999.
            end.add(Calendar.MINUTE, unit * 60 - 1);
        }
        end.add(Calendar.SECOND, 59);
        end.add(Calendar.MILLISECOND, 999);
        endTime = end.getTime();
    }

    @Override
    public String toString() {
        return "TimeWindow [" + Utils.toDateString(startTime) + "-" + Utils.toDateString(endTime) + " (" + time + ")]";
    }

    public boolean before(TimeWindow otherTimeWindow) {
        return startTime.before(otherTimeWindow.startTime);
    }

    public boolean after(TimeWindow otherTimeWindow) {
        return startTime.after(otherTimeWindow.startTime);
    }

    // Both bounds are inclusive, so a window contains itself, and a one-minute window at 10:46
    // lies inside the five-minute one starting at 10:45.
    public boolean contains(TimeWindow otherTimeWindow) {
        return (otherTimeWindow.startTime.after(startTime) || otherTimeWindow.startTime.equals(startTime)) &&
                (otherTimeWindow.endTime.before(endTime) || otherTimeWindow.endTime.equals(endTime));
    }

    @Override
    public int hashCode() {
        // Hashes only startTime to match equals. Windows with the same start but a different type
        // or unit are equal and hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TimeWindow other = (TimeWindow) obj;
        if (startTime == null) {
            if (other.startTime != null) {
                return false;
            }
        } else if (!startTime.equals(other.startTime)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(TimeWindow o) {
        TimeWindow rhs = o;
        return startTime.compareTo(rhs.startTime);
    }

    public TimeWindow next() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        if (type == TimeWindowUnitType.Minute) {
            cal.add(Calendar.MINUTE, unit);
        } else if (type == TimeWindowUnitType.Hour) {
            // The new window re-aligns the shifted start. For example, Minute with unit 5 from
            // 10:45 gives 10:50 to 10:54:59.999.
            cal.add(Calendar.HOUR, unit);
        }

        return new TimeWindow(cal.getTime(), type, unit);
    }

    public TimeWindow previous() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        if (type == TimeWindowUnitType.Minute) {
            cal.add(Calendar.MINUTE, -unit);
        } else if (type == TimeWindowUnitType.Hour) {
            cal.add(Calendar.HOUR, -unit);
        }
        // For example, Minute with unit 5 from 10:45 steps back to 10:40.
        return new TimeWindow(cal.getTime(), type, unit);
    }

    public Date getStartTime() {
        return startTime;
    }

    // The setters change single fields. Setting startTime does not recompute endTime, and setType
    // or setUnit change what next() and previous() do, not the current bounds.
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public TimeWindowUnitType getType() {
        return type;
    }

    public void setType(TimeWindowUnitType type) {
        this.type = type;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    @XmlElement
    private TimeWindowUnitType type = TimeWindowUnitType.Minute;

    @XmlElement
    private int unit = 5;

}
