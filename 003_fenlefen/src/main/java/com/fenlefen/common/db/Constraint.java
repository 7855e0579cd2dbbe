/*
 * Checks one value against a single string match or an inclusive numeric or date bound. The type
 * is fixed at construction and decides which stored value is read.
 */
package com.fenlefen.common.db;

import java.util.Date;

/**
 * A single condition that a value must satisfy: a string match, or a
 * numeric or date lower/upper bound.
 */

public class Constraint {
	
	private Type type;
	
	private String stringValue;
	
	private long numValue;
	
	private Date dateValue;
	
	
	public static enum Type {
		STRING_MATCH,
		NUM_GREATER_EQ,
		NUM_LESS_EQ,
		DATE_GREATER_EQ,
		DATE_LESS_EQ
	}

	public Constraint(Type type) {
		this.type = type;
	}
	
	public void setStringValue(String val) {
		stringValue = val;
	}
	
	public void setNumericValue(long l) {
		numValue = l;
	}
	
	public void setDateValue(Date d) {
		dateValue = d;
	}
	
	public boolean isSatisfied(Object o) {
		
		if (o == null)
			return false;
		
		switch (type) {
		
		case STRING_MATCH:
			// The value is matched through its toString, so a Long 5 matches the string "5".
			return stringValue.equals(o.toString()); 
			
		case NUM_GREATER_EQ:
			// Both numeric bounds are inclusive and expect a Long. With numValue 10, the value 10
			// passes NUM_GREATER_EQ and 9 fails.
			return numValue <= ((Long)o).longValue();
		
		case NUM_LESS_EQ:
			return numValue >= ((Long)o).longValue();
			
		case DATE_LESS_EQ: {
			Date date = (Date)o;
			// The result is non-negative when the bound is at or after the given date, so the date
			// passes when it is not later than the bound.
			int compare = dateValue.compareTo(date);
			return compare >= 0;
		}
			
		case DATE_GREATER_EQ:
			return dateValue.compareTo((Date)o) <= 0;
			
		}
		return false;
	}
	
}
