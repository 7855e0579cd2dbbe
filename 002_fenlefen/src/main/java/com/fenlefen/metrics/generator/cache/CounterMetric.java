/*
 * Summing counter: increment adds 1 or a given amount to a single int, getValue reads it back, and
 * the aggregation is SUM.
 */
package com.fenlefen.metrics.generator.cache;

public class CounterMetric extends DefaultMetric  {
	private int counter;
	
	public CounterMetric(String name) {
		super(name);
	}
	
	public int getValue() {
		return counter;
	}
	
	public void increment() {
		counter++;
	}
	
	public void increment(int amount) {
		this.counter += amount;
	}
	
	public AggFunction getAggFunction() {
		return AggFunction.SUM;
	}
}
