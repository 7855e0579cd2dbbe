/*
 * A metric fed only through addSample, where each sample counts toward the range it falls in, with
 * one published name per range. getMetricNameForValue picks the range for a value, and
 * getMetricNames lists every range name followed by the min, max and average names.
 */
package com.fenlefen.reporting.rtm.api;

import java.util.ArrayList;
import java.util.List;

// This type of metric will get incremented like a counter.  However it is defined with multiple variable names 
// based on the value passed in that is in the given range
public class MetricTypeRangeCount extends MetricType {

	private MetricRange[] metricRanges;

	public MetricTypeRangeCount(String name){
		super(name, null, null, null, true, true);
		setAllowedApiMethods();
	}

	public MetricTypeRangeCount(String name, MetricRange[] metricRanges)
	{
           	this(name);
		this.metricRanges = metricRanges;
		setAllowedApiMethods();
	}
	
        public MetricTypeRangeCount(String name, String minName, String maxName, String avgName, boolean trackCurrentValue, boolean resetOnNewTimeWindow, MetricRange[] metricRanges) {
          super(name, minName, maxName, avgName, trackCurrentValue, resetOnNewTimeWindow);
          this.metricRanges = metricRanges;
          setAllowedApiMethods();
        }

	public String getMetricNameForValue(int value){
		// Ranges are tested in array order and the first match wins, so overlapping ranges favour
		// the earlier one. With ranges "fast" (less than 100) and "slow" (100 or more), 40 gives
		// "fast" and 250 gives "slow"; a value no range matches gives null.
		for (int i = 0; i < metricRanges.length; i++){
			if (metricRanges[i].withinRange(value))
				return metricRanges[i].getName();
		}
		return null;
	}
	
	public void setRanges(MetricRange[] metricRanges){
          this.metricRanges = metricRanges;
        }
	public MetricRange[] getRanges(){
	  return metricRanges;
	}

        @Override
        public List<String> getMetricNames(){
          List<String> names = new ArrayList<String>();
          for (int i=0; i< metricRanges.length; i++) {
            names.add(metricRanges[i].getName());
          }
          names.add(minName);
          names.add(maxName);
          names.add(avgName);
          return names;
        }

	private void setAllowedApiMethods()
	{
		allowedApiMethods.add("addSample");
	}
}
