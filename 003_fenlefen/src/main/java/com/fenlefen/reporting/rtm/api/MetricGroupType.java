/*
 * Holds a named set of MetricTypes keyed by their names and refuses any type whose generated
 * metric names clash with those of another type in the set. Types come from a list, from plain
 * names that each become a MetricTypeValue, or one at a time through addMetricType. A flat list of
 * generated names is built only by setMetricTypes.
 */
package com.fenlefen.reporting.rtm.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricGroupType
{
  private String name;
  private Map<String, MetricType> metricTypes = new HashMap<String, MetricType>();
  /**
   * Filled only by setMetricTypes; addMetricType leaves it unchanged, and until then
   * getMetricNames returns null.
   */
  private List<String> metricNames;
  private List<MetricGroupType> subMonitoredTypes;

  public MetricGroupType(String name)
  {
    this.name = name;
  }

  public MetricGroupType(String name, List<MetricType> metricTypes)
  {
    this(name);

    for (MetricType type : metricTypes) {
      addMetricType(type);
    }
  }

  public MetricGroupType(String name, String[] metricNames)
  {
    this(name);

    // Each name becomes a value metric whose only generated name is itself; a repeated name
    // replaces the earlier type.
    for (String counterName : metricNames) {
      addMetricType(new MetricTypeValue(counterName));
    }
  }

  public String getName()
  {
    return name;
  }

  public void addMetricType(MetricType type)
  {
	  List<String> generatedMetricNames = type.getMetricNames();
	  for(String generatedMetricName : generatedMetricNames){
	  // check that no others contain this metric name
	    for(MetricType metricType : metricTypes.values()) {
		    // A type with the same name is skipped because put below replaces it. For example, if
		    // type A generates "countMax", adding a differently named type B that also generates
		    // "countMax" throws.
		    if(type.getName().equals(metricType.getName()))
		    	continue;
	    	if(metricType.getMetricNames().contains(generatedMetricName))
	    		throw new IllegalArgumentException("Cannot add MetricType ["+type.getName()+"] to MetricGroupType ["+name+"] because exsiting MetricType ["+metricType.getName()+"] already contains generated metric name ["+generatedMetricName+"]");
	    }
	  }
    metricTypes.put(type.getName(), type);
  }
  
  public Map<String, MetricType> getMetricTypes(){
	  // Returns a new map, so callers cannot add or remove entries here, though the MetricType
	  // objects are shared.
	  return new HashMap<String, MetricType>(metricTypes);
  }
  
  public boolean hasMetricType(String name)
  {
    return metricTypes.containsKey(name);
  }

  public MetricType getMetricType(String name)
  {
    return metricTypes.get(name);
  }

  public void setMetricTypes(Map<String, MetricType> types) {
    // Keeps the given map itself, so later changes the caller makes to that map show up here.
    metricTypes = types;
    metricNames = new ArrayList<String>();
    for (MetricType metricType : metricTypes.values()) {
      metricNames.addAll(metricType.getMetricNames());
    }
  }


  public void setChildMetricGroupTypes(List<MetricGroupType> childMetricGroupTypes)
  {
	subMonitoredTypes = childMetricGroupTypes;
  }
  
  public List<String> getMetricNames(){
	  return metricNames;
  }
}
