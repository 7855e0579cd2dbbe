/*
 * Base class for the metric types that stores the name. Each of the three update methods throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
package com.fenlefen.metrics.generator.cache;

public abstract class DefaultMetric implements Metric  {
	protected String name;
	
	public DefaultMetric(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void increment() {
		throw(new UnsupportedOperationException());
	}

	public void increment(int amount) {
		throw(new UnsupportedOperationException());
	}

	public void setValue(int value){
		throw(new UnsupportedOperationException());
	}
}
