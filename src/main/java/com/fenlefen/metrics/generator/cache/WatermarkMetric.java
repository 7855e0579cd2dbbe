package com.fenlefen.metrics.generator.cache;

/**
 * Tracks a current value: each sample replaces the last, and the window keeps the level last set.
 * Windows are rolled up by their highest level.
 */
public class WatermarkMetric extends DefaultMetric {
	private int value;
	
	public WatermarkMetric(String name) {
		super(name);
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
	public AggFunction getAggFunction() {
		return AggFunction.MAX;
	}
}
