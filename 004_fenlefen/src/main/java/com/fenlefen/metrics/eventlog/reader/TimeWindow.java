package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.Utils;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Window of unit minutes or hours holding time. Start is rounded down and end is the last
 * millisecond. With the five-minute default, 10:07:31 gives 10:05:00.000 to 10:09:59.999.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder={"time","startTime","endTime","type","unit"})
public class TimeWindow implements Comparable<TimeWindow>
{
	public enum TimeWindowUnitType
	{Minute, Hour};

	public TimeWindow()
	{
		this(new Date());
	}

	public TimeWindow(Date time)
	{
		this(time, TimeWindowUnitType.Minute, 5);
	}

	public TimeWindow(Date time, TimeWindowUnitType type, int unit)
	{
		this.time = time;
		this.type = type;
		this.unit = unit;

		Calendar cal = Calendar.getInstance();
		cal.setTime(time);

		// Calendar.HOUR_OF_DAY is the 24-hour field, so rounding works over the whole day: with
		// unit 3, 14:20 has HOUR_OF_DAY 14 and becomes 12:00.
		if (type == TimeWindowUnitType.Hour)
		{
			// Set to start of day e.g. hour window modulus number of hours
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// A unit of zero throws ArithmeticException here.
			cal.set(Calendar.HOUR_OF_DAY,hour/unit * unit);
		}

		if (type == TimeWindowUnitType.Minute)
		{
			// Set to start of hour e.g. minute window modulus number of minutes
			int minute = cal.get(Calendar.MINUTE);
			// Minute 37 with unit 5 becomes 35.
			cal.set(Calendar.MINUTE, minute/unit * unit);
		}
		else if (type == TimeWindowUnitType.Hour)
		{
			// Set minute to zero
			cal.set(Calendar.MINUTE, 0);
		}

		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		startTime = cal.getTime();

		Calendar end = Calendar.getInstance();
		end.setTime(startTime);
		// Minute windows end unit-1 minutes plus 59.999 seconds after start. Hour windows end
		// unit-1 hours plus 59:59.999 after start.
		if (type == TimeWindowUnitType.Minute)
		{
			end.add(Calendar.MINUTE,(unit-1));
		}
		else if (type == TimeWindowUnitType.Hour)
		{
			end.add(Calendar.MINUTE,unit * 60 - 1);
		}
		end.add(Calendar.SECOND,59);
		end.add(Calendar.MILLISECOND,999);

		endTime = end.getTime();
	}

	public String toString()
	{
		return "TimeWindow [" + Utils.toEventDateString(startTime) + "-" + Utils.toEventDateString(endTime) + " (" + time + ")]";
	}

	public boolean before(TimeWindow otherTimeWindow) 
	{
		return this.startTime.before(otherTimeWindow.startTime);
	}

	public boolean after(TimeWindow otherTimeWindow) 
	{
		return this.startTime.after(otherTimeWindow.startTime);
	}

	// Inclusive at both ends.
	public boolean contains(TimeWindow otherTimeWindow)
	{
		return (otherTimeWindow.startTime.after(this.startTime) || otherTimeWindow.startTime.equals(this.startTime)) &&
				(otherTimeWindow.endTime.before(this.endTime) || otherTimeWindow.endTime.equals(this.endTime) );
	}

	/**
	 * Only the start time is used to decide whether two windows are equal in a set or map.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
		return result;
	}

	/**
	 * Only the start time is used to decide whether two windows are equal in a set or map.
	 */
	@Override
	public boolean equals(Object obj) 
	{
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

	// Like equals, uses only startTime, so windows of different type or unit with the same start
	// compare as equal.
	@Override
	public int compareTo(TimeWindow o) 
	{
		TimeWindow rhs = (TimeWindow) o;
		return this.startTime.compareTo(rhs.startTime);
	}

	// Shifts by one unit and rebuilds, so the result is rounded again.
	public TimeWindow next() 
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(startTime);
		if (type == TimeWindowUnitType.Minute)
		{
			cal.add(Calendar.MINUTE,unit);
		}
		else if (type == TimeWindowUnitType.Hour)
		{
			cal.add(Calendar.HOUR,unit);
		}

		return new TimeWindow(cal.getTime(), type, unit);
	}

	public TimeWindow previous() 
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(startTime);
		if (type == TimeWindowUnitType.Minute)
		{
			cal.add(Calendar.MINUTE,-unit);
		}
		else if (type == TimeWindowUnitType.Hour)
		{
			cal.add(Calendar.HOUR,-unit);
		}

		return new TimeWindow(cal.getTime(), type, unit);
	}

	public Date getStartTime() 
	{
		return startTime;
	}

	// Setters change one field each. Setting startTime does not recompute endTime.
	public void setStartTime(Date startTime) 
	{
		this.startTime = startTime;
	}

	public Date getEndTime() 
	{
		return endTime;
	}

	public void setEndTime(Date endTime) 
	{
		this.endTime = endTime;
	}

	public Date getTime() 
	{
		return time;
	}

	public void setTime(Date time) 
	{
		this.time = time;
	}

	public TimeWindowUnitType getType() 
	{
		return type;
	}

	public void setType(TimeWindowUnitType type) 
	{
		this.type = type;
	}

	public int getUnit() 
	{
		return unit;
	}

	public void setUnit(int unit) 
	{
		this.unit = unit;
	}

	// propOrder on the class must name every @XmlElement field.
	@XmlElement
	private Date time;

	@XmlElement
	private Date startTime;

	@XmlElement
	private Date endTime;

	@XmlElement
	private TimeWindowUnitType type = TimeWindowUnitType.Minute;

	@XmlElement
	private int unit = 5;
}
