/*
 * Base description of one metric: the names it publishes and the MetricGroup update methods
 * allowed for it. getMetricNames derives the published names from name, the optional min, max and
 * average names and trackCurrentValue. Subclasses fill allowedApiMethods, which MetricGroup checks
 * against the method that called it.
 */
package com.fenlefen.reporting.rtm.api;

import java.util.ArrayList;
import java.util.List;

// An extensible structure to describe a computation that can be performed by the StatTarget and published with the stat targets name. 


public abstract class MetricType {
	
	protected String name;
	/**
	 * Holds bare method names, compared with the caller name taken from the stack in MetricGroup.
	 */
	protected List<String> allowedApiMethods = new ArrayList<String>();

	protected String minName;
	protected String maxName;
	protected String avgName;
	protected boolean trackCurrentValue;
	/**
	 * Defaults to true; trackCurrentValue defaults to false, so the one-argument constructor
	 * publishes no names of its own.
	 */
	protected boolean resetOnNewTimeWindow = true;
	
  public MetricType(String name){
		this.name = name;
	}
  public MetricType(String name, String minName, String maxName, String avgName, boolean trackCurrentValue, boolean resetOnNewTimeWindow){
    this(name);
    this.minName = minName;
    this.maxName = maxName;
    this.avgName = avgName;
    this.trackCurrentValue = trackCurrentValue;
    this.resetOnNewTimeWindow = resetOnNewTimeWindow;
  }

  public String getName() {
    return name;
  }
	
	public void setMinName(String name) {
	  minName = name;
	}
	
	public void setMaxName(String name) {
	  maxName = name;
	}
	
	public void setAvgName(String name) {
	  avgName = name;
	}
	
	public void setTrackCurrentValue(boolean trackCurrentValue) {
	  this.trackCurrentValue = trackCurrentValue;
	}
	
	public void setResetOnNewTimeWindow(boolean resetOnNewTimeWindow) {
	  this.resetOnNewTimeWindow = resetOnNewTimeWindow;
	}

	public String getMinName() {
	  return minName;
	}

  public String getMaxName() {
    return maxName;
  }

  public String getAvgName() {
    return avgName;
  }

  public boolean getTrackCurrentValue() {
    return trackCurrentValue;
  }

  public boolean getResetOnNewTimeWindow() {
    return resetOnNewTimeWindow;
  }
	
  public List<String> getMetricNames() {
    // The own name appears only when trackCurrentValue is set; the others only when not null. For
    // example, name "latency" with trackCurrentValue false and max and average names "latencyMax"
    // and "latencyAvg" gives ["latencyMax", "latencyAvg"].
    List<String> names = new ArrayList<String>();
    if (trackCurrentValue) {
      names.add(name);
    }
    if (minName != null) {
      names.add(minName);
    }
    if (maxName != null) {
      names.add(maxName);
    }
    if (avgName != null) {
      names.add(avgName);
    }
    return names;
  }
  
  public boolean isAllowedAPIMethod(String methodName){
  	return allowedApiMethods.contains(methodName);
  }
}
