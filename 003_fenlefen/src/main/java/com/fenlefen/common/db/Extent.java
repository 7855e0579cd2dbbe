package com.fenlefen.common.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Describes the values in a particular field in the reporting
 * database. The purpose of this description, rather than the
 * description from a metadata query, is to describe values that
 * live on the borders of two or more tables.
 * <p>The extent of a field can be one of three types: Enumeration
 * of strings, a date range, and a long range.
 *
 */
public class Extent
{
	// complete set of enumerations that are present in one column
	public static final int ENUM_STRING = 1;
	// which range of dates is present in one column
	public static final int RANGE_DATE = 2;
	// which range of longs is present in one column
	// this may be further described to include units
	public static final int RANGE_LONG = 3;

	/**
	 * The type fixes which of the three value holders is meaningful; the others keep their
	 * defaults.
	 */
	private int type;
	private List<String> stringValues = new ArrayList<String>();
	/**
	 * Index 0 holds the low or start value and index 1 the high or end value, in both arrays.
	 */
	private long[] longRange = new long[2];
	private Date[] dateRange = new Date[2];
	private String units;


	public Extent(int type)
	{
		this.type = type;
	}


	public int getType()
	{
		return type;
	}


	/**
	 * Copies the entries, so later changes to the passed list do not affect this extent. An empty
	 * list clears it.
	 */
	public void setEnum(List<String> enums)
	{
		stringValues.clear();
		stringValues.addAll(enums);
	}


	/**
	 * Returns the internal list, so changes made by the caller alter this extent.
	 */
	public List<String> getEnum()
	{
		return stringValues;
	}


	/**
	 * There is no ordering check: a low value above the high value is stored as given.
	 */
	public void setRange(long low, long high)
	{
		longRange[0] = low;
		longRange[1] = high;
	}


	public long getLowValue()
	{
		return longRange[0];
	}


	public long getHighValue()
	{
		return longRange[1];
	}


	public void setDateRange(Date startDate, Date endDate)
	{
		dateRange[0] = startDate;
		dateRange[1] = endDate;
	}


	public Date getStartDate()
	{
		return dateRange[0];
	}


	public Date getEndDate()
	{
		return dateRange[1];
	}


	/**
	 * Only RANGE_LONG extents accept units; any other type throws.
	 */
	public void setUnits(String unitString)
	{
		if (type != RANGE_LONG)
		{
			throw new IllegalArgumentException("Type must be long to "+
				"support units");
		}
		units = unitString;
	}


	public String getUnits()
	{
		return units;
	}


	/**
	 * Mostly for debugging etc.
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer("Extent ");
		// An unknown type prints just "Extent ".
		switch (type)
		{
			case ENUM_STRING:
				b.append("(String): ");
				for (String s : stringValues)
				{
					b.append(s);
					b.append(" ");
				}
				break;
			case RANGE_DATE:
				b.append("(Date): [");
				b.append(dateRange[0]);
				b.append(",");
				b.append(dateRange[1]);
				b.append("]");
				break;

			case RANGE_LONG:
				b.append("(long): [");
				b.append(longRange[0]);
				b.append(",");
				b.append(longRange[1]);
				b.append("]");
				break;
		}
		return b.toString();
	}
}
