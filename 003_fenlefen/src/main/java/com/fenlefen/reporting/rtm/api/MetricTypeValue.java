package com.fenlefen.reporting.rtm.api;

// This type of metric will get incremented or set like any other counter.
// The counters value at the reset time of a time window will represent 
// the counters total value for the given time window.  
public class MetricTypeValue extends MetricType {

    /**
     * Tracks only the current value, reset with each time window.
     */
    public MetricTypeValue(String name) { 
      super(name, null, null, null, true, true);
      setAllowedApiMethods();
    }

    public MetricTypeValue(String name, String minName, String maxName, String avgName, boolean trackCurrentValue, boolean resetOnNewTimeWindow) {
      super(name, minName, maxName, avgName, trackCurrentValue, resetOnNewTimeWindow);
      setAllowedApiMethods();
    }
	
    private void setAllowedApiMethods()
    {
      // increment and setValue are allowed; addSample is not.
      allowedApiMethods.add("increment");
      allowedApiMethods.add("setValue");
    }
}
