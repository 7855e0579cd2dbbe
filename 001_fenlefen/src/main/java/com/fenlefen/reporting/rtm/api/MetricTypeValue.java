package com.fenlefen.reporting.rtm.api;

/**
 * Plain value metric. increment and setValue are allowed and addSample is rejected.
 */
public class MetricTypeValue extends MetricType {
    public MetricTypeValue(String name) {
	super(name, null, null, null, null, true, true);
	// Set the methods that we are allowed to call for this MetricType
	setAllowedApiMethods();
    }

    public MetricTypeValue(String name, String minName, String maxName, String avgName, String avgCountName,
	    boolean trackCurrentValue, boolean resetOnNewTimeWindow) {
	super(name, minName, maxName, avgName, avgCountName, trackCurrentValue, resetOnNewTimeWindow);
	// Set the methods that we are allowed to call for this MetricType
	setAllowedApiMethods();
    }
    
    private void setAllowedApiMethods() {
	allowedApiMethods.add("increment");
	allowedApiMethods.add("setValue");
    }    
}
