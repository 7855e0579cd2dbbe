/*
 * Fixed-value metric: getValue always returns 1, the aggregation is None, and the inherited update
 * methods throw.
 */
package com.fenlefen.metrics.generator.cache;

public class ActiveMetric extends DefaultMetric {
	public ActiveMetric(String name) {
		super(name);
	}
	
	public int getValue() {
		return 1;
	}
	
	public AggFunction getAggFunction() {
		return AggFunction.None;
	}
}
