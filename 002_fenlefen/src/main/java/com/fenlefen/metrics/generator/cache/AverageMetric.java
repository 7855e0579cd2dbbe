/*
 * Keeps a running total and count of the values passed to setValue, and getValue reports their
 * average, or 0 before any value.
 */
package com.fenlefen.metrics.generator.cache;

public class AverageMetric extends DefaultMetric {
	private int total;
	private int count;
	
	public AverageMetric(String name) {
		super(name);
	}
	
	public int getValue() {
		if (count == 0) return 0;		
		// Integer division truncates, so the values 3 and 4 give 7 / 2 = 3.
		return total / count;
	}
	
	public void setValue(int value) {
		total += value;
		count++;
	}
	
	public AggFunction getAggFunction() {
		return AggFunction.AVG;
	}
}
