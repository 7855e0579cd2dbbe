/*
 * A named threshold test: a sample is within range when it compares true against value with the
 * chosen operator.
 */
package com.fenlefen.reporting.rtm.api;

public class MetricRange {

	public enum MetricRangeOperator {GT, GTEQ, LT, LTEQ}; 
	
	private String name;
	private int value;
	private MetricRangeOperator operator;
	public MetricRange(String name, int value, MetricRangeOperator operator){
		this.name = name;
		this.value = value;
		this.operator = operator;
	}

	public MetricRange(String name, int value, String operator){
    this.name = name;
    this.value = value;
    // An operator string other than these four leaves operator null, and withinRange then always
    // returns false.
    if( operator.equals(">") )      this.operator = MetricRangeOperator.GT;
    else if( operator.equals(">=") ) this.operator = MetricRangeOperator.GTEQ;
    else if( operator.equals("<") )  this.operator = MetricRangeOperator.LT;
    else if( operator.equals("<=") ) this.operator = MetricRangeOperator.LTEQ;
		
	}
	
	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	public MetricRangeOperator getOperator() {
		return operator;
	}
	public int getOperatorOrdinal() {
		// Ordinals follow the enum's declaration order: GT 0, GTEQ 1, LT 2, LTEQ 3, so reordering
		// the enum changes these values.
		return operator.ordinal();
	}
	
	public boolean withinRange(int sample){
		if(operator == null) return false;
		// For value 500 with GTEQ, a sample of 500 matches and 499 does not.
		switch(operator){
			case GT: if(sample > value) return true; break;
			case GTEQ: if(sample >= value) return true; break;
			case LT: if(sample < value) return true; break;
			case LTEQ: if(sample <= value) return true; break;
		}
		return false;
	}
}
