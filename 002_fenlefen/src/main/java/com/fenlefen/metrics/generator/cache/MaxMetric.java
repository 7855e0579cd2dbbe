/*
 * Keeps the largest value passed to setValue, and reads 0 before the first call.
 */
package com.fenlefen.metrics.generator.cache;

public class MaxMetric extends DefaultMetric {
	private int max;
	private boolean initialized = false;
	public MaxMetric(String name) {
		super(name);
	}
	
	public int getValue() {
		return max;
	}
	
	public void setValue(int value) {
		// The first value is always stored, so negative inputs work: -5 then -8 keeps -5.
		if (value > max || !initialized)
			max = value;
		if (!initialized)
			initialized = true;
	}
	
	public AggFunction getAggFunction() {
		return AggFunction.MAX;
	}
}
