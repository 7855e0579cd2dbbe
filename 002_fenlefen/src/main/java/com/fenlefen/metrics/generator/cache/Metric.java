/*
 * Contract for a named int metric: two increment forms, setValue and getValue, plus an AggFunction
 * tag that names how an implementation combines its values.
 */
package com.fenlefen.metrics.generator.cache;

public interface Metric {
	public static enum AggFunction {
		Unknown,		
		None,
		SUM,
		AVG,
		MAX,
		MIN
	};
	
	public String getName();
	
	public void increment();
	
	public void increment(int i);
	
	public void setValue(int i);
	
	public int getValue();
	
	public AggFunction getAggFunction();
}
