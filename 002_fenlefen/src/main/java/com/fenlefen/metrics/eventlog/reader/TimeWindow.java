/*
 * Models an aligned time slot around a given instant, five minutes by default or any whole number
 * of minutes or hours. The constructor floors the instant to a multiple of unit using a
 * default-zone Calendar, and stores the start and the inclusive end. next and previous step by one
 * unit and re-floor through the same constructor. Equality, hashing and ordering use only
 * startTime, which lets windows act as sorted map keys. The JAXB annotations map the fields to XML
 * elements in propOrder order, including type and unit, which are declared at the end.
 */
package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.Utils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Calendar;
import java.util.Date;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder={"time", "startTime", "endTime", "type", "unit"})
public class TimeWindow implements Comparable<TimeWindow> {
    
    @XmlElement
    private Date time;
    @XmlElement
    private Date startTime;
    @XmlElement
    private Date endTime;

    public static enum TimeWindowUnitType {
        Minute,
        Hour
    };
    
    // Uses the current instant; JAXB also relies on a no-argument constructor to create instances.
    public TimeWindow() {
        this(new Date());
    }
    
    public TimeWindow(Date time) {
        this(time, TimeWindowUnitType.Minute, 5);
    }
    
    // Example with Minute and unit 5: at 10:07:42.123 the minute 7 floors to 5, which gives a
    // start of 10:05:00.000 and an end of 10:09:59.999.
    public TimeWindow(Date time, TimeWindowUnitType type, int unit) {

        this.time = time;
        // The field initializers for type and unit run before this body, so the values assigned
        // here replace those defaults.
        this.type = type;
        this.unit = unit;

        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        if (type == TimeWindowUnitType.Hour) {
            // Calendar.HOUR_OF_DAY is the 24-hour field (0-23). With unit 5, 14:20 reads as 14,
            // is set to 10, and the window starts at 10:00.
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            cal.set(Calendar.HOUR_OF_DAY, (hour / unit) * unit);
        }
        if (type == TimeWindowUnitType.Minute) {
            int minute = cal.get(Calendar.MINUTE);
            cal.set(Calendar.MINUTE, (minute / unit) * unit);
        } else if (type == TimeWindowUnitType.Hour) {
            cal.set(Calendar.MINUTE, 0);
        }
        // Seconds and milliseconds are cleared for both unit types, so windows built from
        // different instants in the same slot get equal startTime.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.startTime = cal.getTime();
        
        Calendar end = Calendar.getInstance();
        end.setTime(startTime);
        if (type == TimeWindowUnitType.Minute) {
            end.add(Calendar.MINUTE, unit - 1);
        } else if (type == TimeWindowUnitType.Hour) {
            // An Hour window ends unit - 1 hours and 59:59.999 after its start.
            end.add(Calendar.HOUR_OF_DAY, unit - 1);
            end.add(Calendar.MINUTE, 59);
        }
        // The end is inclusive: start plus one full span minus one millisecond.
        end.add(Calendar.SECOND, 59);
        end.add(Calendar.MILLISECOND, 999);
        this.endTime = end.getTime();
    
    }
    
    @Override
    public String toString() {
        return "TimeWindow [" + Utils.toEventDateString(startTime)
            + "-" + Utils.toEventDateString(endTime) + " (" + this.time + ")]";
    }
    
    public boolean before(TimeWindow otherTimeWindow) {
        return this.startTime.before(otherTimeWindow.startTime);
    }
    
    public boolean after(TimeWindow otherTimeWindow) {
        return this.startTime.after(otherTimeWindow.startTime);
    }
    
    // Both bounds are inclusive, so a window contains itself.
    public boolean contains(TimeWindow otherTimeWindow) {
        if ((otherTimeWindow.startTime.after(this.startTime) || otherTimeWindow.startTime.equals(this.startTime))
                && (otherTimeWindow.endTime.before(this.endTime) || otherTimeWindow.endTime.equals(this.endTime))) {
            return true;
        }
        return false;
    }
    
    // Hash and equality depend on startTime alone, matching compareTo, so two windows with the
    // same start but a different type or unit are equal.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((startTime == null) ? 0 : startTime.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        TimeWindow other = (TimeWindow) obj;
        if (startTime == null) {
            if (other.startTime != null)
                return false;
        } else if (!startTime.equals(other.startTime))
            return false;
        return true;
    }

    @Override
    public int compareTo(TimeWindow o) {
        return this.startTime.compareTo(o.startTime);
    }

    // Shifts the start by one unit and rebuilds the window, so the result is floored again; for
    // Minute with unit 5, a start of 10:05 gives 10:10.
    public TimeWindow next() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.startTime);
        if (type == TimeWindowUnitType.Minute) {
            cal.add(Calendar.MINUTE, this.unit);
        } else if (type == TimeWindowUnitType.Hour) {
            cal.add(Calendar.HOUR, this.unit);
        }
        return new TimeWindow(cal.getTime(), this.type, this.unit);
    }
    
    public TimeWindow previous() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.startTime);
        if (type == TimeWindowUnitType.Minute) {
            cal.add(Calendar.MINUTE, -this.unit);
        } else if (type == TimeWindowUnitType.Hour) {
            cal.add(Calendar.HOUR, -this.unit);
        }
        return new TimeWindow(cal.getTime(), this.type, this.unit);
    }
    
    public Date getStartTime() {
        return startTime;
    }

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
