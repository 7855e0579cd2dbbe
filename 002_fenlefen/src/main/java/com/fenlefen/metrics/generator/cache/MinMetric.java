package com.fenlefen.metrics.generator.cache;

public class MinMetric extends DefaultMetric {
	private int min;
	private boolean initialized = false;
	public MinMetric(String name) {
		super(name);
	}
	
	public int getValue() {
		return min;
	}
	
	public void setValue(int value) {
		// The first sample is always taken, so a positive first value is kept rather than 0.
		if (value < min || !initialized)
			min = value;
		if (!initialized)
			initialized = true;
	}
	
	public AggFunction getAggFunction() {
		return AggFunction.MIN;
	}
}
