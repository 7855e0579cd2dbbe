/*
 * Checked exception MetricGroup throws when a metric's type disallows the calling method.
 */
package com.fenlefen.reporting.rtm.api;

public class MetricException extends Exception {
	public MetricException(String msg){
		super(msg);
	}
}
